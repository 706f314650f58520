/*
 * Runs MainActivity end to end under Robolectric. The first test grants the camera and fires the
 * surface callbacks by hand. It waits for the camera manager's camera to preview, feeds it an NV21
 * frame holding the QR code of x21, and records each bitmap the movie view shows, checking frame
 * order, the sound player and a tap replay. The second test starts without the permission and
 * checks that the surface is handed over only after the grant.
 */
package com.dortatra.ar.longduduar;

import static com.dortatra.ar.longduduar.TestSupport.FRAMES_21;
import static com.dortatra.ar.longduduar.TestSupport.nv21;
import static com.dortatra.ar.longduduar.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The app's start under Robolectric: camera granted, a QR code shown, the movie played. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every MediaPlayer created during the test, in creation order; the test treats the first one
     * as the movie's sound.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Test
    public void scannedCodeShowsItsFramesWithSoundOnceAndTapReplays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each player reports a 2000 ms duration, so the sound is still playing when it is checked
        // after the first two frames.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView movieView = activity.findViewById(R.id.movie_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        // The fake holder makes no surface by itself, so each registered callback is driven with a
        // 480x640 size to let the camera open and preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        Object cameraManager = ReflectionHelpers.getField(activity, "mCameraManager");
        waitFor(() -> ReflectionHelpers.getField(cameraManager, "mCamera") != null);
        Camera camera = ReflectionHelpers.getField(cameraManager, "mCamera");
        waitFor(() -> shadowOf(camera).isPreviewing());

        byte[] frame = nv21("x21");
        shadowOf(camera).invokePreviewCallback(frame);
        // Two frames are watched before the sound is checked, so playback is surely under way.
        List<Integer> shown = watch(movieView, 2);
        assertTrue(mPlayers.get(0).isPlaying());
        // A second scan of the same code during playback must add no frames, which the expected
        // list below enforces.
        shadowOf(camera).invokePreviewCallback(frame);
        shown.addAll(watch(movieView, 5));

        // Seven entries, matching the 2 plus 5 watched: set 21's three frames twice over, then
        // null for the closing clear.
        List<Integer> expected = new ArrayList<>(FRAMES_21);
        expected.addAll(FRAMES_21);
        expected.add(null);
        assertEquals(expected, shown);
        // The sound must end too once the animation has cleared.
        waitFor(() -> !mPlayers.get(0).isPlaying());

        // The tap goes to rewind, which must replay the three frames from the first.
        movieView.performClick();
        assertEquals(FRAMES_21, watch(movieView, 3));
    }

    @Test
    public void asksForCameraAndStartsItOnceGranted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // No callback on the holder means the camera manager never received it while the
        // permission was missing.
        assertTrue(holder(controller.get()).getCallbacks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs the recreation; afterwards exactly one callback must be
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, holder(controller.get()).getCallbacks().size());
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(MainActivity activity) {
        return shadowOf((SurfaceView) activity.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
    }

    /** The centre colours of the next frames the view shows (null for a clear), as each is posted to it. */
    private static List<Integer> watch(ImageView view, int count) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Integer> shown = new ArrayList<>();
        // Returns whatever was seen after ten seconds, so a short list fails the assertion instead
        // of hanging.
        long end = System.currentTimeMillis() + 10000;
        Bitmap last = bitmap(view);
        while (shown.size() < count && System.currentTimeMillis() < end) {
            // Sleeping while the looper is idle lets the app's own threads post the next frame.
            if (looper.isIdle()) {
                Thread.sleep(2);
                continue;
            }
            looper.runOneTask();
            // Compared by reference: a new bitmap, or null after one, counts as one shown frame.
            if (bitmap(view) != last) {
                last = bitmap(view);
                shown.add(TestSupport.center(last));
            }
        }
        return shown;
    }

    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
