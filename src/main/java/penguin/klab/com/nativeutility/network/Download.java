/*
 * Downloads a URL into a local file with OkHttp, resuming with an HTTP Range request when the file
 * on disk is shorter than the expected size. One lazily created instance holds a base client, and
 * each download derives from it a client with its own timeouts and an optional HTTP proxy. While a
 * download runs, its File is registered under its task ID in a concurrent map, so
 * getCurrentFileSize can be polled for progress. download blocks until the body is written or an
 * IOException stops it, then returns the file's length on disk.
 */
package penguin.klab.com.nativeutility.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class Download {

    private static Download sInstance;
    private OkHttpClient mHttpClient = null;
    /**
     * Holds an entry only while download is running for that task ID.
     */
    private Map<String, File> mDownloadFileList = new ConcurrentHashMap<>();

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    static synchronized Download getInstance() {
        if (sInstance == null)
            sInstance = new Download();

        return sInstance;
    }

    private Download() {
        mHttpClient = new OkHttpClient();
    }

    /**
     * Runs synchronously on the calling thread. The result is the file's total length afterwards,
     * including bytes kept from earlier attempts. A status other than 200 or 206 writes nothing
     * but still returns the existing length, and a missing file gives 0.
     */
    long download(NetworkListener listener, String taskID, String urlString, String outputFile, String hostname, int port, long size, int connectTimeout, int readTimeout) {
        Response response = null;

        File file = new File(outputFile);
        // Example: with size 1000 and 400 bytes on disk, startByte is 400 and the request asks for
        // bytes=400-; with 1000 bytes on disk it is 0 and the whole file is fetched again.
        long startByte = getActualFileSize(file, size);

        OkHttpClient client = getHttpClient(hostname, port, connectTimeout, readTimeout);
        Request request = getRequest(urlString, startByte);

        // Registered before the try so the finally block removes it on every path; a duplicate
        // task ID overwrites the earlier entry.
        mDownloadFileList.put(taskID, file);

        long fileSize = 0;
        try {
            listener.notifySendDelegate(taskID);
            response = client.newCall(request).execute();

            int statusCode = response.code();
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                listener.notifyReceiveDelegate(taskID);

                // A failure to create the parent directories becomes a FileNotFoundException,
                // which the outer catch handles like any I/O error.
                File dir = new File(file.getParent());
                if (!dir.isDirectory())
                    if (!dir.mkdirs())
                        throw new FileNotFoundException();

                // A fresh download, or a 200 reply that ignored the range, truncates the file; only
                // a positive offset answered with 206 opens it for appending.
                if (startByte == 0 || statusCode == HttpURLConnection.HTTP_OK) {
                    if (!file.exists())
                        if (!file.createNewFile())
                            throw new FileNotFoundException();
                    // Setting -1 makes the append flag below false, so a 200 reply to a range
                    // request (400 bytes on disk, say) rewrites the file from byte 0.
                    startByte = -1;
                }

                ResponseBody body = response.body();
                if (body != null) {
                    InputStream in = null;
                    BufferedOutputStream out = null;
                    try {
                        in = new BufferedInputStream(body.byteStream());
                        out = new BufferedOutputStream(new FileOutputStream(file, startByte > 0));

                        int readByte;
                        byte[] buf = new byte[8192];

                        while ((readByte = in.read(buf)) != -1) {
                            out.write(buf, 0, readByte);
                        }
                        out.flush();
                    } finally {
                        // The body is closed first, then the buffered output is flushed and
                        // closed, then the input.
                        body.close();
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the size written so far is returned
        } finally {
            if (response != null) {
                response.close();
            }
            mDownloadFileList.remove(taskID);
        }

        // Measured after cleanup, so an interrupted transfer still reports the bytes that reached
        // disk.
        if (file.exists()) {
            fileSize = file.length();
        }

        return fileSize;
    }

    /**
     * Returns 0 when no download is registered for the task ID or its file does not exist yet.
     */
    long getCurrentFileSize(String taskID) {
        long fileSize = 0;
        if (mDownloadFileList.containsKey(taskID)) {
            File file = mDownloadFileList.get(taskID);

            if (file != null && file.exists()) {
                fileSize = file.length();
            }
        }

        return fileSize;
    }

    private long getActualFileSize(File outputFile, long size) {
        long startByte = 0;

        if (outputFile != null && outputFile.exists()) {
            startByte = outputFile.length();
        }

        // With size 0 or less, any existing file satisfies startByte >= size, so the download
        // always starts from 0.
        if (startByte > 0 && startByte >= size) {
            startByte = 0;
        }

        return startByte;
    }

    /**
     * Timeouts are in milliseconds, and the write timeout reuses readTimeout. A null or empty
     * hostname leaves the client connecting directly.
     */
    private OkHttpClient getHttpClient(String hostname, int port, int connectTimeout, int readTimeout) {
        OkHttpClient.Builder builder = mHttpClient.newBuilder();

        builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(readTimeout, TimeUnit.MILLISECONDS);

        if (hostname != null && hostname.length() > 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port));
            builder = builder.proxy(proxy);
        }

        return builder.build();
    }

    private Request getRequest(final String urlString, final long startByte) {
        Request.Builder builder = new Request.Builder();

        // URL
        builder.url(urlString);

        // Range
        if (startByte > 0) {
            // Open-ended range: from startByte to the end of the resource.
            builder.addHeader("Range", "bytes=" + startByte + "-");
        }

        return builder.build();
    }

}
