/*
 * Shows the first back-facing camera's preview on a TextureView and saves a JPEG to the app's
 * external pictures directory on each shutter press. onResume starts a background HandlerThread
 * that receives every camera callback, then opens the camera at once or once the texture becomes
 * available. openCamera checks the camera permission, sizes an ImageReader to the largest JPEG
 * output and opens the device. stateCallback starts a capture session that feeds both the preview
 * surface and the reader; the shutter sends a still request to the reader, and
 * imageAvailableListener writes the bytes to a file. onPause closes the session, device, reader
 * and surface before stopping the thread, and later callbacks read the null fields as a closed
 * camera.
 */
package com.evbezo.trek.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.evbezo.trek.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 *
 * Camera screen: shows the back camera's preview and saves a JPEG when the shutter button is pressed.
 */
public class Camera2BasicFragment extends Fragment {
    private static final String TAG = Camera2BasicFragment.class.getSimpleName();
    /**
     * Ties the permission result back to the request made in openCamera.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private TextureView textureView;
    /**
     * cameraDevice and captureSession are set only once the camera opens and the session is
     * configured. takePicture does nothing while either is null.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Created in openCamera before the device opens and closed in closeCamera. onOpened uses its
     * null state to detect a pause that happened during opening.
     */
    private ImageReader imageReader;
    private Surface previewSurface;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private void LogMessage(String message) {
        Log.d(TAG, "=>" + message);
    }

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera2_basic, container, false);
        textureView = view.findViewById(R.id.texture);
        // Taps before the capture session exists return without effect.
        view.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread and handler must exist before openCamera, because the reader and camera
        // callbacks are posted to backgroundHandler.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // When the texture is already available on resume, no availability callback will come, so
        // the camera opens at once; otherwise the listener opens it.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Camera objects are closed while the background thread still runs, and only then is the
        // thread stopped.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Granted with the texture ready opens now. Granted without it leaves opening to the
        // texture listener set in onResume. A result with no entries, as when the request is
        // cancelled, does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && textureView.isAvailable()) {
            openCamera();
        } else if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // No camera without the permission: back to the run screen rather than ask again on every resume
            getActivity().finish();
        }
    }

    /**
     * Only availability matters. Returning true from onSurfaceTextureDestroyed lets the
     * TextureView release the SurfaceTexture itself.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private void openCamera() {
        // Without the permission it asks and returns, and onRequestPermissionsResult opens the
        // camera on a grant.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras that report no facing are skipped, along with all but back-facing ones.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                Size size = largestJpegSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
                // The reader may hold up to two JPEG images at once; each is closed as soon as its
                // bytes are copied.
                imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
                // Only the first back-facing camera is used. The device arrives in stateCallback
                // on the background thread.
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
                return;
            }
            LogMessage("No back-facing camera.");
        } catch (CameraAccessException | SecurityException ex) {
            Log.e(TAG, "Could not open the camera.", ex);
        }
    }

    // The largest JPEG size the camera offers, or VGA when it lists none.
    private static Size largestJpegSize(StreamConfigurationMap map) {
        // A null map or an empty size list falls back to 640x480.
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null || sizes.length == 0) {
            return new Size(640, 480);
        }
        return Collections.max(Arrays.asList(sizes), new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // Compares sizes by pixel area in long arithmetic so the subtraction cannot
                // overflow. For example, 4032x3024 (12192768) against 1920x1080 (2073600) gives a
                // positive sign and the first wins.
                return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
            }
        });
    }

    private void closeCamera() {
        // Each object is nulled after closing, so a second call does nothing and callbacks that
        // check these fields see the camera as closed.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            if (imageReader == null) { // the screen paused while the camera was opening
                camera.close();
                return;
            }
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Clearing the device makes takePicture return early; captureSession is left for
            // closeCamera.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            LogMessage("Camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    private void startPreview() {
        try {
            // Kept in a field so closeCamera can release it.
            previewSurface = new Surface(textureView.getSurfaceTexture());
            final CaptureRequest.Builder previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(previewSurface);
            // The reader's surface is configured into the session too, so still captures go
            // through it without a new session.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The camera may have been closed while the session was configuring,
                            // in which case the session is not kept.
                            if (cameraDevice == null) {
                                return;
                            }
                            // Setting captureSession is what lets the shutter work.
                            captureSession = session;
                            try {
                                // The repeating request targets only the preview surface, so the
                                // reader receives nothing until a still request.
                                session.setRepeatingRequest(previewRequest.build(), null, backgroundHandler);
                            } catch (CameraAccessException ex) {
                                Log.e(TAG, "Could not start the preview.", ex);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            LogMessage("Capture session configuration failed.");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(TAG, "Could not create the capture session.", ex);
        }
    }

    private void takePicture() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder stillRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Targets only the reader, so the image goes to imageAvailableListener on the
            // background thread.
            stillRequest.addTarget(imageReader.getSurface());
            captureSession.capture(stillRequest.build(), null, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(TAG, "Could not take the picture.", ex);
        }
    }

    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            // A JPEG image carries its whole compressed file in its single plane, so the buffer's
            // remaining bytes are the file.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // Closing right after the copy frees the reader's slot before the file write.
            image.close();
            // The name is trek_ followed by the current time in milliseconds and .jpg.
            File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "trek_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes the stream even when the write fails; a failure is only
            // logged.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                LogMessage("Saved " + file);
            } catch (IOException ex) {
                Log.e(TAG, "Could not save the picture.", ex);
            }
        }
    };
}
