/*
 * Robolectric test that drives the app through the Phone helper from the device list to the
 * capture screen. It checks that a shutter press saves one decodable JPEG, then that a refused
 * camera permission returns to the run screen. It reads the fragment's private captureSession and
 * REQUEST_CAMERA_PERMISSION through ReflectionHelpers, so renaming those fields breaks it.
 */
package com.evbezo.trek;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.evbezo.trek.activities.CaptureActivity;
import com.evbezo.trek.activities.RunShotActivity;
import com.evbezo.trek.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the run screen's camera button opens the back camera's preview; the shutter saves a JPEG. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * JUnit builds a new instance, and so a new Phone, for each test method.
     */
    private final Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void cameraButtonOpensTheBackCameraAndTheShutterSavesAJpeg() throws Exception {
        phone.launch();
        phone.tapRow("Demo Trek", false);
        phone.tap(R.id.btn_tutorial);
        phone.tap(R.id.btn_advanced);
        // Sending the advanced program leads to the run screen, which holds btn_camera.
        phone.tap(R.id.btn_send);
        phone.tap(R.id.btn_camera);
        assertTrue(phone.top() instanceof CaptureActivity);

        // The shutter does nothing until the camera's preview session is up.
        Fragment fragment = ((AppCompatActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.container);
        phone.waitUntil(() -> ReflectionHelpers.getField(fragment, "captureSession") != null);
        phone.tap(R.id.picture);
        File pictures = phone.top().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The file exists as soon as the stream opens, so the wait also requires bytes in it.
        phone.waitUntil(() -> pictures.listFiles().length > 0 && pictures.listFiles()[0].length() > 0);
        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        // A JPEG file starts with the start-of-image marker FF D8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertNotNull(ImageIO.read(saved[0]));

        // The camera permission refused: back to the run screen, not asked again.
        phone.back();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        phone.tap(R.id.btn_camera);
        Fragment asking = ((AppCompatActivity) phone.top()).getSupportFragmentManager().findFragmentById(R.id.container);
        // The denial is delivered by calling the callback directly, with the request code read
        // from the fragment.
        asking.onRequestPermissionsResult(ReflectionHelpers.getStaticField(asking.getClass(), "REQUEST_CAMERA_PERMISSION"),
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // finish() in the fragment's denial branch closes the capture screen.
        assertTrue(phone.step() instanceof RunShotActivity);
    }
}
