/*
 * Keeps one process-wide Android Camera in static state and opens it on a dedicated high-priority
 * HandlerThread. openCameraInThread creates that thread if needed and calls openCameraOnHandler.
 * That method releases any current camera, posts the open to the handler and blocks on cameraLock
 * until the handler notifies. Then, on the caller's thread, it stores fps, size, texture and
 * callback, applies NV21 preview parameters, binds the texture and installs the preview callback.
 * Buffered callbacks and display orientation go through Method objects looked up once at class
 * load, falling back to setPreviewCallback or doing nothing when absent, and reopenCamera reuses
 * the stored settings to switch cameras.
 */
package com.zalrebex.zangi.core.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraController {

    private final static String TAG = "CameraController";

    /**
     * Monitor used only to hand the open from the handler thread back to the caller waiting in
     * openCameraOnHandler.
     */
    private final static Object cameraLock;

    /**
     * The single shared camera: set by the posted open, cleared by releaseCamera2, and null
     * whenever nothing is open.
     */
    private static Camera camera = null;
    /**
     * Defaults until openCameraOnHandler overwrites them; reopenCamera passes the last stored
     * values back in.
     */
    private static int previewFps = 15;
    private static int previewWidth = 352;
    private static int previewHeight = 288;
    private static SurfaceTexture previewTexture = null;
    private static Camera.PreviewCallback previewCallback = null;
    private static boolean paused = false;
    /**
     * Picks openFrontCamera over Camera.open; read when the posted open runs, so a change affects
     * only the next open.
     */
    private static boolean useFrontCamera;

    /**
     * Each stays null when the SDK check fails or the lookup throws, and callers branch on that
     * null.
     */
    private static Method addCallbackBufferMethod = null;
    private static Method setPreviewCallbackWithBufferMethod = null;
    private static Method setDisplayOrientationMethod = null;

    /**
     * Created on first use by openCameraInThread and dropped by quitCameraThread, so the next open
     * builds a fresh thread.
     */
    private static CameraThread cameraThread = null;

    static {
        cameraLock = new Object();
        // Read once at class load from the configuration service, with true passed as the default.
        useFrontCamera = ZangiEngine.getInstance().getConfigurationService().getBoolean("GENERAL_USE_FFC.com.beint.zangi.core.c.b", true);
        // Each lookup is gated on an API level; a failed lookup is only logged and leaves its
        // field null.
        if (DeviceManager.INSTANCE.getSDKVersion() >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                addCallbackBufferMethod = Camera.class.getMethod("addCallbackBuffer", byte[].class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
        if (DeviceManager.INSTANCE.getSDKVersion() >= Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                setPreviewCallbackWithBufferMethod = Camera.class.getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
        if (DeviceManager.INSTANCE.getSDKVersion() >= Build.VERSION_CODES.FROYO) {
            try {
                setDisplayOrientationMethod = Camera.class.getMethod("setDisplayOrientation", int.class);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }
    /**
     * Invokes without a null check: if the lookup failed, the NullPointerException is caught and
     * logged, so callers test supportsCallbackBuffer first.
     */
    public static void addCallbackBuffer(Camera _camera, byte[] buffer) {
        try {
            addCallbackBufferMethod.invoke(_camera, buffer);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    private static void clearCameraCallback() {
        clearPreviewCallback(camera);
    }

    /**
     * Detaches the callback with the same API applyPreviewCallback would have used, the buffered
     * variant when it was found.
     */
    private static void clearPreviewCallback(Camera _camera) {
        if (_camera != null) {
            if (setPreviewCallbackWithBufferMethod != null) {
                try {
                    // The cast makes null the single argument instead of a null varargs array.
                    setPreviewCallbackWithBufferMethod.invoke(_camera, (Object) null);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                _camera.setPreviewCallback(null);
            }
        }
    }

    public static Camera getCamera() {
        return camera;
    }

    /**
     * Starts from the camera's current parameters, so camera must be open or getParameters throws.
     * The size is set only on an exact match: 352x288 applies only if that pair is in the
     * supported list, otherwise the driver's size stays.
     */
    private static Camera.Parameters buildParameters() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == previewWidth && size.height == previewHeight) {
                parameters.setPreviewSize(previewWidth, previewHeight);
                break;
            }
        }
        boolean found = false;
        List<int[]> rates = parameters.getSupportedPreviewFpsRange();
        // Ranges are frames per second times 1000, so {24000, 24000} is a fixed 24 fps; when no
        // such range exists the recording hint is set instead.
        for (int[] i : rates) {
            if (i[0] == 24000 && i[0] == i[1]) {
                found = true;
                parameters.setPreviewFpsRange(24000, 24000);
            }
        }
        if (!found) {
            parameters.setRecordingHint(true);
        }
        return parameters;
    }

    /**
     * Applies the callback to whatever camera is currently shared; does nothing when none is open.
     */
    public static void initializeCallbacks2( Camera.PreviewCallback callback) {
        Logger.info(TAG, "PING-PONG initializeCallbacks()" );
        applyPreviewCallback(callback, camera);
    }

    private static void applyPreviewCallback(Camera.PreviewCallback callback, Camera camera1) {
        Logger.info(TAG, "PING-PONG initializeCallbacks()" );
        if (camera1 != null) {
            Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null" );
            if (setPreviewCallbackWithBufferMethod != null) {
                try {
                    
                    Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallbackWithBufferMethod != null" );
                    setPreviewCallbackWithBufferMethod.invoke( camera1, callback);
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
            } else {
                
                Logger.info(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallback != null" );
                camera1.setPreviewCallback(callback);
            }
        }
    }

    /**
     * True when the buffered-callback API was found, meaning addCallbackBuffer can feed preview
     * buffers.
     */
    public static boolean supportsCallbackBuffer() {
        return addCallbackBufferMethod != null;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    /**
     * Blocks the caller until the handler has run the open, then returns the shared camera, or
     * null after any failure, each failure path going through releaseCamera2.
     */
    public static Camera openCameraOnHandler(final int fps, final int width, final int height, final SurfaceTexture texture,  final Camera.PreviewCallback callback, Handler handler) {
        Logger.info(TAG, "PING-PONG openCamera2()");
        try {
            // Frees the previous camera first so the device can be opened again.
            if (camera != null) {
                Logger.info(TAG, "PING-PONG openCamera2() release()");
                releaseCamera2();
            }
            Logger.info(TAG, "PING-PONG openCamera() not null");
            // The lock is held from the post to the wait, so the open's notify can't come first.
            synchronized (cameraLock) {
            // The posted Runnable can't enter its own synchronized block until wait() below
            // releases the lock.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (useFrontCamera) {
                            Logger.info(TAG, "PING-PONG camer oldOpenCamera() 3" );
                            camera =  CameraController.openFrontCamera();
                        } else {
                            Logger.info(TAG, "PING-PONG camer oldOpenCamera() 4" );
                            camera = Camera.open();
                        }
                    } catch (Exception e) {
                        // On failure camera stays null, but the notify below still runs so the
                        // caller is not left waiting.
                        CameraController.releaseCamera2();
                        Logger.error(TAG, e.toString());
                    }
                    synchronized (cameraLock) {
                        CameraController.cameraLock.notifyAll();
                    }
                }
            });
                cameraLock.wait();
            }
            // Runs on the caller's thread. If the open failed, camera is null and getParameters
            // throws a NullPointerException, which the outer catch handles, so null is returned.
            try {
                CameraController.previewFps = fps;
                CameraController.previewWidth = width;
                CameraController.previewHeight = height;
                CameraController.previewTexture = texture;
                CameraController.previewCallback = callback;

                Camera.Parameters params = buildParameters();
                // A rejected parameter set is only logged; the texture and callback are still
                // applied.
                try {
                    camera.setParameters(params);
                } catch (Exception e) {
                    Logger.info(TAG, e.toString());
                }
                camera.setPreviewTexture(CameraController.previewTexture);
                CameraController.initializeCallbacks2(previewCallback);
            } catch (IOException e) {
                CameraController.releaseCamera2();
                Logger.error(TAG, e.toString());
            }
            // Cleared even when setup failed and the camera was released.
            paused = false;
        } catch (Exception e) {
            CameraController.releaseCamera2();
            Logger.error(TAG, e.toString());
        }
        return camera;
    }

    /**
     * Opens are serialised on the thread object's monitor, so two callers cannot overlap on the
     * shared cameraLock handoff.
     */
    public static Camera openCameraInThread(final int fps, final int width, final int height, final SurfaceTexture texture,  final Camera.PreviewCallback callback) {
        if (cameraThread == null) {
            cameraThread = new CameraThread();
        }
        synchronized (cameraThread) {
            cameraThread.openCamera2(fps, width, height, texture, callback);
        }
        return camera;
    }

    /**
     * Tries every front-facing camera found, releasing earlier ones, and returns the last one that
     * opened; null when none is front-facing or all fail to open.
     */
    private static Camera openFrontCamera() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Find the total number of cameras available
        int numberOfCameras = Camera.getNumberOfCameras();
        // Find the ID of the front-facing ("selfie") camera
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Attempts to open the front camera
                try {
                    Camera opened = Camera.open(i);
                    // The earlier front camera is released once the next one opens, so at most one
                    // stays open on return.
                    if (cam != null) {
                        cam.release();
                    }
                    cam = opened;
                } catch (RuntimeException e) {
                    Logger.error(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    /**
     * The outer test avoids locking on null; the inner one skips a camera already released while
     * waiting. Preview is stopped and the callback detached before release.
     */
    public static void releaseCamera2() {
        Logger.info(TAG, "releaseCamera()");
        Logger.info(TAG, "PING-PONG releaseCamera()");
        if (camera != null) {
            synchronized (camera) {
                if (camera != null) {
                    Logger.info(TAG, "releaseCamera()");
                    Logger.info(TAG, "PING-PONG releaseCamera() not null");
                    camera.stopPreview();
                    clearCameraCallback();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    public static void setPaused(boolean paused) {
        CameraController.paused = paused;
    }

    /**
     * Does nothing when the camera is null or the API was not found; degrees are passed straight
     * through.
     */
    public static void setDisplayOrientation(final Camera _camera, int degrees) {
        if (_camera == null) {
            return;
        }
        if (setDisplayOrientationMethod != null) {
            try {
                setDisplayOrientationMethod.invoke(_camera, degrees);
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * Quits the looper and clears the field so a later open creates a new thread.
     */
    protected static void quitCameraThread() {
        if (cameraThread == null)
            return;

        synchronized (cameraThread) {
            if (cameraThread != null) {
                cameraThread.quit();
                cameraThread = null;
            }
        }
    }

    /**
     * start() must come before getLooper(), which returns null for a thread not yet started, so
     * the handler always gets a live looper.
     */
    private static class CameraThread extends HandlerThread {
        Handler handler = null;

        CameraThread() {
            super("CameraHandlerThread");
            start();
            setPriority(Thread.MAX_PRIORITY);
            handler = new Handler(getLooper());
        }

        void openCamera2(final int fps, final int width, final int height, final SurfaceTexture texture, final Camera.PreviewCallback callback) {
            CameraController.openCameraOnHandler(fps, width, height, texture, callback, handler);
        }
    }

    /**
     * Acts only while a camera is open: with none, the flag is not stored and null is returned.
     * Example: front camera open, reopenCamera(false) releases it and opens the default camera
     * with the same fps, size, texture and callback.
     */
    public static Camera reopenCamera(boolean frontCameraFlag) {
        if (camera != null) {
            useFrontCamera = frontCameraFlag;
            releaseCamera2();
            openCameraInThread(previewFps, previewWidth, previewHeight, previewTexture, previewCallback);
        }
        return camera;
    }

    /**
     * Only sets the flag; the next open picks the front camera.
     */
    public static void enableFrontCamera() {
        useFrontCamera = true;
    }
}
