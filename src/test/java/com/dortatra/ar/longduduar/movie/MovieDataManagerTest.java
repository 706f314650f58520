/*
 * Checks how MovieDataManager resolves scanned codes against the shipped assets. Code x21 gets its
 * own stop flag, fps and assets named 21, and x31 resolves to assets named 51. Code x29 and a bare
 * 1 give null.
 */
package com.dortatra.ar.longduduar.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieDataManagerTest {

    @Test
    public void resolvesCodesToTemplateAndAssets() {
        Context context = RuntimeEnvironment.getApplication();
        MovieDataManager manager = new MovieDataManager();
        manager.load(context);

        Movie own = manager.get(context, "x21");
        assertEquals("v", own.getStopFlag());
        assertEquals(12, own.getFps());
        assertEquals("21", own.getVideo());
        assertEquals("21", own.getAudio());

        Movie fallback = manager.get(context, "x31");
        assertEquals("51", fallback.getVideo());
        assertEquals("51", fallback.getAudio());
        assertNull("the template keeps no per-code assets", manager.get("1").getVideo());

        // A code can exist as an entry yet resolve to no movie when looked up with a context.
        assertNull(manager.get(context, "x29"));
        assertNull(manager.get(context, "1"));
    }
}
