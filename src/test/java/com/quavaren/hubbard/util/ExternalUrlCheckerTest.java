/*
 * Checks how hosts are matched as external. Matching ignores case, as "PLAY" shows, and a
 * subdomain of a listed host is not treated as listed. Localhost and a non-web scheme stay inside
 * the app.
 */
package com.quavaren.hubbard.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalUrlCheckerTest {

    @Test
    public void listedHostsGoOutAndOthersStay() {
        ExternalUrlChecker checker = new ExternalUrlChecker(RuntimeEnvironment.getApplication());
        assertTrue(checker.isExternal("https://PLAY.google.com/store/apps"));
        assertFalse(checker.isExternal("https://m.play.google.com/store"));
        assertFalse(checker.isExternal("https://localhost/station"));
        assertFalse(checker.isExternal("mailto:someone@example.com"));
    }
}
