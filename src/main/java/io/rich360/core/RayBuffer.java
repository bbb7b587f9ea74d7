/*
 * Streams ray data for one quality level of a video as chunk files fetched over HTTP with Volley.
 * The chunks are kept in one direct float buffer split into chunk-size slots. frame() maps a frame
 * to its chunk and copies the frame out when that chunk's slot is READY, otherwise it returns
 * null. The constructor and every frame() call start checkAndRequest, which on a new thread calls
 * requestChunk for each chunk in the preload window that is neither loading nor loaded.
 * requestChunk claims a slot under the object lock and queues a ByteRequest. ChunkListener fills
 * the slot and marks it READY, while ChunkErrorListener retries and finally marks it EMPTY and
 * reports an error.
 */
package io.rich360.core;

import android.content.Context;
import android.util.SparseArray;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.LinkedList;

public class RayBuffer {

    /**
     * Slot states: EMPTY means no data or a failed download, REQUESTING means a download is in
     * flight, and READY means the data has been copied into the slot. setStatus accepts only this
     * 0 to 2 range.
     */
    public final static int _RAY_BUFFER_EMPTY_ = 0;
    public final static int _RAY_BUFFER_REQUESTING_ = 1;
    public final static int _RAY_BUFFER_READY_ = 2;
    /**
     * Code passed to RayBufferListener.onError once a chunk has used up its retries.
     */
    public final int _RAY_BUFFER_ERROR_RAY_REQUEST_FAILED_ = 0;

    private final static int _FLOAT_BYTE_SIZE_ = 4;
    /**
     * Extra attempts per chunk after the first GET, so a chunk is fetched at most four times.
     */
    public final static int _RAY_RETRY_COUNT_ = 3;

    private Context mContext;

    private RHFParser mParser;

    private FloatBuffer mBuffer;
    private RequestQueue mRequestQueue;

    private String mSource;
    private String mRayFileName;

    /**
     * These sizes are in bytes. Slot starts and sizes in BufferTableElement are in floats, so the
     * code divides by _FLOAT_BYTE_SIZE_ before using them as buffer positions.
     */
    private int mChunkByteSize;
    private int mFrameByteSize;
    private int mTotalFrames;
    private int mInterval;
    private int mTotalChunks;
    private int mChunkSize;
    private int mPreloadCount;

    /**
     * Last frame passed to frame(), already snapped to a stored frame. checkAndRequest and
     * eviction measure the preload window from its chunk.
     */
    private int mLastRequestedFrame;

    /**
     * Slots in use, keyed by chunk number, whatever their status. mFreeTable holds unused ranges
     * of mBuffer, each tagged with chunk -1.
     */
    private SparseArray<BufferTableElement> mBufferTable;
    private LinkedList<BufferTableElement> mFreeTable;

    private RayBufferListener mListener;

    /**
     * One range of mBuffer, given as a start offset and a size in floats, with the chunk it holds
     * (-1 for a free range), its download status and the retries it has left.
     */
    public static class BufferTableElement {

        public final int chunk;
        public final int start;
        public final int size;

        private int mStatus;
        private int mRetry;

        public BufferTableElement(int chunk, int start, int size, int retry)
        {
            this.chunk = chunk;
            this.start = start;
            this.size = size;
            this.mStatus = _RAY_BUFFER_EMPTY_;
            this.mRetry = retry;
        }

        public void setStatus(int status)
        {
            if (status < _RAY_BUFFER_EMPTY_ || status > _RAY_BUFFER_READY_)
                throw new InvalidParameterException("Illegal parameter for RayBuffer.BufferTableElement.setStatus(int status).");
            mStatus = status;
        }

        public int getStatus()
        {
            return mStatus;
        }

        /**
         * Uses up one retry. Returns false once the count given at construction is spent, so free
         * ranges built with 0 never retry.
         */
        public boolean retry()
        {
            if (mRetry <= 0)
                return false;
            mRetry--;
            return true;
        }
    }

    /**
     * Callbacks from the download handlers. onChunkArrival runs after a chunk is copied in and
     * marked READY, and onError runs after the last retry fails.
     */
    public interface RayBufferListener {

        void onChunkArrival(int chunk);

        void onError(int errorCode);
    }

    public RayBuffer(Context context, String source, RHFParser parser, int levelIndex, 
            int bufferCount, int preloadCount, RayBufferListener listener)
    {
        // preloadCount chunks past the current one are kept loading, so bufferCount must be at
        // least that large. A negative bufferCount also fails here, because preloadCount cannot be
        // negative.
        if (preloadCount < 0 || bufferCount < preloadCount)
            throw new InvalidParameterException("bufferCount and preloadCount should be above zero and preloadCount should not be bigger than bufferCount. bufferCount : " + bufferCount + " preloadCount : " + preloadCount);
        mContext = context;
        mParser = parser;

        mPreloadCount = preloadCount;
        mTotalFrames = parser.getIntVal("frames");
        mInterval = mParser.getIntVal("interval");
        mChunkSize = mParser.getIntVal("chunkFrames");
        // Only every interval-th frame and the last frame are stored. With 100 frames, interval 3
        // and chunkFrames 10: ceil(99 / 3) + 1 = 34 stored frames, and ceil(3.4) = 4 chunks.
        mTotalChunks = (int)Math.ceil((Math.ceil((double)(mTotalFrames - 1) / (double)mInterval) + 1) / (double)mChunkSize);

        // Each frame holds two floats for every point of the meshWidth by meshHeight mesh.
        mFrameByteSize = mParser.getIntVal("meshWidth") * mParser.getIntVal("meshHeight") * 2 * _FLOAT_BYTE_SIZE_;
        mChunkByteSize = mFrameByteSize * mChunkSize;
        
        // bufferCount chunk-size slots in one direct little-endian buffer, so mBuffer.capacity()
        // is bufferCount * mChunkByteSize / 4 floats.
        mBuffer = ByteBuffer.allocateDirect(mChunkByteSize * bufferCount).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        mBufferTable = new SparseArray<BufferTableElement>((int)Math.ceil((double)mParser.getIntVal("frames")/(double)mParser.getIntVal("chunkFrames")));
        mFreeTable = new LinkedList<BufferTableElement>();
        // The whole buffer starts as one free range, and requestChunk cuts chunk-size slots off
        // its front.
        mFreeTable.add(new BufferTableElement(-1, 0, mBuffer.capacity(), 0));

        mSource = source;
        // An empty source throws StringIndexOutOfBoundsException here.
        if (source.charAt(source.length()-1) != '/')
            mSource += "/";

        String[] levels = mParser.getStringArrayVal("ray");

        if (levels.length <= levelIndex || levelIndex < 0)
            throw new InvalidParameterException("Invalid levelIndex. levelIndex : " + levelIndex + " levels in parser : " + levels.length);
        mRayFileName = levels[levelIndex];

        // A level entry of "0" marks a level that has no ray data.
        if (mRayFileName.equals("0"))
            throw new InvalidParameterException("The given level does not use ray information. levelIndex : " + levelIndex);

        mRequestQueue = Volley.newRequestQueue(mContext);
        mLastRequestedFrame = 0;
        mListener = listener;

        // Starts loading the first chunks, measured from frame 0.
        checkAndRequest();
    }

    private String fileNameOfChunk(int chunk)
    {
        // Chunk n of level file f is fetched from the source base followed by f_n.ray.
        return mSource + mRayFileName + "_" + chunk + ".ray";
    }

    /**
     * Maps a frame to its chunk through its position among stored frames. A frame between stored
     * ones rounds down to the previous multiple of mInterval, except the last frame, which is
     * stored itself. With 100 frames, interval 3 and chunkFrames 10, frame 50 becomes 48, which is
     * stored position 16 in chunk 1. Frame 99 is position 33 in chunk 3.
     */
    public int chunkOfFrame(int frame)
    {
        int inframeCount = (int)Math.ceil((double)(frame%mInterval != 0 && frame != mTotalFrames-1 ? frame-(frame%mInterval) : frame) / (double)mInterval);
        return (int)Math.floor((double)inframeCount / (double)mChunkSize);
    }

    /**
     * Same stored position as chunkOfFrame, taken modulo the chunk size to give the frame's place
     * inside its chunk. Frame 50 above gives 16 % 10 = 6.
     */
    public int chunkIndexOfFrame(int frame)
    {
        int inframeCount = (int)Math.ceil((double)(frame%mInterval != 0 && frame != mTotalFrames-1 ? frame-(frame%mInterval) : frame) / (double)mInterval);
        return inframeCount % mChunkSize;
    }

    /**
     * Claims a slot for the chunk and queues its download. It returns without doing anything when
     * the chunk is already loading or loaded, or when no slot can be claimed.
     */
    private void requestChunk(int chunk)
    {
        BufferTableElement req;
        synchronized(this)
        {
            int count = mBufferTable.size();
            for (int i = 0; i < count; i++)
            {
                BufferTableElement element = mBufferTable.valueAt(i);

                // Another caller is already downloading this chunk or has loaded it.
                if (element.chunk == chunk && element.getStatus() != _RAY_BUFFER_EMPTY_)
                    return;
            }

            // take a free slot first, otherwise reuse a slot of a chunk that is no longer needed
            Iterator<BufferTableElement> e = mFreeTable.iterator();
            BufferTableElement bestFree = null;
            // The scan stops at the first free range with room for at least one frame. If no range
            // has room, bestFree ends as the last range in the list.
            while (e.hasNext())
            {
                bestFree = e.next();
                if (bestFree.size >= mFrameByteSize / _FLOAT_BYTE_SIZE_)
                    break;
            }
            // A failed entry of this chunk gives its own slot back.
            if (mBufferTable.get(chunk) != null)
                bestFree = mBufferTable.get(chunk);

            // With no free slot, a slot that is not downloading is evicted. First choice is a chunk
            // behind the current frame or one whose download failed. After that comes a chunk past
            // the preload window.
            if (bestFree == null)
            {
                for (int i = 0; i < count; i++)
                {
                    bestFree = mBufferTable.valueAt(i);
                    if (bestFree.getStatus() != _RAY_BUFFER_REQUESTING_ && (bestFree.chunk < chunkOfFrame(mLastRequestedFrame) || bestFree.getStatus() == _RAY_BUFFER_EMPTY_))
                        break;
                    bestFree = null;
                }
                if (bestFree == null)
                {
                    for (int i = 0; i < count; i++)
                    {
                        bestFree = mBufferTable.valueAt(i);
                        if (bestFree.getStatus() != _RAY_BUFFER_REQUESTING_ && bestFree.chunk > chunkOfFrame(mLastRequestedFrame) + mPreloadCount)
                            break;
                        bestFree = null;
                    }
                }
            }
            // With no slot to take, a later checkAndRequest asks for the chunk again.
            if (bestFree == null)
                return;


            req = new BufferTableElement(chunk, bestFree.start, mChunkByteSize / _FLOAT_BYTE_SIZE_, _RAY_RETRY_COUNT_);
            // A reused table slot is dropped from the table. A free range is removed from the
            // list, and whatever lies beyond one chunk stays free. For example, from an initial
            // range of three chunks the first claim takes the first chunk's floats and leaves a
            // two-chunk range behind it.
            if (bestFree.chunk != -1)
            {
                mBufferTable.delete(bestFree.chunk);
            }
            else
            {
                mFreeTable.remove(bestFree);
                int re = bestFree.size - (mChunkByteSize / _FLOAT_BYTE_SIZE_);
                if (re > 0)
                {
                    BufferTableElement freeElement = new BufferTableElement(-1, bestFree.start + (mChunkByteSize / _FLOAT_BYTE_SIZE_), re, 0);
                    mFreeTable.add(freeElement);
                }
            }

            mBufferTable.append(chunk, req);

            // The slot is marked REQUESTING before the lock is released, so concurrent
            // checkAndRequest and requestChunk calls skip this chunk.
            req.setStatus(_RAY_BUFFER_REQUESTING_);
        }
        // The request is queued outside the lock. Its listeners hold req and write into req's
        // slot.
        ByteRequest byteRequest = new ByteRequest(Request.Method.GET, fileNameOfChunk(chunk), new ChunkListener(req), new ChunkErrorListener(req));
        mRequestQueue.add(byteRequest);
    }


    /**
     * Copies one downloaded chunk into its slot and marks the slot READY. The outer listener is
     * told only after the lock is released.
     */
    private class ChunkListener implements Response.Listener<FloatBuffer> {

        private BufferTableElement mElement;

        public ChunkListener(BufferTableElement e)
        {
            mElement = e;
        }

        @Override
        public void onResponse(FloatBuffer response)
        {
            synchronized(RayBuffer.this)
            {
                // A duplicate has its own position and limit, so mBuffer's own stay untouched. put
                // throws BufferOverflowException if the response holds more floats than one chunk.
                FloatBuffer b = mBuffer.duplicate();
                ((Buffer) b).position(mElement.start);
                ((Buffer) b).limit(mElement.start + (mChunkByteSize/_FLOAT_BYTE_SIZE_));
                b.put(response);
                mElement.setStatus(_RAY_BUFFER_READY_);
            }
            mListener.onChunkArrival(mElement.chunk);
        }
    }

    private class ChunkErrorListener implements Response.ErrorListener {

        private BufferTableElement mElement;

        public ChunkErrorListener(BufferTableElement e)
        {
            mElement = e;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            synchronized(RayBuffer.this)
            {
                // While retries remain, the same element is requested again and stays REQUESTING.
                // After that it turns EMPTY but keeps its table entry, so the next requestChunk
                // for that chunk reuses its slot.
                if (mElement.retry())
                {
                    ByteRequest byteRequest = new ByteRequest(Request.Method.GET, fileNameOfChunk(mElement.chunk), new ChunkListener(mElement), new ChunkErrorListener(mElement));
                    mRequestQueue.add(byteRequest);
                }
                else
                {
                    mElement.setStatus(_RAY_BUFFER_EMPTY_);
                    mListener.onError(_RAY_BUFFER_ERROR_RAY_REQUEST_FAILED_);
                }
            }
        }
    }

    /**
     * GET request whose body is handed back as a float view of a copy of the raw bytes.
     */
    private class ByteRequest extends Request<FloatBuffer> {
        
        private final Response.Listener<FloatBuffer> mRequestListener;

        public ByteRequest(int method, String url, Response.Listener<FloatBuffer> requestListener, Response.ErrorListener errorListener)
        {
            super(method, url, errorListener);
            mRequestListener = requestListener;
        }

        @Override
        protected Response<FloatBuffer> parseNetworkResponse(NetworkResponse response)
        {
            // Floats are read from the response in the device's native byte order. A trailing
            // partial float, when the length is not a multiple of 4, is left out of the view.
            ByteBuffer b = ByteBuffer.allocateDirect(response.data.length).order(ByteOrder.nativeOrder());
            b.put(response.data);
            ((Buffer) b).position(0);

            return Response.success(b.asFloatBuffer(), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(FloatBuffer response)
        {
            mRequestListener.onResponse(response);
        }
    }

    /**
     * Returns bufferSize copies of one frame in a new little-endian buffer, or null when its chunk
     * is not READY. index is clamped to 0..frames-1 and snapped down to a stored frame, so with
     * interval 3 an index of 5 reads frame 3.
     */
    public FloatBuffer frame(int index, int bufferSize)
    {
        if (index < 0)
            index = 0;
        if (index >= mTotalFrames)
            index = mTotalFrames-1;
        if (index%mInterval != 0 && index != mTotalFrames-1)
            index = index - (index%mInterval);

        synchronized(this)
        {
            // Recording the frame moves the preload window before any request is made.
            mLastRequestedFrame = index;
        }

        int chunk = chunkOfFrame(index);
        int subIndex = chunkIndexOfFrame(index);

        FloatBuffer fb;
        fb = ByteBuffer.allocateDirect(mFrameByteSize * bufferSize).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

        FloatBuffer b = mBuffer.duplicate();
        synchronized(this)
        {
            BufferTableElement e = mBufferTable.get(chunk);

            // A missing, failed or still-loading chunk triggers loading and returns null, and
            // callers try again on a later frame.
            if (e == null || e.getStatus() == _RAY_BUFFER_EMPTY_)
            {
                checkAndRequest();
                return null;
            }

            if (e.getStatus() == _RAY_BUFFER_REQUESTING_)
            {
                checkAndRequest();
                return null;
            }

            // Each pass sets the position and limit to the same frame range and appends it to fb,
            // filling fb with bufferSize frames.
            for (int i = 0; i < bufferSize; i++) {
                ((Buffer) b).position(e.start + (mFrameByteSize / _FLOAT_BYTE_SIZE_) * subIndex);
                ((Buffer) b).limit(b.position()+(mFrameByteSize / _FLOAT_BYTE_SIZE_));
                fb.put(b);
            }
        }
        checkAndRequest();

        return fb;
    }

    /**
     * Runs on a new thread for each call. Under the lock it gathers the chunks from the current
     * frame's chunk through up to mPreloadCount after it, clipped to the last chunk. Outside the
     * lock it calls requestChunk for each of them that is neither loading nor loaded.
     */
    public void checkAndRequest()
    {
        (new Thread()
        {
            @Override
            public void run()
            {
                int begin, count;
                int[] chunks = null;
                boolean[] toBeRequested = null;
                synchronized(RayBuffer.this)
                {
                    begin = chunkOfFrame(mLastRequestedFrame);
                    // First the window's end, then its length. From chunk 2 with preload 5 and 4
                    // chunks, the end is 3 and the count is 2. From chunk 0 with 10 chunks, the
                    // end is 5 and the count is 6.
                    count = begin+mPreloadCount < mTotalChunks ? begin+mPreloadCount : mTotalChunks-1;
                    count = count - begin + 1;
                    chunks = new int[count];
                    toBeRequested = new boolean[count];

                    for (int i = 0; i < count; i++) {
                        chunks[i] = begin + i;
                        toBeRequested[i] = true;
                    }

                    int s = mBufferTable.size();

                    for (int i = 0; i < s; i++) {
                        BufferTableElement e = mBufferTable.valueAt(i);
                        for (int j = 0; j < count; j++) {
                            if (e.chunk == chunks[j] && e.getStatus() != _RAY_BUFFER_EMPTY_) {
                                toBeRequested[j] = false;
                            }
                        }
                    }
                }

                // requestChunk checks the table again under the lock, so a chunk claimed in the
                // meantime is not fetched twice.
                for (int i = 0; i < count; i++) {
                    if (toBeRequested[i])
                        requestChunk(chunks[i]);
                }
            }
        }).start();
    }
}
