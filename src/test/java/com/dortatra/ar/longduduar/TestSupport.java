package com.dortatra.ar.longduduar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dortatra.ar.longduduar.movie.AnimationManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared by the tests: the shipped frames' colours, camera frames, a drawer that records, waiting. */
public class TestSupport {
    /** Centre colours of the frames of asset set "21", in file-name order. */
    public static final List<Integer> FRAMES_21 = Arrays.asList(Color.rgb(220, 40, 40), Color.rgb(40, 180, 60), Color.rgb(40, 80, 220));

    /** A 640x480 NV21 preview frame showing the QR code of the text, or a blank one for null. */
    public static byte[] nv21(String text) throws Exception {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    frame[(90 + y) * 640 + 170 + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    public static Integer center(Bitmap frame) {
        return frame == null ? null : frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** Runs the main looper until the condition holds; the app's own threads run by themselves. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Records the centre colour of each frame it is given, null for a clear. */
    public static class RecordingDrawer implements AnimationManager.AnimationDrawer {
        public final List<Integer> drawn = Collections.synchronizedList(new ArrayList<Integer>());

        @Override
        public int getDisplayW() {
            return 32;
        }

        @Override
        public int getDisplayH() {
            return 32;
        }

        @Override
        public void draw(Bitmap frame) {
            drawn.add(center(frame));
        }
    }
}
