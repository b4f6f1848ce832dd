package com.evbezo.trek.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evbezo.trek.ble.BleService;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's own part of the app's start, under Robolectric (the Android host here).
 * It does what Android does for a user and Robolectric does not: Bluetooth on, the location and
 * camera permissions granted, one back-facing camera, BleService created, started and handed out
 * by bindService, the manifest's launcher activity opened, and every screen the app starts opened
 * in turn, with the one below paused and stopped, finished screens closed and CLEAR_TOP honoured;
 * a TextureView on screen gets its surface, as from the display. It also taps, types and reads
 * the screens as a user would.
 */
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<BleService> service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private long clock = System.currentTimeMillis();

    public Phone() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Its camera: one back-facing camera (PhoneCamera takes the pictures).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        try {
            if (cameras.getCameraIdList().length == 0) { // a restarted app finds it already there
                CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
                shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
                shadowOf(cameras).addCamera("0", back);
            }
        } catch (CameraAccessException ex) {
            throw new IllegalStateException(ex);
        }
        service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.get().onBind(null));
    }

    public BleService service() {
        return service.get();
    }

    /** Opens the launcher activity, as the home screen does. */
    public Activity launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return step();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs what is due on the main thread and opens or closes the screens the app asked for. */
    public Activity step() {
        // At most 20 starts or finishes are handled per call, and any more wait for the next step;
        // Android has no such limit.
        for (int round = 0; round < 20; round++) {
            // The phone's clock follows the real one, so the app's timers run as they would.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            showSurfaces(top().getWindow().getDecorView());
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else if (stack.size() > 1 && top().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                finished.pause();
                stack.get(stack.size() - 1).restart().resume();
                // As on a phone, the screen below gets its due calls (its service bound) before the finished one stops.
                shadowOf(Looper.getMainLooper()).idle();
                finished.stop().destroy();
            } else {
                break;
            }
        }
        return top();
    }

    /** As the display does, hands each TextureView on screen its surface once, and tells its listener. */
    private static void showSurfaces(View view) {
        if (view instanceof TextureView && view.isShown() && !((TextureView) view).isAvailable()) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            if (texture.getSurfaceTextureListener() != null) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void open(Intent intent) {
        // Android would resolve an intent without a component to a matching activity; this stub
        // drops it.
        if (intent.getComponent() == null) { // the system's own screen, such as the permission request: the test answers it
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        ActivityController<? extends Activity> current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Only FLAG_ACTIVITY_CLEAR_TOP is honoured. Android also applies other launch flags such
        // as FLAG_ACTIVITY_SINGLE_TOP and FLAG_ACTIVITY_NEW_TASK, which this stub ignores.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == type) {
                    current.pause();
                    List<ActivityController<? extends Activity>> above = new ArrayList<>(stack.subList(i + 1, stack.size()));
                    stack.subList(i + 1, stack.size()).clear();
                    stack.get(i).newIntent(intent).restart().resume();
                    shadowOf(Looper.getMainLooper()).idle();
                    for (int j = above.size() - 1; j >= 0; j--) {
                        above.get(j).stop().destroy();
                    }
                    return;
                }
            }
        }
        if (current != null) {
            current.pause();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        if (current != null) {
            current.stop();
        }
    }

    /** Waits, as a user does, until the app shows what is asked for (10 s at most). */
    public Activity waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return top();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out on " + top().getClass().getSimpleName() + ": " + screen());
            }
            pause(10);
        }
    }

    /** The newest open screen of a kind, on top or under others, or null. */
    public <T extends Activity> T opened(Class<T> screen) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (screen.isInstance(stack.get(i).get())) {
                return screen.cast(stack.get(i).get());
            }
        }
        return null;
    }

    public Activity waitFor(Class<? extends Activity> screen) {
        return waitUntil(() -> screen.isInstance(top()));
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public View view(int id) {
        View view = top().findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + id + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public Activity tap(int id) {
        view(id).performClick();
        return step();
    }

    /** Types the text into a field and ends with the keyboard's Done, as typing on a phone does. */
    public Activity type(int id, String text) {
        ((TextView) view(id)).setText(text);
        ((TextView) view(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        return step();
    }

    /** Touches the screen's dial on its ring at an angle, clockwise from the top, and lets go. */
    public Activity dial(double degrees) {
        View dial = find(top().getWindow().getDecorView(), view -> view instanceof CircularSeekBar);
        if (dial == null) {
            throw new AssertionError("No dial on screen: " + screen());
        }
        double radius = Math.min(dial.getWidth(), dial.getHeight()) / 2.0;
        // Whole pixels, so that a quarter turn lands on its axis.
        float x = (float) (dial.getWidth() / 2.0 + Math.round(radius * Math.sin(Math.toRadians(degrees))));
        float y = (float) (dial.getHeight() / 2.0 - Math.round(radius * Math.cos(Math.toRadians(degrees))));
        long now = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return step();
    }

    /** Taps the tab (or other clickable part) that shows the text. */
    public Activity tab(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" to tap on screen: " + screen());
        }
        view.performClick();
        return step();
    }

    /** Taps (or, long, presses) the row of a list that shows the text. */
    public Activity tapRow(String text, boolean longPress) {
        View row = find(top().getWindow().getDecorView(), text);
        if (row == null) {
            throw new AssertionError("No \"" + text + "\" on screen: " + screen());
        }
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
        return step();
    }

    /** Answers the dialog on screen with its positive (true) or negative button. */
    public Activity answer(boolean positive) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        return step();
    }

    public Activity back() {
        top().onBackPressed();
        return step();
    }

    private static View find(View view, String text) {
        return find(view, shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText()));
    }

    private static View find(View view, Predicate<View> wanted) {
        if (view.isShown() && wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen on top shows: every visible text, with its view's id, then an open dialog. */
    public String screen() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        describe(top().getWindow().getDecorView(), out);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            out.append("  ").append(shadowOf(dialog).getMessage()).append('\n');
            for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(button) != null && dialog.getButton(button).isShown()) {
                    out.append("  [").append(button == AlertDialog.BUTTON_POSITIVE ? "yes" : "no").append("] ")
                            .append(dialog.getButton(button).getText()).append('\n');
                }
            }
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : "[" + app.getResources().getResourceEntryName(view.getId()) + "] ";
            out.append("  ").append(id).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Ends the app's process, as the system does: the screens get no further call; the service is destroyed. */
    public void close() {
        service.destroy();
    }
}
