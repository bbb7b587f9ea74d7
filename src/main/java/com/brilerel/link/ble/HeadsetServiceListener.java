/*
 * Headset (HFP) profile callback that, once the proxy is bound, connects the stored device through
 * connect, which it finds by reflection. Unlike the A2DP listener, it does not check the current
 * connection state first and does not notify the service afterwards. Reflection failures are only
 * printed.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {

    private BluetoothDevice device;

    HeadsetServiceListener(BluetoothLeService service, BluetoothDevice device) {

        this.device = device;

    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {

        try {
            Log.d("", "hfp onServiceConnected");
            Method connect = BluetoothHeadset.class.getDeclaredMethod("connect",
                    BluetoothDevice.class);
            // The result of the invoke is ignored, and the call is made on every service
            // connection, whatever the device's current headset state.
            connect.invoke(proxy, device);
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

        Log.d("", "hfp onServiceDisconnected");

    }

}
