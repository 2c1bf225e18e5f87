/*
 * Drives downloads through UnityBridge against a MockWebServer and checks what the bound
 * DownloadService posts under notification id 11111, read back through Robolectric's shadows.
 * setUp resets the plug-in with UnityHost.start and throttles a 72 KB body, so a download lasts
 * long enough for the progress notification to be seen. The first test then fakes a cached process
 * to check what is left behind in the background. The second test checks the alert shown when
 * notifications are off. tearDown cancels downloads and stops the server, so no download carries
 * into the next test.
 */
package com.fx.download;

import static com.fx.download.UnityHost.start;
import static com.fx.download.UnityHost.unityMessages;
import static com.fx.download.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

/** The notification and the dialog that DownloadService shows while downloading. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private Activity activity;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = start();
        notificationManager = activity.getSystemService(NotificationManager.class);
        // At 24 KB a second, 72 KB takes about three seconds, which leaves time to read the
        // progress text while the download runs.
        server.setDispatcher(UnityBridgeTest.serving(new byte[72 * 1024], 24 * 1024));
    }

    @After
    public void tearDown() throws Exception {
        // Cancel runs before shutdown, so no download of this test is still running against the
        // server when the next test starts.
        UnityBridge.Cancel();
        server.shutdown();
    }

    private String download(String name) {
        String path = new File(folder.getRoot(), name).getPath();
        UnityBridge.Download(path, server.url("/" + name).toString());
        return path;
    }

    private boolean sent(String path) throws InterruptedException {
        // Polls the main looper for up to 10 s until Unity has been sent "path|Success".
        return waitFor(() -> unityMessages().contains(path + "|Success"), 10000);
    }

    private Notification shown() {
        // The id under which the service posts its notification; null while nothing is posted.
        return shadowOf(notificationManager).getNotification(11111);
    }

    @Test
    public void progressThenRemovedInForegroundOrLeftInBackground() throws Exception {
        String a = download("a.bin");
        // start() sets downloadService to null, so a non-null value means the bind has reached the
        // service.
        assertTrue(waitFor(() -> UnityBridge.downloadService != null, 5000));
        // Turned on once bound, though the setting was off when the service was bound.
        UnityBridge.SetNeedNotification(true);
        assertTrue(waitFor(() -> shown() != null
                && shown().extras.getString(Notification.EXTRA_TEXT, "").matches("0/1 - 0% [1-9][0-9.]* KB/s"), 5000));
        assertTrue(sent(a));
        // In the foreground a finished download leaves no notification.
        assertEquals(0, shadowOf(notificationManager).size());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        // A cached process makes the app count as being in the background, so the notification
        // must stay after success.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        String b = download("b.bin");
        assertTrue(sent(b));
        assertEquals(activity.getString(R.string.content_title_succeed), shown().extras.getString(Notification.EXTRA_TITLE));
        // The finished notification must be one the user can dismiss: auto-cancel set and ongoing
        // cleared.
        assertTrue((shown().flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void notificationsOffOffersTheirSettings() throws Exception {
        // With notifications disabled, asking for them makes the plug-in show an alert instead of
        // posting.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        UnityBridge.SetNeedNotification(true);
        download("a.bin");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.download_service_notification_alert_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.download_service_notification_alert_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper once, so the work posted by the click is done before the started
        // activity is read.
        waitFor(() -> false, 0);
        // The positive button must open the app's notification settings.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
