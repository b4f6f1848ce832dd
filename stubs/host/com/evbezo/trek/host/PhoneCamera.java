package com.evbezo.trek.host;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in phone: its camera's capture session (Robolectric's, registered in
 * robolectric.properties). A still capture is answered as a camera does: for each ImageReader the
 * request targets, the frame the camera sees is encoded as a JPEG of the reader's size and posted
 * to the reader, whose listener then acquires it (PhoneCameraImage hands out its bytes).
 */
@Implements(CameraCaptureSessionImpl.class)
public class PhoneCamera extends ShadowCameraCaptureSessionImpl {

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        for (Surface target : request.getTargets()) {
            if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "this$0"), "imageReader");
                PhoneCameraImage.post(reader, jpeg(reader.getWidth(), reader.getHeight()));
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
        }
        return 1;
    }

    /** What the camera sees now: a gradient whose blue follows the clock, as a JPEG. */
    private static byte[] jpeg(int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int blue = (int) (System.currentTimeMillis() / 100 % 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | blue);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame, "jpg", out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }
}
