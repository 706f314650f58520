/*
 * Checks SoundManager on a main-looper handler. Preparing a name with no shipped sound returns
 * false, and preparing 21 returns true. After start the sound plays, and once its 500 ms run out
 * the listener hears a stop and isPlaying turns false.
 */
package com.dortatra.ar.longduduar.movie;

import static com.dortatra.ar.longduduar.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void playsShippedSoundAndReportsItsStop() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Context context = RuntimeEnvironment.getApplication();
        final AtomicBoolean stopped = new AtomicBoolean();
        final SoundManager manager = new SoundManager(new Handler(Looper.getMainLooper()));
        manager.setListener(new SoundManager.SoundStateListener() {
            @Override
            public void onSoundPrepared() {
            }

            @Override
            public void onSoundStopped(boolean forced) {
                stopped.set(true);
            }
        });

        // No sound 99 ships, so prepare reports false rather than throwing.
        assertFalse(manager.prepare(context, "99", false));
        assertTrue(manager.prepare(context, "21", false));
        manager.start();
        // isPlaying is already true straight after start, without running the looper.
        assertTrue(manager.isPlaying());

        // Advancing the clock by the full 500 ms duration makes the player complete.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        waitFor(stopped::get);
        assertFalse(manager.isPlaying());
    }
}
