/*
 * Reacts to package broadcasts and keeps HeartService running. Every received intent first starts
 * HeartService. On package-added, a task in downloaded status with that package moves to
 * installed; on package-removed, TaskBean.onAppRemove gets the package name.
 */
package com.ixsaza.shike.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixsaza.shike.models.TaskBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.v("view", "HeartReceiver " + intent.getAction());
			context.startService(new Intent(context, HeartService.class));
			String packageName;
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				packageName = getPackageName(intent.getDataString());
				TaskBean task = TaskBean.queryByPackageName(packageName, TaskBean.STATUS_DOWNLOADED);
				if (task != null) {
					task.setStatus(TaskBean.STATUS_INSTALLED);
					task.save();
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				packageName = getPackageName(intent.getDataString());
				TaskBean.onAppRemove(packageName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A data string such as "package:com.example.app" yields "com.example.app" from the group
	 * after the first colon, and a string with no colon gives null.
	 */
	public String getPackageName(String src) {
		Pattern p = Pattern.compile(":(.+)");
		Matcher m = p.matcher(src);
		return m.find() ? m.group(1) : null;
	}

}
