package com.soltanor.cleaner.system.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad network has no fill here (stand-in), as for a user the ad server has nothing for. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** Counts the owner's cue to go on. */
    private static class Owner implements AdManager.AdListener {
        int closed;

        @Override
        public void ADIsClosed() {
            closed++;
        }

        @Override
        public void ADLoaded() {
            throw new AssertionError("no ad can load");
        }
    }

    /** A flow done after the failed load goes on through ADIsClosed at once, once. */
    @Test
    public void flowDoneAfterFailedLoadGoesOnThroughAdIsClosed() {
        Owner owner = new Owner();
        AdManager adManager = new AdManager(RuntimeEnvironment.getApplication(), owner);
        idle();
        assertEquals(0, owner.closed);
        assertFalse(adManager.showAdd());

        adManager.completed();
        assertEquals(1, owner.closed);
        idle();
        assertEquals(1, owner.closed);
    }

    /** completed() while the load runs waits for its failure; continueOnClose goes on unasked. */
    @Test
    public void completedBeforeFailedLoadAndContinueOnClose() {
        Owner early = new Owner();
        new AdManager(RuntimeEnvironment.getApplication(), early).completed();
        assertEquals(0, early.closed);
        idle();
        assertEquals(1, early.closed);

        Owner splash = new Owner();
        AdManager adManager = new AdManager(RuntimeEnvironment.getApplication(), splash);
        adManager.continueOnClose = true;
        idle();
        assertEquals(1, splash.closed);
        // A reload (the splash's second consent answer) asks again and goes on again.
        adManager.reloadAd();
        idle();
        assertEquals(2, splash.closed);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
