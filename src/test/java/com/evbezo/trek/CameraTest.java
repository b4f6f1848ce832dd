package com.evbezo.trek;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;

import com.evbezo.trek.activities.CaptureActivity;
import com.evbezo.trek.host.Phone;
import com.evbezo.trek.host.PhoneCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the run screen's camera button opens the back camera's preview; the shutter takes a picture. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void cameraButtonOpensTheBackCameraPreviewAndTheShutterTakesAPicture() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);

        phone.launch();
        phone.tapRow("Demo Trek", false);
        phone.tap(R.id.btn_tutorial);
        phone.tap(R.id.btn_advanced);
        phone.tap(R.id.btn_send);
        phone.tap(R.id.btn_camera);
        assertTrue(phone.top() instanceof CaptureActivity);

        // The display hands the preview its surface.
        TextureView texture = (TextureView) phone.view(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        Fragment fragment = ((AppCompatActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.container);
        phone.waitUntil(() -> ReflectionHelpers.getField(fragment, "captureSession") != null);

        // Robolectric's ImageReader hands out images without planes, so no JPEG bytes reach the
        // saving code here: the shutter's capture request is as far as this job gets.
        int before = PhoneCamera.CAPTURES.size();
        phone.tap(R.id.picture);
        phone.waitUntil(() -> PhoneCamera.CAPTURES.size() == before + 1);
    }
}
