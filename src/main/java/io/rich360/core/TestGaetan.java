/*
 * Keeps one shared instance that fetches an RHF description over HTTP with Volley and parses it
 * with RHFParser. setContext has to come first, because setRhfUrl builds the request queue from
 * that context. setRhfUrl clears the parser and queues the GET, and XmlListener installs the new
 * parser and sets the scale when the body arrives. getParser reports whether that has happened,
 * and returnTruc reads the parsed fileName, so it needs the parser in place.
 */
package io.rich360.core;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

public class TestGaetan {

    private static TestGaetan m_instance;

    private String mBaseURL;

    private Context mContext;

    private RequestQueue mRequestQueue;

    private RHFParser mParser;

    private TexturePlayer mTexturePlayer;

    /**
     * One entry for each ray level listed in the description. Entries for levels marked "0" are
     * null.
     */
    private RayBuffer[] mRayBuffers;

    private final int _RAY_BUFFER_COUNT_ = 20;
    private final int _RAY_PRELOAD_COUNT_ = 5;

    /**
     * Vertical and horizontal scale and offset. mSy becomes 0.5 for top-bottom stereo video.
     */
    float mSx, mSy, mTx, mTy;

    /**
     * Each construction replaces the shared instance that instance() returns.
     */
    public TestGaetan()
    {
        m_instance = this;
        mSx = mSy = 1.f;
        mTx = mTy = 0.f;
    }

    public void getLucky(String URL)
    {
        setRhfUrl(URL);
        Log.d("UnityTest", "GET LUCKY");
    }

    public static TestGaetan instance() {
       if (m_instance == null) {
            m_instance = new TestGaetan();
        }
        return m_instance;
    }

    public boolean getParser() {
        return  mParser != null;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    public void setRhfUrl(String baseURL)
    {
        // Keeps everything up to and including the last '/' as the base. A URL with no '/' gives
        // an empty base.
        mBaseURL = baseURL.substring(0, baseURL.lastIndexOf('/')+1);
        mParser = null;
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mContext);
        // No error listener is given, so a failed fetch leaves mParser null.
        XmlRequest getRHFRequest = new XmlRequest(Request.Method.GET, baseURL, new XmlListener(), null);
        mRequestQueue.add(getRHFRequest);
        Log.i("UnityTest", "SetURL HERE");
    }
    public String returnTruc() {
        return mParser.getStringVal("fileName");
    }

    public static String getMessage() {
        return "Hello ZA WARUDO";
    }

    public String Message() {
        return "blablalblablalbal";
    }

    private class XmlListener implements Response.Listener<String> {

        public XmlListener() {}

        @Override
        public void onResponse(String text)
        {
            mParser = new RHFParser(text);
            Log.i("UnityTest", "ON RESPONSE");
            String[] levels = mParser.getStringArrayVal("ray");
            mRayBuffers = new RayBuffer[levels.length];
            for (int i = 0; i < levels.length; i++)
            {
                if (levels[i].equals("0"))
                    mRayBuffers[i]= null;
            }


            // Only STEREO_TB halves the vertical scale, and every other type resets it to 1.
            if (mParser.getStringVal("videoType").equals("STEREO_TB")) {
                mSy = 0.5f;
                Log.i("UnityTest", "STEREO");
            } else {
                mSy = 1.f;
            }
        }
    }

    private class XmlRequest extends Request<String> {

        private final Response.Listener<String> mListener;

        public XmlRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
        {
            super(method, url, errorListener);
            mListener = listener;

            Log.i("UnityTest", "XML REQUEST 1");
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response)
        {
            // Decoded with the platform default charset.
            String str = new String(response.data);

            Log.i("UnityTest", "XML REQUEST 2");
            return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String text)
        {
            mListener.onResponse(text);
            Log.i("UnityTest", "XML REQUEST 3");
        }
    }
}
