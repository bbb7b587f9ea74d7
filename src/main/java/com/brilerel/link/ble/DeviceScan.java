/*
 * Runs one timed LE scan for the service. scan() clears deviceList and starts the adapter scan,
 * BluetoothLeService.sendScanMsg fills the list with distinct addresses, and a task posted
 * SCAN_PERIOD later on the service's handler deals with the result. getBleDeviceMacaddr then takes
 * the first address, saves it and connects to it.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

final class DeviceScan {

    // 扫描时长
    private static final long SCAN_PERIOD = 10000;

    Context context;
    BluetoothAdapter bluetoothAdapter;
    BleScanCallback leScanCallback;
    /**
     * Holds addresses in the order first seen, without duplicates.
     */
    ArrayList<String> deviceList = new ArrayList<String>();

    private BluetoothLeService service;
    private boolean scanning;

    DeviceScan(BluetoothLeService service) {

        this.service = service;
        this.context = service;
        this.bluetoothAdapter = service.bluetoothAdapter;
        this.leScanCallback = new BleScanCallback(service);

    }

    void setScanning(boolean scanning) {

        this.scanning = scanning;

    }

    void scan() {

        deviceList.clear();
        setScanning(true);
        bluetoothAdapter.startLeScan(leScanCallback);
        // SCAN_PERIOD is 10000 ms, so the list task runs 10 s after the scan starts.
        service.handler.postDelayed(new DeviceListBroadcastTask(this), SCAN_PERIOD);

    }

    // 取第一个设备，保存为手柄并连接
    void getBleDeviceMacaddr() {

        // At least one address must be in the list; the earliest one found is chosen.
        String address = deviceList.get(0);
        Log.d("", "controller = " + address);
        // macBytes is updated before connect, so later ACL matching uses the new controller.
        service.macBytes = BluetoothLeService.macBytesOf(address);
        EditorCompat.applyOrCommit(context.getSharedPreferences(BluetoothLeService.PREFERENCES,
                Context.MODE_PRIVATE).edit().putString(BluetoothLeService.KEY_MAC, address));
        service.connect(address);

    }

}
