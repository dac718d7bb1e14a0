/*
 * Resolves an Android Uri to a java.io.File in up to three steps. A file: Uri maps straight to its
 * path. Any other Uri is first queried for the MediaStore DATA column. When that yields no path,
 * its stream is copied into a new file in the app cache directory.
 */
package com.ixsaza.shike.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The file behind a file: or content: Uri. A content: Uri without a _data path is copied into
     * a cache file. The returned file may not exist when the Uri cannot be read.
     */
    public static File getFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor cursor = null;
        try {
            // Query failures are swallowed so the copy fallback still runs; finally closes the
            // cursor on every path, including the early return.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null) {
                    return new File(path);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Each copy gets its own timestamp name in the cache directory, and nothing here deletes
        // it after use.
        File file = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // On any read or write failure the partial copy is deleted, so the caller gets a File
            // that does not exist.
            file.delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
        return file;
    }
}
