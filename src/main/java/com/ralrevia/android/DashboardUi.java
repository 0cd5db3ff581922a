/*
 * Builds the learner dashboard inside the activity's body container, and a bottom navigation bar
 * inside its root, using the activity's view helpers and its JSON state (student, prefs, stats,
 * learning, profile, screen, busy). home() either shows a parent prompt when no learner is set, or
 * stacks these in order: greeting, progress meter, four navigation tiles, badge summary,
 * saved-round button, daily quest, lock notice and totals card. Every tappable piece goes through
 * action(), which reads the activity's busy flag when the view is built and again on each click.
 * Icons are vector shapes painted by the nested Icon drawable rather than image resources.
 */
package com.ralrevia.android;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class DashboardUi {
    /**
     * Shared ARGB palette. TEAL marks primary or selected elements and MUTED marks secondary text,
     * in both the dashboard and the navigation bar.
     */
    static final int INK = 0xff12334a;
    static final int MUTED = 0xff557085;
    static final int TEAL = 0xff007d87;
    static final int BORDER = 0xffdceaf0;
    static final int SURFACE = 0xfff5fafc;

    /**
     * The activity owns every container and helper used here; this class keeps no state of its own
     * and only appends views to activity.body and activity.root.
     */
    private final MainActivity activity;

    DashboardUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Appends the dashboard to activity.body and never clears it, so a rebuild needs an empty body
     * first, or the views stack a second time.
     */
    void home() {
        // An empty student string means no learner exists yet, so only the welcome and the parent
        // button are shown and the rest is skipped.
        if (activity.student.isEmpty()) {
            activity.fox(activity.body, "Welcome to MathMaster Kids", "Add your first learner to begin.");
            activity.button(activity.body, "Parent: add a learner", TEAL, activity::askParent);
            return;
        }
        // Each call appends to body, so the order of these calls is the vertical order on screen.
        greeting();
        progress();
        tiles();
        achievements();
        // Shown only when a saved round exists and belongs to the current learner. The "" defaults
        // mean a missing roundStudent never matches the non-empty student, and a missing round
        // counts as none.
        if (activity.prefs.getString("roundStudent","").equals(activity.student) && !activity.prefs.getString("round","").isEmpty()) {
            activity.button(activity.body, "Continue your saved round", TEAL, activity::resumeRound);
            activity.space(activity.body, 12);
        }
        activity.dailyQuest(activity.body);
        // The notice is added, but the tiles above stay in place; any blocking of the destinations
        // themselves happens in the activity.
        if (activity.freePlayBlocked()) {
            activity.text(activity.body, "Daily tasks first", 16, INK, true);
            activity.text(activity.body, "Finish your assigned quizzes to unlock extra practice and quizzes. You can study anytime.", 14, MUTED, false);
            activity.space(activity.body, 14);
        }
        LinearLayout totals = activity.card(activity.body, Color.WHITE);
        activity.text(totals, "Your learning journey", 20, INK, true);
        activity.text(totals, activity.stats().optInt("stars") + " stars  ·  " + activity.stats().optInt("finished") + " completed rounds", 15, TEAL, true);
        // Integer division truncates, so 119 seconds of study shows as 1 minute.
        activity.text(totals, activity.stats().optInt("correct") + " correct answers  ·  " + activity.stats().optInt("seconds") / 60 + " minutes studying", 13, MUTED, false);
        activity.button(totals, "View progress & reports", Color.WHITE, () -> activity.navigate("progress"));
        activity.topicWorlds();
    }

    /**
     * One row holds three parts: a 52dp avatar that opens the avatar chooser, a name column, and a
     * 48dp options button.
     */
    private void greeting() {
        LinearLayout greeting = activity.row();

        TextView avatar = new TextView(activity);
        avatar.setText(activity.avatar());
        avatar.setTextSize(27);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(activity.bg(0xffdcf6f4, 0xffbce9e7));
        action(avatar, "Choose your explorer avatar", activity::chooseAvatar);
        greeting.addView(avatar, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)));

        LinearLayout words = activity.col();
        words.setPadding(activity.dp(12), 0, activity.dp(5), 0);
        // Zero width with weight 1 lets the text column take all the width left between the two
        // fixed-size buttons.
        greeting.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.text(words, "Hi, " + activity.profile().optString("name", "explorer") + "! 👋", 22, INK, true);
        activity.text(words, "Ready for a little discovery?", 12, MUTED, false);

        // "more" has no case of its own in Icon.draw, so it falls to the default three-dot
        // drawing.
        ImageView menu = icon("more", INK, 23);
        menu.setPadding(activity.dp(11), activity.dp(11), activity.dp(11), activity.dp(11));
        menu.setBackground(activity.bg(Color.WHITE, BORDER));
        action(menu, "Account and learning options", activity::dashboardOptions);
        greeting.addView(menu, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        activity.body.addView(greeting);
        activity.space(activity.body, 24);
    }

    /**
     * Shows one meter in one of three modes: today's quiz target, recent accuracy, or an empty
     * prompt when neither is available.
     */
    private void progress() {
        JSONObject daily = activity.object(activity.learning(), "daily");
        JSONObject insights = activity.object(activity.learning(), "insights");
        // Target mode needs the daily plan enabled and a positive total; the positive total also
        // guards the division below.
        boolean target = daily.optBoolean("enabled") && daily.optInt("total") > 0;
        boolean scored = insights.has("accuracy") && !insights.isNull("accuracy");
        // Example: 3 of 4 quizzes done gives round(300/4) = 75. Without a target, accuracy is
        // used, otherwise 0. The clamp keeps odd data in range, so 5 of 4 gives 125 and shows as
        // 100.
        int value = target ? Math.round(daily.optInt("completed") * 100f / daily.optInt("total")) : scored ? insights.optInt("accuracy") : 0;
        value = Math.max(0, Math.min(100, value));

        LinearLayout line = activity.row();
        line.addView(icon("chart", TEAL, 28), new LinearLayout.LayoutParams(activity.dp(28), activity.dp(34)));
        LinearLayout copy = activity.col();
        copy.setPadding(activity.dp(12), 0, 0, 0);
        line.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.text(copy, target ? "Today's learning progress" : "Your recent accuracy", 14, INK, true);
        String description = target ? daily.optInt("completed") + " of " + daily.optInt("total") + " daily quizzes complete" :
                scored ? "Quizzes & practice · last 14 days" : "Complete a quiz to get started";
        activity.text(copy, description, 11, MUTED, false);

        LinearLayout meter = activity.row();
        copy.addView(meter);
        // A horizontal ProgressBar whose default look is replaced by a rounded track plus a
        // gradient fill.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        GradientDrawable track = activity.bg(0xffdeebf2, 0);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{TEAL, 0xff0dbca9});
        fill.setCornerRadius(activity.dp(10));
        // ClipDrawable reveals the fill from the start edge in proportion to its level.
        // ProgressBar drives that level only on the layer tagged android.R.id.progress, which is
        // why the ids are set below.
        ClipDrawable clipped = new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, clipped});
        layers.setId(0, android.R.id.background); layers.setId(1, android.R.id.progress);
        bar.setProgressDrawable(layers);
        bar.setMax(100); bar.setProgress(value);
        // The percent is spoken only when a real value exists, so the empty prompt is not read as
        // "0 percent".
        bar.setContentDescription(description + (target || scored ? ", " + value + " percent" : ""));
        meter.addView(bar, new LinearLayout.LayoutParams(0, activity.dp(11), 1));
        // An em dash stands in for the number in the empty mode, matching the spoken description.
        TextView percent = activity.text(meter, target || scored ? value + "%" : "—", 13, INK, true);
        percent.setGravity(Gravity.END); percent.setPadding(activity.dp(10), 0, 0, 0);
        percent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.body.addView(line);
        activity.space(activity.body, 22);
    }

    /**
     * Draws two rows of two large gradient tiles. The arrays are parallel and indexed by tile
     * position, so an entry added to one needs a matching entry in all the others.
     */
    private void tiles() {
        String[] labels = {"Study", "Practice", "Quizzes", "Achievements"};
        String[] descriptions = {"Learn new concepts", "Solve questions", "Test your understanding", "View badges and milestones"};
        String[] icons = {"book", "pencil", "trophy", "star"};
        String[] destinations = {"study", "practice", "quiz", "rewards"};
        int[] colors = {0xff008b97, 0xffff8170, 0xffffc345, 0xffb7edf8};
        int[] ends = {0xff006a79, 0xfff66b57, 0xffffac13, 0xff8ad9ef};
        int[] inks = {Color.WHITE, 0xff552317, 0xff543908, 0xff103e51};
        // i takes the values 0 and 2, giving the rows (Study, Practice) and (Quizzes,
        // Achievements).
        for (int i = 0; i < 4; i += 2) {
            LinearLayout row = activity.row();
            row.setGravity(Gravity.TOP); row.setBaselineAligned(false);
            for (int j = i; j < i + 2; j++) {
                // Copied into a local because the click lambda cannot capture the changing j.
                String destination = destinations[j];
                LinearLayout tile = activity.col();
                tile.setGravity(Gravity.CENTER_HORIZONTAL);
                tile.setPadding(activity.dp(12), activity.dp(17), activity.dp(12), activity.dp(12));
                tile.setMinimumHeight(activity.dp(151));
                tile.setBackground(gradient(colors[j], ends[j], 18));
                tile.setElevation(activity.dp(2));
                tile.addView(icon(icons[j], inks[j], 33), new LinearLayout.LayoutParams(activity.dp(33), activity.dp(35)));
                activity.space(tile, 5);
                // The longer "Achievements" label gets 16sp instead of 19sp, so it fits the
                // half-width tile.
                activity.text(tile, labels[j], labels[j].equals("Achievements") ? 16 : 19, inks[j], true).setGravity(Gravity.CENTER);
                // At least two lines keeps both tiles in a row the same height when one
                // description wraps and the other does not.
                TextView detail = activity.text(tile, descriptions[j], 12, inks[j], false); detail.setGravity(Gravity.CENTER); detail.setMinLines(2);
                LinearLayout arrowRow = activity.row();
                arrowRow.setGravity(Gravity.END); arrowRow.addView(icon("arrow", inks[j], 16), new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16)));
                tile.addView(arrowRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                action(tile, labels[j] + ". " + descriptions[j], () -> activity.navigate(destination));
                // Zero width with weight 1 splits the row in half; the MATCH_PARENT height fills the row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // The left tile gets a 6dp right margin and the right tile a 6dp left margin,
                // which makes a 12dp gap. Both get a 12dp bottom margin.
                lp.setMargins(j % 2 == 0 ? 0 : activity.dp(6), 0, j % 2 == 0 ? activity.dp(6) : 0, activity.dp(12));
                row.addView(tile, lp);
            }
            activity.body.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Counts earned badges and shows them as a single tappable card that leads to the rewards
     * screen.
     */
    private void achievements() {
        JSONArray badges = activity.array(activity.stats(), "badges"); int earned = 0;
        // Each badge is an array whose third entry tells whether it has been earned.
        for (int i = 0; i < badges.length(); i++) { JSONArray badge = badges.optJSONArray(i); if (badge != null && badge.optBoolean(2)) earned++; }
        LinearLayout card = activity.row();
        card.setPadding(activity.dp(13), activity.dp(12), activity.dp(13), activity.dp(12));
        card.setBackground(activity.bg(0xfffff8eb, 0xfff1e4ce));
        ImageView star = icon("star", 0xffa96900, 28);
        star.setBackground(activity.bg(0xffffdf86, 0)); star.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        card.addView(star, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        LinearLayout copy = activity.col(); copy.setPadding(activity.dp(11), 0, activity.dp(7), 0);
        card.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Example: 0 shows the "waiting" text, 1 gives "1 achievement earned!", and 3 gives "3
        // achievements earned!".
        String title = earned == 0 ? "Your first badge is waiting!" : earned + " achievement" + (earned == 1 ? "" : "s") + " earned!";
        activity.text(copy, title, 14, INK, true); activity.text(copy, earned == 0 ? "Every little effort counts." : "Keep it up!", 12, MUTED, false);
        card.addView(icon("arrow", INK, 17), new LinearLayout.LayoutParams(activity.dp(17), activity.dp(17)));
        action(card, title + " View achievements", () -> activity.navigate("rewards"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, activity.dp(4), 0, activity.dp(20));
        activity.body.addView(card, lp);
    }

    /**
     * Adds five equal-width tabs to activity.root. Students and other users get different label,
     * screen and icon sets, but both sets share the same indexes.
     */
    void navigation() {
        LinearLayout nav = activity.row();
        nav.setGravity(Gravity.TOP); nav.setBaselineAligned(false); nav.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(6)); nav.setBackgroundColor(Color.WHITE); nav.setElevation(activity.dp(7));
        String[] labels = activity.isStudent() ? new String[]{"Home", "Study", "Practice", "Quizzes", "Achievements"} : new String[]{"Home", "Study", "Progress", "Rewards", "Parents"};
        String[] screens = activity.isStudent() ? new String[]{"map", "study", "practice", "quiz", "rewards"} : new String[]{"map", "study", "progress", "rewards", "parents"};
        String[] icons = activity.isStudent() ? new String[]{"home", "book", "pencil", "trophy", "star"} : new String[]{"home", "book", "chart", "star", "people"};
        for (int i = 0; i < labels.length; i++) {
            // && binds tighter than ||. For a student, the fifth tab (Achievements) also lights up
            // on the "progress" screen, because the student set has no Progress tab.
            String destination = screens[i]; boolean selected = activity.screen.equals(destination) || activity.isStudent() && i == 4 && activity.screen.equals("progress");
            LinearLayout item = activity.col(); item.setGravity(Gravity.CENTER); item.setMinimumHeight(activity.dp(52)); item.setPadding(activity.dp(1), activity.dp(5), activity.dp(1), activity.dp(4));
            item.setBackground(activity.bg(selected ? 0xffe9f7f9 : Color.WHITE, 0));
            int ink = selected ? TEAL : MUTED; item.addView(icon(icons[i], ink, 23), new LinearLayout.LayoutParams(activity.dp(23), activity.dp(23)));
            // Autosize shrinks the label from 10 to 8 sp in steps of 1.
            TextView label = activity.text(item, labels[i], 10, ink, selected); label.setGravity(Gravity.CENTER); label.setSingleLine(true); label.setAutoSizeTextTypeUniformWithConfiguration(8, 10, 1, TypedValue.COMPLEX_UNIT_SP); label.setPadding(0, activity.dp(3), 0, 0);
            // The Parents tab calls askParent instead of navigating to a "parents" screen.
            action(item, labels[i], () -> { if (destination.equals("parents")) activity.askParent(); else activity.navigate(destination); });
            item.setSelected(selected); nav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        activity.root.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A drawable that paints a named icon with one paint. It takes its color from the constructor,
     * and alpha and color filter are set on the same paint.
     */
    static final class Icon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String name;
        Icon(String name, int color) { this.name = name; paint.setColor(color); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        // Icons are drawn on a 24x24 grid scaled to the drawable bounds.
        @Override public void draw(Canvas canvas) {
            // The saved count is restored at the end, so the translate and scale never reach other
            // drawing on the same canvas.
            int save = canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setStyle(Paint.Style.STROKE);
            // Most shapes are stroked. "chart" and the default switch to fill, and the style is
            // reset to stroke on every draw.
            switch (name) {
                case "home": lines(canvas, 3, 10, 12, 3, 21, 10); lines(canvas, 5, 9, 5, 21, 10, 21, 10, 14, 14, 14, 14, 21, 19, 21, 19, 9); break;
                case "book": lines(canvas, 12, 5, 12, 21); lines(canvas, 12, 5, 8, 3, 2, 3, 2, 19, 8, 19, 12, 21, 16, 19, 22, 19, 22, 3, 16, 3, 12, 5); break;
                case "pencil": lines(canvas, 4, 16, 16, 4, 20, 8, 8, 20, 3, 21, 4, 16, 8, 20); lines(canvas, 14, 6, 18, 10); break;
                case "trophy": lines(canvas, 7, 3, 17, 3, 17, 8); lines(canvas, 7, 3, 7, 8); canvas.drawArc(new RectF(7, 3, 17, 14), 0, 180, false, paint); lines(canvas, 12, 14, 12, 20); lines(canvas, 8, 21, 16, 21); lines(canvas, 6, 5, 3, 5, 3, 8, 7, 11); lines(canvas, 18, 5, 21, 5, 21, 8, 17, 11); break;
                // Ten vertices, 36° apart, starting at the top (-π/2). They alternate between an
                // outer radius of 10 and an inner radius of 4.6 around the grid centre (12, 12),
                // giving a five-pointed outline.
                case "star": Path path = new Path(); for (int i = 0; i < 10; i++) { double angle = i * Math.PI / 5 - Math.PI / 2; float radius = i % 2 == 0 ? 10 : 4.6f; float x = 12 + (float)Math.cos(angle) * radius, y = 12 + (float)Math.sin(angle) * radius; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); canvas.drawPath(path, paint); break;
                case "chart": paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(3, 13, 7, 22, 1, 1, paint); canvas.drawRoundRect(10, 8, 14, 22, 1, 1, paint); canvas.drawRoundRect(17, 2, 21, 22, 1, 1, paint); break;
                case "arrow": lines(canvas, 9, 5, 16, 12, 9, 19); break;
                case "people": canvas.drawCircle(9, 7, 3, paint); canvas.drawCircle(18, 8, 2, paint); canvas.drawArc(new RectF(3, 12, 15, 24), 180, 180, false, paint); canvas.drawArc(new RectF(14, 13, 23, 23), 180, 180, false, paint); break;
                default: paint.setStyle(Paint.Style.FILL); canvas.drawCircle(5, 12, 1.6f, paint); canvas.drawCircle(12, 12, 1.6f, paint); canvas.drawCircle(19, 12, 1.6f, paint); break;
            }
            canvas.restoreToCount(save);
        }
        /**
         * Takes x,y pairs and joins them into one open path. It needs an even count of at least
         * two values, or the index reads past the array.
         */
        private void lines(Canvas c, float... p) { Path path = new Path(); path.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i+1]); c.drawPath(path, paint); }
        /**
         * TRANSLUCENT because only the strokes are painted and the background shows through
         * everywhere else.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { paint.setColorFilter(colorFilter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * The icon is hidden from accessibility because the tappable parent built by action() already
     * carries the spoken label. The minimum size is given in dp.
     */
    ImageView icon(String name, int color, int size) { ImageView view = new ImageView(activity); view.setImageDrawable(new Icon(name, color)); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setMinimumWidth(activity.dp(size)); view.setMinimumHeight(activity.dp(size)); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return view; }
    /**
     * A top-left to bottom-right gradient with a faint white border, wrapped in a RippleDrawable
     * for touch feedback.
     */
    private Drawable gradient(int start, int end, int radius) { GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end}); face.setCornerRadius(activity.dp(radius)); face.setStroke(activity.dp(1), 0x60ffffff); return new RippleDrawable(ColorStateList.valueOf(0x30ffffff), face, null); }
    /**
     * Turns any view into one accessible button. It sets the spoken label, reports the class as
     * Button, and hides the children so they are not announced separately. It disables and dims
     * the view while the activity is busy. The click handler checks busy again because the flag
     * can change after the view is built.
     */
    private void action(View view, String label, Runnable run) { view.setContentDescription(label); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); view.setFocusable(true); view.setClickable(true); view.setEnabled(!activity.busy); view.setAlpha(activity.busy ? .55f : 1f); view.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, android.view.accessibility.AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.Button"); } }); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) { group.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); } } view.setOnClickListener(v -> { if (!activity.busy) run.run(); }); }
}
