/*
 * Checks that AnimationManager, driven by a main-looper handler, plays asset set 21 through the
 * recording drawer and reports its start and stop once each. With a loop count of 1 the three
 * frames play twice, then a null frame clears the display. At 50 fps the run ends well inside the
 * ten-second wait.
 */
package com.dortatra.ar.longduduar.movie;

import static com.dortatra.ar.longduduar.TestSupport.FRAMES_21;
import static com.dortatra.ar.longduduar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.dortatra.ar.longduduar.TestSupport.RecordingDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationManagerTest {

    @Test
    public void playsFramesInOrderForEachPassThenClears() throws Exception {
        final List<String> events = new ArrayList<>();
        AnimationManager manager = new AnimationManager(new Handler(Looper.getMainLooper()));
        manager.setListener(new AnimationManager.AnimationStateListener() {
            @Override
            public void onAnimationStarted() {
                events.add("started");
            }

            @Override
            public void onAnimationStopped(boolean forced) {
                events.add("stopped");
            }
        });
        Movie movie = new Movie();
        movie.setVideo("21");
        // One loop yields two passes in the expected list: the first play plus one repeat.
        movie.setVideoLoop(1);
        movie.setFps(50);
        final RecordingDrawer drawer = new RecordingDrawer();

        manager.prepareAnim(RuntimeEnvironment.getApplication(), movie, drawer);
        manager.start();
        // Waits on the stop event rather than a frame count, so the final clear must already be
        // drawn when stop is reported.
        waitFor(() -> events.contains("stopped"));

        List<Integer> expected = new ArrayList<>(FRAMES_21);
        expected.addAll(FRAMES_21);
        expected.add(null);
        assertEquals(expected, drawer.drawn);
        assertEquals(Arrays.asList("started", "stopped"), events);
    }
}
