/*
 * Bluetooth A2DP profile callback that, once the proxy is bound, connects audio to the device
 * given at construction and then asks the service to set up its network and sync. The reflective
 * connect call can fail in three ways, and each is only printed. requestNetworkAndSync therefore
 * runs only when connect returned without throwing.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class A2dpServiceListener implements BluetoothProfile.ServiceListener {

    private BluetoothLeService service;
    private BluetoothDevice device;

    A2dpServiceListener(BluetoothLeService service, BluetoothDevice device) {

        this.service = service;
        this.device = device;

    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {

        try {
            Log.d("", "a2dp onServiceConnected");

            // Only a device in STATE_DISCONNECTED is acted on. A device that is connecting or
            // already connected skips both the connect call and the sync request.
            if (((BluetoothA2dp) proxy).getConnectionState(device) == BluetoothA2dp.STATE_DISCONNECTED) {
                // connect is reached by reflection; if the platform class lacks it,
                // NoSuchMethodException is thrown and the catch below only prints it.
                Method connect = BluetoothA2dp.class.getDeclaredMethod("connect",
                        BluetoothDevice.class);
                connect.invoke(proxy, device);

                service.requestNetworkAndSync(device);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onServiceDisconnected(int profile) {

        Log.d("", "a2dp onServiceDisconnected");

    }

}
