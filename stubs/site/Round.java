/*
 * Part of the learning site stand-in (see LearningSite): one round of questions, made per topic and
 * level, and what the app reads of it.
 */
package site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Round {
    /** One question; choices is empty where the app asks for a typed answer. */
    static final class Question {
        final int id, topic, level; final String text, expected, explanation, hint; final List<String> choices = new ArrayList<>(); final JSONObject picture;
        Question(int id, int topic, int level, String text, String expected, String explanation, String hint, JSONObject picture) {
            this.id = id; this.topic = topic; this.level = level; this.text = text; this.expected = expected; this.explanation = explanation; this.hint = hint; this.picture = picture;
        }
    }

    final String id, student, mode; final int topic, limit, task; final String day;
    final List<Question> questions = new ArrayList<>();
    /** Answers given: index counts them, score counts the right ones. */
    int index, score; long started; boolean waiting; JSONObject last;
    /** Whether each answered question was right, in order. */
    final List<Boolean> marks = new ArrayList<>();

    /** task is the daily task's index for a daily round, -1 otherwise; day is the learner's date at the start. */
    Round(String id, String student, String mode, int topic, int level, int count, int limit, int task, String day, Random random, int firstQuestion) {
        this.id = id; this.student = student; this.mode = mode; this.topic = topic; this.limit = limit; this.task = task; this.day = day;
        for (int i = 0; i < count; i++) questions.add(make(firstQuestion + i, topic, level == 0 ? 1 + random.nextInt(3) : level, i % 3 != 2, random));
        started = System.currentTimeMillis();
    }

    boolean finished() { return index >= questions.size(); }

    Question current() { return finished() ? null : questions.get(index); }

    /** Marks the current question; an empty answer (time ran out) is wrong. */
    boolean answer(String given) throws JSONException {
        Question q = current();
        boolean correct = given.replaceAll("\\s", "").equals(q.expected);
        marks.add(correct); index++; if (correct) score++;
        waiting = true;
        last = LearningSite.json("correct", correct, "expected", q.expected, "explanation", q.explanation, "question", q.text);
        return correct;
    }

    JSONObject view() throws JSONException {
        return LearningSite.json("id", id, "mode", mode, "total", questions.size(), "index", index, "score", score, "limit", limit, "started", started,
            "visual", mode.equals("practice") || mode.equals("guided"), "waiting", waiting, "finished", finished(), "question", json(current()), "last", last == null ? JSONObject.NULL : last);
    }

    static Object json(Question q) throws JSONException {
        if (q == null) return JSONObject.NULL;
        JSONObject o = LearningSite.json("id", q.id, "topic_id", q.topic, "question_text", q.text, "difficulty", q.level,
            "visual_allowed", q.level < 3, "visual_required", q.picture != null, "illustrations", q.picture == null ? new JSONArray() : new JSONArray().put(q.picture));
        String[] keys = {"choice_a", "choice_b", "choice_c", "choice_d"};
        for (int i = 0; i < keys.length; i++) o.put(keys[i], i < q.choices.size() ? q.choices.get(i) : "");
        return o;
    }

    static int between(Random r, int low, int high) { return low + r.nextInt(high - low + 1); }

    /** A question of the topic (1 addition … 5 fractions) at level 1–3, with four choices or none. */
    static Question make(int id, int topic, int level, boolean choices, Random r) {
        int a, b, answer; Question q;
        switch (topic) {
            case 1:
                a = level == 1 ? between(r, 1, 8) : level == 2 ? between(r, 10, 40) : between(r, 25, 79); b = level == 1 ? between(r, 1, 10 - a) : level == 2 ? between(r, 2, 9) : between(r, 11, 20); answer = a + b;
                q = new Question(id, topic, level, a + " + " + b + " = ?", "" + answer, a + " + " + b + " = " + answer + ". Start at " + a + " and count on " + b + " more.", "Start at the bigger number and count on the smaller one.", null);
                break;
            case 2:
                a = level == 1 ? between(r, 2, 10) : level == 2 ? between(r, 11, 20) : between(r, 30, 99); b = level == 1 ? between(r, 1, a - 1) : level == 2 ? between(r, 2, 10) : between(r, 11, 29); answer = a - b;
                q = new Question(id, topic, level, a + " − " + b + " = ?", "" + answer, a + " − " + b + " = " + answer + ". Take " + b + " away from " + a + " and count what is left.", "Count back from " + a + ", one step for each one you take away.", null);
                break;
            case 3:
                a = level == 1 ? between(r, 1, 5) : level == 2 ? between(r, 2, 10) : between(r, 6, 12); b = level == 1 ? between(r, 1, 5) : level == 2 ? between(r, 2, 10) : between(r, 6, 12); answer = a * b;
                q = new Question(id, topic, level, a + " × " + b + " = ?", "" + answer, a + " × " + b + " = " + answer + ": " + a + " groups of " + b + " make " + answer + ".", "Make " + a + " equal groups of " + b + " and count them all.", null);
                break;
            case 4:
                b = level == 1 ? between(r, 2, 5) : level == 2 ? between(r, 2, 10) : between(r, 6, 12); answer = level == 1 ? between(r, 1, 5) : level == 2 ? between(r, 2, 10) : between(r, 6, 12); a = answer * b;
                q = new Question(id, topic, level, a + " ÷ " + b + " = ?", "" + answer, a + " ÷ " + b + " = " + answer + ": sharing " + a + " into " + b + " equal groups puts " + answer + " in each.", "Which number times " + b + " makes " + a + "?", null);
                break;
            default:
                b = level == 1 ? between(r, 2, 4) : level == 2 ? between(r, 3, 8) : between(r, 6, 12); a = between(r, 1, b - 1);
                String kind = new String[]{"circle", "bar", "set"}[id % 3];
                q = new Question(id, 5, level, "What fraction of the " + (kind.equals("set") ? "dots" : kind) + " is shaded?", a + "/" + b, a + " of the " + b + " equal parts are shaded, so the fraction is " + a + "/" + b + ".",
                    "Count all the equal parts for the bottom number, then the shaded ones for the top.", LearningSite.json("kind", kind, "numerator", a, "denominator", b, "label", b + " equal parts"));
                if (choices) choose(q, r, a + "/" + b, (b - a) + "/" + b, a + "/" + (b + 1), (a + 1) + "/" + (b + 1), b + "/" + a);
                return q;
        }
        if (choices) choose(q, r, "" + answer, "" + (answer + 1), "" + Math.abs(answer - 1), "" + (answer + 2), "" + (answer + 10), "" + Math.abs(answer - 2));
        return q;
    }

    /** The right answer and the first three distinct wrong ones, shuffled. */
    static void choose(Question q, Random r, String... options) {
        for (String o : options) if (q.choices.size() < 4 && !q.choices.contains(o)) q.choices.add(o);
        Collections.shuffle(q.choices, r);
    }
}
