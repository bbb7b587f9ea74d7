/*
 * Receiver that acts on three broadcasts for the service. A bond-state change on a device whose
 * name contains "pico" calls connectWings once the device is bonded. An ACL link from the device
 * whose address matches service.macBytes retries the BLE connect when auto-reconnect is on and BLE
 * is not connected. A custom connected action calls syncTime(false). It reads the service's fields
 * directly at the moment each broadcast arrives.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilerel.link.spp.MacFormat;

import java.util.Locale;

final class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private BluetoothLeService service;

    BluetoothBroadcastReceiver(BluetoothLeService service) {

        this.service = service;

    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();
            // The name match ignores case by lower-casing the name; unnamed devices are ignored.
            if (deviceName != null && deviceName.toLowerCase(Locale.CHINA).contains("pico")) {
                // A missing bond-state extra yields -1, which matches neither branch below, so the
                // broadcast is ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (bondState == BluetoothDevice.BOND_NONE) {
                    Log.d("", deviceName + " UNBONDED");
                } else if (bondState == BluetoothDevice.BOND_BONDED) {
                    Log.d("", deviceName + " BONDED");
                    service.connectWings(device);
                }
            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            Log.d("", "ACTION_ACL_CONNECTED");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The stored byte MAC is turned into a string by MacFormat.byte2String and compared
            // with equals, so the two must match exactly, case included.
            if (device != null
                    && device.getAddress().equals(MacFormat.byte2String(service.macBytes))) {
                if (service.autoReconnect) { // BLE尚未连接时再次尝试连接
                    if (service.connectionState != BluetoothProfile.STATE_CONNECTED) {
                        if (service.deviceAddress != null) {
                            Log.d("", "");
                            // The reconnect uses the BLE address the service last kept, not the
                            // address of the ACL device.
                            service.connect(service.deviceAddress);
                        }
                    }
                }
            }
        } else if (intent.getAction().equals("com.picovr.wing.ble.picobroadcast.connected")) {
            Log.d("", "Lark2 connected");
            service.syncTime(false);
        }

    }

}
