/*
 * Drives Download and PostJson against a local MockWebServer and records every NetworkListener
 * call as a string in reports. A download returns only when it has finished, with the file's size,
 * so its checks read the file directly. PostJson answers through postJsonCallback, which the tests
 * find by polling with postJsonResult while idling the main looper. Each post report also records
 * whether the callback ran on the main looper, and every test expects it did.
 */
package penguin.klab.com.nativeutility.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<String> reports = new ArrayList<>();

    private final NetworkListener listener = new NetworkListener() {
        public void notifySendDelegate(String taskID) {
            reports.add("send " + taskID);
        }

        public void notifyReceiveDelegate(String taskID) {
            reports.add("receive " + taskID);
        }

        public void postJsonCallback(String taskID, int statusCode, PostJson.ResultData resultData, boolean isTimeout, boolean isNetworkError, String errorMessage) {
            boolean onMainLooper = Looper.myLooper() == Looper.getMainLooper();
            // new String(resultData.result) requires a non-null result even on errors, where the
            // tests expect it to be empty.
            reports.add(taskID + " " + statusCode + " " + new String(resultData.result) + " " + isTimeout + " " + isNetworkError + " " + errorMessage + " " + onMainLooper);
        }
    };

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String download(String taskID, File file) throws Exception {
        // The file is read right after download returns, so download must have finished writing by
        // then.
        long size = Download.getInstance().download(listener, taskID, server.url("/asset").toString(), file.getPath(), null, 0, 10, 5000, 5000);
        return size + " " + new String(Files.readAllBytes(file.toPath()));
    }

    /** Runs the main looper until the PostJson callback of taskID has come. */
    private String postJsonResult(String taskID) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; "no result" makes a missing callback fail
        // the assert with a readable value.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String report : reports) {
                if (report.startsWith(taskID + " "))
                    return report;
            }
            Thread.sleep(10);
        }
        return "no result";
    }

    @Test
    public void downloadWritesAWholeFileThenResumesAPartialOne() throws Exception {
        // The file lies under a directory that does not exist yet, which the test expects the
        // download to create.
        File whole = new File(folder.getRoot(), "assets/whole.bin");
        server.enqueue(new MockResponse().setBody("0123456789"));
        assertEquals("10 0123456789", download("whole", whole));
        // A file that does not exist yet gets a plain request without a Range header.
        assertNull(server.takeRequest().getHeader("Range"));

        File partial = folder.newFile("partial.bin");
        Files.write(partial.toPath(), "01234".getBytes());
        // The 5 bytes on disk make the request ask for bytes=5-, and the 206 body is appended,
        // giving 10 bytes.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("56789"));
        assertEquals("10 0123456789", download("partial", partial));
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));

        // A server that ignores the range sends the whole file with 200.
        Files.write(partial.toPath(), "01234".getBytes());
        server.enqueue(new MockResponse().setBody("0123456789"));
        // The 200 body replaces the 5 bytes instead of being appended, so the size is 10, not 15.
        assertEquals("10 0123456789", download("full", partial));

        // Each download reports send, then receive, in call order.
        assertEquals("[send whole, receive whole, send partial, receive partial, send full, receive full]", reports.toString());
    }

    @Test
    public void postJsonReportsStatusAndBodyOnTheMainLooper() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"ok\":true}"));
        PostJson.getInstance().postJson(listener, "post", server.url("/api").toString(), "{\"score\":3}".getBytes(), null, 0, 5);

        // In order: task id, status 201, body, no timeout, no network error, message 201, called
        // on the main looper.
        assertEquals("post 201 {\"ok\":true} false false 201 true", postJsonResult("post"));
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"score\":3}", request.getBody().readUtf8());
        // Content-Type is exactly the media type given to PostJsonRequestBody, with no charset
        // added.
        assertEquals("application/json", request.getHeader("Content-Type"));
    }

    @Test
    public void postJsonReportsCancelAndRefusedConnectionAsNetworkErrors() throws Exception {
        // NO_RESPONSE holds the request open; takeRequest waits until it arrives, so the cancel
        // hits a request in flight.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        PostJson.getInstance().postJson(listener, "cancelled", server.url("/api").toString(), "{}".getBytes(), null, 0, 5);
        server.takeRequest();
        PostJson.getInstance().cancel("cancelled");
        // A cancel reports status 0, an empty body, a network error and message 1002.
        assertEquals("cancelled 0  false true 1002 true", postJsonResult("cancelled"));

        String refusedUrl = server.url("/api").toString();
        // Shutting the server down first refuses the connection, which reports status 0, an empty
        // body, a network error and message 1009.
        server.shutdown();
        PostJson.getInstance().postJson(listener, "refused", refusedUrl, "{}".getBytes(), null, 0, 5);
        assertEquals("refused 0  false true 1009 true", postJsonResult("refused"));
    }
}
