/*
 * Puts a single SurfaceView on a secondary Display as the whole content of an Android
 * Presentation.
 */
package com.unity3d.player;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;

public class ExternalDislay extends Presentation {

    //私有属性
    private SurfaceView surfaceView;
    /**
     * Null until onCreate has run, which creates the surface when the presentation is first shown.
     */
    public SurfaceView getSurfaceView() { return surfaceView;}

    public ExternalDislay(Context context, Display display, UnityPlayer unityPlayer) {
        super(context, display);//生成时必须给context, display两个参数

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//调用父类的方法

        surfaceView = new SurfaceView(getContext());

        setContentView(surfaceView);
    }
}
