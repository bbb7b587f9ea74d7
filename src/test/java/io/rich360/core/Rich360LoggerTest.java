/*
 * Checks Rich360Logger's posting against MediaServer. The constructor queues an input entry built
 * from the given key and value arrays and posts it. Entries added later are sent together ten
 * seconds of looper time on. Every post carries the logger's UUID as id, and an empty queue sends
 * nothing. form turns the URL-encoded request body into a map for the assertions.
 */
package io.rich360.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Rich360LoggerTest {

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            // A limit of 2 keeps any '=' inside a value.
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()));
        }
        return params;
    }

    @Test
    public void batchesArePostedEveryTenSecondsWithTheIdInOrder() throws Exception {
        MediaServer server = new MediaServer();
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            Rich360Logger logger = new Rich360Logger(activity, server.url("log"),
                    new String[] {"user", "upload_id"}, new Object[] {"UnityTest", "base/"});
            MediaServer.await(() -> server.posts.size() == 1);
            Map<String, String> first = form(server.posts.get(0));
            // The id field is the logger's own UUID, which later posts must repeat.
            assertEquals(logger.mUUID.toString(), first.get("id"));
            JSONObject input = new JSONArray(first.get("log_data")).getJSONObject(0);
            assertEquals("base/", input.getJSONObject("value").getJSONObject("inputLog").getString("upload_id"));
            // The pattern is three two-digit date fields, a time with milliseconds, then a signed
            // zone offset.
            assertTrue(input.getString("timeStamp").matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}[+-]\\d+"));
            // A post empties the queue.
            assertEquals(0, logger.mLogs.size());

            logger.addEventLog("play", null);
            logger.addViewpointLog(new float[] {1, 2}, "front", "3");
            logger.addVideoDurationLog("12");
            // 9000 ms of looper time is short of the period, so nothing more is posted.
            MediaServer.idleFor(9000);
            assertEquals(1, server.posts.size());
            // The remaining 1000 ms completes the period, and await lets the request reach the
            // server.
            MediaServer.idleFor(1000);
            MediaServer.await(() -> server.posts.size() == 2);
            Map<String, String> second = form(server.posts.get(1));
            assertEquals(first.get("id"), second.get("id"));
            JSONArray entries = new JSONArray(second.get("log_data"));
            assertEquals(3, entries.length());
            assertEquals("play", entries.getJSONObject(0).getJSONObject("value").getString("event"));
            // The null passed as the seek time is sent as an empty string.
            assertEquals("", entries.getJSONObject(0).getJSONObject("value").getString("seek_time"));
            assertEquals(2, entries.getJSONObject(1).getJSONObject("value").getJSONArray("camera_matrix").getDouble(1), 0);
            assertEquals("12", entries.getJSONObject(2).getJSONObject("value").getString("duration"));
            assertEquals(0, logger.mLogs.size());

            // an empty queue posts nothing
            MediaServer.idleFor(10000);
            // A real pause gives any send on another thread time to arrive before counting.
            Thread.sleep(200);
            assertEquals(2, server.posts.size());
        } finally {
            server.stop();
        }
    }
}
