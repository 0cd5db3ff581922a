package com.ralrevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StudyTest extends SiteCase {
    /** Job 12: lessons, topics, the explanation's steps and replay, the study timer sent on leaving, pausing and finishing, the guided challenge. */
    @Test public void study() throws Exception {
        learner().click("Study");
        assertTrue(ui.has("DISCOVERY LAB · LESSON 1 OF 2") && ui.has("Counting on") && ui.has("3 + 2 = 5"));
        ui.click("Next lesson →");
        assertTrue(ui.has("LESSON 2 OF 2") && ui.has("8 + 5 = 13"));
        ui.click("← Previous lesson").click("Addition · Change topic").click("Subtraction");
        assertTrue(ui.has("Taking away") && ui.has("STEP 1 OF 4"));
        ui.click("Next step →");
        assertTrue(ui.has("STEP 2 OF 4") && ui.has("Take away 3 stars."));
        ui.click("▶ Play explanation");
        assertTrue(ui.has("STEP 4 OF 4") && ui.has("7 − 3 = 4. 4 stars are left."));
        ui.click("← Back");
        assertTrue(ui.has("STEP 3 OF 4"));
        ui.click("↻ Replay from start");
        assertTrue(ui.has("STEP 4 OF 4") && ui.has("▶ Replay explanation"));
        ui.click("♪ Read lesson");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Read-aloud is unavailable."));
        ui.click("Start study timer");
        assertTrue(ui.has("Study timer is running."));
        Thread.sleep(1100);
        ui.click("Home").click("Progress");
        assertTrue(ui.a.stats().optInt("seconds") >= 1);
        ui.click("Study").click("Start study timer");
        app.pause(); ui.settle(); app.resume();
        assertFalse(ui.a.prefs.contains("study"));
        ui.click("Start study timer").click("Finish & save study time");
        assertTrue(ui.has("Start study timer") && !ui.a.prefs.contains("study"));
        ui.click("Try one guided challenge").click("Fox, give me a hint");
        assertTrue(ui.a.round.optString("mode").equals("guided") && ui.has("Count back from"));
        answer(true).click("Pause to read").click("See my rewards");
        assertTrue(ui.has("Guided practice saved."));
    }

    /** Job 13: the chart's figures from rounds played, its filters, the daily values and refresh. */
    @Test public void progress() throws Exception {
        learner(); played(1, 4); played(2, 2);
        ui.click("Progress");
        assertTrue(ui.has("60% accuracy") && ui.has("2 rounds · 10 answers"));
        ui.click("All categories ▾").click("Subtraction");
        assertTrue(ui.has("40% accuracy") && ui.has("1 rounds · 5 answers"));
        ui.click("All levels ▾").click("Challenge");
        assertTrue(ui.has("No completed work matches these filters yet."));
        ui.click("Challenge ▾").click("All difficulties").click("All practice");
        assertTrue(ui.has("Daily quizzes") && ui.has("Your first point is waiting"));
        ui.click("Daily quizzes").click("30 days ▾").click("14 days");
        assertTrue(ui.has("14 days ▾") && ui.has("40% accuracy"));
        ui.click("Show daily values");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null && ui.has(LocalDate.now() + ": 40% · 2/5 correct · 1 rounds"));
        ui.click("Done"); played(2, 5);
        ui.click("Refresh my progress");
        assertTrue(ui.has("70% accuracy"));
    }

    /** Job 14: stars, missions and badges after a round; the chosen avatar shows on home. */
    @Test public void rewards() throws Exception {
        learner(); played(1, 4);
        ui.click("Rewards").click("Refresh my rewards");
        assertTrue(ui.has("★ 6 stars") && ui.has("1 missions  ·  4 correct answers"));
        assertTrue(ui.has("⚑  First mission") && ui.has("Earned! Great exploring.") && ui.has("Collect 25 stars."));
        ui.click("🦊  Choose your explorer").click("🐼 Panda");
        assertTrue(ui.has("🐼  Choose your explorer"));
        ui.click("Home");
        assertTrue(ui.has("🐼") && ui.has("1 achievement earned!") && ui.has("6 stars  ·  1 completed rounds"));
    }

    /** Job 17: monitor and switch learners, recommendations, and the plan editor that refuses 3 questions. */
    @Test public void learners() throws Exception {
        learner(); played(2, 1);
        ui.click("Refresh learning progress").click("Create student login").type(0, "Leo").type(1, "leo.k").type(2, "secret-pass").click("Save");
        assertTrue(ui.has("Monitor all students") && ui.has("20% recent accuracy") && ui.has("No recent score"));
        ui.click("Monitor Mia");
        assertTrue(ui.has("Mia’s learning") && ui.has("Subtraction · Taking away") && ui.has("Recent accuracy is 20%"));
        ui.click("Switch learner").click("Leo");
        assertTrue(ui.has("Hi, Leo!"));
        ui.click("Parents").click("Set daily targets").type(1, "3").click("Save plan");
        assertEquals("Use 5–30 questions and 0 or 5–120 seconds.", ShadowToast.getTextOfLatestToast());
        ui.type(1, "6").click("Save plan");
        assertEquals("Daily plan saved", ShadowToast.getTextOfLatestToast());
        ui.click("Home");
        assertTrue(ui.has("TODAY’S QUEST") && ui.has("Basics · 6 questions · Untimed"));
    }

    /** Job 20: reduced motion is remembered across a restart and shows still pictures. */
    @Test public void reducedMotion() throws Exception {
        learner().click("Study").click("Motion").click("Reduced motion");
        ui.click("Show final step");
        assertTrue(ui.has("STEP 4 OF 4"));
        launch().click("Study");
        assertTrue(ui.has("Show final step") && !ui.has("▶ Play explanation"));
        ui.click("Motion").click("Playful motion");
        assertTrue(ui.has("▶ Play explanation"));
    }
}
