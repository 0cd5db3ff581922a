/*
 * Builds a vertical card that explains one small sum, difference, product, quotient or fraction. A
 * Model parsed from lesson or question text supplies the numbers and captions, and a Scene view
 * draws stars or a circle whose layout depends on a float phase from 0 to 3. StudyMotion owns that
 * phase: setPhase pushes it into the Scene, redraws, and updates the step label, the caption and
 * the Back/Next buttons. The buttons move the phase by whole steps, or a ValueAnimator sweeps it
 * linearly to 3. A running animator is cancelled before any manual change and when the view is
 * detached or its window is hidden.
 */
package com.ralrevia.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A four-step, scrubbable explanation of one small sum or fraction. Without
 * motion, the play button jumps straight to the final step.
 */
final class StudyMotion extends LinearLayout {
  /**
   * Holds two operands and an operator char from the typographic set (+, −, ×, ÷) or '/' for a
   * fraction a/b. matchesLesson is true when the numbers came from parsed text and false for a
   * topic default.
   */
  static final class Model {
    final int a;
    final int b;
    final char op;
    final boolean matchesLesson;

    Model(int a, int b, char op, boolean matchesLesson) {
      this.a = a;
      this.b = b;
      this.op = op;
      this.matchesLesson = matchesLesson;
    }

    /**
     * Division is integer division, which gives exact answers for the ÷ models that supported()
     * accepts. Any other char, including '/', falls through and returns a unchanged.
     */
    int result() {
      switch (op) {
        case '+': return a + b;
        case '\u2212': return a - b;
        case '\u00d7': return a * b;
        case '\u00f7': return a / b;
        default: return a;
      }
    }

    /**
     * A fraction is shown as just "a / b", with no "= result".
     */
    String equation() {
      return op == '/' ? a + " / " + b : a + " " + op + " " + b + " = " + result();
    }

    /**
     * Keeps every picture small enough to draw: at most 24 stars, at most 6 groups or baskets, and
     * fractions up to twelfths. For example, 12 ÷ 3 passes because 12 % 3 == 0 and 12 / 3 = 4 ≤ 6,
     * while 30 ÷ 5 fails because 30 > 24.
     */
    boolean supported() {
      switch (op) {
        case '+': return a >= 0 && b >= 0 && a + b <= 24;
        case '\u2212': return a >= b && b >= 0 && a <= 24;
        case '\u00d7': return a >= 1 && b >= 1 && a <= 6 && b <= 6 && a * b <= 24;
        case '\u00f7': return a >= 1 && a <= 24 && b >= 1 && b <= 6 && a % b == 0 && a / b <= 6;
        case '/': return a >= 0 && a <= b && b >= 1 && b <= 12;
        default: return false;
      }
    }

    /**
     * Step 0, 1 and 2 each have their own sentence, and any higher step gets the final summary.
     * The last block handles '/' and any other operator.
     */
    String caption(int step) {
      if (op == '+') {
        if (step == 0) return "Start with " + a + " gold stars and " + b + " blue stars.";
        if (step == 1) return "Bring the two groups together.";
        if (step == 2) return "Count every star once. None are taken away.";
        return a + " + " + b + " = " + result() + ". There are " + result() + " stars altogether.";
      }
      if (op == '\u2212') {
        if (step == 0) return "Start with " + a + " stars.";
        if (step == 1) return "Take away " + b + " stars. Watch them move out.";
        if (step == 2) return "Count only the stars that are left.";
        return a + " − " + b + " = " + result() + ". " + result() + " stars are left.";
      }
      if (op == '\u00d7') {
        if (step == 0) return "Make " + a + " equal groups.";
        if (step == 1) return "Put " + b + " stars in every group.";
        if (step == 2) return "Each group has the same number. Count all the stars.";
        return a + " groups of " + b + " make " + result() + ". " + equation() + ".";
      }
      if (op == '\u00f7') {
        if (step == 0) return "Start with " + a + " stars and " + b + " empty baskets.";
        if (step == 1) return "Give one star to each basket, then go around again.";
        if (step == 2) return "Check: every basket has the same number.";
        return "Each basket gets " + result() + " stars. " + equation() + ".";
      }
      if (step == 0) return "One whole circle.";
      if (step == 1) return "Split it into " + b + " equal parts.";
      if (step == 2) return "Color " + a + " of those equal parts.";
      return a + " out of " + b + " equal parts is " + a + "/" + b + ".";
    }
  }

  /**
   * Draws the current phase of the Model. Per operator, the motion runs over roughly phase 0 to 2,
   * and phase 3 only changes the caption.
   */
  static final class Scene extends View {
    final Model model;
    final boolean hint;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float phase;

    Scene(Context c, Model model, boolean hint) {
      super(c);
      this.model = model;
      this.hint = hint;
      // A hint scene opens on step 2 (index 2) in both its drawing and its spoken description.
      phase = hint ? 2f : 0f;
      setBackground(AdventureTheme.rounded(0xFFF2F8FF, 18, c));
      setContentDescription(model.caption(hint ? 2 : 0));
    }

    /**
     * Draws the star twice: a darkened copy two pixels lower acts as a drop shadow under the
     * coloured one.
     */
    void token(Canvas canvas, float cx, float cy, float r, int color) {
      AnswerAnimation.star(canvas, paint, cx, cy + 2f, r, AdventureTheme.blend(color, Color.BLACK, .13f));
      AnswerAnimation.star(canvas, paint, cx, cy, r, color);
    }
    /**
     * Returns the centre x, centre y and radius of item i in a centred grid of n items with at
     * most maxCols columns. For example, n=5, maxCols=3 in a 300×200 box gives 3 cols, 2 rows and
     * a cell of 100. Item 4 then lands at (x+150, y+150), with a radius of min(32, 14dp).
     */
    float[] slot(int i, int n, float x, float y, float w, float h, int maxCols) {
      int cols = Math.min(maxCols, Math.max(1, n));
      int rows = Math.max(1, (n + cols - 1) / cols);
      float cell = Math.min(w / cols, h / rows);
      return new float[] { x + (w - cols * cell) / 2f + (i % cols + .5f) * cell,
          y + (h - rows * cell) / 2f + (i / cols + .5f) * cell,
          Math.min(cell * .32f, 14f * getResources().getDisplayMetrics().density) };
    }
    void box(Canvas canvas, float x, float y, float w, float h, int color) {
      paint.setColor(color);
      canvas.drawRoundRect(x, y, x + w, y + h, 12f, 12f, paint);
    }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float w = getWidth(), h = getHeight();
      float density = getResources().getDisplayMetrics().density;
      float inset = 12f * density;
      // Motion finishes at phase 2: phase 0 → 0, 1 → 0.5, 2 or more → 1.
      float move = Math.min(1f, phase / 2f);
      int a = model.a, b = model.b;
      // Each star is interpolated from its own half of the view (gold a on the left, blue b on the
      // right, three columns each) to its place in one combined grid of up to six columns.
      if (model.op == '+') {
        for (int i = 0; i < a + b; i++) {
          boolean left = i < a;
          float[] from = slot(left ? i : i - a, left ? a : b, left ? inset : w / 2f + inset, inset, w / 2f - inset * 2f, h - inset * 2f, 3);
          float[] to = slot(i, a + b, inset, inset, w - inset * 2f, h - inset * 2f, 6);
          token(canvas, from[0] + (to[0] - from[0]) * move,
              from[1] + (to[1] - from[1]) * move, from[2] + (to[2] - from[2]) * move,
              left ? 0xFFFFBD32 : 0xFF38B9ED);
        }
      } else if (model.op == '\u2212') {
        for (int i = 0; i < a; i++) {
          float[] p = slot(i, a, inset, inset, w - inset * 2f, h - inset * 2f, 6);
          // The first a−b stars stay. Each of the last b slots keeps a grey placeholder circle
          // while its blue star slides right by w·move, so it leaves the view as move reaches 1.
          if (i < a - b) token(canvas, p[0], p[1], p[2], 0xFFFFBD32);
          else {
            paint.setColor(0xFFDBE6EF); canvas.drawCircle(p[0], p[1], p[2], paint);
            if (move < 1f) {
              canvas.save(); canvas.translate(w * move, 0); token(canvas, p[0], p[1], p[2], 0xFF38B9ED); canvas.restore();
            } else { paint.setColor(0xFF9BABBC); paint.setStrokeWidth(density * 2f);
              canvas.drawLine(p[0] - p[2] * .6f, p[1] - p[2] * .6f, p[0] + p[2] * .6f, p[1] + p[2] * .6f, paint);
            }
          }
        }
      } else if (model.op == '\u00d7' || model.op == '\u00f7') {
        boolean division = model.op == '\u00f7';
        // For ÷, the groups are b baskets holding a/b each; for ×, they are a groups of b. Either
        // way, total is the number of stars.
        int groups = division ? b : a, each = division ? a / b : b, total = groups * each;
        int cols = Math.min(groups, 3), rowCount = (groups + cols - 1) / cols;
        // Division reserves the top 36% of the height for the pile of undealt stars.
        float top = division ? h * .36f : inset, cellW = (w - inset * 2f) / cols;
        float cellH = (h - top - inset) / rowCount;
        for (int g = 0; g < groups; g++) {
          box(canvas, inset + (g % cols) * cellW + 3f * density, top + (g / cols) * cellH + 3f * density,
              cellW - 6f * density, cellH - 6f * density, 0xFFDCE9FF);
        }
        for (int i = 0; i < total; i++) {
          // Division deals round-robin, one star per basket and then around again, to match the
          // step-1 caption. Multiplication fills one group at a time.
          int g = division ? i % groups : i / each;
          int j = division ? i / groups : i % each;
          float[] to = slot(j, each, inset + (g % cols) * cellW, top + (g / cols) * cellH, cellW, cellH, 3);
          // Division moves one star after another between phase 0.4 and 2.0. With total=12, star 0
          // is done by about 0.53 and star 11 finishes exactly at 2.0. Multiplication grows one
          // group at a time between phase 0.2 and 2.0.
          float p = division ? Math.max(0f, Math.min(1f, (phase - .4f) * total / 1.6f - i))
              : Math.max(0f, Math.min(1f, (phase - .2f) * groups / 1.8f - g));
          if (division) {
            float[] from = slot(i, total, inset, inset, w - inset * 2f, top - inset * 1.3f, 12);
            token(canvas, from[0] + (to[0] - from[0]) * p, from[1] + (to[1] - from[1]) * p, to[2], 0xFFFFBD32);
          } else if (p > 0f) {
            // A group's stars scale up from nothing by p and are skipped entirely while p is 0.
            token(canvas, to[0], to[1], to[2] * p, 0xFFFFBD32);
          }
        }
      } else {
        float size = Math.min(w, h) - inset * 2f;
        RectF circle = new RectF((w - size) / 2f, (h - size) / 2f, (w + size) / 2f, (h + size) / 2f);
        // Slices fill during phase 1 to 2. With a=3 at phase 1.5, floor(0.5·3) = 1 slice is
        // coloured, and from phase 2 all a are.
        int filled = phase >= 2f ? a : (int) (Math.max(0f, phase - 1f) * a);
        for (int i = 0; i < b; i++) {
          paint.setColor(i < filled ? 0xFF39B6DA : 0xFFDCE7F1);
          // Slices start at 12 o'clock (−90°) and go clockwise, each spanning 360/b degrees.
          canvas.drawArc(circle, -90f + i * 360f / b, 360f / b, true, paint);
        }
        // The white dividers appear from step 2, where the caption talks about splitting into
        // equal parts.
        if (phase >= 1f) {
          paint.setColor(Color.WHITE); paint.setStrokeWidth(density * 3f);
          for (int i = 0; i < b; i++) {
            double angle = Math.toRadians(-90f + i * 360f / b);
            canvas.drawLine(w / 2f, h / 2f, w / 2f + (float) Math.cos(angle) * size / 2f,
                h / 2f + (float) Math.sin(angle) * size / 2f, paint);
          }
        }
      }
    }
  }

  final Model model;
  final boolean motion;
  final Scene scene;
  final TextView caption;
  final TextView stepLabel;
  final Button previous;
  final Button next;
  final Button play;
  ValueAnimator animator;
  float phase;
  /**
   * The step whose caption was last set; −1 forces the first setPhase to write a caption.
   */
  int announced = -1;

  /**
   * Maps typed ASCII -, * and / to the signs Model switches on; every other char passes through
   * unchanged.
   */
  static char operator(char c) { return c == '-' ? '−' : c == '*' ? '×' : c == '/' ? '÷' : c; }

  static Model fromLesson(String topic, String example) {
    // Lookarounds reject digits that belong to a longer number, decimal or fraction. The stated
    // answer must equal result(), so a wrong or unsupported equation in the example is skipped for
    // the next match.
    Matcher m = Pattern.compile("(?<![\\d./])([0-9]{1,2})\\s*([+−×÷*/-])\\s*([0-9]{1,2})\\s*=\\s*([0-9]{1,2})(?![\\d./])").matcher(example);
    while (m.find()) {
      Model model = new Model(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)),
          operator(m.group(2).charAt(0)), true);
      if (model.supported() && model.result() == Integer.parseInt(m.group(4))) return model;
    }
    // Without a usable equation, the first matching topic keyword picks a built-in example with
    // matchesLesson false, checked in the order shown. No keyword gives null.
    String normalizedTopic = topic.toLowerCase(Locale.ROOT);
    if (normalizedTopic.contains("fraction")) {
      Matcher fraction = Pattern.compile("(?<![\\d./])([0-9]{1,2})/([0-9]{1,2})(?![\\d./])").matcher(example);
      // matches() needs the whole example to be exactly "a/b".
      if (fraction.matches()) {
        Model model = new Model(Integer.parseInt(fraction.group(1)), Integer.parseInt(fraction.group(2)), '/', true);
        if (model.supported()) return model;
      }
      // A fraction topic whose example is not a supported a/b still shows three quarters.
      return new Model(3, 4, '/', false);
    }
    if (normalizedTopic.contains("subtraction")) return new Model(7, 3, '\u2212', false);
    if (normalizedTopic.contains("multiplication")) return new Model(3, 4, '\u00d7', false);
    if (normalizedTopic.contains("division")) return new Model(12, 3, '\u00f7', false);
    if (normalizedTopic.contains("addition")) return new Model(3, 2, '+', false);
    return null;
  }

  static Model fromQuestion(String question) {
    // Unlike the lesson pattern, this one excludes '/' and needs no "= answer". Only the first
    // match is tried, and an unsupported one gives null rather than a further search.
    Matcher m = Pattern.compile("(?<![\\d./])([0-9]{1,2})\\s*([+−×÷*-])\\s*([0-9]{1,2})(?![\\d./])").matcher(question);
    if (!m.find()) return null;
    Model model = new Model(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)),
        operator(m.group(2).charAt(0)), true);
    return model.supported() ? model : null;
  }

  StudyMotion(Context c, Model model, boolean motion) {
    super(c);
    this.model = model;
    this.motion = motion;
    setOrientation(VERTICAL);
    stepLabel = AdventureTheme.label(c, "", 12, MainActivity.TEAL);
    addView(stepLabel);
    // The scene always starts at phase 0, and setPhase(0) at the end of the constructor then fills
    // the step label, caption and buttons.
    scene = new Scene(c, model, false);
    addView(scene, new LayoutParams(LayoutParams.MATCH_PARENT, AdventureTheme.dp(c, 176)));
    caption = AdventureTheme.label(c, "", 17, MainActivity.NAVY);
    caption.setMinHeight(AdventureTheme.dp(c, 74));
    caption.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    addView(caption);
    play = control(motion ? "▶ Play explanation" : "Show final step", () -> {
      // While animating, this button pauses and keeps the current phase. Without motion, it jumps
      // straight to the final phase.
      if (animator != null && animator.isRunning()) stop(); else if (!motion) setPhase(3); else play();
    });
    addView(play, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    LinearLayout controls = new LinearLayout(c);
    controls.setOrientation(HORIZONTAL);
    previous = control("← Back", () -> step(-1));
    next = control("Next step →", () -> step(1));
    LinearLayout.LayoutParams back = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    back.setMargins(0, AdventureTheme.dp(c, 8), AdventureTheme.dp(c, 4), 0);
    controls.addView(previous, back);
    LinearLayout.LayoutParams forward = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    forward.setMargins(AdventureTheme.dp(c, 4), AdventureTheme.dp(c, 8), 0, 0);
    controls.addView(next, forward);
    addView(controls);
    // stop() first so a running animator cannot overwrite the reset to phase 0.
    Button replay = control("↻ Replay from start", () -> { stop(); setPhase(0); if (motion) play(); });
    LayoutParams replayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    replayParams.topMargin = AdventureTheme.dp(c, 8);
    addView(replay, replayParams);
    setPhase(0);
  }

  Button control(String text, Runnable action) {
    Button b = new Button(getContext());
    b.setText(text);
    b.setAllCaps(false);
    b.setTextSize(14);
    b.setTextColor(MainActivity.NAVY);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    // Keeps each button at least 48dp tall.
    b.setMinHeight(AdventureTheme.dp(getContext(), 48));
    b.setPadding(AdventureTheme.dp(getContext(), 8), AdventureTheme.dp(getContext(), 8),
        AdventureTheme.dp(getContext(), 8), AdventureTheme.dp(getContext(), 10));
    b.setBackground(AdventureTheme.button(getContext(), 0xFFE8F1FF));
    b.setOnClickListener(v -> action.run());
    return b;
  }

  /**
   * Clamps to 0–3 and then pushes the value to the Scene. The caption and content description are
   * rewritten only when the whole step changes, so the polite live region gets one announcement
   * per step rather than one per animation frame.
   */
  void setPhase(float value) {
    phase = Math.max(0f, Math.min(3f, value));
    scene.phase = phase;
    scene.invalidate();
    // The min keeps phase 3 on the fourth step ("STEP 4 OF 4").
    int step = Math.min(3, (int) phase);
    stepLabel.setText("STEP " + (step + 1) + " OF 4");
    if (announced != step) {
      caption.setText(model.caption(step));
      scene.setContentDescription(model.caption(step));
      announced = step;
    }
    previous.setEnabled(phase > 0f); previous.setAlpha(phase > 0f ? 1f : .45f);
    next.setEnabled(phase < 3f); next.setAlpha(phase < 3f ? 1f : .45f);
  }

  void step(int direction) {
    stop();
    // Moves to the next whole step in either direction. From phase 1.5, Next gives 2 and Back
    // gives 1; from exactly 2, Back gives 1.
    setPhase(direction > 0 ? (int) phase + 1 : (int) Math.ceil(phase) - 1);
  }

  void play() {
    stop();
    if (phase >= 3f) setPhase(0);
    // When the system has animations turned off, the explanation jumps to the final step as it
    // does without motion.
    if (!motion || !ValueAnimator.areAnimatorsEnabled()) { setPhase(3); return; }
    animator = ValueAnimator.ofFloat(phase, 3f);
    // Two seconds per remaining step keeps the speed constant: from phase 0 the sweep lasts 6000
    // ms, and from phase 1 it lasts 4000 ms.
    animator.setDuration((long) ((3f - phase) * 2000));
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(a -> setPhase((Float) a.getAnimatedValue()));
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator a) { play.setText("▶ Replay explanation"); }
    });
    play.setText("Ⅱ Pause explanation");
    animator.start();
  }

  void stop() {
    // cancel() also fires onAnimationEnd, which writes "Replay"; setting the label afterwards
    // makes the label match the phase actually reached.
    if (animator != null) { animator.cancel(); animator = null; }
    play.setText(motion ? (phase >= 3f ? "▶ Replay explanation" : "▶ Play explanation") : "Show final step");
  }

  @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
  @Override protected void onWindowVisibilityChanged(int visibility) {
    // stop() writes to play, so the call is skipped while play is still unset.
    super.onWindowVisibilityChanged(visibility); if (visibility != VISIBLE && play != null) stop();
  }
}
