/*
 * Runs each job from the app's start under Robolectric. The test plays the host's part only: it
 * registers an external camera with the camera shadows, grants CAMERA, and stands in for the
 * display by giving the panel's TextureView a SurfaceTexture and calling its listener.
 */
package com.fenrirel.selfieworld8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;

/**
 * Drives the app's start screen under Robolectric, with each test setting up its camera, saved
 * choice and permission before start() creates the activity, because onCreate already checks
 * whether a camera choice is needed. The helpers find views by position: the content FrameLayout
 * holds the root layout first and, while the preview is open, the camera panel second. The root in
 * turn holds the preview area, the status line and the button row, in that order. click and draw
 * idle the main looper, so posted work has run before the test asserts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can drive pause, resume and destroy after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Registers an external camera "1" offering the given sizes. */
    private static void connect(Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // The external lens facing is what the picker lists as a USB webcam, as the first test
        // checks.
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_EXTERNAL);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // The photo test offers three sizes here to check which one the photo uses.
        for (Size size : sizes) map.addOutputSize(size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
    }

    private static void save() {
        // commit() writes synchronously, so the id is stored before start() builds the activity;
        // the file and key names match those the first test reads back.
        RuntimeEnvironment.getApplication().getSharedPreferences("booth-settings", Context.MODE_PRIVATE)
                .edit().putString("usb-camera-id", "1").commit();
    }

    private static void saveAndGrant() {
        save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void start() {
        // setup() runs create, start and resume, so on return any picker from onCreate is already
        // showing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private FrameLayout content() { return activity.findViewById(android.R.id.content); }
    private LinearLayout root() { return (LinearLayout) content().getChildAt(0); }
    private ImageView area() { return (ImageView) root().getChildAt(0); }
    private String status() { return ((TextView) root().getChildAt(1)).getText().toString(); }
    /**
     * Returns null while content holds only the root, which is how tests check that the preview
     * closed.
     */
    private FrameLayout panel() { return content().getChildCount() > 1 ? (FrameLayout) content().getChildAt(1) : null; }

    private void click(String label) {
        LinearLayout row = (LinearLayout) root().getChildAt(2);
        for (int i = 0; i < row.getChildCount(); i++) {
            Button button = (Button) row.getChildAt(i);
            if (label.contentEquals(button.getText())) button.performClick();
        }
        // Runs tasks that are due now, such as the zero-delay "3" from Take photo, but not later
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the display: the panel's texture becomes available, then draws a frame. */
    private void draw() {
        TextureView texture = (TextureView) panel().getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Passes the area's size, which open also gave the panel.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, area().getWidth(), area().getHeight());
        // Idling here lets work posted on availability run before the first frame arrives.
        shadowOf(Looper.getMainLooper()).idle();
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
    }

    @Test
    public void pickerAtStartListsCameraAndSavesPick() {
        connect(new Size(640, 480));
        start();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertEquals("Select USB webcam", shadowOf(picker).getTitle());
        assertEquals("USB webcam (camera 1)", shadowOf(picker).getItems()[0]);
        shadowOf(picker).clickOnItem(0);
        assertEquals("1", activity.getSharedPreferences("booth-settings", Context.MODE_PRIVATE).getString("usb-camera-id", ""));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openPlacesPanelOverAreaAndReportsReady() {
        connect(new Size(640, 480));
        saveAndGrant();
        start();
        // The saved id names a connected camera and CAMERA is granted, so no dialog is expected.
        assertNull("saved camera connected: no picker", ShadowAlertDialog.getLatestAlertDialog());
        click("Open camera");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel().getLayoutParams();
        assertEquals(area().getWidth(), params.width);
        assertEquals(area().getHeight(), params.height);
        assertEquals(area().getTop(), params.topMargin);
        draw();
        assertEquals("Camera ready. Tap Take photo.", status());
        float[] values = new float[9];
        ((TextureView) panel().getChildAt(0)).getTransform(null).getValues(values);
        // values[0] is the matrix's X scale; a negative value means the preview is flipped left to
        // right.
        assertTrue("mirrored", values[0] < 0);
    }

    @Test
    public void takePhotoCountsDownThenShowsPhotoAtPickedSize() {
        connect(new Size(1280, 720), new Size(800, 600), new Size(640, 360));
        saveAndGrant();
        start();
        click("Open camera");
        draw();
        click("Take photo");
        TextView count = (TextView) panel().getChildAt(1);
        // Take photo posts "3", "2" and "1" at 0, 1000 and 2000 ms and the snap at 3000 ms;
        // click's idle ran only the 0 ms post.
        assertEquals("3", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 3000 ms the snap runs, the photo comes back through report, and the panel is gone.
        assertNull("preview closed", panel());
        Bitmap photo = ((BitmapDrawable) area().getDrawable()).getBitmap();
        // Of 1280x720, 800x600 and 640x360, the photo is expected at 800x600.
        assertEquals(800, photo.getWidth());
        assertEquals(600, photo.getHeight());
    }

    @Test
    public void layoutChangeMovesPanel() {
        connect(new Size(640, 480));
        saveAndGrant();
        start();
        click("Open camera");
        // The listener gets left 10, top 20, width 210 - 10 = 200 and height 170 - 20 = 150, and
        // passes them to position.
        area().layout(10, 20, 210, 170);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(200, params.width);
        assertEquals(150, params.height);
    }

    @Test
    public void pauseClosesPreviewAndDestroyClosesPicker() {
        connect(new Size(640, 480));
        saveAndGrant();
        start();
        click("Open camera");
        draw();
        // onPause calls camera.pause, which is expected to remove the panel and report the paused
        // message.
        controller.pause();
        assertNull(panel());
        assertEquals("Camera paused. Open the camera again when you\u2019re ready.", status());
        controller.resume();
        click("Select camera");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        // onDestroy calls camera.release; the picker opened after resume must be dismissed by it.
        controller.pause().stop().destroy();
        assertFalse(picker.isShowing());
    }

    @Test
    public void openWithoutCameraShowsErrorAndScanAgain() {
        start();
        // With no camera registered, onCreate shows the picker, which is dismissed so that the
        // dialog opened by Open camera can be told apart.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click("Open camera");
        assertEquals("Select a connected USB webcam first, then tap Open camera again.", status());
        assertNull(panel());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertEquals("Connect a compatible USB webcam, then scan again.", shadowOf(picker).getMessage());
        assertEquals("Scan again", picker.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void openWithoutPermissionShowsErrorAndAsks() {
        connect(new Size(640, 480));
        save();
        start();
        click("Open camera");
        assertEquals("Allow the camera permission, then tap Open camera again.", status());
        assertNull(panel());
        // Without CAMERA granted, opening both reports an error and asks for the permission.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void photoBeforeReadyAndNoFrameShowErrors() {
        connect(new Size(640, 480));
        saveAndGrant();
        start();
        click("Open camera");
        click("Take photo");
        // No frame is drawn, so the snap at 3 s meets a preview that never reported ready; the
        // error path in report also clears the pending countdown posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Wait for the USB webcam preview before taking the photo.", status());
        assertNull(panel());
        click("Open camera");
        // Opened again without drawing, the test allows 10 s of looper time for the not-started
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("The USB webcam did not start. Reconnect it and try again.", status());
        assertNull(panel());
    }
}
