/*
 * Handles the system download-complete broadcast for downloads that belong to a stored task. It
 * looks up the TaskBean by the DownloadManager id in the intent, then queries DownloadManager for
 * that id's row. On a successful status it starts installing the local file, then records the file
 * path and marks the task downloaded; downloads with no matching task, or with any other status,
 * are ignored.
 */
package com.ixsaza.shike.api;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.ixsaza.shike.models.TaskBean;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing id extra defaults to 0, and queryByDmId then decides whether any task
            // matches it.
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            TaskBean taskBean=TaskBean.queryByDmId(downloadApkId);
            if(taskBean!=null){
                Log.v("view", "ACTION_DOWNLOAD_COMPLETE: " + taskBean.getName());
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadApkId);
                Cursor c = null;
                try {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    c = dm.query(query);
                    // The cursor is null or empty when the download row no longer exists, and
                    // nothing is updated then.
                    if (c != null && c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            // 自动安装
                            String filename = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
                            Tools.installApkFromPath(context, filename);
                            taskBean.setLocal_filename(filename);
                            // The task is saved as downloaded after the install starts;
                            // HeartReceiver looks tasks up in this status when the package is
                            // added.
                            taskBean.setStatus(TaskBean.STATUS_DOWNLOADED);
                            taskBean.save();
                            Log.v("view", "ACTION_DOWNLOAD_COMPLETE: " + filename);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even if a column lookup throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }

        }
    }
}
