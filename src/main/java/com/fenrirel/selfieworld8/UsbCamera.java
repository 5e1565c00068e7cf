/*
 * Places a mirrored USB webcam preview in a rounded panel over the activity's content, lets the
 * user pick the camera in a dialog, and turns a preview frame into a JPEG data URL. The picker
 * saves the chosen id in preferences, and open() reads it back. Camera2 opening, session setup and
 * the repeating request run as chained callbacks on the main looper. A generation counter, bumped
 * by every stop(), makes callbacks from an earlier open ignore themselves. Every failure goes
 * through fail(), which tears everything down before reporting an error to the listener.
 */
package com.fenrirel.selfieworld8;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shows a USB webcam preview through Camera2 in a rounded panel and reports its state to a listener. */
final class UsbCamera {
    interface Listener {
        /** kind is ready, photo, or error; data is a JPEG data URL for photo, a short message for error, empty for ready. */
        void report(String kind, String data);
    }

    /**
     * Preference key under which the chosen camera id is stored.
     */
    private static final String CAMERA_ID = "usb-camera-id";

    private final Activity activity;
    private final FrameLayout content;
    private final Listener listener;
    private final CameraManager manager;
    private final SharedPreferences settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by open() for 10 seconds and removed when the first preview frame arrives, so a
     * camera that never streams ends in an error instead of waiting forever.
     */
    private final Runnable timeout = () -> fail("The USB webcam did not start. Reconnect it and try again.");
    /**
     * Incremented by each stop(); callbacks compare it with the value captured at open() and do
     * nothing once it has moved on.
     */
    private int generation;
    private FrameLayout panel;
    private TextureView texture;
    private TextView count;
    private CameraDevice device;
    private CameraCaptureSession session;
    private Surface previewSurface;
    private AlertDialog picker;
    /**
     * Preview buffer size picked by previewSize(); stop() clears it, so in open() it is non-null
     * only when the saved camera was found again.
     */
    private Size size;
    /**
     * Set by the first frame drawn after a session exists; snap() refuses to capture until then.
     */
    private boolean ready;

    UsbCamera(Activity activity, FrameLayout content, Listener listener) {
        this.activity = activity;
        this.content = content;
        this.listener = listener;
        manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        settings = activity.getSharedPreferences("booth-settings", Context.MODE_PRIVATE);
    }

    /** For an external camera, returns 640x480 if offered, else the largest size up to 800x600; null otherwise. */
    private Size previewSize(String id) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
        Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        // Cameras that report neither the external hardware level nor external lens facing are
        // skipped.
        if (!Integer.valueOf(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL).equals(hardwareLevel) &&
                !Integer.valueOf(CameraMetadata.LENS_FACING_EXTERNAL).equals(facing)) return null;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null) return null;
        Size best = null;
        for (Size candidate : sizes) {
            int width = candidate.getWidth(), height = candidate.getHeight();
            // An exact 640x480 wins at once; otherwise, for offered sizes 1280x720, 800x600 and
            // 640x360, the first is over the limit and 800x600 beats 640x360 on area (480000
            // against 230400).
            if (width == 640 && height == 480) return candidate;
            if (width >= 320 && height >= 240 && width <= 800 && height <= 600 &&
                    (best == null || width * height > best.getWidth() * best.getHeight())) best = candidate;
        }
        return best;
    }

    private List<String> available() {
        List<String> ids = new ArrayList<>();
        try {
            // If an exception is thrown, the ids gathered before it are still returned.
            for (String id : manager.getCameraIdList()) if (previewSize(id) != null) ids.add(id);
        } catch (CameraAccessException | IllegalArgumentException | SecurityException ignored) {}
        return ids;
    }

    private String selected() { return settings.getString(CAMERA_ID, ""); }

    /**
     * Shows the picker only when the saved id is not among the currently usable cameras.
     */
    void chooseIfNeeded() {
        if (!available().contains(selected())) choose();
    }

    void choose() {
        // Does nothing while the dialog is already on screen, and otherwise stops any running
        // preview before the list is rebuilt.
        if (picker != null && picker.isShowing()) return;
        stop();
        List<String> ids = available();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("Select USB webcam")
                .setNegativeButton("Close", null);
        if (ids.isEmpty()) {
            builder.setMessage("Connect a compatible USB webcam, then scan again.")
                    .setPositiveButton("Scan again", (dialog, which) -> handler.post(this::choose));
        } else {
            String[] labels = new String[ids.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = "USB webcam (camera " + ids.get(i) + ")";
            // indexOf gives -1 when the saved id is not listed, which leaves no item checked.
            builder.setSingleChoiceItems(labels, ids.indexOf(selected()), (dialog, which) -> {
                // Picking only saves the id and asks for permission if needed; the preview starts
                // on the next open() call.
                settings.edit().putString(CAMERA_ID, ids.get(which)).apply();
                dialog.dismiss();
                if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            });
        }
        picker = builder.create();
        // The window stays unfocusable while it is shown, so its decor view can copy the content's
        // system UI visibility before focus is allowed again.
        picker.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        picker.show();
        picker.getWindow().getDecorView().setSystemUiVisibility(content.getSystemUiVisibility());
        picker.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * A panel exists from open() until the next stop(), so this is also true while the preview is
     * still starting.
     */
    boolean running() { return panel != null; }

    void open(int x, int y, int width, int height) {
        stop();
        String id = selected();
        try { if (!id.isEmpty() && available().contains(id)) size = previewSize(id); }
        catch (CameraAccessException | IllegalArgumentException | SecurityException ignored) {}
        // Reports the error, which also stops everything, and then opens the picker so the user
        // can pick a camera.
        if (size == null) { fail("Select a connected USB webcam first, then tap Open camera again."); choose(); return; }
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("Allow the camera permission, then tap Open camera again.");
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            return;
        }
        // Captured so the texture and camera callbacks below can tell whether stop() has run
        // since.
        final int current = generation;
        panel = new FrameLayout(activity);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xff101f27);
        frame.setCornerRadius(26 * activity.getResources().getDisplayMetrics().density);
        panel.setBackground(frame);
        panel.setClipToOutline(true);
        texture = new TextureView(activity);
        panel.addView(texture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        count = new TextView(activity);
        count.setGravity(Gravity.CENTER);
        count.setTextColor(Color.WHITE);
        count.setTextSize(76);
        count.setShadowLayer(8f, 0, 2, Color.BLACK);
        panel.addView(count, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // Buffer size, Surface and transform must be in place before connect() so the session
            // targets a Surface with the chosen size.
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                if (generation != current) return;
                surface.setDefaultBufferSize(size.getWidth(), size.getHeight());
                previewSurface = new Surface(surface);
                transform(w, h);
                connect(id, current);
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                if (generation == current) transform(w, h);
            }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (generation == current) fail("The USB webcam was interrupted. Open the camera again.");
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Only the first frame after a session is configured counts; later frames return
                // early once ready is set.
                if (generation != current || ready || session == null) return;
                ready = true; handler.removeCallbacks(timeout);
                Log.i("SelfieWorldUsb", "Preview ready for external camera " + id + " at " + size);
                listener.report("ready", "");
            }
        });
        content.addView(panel);
        position(x, y, width, height);
        // The timeout starts only after the permission and size checks pass, so those early
        // failures never leave it pending.
        handler.postDelayed(timeout, 10000);
    }

    void position(int x, int y, int width, int height) {
        // Calls before open() or with a zero size are ignored.
        if (panel == null || width < 1 || height < 1) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x; params.topMargin = y; panel.setLayoutParams(params);
    }

    /**
     * Undoes the TextureView's stretch of the buffer to the view: for a 1000x600 view and a
     * 640x480 buffer, scale is min(1.5625, 1.25) = 1.25, giving x -0.8 and y 1.0, so the image is
     * 800x600, centered and flipped.
     */
    private void transform(int width, int height) {
        if (width < 1 || height < 1) return;
        float scale = Math.min(width / (float) size.getWidth(), height / (float) size.getHeight());
        Matrix matrix = new Matrix();
        // Fit the preview inside the view keeping its aspect ratio, mirrored horizontally.
        matrix.setScale(-scale * size.getWidth() / width, scale * size.getHeight() / height,
                width / 2f, height / 2f);
        texture.setTransform(matrix);
    }

    /**
     * Opens the device, then a session with previewSurface as its only output, then a repeating
     * preview request, with all callbacks on the main handler.
     */
    private void connect(String id, int current) {
        try {
            Log.i("SelfieWorldUsb", "Opening external camera " + id + " at " + size);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice opened) {
                    // A device that opens after a stop() is closed right away so it does not stay
                    // open unused.
                    if (generation != current) { opened.close(); return; }
                    // Stored before the session is set up so that stop() closes the device even if
                    // session setup fails later.
                    device = opened;
                    try { opened.createCaptureSession(Collections.singletonList(previewSurface),
                            new CameraCaptureSession.StateCallback() {
                        public void onConfigured(CameraCaptureSession configured) {
                            if (generation != current) { configured.close(); return; }
                            session = configured;
                            try {
                                CaptureRequest.Builder request = opened.createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW);
                                request.addTarget(previewSurface);
                                // No capture callback is given; readiness is detected from texture
                                // updates instead.
                                configured.setRepeatingRequest(request.build(), null, handler);
                            } catch (CameraAccessException | IllegalStateException ignored) {
                                fail("The USB webcam could not stream. Reconnect it and try again.");
                            }
                        }
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            failed.close();
                            if (generation == current) fail("This USB webcam could not start its preview.");
                        }
                    }, handler); } catch (CameraAccessException | IllegalStateException ignored) {
                        fail("The USB webcam could not start its preview.");
                    }
                }
                public void onDisconnected(CameraDevice disconnected) {
                    // Both device callbacks close the device, but only the current generation
                    // reports an error.
                    disconnected.close(); if (generation == current) fail("USB webcam disconnected. Reconnect it and try again.");
                }
                public void onError(CameraDevice failed, int error) {
                    failed.close(); if (generation == current) fail("The USB webcam could not open. Close any other camera app and try again.");
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException ignored) {
            fail("The USB webcam could not open. Reconnect it and try again.");
        }
    }

    /**
     * Shows text over the preview; does nothing when no panel exists.
     */
    void countdown(String value) { if (count != null) count.setText(value); }

    void snap() {
        if (!ready || texture == null) { fail("Wait for the USB webcam preview before taking the photo."); return; }
        Bitmap frame = null;
        try {
            // Reads the view's current frame at the preview buffer size, for example 640x480.
            frame = texture.getBitmap(size.getWidth(), size.getHeight());
            if (frame == null) { fail("Could not take the photo. Open the camera and try again."); return; }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                fail("Could not take the photo. Open the camera and try again."); return;
            }
            String data = "data:image/jpeg;base64," + Base64.encodeToString(
                    output.toByteArray(), Base64.NO_WRAP);
            // The camera is stopped before the photo is reported, so the listener receives it with
            // the preview already closed.
            stop();
            listener.report("photo", data);
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            fail("Could not take the photo. Open the camera and try again.");
        } finally { if (frame != null) frame.recycle(); }
    }

    /**
     * Reports an error only when a preview is active, so pausing while idle stays silent.
     */
    void pause() { if (running()) fail("Camera paused. Open the camera again when you\u2019re ready."); }

    /**
     * Can be called repeatedly: every resource is null-checked and cleared, and the generation
     * bump alone invalidates any pending callbacks.
     */
    void stop() {
        ++generation; handler.removeCallbacks(timeout); ready = false;
        if (session != null) { session.close(); session = null; }
        if (device != null) { device.close(); device = null; }
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        // The listener is detached before the panel is removed so removing the view does not fire
        // onSurfaceTextureDestroyed into a new generation.
        if (texture != null) { texture.setSurfaceTextureListener(null); texture = null; }
        if (panel != null) { content.removeView(panel); panel = null; }
        size = null; count = null;
    }

    void release() {
        stop();
        // Unlike stop(), this also closes the picker dialog.
        if (picker != null) { picker.dismiss(); picker = null; }
    }

    /**
     * Stops first so the listener sees the camera already closed and can call open() or choose()
     * again right away.
     */
    private void fail(String message) { stop(); listener.report("error", message); }
}
