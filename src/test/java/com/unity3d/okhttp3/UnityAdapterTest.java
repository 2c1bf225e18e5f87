/*
 * Checks UnityAdapter's batch download: Create takes "url\tpath" lines joined by "\n", fetches
 * them in order, and sets finish when the list is done. GetDownloadedFiles then gives the numbers
 * of the lines that succeeded, counted from 1. createAndFinish polls finish for up to 500 × 20 ms
 * = 10 s. The second test counts requests to show how failures are retried.
 */
package com.unity3d.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** UnityAdapter's batch download, called as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class UnityAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String path(String name) {
        // The new/dir folders do not exist, so the loader has to create them.
        return new File(folder.getRoot(), "new/dir/" + name).getPath();
    }

    private FileDownloader createAndFinish(String data) throws InterruptedException {
        FileDownloader loader = UnityAdapter.Create(data);
        for (int i = 0; i < 500 && !loader.finish; i++) {
            Thread.sleep(20);
        }
        assertTrue(loader.finish);
        return loader;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void createDownloadsEachLineInTurn() throws Exception {
        server.enqueue(new MockResponse().setBody("first file"));
        server.enqueue(new MockResponse().setBody("second file"));
        String a = path("a.txt"), b = path("b.txt");
        FileDownloader loader = createAndFinish(server.url("/a") + "\t" + a + "\n" + server.url("/b") + "\t" + b);
        assertEquals("first file", read(a));
        assertEquals("second file", read(b));
        // The first request is for /a, so the lines were fetched in order.
        assertEquals("/a", server.takeRequest().getPath());
        // The loader records each file's position counted from 1.
        assertEquals(Arrays.asList(1, 2), UnityAdapter.GetDownloadedFiles(loader));
    }

    @Test
    public void failedFileIsTriedAgain() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("whole file"));
        // A file that fails three times is skipped, and the list still finishes.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        server.enqueue(new MockResponse().setBody("last file"));
        String a = path("a.txt"), c = path("c.txt");
        FileDownloader loader = createAndFinish(server.url("/a") + "\t" + a + "\n" + server.url("/b") + "\t" + path("b.txt") + "\n" + server.url("/c") + "\t" + c);
        assertEquals("whole file", read(a));
        assertEquals("last file", read(c));
        assertEquals(6, server.getRequestCount());
        assertEquals(Arrays.asList(1, 3), UnityAdapter.GetDownloadedFiles(loader));
    }
}
