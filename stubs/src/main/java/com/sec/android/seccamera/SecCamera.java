/*
 * Stand-in for the phone's camera device library, which no registry serves. It keeps the
 * parameters it is given and answers every request at once, on the main thread, as a device that
 * always works would: autofocus succeeds, smooth zoom lands on the asked value, and a picture is a
 * blank JPEG of the picture size that was set. It has no sensor and shows no preview.
 */
package com.sec.android.seccamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SecCamera {

	public interface PictureCallback {
		void onPictureTaken(byte[] data, SecCamera camera);
	}

	public interface AutoFocusCallback {
		void onAutoFocus(int afMsg, SecCamera camera);
	}

	public interface ShutterCallback {
		void onShutter();
	}

	public interface OnZoomChangeListener {
		void onZoomChange(int value, boolean stopped, SecCamera camera);
	}

	public interface ErrorCallback {
		void onError(int error, SecCamera camera);
	}

	public class Size {
		public int width;
		public int height;

		Size(int w, int h) {
			width = w;
			height = h;
		}
	}

	public class Parameters {
		private final HashMap<String, String> mMap = new HashMap<String, String>();

		public void set(String key, String value) {
			mMap.put(key, value);
		}

		public void set(String key, int value) {
			mMap.put(key, Integer.toString(value));
		}

		private int getInt(String key) {
			return Integer.parseInt(mMap.get(key));
		}

		public boolean isZoomSupported() {
			return true;
		}

		public int getMaxZoom() {
			return MAX_ZOOM;
		}

		public boolean isSmoothZoomSupported() {
			return true;
		}

		public void setZoom(int value) {
			set("zoom", value);
		}

		public void setPictureSize(int width, int height) {
			set("picture-width", width);
			set("picture-height", height);
		}

		public Size getPictureSize() {
			return new Size(getInt("picture-width"), getInt("picture-height"));
		}

		public void setPreviewSize(int width, int height) {
			set("preview-width", width);
			set("preview-height", height);
		}
	}

	private static final int MAX_ZOOM = 30;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Parameters mParameters = new Parameters();
	private ErrorCallback mErrorCallback;
	private OnZoomChangeListener mZoomListener;

	private SecCamera() {
		mParameters.setPictureSize(640, 480);
		mParameters.setPreviewSize(640, 480);
		mParameters.setZoom(0);
	}

	public static SecCamera open() {
		return new SecCamera();
	}

	public void setShootingMode(int mode) {
		mParameters.set("shooting-mode", mode);
	}

	public void setErrorCallback(ErrorCallback cb) {
		mErrorCallback = cb;
	}

	/** Returns a copy, as a device does: changes count once they are set back. */
	public Parameters getParameters() {
		Parameters p = new Parameters();
		p.mMap.putAll(mParameters.mMap);
		return p;
	}

	public void setParameters(Parameters params) {
		mParameters.mMap.putAll(params.mMap);
	}

	public void setZoomChangeListener(OnZoomChangeListener listener) {
		mZoomListener = listener;
	}

	public void startSmoothZoom(final int value) {
		mParameters.setZoom(value);
		mHandler.post(new Runnable() {
			public void run() {
				if (mZoomListener != null) {
					mZoomListener.onZoomChange(value, true, SecCamera.this);
				}
			}
		});
	}

	public void autoFocus(final AutoFocusCallback cb) {
		mHandler.post(new Runnable() {
			public void run() {
				cb.onAutoFocus(1, SecCamera.this);
			}
		});
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
	}

	public void setDisplayOrientation(int degrees) {
	}

	public void startPreview() {
	}

	public void stopPreview() {
	}

	public void takePicture(final ShutterCallback shutter, final PictureCallback raw,
			final PictureCallback jpeg) {
		Size size = mParameters.getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] data = out.toByteArray();
		mHandler.post(new Runnable() {
			public void run() {
				shutter.onShutter();
				raw.onPictureTaken(null, SecCamera.this);
				jpeg.onPictureTaken(data, SecCamera.this);
			}
		});
	}

	public void release() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
