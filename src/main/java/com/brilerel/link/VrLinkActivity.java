package com.brilerel.link;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilerel.link.ble.BluetoothLeService;

/**
 * The link's start: Unity sets unityObjectName, and this activity starts the link service.
 */
public class VrLinkActivity extends Activity {

    public static String unityObjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        startService(new Intent(this, BluetoothLeService.class));

    }

}
