/*
 * Plays one asset sound through a single MediaPlayer reused across movies. prepare only sets the
 * data source, start runs the player's own prepare and start each time so a stopped sound can play
 * again, and reset returns the player to idle for the next prepare. Stop notices reach the
 * listener through the supplied Handler.
 */
package com.dortatra.ar.longduduar.movie;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.dortatra.ar.longduduar.util.AssetHelper;

import java.io.IOException;

public class SoundManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "SoundManager";

    private Handler mHandler;
    private SoundStateListener mListener;
    private MediaPlayer mMediaPlayer;

    private boolean mLoop;
    /**
     * True once a data source is set, not once the player itself is prepared.
     */
    private boolean mPrepared;

    public SoundManager(Handler handler) {
        mHandler = handler;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    public void setListener(SoundStateListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return null != mMediaPlayer && mMediaPlayer.isPlaying();
    }

    /**
     * Returns false, with mPrepared unchanged, when the asset has no descriptor or setDataSource
     * throws. The descriptor can be closed right after setDataSource because the player keeps its
     * own reference to it.
     */
    public synchronized boolean prepare(Context context, String name, boolean loop) {
        boolean succeed = false;
        try {
            AssetFileDescriptor assetFd = AssetHelper.getAssetFd(context, name);
            if (assetFd != null) {
                mMediaPlayer.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                assetFd.close();
                mLoop = loop;
                succeed = true;
                mPrepared = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "preparing media player: ", e);
        }
        return succeed;
    }

    /**
     * A stopped MediaPlayer must be prepared again before start, so preparing here lets rewind
     * replay the same source. Preparing is synchronous and blocks the caller, and any error is
     * only logged.
     */
    public synchronized void start() {
        try {
            if (mPrepared) {
                mMediaPlayer.setLooping(mLoop);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "playing media player: ", e);
        }
    }

    public synchronized void stop() {
        // An idle player, with no source set, is not stopped: that would put it in its error state.
        if (mPrepared) {
            mMediaPlayer.stop();
        }
        // The source stays set, so start() plays it again. The listener always gets forced = false.
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onSoundStopped(false);
                }
            });
        }
    }

    public synchronized void reset() {
        stop();
        // Returns the player to idle so that setDataSource can be called again. After this, start()
        // does nothing until prepare() sets a new source.
        mMediaPlayer.reset();
        mPrepared = false;
    }

    /**
     * After this, isPlaying returns false.
     */
    public synchronized void dispose() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onSoundPrepared();
                }
            });
        }
    }

    /**
     * Reached only when playback ends without looping, since a looping player does not complete;
     * the stop sends the listener its notice.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    public interface SoundStateListener {
        void onSoundPrepared();

        void onSoundStopped(boolean forced);
    }

}
