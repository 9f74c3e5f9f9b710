/*
 * Opens the default camera, registers for its preview frames and starts the preview once the
 * SurfaceView's surface exists. Each frame is decoded as luminance data. The first frame that
 * holds a code ends the activity with RESULT_OK. A missing camera or a failed preview setup ends
 * it with RESULT_CANCELED. onDestroy detaches the callback and releases the camera.
 */
package com.rallalia.mobappcreator.QrScanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Decodes the camera's preview frames with ZXing until a code is read, then returns its text as
 * "data" and its format as "codeType"; without a camera it returns "error_desc".
 */
public class QrScannerActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Null when no camera could be opened; in that case onCreate finishes before any callback is
     * set.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Camera.open() throws RuntimeException when the camera is busy or unavailable, so
            // that case ends in the same error result as a device with zero cameras.
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open() : null;
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("error_desc", "Camera not available"));
            finish();
            return;
        }
        // Frames only arrive after startPreview, which waits for surfaceCreated.
        camera.setPreviewCallback(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Reads the whole frame: the crop starts at (0,0), covers width by height and is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // A new reader for each frame. NotFoundException only means this frame held no code.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("data", result.getText()).putExtra("codeType", result.getBarcodeFormat().toString()));
            finish();
        } catch (NotFoundException e) {
            // No code in this frame: wait for the next one.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview needs a surface to draw on, so it starts here and not in onCreate.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // A preview that fails to attach ends the scan, with the exception's message as the
            // error.
            setResult(RESULT_CANCELED, new Intent().putExtra("error_desc", e.getMessage()));
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the case where onCreate finished early without a camera.
        if (camera != null) {
            // Cleared before release, so no frame reaches a camera that is already released.
            camera.setPreviewCallback(null);
            camera.release();
        }
    }
}
