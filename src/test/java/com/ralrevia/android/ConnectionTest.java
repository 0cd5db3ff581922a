package com.ralrevia.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /** Job 1: a fresh install shows the welcome screen with both ways in. */
    @Test public void freshInstallShowsWelcome() {
        Ui ui = new Ui(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(ui.has("Hello, math explorer!"));
        assertTrue(ui.has("Student login") && ui.has("Connect parent account"));
    }
}
