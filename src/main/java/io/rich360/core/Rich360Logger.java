/*
 * Collects timestamped JSON log entries in memory and posts them in batches to a log server with
 * Volley. addLog and its three helpers wrap named values, turning arrays into JSON arrays, and
 * append them under mLogsLock. sendLog queues a form POST that carries this logger's random UUID
 * as id and all queued entries as one JSON array in log_data, and the list is cleared as the body
 * is built. startLog posts sendLog on a Handler that reposts itself, and stopLog removes those
 * callbacks.
 */
package io.rich360.core;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rich360Logger
{
    /**
     * Random for each instance and sent as id with every batch.
     */
    UUID mUUID;
    ArrayList<JSONObject> mLogs;
    String mLogServerURL;
    RequestQueue mLogRequestQueue;
    Context mContext;
    /**
     * Guards mLogs between callers of addLog and the thread that builds the request body.
     */
    Object mLogsLock = new Object();

    Handler mLogHandler = null;

    public Rich360Logger(Context context)
    {
        initiate(context, "https://log.telemetry.example/log/");
    }

    public Rich360Logger(Context context, String URL)
    {
        initiate(context, URL);
    }
    /**
     * Logs the initial name/value pairs as one entry that holds them under "inputLog", then starts
     * periodic sending. Arrays become JSON arrays, as in addLog.
     */
    public Rich360Logger(Context context, String URL, String[] initialLogName, Object[] initialLogValues)
    {
        if (initialLogName.length != initialLogValues.length)
            throw new InvalidParameterException("initialLogName and initialLogValues has to be of same length");

        initiate(context, URL);

        JSONObject value = new JSONObject();

        try
        {
            for (int i = 0; i < initialLogName.length; i++)
            {
                // A null value throws NullPointerException on getClass.
                if (initialLogValues[i].getClass().isArray())
                    value.put(initialLogName[i], new JSONArray(initialLogValues[i]));
                else
                    value.put(initialLogName[i], initialLogValues[i]);
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }

        addLog(new String[] { "inputLog" }, new Object[] { value });

        startLog();
    }

    private void initiate(Context context, String URL)
    {
        mContext = context;
        mLogServerURL = URL;

        mLogs = new ArrayList<>();

        mLogRequestQueue = Volley.newRequestQueue(mContext);

        mUUID = UUID.randomUUID();
    }

    /**
     * Appends one entry holding a value object and a timeStamp. Names and values pair by index,
     * and a repeated name keeps the later value.
     */
    public void addLog(String[] name, Object[] value)
    {
        if (name.length != value.length)
            throw new InvalidParameterException("name and value has to be of same length");

        JSONObject obj = new JSONObject();
        try {
            JSONObject valueObj = new JSONObject();
            for (int i = 0; i < name.length; i++) {
                if (value[i].getClass().isArray())
                    valueObj.put(name[i], new JSONArray(value[i]));
                else
                    valueObj.put(name[i], value[i]);
            }
            obj.put("value", valueObj);

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR) % 100;
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            int sec = c.get(Calendar.SECOND);
            int ms = c.get(Calendar.MILLISECOND);
            // Offset from UTC in minutes at this instant, including daylight saving.
            int timeZoneMin = c.getTimeZone().getOffset(c.getTimeInMillis()) / 60000;

            // Two-digit year, month, day, 24-hour time and milliseconds, then the signed offset in
            // minutes. An offset of +540 prints as +540, zero as +00 and -300 as -300.
            obj.put("timeStamp", String.format("%02d-%02d-%02d %02d:%02d:%02d:%03d%+03d", year, month, day, hour, min, sec, ms,timeZoneMin));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        synchronized (mLogsLock) {
            mLogs.add(obj);
        }
    }

    public void sendLog()
    {
        // Nothing is posted when the list is empty.
        if (mLogs.size() == 0)
            return;
        // Both outcomes are ignored, and entries are never put back after being sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, mLogServerURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {}
        }) {

            // Volley calls this when it builds the form body, so entries added after sendLog but
            // before the request runs go out too, and the list is emptied at that point.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> param = new HashMap<String, String>();

                param.put("id", mUUID.toString());

                synchronized(mLogsLock)
                {
                    String logData = "[";
                    for (int i = 0; i < mLogs.size(); i++)
                    {
                        logData += mLogs.get(i).toString();
                        if (i != mLogs.size() - 1)
                            logData += ", ";
                    }

                    logData += "]";
                    param.put("log_data", logData);
                    mLogs.clear();
                }
                return param;
            }
        };

        mLogRequestQueue.add(stringRequest);
    }

    /**
     * Needs a thread with a Looper, since Handler() binds to the caller's Looper. stopLog leaves
     * mLogHandler set, so later calls return here without restarting.
     */
    public void startLog()
    {
        if (mLogHandler != null)
            return;

        mLogHandler = new Handler();
        mLogHandler.post(new Runnable() {
            // repeat every 10000ms
            @Override
            public void run()
            {
                sendLog();
                mLogHandler.postDelayed(this, 10000);
            }
        });
    }

    /**
     * Ends the sending that startLog began. Queued entries are not sent.
     */
    public void stopLog()
    {
        if (mLogHandler != null)
            mLogHandler.removeCallbacksAndMessages(null);
    }

    public void addEventLog(String event, String seek_time)
    {
        // A null seek time is logged as an empty string.
        if (seek_time == null)
            seek_time = "";
        addLog(new String[]{"event", "seek_time"}, new Object[]{event, seek_time});
    }

    /**
     * The matrix is stored as a JSON array of its elements.
     */
    public void addViewpointLog(float[] camera_matrix, String angle, String duration)
    {
        addLog(new String[]{"camera_matrix", "angle", "duration"}, new Object[]{camera_matrix, angle, duration});
    }

    public void addVideoDurationLog(String duration)
    {
        addLog(new String[]{ "duration" }, new Object[]{ duration });

    }
}
