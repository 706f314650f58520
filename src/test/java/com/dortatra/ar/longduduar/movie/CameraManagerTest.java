/*
 * Checks CameraManager's life cycle against Robolectric's camera. A holder plus a surface change
 * opens a camera and starts its preview, and NV21 preview frames are scanned for QR codes, with
 * the JPEG step run by ShadowYuvImage. Destroying the surface releases the camera, a new surface
 * change opens a fresh one, and dispose releases that one.
 */
package com.dortatra.ar.longduduar.movie;

import static com.dortatra.ar.longduduar.TestSupport.nv21;
import static com.dortatra.ar.longduduar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    @Test
    public void opensCameraReportsQrCodesAndReleasesCamera() throws Exception {
        // Synchronized, as the listener may be called from a thread other than the test's.
        final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
        final CameraManager manager = new CameraManager();
        manager.setScanResultListener(new CameraManager.ScanResultListener() {
            @Override
            public void onScanCompleted(String info) {
                scanned.add(info);
            }
        });
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        manager.setSurfaceHolder(view.getHolder());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Only surfaceChanged is fired; the camera must open from it without a surfaceCreated
            // call.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        waitFor(() -> ReflectionHelpers.getField(manager, "mCamera") != null);
        Camera camera = ReflectionHelpers.getField(manager, "mCamera");
        waitFor(() -> shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(nv21(null));
        shadowOf(camera).invokePreviewCallback(nv21("x21"));
        // A blank frame reports nothing, and the coded frame's text must already be there when
        // invokePreviewCallback returns, with no waiting.
        assertEquals(Collections.singletonList("x21"), scanned);

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        waitFor(() -> shadowOf(camera).isReleased());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        // Identity check: the manager must hold a new Camera object, not the released one.
        waitFor(() -> ReflectionHelpers.getField(manager, "mCamera") != camera);
        Camera previewing = ReflectionHelpers.getField(manager, "mCamera");
        waitFor(() -> shadowOf(previewing).isPreviewing());
        manager.dispose();
        // No wait here, so dispose must release the camera before it returns.
        assertTrue(shadowOf(previewing).isReleased());
    }
}
