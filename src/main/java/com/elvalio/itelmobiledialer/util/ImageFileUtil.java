package com.elvalio.itelmobiledialer.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageFileUtil {

	/** A new empty JPEG file in the public Pictures folder, for the camera to write to. */
	public static File createImageFile() throws IOException {
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
		return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
	}
}
