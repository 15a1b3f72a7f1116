/*
 * Resolves a Uri to a filesystem path: a file Uri gives its own path, a content Uri gives the
 * _data column of its first row, and any other scheme gives null.
 */
package com.garvovik.printersetup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

//由Uri取得文件路径
public class UriUtils {
	public static String getFilePathByUri(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String path = null;
			Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				}
				cursor.close();
			}
			// Stays null when the query gives no cursor or no rows.
			return path;
		}
		return null;
	}
}
