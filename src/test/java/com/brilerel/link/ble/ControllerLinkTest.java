/*
 * Robolectric tests drive the BLE link through shadowed adapter, devices and main looper. Each
 * test builds the service with create and startCommand, then fires scan callbacks, broadcasts or
 * GATT state changes, idles the looper so receivers and posted tasks run, and checks the service's
 * fields. Sharing the service's package lets the tests read and set those fields directly. The
 * paths covered are scan-to-connect, an empty scan reported to Unity, both device-ready actions
 * under each flag value, bond and ACL handling, and characteristic discovery with data writes.
 */
package com.brilerel.link.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brilerel.link.VrLinkActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ControllerLinkTest {
    /**
     * The bytes of this address, A0 through F5, are also what macBytesOf must produce.
     */
    static final String CONTROLLER = "A0:B1:C2:D3:E4:F5";
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Unity messages are addressed to this object name, and the empty-scan test expects "Game"
        // in the printed message.
        VrLinkActivity.unityObjectName = "Game";
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name is set on the shadow, so scan callbacks and bond broadcasts see it when
        // deciding whether the device is the controller.
        shadowOf(device).setName(name);
        return device;
    }

    BluetoothLeService service(Intent intent) {
        // startCommand(0, 1) runs onStartCommand with flags 0 and startId 1, which starts the
        // scan.
        return Robolectric.buildService(BluetoothLeService.class, intent).create().startCommand(0, 1).get();
    }

    void broadcast(String action, BluetoothDevice device, String mac) {
        // Every broadcast carries the device, BOND_BONDED and the MAC extra whatever its action,
        // and device and mac may be null.
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra("DeviceMacAddr", mac);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receivers before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanFindsTheControllerThenSavesAndConnectsIt() {
        // setup runs onCreate, which only records a started service, so the test builds the
        // service from that recorded intent.
        Robolectric.buildActivity(VrLinkActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
        BluetoothLeService service = service(started);

        // This requires exactly one registered callback, the one DeviceScan started.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(device("11:22:33:44:55:66", "Headphones"), -70, new byte[0]);
        // The test expects only CONTROLLER in the list, once: the other device is left out, and
        // the second sighting is a duplicate.
        callback.onLeScan(device(CONTROLLER, "Pico 1S"), -50, new byte[0]);
        callback.onLeScan(device(CONTROLLER, "Pico 1S"), -48, new byte[0]);
        // Ten seconds equals SCAN_PERIOD, so the delayed list task runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        Intent list = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.picovr.picovrlib.ble.broadcast.devicelist", list.getAction());
        assertEquals(List.of(CONTROLLER), list.getSerializableExtra("DeviceList"));
        assertEquals(CONTROLLER, app.getSharedPreferences(BluetoothLeService.PREFERENCES, Context.MODE_PRIVATE)
                .getString(BluetoothLeService.KEY_MAC, null));
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3, (byte) 0xE4, (byte) 0xF5},
                service.macBytes);
        assertEquals(CONTROLLER, service.deviceAddress);
        // The state stays CONNECTING because no GATT state change is simulated here.
        assertEquals(BluetoothProfile.STATE_CONNECTING, service.connectionState);
        assertEquals(1, shadowOf(adapter.getRemoteDevice(CONTROLLER)).getBluetoothGatts().size());
    }

    @Test
    public void emptyScanSendsUnityStatusFour() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The Unity message is checked through printed output, so System.out is swapped and then
        // restored in finally, even if an assert inside fails.
        System.setOut(new PrintStream(printed, true));
        try {
            BluetoothLeService service = service(new Intent());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(service.deviceAddress);
        } finally {
            System.setOut(out);
        }
        // The expected status value is 4.
        assertTrue(printed.toString().contains("UnitySendMessage Game BLEStatusCallback 4"));
    }

    @Test
    public void deviceReadyBroadcastsConnectAsTheFlagSays() {
        BluetoothLeService service = service(new Intent());
        // With connectOnDeviceReady at its default of true, the wing.device action does not
        // connect but deviceready does; the second half flips the flag and expects the opposite.
        broadcast("com.picovr.picovrlib.ble.wing.device", null, CONTROLLER);
        assertNull(service.deviceAddress);
        broadcast("com.picovr.picovrlib.ble.broadcast.deviceready", null, CONTROLLER);
        assertEquals(CONTROLLER, service.deviceAddress);

        // Destroying the first service unregisters its receivers, so only the second service
        // answers the next broadcasts.
        service.onDestroy();
        service = service(new Intent().putExtra("connectOnDeviceReady", false));
        broadcast("com.picovr.picovrlib.ble.broadcast.deviceready", null, CONTROLLER);
        assertNull(service.deviceAddress);
        broadcast("com.picovr.picovrlib.ble.wing.device", null, CONTROLLER);
        assertEquals(CONTROLLER, service.deviceAddress);
    }

    @Test
    public void bondedControllerGetsItsProfilesAndTheSavedOneReconnects() {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // These shadows make getProfileProxy hand the prepared A2DP and headset objects to
        // connectWings' listeners.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothLeService service = service(new Intent());

        // A bond from a device that is not the controller leaves the link alone.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device("11:22:33:44:55:66", "Speaker"), null);
        assertNull(service.deviceAddress);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device(CONTROLLER, "PICO 1S"), null);
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(adapter.getRemoteDevice(CONTROLLER)));
        // A2DP was disconnected, so the link connects to the controller
        assertEquals(CONTROLLER, service.deviceAddress);

        // ACL of the saved controller reconnects while the link is down
        service.macBytes = BluetoothLeService.macBytesOf(CONTROLLER);
        service.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        // An ACL connection from another device must not start a connection.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("11:22:33:44:55:66", "Speaker"), null);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.connectionState);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device(CONTROLLER, "PICO 1S"), null);
        assertEquals(BluetoothProfile.STATE_CONNECTING, service.connectionState);
    }

    @Test
    public void connectedLinkDiscoversItsWriteCharacteristicAndSendsData() {
        BluetoothLeService service = service(new Intent());
        service.connect(CONTROLLER);
        // One read-only and one writable characteristic make discovery skip the first and keep the
        // second.
        BluetoothGattService gattService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(write);
        shadowOf(service.bluetoothGatt).addDiscoverableService(gattService);

        // Before discovery no characteristic is set, so this write is dropped.
        service.sendData(new byte[] {1});
        assertNull(shadowOf(service.bluetoothGatt).getLatestWrittenBytes());
        // The simulated connection leads to discoverServices and then onServicesDiscovered, and
        // idle runs the resulting callbacks.
        shadowOf(adapter.getRemoteDevice(CONTROLLER)).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.connectionState);
        assertEquals(write, service.writeCharacteristic);

        service.sendData(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(service.bluetoothGatt).getLatestWrittenBytes());
        // the wake-up packets are empty
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertArrayEquals(new byte[0], shadowOf(service.bluetoothGatt).getLatestWrittenBytes());
        // the "connected" broadcast syncs the time
        long before = System.currentTimeMillis();
        broadcast("com.picovr.wing.ble.picobroadcast.connected", null, null);
        // ByteBuffer reads big-endian by default, which matches the 8-byte time packet, so the
        // value must fall between the two clock readings.
        long sent = java.nio.ByteBuffer.wrap(shadowOf(service.bluetoothGatt).getLatestWrittenBytes()).getLong();
        assertTrue(sent >= before && sent <= System.currentTimeMillis());
    }
}
