/*
 * Runnable that ends a timed scan. It clears the scanning flag and stops the LE scan. It then
 * either processes the found devices through getBleDeviceMacaddr or tells Unity that nothing was
 * found. In both cases it broadcasts the device list.
 */
package com.brilerel.link.ble;

import android.content.Intent;
import android.util.Log;

import com.brilerel.link.VrLinkActivity;
import com.unity3d.player.UnityPlayer;

final class DeviceListBroadcastTask implements Runnable {

    private DeviceScan scan;

    DeviceListBroadcastTask(DeviceScan scan) {

        this.scan = scan;
    }

    @Override
    public final void run() {

        scan.setScanning(false);
        scan.bluetoothAdapter.stopLeScan(scan.leScanCallback);
        if (scan.deviceList != null && scan.deviceList.size() > 0) {
            scan.getBleDeviceMacaddr();
        } else {
            // Both a null list and an empty list take this path; status 4 goes to
            // BLEStatusCallback only when a Unity object name is set.
            if (VrLinkActivity.unityObjectName != null
                    && !VrLinkActivity.unityObjectName.equals("")) {
                UnityPlayer
                        .UnitySendMessage(
                                VrLinkActivity.unityObjectName,
                                "BLEStatusCallback",
                                Integer.toString(4));
            }
        }

        Intent intent = new Intent("com.picovr.picovrlib.ble.broadcast.devicelist");
        // The extra is sent even when the list is null or empty, so receivers see all three cases.
        intent.putExtra("DeviceList", scan.deviceList);
        scan.context.sendBroadcast(intent);
        Log.d("", intent.toURI());

    }

}
