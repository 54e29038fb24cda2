/*
 * Captures preview frames with the legacy android.hardware.Camera API and passes them to a
 * VideoSender during a call. startCallback, or startPreview once a preview view is set, calls
 * startCameraPreview2. That method sets up the camera (size from chooseBestPreviewSize, NV21
 * format, focus, exposure, three reusable frame buffers) and starts the preview.
 * PreviewFrameCallback then gets each frame, sends it with a rotation from getDisplayOrientation,
 * tunes the camera frame rate and gives the buffer back to the camera. stopCallback releases the
 * camera and stops video. The started, paused and initialized flags that the class reads, but does
 * not declare, decide whether frames are sent.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.CallSession2;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.wrapper.VideoFrameCallback;
import com.zalrebex.zangi.core.wrapper.VideoSender;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CameraVideoProducer extends MediaComponent {

	/**
	 * -1 means no size has been applied yet; startCameraPreview2 records the chosen preview size
	 * here, and the getters fall back to the configured video size until then.
	 */
	int previewWidth = -1;
	int previewHeight = -1;
	private final VideoSender producerHost;
	private int requestedWidth;
	private int requestedHeight;
	int frameRate;
	private MyProxyVideoProducerPreview preview;
	private final static String TAG = CameraVideoProducer.class.getCanonicalName();

	private byte[][] frameBuffers = null;
	private int frameBufferSize = 0;
	/**
	 * Computed once when the class loads; every buffer hand-back and allocation below is skipped
	 * when this is false.
	 */
	private final static boolean useCallbackBuffers = CameraController.supportsCallbackBuffer();
	Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);
	/**
	 * Bounded to three entries; stopCallback empties it and wakes any thread waiting on its
	 * monitor.
	 */
	private BlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>(3);

	FakePreviewTexture fakePreview;

	/**
	 * Shows the view, raises it above its siblings and links it back to this producer; a null
	 * argument is not checked.
	 */
	public final void setPreview(MyProxyVideoProducerPreview preview) {
		this.preview = preview;
		preview.setVisibility(View.VISIBLE);
		this.preview.bringToFront();
		this.preview.setMyProducer(this);
	}

	/**
	 * A SurfaceTexture the camera can render into when no visible preview is used; run keeps
	 * pulling frames with updateTexImage until stopPreview clears the flag.
	 */
	public static final class FakePreviewTexture extends SurfaceTexture implements Runnable {

		private boolean running;

		FakePreviewTexture(CameraVideoProducer producer) {
            super(4442134);
            Logger.info(CameraVideoProducer.TAG, "PING-PONG FakePreview()");
            try {
                // Opens the camera with the producer's frame rate, current preview size, this
                // texture as target and the shared frame callback; the preview is configured and
                // started only if a camera came back.
                Camera cam = CameraController.openCameraInThread(producer.frameRate, producer.previewWidth,
                        producer.previewHeight, this, producer.previewCallback);
                if (cam != null) {
                    producer.startCameraPreview2();
                }
            } catch (Exception ex) {
                Logger.error(CameraVideoProducer.TAG, ex.toString());
            }
        }

		void stopPreview() {
			Logger.info(CameraVideoProducer.TAG, "PING-PONG FakePreview() stopPrev()");
			running = false;
		}

		@Override
		public void run() {
			running = true;
			Logger.info(CameraVideoProducer.TAG, "PING-PONG FakePreview() run()");
			while (running) {
				synchronized (this) {
					// nothing
				}
				updateTexImage();
			}

		}
	}

	private final static class ProducerCallback extends VideoFrameCallback {
		
		ProducerCallback(CameraVideoProducer producer) {
			new WeakReference<CameraVideoProducer>(producer);
			Logger.info(TAG, "PING-PONG MyProxyVideoProducerCallback()");
		}
	}

	private final class PreviewFrameCallback implements Camera.PreviewCallback {

		long frameCount = 0;
		long targetFps = 20;
		long lastAppliedFps = 0;
		List<Long> frameIntervals = new ArrayList<Long>();
		long lastFrameTime = 0;

		private boolean fpsAdjustEnabled = true;

		private WeakReference<CameraVideoProducer> owner;

		public PreviewFrameCallback(CameraVideoProducer producer) {
			super();
			this.owner = new WeakReference<CameraVideoProducer>(producer);
			Logger.info(TAG, "PING-PONG AppPreviewCallBack()");
		}
		
		/**
		 * Every early return hands the buffer back to the camera when callback buffers are used,
		 * so the camera keeps having buffers to fill. On the paused and not-ready paths this is
		 * done only if the frame came from the camera CameraController currently holds.
		 */
		@Override
		public void onPreviewFrame(byte[] _data, Camera _camera) {
			if (_data == null) {
				Logger.info(TAG, "PING-PONG AppPreviewCallBack _data == null");
				return;
			}
			CameraVideoProducer currentAppProxyVideoProducer = owner.get();
			if (currentAppProxyVideoProducer == null) {
				Logger.info(TAG, "PING-PONG AppPreviewCallBack currentAppProxyVideoProducer == null");
				return;
			}
			if (currentAppProxyVideoProducer.paused) {
				if (CameraVideoProducer.useCallbackBuffers && _camera == CameraController.getCamera()) {
					CameraController.addCallbackBuffer(_camera, _data);
				}
				Logger.info(TAG, "PING-PONG currentAppProxyVideoProducer.mPaused");
				
				return;
			}
			CallSession2 as = CallSession.findActiveSession();
			
			// Frames are dropped unless the producer is started and initialized and an active
			// session exists. They are also dropped when that session reports video enabled or
			// speaker on.
			if (!currentAppProxyVideoProducer.started || as == null 
					|| !currentAppProxyVideoProducer.initialized || as.isVideoEnabled() || as.isSpeakerOn()) {
				if (CameraVideoProducer.useCallbackBuffers && _camera == CameraController.getCamera()) {
					CameraController.addCallbackBuffer(_camera, _data);
				}
				return;
			}
			
			int rotation = currentAppProxyVideoProducer.getDisplayOrientation(true);
			// The frame is still counted for frame-rate tuning even when network state blocks
			// sending it.
			if (!RegistrationService.NetworkState.isVideoBlocked()) {
				currentAppProxyVideoProducer.producerHost.sendVideo(_data, _data.length, currentAppProxyVideoProducer.previewWidth,
						currentAppProxyVideoProducer.previewHeight, rotation);
			}
			long delta = System.currentTimeMillis() - lastFrameTime;
			if (delta > 0) {
				frameIntervals.add(delta);
			}
			lastFrameTime = System.currentTimeMillis();
			frameCount++;
			if (fpsAdjustEnabled) {
				// Every 20th frame, with at least 20 intervals collected, the average interval
				// gives the measured rate. For example, intervals averaging 50 ms give 1000 / 50 =
				// 20 fps. With targetFps at 20 that is not below the target, so the target rises
				// to 21, which is inside 10 to 30 and differs from the last value, so it is
				// applied.
				if (frameCount % 20 == 0 && frameIntervals.size() >= 20) {
					long average = 0;
					for (long l : frameIntervals) {
						average += l;
					}
					long measuredFps = 1000 / (average / frameIntervals.size());

					if (measuredFps < targetFps) {
						targetFps--;
					} else {
						targetFps++;
					}

					// The target can drift outside 10 to 30, but only values in that range are
					// sent to the camera, and only when they change.
					if (targetFps >= 10 && targetFps <= 30 && targetFps != lastAppliedFps) {
						lastAppliedFps = targetFps;
						try {
							Camera.Parameters params = _camera.getParameters();
							params.setPreviewFrameRate((int) lastAppliedFps);
							_camera.setParameters(params);
							Logger.info(TAG, "fps = " + lastAppliedFps);
						} catch (RuntimeException ex) {
							// A camera that rejects the rate change turns tuning off for the rest
							// of this callback's life.
							this.fpsAdjustEnabled = false;
							Logger.error(TAG, ex.getMessage());
							ex.printStackTrace();
						}
					}
					frameIntervals.clear();
				}
			}

			if (CameraVideoProducer.useCallbackBuffers) {
				CameraController.addCallbackBuffer(_camera, _data);
			}
		}

	}

	/**
	 * Tries only 640x480 on devices flagged with a bad front camera. Otherwise a size must be at
	 * least videoWidth wide and taller than videoWidth, where videoWidth is requestedWidth raised
	 * to at least 640. Its aspect score must be no larger, and its area no larger, than those of
	 * the last size accepted.
	 */
	private Size chooseBestPreviewSize(final Camera _camera) {
		Camera.Parameters parameters = _camera.getParameters();
		List<Size> sizes = parameters.getSupportedPreviewSizes();
		if (DeviceManager.INSTANCE.isDeviceWithBadFrontCamera()) {
			for (Size size : sizes) {
				if (size.height == 480 && size.width == 640) {
					return size;
				}
			}
		}

		float cameraMinScaleFactor = 100;
		int maxSize = Integer.MAX_VALUE;

		int videoWidth = requestedWidth;
		int maxWidth = ZangiEngine.getInstance().getConfigService().getScreenWidth();
		int maxHeight = ZangiEngine.getInstance().getConfigService().getScreenHeight();

		Logger.error(TAG, "getCameraBestPreviewSize CAMERA ->" + maxWidth + "x" + maxHeight);

		
		if (videoWidth < 640) {
			videoWidth = 640;
		}

		android.hardware.Camera.Size bestSize = null;
		android.hardware.Camera.Size firstSize = null;

		int minWidth = videoWidth;
		int minHeight = videoWidth;

		for (Size size : sizes) {
			if (firstSize == null) {
				firstSize = size;
			}

			// Score is screen height over width minus the size's width over height. On a 1080x1920
			// portrait screen, 1920/1080 is about 1.778, and a 1280x720 size also gives 1.778, so
			// its score is near 0.
			float scale = (float) (maxHeight) / (float) (maxWidth) - (float) (size.width) / (float) (size.height);

			Logger.error(TAG, "CAMERA -> 1" + "scale factor=" + scale + " " + size.width + "x" + size.height + " minWidth="
					+ minWidth + " minScore=" + Integer.MAX_VALUE);

			if (cameraMinScaleFactor < scale) {
				continue;
			}

			int area = size.width * size.height;

			if (area > maxSize) {
				Logger.error(TAG, "CAMERA -> 5" + "scale factor=" + scale + " " + size.width + "x" + size.height + " minWidth="
						+ minWidth + " minScore=" + Integer.MAX_VALUE);
				continue;
			}

			// With videoWidth 640, 1280x720 passes (1280 ≥ 640, 720 > 640), while 640x480 is
			// skipped because 480 ≤ 640.
			if (size.width < minWidth || size.height <= minHeight) {
				continue;
			}

			Logger.error(TAG, "CAMERA -> 7" + "scale factor=" + scale + " " + size.width + "x" + size.height + " minWidth="
					+ minWidth + " minScore=" + Integer.MAX_VALUE);
			bestSize = size;
			cameraMinScaleFactor = scale;
			maxSize = area;

		}
		if (bestSize != null) {
			Logger.error(TAG, "CAMERA -> 3" + "scale factor " + bestSize.width + "x" + bestSize.height + " minWidth="
					+ minWidth);
			return bestSize;
		}
		// No size met the limits, so the first listed size is used.
		Logger.error(TAG, "CAMERA -> 4" + "scale factor " + firstSize.width + "x" + firstSize.height + " minWidth="
				+ minWidth);
		return firstSize;
	}

	public int getPreviewWidth() {
		if (previewWidth < 0) {
			return ZangiEngine.getInstance().getConfigService().getVideoWidth();
		}
		return previewWidth;
	}

	public int getPreviewHeight() {
		if (previewHeight < 0) {
			return ZangiEngine.getInstance().getConfigService().getVideoHeight();
		}
		return previewHeight;
	}

	/**
	 * Registers a frame callback on the host, starts with a 1280x720 request at 15 fps and selects
	 * the front camera; prepareCallback2 later replaces these values.
	 */
	public CameraVideoProducer(final VideoSender producerHost) {
		super(producerHost);
		Logger.info(TAG, "PING-PONG AppProxyVideoProducer()");
		VideoFrameCallback callback = new ProducerCallback(this);
		this.producerHost = producerHost;
		producerHost.setFrameCallback(callback);
		requestedWidth = 1280;
		requestedHeight = 720;
		frameRate = 15;
		CameraController.enableFrontCamera();
	}

	/**
	 * Gives the screen's rotation in degrees, with 90 and 270 swapped: ROTATION_90 becomes 270 and
	 * ROTATION_270 becomes 90.
	 */
	public static int getScreenRotationDegrees() {
		WindowManager wm = (WindowManager) MainApplication.Companion.getMainContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = 0;
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
			rotation = 270;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 90;
			break;
		case Surface.ROTATION_0:
		default:
			rotation = 0;
			break;
		}
		return rotation;
	}

	/**
	 * Static, so the rotation-change notification in getCameraRotation is shared by every producer
	 * instance.
	 */
	private static int lastScreenRotation = 0;

	private int getPortraitRotation() {
		Configuration config = MainApplication.Companion.getMainContext().getResources().getConfiguration();
		int degrees = 0;
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			degrees = 90;
		} else {
			degrees = 0;
		}
		return degrees;
	}

	/**
	 * For outgoing frames the camera rotation is used as is. For the local display on SDK 9 and
	 * later, 90 and 270 are swapped for the front camera. Below SDK 9 the result is (portrait
	 * degrees - camera rotation) % 360, which can be negative: 0 - 90 gives -90.
	 */
	public int getDisplayOrientation(boolean outgoing) {
		int realRotation = getCameraRotation(outgoing);
		int degrees = 0;
		if (DeviceManager.INSTANCE.getSDKVersion() >= 9) {
			if (outgoing) {
				degrees = realRotation;
			} else {
				switch (realRotation) {
				case 0:
					degrees = 0;
					break;
				case 90:
					degrees = this.isFrontCamera() ? 270 : 90;
					break;
				case 180:
					degrees = 180;
					break;
				case 270:
					degrees = this.isFrontCamera() ? 90 : 270;
					break;
				default:
					break;
				}
			}
		} else {
			degrees = (getPortraitRotation() - realRotation) % 360;
		}
		return degrees;
	}

	public int getCameraRotation(boolean outging) {
		int rotation;
		int orientation = getScreenRotationDegrees();
		// Posts CAMERA_ROTATED only when the screen rotation differs from the last value seen.
		if (orientation != lastScreenRotation) {
			lastScreenRotation = orientation;
			NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CAMERA_ROTATED, orientation);
		}
		if (DeviceManager.INSTANCE.getSDKVersion() >= 9) {// GINGERBREAD
			// The screen rotation is already a multiple of 90, so rounding leaves it unchanged:
			// 270 + 45 = 315, and 315 / 90 * 90 = 270.
			int rotationDegrees = (orientation + 45) / 90 * 90;
			try {
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				int numCameras = Camera.getNumberOfCameras();
				// Returns for the first camera facing the selected direction. A front sensor at
				// 270 with screen rotation 270 gives (270 - 270 + 360) % 360 = 0; a back sensor at
				// 90 gives (90 + 270) % 360 = 0. If no camera matches, the screen rotation itself
				// is returned.
				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (CameraController.isUseFrontCamera()) {
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							return (info.orientation - rotationDegrees + 360) % 360;

						}
					} else {
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							return (info.orientation + rotationDegrees) % 360;
						}
					}
				}
				rotation = rotationDegrees;
			} catch (Exception ex) {
				Logger.errorWithThrowable(TAG, ex.getMessage(), ex);
				rotation = 0;
			}
			return rotation;
		}

		// Below SDK 9 there is no CameraInfo, so fixed angles are chosen per device maker, camera
		// and direction.
		int rotationDegrees = getPortraitRotation();
		boolean isFrontCamera = CameraController.isUseFrontCamera();
		if (DeviceManager.INSTANCE.isSamsung() && !DeviceManager.INSTANCE.isSamsungGalaxyMini()) {
			if (outging) {
				if (isFrontCamera) {
					if (rotationDegrees == 0) {
						return 0;
					} else {
						return 90;
					}
				} else {
					return 0;
				}
			} else {
				if (isFrontCamera) {
					if (rotationDegrees == 0) {
						return -270;
					} else {
						return 90;
					}
				} else {
					return 0;
				}
			}
		} else if (DeviceManager.INSTANCE.isToshiba() && outging) {
			if (rotationDegrees == 0) {
				return 0;
			}
			return 270;
		}
		return 0;
	}

	public boolean isFrontCamera() {
		return CameraController.isUseFrontCamera();
	}

	/**
	 * Maps the native resolution code to a requested size; any code not listed gives 640x480.
	 * chooseBestPreviewSize reads only requestedWidth. The frame rate is fixed at 12 and the
	 * producer is marked prepared.
	 */
	public synchronized int prepareCallback2() {
		int resolution = ZangiWrapper.getVideoResoultion();
		if (resolution == 199) {
			requestedWidth = 352;
			requestedHeight = 288;
		}
		else if (resolution == 198) {
			requestedWidth = 640;
			requestedHeight = 480;
		}
		else if (resolution == 195) {
			requestedWidth = 176;
			requestedHeight = 144;
		}
		else if (resolution == 202) {
			requestedWidth = 640;
			requestedHeight = 480;
		}
		else if (resolution == 203) {
			requestedWidth = 640;
			requestedHeight = 480;
		}
		else {
			requestedWidth = 640;
			requestedHeight = 480;
		}
		Logger.info(TAG, "prepareCallback(" + requestedWidth + "," + requestedHeight + ",12)");
		frameRate  = 12;
		prepared = true;
		return 0;
	}

	public void setPaused(boolean pause) {
		Logger.info(TAG, "PING-PONG setOnPause");   
		// Setting the same state again returns early.
		if (paused == pause) {
			Logger.info(TAG, "PING-PONG setOnPause super.mPaused == pause");
			return;
		}
		paused = pause;
	}

	/**
	 * Returns -1 if already started. The camera preview is started here only when a preview view
	 * is set; native video starts in both cases.
	 */
	public synchronized int startCallback() {
		Logger.info(TAG, "startCallback");
		if (started)
			return -1;
		started = true;
		if (preview != null) {
			startCameraPreview2();
		}
		ZangiWrapper.startVideo();
		return 0;
	}

	/**
	 * Shows the camera in a preview set after the producer started; before that, startCallback
	 * does it.
	 */
	public synchronized void startPreview() {
		if (started && preview != null) {
			startCameraPreview2();
		}
	}

	public int getBitrate() {
		return ZangiWrapper.getVideoBitrate();
	}

	public int getFrameRate() {
		return frameRate;
	}

	/**
	 * Does nothing without a camera or host. If setting parameters throws, the error is logged and
	 * the display orientation, buffers and preview start still run, with the size fields left at
	 * their old values.
	 */
	synchronized void startCameraPreview2() {
		Logger.info(TAG, "PING-PONG startCameraPreview()");
		Camera camera = CameraController.getCamera();
		if (camera != null && this.producerHost != null) {
			Logger.info(TAG, "PING-PONG startCameraPreview() camera != null && mProducer != null");   
			try {
				Camera.Parameters params = camera.getParameters();

				if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
				params.setPreviewFormat(ImageFormat.NV21);
				Size size = chooseBestPreviewSize(camera);
				Logger.info(TAG, String.format("setPreviewSize [%d x %d ]", size.width, size.height));
				params.setPreviewSize(size.width, size.height);
				params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				int min = params.getMinExposureCompensation();
				int max = params.getMaxExposureCompensation();
				int cur = params.getExposureCompensation();
				// The exposure step is changed only when the camera reports a nonzero range.
				if (min != 0 && max != 0) {
					if (cur != 0 || max > 1) {
						params.setExposureCompensation(1);
					}
				}
				params.setZoom(0);
				if (CameraVideoProducer.useCallbackBuffers) {
					// NV21 frame size: 12 bits per pixel
					int bufferSize = size.width * size.height * 3 >> 1;
					if (frameBuffers == null || frameBufferSize < bufferSize) {
						frameBufferSize = bufferSize;
						frameBuffers = new byte[][] { new byte[frameBufferSize], new byte[frameBufferSize], new byte[frameBufferSize] };
					}
				}
				// The native session is given the chosen size before the camera parameters are
				// applied.
				ZangiWrapper.initVideoSession(size.width, size.height);
				camera.setParameters(params);
				previewWidth = size.width;
				previewHeight = size.height;
			} catch (Exception ex) {
				Logger.error(TAG, ex.toString());
			}
			int displayRotation = getDisplayOrientation(false);
			Logger.info(TAG, String.format("setDisplayOrientation [%d] ", displayRotation));
			CameraController.setDisplayOrientation(camera, displayRotation);
			// Buffers are queued only while CameraController's paused flag is clear, and the flag
			// is then set, so a later call that finds it set skips this step.
			if (!CameraController.isPaused() && CameraVideoProducer.useCallbackBuffers) {
				Logger.info(TAG, "addCallbackBuffer ");
				for (int i = 0; i < 3; ++i) {
					CameraController.addCallbackBuffer(camera, frameBuffers[i]);
				}
				CameraController.setPaused(true);
			}

			camera.startPreview();
		}
	}

	/**
	 * Returns -1 if not started. Stops the texture loop first, then wakes queue waiters, then
	 * releases the camera and its thread before stopping native video.
	 */
	public synchronized int stopCallback() {
		if (!started)
			return -1;
		Logger.info(TAG, "stopCallback");
		if (fakePreview != null) {
			fakePreview.stopPreview();
			fakePreview = null;
		}
		started = false;
		synchronized (frameQueue) {
			frameQueue.clear();
			frameQueue.notifyAll();
		}
		CameraController.releaseCamera2();
		CameraController.quitCameraThread();
		ZangiWrapper.stopVideo();
		return 0;
	}

	/**
	 * Does nothing unless the producer is initialized, started and not paused. Otherwise it
	 * reopens the camera facing the given side and sets up its preview again, logging any failure.
	 */
	public void applyPauseState(boolean front) {
		if (!initialized || !started || paused) {
			return;
		}
		if (producerHost != null) {
			CameraController.reopenCamera(front);
			try {
				startCameraPreview2();
			} catch (Exception ex) {
				Logger.error(TAG, ex.toString());
			}
		}
	}
}
