/*
 * Runs file downloads for a Unity game as a bound Android service. HttpDownloader tasks are keyed
 * by file path and run on a fixed thread pool, with at most five at once. Download gives each task
 * a main-looper Handler. Its progress messages rebuild one shared notification from batch
 * counters. Its result messages go to Unity through UnitySendOverMessage, or successes are held
 * while the app is marked as in the background until setInBackground(false) flushes them. The
 * notification builder exists only after Init or SetNeedNotification(true) with notifications
 * wanted, so notification updates are skipped until then.
 */
package com.fx.download;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

	/**
	 * One id is shared by every notify and startForeground call here, so each update replaces the
	 * single notification.
	 */
	private int notifyId = 11111;
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private boolean needNotification = false;
	private boolean isShowTipDialoging = false;
	/**
	 * Set in onCreate; getInstance returns null until the system has created the service.
	 */
	private static DownloadService instance;
	private static final int MAX_CONCURRENT_DOWNLOADS = 5;
	private ExecutorService downloadExecutor;
	private HttpDownloader downloader = null;
	/**
	 * Holds only unfinished downloads, keyed by file path: entries leave when a result arrives or
	 * on Cancel, and the key also keeps the same path from being queued twice.
	 */
	private ConcurrentHashMap<String, HttpDownloader> downloaders = new ConcurrentHashMap<>();
	/**
	 * Batch counters: both reset when a download starts while the map is empty, so the
	 * notification shows e.g. 1/3 for the current batch only.
	 */
	private int completedDownloads = 0;
	private int totalDownloads = 0;
	/**
	 * File paths of successes that arrived while isInBackground was true; flushed and cleared by
	 * setInBackground(false).
	 */
	private List<String> pendingCallbacks = new ArrayList<>();
	private boolean isInBackground = false;
	// 虚假时间加速倍数
	private static float FAKE_TIME_ACCELERATE = 1.5f;
	/**
	 * Reused buffer for the progress text, emptied with setLength(0) before each message.
	 */
	private StringBuilder sb = new StringBuilder();

	public static DownloadService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// At most five downloads run at once; further tasks wait in the pool's queue until a
		// thread frees up.
		downloadExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Drops foreground status and notifications; a failure here is only logged so teardown
			// continues.
			CancelNotification();
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder; clients call getService on it to reach this service
		// instance directly.
		return new BinderInner();
	}

	// Unity gets each result as UNITY_METHOD on UNITY_OBJECT, with the message "filePath|state".
	private static final String UNITY_OBJECT = "DownloadManager";
	private static final String UNITY_METHOD = "OnDownloadOver";

	public static void UnitySendOverMessage(String filePath, String state) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, filePath + "|" + state);
	}

	/**
	 * Reads the single downloader field and returns at once while it is null; what 1 is a progress
	 * tick, and any other value carries a result string in obj.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (downloader == null) {
				return;
			}

			if (msg.what == 1) {
				if (!needNotification || builder == null) {
					return;
				}
				sb.setLength(0);
				long downloadedSize = downloader.getDownloadedSize();
				long fileSize = downloader.getTotalFileSize();
				// Percentage from bytes, e.g. 4,000,000 of 10,000,000 gives 40.
				int progress = (int) (downloadedSize * 100 / fileSize);
				float speed = downloader.getSpeed();
				Log.d("DownloadService", "----running-------" + progress + "--" + speed + "---" + downloadedSize);
				sb.append(progress).append("% ");
				float speedInKB = speed / 1024;
				// Speed is in bytes per second: 2,097,152 gives 2048 KB and prints 2.00MB/S, while
				// 512,000 gives 500KB/S.
				if (speedInKB > 1024) {
					sb.append(String.format("%.2f", speedInKB / 1024)).append("MB/S");
				}
				else {
					sb.append(Math.round(speedInKB)).append("KB/S");
				}
				sb.append(" ").append(getResources().getString(R.string.rest_time)).append(":");
				//剩余秒数
				int restTime = (int) ((fileSize - downloadedSize) / speed / FAKE_TIME_ACCELERATE);
				// Over 30 minutes shows a fixed long-time text; 60 s or more shows minutes and
				// seconds, e.g. 125 s as 2 minutes 5 seconds; under one second is shown as 1.
				if (restTime > 30 * 60) {
					sb.append(getResources().getString(R.string.long_time_tip));
				}
				else if (restTime >= 60) {
					int minute = restTime / 60;
					sb.append(minute).append(getResources().getString(R.string.minute)).append(restTime % 60).append(getResources().getString(R.string.second));
				}
				else if (restTime < 1) {
					sb.append(1).append(getResources().getString(R.string.second));
				}
				else {
					sb.append(restTime % 60).append(getResources().getString(R.string.second));
				}
				builder.setProgress(100, progress, false);
				builder.setAutoCancel(false).setOngoing(true);
				builder.setContentText(sb.toString());
				notificationManager.notify(notifyId, builder.build());

			}
			else {
				String result = (String) msg.obj;
				// Unity hears the result before the downloader is cancelled and cleared, so
				// getFilePath is still readable.
				UnitySendOverMessage(downloader.getFilePath(), result);
				downloader.cancelDownload();
				downloader = null;
				if (result.equals("Success")) {
					// On success the notification is removed if the app is in front, otherwise
					// left as a dismissable success entry.
					if (isAppOnForeground()) {
						CancelNotification();
					}
					else if (needNotification && builder != null) {
						builder.setContentTitle(getResources().getString(R.string.content_title_succeed));
						builder.setContentText(null);
						builder.setProgress(100, 100, false);
						builder.setAutoCancel(true).setOngoing(false);
						notificationManager.notify(notifyId, builder.build());
					}
				}
				else {
					if (needNotification && builder != null) {
						builder.setContentTitle(getResources().getString(R.string.content_title_fail));
						builder.setContentText(null);
						builder.setAutoCancel(true).setOngoing(false);
						notificationManager.notify(notifyId, builder.build());
					}
				}
			}
		}
	};

	public class BinderInner extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	public void SetLimitSpeed(int speed) {
		// Passed to a static HttpDownloader setter rather than to any one task.
		HttpDownloader.setLimitSpeed(speed);
	}

	//是否需要通知
	public void SetNeedNotification(boolean need) {
		Log.i("DownloadService", "SetNeedNotification:" + need);
		this.needNotification = need;
		// Turning notifications off removes the notification now; turning them on builds the
		// builder only if none exists yet.
		if (need == false) {
			CancelNotification();
		}
		else if (builder == null) {
			InitNotification(getApplicationContext());
		}
	}

	// 通知权限是否开启
	private void checkNotificationPermission() {
		// Keeps a second dialog from opening while one is up; either dialog button clears it.
		if (isShowTipDialoging)
			return;
		// areNotificationsEnabled exists from API 24, so older devices only log.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
			if (!areNotificationsEnabled) {
				Log.i("DownloadService", "no NotificationPermission");
				// The toast and dialog use the current Unity activity, so one must be present.
				Toast.makeText(UnityPlayer.currentActivity, getResources().getString(R.string.download_service_notification_alert_title), Toast.LENGTH_LONG).show();
				try {
					AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
							.setTitle(getResources().getString(R.string.download_service_notification_alert_title))//标题
							.setMessage(getResources().getString(R.string.download_service_notification_alert_message))//内容
							.setNegativeButton(getResources().getString(R.string.download_service_notification_alert_no), new DialogInterface.OnClickListener() {//设置取消按钮
								public void onClick(DialogInterface dialog, int which) {
									Log.i("DownloadService", "AlertDialog,否");
									isShowTipDialoging = false;
								}
							})
							.setPositiveButton(getResources().getString(R.string.download_service_notification_alert_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Log.i("DownloadService", "AlertDialog,是");
									// Opens the system notification settings for this package,
									// passing the package both under the platform extra and under
									// the app_package and app_uid keys.
									Intent intent = new Intent();
									intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
									intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
									intent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
									intent.putExtra("app_package", getPackageName());
									intent.putExtra("app_uid", getApplicationInfo().uid);
									UnityPlayer.currentActivity.startActivity(intent);
									isShowTipDialoging = false;

								}
							})
							//不可以点击空白处消失
							.setCancelable(false)
							.create();

					//点击边框之外,让窗口消失
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
					isShowTipDialoging = true;
				}
				catch (Exception e) {
					e.printStackTrace();

					// 弹窗失败时跳转应用详情设置页
					Intent localIntent = new Intent();
					localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
					localIntent.setData(Uri.fromParts("package", getPackageName(), null));
					UnityPlayer.currentActivity.startActivity(localIntent);
				}

			}
		}
		else {
			Log.i("DownloadService", "Build.VERSION.SDK_INT < Build.VERSION_CODES.N ," + Build.VERSION.SDK_INT);
		}
	}

	// 消除通知
	private void CancelNotification() {
		// Removes foreground status together with its notification; cancelAll then clears every
		// notification this app posted. notificationManager is null until InitNotification has
		// run.
		stopForeground(true);
		if (notificationManager != null) {
			notificationManager.cancelAll();
			Log.i("DownloadService", "notificationManager.cancelAll()");
		}
	}

	//启动下载
	public void Download(String filePath, String url) {
		// A path already in progress is ignored, so a repeated request neither restarts it nor
		// raises totalDownloads.
		if (downloaders.containsKey(filePath)) {
			return;
		}
		// An empty map means the earlier batch finished or was cancelled, so counting restarts for
		// this one.
		if (downloaders.isEmpty()) {
			completedDownloads = 0;
			totalDownloads = 0;
		}
		totalDownloads++;
		// This handler runs on the main thread, so the map removal, counter updates and Unity
		// calls for this task happen there.
		HttpDownloader downloader = new HttpDownloader(filePath, url, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					updateNotification(filePath);
				}
				else {
					String result = (String) msg.obj;
					// Removed before the notification refresh so the totals cover only downloads
					// still running; results other than Success are not counted as completed.
					downloaders.remove(filePath);
					if (result.equals("Success")) {
						completedDownloads++;
						updateNotification(filePath);
						// In the background a success waits for setInBackground(false).
						if (isInBackground) {
							pendingCallbacks.add(filePath);
							return;
						}
					}
					// Any result other than Success goes straight to Unity, even in the
					// background.
					UnitySendOverMessage(filePath, result);
				}
			}
		});
		downloaders.put(filePath, downloader);
		downloadExecutor.execute(downloader);
	}

	private void updateNotification(String filePath) {
		if (!needNotification || builder == null) {
			return;
		}
		// Sizes and speeds are summed over running tasks only; the size sum only decides whether
		// any progress is shown.
		float totalSpeed = 0f;
		long totalFileSize = 0;
		for (HttpDownloader downloader : downloaders.values()) {
			totalFileSize += downloader.getTotalFileSize();
			totalSpeed += downloader.getSpeed();
		}
		int progress = 0;
		if (totalFileSize > 0) {
			// Progress counts finished files, not bytes: 2 of 5 done gives 40%.
			progress = completedDownloads * 100 / totalDownloads;
		}
		String speedStr = formatSpeed(totalSpeed);
		String content = String.format("%d/%d - %d%% %s", completedDownloads, totalDownloads, progress, speedStr);
		if (!needNotification || builder == null) {
			return;
		}
		// Runs on every refresh; the dialog flag keeps repeated calls from stacking dialogs.
		checkNotificationPermission();
		builder.setContentTitle(getResources().getString(R.string.content_title));
		builder.setProgress(100, progress, false);
		builder.setContentText(content);
		builder.setAutoCancel(false).setOngoing(true);
		// 前台运行
		startForeground(notifyId, builder.build());
		notificationManager.notify(notifyId, builder.build());
		// Once every counted download is done, the notification is dropped if the app is in front;
		// otherwise it becomes a dismissable success note without a bar.
		if (completedDownloads >= totalDownloads && totalDownloads > 0) {
			if (isAppOnForeground()) {
				CancelNotification();
			}
			else {
				builder.setContentTitle(getResources().getString(R.string.content_title_succeed));
				builder.setContentText(null);
				builder.setProgress(0, 0, false);
				builder.setAutoCancel(true).setOngoing(false);
				notificationManager.notify(notifyId, builder.build());
			}
		}
	}

	/**
	 * Input is bytes per second and both thresholds are strict, so exactly 1024 prints 1024 B/s,
	 * 1536 prints 1.50 KB/s and 3,145,728 prints 3.00 MB/s.
	 */
	private String formatSpeed(float speed) {
		if (speed > 1024 * 1024) {
			return String.format("%.2f MB/s", speed / (1024 * 1024));
		} else if (speed > 1024) {
			return String.format("%.2f KB/s", speed / 1024);
		}
		return String.format("%.0f B/s", speed);
	}

	public int GetDownloadedCount() {
		// Counts successes in the current batch; it restarts at 0 when a new batch begins or on
		// Cancel.
		return completedDownloads;
	}


//下载，暂停
	public void Pause() {
		// Only tasks still in the map are affected; finished ones have already left it.
		for (HttpDownloader downloader : downloaders.values()) {
			downloader.pauseDownload();
		}
	}


//下载，恢复
	public void Resume() {
		for (HttpDownloader downloader : downloaders.values()) {
			downloader.resumeDownload();
		}
	}

// 取消下载
	public void Cancel() {
		// Clears the notification and the batch counters. A cancelled download reports nothing,
		// so it leaves the map here and the same path can be downloaded again.
		CancelNotification();
		completedDownloads = 0;
		totalDownloads = 0;
		for (HttpDownloader downloader : downloaders.values()) {
			downloader.cancelDownload();
		}
		downloaders.clear();
	}

	//下载长度
	public long GetDownloadedSize() {
		// Sums the bytes of running tasks only, so the value drops when a task finishes and leaves
		// the map.
		long size = 0;
		for (HttpDownloader downloader : downloaders.values()) {
			size += downloader.getDownloadedSize();
		}
		return size;
	}

	// 应用是否在前台
	private boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		Context context = getApplicationContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// A null process list is treated as being in the background.
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

// 初始化服务
	public void Init() {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		Locale locale = Locale.getDefault();
		Log.i("SETTING", "语言环境:" + Locale.getDefault().getLanguage());
		// Applies the default locale to the app resources so notification and dialog strings load
		// in the current language; API 24 and up use setLocale, older versions the locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// 更新本地语言，此方法是为了更新新语言的文本
			configuration.setLocale(locale);
			// 创建一个配置更新的上下文
			context.createConfigurationContext(configuration);
			// 更新应用程序资源对象
			resources.updateConfiguration(configuration, null);
		}
		else {
			configuration.locale = locale;
			resources.updateConfiguration(configuration, null);
		}

		// builder and notificationManager are set up here, or by a later SetNeedNotification(true).
		if (needNotification && builder == null) {
			InitNotification(context);
		}
	}

/**
 * 初始化通知栏
 */
	public void InitNotification(Context context) {
		// Reads the class of UnityPlayer.currentActivity for the tap target below, so an activity
		// must exist when this runs.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getResources().getString(R.string.channelName);
			// On API 26 and up notifications need a channel; "default" is created silent and
			// without vibration, and the builder is bound to it.
			NotificationChannel mChannel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.enableVibration(false);// 关闭通知出现时的震动
			mChannel.enableLights(true);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);
			builder = new Notification.Builder(context, "default");
		}
		else {
			builder = new Notification.Builder(context);
			builder.setVibrate(null);
			builder.setSound(null);
		}
		// Tapping the notification launches the Unity activity as a launcher intent, in a new task
		// or the existing one.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(this, UnityPlayer.currentActivity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// FLAG_IMMUTABLE fixes the intent so the system cannot fill in extra fields; recent
		// Android versions require a mutability flag here.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setTicker(getResources().getString(R.string.content_title)).setSmallIcon(R.drawable.icon) // 点亮屏幕通知栏的小图片
				.setContentTitle(getResources().getString(R.string.content_title))
				.setOngoing(true) // 设置通知不可取消
				.setVisibility(Notification.VISIBILITY_PUBLIC)  // 设置通知在锁屏界面的可见
				.setContentIntent(contentIntent)// 设置跳转
				.setLights(Color.GREEN, 1000, 1000)//设置通知闪灯
				.setPriority(Notification.PRIORITY_MAX); // 通知优先级
	}
	
	public void setInBackground(boolean isBackground) {
		isInBackground = isBackground;
		
		// 切回前台时发送积压的回调
		if (!isBackground && !pendingCallbacks.isEmpty()) {
			// Sends one message for all held successes, e.g. "a.zip;b.zip|BatchSuccess", then
			// clears the list so nothing is sent twice.
			UnitySendOverMessage(String.join(";", pendingCallbacks), "BatchSuccess");
			pendingCallbacks.clear();
		}
	}

}
