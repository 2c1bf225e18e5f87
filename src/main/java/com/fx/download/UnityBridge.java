/*
 * Static entry points that let a Unity app drive a bound DownloadService. Until the service is
 * bound, the speed limit and notification settings wait in static fields and download requests
 * wait in a queue; the first Download binds the service to Unity's current activity. When the
 * connection arrives, onServiceConnected pushes the saved settings, calls Init, then drains the
 * queue in order. After that, calls go straight to the service, while Pause, Resume, Cancel and
 * SetInBackground do nothing and the getters return 0 before binding.
 */
package com.fx.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityBridge {
    private static String filePath;
    private static String url;
    private static boolean needNotification;
    private static int limitSpeed;
    /**
     * Set when the binding connects; each public method checks it to choose between forwarding the
     * call and deferring it.
     */
    static volatile DownloadService downloadService;
    /**
     * A concurrent queue, because Download may offer tasks from the caller's thread while
     * onServiceConnected drains it on the main thread.
     */
    private static Queue<DownloadTask> pendingTasks = new ConcurrentLinkedQueue<>();
    static volatile Context context;
    static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a DownloadService.BinderInner. Settings are applied before Init
            // and before any queued download, so the first tasks run with them.
            downloadService = ((DownloadService.BinderInner) service).getService();
            downloadService.SetNeedNotification(needNotification);
            downloadService.SetLimitSpeed(limitSpeed);
            downloadService.Init();
            while (true) {
                DownloadTask dt = pendingTasks.poll();
                if (dt == null) {
                    break;
                }
                downloadService.Download(dt.filePath, dt.url);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private static boolean InitDownloadService() {
        context = UnityPlayer.currentActivity;
        // Without a current activity nothing is bound, and the task stays queued until a later
        // Download binds.
        if(context == null){
            Log.e("UnityBridge", "UnityPlayer.currentActivity is null");
            return false;
        }
        Intent intent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection callback comes later, so
        // Download returns before any transfer starts.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    /**
     * 设置限制网速
     *
     * @param speed 限速值
     */
    public static void SetLimitSpeed(int speed) {
        // Before binding the value is only stored, and onServiceConnected applies it.
        if (downloadService != null) {
            downloadService.SetLimitSpeed(speed);
        } else {
            limitSpeed = speed;
        }
    }

    /**
     * 设置是否需要显示系统通知
     *
     * @param need true 需要 false 不需要
     */
    public static void SetNeedNotification(boolean need) {
        Log.i("UnityBridge", "SetNeedNotification," + need);
        if (downloadService != null) {
            downloadService.SetNeedNotification(need);
        } else {
            needNotification = need;
        }
    }

    /**
     * 下载文件到filePath
     *
     * @param filePath 存储文件路径
     * @param url      下载连接
     */
    public static void Download(String filePath, String url) {
        if (downloadService != null) {
            downloadService.Download(filePath, url);
        } else {
            // The task is queued before binding so that onServiceConnected picks it up.
            pendingTasks.offer(new DownloadTask(filePath, url));
            if(downloadService == null){
                InitDownloadService();
            } else {
                // Bound since the check above, after onServiceConnected drained the queue.
                for (DownloadTask dt; (dt = pendingTasks.poll()) != null; ) {
                    downloadService.Download(dt.filePath, dt.url);
                }
            }
        }
    }

    /**
     * 暂停下载
     */
    public static void Pause() {
        Log.i("UnityBridge", "Pause");
        if (downloadService != null) {
            downloadService.Pause();
        }
    }

    /**
     * 恢复下载
     */
    public static void Resume() {
        Log.i("UnityBridge", "Resume");
        if (downloadService != null) {
            downloadService.Resume();
        }
    }

    /**
     * 取消下载
     */
    public static void Cancel() {
        Log.i("UnityBridge", "Cancel");
        filePath = null;
        url = null;
        if (downloadService != null) {
            downloadService.Cancel();
        }
    }

    /**
     * 获取已下载大小
     */
    public static long GetDownloadedSize() {
        // Returns 0 until the service is bound.
        if (downloadService != null) {
            return downloadService.GetDownloadedSize();
        }
        return 0;
    }

    /**
     * 获取已下载文件数
     */
    public static int GetDownloadedCount() {
        if (downloadService != null) {
            return downloadService.GetDownloadedCount();
        }
        return 0;
    }

    private static class DownloadTask {
        String filePath;
        String url;

        DownloadTask(String filePath, String url) {
            this.filePath = filePath;
            this.url = url;
        }
    }
    public static void SetInBackground(boolean inBackground){
        Log.i("UnityBridge","SetInBackground: " + inBackground);
        if (downloadService != null){
            downloadService.setInBackground(inBackground);
        }
    }
}
