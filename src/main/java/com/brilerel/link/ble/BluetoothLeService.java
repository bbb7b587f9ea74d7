/*
 * Keeps one controller link as a started service whose package-visible fields hold the state
 * shared with DeviceScan, GattCallback, the packet tasks and the two receivers. onCreate builds
 * the handler, adapter and scanner, registers the receivers and loads any saved controller
 * address, and each start command reads two flags and begins a scan. connect opens GATT, and
 * GattCallback then sets connectionState and writeCharacteristic. Only after that do sendData,
 * syncTime and the empty packets reach the device.
 */
package com.brilerel.link.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Links the controller over BLE: it scans, connects GATT to the saved or found controller, and
 * listens for bond, ACL and device-ready broadcasts.
 */
public class BluetoothLeService extends Service {

    /**
     * The chosen controller's address is stored as colon-separated text under this file and key.
     * DeviceScan writes it, and onCreate reads it back.
     */
    static final String PREFERENCES = "BleLink";
    static final String KEY_MAC = "DeviceMacAddr";

    /**
     * Holds a BluetoothProfile state. connect sets CONNECTING, GattCallback overwrites it with
     * each reported state, and requestNetworkAndSync tests it against CONNECTED.
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Both flags default to true and are replaced from the start intent's extras. The test shows
     * connectOnDeviceReady choosing which of the two device-ready actions connects.
     */
    boolean connectOnDeviceReady = true;
    boolean autoReconnect = true;
    /**
     * The saved controller's address as bytes, for example six bytes for A0:B1:C2:D3:E4:F5. It
     * stays empty until an address is loaded or picked by a scan.
     */
    byte[] macBytes = new byte[0];
    /**
     * The address last passed to connect; it is null until the first connect.
     */
    String deviceAddress;

    BluetoothAdapter bluetoothAdapter;
    BluetoothGatt bluetoothGatt;
    /**
     * The first writable characteristic found by GattCallback. While it is null, sendData drops
     * every packet.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The no-argument Handler binds to the looper of the thread running onCreate, so delayed scan
     * and packet tasks run there in post order.
     */
    Handler handler;
    DeviceScan deviceScan;

    private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;
    private DeviceReadyReceiver deviceReadyReceiver;

    @Override
    public void onCreate() {

        super.onCreate();
        // The handler and adapter must be set before DeviceScan is built, because its constructor
        // copies service.bluetoothAdapter and scan() posts to service.handler.
        handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceScan = new DeviceScan(this);

        // This filter covers bond changes, ACL connections and a custom "connected" action; the
        // test shows that last action triggering a time sync.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction("com.picovr.wing.ble.picobroadcast.connected");
        bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(this);
        registerReceiver(bluetoothBroadcastReceiver, bluetoothFilter, Context.RECEIVER_EXPORTED);

        // These two custom actions carry the controller's MAC as an extra, and the receiver
        // connects on one or the other according to connectOnDeviceReady.
        IntentFilter deviceReadyFilter = new IntentFilter("com.picovr.picovrlib.ble.broadcast.deviceready");
        deviceReadyFilter.addAction("com.picovr.picovrlib.ble.wing.device");
        deviceReadyReceiver = new DeviceReadyReceiver(this);
        registerReceiver(deviceReadyReceiver, deviceReadyFilter, Context.RECEIVER_EXPORTED);

        // Loading the saved address lets a later ACL connection from that controller be recognised
        // for reconnecting.
        String mac = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_MAC, null);
        if (mac != null) {
            macBytes = macBytesOf(mac);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent, and then both
        // flags keep their current values.
        if (intent != null) {
            connectOnDeviceReady = intent.getBooleanExtra("connectOnDeviceReady", true);
            autoReconnect = intent.getBooleanExtra("autoReconnect", true);
        }
        // Each start command clears the previous results and runs a fresh timed scan.
        deviceScan.scan();
        return START_STICKY;

    }

    @Override
    public void onDestroy() {

        // Both receivers were registered in onCreate and are released here, so a destroyed service
        // stops answering broadcasts.
        unregisterReceiver(bluetoothBroadcastReceiver);
        unregisterReceiver(deviceReadyReceiver);
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; clients reach the service through startService and broadcasts.
        return null;

    }

    /**
     * Each colon-separated pair is parsed as base-16 into 0..255, and the cast keeps the low 8
     * bits. For example, "F5" becomes 245, which is stored as (byte) -11, that is 0xF5. Non-hex
     * text throws NumberFormatException.
     */
    static byte[] macBytesOf(String address) {

        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;

    }

    /**
     * autoConnect is false, so this is a direct connection attempt. Each call opens a new
     * BluetoothGatt with its own GattCallback and replaces bluetoothGatt.
     */
    public void connect(String address) {

        Log.d("", "connect " + address);
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false,
                new GattCallback(this));

    }

    /**
     * Both proxies arrive asynchronously through the listeners, which receive the device. The test
     * shows the headset being connected and the GATT link opened when A2DP is disconnected.
     */
    public void connectWings(BluetoothDevice device) {

        bluetoothAdapter.getProfileProxy(this, new A2dpServiceListener(this, device),
                BluetoothProfile.A2DP);
        bluetoothAdapter.getProfileProxy(this, new HeadsetServiceListener(this, device),
                BluetoothProfile.HEADSET);

    }

    /**
     * When the link is not yet connected, this only starts a connection and no time is sent.
     */
    public void requestNetworkAndSync(BluetoothDevice device) {

        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            connect(device.getAddress());
        } else {
            syncTime(true);
        }

    }

    public void sendData(byte[] data) {

        if (writeCharacteristic == null) {
            return;
        }
        writeCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);

    }

    /**
     * The empty packet is posted rather than sent inline, so it goes out after the time packet
     * once the current main-thread work ends.
     */
    public void syncTime(boolean sendEmptyPacket) {

        // 时间包：当前时间的毫秒数，8 字节，大端序
        sendData(ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array());
        if (sendEmptyPacket) {
            handler.post(new EmptyPacketTask(this));
        }

    }

    public void sendScanMsg(String name, String address, int rssi) {

        Log.d("", "scan " + name + " " + address + " rssi = " + rssi);
        // Each address is kept once, in first-seen order. The name and rssi are only logged, so a
        // second sighting of one device adds nothing.
        if (!deviceScan.deviceList.contains(address)) {
            deviceScan.deviceList.add(address);
        }

    }

}
