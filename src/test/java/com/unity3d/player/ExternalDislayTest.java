/*
 * Checks that ExternalDislay, given an activity, a display and a UnityPlayer, shows on that
 * display with its surface view as the first child of the content frame, and that the view's
 * context belongs to the same display. ShadowDisplayManager.addDisplay creates the extra display
 * from a qualifier string, here 640 by 360 dp.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ExternalDislayTest {

    @Test
    public void showsASurfaceViewOnTheSecondDisplay() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        Display display = ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(id);

        ExternalDislay presentation = new ExternalDislay(activity, display, new UnityPlayer());
        presentation.show();
        assertTrue(presentation.isShowing());
        assertSame(display, presentation.getDisplay());
        ViewGroup content = presentation.findViewById(android.R.id.content);
        assertSame(presentation.getSurfaceView(), content.getChildAt(0));
        // The surface view's context must be bound to the added display's id, not to the
        // activity's default display.
        assertEquals(id, presentation.getSurfaceView().getContext().getDisplay().getDisplayId());
    }
}
