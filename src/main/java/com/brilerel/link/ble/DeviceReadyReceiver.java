/*
 * Receiver that starts a BLE connection to the MAC address in the DeviceMacAddr extra, but only
 * while the service is disconnected. Two actions can trigger this, and
 * service.connectOnDeviceReady decides which one is honoured. When the flag is true, the
 * deviceready action connects. When it is false, the wing.device action connects.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DeviceReadyReceiver extends BroadcastReceiver {

    private BluetoothLeService service;

    DeviceReadyReceiver(BluetoothLeService service) {

        this.service = service;

    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.picovr.picovrlib.ble.broadcast.deviceready")) {
                // Any state other than STATE_DISCONNECTED, including connecting, makes this
                // broadcast do nothing.
                if (service.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (intent != null) {
                        String mac = intent.getStringExtra(
                                "DeviceMacAddr");
                        Log.d("", "DeviceMacAddr = " + mac);
                        // A missing extra yields null and is ignored.
                        if (mac != null && service.connectOnDeviceReady) {
                            service.connect(mac);
                        }
                    }
                }
            } else if (intent.getAction().equals(
                    "com.picovr.picovrlib.ble.wing.device")) {
                if (service.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (intent != null) {
                        String mac = intent.getStringExtra(
                                "DeviceMacAddr");
                        Log.d("", "DeviceMacAddr = " + mac);
                        // This is the inverse of the flag check above, so for a given flag value
                        // at most one of the two actions leads to connect.
                        if (mac != null && !service.connectOnDeviceReady) {
                            service.connect(mac);
                        }
                    }
                }
            }
        }

    }

}
