package com.ralrevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.ToneGenerator;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class RoundTest extends SiteCase {
    /** Job 5: the home dashboard of a learner, and its options menu. */
    @Test public void homeDashboard() throws Exception {
        learner().click("Home");
        for (String text : new String[]{"Hi, Mia! 👋", "Complete a quiz to get started", "Study", "Practice", "Quizzes", "Achievements", "Your first badge is waiting!", "0 stars  ·  0 completed rounds", "Choose your world", "Subtraction Safari"})
            assertTrue(text, ui.has(text));
        ui.click("Account and learning options").click("Switch explorer");
        assertTrue(ui.has("Who’s exploring?") && ui.has("Mia"));
    }

    /** Job 7: a world's mission menu starts a practice, a quiz at the chosen level, or study. */
    @Test public void missionMenu() throws Exception {
        learner().click("Home").click("Explore Multiplication Galaxy").click("Choose difficulty").click("Level 2");
        ui.click("Quiz quest");
        assertEquals("quiz", ui.a.round.optString("mode"));
        assertEquals(10, ui.a.round.optInt("total"));
        assertEquals(3, ui.a.round.getJSONObject("question").optInt("topic_id"));
        assertEquals(2, ui.a.round.getJSONObject("question").optInt("difficulty"));
        ui.click("Pause mission").click("Pause").click("Explore Addition Adventure").click("Quick mission").click("New adventure");
        assertEquals(5, ui.a.round.optInt("total"));
        ui.click("Pause mission").click("Pause").click("Explore Division Kingdom").click("Learn with your fox guide");
        assertTrue(ui.a.screen.equals("study") && ui.has("Division · Change topic"));
    }

    /** Job 8: a whole practice round: read aloud, right, wrong and typed answers, sounds, feedback, results, another mission. */
    @Test public void playRound() throws Exception {
        learner().click("Answer sounds: off").click("Home").click("Explore Addition Adventure").click("Quick mission");
        ui.click("♪ Read question");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Read-aloud is unavailable."));
        answer(true);
        assertTrue(ui.has("You got it!"));
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        ui.click("Pause to read").click("Continue adventure");
        String expected = expected(ui.a.round.optJSONObject("question")); answer(false);
        assertTrue(ui.has("The answer is " + expected + ".") && ui.has("Start at"));
        ui.click("Pause to read").click("Continue adventure");
        assertTrue(ui.has("Question 3 of 5"));
        ui.click("Check answer  ✓");
        assertNotNull(ui.field("Your answer").getError());
        assertEquals(null, ui.a.feedback);
        answer(true).click("Pause to read").click("Continue adventure");
        answer(true).click("Pause to read").click("Continue adventure");
        answer(true).click("Pause to read").click("See my rewards");
        assertTrue(ui.has("4 / 5 correct") && ui.has("★  6 stars earned"));
        ui.click("Another short mission");
        assertEquals(0, ui.a.round.optInt("index"));
        assertEquals("round", ui.a.screen);
    }

    /** Job 9: Back asks; the saved round resumes from home, and after a restart with its answer still waiting. */
    @Test public void pauseAndResume() throws Exception {
        learner().click("Home").click("Explore Addition Adventure").click("Quick mission");
        String id = ui.a.round.optString("id");
        ui.a.onBackPressed(); ui.settle();
        assertTrue(ui.has("Pause this mission?"));
        ui.click("Pause").click("Continue your saved round");
        assertEquals(id, ui.a.round.optString("id"));
        answer(true); launch();
        assertEquals("round", ui.a.screen);
        assertTrue(ui.has("You got it!") && ui.has("Question 1 of 5"));
        ui.click("Pause to read").click("Continue adventure");
        assertEquals(1, ui.a.round.optInt("index"));
    }

    /** Job 21: a refused answer shows the site's message, and "Recover round" reloads the round. */
    @Test public void recoverRound() throws Exception {
        learner().click("Home").click("Explore Addition Adventure").click("Quick mission");
        call(phone(), "", "action", "answer", "student", ui.a.student, "id", ui.a.round.optString("id"), "question", ui.a.round.getJSONObject("question").optInt("id"), "answer", "0");
        answer(true);
        assertTrue(ui.has("That question was already answered."));
        ui.click("Recover round");
        assertTrue(ui.has("Question 1 of 5") && ui.a.feedback != null);
    }

    /** Job 10: the category and difficulty pickers start a quiz; a student with daily tasks left is sent to them. */
    @Test public void quizArena() throws Exception {
        learner(); plan(Api.obj("topic", 1, "level", 1, "count", 5, "limit", 0));
        ui.click("Home").click("Quizzes").click("Addition · Choose category").click("Division").click("All levels · Choose difficulty").click("Growing");
        ui.click("Start 10-question quiz");
        assertEquals(10, ui.a.round.optInt("total"));
        assertEquals(4, ui.a.round.getJSONObject("question").optInt("topic_id"));
        assertEquals(2, ui.a.round.getJSONObject("question").optInt("difficulty"));
        ui.click("Pause mission").click("Pause"); unlock("1234").click("Disconnect this phone").click("Disconnect");
        ui.click("Student login").type(0, "mia.k").type(1, "secret-pass").click("Let’s learn").click("Practice");
        assertTrue(ui.has("Finish your daily tasks first") && ui.has("Start daily quiz →") && !ui.has("Start 5-question practice"));
    }

    /** Job 11: a timed daily quiz: its clock, the empty answer when time runs out, continue, completion with its score. */
    @Test public void dailyQuest() throws Exception {
        learner(); plan(Api.obj("topic", 1, "level", 1, "count", 5, "limit", 5));
        ui.click("Home");
        assertTrue(ui.has("0 / 1 quizzes complete") && ui.has("Basics · 5 questions · 5s per question"));
        ui.click("Start daily quiz →");
        assertTrue(ui.has("s left"));
        ui.click("Pause mission").click("Pause").click("Continue daily quiz →");
        for (int i = 0; i < 150 && ui.a.feedback == null; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); ui.settle(); }
        assertFalse(ui.a.feedback.optBoolean("correct"));
        assertTrue(ui.has("The answer is "));
        for (int i = 0; i < 4; i++) { ui.click("Pause to read").click("Continue adventure"); answer(true); }
        ui.click("Pause to read").click("See my rewards").click("Back to my islands");
        assertTrue(ui.has("1 / 1 quizzes complete") && ui.has("✓ Done · 80% correct") && ui.has("All done!"));
    }
}
