/*
 * Stores profile pictures as files under the app's "pictures" folder, named by cleaned number,
 * with "own" for the user's picture. loadBitmap returns a scaled stored picture, or starts a
 * single background download and returns null. A finished download adds the number to
 * IMSPeopleSelectionActivity.refreshNumbers. uploadPicture posts an image to the server and, on
 * success, copies it to the own picture file. It reports the outcome on the main thread with a
 * toast or an "uploadComplete" local broadcast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Profile pictures: the own one (uploaded to the server) and those of other numbers, fetched once
 * from GET profilePictureBaseUrl/number into a file of the app.
 */
final class ProfilePictureManager {

	/**
	 * Each number that has been asked for, across all instances. A number stays here after a
	 * failed download, so it is not fetched again while the process lives.
	 */
	private static final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
	private final Context context;

	ProfilePictureManager(Context context) {
		// The application context is kept because the upload thread outlives any activity.
		this.context = context.getApplicationContext();
	}

	/** The picture file of number; null = the user's own picture. */
	static File getPictureFile(Context context, String number) {
		File dir = new File(context.getFilesDir(), "pictures");
		dir.mkdirs();
		// Only digits and '+' are kept, for example "+1 (555) 010" becomes "+1555010". Different
		// spellings of the same number therefore share one file.
		return new File(dir, number == null ? "own" : number.replaceAll("[^0-9+]", ""));
	}

	/** Decoded at least reqHeight x reqWidth (0 = full size); null when the file is missing. */
	static Bitmap loadBitmapFromPath(String path, int reqHeight, int reqWidth) {
		if (!new File(path).exists()) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only reads the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// The sample size doubles while the result still meets both minimums. For a 1000x800 image
		// and 96x96 it reaches 8, giving 125x100.
		while (reqHeight > 0 && reqWidth > 0 && options.outHeight / (options.inSampleSize * 2) >= reqHeight
				&& options.outWidth / (options.inSampleSize * 2) >= reqWidth)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The stored picture of number, or null while none is stored (it is then fetched in the background once). */
	static Bitmap loadBitmap(Context context, final String number, int width, int height) {
		final File file = getPictureFile(context, number);
		if (file.exists()) return loadBitmapFromPath(file.getPath(), height, width);
		final String base = SIPProvider.getInstance().profilePictureBaseUrl;
		// A fetch starts only when there is a number, the base URL is set and no fetch for this
		// number has started.
		if (number != null && !base.isEmpty() && requested.add(number)) new Thread(() -> {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(base + "/" + number).openConnection();
				if (con.getResponseCode() == 200) {
					// The data is written to a ".part" file and renamed afterwards, so the exists
					// check above never finds a half-written picture.
					File part = new File(file.getPath() + ".part");
					copy(con.getInputStream(), new FileOutputStream(part));
					part.renameTo(file);
					// This marks the number so the people list replaces its cached null on the
					// next bind.
					IMSPeopleSelectionActivity.refreshNumbers.add(number);
				}
				con.disconnect();
			} catch (IOException e) {
				Log.e("MobileDialer", "Picture download failed " + e);
			}
		}).start();
		return null;
	}

	/** POSTs the image to url?user=..&password=..; on success it becomes the own picture ("uploadComplete"). */
	void uploadPicture(final String url, final ImageView target, final String username, final String password,
			final String imagePath) {
		new Thread(() -> {
			boolean done = false;
			try {
				// The credentials are URL-encoded into the query string; the body is the raw image
				// bytes.
				HttpURLConnection con = (HttpURLConnection) new URL(url + "?user=" + URLEncoder.encode(username, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/octet-stream");
				copy(new FileInputStream(imagePath), con.getOutputStream());
				if (con.getResponseCode() == 200) {
					// The image file is read a second time and copied locally only after the
					// server answers 200.
					copy(new FileInputStream(imagePath), new FileOutputStream(getPictureFile(context, null)));
					done = true;
				}
				con.disconnect();
			} catch (IOException e) {
				Log.e("MobileDialer", "Picture upload failed " + e);
			}
			final boolean uploaded = done;
			// The toast and the broadcast run on the main looper because this worker thread has no
			// looper.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (!uploaded) {
					Toast.makeText(context, R.string.ims_upload_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("uploadComplete"));
			});
		}).start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop. Both streams are closed
		// after a full copy.
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		in.close();
		out.close();
	}
}
