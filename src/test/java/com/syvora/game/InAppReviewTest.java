/*
 * Checks the plug-in's in-app review flow through the signals it emits. The debuggable flag is set
 * before the host starts, and the startup signals are then cleared. In the debuggable case,
 * preload then show must succeed once. In the release case preload fails, and show without a
 * preload emits nothing.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 15: in-app review. */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest {
    private final GameHost host = new GameHost();

    private void start(boolean debuggable) throws Exception {
        if (debuggable) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        host.start();
        host.signals.clear();
    }

    @Test
    public void aDebuggableBuildReviewsWithTheFakeManager() throws Exception {
        start(true);

        host.essentials().inapp_review_preload_flow();
        host.idle();
        assertTrue(host.essentials().inapp_review_can_review());
        host.essentials().inapp_review_show_review();
        host.idle();

        // Loading and showing each report true, then a second load and show pair reports false,
        // and can_review turns false, so the loaded review info is used up by a single show.
        assertEquals(List.of("inapp_review_review_info_load_status[true]", "inapp_review_shown_status[true]",
                "inapp_review_review_info_load_status[false]", "inapp_review_shown_status[false]"), host.signals);
        assertFalse(host.essentials().inapp_review_can_review());
    }

    @Test
    public void aReleaseBuildFailsWithoutThePlayStore() throws Exception {
        start(false);

        host.essentials().inapp_review_preload_flow();
        host.idle();

        assertEquals(List.of("inapp_review_review_info_load_failed[-1]"), host.signals);
        assertFalse(host.essentials().inapp_review_can_review());
    }

    @Test
    public void showWithoutPreloadDoesNothing() throws Exception {
        start(true);

        host.essentials().inapp_review_show_review();
        host.idle();

        assertEquals(List.of(), host.signals);
    }
}
