/*
 * run reads the file of calls line by line, skips blanks and lines starting with "#", and passes
 * every other line to call. call finds a public static method of UnityBridge or UnityAdapter by
 * name and argument count through reflection. start resets the bridge's static state and routes
 * bindService to a real DownloadService. waitFor pumps the main looper so that work posted there
 * runs. unityMessages reads the UnitySendMessage calls back from the log.
 */
package com.fx.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.unity3d.okhttp3.FileDownloader;
import com.unity3d.okhttp3.UnityAdapter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start. Unity is the host and no registry serves it, so this plays its part: it makes the
 * game's activity, lets a bind reach a real DownloadService (Robolectric plays the Android system),
 * then makes the calls in the file that -Dcalls names, one a line: a UnityBridge or UnityAdapter
 * method and its arguments, split on spaces ("\t" and "\n" in an argument stand for a tab and a
 * newline; a FileDownloader argument is the loader the last Create returned). "Wait ms" runs the
 * main looper that long. Left out of the plain test run; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * The last FileDownloader a call returned; it stays null until one does and is passed wherever
     * a FileDownloader parameter appears.
     */
    private FileDownloader loader;

    @Test
    public void run() throws Exception {
        // Log output goes to stdout, so messages to Unity appear next to each call's result.
        ShadowLog.stream = System.out;
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Words are split on single spaces, so two spaces in a row give an empty argument.
            String[] words = line.trim().split(" ");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("Wait")) {
                waitFor(() -> false, Long.parseLong(words[1]));
                continue;
            }
            System.out.println("> " + line + " = " + call(words));
            // Runs the looper once after each call, so work posted to the main thread is done
            // before the next line.
            waitFor(() -> false, 0);
        }
    }

    private Object call(String[] words) throws Exception {
        for (Class<?> type : new Class<?>[]{UnityBridge.class, UnityAdapter.class}) {
            for (Method method : type.getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                // The first method found with that name and argument count is used, and
                // UnityBridge is searched before UnityAdapter.
                if (!method.getName().equals(words[0]) || params.length != words.length - 1) {
                    continue;
                }
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    String word = words[i + 1].replace("\\t", "\t").replace("\\n", "\n");
                    // Only int, boolean and FileDownloader parameters are converted; every other
                    // parameter gets the word as a String, and Boolean.valueOf gives false for
                    // anything but "true" in any case.
                    args[i] = params[i] == int.class ? Integer.valueOf(word)
                            : params[i] == boolean.class ? Boolean.valueOf(word)
                            : params[i] == FileDownloader.class ? loader : word;
                }
                // The target is null because only static methods are meant here.
                Object result = method.invoke(null, args);
                if (result instanceof FileDownloader) {
                    loader = (FileDownloader) result;
                }
                return result;
            }
        }
        throw new IllegalArgumentException("no such call: " + words[0]);
    }

    /** Gives the plug-in what Unity and the Android system give it, clearing what a run before left. */
    static Activity start() {
        // The bridge keeps static state that survives between tests in one JVM, so each start
        // clears the service, the speed limit and the notification setting.
        UnityBridge.downloadService = null;
        UnityBridge.SetLimitSpeed(0);
        UnityBridge.SetNeedNotification(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The service is created outside the system, and its binder is handed back for every
        // bindService aimed at DownloadService.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloadService.class), service.onBind(null));
        return activity;
    }

    /** Runs the main looper until done holds or ms have passed; tells whether done held. */
    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Runs every task queued on the main looper; downloads run on other threads, so the
            // loop sleeps between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The time check comes after done, so ms of 0 still runs the looper once and checks
            // once.
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The messages Unity got, each as "filePath|state". */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Drops the "gameObject.method " prefix up to the first space, e.g. "X.Y
            // /tmp/a|Success" gives "/tmp/a|Success".
            messages.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return messages;
    }
}
