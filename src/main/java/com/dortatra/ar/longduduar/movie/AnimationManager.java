/*
 * Plays a frame-by-frame animation: frames are loaded from an asset folder at the drawer's display
 * size, then a Timer thread hands them one at a time to the AnimationDrawer at the movie's frame
 * rate. The MediaState in mStatus gates the calls: prepareAnim works only from NEW or STOPPED,
 * stop only from PLAYING, and reset returns to NEW. Start and stop notices are posted through the
 * supplied Handler, so the listener runs on that handler's thread rather than the timer thread.
 */
package com.dortatra.ar.longduduar.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dortatra.ar.longduduar.util.AssetHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AnimationManager {
    private static final String TAG = "AnimationManager";

    private Handler mHandler;
    private AnimationDrawer mDrawer;
    private AnimationStateListener mListener;

    private MediaState mStatus;
    private Timer mTimer;
    private Movie mMovie;

    private Bitmap[] mFrames;

    /**
     * Index of the next frame to draw; it stays at mFrames.length once the last pass has ended.
     */
    private int mCurrent;
    private int mCount;

    public AnimationManager(Handler handler) {
        mHandler = handler;
        mStatus = MediaState.NEW;
    }

    public void setListener(AnimationStateListener listener) {
        mListener = listener;
    }

    public synchronized boolean isRunning() {
        return MediaState.PLAYING.equals(mStatus);
    }

    /**
     * Ignored in any state other than NEW or STOPPED, so a call while PLAYING or after dispose
     * changes nothing. Loading runs on the caller's thread and blocks until AssetHelper.loadBitmap
     * returns.
     */
    public void prepareAnim(Context context, Movie movie, AnimationDrawer drawer) {
        if (MediaState.NEW.equals(mStatus) || MediaState.STOPPED.equals(mStatus)) {
            mMovie = movie;
            mDrawer = drawer;
            mCurrent = 0;
            mCount = 0;
            mStatus = MediaState.PREPARING;

            prepareAnim0(context, movie.getVideo());
        }
    }

    private synchronized void prepareAnim0(Context context, String dir) {
        Log.d(TAG, "prepareAnim0: thread:" + Thread.currentThread().getId());
        if (MediaState.PREPARING.equals(mStatus)) {
            mFrames = AssetHelper.loadBitmap(context, dir, mDrawer.getDisplayW(), mDrawer.getDisplayH());
            mStatus = MediaState.PREPARED;
        }
    }

    /**
     * Rewinds both counters and schedules onTick with no initial delay at an integer-division
     * period: at 24 fps that is 1000 / 24 = 41 ms. The start notice is posted only after the state
     * becomes PLAYING.
     */
    public synchronized void start() {
        mCount = 0;
        mCurrent = 0;

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, 0, 1000 / mMovie.getFps());

        mStatus = MediaState.PLAYING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onStart0();
            }
        });
    }

    /**
     * With 10 frames and videoLoop 2, mCurrent reaches 10 three times: the first two reset it to 0
     * and raise mCount to 1 and then 2, and the third leaves it at 10. The next tick takes the
     * else branch, so playback ends one period after the last frame. A videoLoop of -1 restarts
     * forever, and 0 plays once.
     */
    private synchronized void onTick() {
        if (mCurrent < mFrames.length) {
            Bitmap frame = mFrames[mCurrent];
            mDrawer.draw(frame);

            mCurrent++;
            if (mCurrent == mFrames.length) {
                if (mMovie.getVideoLoop() == -1) {
                    mCurrent = 0;
                } else if (mCount < mMovie.getVideoLoop()) {
                    mCurrent = 0;
                    mCount++;
                }//else Playback completed.
            }
        } else { //Playback completed.
            if (mMovie.isClearAfterDone()) {
                clearImage();
            }
            stop();
        }
    }

    public void clearImage() {
        if (mDrawer != null) {
            mDrawer.draw(null);
        }
    }

    /**
     * Sends the listener forced = true; in any state but PLAYING, including when reached from
     * reset, it sends nothing. When onTick calls it on the timer thread, cancel lets that run
     * finish and schedules no more.
     */
    public synchronized void stop() {
        if (MediaState.PLAYING.equals(mStatus)) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            mStatus = MediaState.STOPPED;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStop0(true);
                }
            });
        }
    }

    private synchronized void onStart0() {
        Log.d(TAG, "onStart0: thread:" + Thread.currentThread().getId());
        if (mListener != null) {
            mListener.onAnimationStarted();
        }
    }

    private synchronized void onStop0(boolean forced) {
        Log.d(TAG, "onStop0: thread:" + Thread.currentThread().getId());
        if (mListener != null) {
            mListener.onAnimationStopped(forced);
        }
    }

    /**
     * Recycled frames can no longer be drawn, so prepareAnim must run again before start.
     */
    public synchronized void reset() {
        stop();

        if (mFrames != null) {
            for (Bitmap frame : mFrames) {
                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
            }

            mFrames = null;
        }

        mStatus = MediaState.NEW;
    }

    public synchronized void dispose() {
        reset();
        mStatus = MediaState.DISPOSED;
    }

    public interface AnimationDrawer {
        int getDisplayW();
        int getDisplayH();
        void draw(@Nullable Bitmap frame);
    }

    public interface AnimationStateListener {
        void onAnimationStarted();
        void onAnimationStopped(boolean forced);
    }

}
