/*
 * Filters legacy BLE scan results by advertised name and passes each matching device, with its
 * address and signal strength, to the service through sendScanMsg.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Locale;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

    private BluetoothLeService service;

    BleScanCallback(BluetoothLeService service) {

        this.service = service;

    }

    @Override
    public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // 匹配设备名称
        if (device.getName() != null) {
            // The match ignores case because the name is upper-cased with Locale.US, so "Pico 1s"
            // becomes "PICO 1S" and matches; devices with a null name are skipped by the check
            // above.
            boolean isPicoWings = (device.getName().toUpperCase(
                    Locale.US).contains("PICO 1S"));
            if (isPicoWings) {
                Log.d("", "deviceName = " + device.getName());
                service.sendScanMsg(device.getName(), device.getAddress(), rssi);
            }
        }

    }

}
