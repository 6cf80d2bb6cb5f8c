/*
 * Sends a byte array as an application/json POST asynchronously with OkHttp and delivers the
 * outcome to a NetworkListener through a Handler. postJson builds a per-call client with timeouts
 * in seconds and an optional HTTP proxy, records the Call under its task ID, and enqueues it with
 * a PostJsonCallback. The callback sets the status code, timeout and network-error flags and a
 * message, posts listener.postJsonCallback to the Handler, and drops its map entry. cancel stops a
 * pending call by task ID, and ERROR_CODE maps IOExceptions to numeric codes whose decimal text is
 * the error message.
 */
package penguin.klab.com.nativeutility.network;

import android.os.Handler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

class PostJson {

    private static PostJson sInstance;
    private OkHttpClient mHttpClient = null;
    /**
     * Maps task ID to Call, and entries leave through cancel or the callback's conditional remove.
     */
    private Map<String, Call> mRequestList = new ConcurrentHashMap<>();
    private Handler mHandler = null;

    /**
     * Synchronized lazy creation; the first caller's thread also becomes the thread that all
     * listener callbacks run on.
     */
    static synchronized PostJson getInstance() {
        if (sInstance == null)
            sInstance = new PostJson();

        return sInstance;
    }

    private PostJson() {
        mHttpClient = new OkHttpClient();
        // A no-argument Handler binds to the constructing thread's Looper, so that thread must
        // have one, and every posted listener call runs there.
        mHandler = new Handler();
    }

    /**
     * Returns at once. Unlike Download, the timeout here is in seconds. Reusing a task ID replaces
     * the map entry, while the older call keeps running.
     */
    void postJson(final NetworkListener listener, String taskID, String urlString, byte[] data, String hostname, int port, int timeout) {
        OkHttpClient.Builder builder = mHttpClient.newBuilder();

        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);

        if (hostname != null && hostname.length() > 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port));
            builder = builder.proxy(proxy);
        }

        OkHttpClient client = builder.build();

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = PostJsonRequestBody.create(mediaType, data);

        Request request = new Request.Builder().url(urlString).post(requestBody).build();

        Call call = client.newCall(request);
        // Stored before enqueue so the callback's remove cannot run ahead of the put and leave a
        // stale entry, and so a cancel issued right after postJson finds the call.
        mRequestList.put(taskID, call);
        call.enqueue(new PostJsonCallback(taskID, listener));
    }

    /**
     * A cancelled call still ends in onFailure, which reports it as CANCEL.
     */
    void cancel(String taskID) {
        Call call = mRequestList.get(taskID);
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        // Drops the entry whether or not a call was found; the callback's later remove(taskID,
        // call) then finds nothing to remove.
        removeRequestList(taskID);
    }

    private void removeRequestList(String taskID) {
        if (mRequestList.containsKey(taskID)) {
            mRequestList.remove(taskID);
        }
    }

    /**
     * Created once per enqueued call; its fields carry the outcome to the Runnable posted on the
     * Handler.
     */
    class PostJsonCallback implements Callback {

        private String taskID;
        private NetworkListener listener;
        /**
         * These fields are read inside the posted Runnable when it runs on the Handler's thread,
         * not copied when it is posted.
         */
        private int statusCode;
        private boolean isTimeout;
        private boolean isNetworkError;
        private String errorMessage;

        PostJsonCallback(String taskID, NetworkListener listener) {
            this.taskID = taskID;
            this.listener = listener;
        }

        @Override
        public void onFailure(final Call call, IOException e) {
            // A status of 0 tells the listener that no HTTP response arrived.
            statusCode = 0;

            // A call cancelled on the wire fails with the closed socket's error, not "Canceled".
            ERROR_CODE err = call.isCanceled() ? ERROR_CODE.CANCEL : ERROR_CODE.getErrorCode(e);
            isTimeout = err.isTimeoutError();
            isNetworkError = err.isNetworkError();
            errorMessage = err.getErrorMessage();

            // An empty array rather than null, so the listener always receives bytes.
            final ResultData resultData = new ResultData(new byte[0]);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.postJsonCallback(taskID, statusCode, resultData, isTimeout, isNetworkError, errorMessage);
                }
            });
            // Only this call's own entry: a newer call may have reused the task ID.
            mRequestList.remove(taskID, call);
        }

        @Override
        public void onResponse(final Call call, final Response response) {
            // Any status, 404 or 500 included, takes this path with both flags false.
            statusCode = response.code();
            isTimeout = false;
            isNetworkError = false;
            // Example: a 404 reply gives the message "404".
            errorMessage = String.valueOf(statusCode);

            byte[] b = new byte[0];
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    b = body.bytes();
                }
            } catch (IOException e) {
                // A failed body read keeps the HTTP status but replaces the flags and message, and
                // the result stays empty.
                ERROR_CODE err = ERROR_CODE.getErrorCode(e);
                isTimeout = err.isTimeoutError();
                isNetworkError = err.isNetworkError();
                errorMessage = err.getErrorMessage();
            }

            final ResultData resultData = new ResultData(b);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.postJsonCallback(taskID, statusCode, resultData, isTimeout, isNetworkError, errorMessage);
                }
            });
            mRequestList.remove(taskID, call);
        }

    }

    /**
     * Its constructor is private, so instances come only from PostJson's callback.
     */
    class ResultData {

        byte[] result;

        private ResultData(byte[] b) {
            result = b;
        }

    }

    /**
     * NOT_ERROR is 0, the specific failures are 1001 to 1009, and OTHER is 1100. Each code's
     * message is its number in decimal, for example TIMEOUT gives "1001".
     */
    protected enum ERROR_CODE {
        NOT_ERROR(0),
        TIMEOUT(1001),
        CANCEL(1002),
        UNKNOWN_HOST(1003),
        PROTOCOL(1004),
        CONNECTION_SHUTDOWN(1005),
        INTERRUPED(1006),
        EOF(1007),
        STREAM_RESET(1008),
        CONNECTION＿FAILED(1009),
        OTHER(1100);

        private int code;
        private Exception exception;

        ERROR_CODE(int code) {
            this.code = code;
        }

        String getErrorMessage() {
            return getCodeString();
        }

        String getCodeString() {
            return String.valueOf(code);
        }

        void setException(Exception e) {
            exception = e;
        }

        /**
         * Within getErrorCode, only OTHER is given an exception.
         */
        String getMessage() {
            return exception.getMessage();
        }

        /**
         * Only TIMEOUT counts as a timeout.
         */
        boolean isTimeoutError() {
            switch (this) {
                case TIMEOUT:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Every constant except NOT_ERROR and TIMEOUT counts as a network error, CANCEL and OTHER
         * included.
         */
        boolean isNetworkError() {
            switch (this) {
                case NOT_ERROR:
                case TIMEOUT:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Order matters: SocketTimeoutException is a subclass of InterruptedIOException, so it is
         * tested first, otherwise timeouts would map to INTERRUPED. An exception that matches no
         * type and whose message is not "Canceled" stays OTHER.
         */
        static ERROR_CODE getErrorCode(IOException e) {
            ERROR_CODE code = ERROR_CODE.OTHER;
            // OTHER is one shared constant, so each call from any thread overwrites this stored
            // exception. The message is taken from e itself.
            code.setException(e);
            String message = e.getMessage();

            if (e instanceof SocketTimeoutException) {
                code = ERROR_CODE.TIMEOUT;
            } else if (e instanceof UnknownHostException) {
                code = ERROR_CODE.UNKNOWN_HOST;
            } else if (e instanceof ProtocolException) {
                code = ERROR_CODE.PROTOCOL;
            } else if (e instanceof ConnectionShutdownException) {
                code = ERROR_CODE.CONNECTION_SHUTDOWN;
            } else if (e instanceof InterruptedIOException) {
                code = ERROR_CODE.INTERRUPED;
            } else if (e instanceof EOFException) {
                code = ERROR_CODE.EOF;
            } else if (e instanceof StreamResetException) {
                code = ERROR_CODE.STREAM_RESET;
            } else if (e instanceof ConnectException) {
                code = ERROR_CODE.CONNECTION＿FAILED;
            } else if (message != null && message.equals("Canceled")) {
                code = CANCEL;
            }

            return code;
        }

    }

}
