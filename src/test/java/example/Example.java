/*
 * Runs three parts in turn on Robolectric's main looper and prints how far each got: media
 * playback through the plug-in, then the second display, then the controller link. Playback waits
 * on plug-in state through MediaServer.await and advances time with MediaServer.idleFor. The link
 * part repeats the scan-to-connect flow with a single sighting. The server is created first and
 * stopped last, so every URL in between resolves against it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.view.Surface;

import com.brilerel.link.VrLinkActivity;
import com.brilerel.link.ble.BluetoothLeService;
import com.unity3d.player.ExternalDislay;
import com.unity3d.player.UnityPlayer;

import io.rich360.core.MediaServer;
import io.rich360.core.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Unity's part: serves stubs/media on 127.0.0.1, plays the sample through the plug-in, shows
 * the second display and starts the controller link. It prints; it asserts nothing.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        MediaServer server = new MediaServer();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The plug-in reads UnityPlayer.currentActivity, so it is set before the plug-in starts.
        UnityPlayer.currentActivity = activity;
        // the device's decoder: each variant of the master playlist plays for 2 s
        for (String variant : new String[] {"high.mp4", "low.mp4"}) {
            // ShadowMediaPlayer needs media info registered for each data source before prepare.
            // MediaInfo(2000, 0) means 2000 ms long with no preparation delay, and these URLs must
            // match the variants the master playlist resolves to.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url(variant)),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }

        UnityActivity.start("RichPlayer");
        MediaServer.idleFor(0);
        UnityActivity plugin = UnityActivity.Instance();
        plugin.setRhfUrl(server.url("sample.rhf"), "EQUIRECT", "MONO", "SPHERE");
        // The parser must exist before the texture id and surface are handed over.
        MediaServer.await(plugin::getParser);
        plugin.setTextureId(1);
        plugin.setSurface(new Surface(new SurfaceTexture(1)));
        plugin.start();
        MediaServer.await(plugin::isReady);
        // This lets 400 ms of playback pass, so the printed position and level reflect a running
        // player.
        MediaServer.idleFor(400);
        System.out.println("video " + plugin.getVideoURL() + ", " + plugin.getFrameCount() + " frames at "
                + plugin.getVideoFPS() + " fps, " + plugin.getStereoType() + ", " + plugin.getGeometryType()
                + ", mesh " + plugin.getXMLMeshW() + "x" + plugin.getXMLMeshH() + ", rich " + plugin.getIsRich());
        System.out.println("levels " + plugin.levels() + ", level " + plugin.getLevel() + " ("
                + plugin.getWidthLevel() + "x" + plugin.getHeightLevel() + "), position " + plugin.currentPosition() + " ms");
        // The near-frame data is read only after the plug-in reports its TexturePlayer ready.
        MediaServer.await(() -> plugin.TexturePlayerReady);
        System.out.println("frame " + plugin.getNearFrameIndex() + ": " + plugin.getNearFrameBuffer().length + " ray floats");
        plugin.finish();

        // The same qualifier as in ExternalDislayTest gives a 640 by 360 dp display.
        int displayId = ShadowDisplayManager.addDisplay("w640dp-h360dp");
        ExternalDislay external = new ExternalDislay(activity,
                ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId),
                new UnityPlayer());
        external.show();
        System.out.println("second display " + displayId + " shows " + external.getSurfaceView());

        Application app = RuntimeEnvironment.getApplication();
        // Messages from the link now name "Controller" as the Unity target.
        VrLinkActivity.unityObjectName = "Controller";
        Robolectric.buildActivity(VrLinkActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // As in the link test, the service is built from the intent VrLinkActivity recorded.
        Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice controller = adapter.getRemoteDevice("A0:B1:C2:D3:E4:F5");
        shadowOf(controller).setName("PICO 1S");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(controller, -50, new byte[0]);
        // 10000 ms equals SCAN_PERIOD, so the scan ends, the list is broadcast and the single
        // controller is connected.
        MediaServer.idleFor(10000);
        // toUri(0) prints the list broadcast's action and extras in one string.
        System.out.println("link: " + shadowOf(app).getBroadcastIntents().get(0).toUri(0) + ", GATT connections to "
                + controller.getAddress() + ": " + shadowOf(controller).getBluetoothGatts().size());
        server.stop();
    }
}
