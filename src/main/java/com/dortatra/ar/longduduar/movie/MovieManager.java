/*
 * Ties one movie's animation and sound together: prepare looks up the movie for a code and readies
 * both managers, start and stop drive them side by side, and the movie's stop flag lets the end of
 * one stop the other. Both managers post their callbacks to a private HandlerThread, so the
 * listener methods here run on that thread, while onMoviePrepared runs on prepare's caller.
 */
package com.dortatra.ar.longduduar.movie;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class MovieManager implements SoundManager.SoundStateListener, AnimationManager.AnimationStateListener {

    private static final String TAG = "MovieManager";

    private Context mContext;

    private MovieDataManager mMovieDataManager;

    private MovieStateListener mListener;

    private SoundManager mSoundManager;
    private AnimationManager mAnimationManager;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private Movie mCurrent;
    private String mCode;

    public MovieManager(Context context) {
        mContext = context;

        mHandlerThread = new HandlerThread("movie_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mMovieDataManager = new MovieDataManager();
        mMovieDataManager.load(context);

        mAnimationManager = new AnimationManager(mHandler);
        mAnimationManager.setListener(this);

        mSoundManager = new SoundManager(mHandler);
        mSoundManager.setListener(this);
    }

    public void setListener(MovieStateListener listener) {
        mListener = listener;
    }

    /**
     * True when no code has been prepared yet or when code differs from the last prepared one.
     */
    public boolean check(String code) {
        return null == mCode || !code.equals(mCode);
    }

    public void prepare(String code, AnimationManager.AnimationDrawer drawer) {
        // Resetting first recycles the old frames and returns the player to idle, which
        // setDataSource needs. If no movie is found, mCode keeps the previous code.
        reset();
        Movie movie = mMovieDataManager.get(mContext, code);
        if (movie != null) {
            mAnimationManager.prepareAnim(mContext, movie, drawer);
            mSoundManager.prepare(mContext, movie.getAudio(), movie.getAudioLoop() > 0);

            mCurrent = movie;
            mCode = code;
            if (mListener != null) {
                mListener.onMoviePrepared();
            }
        }
    }

    public void start() {
        mAnimationManager.start();
        mSoundManager.start();
    }

    public void stop() {
        mSoundManager.stop();
        // AnimationManager.stop leaves the last frame drawn, so the image is cleared here.
        mAnimationManager.clearImage();
        mAnimationManager.stop();
    }

    /**
     * Replays only when the movie allows rewinding and neither part is still running.
     */
    public void rewind() {
        if (null != mCurrent && mCurrent.isAllowRewind()
                && !mAnimationManager.isRunning() && !mSoundManager.isPlaying()) {
            start();
        }
    }

    public void reset() {
        mCurrent = null;
        mAnimationManager.reset();
        mSoundManager.reset();
    }

    public void dispose() {
        mMovieDataManager = null;
        mHandlerThread.quit();

        mAnimationManager.dispose();
        mSoundManager.dispose();
    }

    @Override
    public void onSoundPrepared() {

    }

    @Override
    public void onSoundStopped(boolean forced) {
        Log.d(TAG, "onSoundStopped: ");
        if (null != mCurrent) {
            // Stop flag "a": the end of the sound stops the animation. stop() would stop the sound
            // again and come back here.
            if("a".equals(mCurrent.getStopFlag())){
                mAnimationManager.stop();
                mAnimationManager.clearImage();
            }
        }
    }

    @Override
    public void onAnimationStarted() {
        if (mListener != null) {
            mListener.onMovieStarted();
        }
    }

    /**
     * With stop flag "v", the end of the animation stops the sound. The onSoundStopped that
     * follows does nothing for "v", and the second animation stop is ignored because the state is
     * no longer PLAYING.
     */
    @Override
    public void onAnimationStopped(boolean forced) {
        Log.d(TAG, "onAnimationStopped: ");
        if (mListener != null) {
            mListener.onMovieStopped();
        }
        if (null != mCurrent) {
            if("v".equals(mCurrent.getStopFlag())){
                stop();
            }
        }
    }

    public interface MovieStateListener {
        void onMoviePrepared();
        void onMovieStarted();
        void onMovieStopped();
    }
}
