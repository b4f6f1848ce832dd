package com.evbezo.trek.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in phone: its camera's capture session (Robolectric's, registered in
 * robolectric.properties) keeps the still captures it is asked for, so a test can see the shutter
 * reach the camera. Robolectric's images carry no pixel data, so no JPEG comes back.
 */
@Implements(CameraCaptureSessionImpl.class)
public class PhoneCamera extends ShadowCameraCaptureSessionImpl {
    public static final List<CaptureRequest> CAPTURES = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        CAPTURES.add(request);
        return 1;
    }
}
