/*
 * Turns Uris into local file paths and tells local paths from web addresses. getPath returns file
 * Uris as they are. External-storage and media document Uris are mapped through their document id.
 * Content Uris are then resolved by reading the media DATA column.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class FileChooserUtils {

	/** Local file path of a file:// or content:// Uri (media store, document providers); null when unknown. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// A media id such as "image:42" splits into the type "image" and the row id 42.
			String[] id = DocumentsContract.getDocumentId(uri).split(":");
			if (id.length < 2) return null;
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
				return "primary".equalsIgnoreCase(id[0]) ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
			if (!"com.android.providers.media.documents".equals(uri.getAuthority())) return null;
			// Any type other than image or video is looked up among audio.
			Uri base = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			uri = ContentUris.withAppendedId(base, Long.parseLong(id[1]));
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	public static boolean isLocal(String path) {
		return path != null && !path.startsWith("http://") && !path.startsWith("https://");
	}
}
