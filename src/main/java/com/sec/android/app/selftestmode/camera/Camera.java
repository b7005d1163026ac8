/*
 * Runs a camera self-test screen. It opens the camera device on a worker thread, starts the
 * preview once the surface reports its size, takes a JPEG on a shutter, focus, camera or volume
 * key, stores it through ImageManager, and returns the bytes as the "capture_data" extra of the
 * result intent. A CAMERA_GOOD broadcast goes out two seconds after each preview start unless a
 * camera error first shows a popup that broadcasts CAMERA_BAD and cancels it. Callbacks and
 * handlers share mStatus (IDLE, then SNAPSHOT_IN_PROGRESS, then SNAPSHOT_COMPLETED, then IDLE
 * again), mFocusState, mPreviewing and mIsCaptureEnble. mIsCaptureEnble is cleared at each preview
 * start and set again by mTimerHandler one second later.
 */
package com.sec.android.app.selftestmode.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.sec.android.app.selftestmode.R;
import com.sec.android.seccamera.SecCamera;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * The surface callbacks drive preview setup, because setViewFinder needs the holder from
 * surfaceCreated before surfaceChanged can start the preview. The shutter listener gives the
 * half-press (focus) and full-press (snap) paths.
 */
public class Camera extends Activity implements SurfaceHolder.Callback,
		ShutterButton.OnShutterButtonListener {

	/**
	 * Values of the "camera_id" intent extra. NONE takes the same branches as REAR everywhere
	 * except where FRONT is tested explicitly.
	 */
	public static int NONE = -1;
	public static int REAR = 0;
	public static int FRONT = 1;

	/**
	 * Static, so the value read in onCreate is shared by every instance and by the camera-opening
	 * thread.
	 */
	public static int cameraType = NONE;
	/**
	 * Last JPEG received. It is put into the result intent, so if a later callback delivers null
	 * bytes, the previous picture is returned.
	 */
	public byte[] capturedData;
	private SecCamera mCameraDevice;
	private Capturer mCaptureObject;
	private VideoPreview mSurfaceView;
	private SecCamera.Parameters mParameters;
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * Moves IDLE to SNAPSHOT_IN_PROGRESS in onSnap, to SNAPSHOT_COMPLETED once the JPEG is stored,
	 * and back to IDLE in dismissFreezeFrame or restartPreview.
	 */
	private int mStatus = IDLE;
	private final String IMEI = "ril.IMEI";
	private final String DEFAULT_IMEI = "000000000000000";
	private SurfaceHolder mSurfaceHolder = null;
	private int mViewFinderWidth, mViewFinderHeight;
	private boolean mDidRegister = false;
	private AudioManager mAudioManager = null;
	private static ContentResolver mContentResolver;
	private long mCaptureStartTime;
	private long mShutterCallbackTime;
	private long mRawPictureCallbackTime;
	private long mFocusStartTime;
	private long mFocusCallbackTime;
	private Animation mFocusBlinkAnimation;
	private int mFocusState;
	private ImageCapture mImageCapture = null;
	private boolean mPreviewing = false;
	private boolean mZooming = false;
	/**
	 * Size from the first surfaceChanged call, kept as received after the landscape swap.
	 */
	private int mOriginalViewFinderWidth, mOriginalViewFinderHeight;
	/**
	 * From the "ommision_test" extra. When true, leaving with the back key needs two presses
	 * within two seconds.
	 */
	public boolean ommisionTest = false;
	private int mZoomMax;
	private int mZoomValue;
	private boolean mSmoothZoomSupported = false;
	private SoundPool mSoundPool;
	private int mSoundPoolId = 0;
	private View mFocusSuccessIndicator;
	private View mFocusFailIndicator;
	private AlertDialog mErrorPopup = null;
	private final ZoomListener mZoomListener = new ZoomListener();
	private ZoomButtonsController mZoomButtons;
	/**
	 * Set by the first back press in omission-test mode and cleared when KEY_TIMER_EXPIRED arrives
	 * two seconds later.
	 */
	private boolean mIsPressedBackkey = false;

	/**
	 * Chooses the picture size in capture and the aspect ratio in restartPreview. For "800x480"
	 * these are 640x480 and a 480/640 pair.
	 */
	private static final String SURFACE_SIZE = "800x480";

	/**
	 * Focus states. FOCUSING_SNAP_ON_FINISH means a snap was requested during focusing, and
	 * AutoFocusCallback takes the shot when focus completes.
	 */
	static final int FOCUS_NOT_STARTED = 0;
	static final int FOCUSING = 1;
	static final int FOCUSING_SNAP_ON_FINISH = 2;
	static final int FOCUS_SUCCESS = 3;
	static final int FOCUS_FAIL = 4;

	/**
	 * Minimum time, counted from the raw picture callback, that the captured frame stays on screen
	 * before the preview restarts.
	 */
	private static final int SHOW_FREEZE_FRAME_DELAY = 1500;

	/**
	 * Gate for the shutter button and focus input. It is false during a capture and for one second
	 * after each preview start (see startTimerCaptureBlock).
	 */
	private boolean mIsCaptureEnble = false;

	private long mCurrentTime = 0;
	private static final int KEY_TIMER_EXPIRED = 0x01;
	private static final int KEY_TIMER_EXPIRED_CAPTUREBLOCK = 0x02;

	/**
	 * Called from onCreate once mParameters has been read. If zoom is unsupported it returns
	 * before the listener and the zoom buttons are created.
	 */
	private void initializeZoom() {

		if (!mParameters.isZoomSupported())
			return;

		// Get the maximum zoom value
		mZoomMax = mParameters.getMaxZoom();
		Log.v("selftestmode_Camera", "Max zoom=" + mZoomMax);
		// Check if smooth zoom is supported
		mSmoothZoomSupported = mParameters.isSmoothZoomSupported();
		Log.v("selftestmode_Camera", "Smooth zoom supported="
				+ mSmoothZoomSupported);

		mCameraDevice.setZoomChangeListener(mZoomListener);

		// Put a zoom control on the preview
		mZoomButtons = new ZoomButtonsController(mSurfaceView);
		mZoomButtons.setAutoDismissed(true);
		mZoomButtons.setZoomSpeed(100);
		mZoomButtons
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
					public void onVisibilityChanged(boolean visible) {
						if (visible) {
							updateZoomButtonsEnabled();
						}
					}

					// Steps zoom by one level. With smooth zoom the device moves asynchronously,
					// and mZooming blocks further steps until ZoomListener reports stopped.
					// Otherwise the value changes at once: at mZoomValue 3 of mZoomMax 10, zooming
					// in sets zoom 4 and reapplies the parameters.
					public void onZoom(boolean zoomIn) {
						if (isZooming())
							return;
						if (zoomIn) {
							if (mZoomValue < mZoomMax) {
								if (mSmoothZoomSupported) {
									mCameraDevice.startSmoothZoom(mZoomValue + 1);
									mZooming = true;
								} else {
									mParameters.setZoom(++mZoomValue);
									mCameraDevice.setParameters(mParameters);
									updateZoomButtonsEnabled();
								}
							}
						} else {
							if (mZoomValue > 0) {
								if (mSmoothZoomSupported) {
									mCameraDevice.startSmoothZoom(mZoomValue - 1);
									mZooming = true;
								} else {
									mParameters.setZoom(--mZoomValue);
									mCameraDevice.setParameters(mParameters);
									updateZoomButtonsEnabled();
								}
							}
						}
					}
				});
	}

	private boolean isZooming() {
		Log.v("selftestmode_Camera", "mZooming=" + mZooming);
		return mZooming;
	}

	/**
	 * At 0 only zoom-in stays enabled, and at mZoomMax only zoom-out.
	 */
	private void updateZoomButtonsEnabled() {
		mZoomButtons.setZoomInEnabled(mZoomValue < mZoomMax);
		mZoomButtons.setZoomOutEnabled(mZoomValue > 0);
	}

	/**
	 * Half-press path. It is ignored while pausing, while focus is already running or queued,
	 * during a snapshot, or while capture is blocked.
	 */
	public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
		Log.i("selftestmode_Camera", "call onShutterButtonFocus");

		if (mPausing)
			return;

		if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH
				|| mStatus == SNAPSHOT_IN_PROGRESS) {
			Log.i("selftestmode_Camera",
					"ignore onShutterButtonFocus - mFocusState : " + mFocusState
							+ " mStatus: " + mStatus);
			return;
		}

		if (!mIsCaptureEnble) {
			Log.e("selftestmode_Camera", "mIsCaptureEnble is false");
			return;
		}

		switch (button.getId()) {
		case R.id.shutter_button:
			doFocus(pressed);
			break;
		}
	}

	private void clearFocusState() {
		mFocusState = FOCUS_NOT_STARTED;
		updateFocusIndicator();
	}

	/**
	 * A press on the rear or NONE camera autofocuses while previewing and snaps directly
	 * otherwise. The front camera always snaps directly. A release clears the focus state unless a
	 * snap is queued to fire when focus finishes, which would otherwise be lost.
	 */
	private void doFocus(boolean pressed) {
		Log.i("selftestmode_Camera", "doFocus - pressed:" + pressed
				+ " cameraType:" + cameraType + " mPreviewing:" + mPreviewing);

		if (pressed) {
			if (cameraType == REAR || cameraType == NONE) {
				if (mPreviewing) {
					autoFocus();
				} else if (mCaptureObject != null) {
					mCaptureObject.onSnap();
				}
			} else {
				if (mCaptureObject != null) {
					mCaptureObject.onSnap();
				}
			}
		} else if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
			clearFocusState();
			updateFocusIndicator();
		}
	}

	/**
	 * The state check keeps a second request from restarting a focus already in flight. The
	 * "flash-value" parameter is applied before focusing, and the result arrives in
	 * AutoFocusCallback.
	 */
	private void autoFocus() {
		Log.i("selftestmode_Camera", "call autoFocus");

		if (mFocusState != FOCUSING && mFocusState != FOCUSING_SNAP_ON_FINISH) {
			if (mCameraDevice != null) {
				mFocusStartTime = System.currentTimeMillis();
				mFocusState = FOCUSING;
				updateFocusIndicator();
				mParameters.set("flash-value", "1");
				Log.i("selftestmode_Camera", "autofocus - set flash on");
				mCameraDevice.setParameters(mParameters);
				mCameraDevice.autoFocus(mAutoFocusCallback);
			}
		}
	}

	/**
	 * Full-press path. Unlike the half-press it is not blocked while focusing, because doSnap then
	 * queues the shot instead of dropping it.
	 */
	public void onShutterButtonClick(ShutterButton button) {
		Log.i("selftestmode_Camera", "call onShutterButtonClick");

		if (mPausing)
			return;

		if (mStatus == SNAPSHOT_IN_PROGRESS) {
			Log.i("selftestmode_Camera",
					"ignore onShutterButtonClick - mFocusState : " + mFocusState
							+ " mStatus: " + mStatus);
			return;
		}

		if (!mIsCaptureEnble) {
			Log.e("selftestmode_Camera", "mIsCaptureEnble is false");
			return;
		}

		switch (button.getId()) {
		case R.id.shutter_button:
			doSnap();
			break;
		}
	}

	/**
	 * Front camera: shoot immediately. Rear: shoot if focus has finished (success or fail) or no
	 * preview is running. If focus is still running, the shot is deferred to AutoFocusCallback. If
	 * focus never started, no shot is taken, so the rear camera needs a half-press before the full
	 * press.
	 */
	private void doSnap() {
		Log.w("selftestmode_Camera", "doSnap()- mFocusState:" + mFocusState);
		if (cameraType == FRONT) {
			if (mCaptureObject != null) {
				mCaptureObject.onSnap();
			}
		} else if (mFocusState == FOCUS_SUCCESS || mFocusState == FOCUS_FAIL
				|| !mPreviewing) {
			if (mCaptureObject != null) {
				mCaptureObject.onSnap();
			}
			clearFocusState();
		} else if (mFocusState == FOCUSING) {
			mFocusState = FOCUSING_SNAP_ON_FINISH;
			Log.w("selftestmode_Camera",
					"doSnap()- FOCUSING : the shot is canceled");
		} else if (mFocusState == FOCUS_NOT_STARTED) {
			Log.w("selftestmode_Camera",
					"doSnap()- FOCUS_NOT_STARTED : the shot is canceled");
		}

	}

	/**
	 * Last stage of takePicture, after the shutter and raw callbacks. It holds the location passed
	 * to capture, which is always null there.
	 */
	private final class JpegPictureCallback implements SecCamera.PictureCallback {
		Location mLocation;
		byte[] mJpegData;

		public JpegPictureCallback(Location loc) {
			mLocation = loc;
		}

		/**
		 * Ignored after onPause has started so nothing is stored while the camera is being torn
		 * down.
		 */
		public void onPictureTaken(byte[] jpegData, SecCamera camera) {
			if (mPausing)
				return;

			long jpegCallbackFinishTime = System.currentTimeMillis();
			Log.i("selftestmode_Camera", jpegCallbackFinishTime
					- mRawPictureCallbackTime
					+ "ms elapsed between RawPictureCallback and JpegPictureCallback.");

			mJpegData = jpegData;

			SavingImageForCaptureIntent(camera);
		}

		/**
		 * storeImage calls dismissFreezeFrame while mStatus is still SNAPSHOT_IN_PROGRESS, so that
		 * call only queues START_PREVIEW. The first START_PREVIEW handled after mStatus becomes
		 * SNAPSHOT_COMPLETED restarts the preview, and any later one finds IDLE and does nothing.
		 */
		public void SavingImageForCaptureIntent(SecCamera camera) {
			if (mJpegData != null) {
				mImageCapture.storeImage(mJpegData, camera, mLocation);
				capturedData = mJpegData;

			}

			Log.i("selftestmode_Camera", "mStatus = SNAPSHOT_COMPLETED");
			// Must be set before START_PREVIEW is posted, or MainHandler would keep re-posting it
			// every 100 ms.
			mStatus = SNAPSHOT_COMPLETED;

			sendBroadcast(new Intent("android.intent.action.CAMERA_STOPPED"));
			Intent intent = getIntent();
			intent.putExtra("capture_data", capturedData);
			setResult(RESULT_OK, intent);
			// If the raw callback came 400 ms ago the delay is 1100 ms. After more than 1500 ms it
			// becomes negative and is clamped to 0.
			long delay = SHOW_FREEZE_FRAME_DELAY
					- (System.currentTimeMillis() - mRawPictureCallbackTime);
			mHandler.sendEmptyMessageDelayed(MainHandler.START_PREVIEW,
					Math.max(delay, 0));

		}
	}

	/**
	 * Only timestamps the raw stage and ignores the data. That timestamp is the base for the
	 * freeze-frame delay in JpegPictureCallback.
	 */
	private final class RawPictureCallback implements SecCamera.PictureCallback {
		public void onPictureTaken(final byte[] rawData, SecCamera camera) {
			Log.i("selftestmode_Camera", "got RawPictureCallback...");
			mRawPictureCallbackTime = System.currentTimeMillis();
			Log.i("selftestmode_Camera", mRawPictureCallbackTime
					- mShutterCallbackTime
					+ "ms elapsed between ShutterCallback and RawPictureCallback.");
		}
	}

	/**
	 * afMsg 1 or 2 counts as success and any other value as failure. A queued snap is taken
	 * silently once the result is recorded. A plain focus plays a beep first. When
	 * FOCUS_NOT_STARTED is seen (key released early), the result is discarded.
	 */
	private final class AutoFocusCallback implements
			SecCamera.AutoFocusCallback {
		public void onAutoFocus(int afMsg, SecCamera camera) {
			mFocusCallbackTime = System.currentTimeMillis();
			Log.i("selftestmode_Camera", "Auto focus took "
					+ (mFocusCallbackTime - mFocusStartTime) + " ms.");

			Log.i("selftestmode_Camera", "onAutoFocus - mFocusState:"
					+ mFocusState + " afMsg:" + afMsg);

			// The focus result can arrive before surfaceChanged has set the capturer, so it falls
			// back to the current ImageCapture.
			if (mCaptureObject == null) {
				Log.i("selftestmode_Camera",
						"onAutoFocus - mCaptureObject == null ");
				mCaptureObject = mImageCapture;
			}

			if (mFocusState == FOCUSING_SNAP_ON_FINISH
					&& mCaptureObject != null) {
				Log.i("selftestmode_Camera",
						"onAutoFocus - mFocusState == FOCUSING_SNAP_ON_FINISH && mCaptureObject != null");
				// Do not play the sound for SNAP_ON_FINISH
				if ((afMsg == 1) || (afMsg == 2)) {
					mFocusState = FOCUS_SUCCESS;
				} else
					mFocusState = FOCUS_FAIL;

				mCaptureObject.onSnap();
			} else if (mFocusState == FOCUSING) {
				Log.i("selftestmode_Camera",
						"onAutoFocus - mFocusState == FOCUSING");
				if (mFocusToneGenerator != null)
					mFocusToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
				if ((afMsg == 1) || (afMsg == 2)) {
					mFocusState = FOCUS_SUCCESS;
				} else
					mFocusState = FOCUS_FAIL;
			} else if (mFocusState == FOCUS_NOT_STARTED) {
				Log.i("selftestmode_Camera",
						"onAutoFocus - mFocusState == FOCUS_NOT_STARTED");
				// User has released the focus key before focus completes.
				// Do nothing.
			}
			updateFocusIndicator();
		}
	}

	/**
	 * Reshapes the preview to the picture's aspect ratio, for example 640:480 for the size capture
	 * sets, so the frozen frame matches the shot.
	 */
	private final class ShutterCallback implements SecCamera.ShutterCallback {
		public void onShutter() {
			mShutterCallbackTime = System.currentTimeMillis();
			Log.i("selftestmode_Camera", "Shutter lag was "
					+ (mShutterCallbackTime - mCaptureStartTime) + " ms.");
			SecCamera.Size s = mParameters.getPictureSize();
			mSurfaceView.setAspectRatio(s.width, s.height);
		}
	}

	/**
	 * Nulling the field lets ensureCameraDevice reopen the device on the next setViewFinder.
	 */
	private void closeCamera() {
		Log.i("selftestmode_Camera", "closeCamera");
		if (mCameraDevice != null) {
			mCameraDevice.release();
			mCameraDevice = null;
			mPreviewing = false;
			Log.i("selftestmode_Camera", "closeCamera : mPreviewing set false");
		}
	}

	/**
	 * mPreviewing and the focus state are cleared even when no device is open, so later calls see
	 * a stopped preview.
	 */
	private void stopPreview() {
		if (mCameraDevice != null && mPreviewing) {
			mCameraDevice.stopPreview();
		}
		mPreviewing = false;
		Log.i("selftestmode_Camera", "stopPreview : mPreviewing set false");
		clearFocusState();
	}

	/**
	 * Reopens the device after onPause or onStop closed it. Returns whether a device is now held.
	 */
	private boolean ensureCameraDevice() {
		if (mCameraDevice == null) {
			mCameraDevice = SecCamera.open();
			Log.e("selftestmode_Camera", "ensureCameraDevice:Type:" + cameraType);
			// REAR and NONE select shooting mode 0, as in onCreate. FRONT selects 6.
			if (cameraType == REAR || cameraType == NONE) {
				mCameraDevice.setShootingMode(0);
			} else {
				mCameraDevice.setShootingMode(6);
			}
			mCameraDevice.setErrorCallback(mErrorCallback);
		}
		return mCameraDevice != null;
	}

	/**
	 * Camera opening runs on a thread while the layout, wake lock and focus views are set up. It
	 * is then joined, because every later step reads parameters from the device.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i("selftestmode_Camera", "onCreate");

		Intent myIntent = getIntent();
		cameraType = myIntent.getIntExtra("camera_id", NONE);
		ommisionTest = myIntent.getBooleanExtra("ommision_test", false);

		// Same setup as ensureCameraDevice, selected by the camera type read just above.
		Thread openCameraThread = new Thread(new Runnable() {
			public void run() {
				mCameraDevice = SecCamera.open();
				Log.e("selftestmode_Camera", "onCreate:Type: " + cameraType);
				if (cameraType == REAR || cameraType == NONE) {
					mCameraDevice.setShootingMode(0);
				} else {
					mCameraDevice.setShootingMode(6);
				}
				mCameraDevice.setErrorCallback(mErrorCallback);
			}
		});
		openCameraThread.start();
		mContentResolver = getContentResolver();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.camera);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"selftestmode_Camera");

		mSurfaceView = findViewById(R.id.camera_preview);

		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mShutterButton = findViewById(R.id.shutter_button);
		mShutterButton.setOnShutterButtonListener(this);

		if (cameraType == FRONT)
			mShutterButton.setVisibility(View.INVISIBLE);

		mFocusSuccessIndicator = findViewById(R.id.focus_success_indicator);
		mFocusFailIndicator = findViewById(R.id.focus_fail_indicator);
		mFocusBlinkAnimation = AnimationUtils.loadAnimation(this,
				R.anim.auto_focus_blink);
		mFocusBlinkAnimation.setRepeatCount(Animation.INFINITE);
		mFocusBlinkAnimation.setRepeatMode(Animation.REVERSE);

		try {
			// An interrupt is swallowed and execution continues to getParameters, which relies on
			// the thread having assigned mCameraDevice.
			openCameraThread.join();
		} catch (InterruptedException e) {
		}

		mParameters = mCameraDevice.getParameters();
		mZoomValue = 0;
		initializeZoom();
		if (mParameters.isZoomSupported()) {
			mParameters.setZoom(mZoomValue);
		}

		// Applied together with the zoom reset in one setParameters call.
		mParameters.set("AppShutterSound", 0);
		mCameraDevice.setParameters(mParameters);

		mAudioManager = new AudioManager(this);
		mFocusRectangle = findViewById(R.id.focus_rectangle);

		initCameraSound();

	}
	
	/**
	 * The storage check touches the file system, so it runs off the main thread. Only the hint
	 * update is posted back to the main thread, and only when no picture fits.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean ok =   (calculatePicturesRemaining()>0);
				if (!ok) {
					mHandler.post(new Runnable() {
						public void run() {
							updateStorageHint(mPicturesRemaining);
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * The wake lock is released before acquiring so resumes never stack acquisitions.
	 * CLEAR_SCREEN_DELAY drops the keep-screen-on flag after 120000 ms (two minutes). The receiver
	 * registered here is unregistered in onPause through mDidRegister.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.w("selftestmode_Camera", "onResume()");
		if (mWakeLock.isHeld())
			mWakeLock.release();
		mWakeLock.acquire();
		mHandler.sendEmptyMessageDelayed(MainHandler.CLEAR_SCREEN_DELAY, 120000);
		mPausing = false;
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction("com.android.samsungtest.CameraStop");
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		registerReceiver(mReceiver, intentFilter);
		mDidRegister = true;

		// Recreated on every resume because onPause sets it to null.
		mImageCapture = new ImageCapture();

		restartPreview();

		updateFocusIndicator();
		try {
			mFocusToneGenerator = new ToneGenerator(
					AudioManager.STREAM_SYSTEM, 85);
		} catch (RuntimeException e) {
			Log.w("selftestmode_Camera",
					"Exception caught while creating local tone generator: " + e);
			mFocusToneGenerator = null;
		}
		
		// Reports CAMERA_GOOD two seconds from now unless dialogErrorPopup removes this callback
		// first.
		mHandler.postDelayed(mStartCheck, 2000);
	}

	/**
	 * Preview and device are stopped again here as well as in onPause. Both calls tolerate a
	 * device that is already closed.
	 */
	@Override
	public void onStop() {
		Log.i("selftestmode_Camera", "onStop()");
		stopPreview();
		closeCamera();
		mHandler.removeMessages(MainHandler.CLEAR_SCREEN_DELAY);
		super.onStop();
	}

	/**
	 * mPausing is set first so callbacks arriving during teardown (snap, JPEG, viewfinder) return
	 * early.
	 */
	@Override
	protected void onPause() {
		Log.i("selftestmode_Camera", "onPause()");
		mPausing = true;
		if (mWakeLock.isHeld())
			mWakeLock.release();
		stopPreview();
		closeCamera();

		if (mErrorPopup != null && mErrorPopup.isShowing()) {
			mErrorPopup.dismiss();
		}

		if (mDidRegister) {
			unregisterReceiver(mReceiver);
			mDidRegister = false;
		}

		if (mFocusToneGenerator != null) {
			mFocusToneGenerator.release();
			mFocusToneGenerator = null;
		}

		Log.i("selftestmode_Camera", "mImageCapture = null");
		mImageCapture = null;
		super.onPause();
	}

	/**
	 * Releases the SoundPool that initCameraSound created in onCreate.
	 */
	@Override
	protected void onDestroy() {
		mSoundPool.release();
		super.onDestroy();
	}

	/**
	 * Handles the storage actions registered in onResume and the camera-stop action, which
	 * finishes the activity.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("selftestmode_Camera", "onReceive");
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Log.i("selftestmode_Camera", "onReceive - ACTION_MEDIA_MOUNTED");
				updateStorageHint(calculatePicturesRemaining());
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || 
					action.equals(Intent.ACTION_MEDIA_CHECKING)) {
				Log.i("selftestmode_Camera", "onReceive - ACTION_MEDIA_UNMOUNTED || ACTION_MEDIA_CHECKING");
				processActionMediaUnmounted();
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				Log.i("selftestmode_Camera", "onReceive - ACTION_MEDIA_SCANNER_STARTED");
				Toast.makeText(Camera.this, getResources().getString(R.string.wait), 5000).show();
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				Log.i("selftestmode_Camera", "onReceive - ACTION_MEDIA_SCANNER_FINISHED");
				updateStorageHint(calculatePicturesRemaining());
			} else if (action.equals("com.android.samsungtest.CameraStop")) {
				Log.i("selftestmode_Camera", "onReceive - get Stop Camera");
				finish();
			}
		}
	};

	/**
	 * An unmount or checking event can arrive while storage still reports mounted, and then
	 * nothing changes. Otherwise the count becomes -1, the same value calculatePicturesRemaining
	 * gives for no storage.
	 */
	private void processActionMediaUnmounted() {
		String status = Environment.getExternalStorageState();
		Log.w("selftestmode_Camera",
				"processActionMediaUnmounted - state : " + status);
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Log.w("selftestmode_Camera", "state == Environment.MEDIA_MOUNTED, return");
			return;
		}
		mPicturesRemaining = -1;
		updateStorageHint(mPicturesRemaining);
	}

	/**
	 * Base of the stored image title. storeImage appends ".jpg".
	 */
	private static String createName(long dateTaken) {
		return DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString();
	}

	private final class ZoomListener implements SecCamera.OnZoomChangeListener {

		/**
		 * Called with intermediate values during a smooth zoom. Only the final call with stopped
		 * set lets onZoom take new steps.
		 */
		public void onZoomChange(int value, boolean stopped, SecCamera camera) {
			Log.v("selftestmode_Camera", "ZoomListener: zoom value=" + value
					+ ". stopped=" + stopped);
			mZoomValue = value;
			mParameters.setZoom(value);

			// Keep mParameters up to date. We do not getParameter again in
			// takePicture. If we do not do this, wrong
			// zoom value will be set.
			if (stopped) {
				mZooming = false;
			}
			updateZoomButtonsEnabled();
		}
	}

	/**
	 * Error code 0 is ignored. Any other code shows the failure popup, which also broadcasts
	 * CAMERA_BAD.
	 */
	public final class ErrorCallback implements SecCamera.ErrorCallback {

		public void onError(int error, SecCamera camera) {
			Log.w("selftestmode_Camera", "onError - " + error);
			switch (error) {
			case 0:
				break;
			default:
				Log.e("selftestmode_Camera", "ErrorCallback - CAMERA BAD[" + error + "]");
				dialogErrorPopup(R.string.camera_fail);
			}
		}
	}

	/**
	 * Replaces any popup already showing. The broadcast copies the launching intent's "TYPE" extra
	 * (default NONE, which is -1). Removing mStartCheck keeps a failed camera from also reporting
	 * CAMERA_GOOD. The dialog can't be cancelled, so the only way out is OK, which finishes with
	 * RESULT_CANCELED.
	 */
	private void dialogErrorPopup(int popup_string_id) {
		Log.v("selftestmode_Camera", "dialogErrorPopup");

		if (mErrorPopup != null && mErrorPopup.isShowing()) {
			mErrorPopup.dismiss();
		}

		sendBroadcast(new Intent("com.android.samsungtest.CAMERA_BAD").putExtra("TYPE",
				getIntent().getIntExtra("TYPE", NONE)));
		mHandler.removeCallbacks(mStartCheck);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.warning_msg);
		dialog.setMessage(popup_string_id);

		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = getIntent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				});

		dialog.setCancelable(false);
		mErrorPopup = dialog.create();
		mErrorPopup.show();
	}

	/**
	 * Normalises to landscape first: a 480x800 surface becomes w 800, h 480. The preview then
	 * starts and the current ImageCapture becomes the capturer used by focus and snap.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("selftestmode_Camera", "surfaceChanged");
		if (w < h) {
			int t = w;
			w = h;
			h = t;
			Log.i("selftestmode_Camera", "swap - w : " + w + " h : " + h);
		}
		mSurfaceView.setVisibility(View.VISIBLE);
		if (mOriginalViewFinderWidth == 0) {
			mOriginalViewFinderWidth = w;
			mOriginalViewFinderHeight = h;
		}
		setViewFinder(w, h, true);
		mCaptureObject = mImageCapture;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("selftestmode_Camera", "surfaceCreated");
		mSurfaceHolder = holder;
	}

	/**
	 * Stops the preview and drops the holder, so setViewFinder returns early until a new surface
	 * is created.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("selftestmode_Camera", "surfaceDestroyed");
		stopPreview();
		mSurfaceHolder = null;
	}

	/**
	 * Returns early when pausing, already previewing at this size, no device can be opened, no
	 * surface exists, or the activity is finishing. Otherwise it configures the parameters,
	 * attaches the surface, starts the preview and re-arms CAMERA_GOOD. Capture input stays
	 * blocked for one second after that.
	 */
	private void setViewFinder(int w, int h, boolean startPreview) {
		Log.i("selftestmode_Camera", "setViewFinder - w: " + w + " h: " + h + " startPreview: " + startPreview);
		if (mPausing) {
			Log.i("selftestmode_Camera", "setViewFinder - mPausing == true, return");
			return;
		}

		// A repeated surfaceChanged with an unchanged size does not restart a running preview.
		if (mPreviewing && w == mViewFinderWidth && h == mViewFinderHeight) {
			Log.i("selftestmode_Camera",
					"mPreviewing && w == mViewFinderWidth && h == mViewFinderHeight");
			Log.i("selftestmode_Camera", "mPreviewing(" + mPreviewing
					+ ") mViewFinderWidth(" + mViewFinderWidth
					+ ") mViewFinderHeight(" + mViewFinderHeight + ")");			
			return;
		}

		if (!ensureCameraDevice()) {
			Log.i("selftestmode_Camera", "!ensureCameraDevice()");
			return;
		}

		if (mSurfaceHolder == null) {
			Log.i("selftestmode_Camera", "mSurfaceHolder == null");
			return;
		}

		if (isFinishing()) {
			Log.i("selftestmode_Camera", "isFinishing()");
			return;
		}

		if (mPausing) {
			Log.i("selftestmode_Camera", "setViewFinder - mPausing == true, return");
			return;
		}
		Log.i("selftestmode_Camera", "set ViewFinderWidth(" + w + "," + h + ")");
		mViewFinderWidth = w;
		mViewFinderHeight = h;

		if (mOriginalViewFinderHeight == 0) {
			Log.i("selftestmode_Camera", "set OriginalViewFinderWidth(" + w
					+ "," + h + ")");
			mOriginalViewFinderWidth = w;
			mOriginalViewFinderHeight = h;
		}

		if (!startPreview) {
			Log.i("selftestmode_Camera", "startPreview == false");
			return;
		}
		if (mPreviewing) {
			Log.i("selftestmode_Camera", "mPreviewing == true, stopPreview()");
			stopPreview();
		}
		mParameters = mCameraDevice.getParameters();

		// The preview is always set up in landscape orientation
		if (w < h) {
			int t = w;
			w = h;
			h = t;
			Log.i("selftestmode_Camera",
					"Swapped dimensions W = " + w + " H = " + h);
		}

		if (cameraType == FRONT) {
			mParameters.set("camera-id", "2");
			Log.i("selftestmode_Camera", "VGA setting");
		} else {
			mParameters.set("camera-id", "1");
			Log.i("selftestmode_Camera", "5MP setting");
		}
		mParameters.set("chk_dataline", "0");
		mParameters.setPreviewSize(w, h);
		Log.i("selftestmode_Camera", "mParameters.setPreviewSize W = " + w
				+ " H = " + h);

		if (cameraType == FRONT) {
			Log.i("selftestmode_Camera",
					"self shot - preview size 640 x 480, display orientation 270");
			if (mCameraDevice != null)
				mCameraDevice.setDisplayOrientation(270);
		}

		// Rejected parameters are ignored, and the preview starts with whatever the device already
		// holds.
		try {
			Log.i("selftestmode_Camera", "mCameraDevice.setParameters(mParameters)");
			mCameraDevice.setParameters(mParameters);
		} catch (IllegalArgumentException exception) {
		}

		try {
			Log.i("selftestmode_Camera", "mCameraDevice.setPreviewDisplay");
			mCameraDevice.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			// The device is released and nulled so the next call reopens it through
			// ensureCameraDevice.
			Log.i("selftestmode_Camera", "mCameraDevice.setPreviewDisplay exception!!!");
			mCameraDevice.release();
			mCameraDevice = null;
			return;
		}

		final long wallTimeStart = SystemClock.elapsedRealtime();
		long threadTimeStart = Debug.threadCpuTimeNanos();

		final Object watchDogSync = new Object();
		// Watchdog that wakes every second, or on notify, until mPreviewing is true. Following
		// next_warning, it logs at 1, 2, 4, 8, 15, 30, 60, 120, 180 seconds and so on (16 is
		// replaced by 15, and steps become 60 s from 60 on). Delays of 120 s or more are logged in
		// whole minutes.
		new Thread(new Runnable() {
			public void run() {
				Log.i("selftestmode_Camera", "watchDog thread run()");
				int next_warning = 1;
				while (true) {
					try {
						synchronized (watchDogSync) {
							watchDogSync.wait(1000);
						}
					} catch (InterruptedException e) {
					}
					if (mPreviewing)
						break;
					int delay = (int) (SystemClock.elapsedRealtime() - wallTimeStart) / 1000;
					if (delay >= next_warning) {
						if (delay < 120)
							Log.e("selftestmode_Camera", "preview hasn't started yet in "
									+ delay + " seconds");
						else
							Log.e("selftestmode_Camera",
									"preview hasn't started yet in " + delay / 60
											+ " minutes");
						if (next_warning < 60) {
							next_warning *= 2;
							if (next_warning == 16)
								next_warning = 15;
						}

						else
							next_warning += 60;

					}
				}
			}
		}).start();

		try {
			Log.i("selftestmode_Camera", "mCameraDevice.startPreview()");
			mCameraDevice.startPreview();
		} catch (Throwable ex) {
			Log.e("selftestmode_Camera", "exception while startPreview", ex);
		}
		
		// Restarts the two-second CAMERA_GOOD timer from this preview start.
		mHandler.removeCallbacks(mStartCheck);
		mHandler.postDelayed(mStartCheck, 2000);
		
		startTimerCaptureBlock();
		Log.i("selftestmode_Camera", "setViewFinder : set mPreviewing = true");
		mPreviewing = true;
		mZooming = false;

		// Wakes the watchdog at once so it sees mPreviewing and exits without waiting out its
		// second.
		synchronized (watchDogSync) {
			watchDogSync.notify();
		}

		long threadTimeEnd = Debug.threadCpuTimeNanos();
		long wallTimeEnd = SystemClock.elapsedRealtime();
		// A log line is only written when startPreview took more than 3000 ms of wall time.
		if ((wallTimeEnd - wallTimeStart) > 3000) {
			Log.w("selftestmode_Camera", "startPreview() to "
					+ (wallTimeEnd - wallTimeStart) + " ms. Thread time was"
					+ ((threadTimeEnd - threadTimeStart) / 1000000) + " ms.");
		}
	}

	/**
	 * The only Capturer. A new one is created in onResume and cleared in onPause, so callbacks
	 * from a previous resume cycle hold an instance that is no longer current.
	 */
	private class ImageCapture implements Capturer {
		private boolean mCancel = false;
		private boolean mCapturing = false;

		private Uri mLastContentUri;
		private long mThreadTimeStart, mThreadTimeEnd;
		private long mWallTimeStart, mWallTimeEnd;

		public ImageCapture() {
		}

		public void dismissFreezeFrame() {
			Log.i("selftestmode_Camera", "dismissFreezeFrame");

			// While the snapshot is still in progress, this only queues START_PREVIEW after the
			// freeze-frame delay. MainHandler re-posts it every 100 ms until mStatus becomes
			// SNAPSHOT_COMPLETED, then calls back here to restart the preview.
			if (mStatus == SNAPSHOT_IN_PROGRESS)
                mHandler.sendEmptyMessageDelayed(MainHandler.START_PREVIEW,
                        SHOW_FREEZE_FRAME_DELAY);
            else {
                try {
                    Log.i("selftestmode_Camera", "mCameraDevice.startPreview()");
                    mCameraDevice.startPreview();
                } catch (Throwable ex) {
                    Log.e("selftestmode_Camera", "exception while startPreview", ex);
                }
                startTimerCaptureBlock();
                Log.i("selftestmode_Camera", "dismissFreezeFrame : set mPreviewing = true");
                mPreviewing = true;
                mZooming = false;
                mStatus = IDLE;
                mIsCaptureEnble = true;
                clearFocusState();
            }
		}

		private void startTiming() {
			mWallTimeStart = SystemClock.elapsedRealtime();
			mThreadTimeStart = Debug.threadCpuTimeNanos();
		}

		private void stopTiming() {
			mThreadTimeEnd = Debug.threadCpuTimeNanos();
			mWallTimeEnd = SystemClock.elapsedRealtime();
		}

		/**
		 * Inserts a media entry through ImageManager, then writes the JPEG bytes to the returned
		 * URI. A null URI sets mCancel and skips the write. Write failures and any other exception
		 * are only logged, so the caller carries on either way.
		 */
		private void storeImage(final byte[] data, Location loc) {
			Log.i("selftestmode_Camera", "storeImage(byte[] data, Location loc)");
			try {
				startTiming();
				long dateTaken = System.currentTimeMillis();
				String title = createName(dateTaken) + ".jpg";
				Log.w("selftestmode_Camera",
						"storeImage - ImageManager.CAMERA_IMAGE_BUCKET_NAME : "
								+ ImageManager.CAMERA_IMAGE_BUCKET_NAME);
				mLastContentUri = ImageManager.instance().addImage(
						Camera.this, mContentResolver, title, "", dateTaken,
						loc, 0,
						ImageManager.CAMERA_IMAGE_BUCKET_NAME, title);

				Log.w("selftestmode_Camera", "storeImage - mLastContentUri : "
						+ mLastContentUri);
				if (null == mLastContentUri) {
					mCancel = true;
				}

				if (!mCancel) {
					try (OutputStream outStream = getContentResolver()
								.openOutputStream(mLastContentUri)) {
						outStream.write(data);
					} catch (Exception e) {
						Log.e("selftestmode_Camera", "exception while writing image", e);
					}
				}

				stopTiming();

				Log.d("selftestmode_Camera", "Storing image took "
						+ (mWallTimeEnd - mWallTimeStart) + " ms. Thread time was " 
						+ ((mThreadTimeEnd - mThreadTimeStart) / 1000000) + " ms.");
			} catch (Exception ex) {
				Log.e("selftestmode_Camera", "Exception while compressing image.", ex);
			}
		}

		/**
		 * The NEW_PICTURE broadcast carries the stored URI, which is null when the insert failed.
		 * If onPause ran while storing, the camera is closed here.
		 */
		public void storeImage(final byte[] data, final SecCamera camera,
				Location loc) {
			Log.i("selftestmode_Camera",
					"storeImage(byte[] data, com.sec.android.seccamera.SecCamera camera, Location loc)");

			storeImage(data, loc);
			sendBroadcast(new Intent(
					"com.android.camera.NEW_PICTURE", mLastContentUri));

			dismissFreezeFrame();
			mCapturing = false;
			if (mPausing) {
				closeCamera();
			}
		}

		/**
		 * Does nothing without an open device. Clearing mIsCaptureEnble blocks shutter and focus
		 * input until the preview restarts.
		 */
		public void initiate(boolean myCaptureOnly) {
			if (mCameraDevice != null) {
				mCancel = false;
				mCapturing = true;
				mIsCaptureEnble = false;
				capture(myCaptureOnly);
			}
		}

		/**
		 * With SURFACE_SIZE "800x480" the picture size is 640x480. Any unmatched value falls back
		 * to 320x240. The "flash-value" parameter is applied together with the size before
		 * takePicture.
		 */
		private void capture(boolean myCaptureOnly) {
			mPreviewing = false;
			Log.i("selftestmode_Camera", "capture : mPreviewing set false");
			Location myLoc = null;

			mParameters.set("flash-value", "1");
			Log.i("selftestmode_Camera",
					"capture - set flash on - manufacturing mode");

			int width = 0;
			int height = 0;

			if (SURFACE_SIZE.equals("400x240")) {
				width = 320;
				height = 240;
			} else if (SURFACE_SIZE.equals("800x480")) {
				width = 640;
				height = 480;
			} else if (SURFACE_SIZE.equals("640x480")) {
				width = 640;
				height = 480;
			} else {
				width = 320;
				height = 240;
			}
			Log.i("selftestmode_Camera", "setPictureSize - WH[" + width + " "
					+ height + "]");
			mParameters.setPictureSize(width, height);
			mCameraDevice.setParameters(mParameters);
			mCameraDevice.takePicture(mShutterCallback, mRawPictureCallback,
					new JpegPictureCallback(myLoc));
		}

		/**
		 * A snap during or just after a capture starts no new capture. It only posts
		 * START_PREVIEW, which MainHandler defers until the snapshot completes.
		 */
		public void onSnap() {
			Log.w("selftestmode_Camera", "onSnap()");
			if (mPausing) {
				Log.w("selftestmode_Camera", "onSnap() - mPausing == true, return ");
				return;
			}

			mCaptureStartTime = System.currentTimeMillis();
			if (mStatus == SNAPSHOT_IN_PROGRESS || mStatus == SNAPSHOT_COMPLETED) {
				mKeepAndRestartPreview = true;
				mHandler.sendEmptyMessage(MainHandler.START_PREVIEW);
				return;
			}
			Log.i("selftestmode_Camera", "mStatus = SNAPSHOT_IN_PROGRESS");
			mStatus = SNAPSHOT_IN_PROGRESS;
			mKeepAndRestartPreview = true;
			mImageCapture.initiate(true /* capture-only */);
		}
	}

	/**
	 * Values of mStatus.
	 */
	static final int IDLE = 1;
	static final int SNAPSHOT_IN_PROGRESS = 2;
	static final int SNAPSHOT_COMPLETED = 4;

	/**
	 * Focus and key handlers reach the capture logic only through mCaptureObject, which is null
	 * until surfaceChanged sets it.
	 */
	private interface Capturer {
		void onSnap();

		void dismissFreezeFrame();
	}

	/**
	 * With "800x480", x is 480 and y is 640. The front camera gets 480:640 and the rear 640:480.
	 * The status is reset to IDLE, and the storage count is refreshed into mPicturesRemaining.
	 */
	private void restartPreview() {
		int x = 0, y = 0;

		if (SURFACE_SIZE.equals("400x240")) {
			x = 240;
			y = 320;
		} else if (SURFACE_SIZE.equals("800x480")) {
			x = 480;
			y = 640;
		} else if (SURFACE_SIZE.equals("640x480")) {
			x = 480;
			y = 640;
		} else {
			x = 240;
			y = 320;
		}
		if (cameraType == FRONT) {
			mSurfaceView.setAspectRatio(x, y);
		} else {
			mSurfaceView.setAspectRatio(y, x);
		}
		mStatus = IDLE;
		calculatePicturesRemaining();
	}

	/**
	 * One instance of each callback is shared by every capture and focus request.
	 */
	private ShutterCallback mShutterCallback = new ShutterCallback();
	private RawPictureCallback mRawPictureCallback = new RawPictureCallback();
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	private ErrorCallback mErrorCallback = new ErrorCallback();
	private ToneGenerator mFocusToneGenerator;
	protected Handler mTimerHandler;
	/**
	 * True from onPause until the next onResume. Snap, focus, viewfinder and JPEG paths check it.
	 */
	private boolean mPausing = false;
	/**
	 * Reports a working camera with the launching intent's "TYPE" extra. It is posted two seconds
	 * after onResume and after each setViewFinder preview start.
	 */
	Runnable mStartCheck = new Runnable() {
		public void run() {
			Log.i("selftestmode_Camera", "Camera Start");
			sendBroadcast(new Intent("com.android.samsungtest.CAMERA_GOOD").
					putExtra("TYPE", getIntent().getIntExtra("TYPE", NONE)));
		}
	};

	/**
	 * Opens the two-second window for the second back press.
	 */
	protected void startTimer() {
		mTimerHandler.sendEmptyMessageDelayed(KEY_TIMER_EXPIRED, 2000);
	}

	/**
	 * Pending messages are removed first, so the one-second block always counts from the latest
	 * call.
	 */
	protected void startTimerCaptureBlock() {
		mIsCaptureEnble = false;
		mTimerHandler.removeMessages(KEY_TIMER_EXPIRED_CAPTUREBLOCK);
		mTimerHandler.sendEmptyMessageDelayed(KEY_TIMER_EXPIRED_CAPTUREBLOCK,
				1000);
	}

	{
		mTimerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.e("selftestmode_Camera", "handleMessage: mTimerHandler -msg:"
						+ msg.what);
				switch (msg.what) {
				case KEY_TIMER_EXPIRED:
					Log.e("selftestmode_Camera",
							"handleMessage: KEY_TIMER_EXPIRED -mIsCaptureEnble:"
									+ mIsCaptureEnble);
					mIsPressedBackkey = false;
					break;

				case KEY_TIMER_EXPIRED_CAPTUREBLOCK:
					Log.e("selftestmode_Camera",
							"handleMessage: KEY_TIMER_EXPIRED_CAPTUREBLOCK -mIsCaptureEnble:"
									+ mIsCaptureEnble);
					mIsCaptureEnble = true;
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Every key press re-arms the two-minute CLEAR_SCREEN_DELAY and restores keep-screen-on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mHandler.sendEmptyMessageDelayed(MainHandler.CLEAR_SCREEN_DELAY, 120000);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// In omission-test mode the first press is consumed and opens the window. A second
			// press within 2000 ms sets RESULT_OK unless a snapshot is running, then breaks to the
			// default back handling.
			if (ommisionTest) {
				// A second back press within two seconds leaves the test
				if (mIsPressedBackkey == false) {
					mCurrentTime = Calendar.getInstance().getTimeInMillis();
					mIsPressedBackkey = true;
					startTimer();
					return true;
				}

				else {
					mIsPressedBackkey = false;
					if ((mCurrentTime + 2000) >= Calendar.getInstance()
							.getTimeInMillis()) {
						if (mStatus == SNAPSHOT_IN_PROGRESS
								|| mStatus == 3)
							return true;

						setResult(RESULT_OK, getIntent());
					}
				}
			} else {
				// Outside omission-test mode back is swallowed during a snapshot. Otherwise it
				// sets RESULT_OK and falls through to the default handling.
				if (mStatus == SNAPSHOT_IN_PROGRESS
						|| mStatus == 3)
					return true;

				setResult(RESULT_OK, getIntent());
			}
			break;
		}
		case KeyEvent.KEYCODE_MENU:
			// Disable long press menu key
			return true;

		case KeyEvent.KEYCODE_FOCUS:
			if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH
					|| mStatus == SNAPSHOT_IN_PROGRESS) {
				Log.i("selftestmode_Camera",
						"ignore KEYCODE_FOCUS - mFocusState : " + mFocusState
								+ " mStatus: " + mStatus);
				return true;
			}

			// Repeats from a held key are ignored so one press starts one focus.
			if (event.getRepeatCount() == 0) {
				doFocus(true);
			}
			return true;

		case KeyEvent.KEYCODE_CAMERA:
			if (mStatus == SNAPSHOT_IN_PROGRESS) {
				Log.i("selftestmode_Camera",
						"ignore KEYCODE_CAMERA - mFocusState : " + mFocusState
								+ " mStatus: " + mStatus);
				return true;
			}

			if (event.getRepeatCount() == 0) {
				doSnap();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys step the zoom by one on the rear camera, within 0..mZoomMax. On the
			// front camera, volume down is the shutter, since the shutter button is hidden there.
			if (cameraType != FRONT && mZoomValue > 0) {
				mParameters.setZoom(--mZoomValue);
				mCameraDevice.setParameters(mParameters);
			}
			return true;

		// On the rear camera volume down zooms in and volume up zooms out. From zoom 2, volume up
		// gives 1, and from 0 it does nothing.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (cameraType == FRONT) {
				doSnap();
			} else if (mZoomValue < mZoomMax) {
				mParameters.setZoom(++mZoomValue);
				mCameraDevice.setParameters(mParameters);
			}
			return true;

		// Starts focus like the focus key and also shows the shutter button as pressed.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH
					|| mStatus == SNAPSHOT_IN_PROGRESS) {
				Log.i("selftestmode_Camera",
						"ignore KEYCODE_DPAD_CENTER - mFocusState : "
								+ mFocusState + " mStatus: " + mStatus);
				return true;
			}

			if (event.getRepeatCount() == 0) {
				doFocus(true);
				if (mShutterButton.isInTouchMode()) {
					mShutterButton.requestFocusFromTouch();
				} else {
					mShutterButton.requestFocus();
				}
				mShutterButton.setPressed(true);
			}
			return true;

		case KeyEvent.KEYCODE_CALL:
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing the focus key clears focus unless a snap is waiting for it. Volume key-ups are
	 * consumed so the system volume does not change.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			doFocus(false);
			return true;

		case KeyEvent.KEYCODE_MENU:
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;

		case KeyEvent.KEYCODE_CALL:
			return true;

		}

		return super.onKeyUp(keyCode, event);
	}

	private int mPicturesRemaining;

	private FocusRectangle mFocusRectangle;

	private ShutterButton mShutterButton;

	private boolean mKeepAndRestartPreview;

	private static final String PROBE = ".probe";

	/**
	 * Reports true only when storage is mounted and a probe file can actually be created.
	 */
	public static boolean hasStorage() {
		boolean bMount = false;
		String state = Environment.getExternalStorageState();
		Log.v("selftestmode_Camera", "hasStorage - storage state is " + state);
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			bMount = checkFsWritable();
			Log.v("selftestmode_Camera", "storage writable is " + bMount);
		}
		return bMount;
	}

	/**
	 * Creates DCIM when it is missing, then creates and deletes a ".probe" file there. Any
	 * failure, including an IOException, returns false.
	 */
	private static boolean checkFsWritable() {
		// Create a temporary file to see whether a volume is really writeable.
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM";

		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		File f = new File(directoryName, PROBE);
		try {
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 without writable storage and -2 on any exception. Otherwise it returns free bytes
	 * divided by 2,000,000, computed in float so the product cannot overflow int: 500,000 blocks
	 * of 4096 bytes gives 1024. The result is also stored in mPicturesRemaining.
	 */
	public int calculatePicturesRemaining() {
		try {
			if (!hasStorage()) {
				mPicturesRemaining = -1;
				return -1;
			}

			String path = Environment.getExternalStorageDirectory().toString();

			StatFs stat = new StatFs(path);
            Log.w("selftestmode_Camera", "stat.getAvailableBlocks - " + stat.getAvailableBlocks() + " stat.getBlockSize() - " + stat.getBlockSize()); 
			mPicturesRemaining = (int) (((float) stat.getAvailableBlocks() * stat
					.getBlockSize()) / 2000000L) ;
			return mPicturesRemaining;
		} catch (Exception ex) {
			Log.w("selftestmode_Camera", "calculatePicturesRemaining exception " + ex);
			mPicturesRemaining = -2;
		}
		return -2;
	}

	private void updateStorageHint(int remaining) {
		String noStorageText = null;

		if (noStorageText != null) {
			Toast.makeText(this, noStorageText, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * START_PREVIEW polls every 100 ms while a snapshot is in progress and restarts the preview
	 * once it has completed. In IDLE it does nothing, which absorbs duplicate posts.
	 * CLEAR_SCREEN_DELAY lets the screen turn off.
	 */
	private class MainHandler extends Handler {
		public static final int START_PREVIEW = 3;
		public static final int CLEAR_SCREEN_DELAY = 4;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_PREVIEW: {
				if (mStatus == SNAPSHOT_IN_PROGRESS)
                    mHandler.sendEmptyMessageDelayed(MainHandler.START_PREVIEW, 100);
                else if (mStatus == SNAPSHOT_COMPLETED)
                    mCaptureObject.dismissFreezeFrame();
				break;
			}

			case CLEAR_SCREEN_DELAY: {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			}

			}
		}
	}

	/**
	 * Maps the focus state to the rectangle: running or queued shows the start state, success and
	 * fail their own states, anything else clears it. Nothing happens while the rectangle is null.
	 */
	private void updateFocusIndicator() {
		if (mFocusRectangle != null) {
			if (mFocusState == FOCUSING
					|| mFocusState == FOCUSING_SNAP_ON_FINISH) {
				mFocusRectangle.showStart();
			} else if (mFocusState == FOCUS_SUCCESS) {
				mFocusRectangle.showSuccess();
			} else if (mFocusState == FOCUS_FAIL) {
				mFocusRectangle.showFail();
			} else {
				mFocusRectangle.clear();
			}
		}
	}

	/**
	 * Created during construction on the main thread, so delayed preview restarts and screen
	 * timeouts run there.
	 */
	private Handler mHandler = new MainHandler();

	/**
	 * Builds a one-stream pool on the system stream and loads the shutter sound. onDestroy
	 * releases the pool.
	 */
	public void initCameraSound() {
		Log.i("selftestmode_Camera", "initCameraSound");
		mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		mSoundPoolId = mSoundPool.load(getBaseContext(), R.raw.shutter1,
				0);
	}
}
