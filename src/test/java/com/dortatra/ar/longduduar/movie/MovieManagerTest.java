/*
 * Checks MovieManager's playback rules with a recording drawer and MediaPlayers that emulate
 * device errors, so any out-of-order player call shows up as an error event. Every player reports
 * 300 ms. Code x29 must prepare nothing, and x21 must end its looping sound with the animation and
 * replay from the first frame on rewind. Code x22 must stop the animation once when its sound
 * ends, and a later rewind must add nothing.
 */
package com.dortatra.ar.longduduar.movie;

import static com.dortatra.ar.longduduar.TestSupport.FRAMES_21;
import static com.dortatra.ar.longduduar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.dortatra.ar.longduduar.TestSupport.RecordingDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MovieManagerTest {

    /**
     * Synchronized, as listeners may run off the test thread.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final RecordingDrawer mDrawer = new RecordingDrawer();
    private MediaPlayer mPlayer;
    private MovieManager mManager;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As a device does: a call in a wrong state puts the player in its error state.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player.setOnErrorListener((mp, what, extra) -> mEvents.add("error"));
            // Keeps the latest player, which each test treats as the one its movie uses.
            mPlayer = player;
        });
        mManager = new MovieManager(RuntimeEnvironment.getApplication());
        mManager.setListener(new MovieManager.MovieStateListener() {
            @Override
            public void onMoviePrepared() {
                mEvents.add("prepared");
            }

            @Override
            public void onMovieStarted() {
                mEvents.add("started");
            }

            @Override
            public void onMovieStopped() {
                mEvents.add("stopped");
            }
        });
    }

    @Test
    public void flagVStopsLoopingSoundWithAnimationAndRewindReplays() throws Exception {
        mManager.prepare("x29", mDrawer);
        // Stopping a movie that never prepared must raise no event, not even an error.
        mManager.stop();
        ShadowLooper.idleMainLooper();
        assertTrue(mEvents.isEmpty());

        mManager.prepare("x21", mDrawer);
        mManager.start();
        waitFor(() -> mPlayer.isPlaying());
        // The looping sound has to be stopped as well as the stopped event fired before this
        // holds.
        waitFor(() -> mEvents.contains("stopped") && !mPlayer.isPlaying());
        // Any error event here would mean a player call was made in a wrong state.
        assertEquals(Arrays.asList("prepared", "started", "stopped"), mEvents);

        int drawn = mDrawer.drawn.size();
        mManager.rewind();
        waitFor(() -> mDrawer.drawn.size() > drawn);
        // The first frame drawn after rewind must be the first frame of set 21.
        assertEquals(FRAMES_21.get(0), mDrawer.drawn.get(drawn));
        waitFor(() -> mPlayer.isPlaying());
    }

    @Test
    public void flagAStopsAnimationOnceWhenSoundEnds() throws Exception {
        mManager.prepare("x22", mDrawer);
        mManager.start();
        waitFor(() -> mDrawer.drawn.size() >= 3);

        // Moves the looper clock across the sound's 300 ms so the player completes.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        waitFor(() -> mEvents.contains("stopped"));
        mManager.rewind();
        // Leaves time for a replay, so any frames a wrongly restarted movie drew would show below.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();

        List<Integer> drawn = new ArrayList<>(mDrawer.drawn);
        assertNull(drawn.get(drawn.size() - 1));
        // The single null is the last entry: the animation cleared once and drew nothing after it.
        assertEquals(drawn.size() - 1, drawn.indexOf(null));
        assertEquals(Arrays.asList("prepared", "started", "stopped"), mEvents);
    }
}
