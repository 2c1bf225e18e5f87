/*
 * Calls UnityBridge's static methods as Unity would and checks the files on disk, the requests
 * MockWebServer records and the "path|state" messages sent to Unity. serving is also used by
 * DownloadServiceTest: it answers Range requests from the given offset and can throttle the body.
 * The tests cover parallel downloads, resuming from a part file, network and TLS failures, the
 * speed limit, pause and resume, and cancel. They also check that successes are held back in the
 * background. Every test begins with UnityHost.start and ends with Cancel, so the bridge's static
 * state does not leak between tests.
 */
package com.fx.download;

import static com.fx.download.UnityHost.start;
import static com.fx.download.UnityHost.unityMessages;
import static com.fx.download.UnityHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/** The jobs of UnityBridge, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final byte[] body = new byte[64 * 1024];

    /** Serves body from the Range header's offset, throttled to bytesPerSecond where that is > 0. */
    static Dispatcher serving(byte[] body, long bytesPerSecond) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                // Keeps only the digits of the header, e.g. "bytes=1000-" gives 1000, and the body
                // is sent from that byte on.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A ranged request gets 206 and the rest of the body; a plain request gets 200 and
                // all of it.
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(body, from, body.length - from));
                // Sends a tenth of the rate every 100 ms, e.g. 32 KB a second gives 3276 bytes per
                // 100 ms, so 64 KB takes about two seconds.
                return bytesPerSecond > 0 ? response.throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS) : response;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same random bytes every run, so any misplaced or missing chunk
        // changes the file and fails the byte comparison.
        new Random(1).nextBytes(body);
        start();
    }

    @After
    public void tearDown() throws Exception {
        UnityBridge.Cancel();
        server.shutdown();
    }

    private String path(String name) {
        // The sub/dir folders do not exist, so a download that succeeds has to create them.
        return new File(folder.getRoot(), "sub/dir/" + name).getPath();
    }

    private boolean sent(String path, String state) throws InterruptedException {
        return waitFor(() -> unityMessages().contains(path + "|" + state), 10000);
    }

    @Test
    public void downloadsReachUnityWhole() throws Exception {
        server.setDispatcher(serving(body, 0));
        String a = path("a.bin"), b = path("b.bin");
        UnityBridge.Download(a, server.url("/a").toString());
        UnityBridge.Download(b, server.url("/b").toString());
        // A path still in progress is ignored.
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(sent(a, "Success"));
        assertTrue(sent(b, "Success"));
        // Only two requests, so the repeated Download of a started nothing.
        assertEquals(2, server.getRequestCount());
        assertArrayEquals(body, Files.readAllBytes(new File(a).toPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(b).toPath()));
        assertEquals(2, UnityBridge.GetDownloadedCount());
    }

    @Test
    public void partFileResumesWithRange() throws Exception {
        String a = path("a.bin"), b = path("b.bin");
        // Both files begin as a 1000-byte part of body, as a download stopped partway would leave
        // them.
        new File(a).getParentFile().mkdirs();
        Files.write(new File(a).toPath(), Arrays.copyOf(body, 1000));
        Files.write(new File(b).toPath(), Arrays.copyOf(body, 1000));
        // A server that ignores Range sends the whole file again, which replaces the part.
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        UnityBridge.Download(b, server.url("/b").toString());
        assertTrue(sent(b, "Success"));
        assertArrayEquals(body, Files.readAllBytes(new File(b).toPath()));
        // The download of b made two requests; taking both leaves only a's requests to be read
        // below.
        server.takeRequest();
        server.takeRequest();
        // This dispatcher honours Range, unlike the plain responses queued above.
        server.setDispatcher(serving(body, 0));
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(sent(a, "Success"));
        server.takeRequest();
        // The second request for a asks from byte 1000, the length already on disk, and the joined
        // file still equals body.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(body, Files.readAllBytes(new File(a).toPath()));
    }

    @Test
    public void notFoundIsNetError() throws Exception {
        // An HTTP error status is reported to Unity as NetError rather than saved as the file.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        String a = path("a.bin");
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(sent(a, "NetError"));
    }

    @Test
    public void untrustedHttpsIsNetError() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The certificate is self-signed and not trusted, so the TLS handshake fails and the
        // server records no request.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(serving(body, 0));
        String a = path("a.bin");
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(sent(a, "NetError"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void limitSetBeforeBindSlowsDownload() throws Exception {
        server.setDispatcher(serving(Arrays.copyOf(body, 8 * 4096), 0));
        String a = path("a.bin");
        int speed = 32 * 1024;
        // Set while downloadService is still null, so the limit must be kept until the service is
        // bound and then applied.
        UnityBridge.SetLimitSpeed(speed);
        long begin = System.currentTimeMillis();
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(sent(a, "Success"));
        // Each full buffer but the last is followed by its share of a second; a short read may skip one.
        assertTrue(System.currentTimeMillis() - begin >= 6 * 4096 * 1000L / speed);
    }

    @Test
    public void pauseHaltsAndResumeCompletes() throws Exception {
        server.setDispatcher(serving(body, 32 * 1024));
        String a = path("a.bin");
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(waitFor(() -> UnityBridge.GetDownloadedSize() > 0, 5000));
        UnityBridge.Pause();
        // Waits before measuring, so data already in flight when Pause was called has settled.
        waitFor(() -> false, 1500);
        long size = UnityBridge.GetDownloadedSize();
        long onDisk = new File(a).length();
        waitFor(() -> false, 1500);
        // Neither the reported size nor the file grows during another 1.5 s, so the download has
        // really stopped.
        assertEquals(size, UnityBridge.GetDownloadedSize());
        assertEquals(onDisk, new File(a).length());
        // Stopped before the end, so Resume still has data to fetch.
        assertTrue(size < body.length);
        UnityBridge.Resume();
        assertTrue(sent(a, "Success"));
        assertArrayEquals(body, Files.readAllBytes(new File(a).toPath()));
    }

    @Test
    public void cancelStopsAndDownloadAgainResumes() throws Exception {
        server.setDispatcher(serving(body, 32 * 1024));
        String a = path("a.bin"), b = path("b.bin");
        UnityBridge.Download(a, server.url("/a").toString());
        UnityBridge.Download(b, server.url("/b").toString());
        assertTrue(waitFor(() -> new File(a).length() > 0 && new File(b).length() > 0, 5000));
        UnityBridge.Cancel();
        // Cancel resets the downloaded size at once.
        assertEquals(0, UnityBridge.GetDownloadedSize());
        // Downloading a again restarts only a; the cancelled b must stay as it was.
        UnityBridge.Download(a, server.url("/a").toString());
        waitFor(() -> false, 1500);
        long onDisk = new File(b).length();
        waitFor(() -> false, 1000);
        // b's file stays the same length over a further second, so its download is no longer
        // writing.
        assertEquals(onDisk, new File(b).length());
        assertTrue(onDisk < body.length);
        assertTrue(sent(a, "Success"));
        assertArrayEquals(body, Files.readAllBytes(new File(a).toPath()));
        // The cancelled b never reports any state to Unity.
        assertFalse(unityMessages().stream().anyMatch(m -> m.startsWith(b)));
    }

    @Test
    public void backgroundHoldsSuccessesForOneBatchSuccess() throws Exception {
        server.setDispatcher(serving(body, 0));
        String a = path("a.bin"), b = path("b.bin"), c = path("c.bin");
        UnityBridge.Download(a, server.url("/a").toString());
        assertTrue(sent(a, "Success"));
        // In the background, successes are held back instead of being sent one at a time.
        UnityBridge.SetInBackground(true);
        UnityBridge.Download(b, server.url("/b").toString());
        UnityBridge.Download(c, server.url("/c").toString());
        // Port 1 refuses the connection, and a failure is still reported at once in the
        // background.
        UnityBridge.Download(path("d.bin"), "http://127.0.0.1:1/d");
        assertTrue(sent(path("d.bin"), "NetError"));
        // Waits on the bridge's count, since no Success message arrives while in the background.
        assertTrue(waitFor(() -> UnityBridge.GetDownloadedCount() == 2, 10000));
        assertFalse(unityMessages().contains(b + "|Success"));
        assertFalse(unityMessages().contains(c + "|Success"));
        UnityBridge.SetInBackground(false);
        // The repeated call must not send the held successes a second time.
        UnityBridge.SetInBackground(false);
        long batches = unityMessages().stream().filter(m -> m.endsWith("|BatchSuccess")).count();
        assertEquals(1, batches);
        // The held paths are joined by ";" in one message, in either order.
        assertTrue(unityMessages().contains(b + ";" + c + "|BatchSuccess") || unityMessages().contains(c + ";" + b + "|BatchSuccess"));
    }
}
