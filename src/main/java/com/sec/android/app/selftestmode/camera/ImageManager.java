package com.sec.android.app.selftestmode.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;

/**
 * Records pictures in the media store.
 */
public class ImageManager {

	/** The folder of the pictures, relative to the shared storage. */
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.DIRECTORY_DCIM + "/Camera";

	private static ImageManager sInstance;

	public static synchronized ImageManager instance() {
		if (sInstance == null) {
			sInstance = new ImageManager();
		}
		return sInstance;
	}

	/**
	 * Inserts the picture's row and returns its Uri, into which the caller writes the JPEG bytes.
	 */
	public Uri addImage(Context ctx, ContentResolver cr, String title,
			String description, long dateTaken, Location location,
			int orientation, String directory, String filename) {
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DISPLAY_NAME, filename);
		values.put(Images.Media.DESCRIPTION, description);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.ORIENTATION, orientation);
		values.put(Images.Media.RELATIVE_PATH, directory);
		if (location != null) {
			values.put(Images.Media.LATITUDE, location.getLatitude());
			values.put(Images.Media.LONGITUDE, location.getLongitude());
		}
		return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
