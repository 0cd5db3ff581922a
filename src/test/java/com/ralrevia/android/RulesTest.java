package com.ralrevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** A lesson's equation is drawn only when its answer is right and the scene can hold it; else the topic's warm-up. */
    @Test public void explanationModels() {
        StudyMotion.Model m = StudyMotion.fromLesson("Addition", "3 + 4 = 8, so look again: 3 + 4 = 7");
        assertEquals("3 + 4 = 7", m.equation());
        assertTrue(m.matchesLesson);
        m = StudyMotion.fromLesson("Addition", "30 + 40 = 70");
        assertFalse(m.matchesLesson);
        assertEquals("3 + 2 = 5", m.equation());
        assertEquals("3 / 4", StudyMotion.fromLesson("Fractions", "3/4").equation());
        assertNull(StudyMotion.fromLesson("Geometry", "a square has four sides"));
        assertNull(StudyMotion.fromQuestion("1/2 + 1/4 = ?"));
        assertNull(StudyMotion.fromQuestion("13 ÷ 4 = ?"));
        assertEquals("12 ÷ 4 = 3", StudyMotion.fromQuestion("12 ÷ 4 = ?").equation());
    }

    /** The chart keeps a window of days ending on "through" and counts only the results that pass its filters. */
    @Test public void chartFilters() throws Exception {
        JSONObject trend = new JSONObject("{through: '2026-03-10', rounds: ["
            + "{day: '2026-03-10', daily: true, results: [{topic: 1, level: 1, answered: 4, correct: 3}, {topic: 2, level: 2, answered: 2, correct: 0}]},"
            + "{day: '2026-03-09', daily: false, results: [{topic: 2, level: 2, answered: 5, correct: 5}]},"
            + "{day: '2026-02-01', daily: false, results: [{topic: 1, level: 1, answered: 9, correct: 9}]}]}");
        List<LearningGraphics.Day> days = LearningGraphics.filter(trend, 0, 0, false, 14);
        assertEquals(14, days.size());
        assertEquals("2026-02-25", days.get(0).date);
        assertEquals(6, days.get(13).answered);
        assertEquals(50, days.get(13).accuracy());
        assertEquals(100, days.get(12).accuracy());
        days = LearningGraphics.filter(trend, 2, 2, true, 14);
        assertEquals(0, days.get(13).accuracy());
        assertEquals(-1, days.get(12).accuracy());
        assertEquals(9, LearningGraphics.filter(trend, 1, 0, false, 90).get(52).correct);
    }

    /** The progress card sums the days shown and states the change from the first to the latest day with answers. */
    @Test public void changeLine() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.token = "device.secret"; a.student = "s1"; a.screen = "progress";
        a.state = new JSONObject("{active: true, profiles: [{id: 's1', name: 'Mia'}], learning: {s1: {insights: {trend: {through: '2026-03-10', rounds: ["
            + "{day: '2026-03-02', results: [{topic: 1, level: 1, answered: 5, correct: 4}]}, {day: '2026-03-10', results: [{topic: 1, level: 1, answered: 5, correct: 3}]}]}}}}}");
        a.render();
        Ui ui = new Ui(a);
        assertTrue(ui.has("70% accuracy") && ui.has("2 rounds · 10 answers") && ui.has("-20 percentage points"));
    }
}
