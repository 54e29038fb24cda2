/*
 * TextureView that listens to its own surface texture and drives the shared camera for a
 * CameraVideoProducer held weakly. When the surface appears it stops the producer's fake preview,
 * opens the camera through CameraController with the producer's rate, size and callback, starts
 * preview and calls prevAvail. A size change restarts preview only while a camera is open. On
 * destruction a started producer gets a new FakePreviewTexture, and with no producer set by the
 * first constructor or setMyProducer the surface callbacks do nothing.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zalrebex.zangi.core.utils.Logger;

import java.lang.ref.WeakReference;

final public class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener{

    private static final String TAG = MyProxyVideoProducerPreview.class.getCanonicalName();
    /**
     * Must be set before the surface appears; it is called without a null check, and a
     * NullPointerException there is only logged after the camera has started.
     */
    public PreviewReadyListener prevAvail;
    /**
     * Weak, so this view does not keep the producer alive; a collected producer is handled as if
     * none were set.
     */
    private WeakReference<CameraVideoProducer> myProducer;
    public MyProxyVideoProducerPreview(CameraVideoProducer producer, Context context) {
        super(context);
        myProducer = new WeakReference<CameraVideoProducer>(producer);
        setSurfaceTextureListener(this);
    }

    public MyProxyVideoProducerPreview(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        final CameraVideoProducer currentAppProxyVideoProducer = myProducer != null ? myProducer.get() : null;
        Logger.debug(TAG, "PING-PONG surfaceCreated()");
        if (currentAppProxyVideoProducer == null) {
            Logger.debug(TAG, "PING-PONG surfaceCreated() currentAppProxyVideoProducer == null");
            return;
        }
        try {
            // The fake preview is stopped and cleared before the real texture takes the camera.
            if (currentAppProxyVideoProducer.fakePreview != null) {
                currentAppProxyVideoProducer.fakePreview.stopPreview();
                currentAppProxyVideoProducer.fakePreview = null;
            }
            // Blocks until the camera has been opened on CameraController's handler thread.
            CameraController.openCameraInThread(currentAppProxyVideoProducer.frameRate, currentAppProxyVideoProducer.previewWidth, currentAppProxyVideoProducer.previewHeight, surfaceTexture, currentAppProxyVideoProducer.previewCallback);
            currentAppProxyVideoProducer.startCameraPreview2();
            configureTransform(width, height);
            prevAvail.onPreviewReady();
        }
        catch (Exception exception) {
            Logger.error(TAG, exception.toString());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug(TAG, "Surface Changed Callback");
        Logger.info(TAG, "PING-PONG surfaceChanged()");
        final CameraVideoProducer currentAppProxyVideoProducer = myProducer != null ? myProducer.get() : null;
        if (currentAppProxyVideoProducer == null) {
            Logger.debug(TAG, "PING-PONG surfaceChanged() currentAppProxyVideoProducer");
            return;
        }
        try {
            Camera tops = CameraController.getCamera();
            Logger.info(TAG, "PING-PONG surfaceChanged() getCamera()");
            if (tops != null) {
                Logger.info(TAG, "PING-PONG surfaceChanged() getCamera() camera != null");
                currentAppProxyVideoProducer.startCameraPreview2();
                configureTransform(width, height);
                Logger.info(TAG, "PING-PONG surfaceChanged() getCamera() startCameraPreview");
            }
        }
        catch (Exception exception) {
            Logger.error(TAG, exception.toString());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.info(TAG, "Destroy Preview");
        Logger.info(TAG, "PING-PONG surfaceDestroyed()");
        final CameraVideoProducer currentAppProxyVideoProducer = myProducer != null ? myProducer.get() : null;
        if (currentAppProxyVideoProducer != null && currentAppProxyVideoProducer.started) {
            currentAppProxyVideoProducer.fakePreview = new CameraVideoProducer.FakePreviewTexture(currentAppProxyVideoProducer);
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setMyProducer(CameraVideoProducer myProducer) {
        this.myProducer = new WeakReference<CameraVideoProducer>(myProducer);
    }

    void configureTransform(int viewWidth, int viewHeight) {
    }
}
