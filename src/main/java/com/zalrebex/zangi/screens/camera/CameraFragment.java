/*
 * The preview surface drives the camera's lifetime: surfaceCreated opens the camera and starts
 * frames, and surfaceDestroyed releases it. Each frame is decoded with ZXing. The first hit sets
 * the sending flag, so later frames return at once while one request runs on the app executor. The
 * result comes back through the main handler. Success finishes the activity; failure shows a toast
 * and clears the flag so scanning resumes.
 */
package com.zalrebex.zangi.screens.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.screens.BaseZangiFragment;

import java.io.IOException;

/**
 * Web desk sign-in: shows the camera preview and reads each frame for a QR code. A code found is
 * sent to the server with this account's user name and password, which signs the web desk in, and
 * the screen closes. A code the server refuses shows its reason, and scanning goes on.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    /**
     * Written by the frame callback and by showResult; while it is true, frames are ignored.
     */
    private volatile boolean sending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(requireContext());
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Any failure to open or start the camera releases it and shows the camera error toast
        // instead of a preview.
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
            BaseZangiFragment.showCustomToastRes(requireContext(), R.string.camera_error);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame for a
            // released camera. camera is set to null, so a second call does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (sending || data == null) return;
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        String code = decode(data, size.width, size.height);
        if (code != null) {
            sending = true;
            sendCode(code);
        }
    }

    /** The text of the QR code in an NV21 preview frame, or null when the frame holds none. */
    private String decode(byte[] data, int width, int height) {
        try {
            // Uses the whole frame as the crop; only the first width*height bytes, the NV21
            // luminance plane, are read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset in finally, so the single shared reader starts clean for the next frame
            // whether decoding worked or not.
            reader.reset();
        }
    }

    private void sendCode(String code) {
        // Both credentials are read before the request goes to the executor; either may be null if
        // never stored, and both are passed on as read.
        String username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String password = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        MainApplication.Companion.getExecutor().execute(() -> {
            ServiceResult<String> result;
            try {
                result = HttpServiceImpl.getInstance().scanQrCode(code, username, password, true);
            } catch (IOException e) {
                result = null;
            }
            final ServiceResult<String> answer = result;
            MainApplication.Companion.getMainHandler().post(() -> showResult(answer));
        });
    }

    private void showResult(ServiceResult<String> result) {
        // The request may finish after the fragment is detached; then nothing is shown and sending
        // stays set.
        if (!isAdded()) return;
        if (result != null && result.isOk()) {
            // On success the flag is left set, so no further code is sent while the activity
            // closes.
            requireActivity().finish();
            return;
        }
        // The server's own message comes first; without one, or with no result at all, the generic
        // not-connected toast is shown.
        if (result != null && result.getMessage() != null) {
            BaseZangiFragment.showCustomToastText(requireContext(), result.getMessage());
        } else {
            BaseZangiFragment.showCustomToastRes(requireContext(), R.string.not_connected);
        }
        sending = false;
    }
}
