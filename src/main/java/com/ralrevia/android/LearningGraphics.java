/*
 * Turns a practice-history JSON object into per-day totals and renders them, along with a fraction
 * picture, as custom views. `filter` builds a run of consecutive dates ending at the trend's
 * "through" day, then adds matching round results into those days. `describe` and `TrendView` both
 * read the resulting list, and `TrendView` uses `describe` as its content description.
 * `FractionView` draws numerator-of-denominator as pie slices, a grid of dots or a bar of cells,
 * depending on its kind.
 */
package com.ralrevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LearningGraphics {
    /**
     * Mutable per-date accumulator filled by `filter`. `date` is the ISO yyyy-MM-dd text from
     * `LocalDate.toString`.
     */
    static final class Day {
        String date; int rounds, answered, correct;
        Day(String date) { this.date = date; }
        /**
         * Returns -1 when nothing was answered, otherwise a rounded percentage; for example, 2 of
         * 3 gives 66.67, rounded to 67.
         */
        int accuracy() { return answered == 0 ? -1 : (int) Math.round(correct * 100.0 / answered); }
    }

    /**
     * A topic or level of 0 matches any value. `days` sets the window length, and 0 or less yields
     * an empty list. Rounds dated outside the window are ignored. `LocalDate.parse` throws when
     * "through" is absent or not an ISO date.
     */
    static List<Day> filter(JSONObject trend, int topic, int level, boolean dailyOnly, int days) {
        List<Day> all = new ArrayList<>();
        Map<String, Day> byDate = new HashMap<>();
        LocalDate end = LocalDate.parse(trend.optString("through"));
        // Builds the list oldest first: with days=3 it holds through minus 2, through minus 1,
        // then through itself.
        for (int i = days - 1; i >= 0; i--) {
            Day d = new Day(end.minusDays(i).toString());
            all.add(d); byDate.put(d.date, d);
        }
        JSONArray rounds = trend.optJSONArray("rounds");
        if (rounds == null) return all;
        for (int i = 0; i < rounds.length(); i++) {
            JSONObject r = rounds.optJSONObject(i);
            Day day = byDate.get(r.optString("day"));
            // With `dailyOnly`, rounds whose daily flag is absent or false are dropped.
            if (day == null || (dailyOnly && !r.optBoolean("daily"))) continue;
            JSONArray values = r.optJSONArray("results");
            if (values == null) continue;
            int answered = 0, correct = 0;
            for (int v = 0; v < values.length(); v++) {
                JSONObject item = values.optJSONObject(v);
                // `optInt` returns 0 for a missing field, so under a nonzero topic or level filter
                // such items never match.
                if ((topic != 0 && topic != item.optInt("topic"))
                        || (level != 0 && level != item.optInt("level"))) continue;
                answered += item.optInt("answered"); correct += item.optInt("correct");
            }
            // A round counts toward `rounds` only when its filtered results answered at least one
            // question.
            if (answered > 0) { day.rounds++; day.answered += answered; day.correct += correct; }
        }
        return all;
    }

    /** Plain-text equivalent of the trend chart for TalkBack users. */
    static String describe(List<Day> days) {
        // Writes one line per day in list order, either "No practice" or accuracy,
        // correct/answered and round count, such as "67% · 2/3 correct · 1 rounds".
        StringBuilder s = new StringBuilder();
        for (Day d : days) {
            s.append(d.date).append(": ");
            s.append(d.answered == 0 ? "No practice"
                    : d.accuracy() + "% · " + d.correct + '/' + d.answered + " correct · "
                            + d.rounds + " rounds");
            s.append('\n');
        }
        return s.toString();
    }

    static class FractionView extends View {
        final int n, d; final String kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        FractionView(Context c, JSONObject o) {
            // Clamping the denominator to 1..100 (default 1) bounds the part count and prevents
            // division by zero. The numerator is not clamped, so a value above d shades every part
            // and a negative one shades none.
            super(c); n = o.optInt("numerator"); d = Math.max(1, Math.min(100, o.optInt("denominator", 1)));
            kind = o.optString("kind"); setContentDescription(n + " of " + d
                    + (kind.equals("set") ? " objects" : " equal parts") + " shaded");
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c); float W = getWidth(), H = getHeight(), pad = getResources().getDisplayMetrics().density * 8; p.setStyle(Paint.Style.FILL);
            // Draws d wedges clockwise from twelve o'clock, filling the first n with TEAL. White
            // spokes then separate the wedges, skipped when d is 1 so a whole circle shows no
            // seam.
            if (kind.equals("circle")) {
                float size = Math.min(W, H) - pad * 2, x = (W - size) / 2, y = (H - size) / 2;
                RectF box = new RectF(x, y, x + size, y + size);
                for (int i = 0; i < d; i++) { p.setColor(i < n ? MainActivity.TEAL : Color.rgb(223, 232, 242));
                    c.drawArc(box, -90f + 360f * i / d, 360f / d, true, p); }
                p.setStyle(Paint.Style.STROKE); p.setColor(Color.WHITE); p.setStrokeWidth(2);
                if (d > 1) for (int i = 0; i < d; i++) { double a = Math.toRadians(-90f + 360f * i / d);
                    c.drawLine(W / 2, H / 2, W / 2 + (float) Math.cos(a) * size / 2,
                            H / 2 + (float) Math.sin(a) * size / 2, p); }
                c.drawOval(box, p); p.setStyle(Paint.Style.FILL);
            } else if (kind.equals("set")) {
                // Lays out at most 10 dots per row; for example, d=12 gives 10 columns and 2 rows.
                // `r` is the largest cell that fits both width and height, and the grid is
                // centered.
                int cols = Math.min(d, 10), rows = (d + cols - 1) / cols;
                float r = Math.min((W - pad * 2) / cols, (H - pad * 2) / rows);
                for (int i = 0; i < d; i++) {
                    float x = (W - cols * r) / 2 + (i % cols + .5f) * r,
                            y = (H - rows * r) / 2 + (i / cols + .5f) * r;
                    // Each dot is filled and then outlined in TEAL, so unshaded dots still show an
                    // edge.
                    p.setColor(i < n ? MainActivity.TEAL : Color.rgb(223, 232, 242)); c.drawCircle(x, y, r * .32f, p);
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); p.setColor(MainActivity.TEAL);
                    c.drawCircle(x, y, r * .32f, p); p.setStyle(Paint.Style.FILL);
                }
            } else {
                // Splits the padded width into d equal cells; the -1 leaves a one-pixel gap
                // between neighbouring cells.
                float unit = (W - pad * 2) / d;
                for (int i = 0; i < d; i++) { p.setColor(i < n ? MainActivity.TEAL : Color.rgb(223, 232, 242));
                    c.drawRect(pad + unit * i, pad, pad + unit * (i + 1) - 1, H - pad, p); }
            }
        }
    }

    static class TrendView extends View {
        final List<Day> days; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final float density;
        TrendView(Context c, List<Day> d) { super(c); days = d; density = getResources().getDisplayMetrics().density;
            setContentDescription("Daily accuracy line chart. " + describe(days)); }
        @Override protected void onDraw(Canvas c) {
            // The plot area keeps 38dp on the left for percent labels and 28dp below for date
            // labels.
            super.onDraw(c); float left = density * 38, right = getWidth() - density * 10, top = density * 14,
                    bottom = getHeight() - density * 28; p.setTextSize(density * 10); p.setStrokeWidth(density);
            // Gridlines at 0, 50 and 100 percent; y maps 0% to `bottom` and 100% to `top`.
            for (int tick = 0; tick <= 100; tick += 50) { float y = bottom - tick * (bottom - top) / 100f;
                p.setColor(Color.rgb(218, 229, 238)); c.drawLine(left, y, right, y, p);
                p.setColor(MainActivity.NAVY); c.drawText(tick + "%", 0, y + density * 4, p); }
            Path path = new Path(); boolean first = true; p.setColor(MainActivity.TEAL);
            for (int i = 0; i < days.size(); i++) { Day d = days.get(i);
                // x spreads days evenly by list index, so empty days keep their slot while the
                // line skips them and joins across the gap. `Math.max` keeps a single day from
                // dividing by zero and places it at the left edge.
                if (d.answered == 0) continue; float x = left + i * (right - left) / Math.max(1, days.size() - 1);
                float y = bottom - d.accuracy() * (bottom - top) / 100f;
                if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y); }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(density * 3); c.drawPath(path, p); p.setStyle(Paint.Style.FILL);
            // A dot marks each day with answers, at the same position as its line vertex.
            for (int i = 0; i < days.size(); i++) { Day d = days.get(i); if (d.answered <= 0) continue;
                c.drawCircle(left + i * (right - left) / Math.max(1, days.size() - 1),
                        bottom - d.accuracy() * (bottom - top) / 100f, density * 3.5f, p); }
            p.setColor(MainActivity.NAVY); if (!days.isEmpty()) {
                // `substring(5)` drops the year from the ISO date, leaving MM-dd. The first label
                // is left-aligned at the plot start, and the last is right-aligned to the plot
                // end.
                c.drawText(days.get(0).date.substring(5), left, getHeight() - density * 5, p);
                String last = days.get(days.size() - 1).date.substring(5); c.drawText(last, right - p.measureText(last), getHeight() - density * 5, p); }
        }
    }
}
