/*
 * Runs a background loop that watches which app is in the foreground and counts down the keep time
 * of installed tasks. onStartCommand starts one loop thread guarded by RUNNING. On each tick,
 * heartLogic finds the top package, picks up an installed TaskBean for it, and shows progress in a
 * TaskToast and a notification. It reports start and completion to the server through Oola, whose
 * callbacks share nowTask and postCount with the loop thread. onDestroy stops the loop and
 * broadcasts the heart action.
 */
package com.ixsaza.shike.api;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.models.TaskBean;
import com.ixsaza.shike.views.TaskToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class HeartService extends Service {
	private static final String TAG = "HeartService";
	public static final String KEY_HEATTIME = "hearttime";
	public static final String KEY_HEART_DELAY = "KEY_HEART_DELAY";
	public static final String KEY_TOTALNOTSYN_TIME = "totalNotSynTime";
	protected Context context;
	ActivityManager am;
	/**
	 * These are suffixes: the full action name is the app package name plus the suffix, as
	 * onDestroy builds it for ACTION_HEART.
	 */
	public static final String ACTION_HEART = ".HEART";
	public static final String ACTION_NET_ENABLE = ".WIFI_ENABLE";
	public static final String ACTION_STARTALARMOTA = ".StartAlarmOta";
	/**
	 * Holds the task whose app is in the foreground, or null while none is being timed; both the
	 * loop and the report callbacks write it.
	 */
	TaskBean nowTask;

	private TaskToast taskToast;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("hs", "onCreate");
		RUNNING = false;
		context = this;
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		taskToast = new TaskToast(this, LayoutInflater.from(this).inflate(R.layout.task_toast, null));
	}

	/**
	 * Guards onStartCommand against a second loop. The loop thread clears it in finally, and
	 * onDestroy clears it so the loop of a destroyed service ends.
	 */
	private volatile boolean RUNNING = false;
	private final static int ONEWEEK = 7 * 24 * 60 * 60 * 1000;

	private void updateHeartAlarm() {
		PendingIntent pend = PendingIntent.getService(this, 0, new Intent(this, HeartService.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long firstTime = SystemClock.elapsedRealtime();
		// Fires every 2000 ms of elapsed real time, waking the device, and each firing starts this
		// service again; onStartCommand ignores starts while the loop runs.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 2000, pend);
	}

	@Override
	public void onDestroy() {
		RUNNING = false;
		taskToast.dismiss();
		// Sends the package-prefixed heart action on destruction; HeartReceiver starts
		// HeartService for every intent it receives.
		Intent intent = new Intent(getPackageName() + ACTION_HEART);
		sendBroadcast(intent);
		super.onDestroy();
		Log.v("hs", "onDestroy");

	}

	private Runnable runHeart = new Runnable() {
		private int i = 0;

		@Override
		public void run() {
			try {
				// The do-while runs at least one tick even if RUNNING was cleared before the
				// thread started, and each tick sleeps delayTime inside heartLogic.
				do {
					Log.v("hs", "tick:" + i++);
					heartLogic();
				} while (RUNNING);
			} finally {
				// Clearing RUNNING in finally lets a later onStartCommand launch a new loop if
				// something escapes heartLogic's own catch.
				RUNNING = false;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("hs", "onStartCommand " + RUNNING);
		if (!RUNNING) {
			RUNNING = true;
			new Thread(runHeart).start();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	// 单位秒 返回时间
	private String timeFormat(int t) {
		// For example, 125 gives m = 2 and s = 5, shown as 2分5秒; 45 gives 45秒; any negative value
		// shows as 0秒.
		if (t <= 0) {
			t = 0;
		}
		int m = t / 60;
		int s = t % 60;
		String str;
		if (m > 0) {
			str = m + "分" + s + "秒";
		} else {
			str = s + "秒";
		}
		return str;
	}

	private void notification(String message) {

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A null message removes the notification; both paths use the app_name id, so each call
		// replaces the one notification.
		if (message == null) {
			nm.cancel(R.string.app_name);
		} else {

			// 确定通知显示的图片，标题，内容
			Notification n = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());

			// 设置通知的标志，点击后自动清除
			n.flags = Notification.FLAG_AUTO_CANCEL;
			// 设置通知的点击的动作 （一个延期的intent）
			Intent i = new Intent(context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// 设置通知the information panel included in expanded status bars.
			n.setLatestEventInfo(context, message, message, contentIntent);

			// 发出这个通知
			nm.notify(R.string.app_name, n);
		}
	}

	/**
	 * Finds the top package by scanning foreground processes for one whose processState field,
	 * read by reflection, equals 2, and returns that process name. If no process matches, it falls
	 * back to the top activity of the first running task.
	 */
	public static String getCurrentPkgName(Context context) {

		String pkgName = null;

		ActivityManager.RunningAppProcessInfo currentInfo = null;
		Field field = null;
		int PROCESS_STATE_TOP = 2;
		try {
			field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
		} catch (Exception e) {

		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo app : appList) {
			if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Integer state = null;
				try {
					// If the field lookup failed, field is null and this throws; the catch leaves
					// state null, so the process is skipped.
					state = field.getInt(app);
				} catch (Exception e) {
				}
				if (state != null && state == PROCESS_STATE_TOP) {
					currentInfo = app;
					break;
				}
			}
		}
		if (currentInfo != null) {
			pkgName = currentInfo.processName;
		}
		if (pkgName == null) {
			ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
			pkgName = info.topActivity.getPackageName();
		}
		return pkgName;
	}

	/**
	 * This is how many milliseconds each tick sleeps, so keep time counts down about once per
	 * second.
	 */
	int delayTime = 1000;
	/**
	 * Counts completion-report retries, keyed by task fid, and is reset to 0 when a task is first
	 * detected.
	 */
	HashMap<String, Integer> postCount = new HashMap<String, Integer>();

	private void heartLogic() {
		try {
			String packageName = getCurrentPkgName(context);

			Log.v("hs", "app info : " + packageName + " " + (nowTask != null));

			if (nowTask != null) {
				// Leaving the task's app clears nowTask, so coming back re-queries the task and
				// resets its retry count while the saved keep time resumes.
				if (nowTask.getPkg().equals(packageName)) {
					// The report callbacks run later, on another thread: they act on this task.
					final TaskBean task = nowTask;
					taskToast.setText(timeFormat(nowTask.getKeepTime()) + "后获得奖励!");
					// At zero or below, every tick posts a completion report (tp 2) until a
					// callback clears nowTask, and keep time keeps decreasing meanwhile.
					if (nowTask.getKeepTime() <= 0) {
						Oola.with(context).post(M.appReport, JsonStr.on().add("tp", 2).add("fid", nowTask.getFid()).str(), new OolaResultListner() {
							@Override
							public void onError(@Nullable Exception e) {
							}

							@Override
							public void onCompleted(JsonObject result, int code) {
								try {
									if (code == OolaCode.OK) {
										taskToast.setText("任务完成!");
										notification("任务完成!");
										task.setStatus(TaskBean.STATUS_FINISHED);
										task.save();
										nowTask = null;
									} else if (code >= 1460 && code <= 1499) {
										// 错误 停止操作
										taskToast.dismiss();
										notification(null);
										task.delete();
										nowTask = null;
									} else {
										// 其他错误 重试3次
										int count = postCount.get(task.getFid());
										// For example, callbacks with other codes raise the count
										// from 0 to 1, 2 and then 3; the next such callback reads
										// 3 and marks the task finished, so the fourth failure
										// stops it.
										if (count >= 3) {
											// 别上传了
											taskToast.dismiss();
											notification(null);
											task.setStatus(TaskBean.STATUS_FINISHED);
											task.save();
											nowTask = null;
										} else {
											// 继续上传
											postCount.put(task.getFid(), count + 1);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else if (nowTask.getKeepTime() == nowTask.getPtime()) {
						Oola.with(context).post(M.appReport, JsonStr.on().add("tp", 1).add("fid", nowTask.getFid()).str(), new OolaResultListner() {
							@Override
							public void onError(@Nullable Exception e) {
							}

							@Override
							public void onCompleted(JsonObject result, int code) {
								if (code >= 1460 && code <= 1499) {
									// 错误 停止操作
									taskToast.dismiss();
									notification(null);
									task.delete();
									nowTask = null;
								}
							}
						});
					}

					// The decrement is saved every tick, so progress survives a service restart.
					nowTask.setKeepTime(nowTask.getKeepTime() - 1);
					nowTask.save();
				} else {
					nowTask = null;
					taskToast.dismiss();
				}
			} else {
				// Only tasks in installed status are picked up here.
				nowTask = TaskBean.queryByPackageName(packageName, TaskBean.STATUS_INSTALLED);
				if (nowTask != null) {
					taskToast.setText("检测到:" + nowTask.getName() + " 正在运行!");
					notification("检测到:" + nowTask.getName() + " 正在运行!");
					postCount.put(nowTask.getFid(), 0);
				} else {
					taskToast.dismiss();
					notification(null);
				}
			}

		} catch (Exception e) {
			Log.v("hs", String.valueOf(e.getMessage()));
		}

		try {
			Thread.sleep(delayTime);
		} catch (InterruptedException e) {

		}
	}
}
