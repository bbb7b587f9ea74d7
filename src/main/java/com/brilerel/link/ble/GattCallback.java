/*
 * Receives GATT events for the connection opened by BluetoothLeService.connect and writes results
 * straight into that service's shared fields. A connected state starts service discovery, and
 * discovery picks the write characteristic and then schedules three empty wake-up writes.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class GattCallback extends BluetoothGattCallback {

    BluetoothLeService service;

    GattCallback(BluetoothLeService service) {

        this.service = service;

    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        Log.d("", "connectionState = " + newState);
        // Every reported state is copied, disconnects included, and status is not checked.
        service.connectionState = newState;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        }

    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {

        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                int write = BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                // The null check makes the first match win, in service and characteristic order.
                // The mask accepts WRITE or WRITE_NO_RESPONSE, so a READ-only characteristic is
                // passed over.
                if (service.writeCharacteristic == null && (characteristic.getProperties() & write) != 0) {
                    service.writeCharacteristic = characteristic;
                }
            }
        }
        // 发送空包唤醒手柄
        service.handler.postDelayed(new WakeUpPacketTask(this), 100);
        // The writes run at 100, 200 and 300 ms. Each one is dropped by sendData if no writable
        // characteristic was found.
        service.handler.postDelayed(new WakeUpPacketTask(this), 200);
        service.handler.postDelayed(new WakeUpPacketTask(this), 300);

    }

}
