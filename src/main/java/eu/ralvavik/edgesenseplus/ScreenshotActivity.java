/*
 * Takes a single screenshot through MediaProjection: onCreate asks for capture consent, and a
 * refusal finishes the activity at once. On approval, onActivityResult mirrors the screen at its
 * real size into an ImageReader that holds one image. The listener copies the first frame into a
 * bitmap and releases the virtual display, projection and reader. It then saves the frame as a
 * timestamped PNG and finishes.
 */
package eu.ralvavik.edgesenseplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Screenshot without root: asks for screen-capture consent, saves one frame as a PNG in the app's
 * pictures folder and finishes. It shows no UI of its own.
 */
public class ScreenshotActivity extends Activity {

    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private VirtualDisplay display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the capture covers the whole screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // With maxImages 1, acquireLatestImage works on the only buffer the reader has.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader r) {
                Image image = r.acquireLatestImage();
                // A callback can come with no image ready; the listener then waits for the next
                // one.
                if (image == null) return;
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                // Rows may be padded past the width, so the bitmap is cut back to the screen size.
                Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(buffer);
                // The display, projection and reader are released right after the first frame is
                // copied, so only one frame is captured.
                image.close();
                display.release();
                projection.stop();
                r.close();
                // The millisecond timestamp keeps the file names distinct within the app's
                // pictures folder.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Cuts off the padding; for example, a 1080-pixel screen with a row stride of
                    // 4352 bytes and a pixel stride of 4 gives a 1088-wide bitmap, cropped back to
                    // 1080.
                    Bitmap.createBitmap(padded, 0, 0, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    Log.e("ScreenshotActivity", "save: " + e.getMessage());
                }
                // Finishes whether or not the save worked.
                finish();
            }
        }, new Handler());
        // The projection starts only after the listener is in place, so the first frame is not
        // missed; display and projection are assigned here for the listener to release.
        projection = projectionManager.getMediaProjection(resultCode, data);
        display = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }
}
