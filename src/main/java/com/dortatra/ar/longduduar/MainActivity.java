/*
 * Connects the camera preview to the movie player. Each text the camera manager reports goes to
 * MovieManager.check, and when check returns true the movie is prepared with this activity as its
 * drawer. Once onMoviePrepared is called back, the movie is started. Frames are drawn into the
 * image view on the UI thread, and that view's size is reported as the display size. A tap calls
 * rewind, pausing stops the movie, and destroying the activity disposes both managers.
 */
package com.dortatra.ar.longduduar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.dortatra.ar.longduduar.movie.AnimationManager;
import com.dortatra.ar.longduduar.movie.CameraManager;
import com.dortatra.ar.longduduar.movie.MovieManager;

/**
 * Shows the camera preview, scans it for QR codes and plays the movie of each new code over it.
 */
public class MainActivity extends Activity implements MovieManager.MovieStateListener, AnimationManager.AnimationDrawer {

    /**
     * Matched in onRequestPermissionsResult; a result for any other request code is ignored there.
     */
    private static final int REQUEST_CAMERA = 1;

    private ImageView mMovieView;
    private MovieManager mMovieManager;
    private CameraManager mCameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMovieView = findViewById(R.id.movie_view);

        mMovieManager = new MovieManager(this);
        mMovieManager.setListener(this);
        mMovieView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMovieManager.rewind();
            }
        });

        mCameraManager = new CameraManager();
        mCameraManager.setScanResultListener(new CameraManager.ScanResultListener() {
            @Override
            public void onScanCompleted(String info) {
                // Only a text that check accepts leads to prepare; an unaccepted scan changes
                // nothing.
                if (mMovieManager.check(info)) {
                    mMovieManager.prepare(info, MainActivity.this);
                }
            }
        });
        // Without the permission no holder is handed over, so the camera manager registers no
        // surface callback and the camera stays closed.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mCameraManager.setSurfaceHolder(((SurfaceView) findViewById(R.id.camera_preview)).getHolder());
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Created again, the activity hands the camera its surface before the surface appears.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the movie is stopped here; the camera is left to its surface callbacks and to
        // dispose in onDestroy.
        mMovieManager.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMovieManager.dispose();
        mCameraManager.dispose();
    }

    @Override
    public void onMoviePrepared() {
        // Playback starts as soon as preparation finishes, with no further user step.
        mMovieManager.start();
    }

    @Override
    public void onMovieStarted() {
    }

    @Override
    public void onMovieStopped() {
    }

    @Override
    public int getDisplayW() {
        // Zero until the view has been laid out.
        return mMovieView.getWidth();
    }

    @Override
    public int getDisplayH() {
        return mMovieView.getHeight();
    }

    @Override
    public void draw(@Nullable final Bitmap frame) {
        // Whatever thread calls draw, the view is only touched on the UI thread; a null frame
        // clears the image.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMovieView.setImageBitmap(frame);
            }
        });
    }
}
