/*
 * The app's start: one screen built in code with a preview area, a status line and three buttons,
 * joined to UsbCamera. The camera's panel is placed over the preview area, which also shows the
 * last photo, and the status line shows what the camera reports.
 */
package com.fenrirel.selfieworld8;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Lets the user pick a USB webcam, open its preview, and take a photo after a countdown. */
public final class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView area;
    private TextView status;
    private UsbCamera camera;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        area = new ImageView(this);
        area.setBackgroundColor(Color.BLACK);
        area.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(area, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setPadding(16, 16, 16, 16);
        status.setText("Select a USB webcam, then tap Open camera.");
        root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(this);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        camera = new UsbCamera(this, findViewById(android.R.id.content), this::report);
        button(buttons, "Select camera", camera::choose);
        // The root fills the content FrameLayout, so the area's bounds are the panel's place there.
        button(buttons, "Open camera", () -> camera.open(area.getLeft(), area.getTop(), area.getWidth(), area.getHeight()));
        button(buttons, "Take photo", () -> {
            for (int i = 0; i < 3; i++) { String value = String.valueOf(3 - i); handler.postDelayed(() -> camera.countdown(value), i * 1000L); }
            handler.postDelayed(camera::snap, 3000);
        });
        area.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                camera.position(left, top, right - left, bottom - top));
        camera.chooseIfNeeded();
    }

    private void button(LinearLayout row, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Shows ready and error messages in the status line and a photo in the preview area. */
    private void report(String kind, String data) {
        if (kind.equals("ready")) status.setText("Camera ready. Tap Take photo.");
        else if (kind.equals("error")) {
            // Every failure, a pause included, closes the preview: a countdown left running would
            // snap it and hide this message.
            handler.removeCallbacksAndMessages(null);
            status.setText(data);
        }
        else if (kind.equals("photo")) {
            byte[] jpeg = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            area.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            status.setText("Photo taken.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.release();
    }
}
