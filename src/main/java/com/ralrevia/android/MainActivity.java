/*
 * Runs a children's math practice app in a single activity that builds every screen in code.
 * Handlers change fields such as screen, state, round, feedback, error and busy, then call
 * render(), which throws away the old view tree and rebuilds the page from those fields. Server
 * work goes through request(): it sets busy, runs Api.call on one background thread, and posts the
 * result back to the main thread, where busy is cleared and either the callback runs or the
 * failure message becomes the error card. The sign-in token lives in SecureStore. The chosen
 * learner, the saved round id and the study timer live in the "adventure" preferences so they
 * survive a restart. A round moves through createRound or resumeRound, then answer(), then the
 * feedback card, then advance() after a timed delay, and finally results. The refresh monitor, the
 * auto-advance and the per-question clock are main-thread runnables that are cancelled on pause
 * and on every render.
 */
package com.ralrevia.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI state is kept in mutable fields that render() reads. Handlers never patch views in place,
 * so any view reference held across a render (clockText, studyMotion, answerAnimation) points into
 * a discarded tree and has to be reset or rebuilt there.
 */
public class MainActivity extends Activity {
    /**
     * button() compares its colour argument with WHITE to pick NAVY text, so white buttons must be
     * passed this exact constant for their labels to stay readable.
     */
    static final int WHITE = Color.WHITE, NAVY = Color.rgb(22, 43, 83), BLUE = Color.rgb(36, 89, 217), TEAL = Color.rgb(8, 127, 140), GREEN = Color.rgb(20, 123, 85), GOLD = Color.rgb(140, 86, 0), BG = Color.rgb(237, 246, 252);
    /**
     * Worker results, timers and auto-advance are all posted to this main-thread handler, so the
     * activity fields are only read and written on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs submitted tasks one at a time in order. request() also refuses new
     * calls while busy, so at most one tracked request is in flight.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    SecureStore secure;
    SharedPreferences prefs;
    LinearLayout root, body;
    /**
     * screen picks the page in render(); values the switch does not list fall through to the
     * dashboard home. parent holds the parent-controls token returned by unlock and is cleared on
     * stop and on most navigation. error is drawn as a card at the top of the next render.
     */
    String token = "", parent = "", student = "", screen = "map", error = "", hint = "";
    /**
     * A pending phone-link attempt: a UUID id and a 64-character hex secret, kept in the
     * instance-state bundle. pendingUntil is the epoch-millisecond expiry, set ten minutes ahead.
     */
    String pendingId = "", pendingSecret = "";
    /**
     * Progress chart filters: chartTopic 0 means all categories, chartLevel 0 means all levels,
     * and chartRange is one of 14, 30 or 90 days.
     */
    int chartTopic = 0, chartLevel = 0, chartRange = 30;
    boolean chartDaily = false;
    /**
     * state is the last /api/core reply fetched without a body. round is the current round reply
     * with a local "mode" key added. feedback is the answer reply plus "questionText"; while it is
     * non-null the round page shows the feedback card instead of the question.
     */
    JSONObject state, round, feedback;
    StudyMotion studyMotion;
    AnswerAnimation answerAnimation;
    /**
     * level 0 means a mixed-difficulty round. lessonIndex points into the lessons filtered by
     * topic and is clamped in study().
     */
    int topic = 0, level = 0, lessonIndex = 0;
    long pendingUntil = 0;
    /**
     * busy is true while request() waits for the server; buttons built during that time are
     * disabled and the schedulers skip their work. foreground is true between onResume and
     * onPause. pausedAdvance stops auto-advance for the current feedback card only.
     */
    boolean busy = false, foreground = false, pausedAdvance = false, sound = false, speechReady = false;
    Runnable monitorRunnable, advanceRunnable, clockRunnable;
    TextView clockText;
    /**
     * Holds "roundId:questionId" for the last question the clock submitted on timeout, so a
     * restarted clock does not send a second empty answer for the same question.
     */
    String timedOutQuestion = "";
    TextToSpeech speech;
    ToneGenerator tone;

    /**
     * The token is loaded before the first render so that render() can choose between the welcome
     * page and the loading page. refresh(true) then lets a round saved for this learner be
     * resumed.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("adventure", MODE_PRIVATE);
        secure = new SecureStore(this);
        token = secure.load();
        student = prefs.getString("student", "");
        sound = prefs.getBoolean("sound", false);
        // Only the link attempt and the topic and level survive recreation here; state, round and
        // feedback are fetched again by refresh().
        if (saved != null) {
            pendingId = saved.getString("pendingId", "");
            pendingSecret = saved.getString("pendingSecret", "");
            pendingUntil = saved.getLong("pendingUntil", 0);
            topic = saved.getInt("topic", 0);
            level = saved.getInt("level", 0);
        }
        // The speech engine starts asynchronously. Until this callback reports success,
        // speechReady stays false and speak() shows a toast instead of reading aloud. The null
        // check covers the speech field, which is assigned only once the constructor returns.
        speech = new TextToSpeech(this, s -> {
            speechReady = s == TextToSpeech.SUCCESS;
            if (speechReady && speech != null) speech.setLanguage(Locale.ENGLISH);
        });
        // If the tone generator cannot be created, tone stays null and answer() skips the sound.
        try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 35); }
        catch (Exception ignored) {}
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(WHITE);
        // On API 33 and later, back gestures reach handleBack through the dispatcher; older
        // versions reach it through the onBackPressed override.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        render();
        if (!token.isEmpty()) refresh(true);
    }

    /**
     * Stores exactly the values onCreate reads back from the bundle; the keys must match on both
     * sides.
     */
    @Override public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putString("pendingId", pendingId);
        b.putString("pendingSecret", pendingSecret);
        b.putLong("pendingUntil", pendingUntil);
        b.putInt("topic", topic);
        b.putInt("level", level);
    }

    /**
     * Restarts the three main-thread timers that onPause cancelled. Auto-advance is only
     * rescheduled while a feedback card is showing.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        scheduleMonitor();
        if (feedback != null) scheduleAdvance();
        scheduleQuestionClock();
    }

    /**
     * foreground is cleared first so any runnable that still fires sees it and stops. Elapsed
     * study time is frozen into preferences before the save is attempted, because the save is
     * skipped while busy and can then be retried later from the stored seconds.
     */
    @Override protected void onPause() {
        foreground = false;
        if (monitorRunnable != null) handler.removeCallbacks(monitorRunnable);
        cancelAdvance();
        cancelClock();
        stopMotion();
        if (speech != null) speech.stop();
        markStudyStopped();
        saveStudy(false);
        super.onPause();
    }

    /**
     * Dropping the parent token whenever the activity stops means parent controls need the PIN
     * again after the app was in the background. A parents page that is still open is replaced by
     * the map.
     */
    @Override protected void onStop() {
        parent = "";
        if (screen.equals("parents")) { screen = "map"; render(); }
        super.onStop();
    }

    /**
     * shutdownNow interrupts a request in progress; the posted callbacks check isDestroyed()
     * before touching fields or views.
     */
    @Override protected void onDestroy() {
        if (monitorRunnable != null) handler.removeCallbacks(monitorRunnable);
        cancelAdvance();
        cancelClock();
        worker.shutdownNow();
        if (speech != null) speech.shutdown();
        if (tone != null) tone.release();
        super.onDestroy();
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * Ignored while a request runs. In a round it asks before leaving; on other pages it returns
     * to the map; only on the map does the default back behaviour run and finish the activity.
     */
    void handleBack() {
        if (busy) return;
        if (screen.equals("round")) {
            new AlertDialog.Builder(this)
                .setTitle("Pause this mission?")
                .setMessage("Your saved answers stay safe. You can resume from the islands.")
                .setPositiveButton("Pause", (d, w) -> navigate("map"))
                .setNegativeButton("Keep playing", null).show();
        } else if (!screen.equals("map")) navigate("map");
        else super.onBackPressed();
    }

    /**
     * Converts dp to pixels with rounding, e.g. dp(22) at density 2.75 is 60.5, which rounds to 61
     * px.
     */
    int dp(float n) { return Math.round(n * getResources().getDisplayMetrics().density); }
    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Rounded background with a 22dp corner radius. A stroke colour of 0 means no border is drawn.
     */
    GradientDrawable bg(int color, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(22));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }
    void space(LinearLayout l, int h) { Space s = new Space(this); l.addView(s, new LinearLayout.LayoutParams(1, dp(h))); }
    /**
     * Appends a full-width TextView; size is in sp, and bold also switches to the rounded font
     * family.
     */
    TextView text(LinearLayout l, String value, int size, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        t.setTypeface(Typeface.create(bold ? "sans-serif-rounded" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        t.setLineSpacing(dp(3), 1f);
        t.setPadding(0, dp(3), 0, dp(4));
        l.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return t;
    }
    LinearLayout card(LinearLayout container, int color) {
        LinearLayout c = col();
        c.setPadding(dp(18), dp(18), dp(18), dp(18));
        c.setBackground(bg(color, 0));
        c.setElevation(dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(16);
        container.addView(c, lp);
        return c;
    }
    /**
     * The enabled state is fixed when the button is built. This works because every request
     * rerenders when busy changes; the click handler checks busy again to cover a click that lands
     * in between.
     */
    Button button(LinearLayout l, String label, int color, Runnable fn) {
        Button b = new Button(this);
        b.setText(label); b.setTextSize(16); b.setAllCaps(false); b.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        b.setTextColor(color == WHITE ? NAVY : WHITE);
        b.setMinHeight(dp(54)); b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setBackground(AdventureTheme.button(this, color));
        b.setEnabled(!busy); b.setAlpha(busy ? .55f : 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(8);
        l.addView(b, lp);
        b.setOnClickListener(v -> { if (!busy) fn.run(); });
        return b;
    }
    /**
     * A null label also hides the picture from accessibility services, marking it as decoration.
     */
    void pic(LinearLayout l, int resource, int height, String label) {
        ImageView v = new ImageView(this);
        v.setImageResource(resource); v.setScaleType(ImageView.ScaleType.CENTER_CROP); v.setBackground(bg(WHITE, 0));
        v.setClipToOutline(true); v.setContentDescription(label);
        if (label == null) v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        l.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)));
    }
    /**
     * Mascot header: a decorative image on the left and the title and subtitle stacked in the
     * remaining width.
     */
    void fox(LinearLayout l, String title, String subtitle) {
        LinearLayout r = row();
        ImageView mascot = new ImageView(this);
        mascot.setImageResource(R.drawable.fox_explorer);
        mascot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mascot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(mascot, new LinearLayout.LayoutParams(dp(78), dp(95)));
        LinearLayout words = col(); words.setPadding(dp(12), 0, 0, 0);
        r.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        text(words, title, 25, NAVY, true); text(words, subtitle, 14, NAVY, false);
        l.addView(r); space(l, 10);
    }

    /**
     * Null-safe lookups that return a fresh empty object or array when the key is missing, so
     * chains like object(object(state, "a"), "b") need no checks. Writes into a returned empty
     * object are not stored anywhere.
     */
    JSONObject object(JSONObject o, String key) { return o != null && o.optJSONObject(key) != null ? o.optJSONObject(key) : new JSONObject(); }
    JSONArray array(JSONObject o, String key) { return o != null && o.optJSONArray(key) != null ? o.optJSONArray(key) : new JSONArray(); }
    /**
     * Statistics live under state.stats keyed by the current student id.
     */
    JSONObject stats() { return object(object(state, "stats"), student); }
    /**
     * Linear search of profiles by id. An empty object means no match, which refresh() uses to
     * fall back to the first profile.
     */
    JSONObject profile() {
        JSONArray list = array(state, "profiles");
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("id").equals(student)) return list.optJSONObject(i);
        return new JSONObject();
    }
    /**
     * Missing or unrecognised avatar codes fall back to the fox emoji.
     */
    String avatar() {
        String code = object(object(object(state, "account"), "settings"), "avatars").optString(student, "fox");
        switch (code) { case "panda": return "🐼"; case "cat": return "🐱"; case "frog": return "🐸"; default: return "🦊"; }
    }
    boolean active() { return state != null && state.optBoolean("active"); }

    /**
     * Stops the animations and the question clock first because they belong to the views about to
     * be discarded. A new root is installed on every call.
     */
    void render() {
        if (isDestroyed()) return;
        stopMotion();
        cancelClock(); clockText = null;
        root = col(); root.setBackgroundColor(AdventureTheme.SKY); setContentView(root);
        // On API 30 and later the window draws edge to edge, and the root is padded by system
        // bars, cutout and keyboard insets so content and input fields stay visible.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, in) -> {
                Insets bars = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return in;
            });
            root.requestApplyInsets();
        } else root.setFitsSystemWindows(true);
        LinearLayout top = row(); top.setPadding(dp(20), dp(12), dp(20), dp(8));
        TextView brand = new TextView(this); brand.setText("MathMaster Kids ✦"); brand.setTextSize(19); brand.setTextColor(NAVY); brand.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView status = new TextView(this); status.setText(busy ? "Saving…" : "ADVENTURE"); status.setTextSize(11); status.setTextColor(TEAL);
        top.addView(status);
        TextView motion = AdventureTheme.label(this, "Motion", 12, BLUE);
        motion.setGravity(Gravity.CENTER);
        motion.setMinHeight(dp(48));
        motion.setMinWidth(dp(56));
        motion.setContentDescription("Animation settings");
        motion.setBackground(bg(WHITE, 0));
        motion.setOnClickListener(v -> motionSettings());
        top.addView(motion);
        root.addView(top);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body = col(); body.setPadding(dp(20), dp(12), dp(20), dp(20));
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The error card appears above whichever page follows. It offers a recover button when a
        // round object exists, and a sign-in button when the message contains "connection
        // expired".
        if (!error.isEmpty()) {
            LinearLayout e = card(body, Color.rgb(255, 238, 224)); text(e, error, 15, NAVY, false);
            if (round != null) button(e, "Recover round", WHITE, this::resumeRound);
            if (error.contains("connection expired")) button(e, "Sign in again", WHITE, this::clearConnection);
        }
        // Page choice in priority order: no token shows welcome; a token without state shows
        // loading with retry; an inactive account shows the notice, except on the parents page so
        // a parent can still reach the controls; "round" without a round object falls through to
        // the switch and lands on the dashboard home.
        if (token.isEmpty()) welcome();
        else if (state == null) {
            fox(body, "Getting ready…", "Loading your learning adventure.");
            button(body, "Try again", BLUE, () -> refresh(true));
            button(body, "Sign in again", WHITE, this::clearConnection);
        }
        else if (!active() && !screen.equals("parents")) inactive();
        else if (screen.equals("round") && round != null) showRound();
        else switch (screen) {
            case "study": study(); break;
            case "quiz": freeLearningPage("quiz"); break;
            case "practice": freeLearningPage("practice"); break;
            case "rewards": rewards(); break;
            case "progress": progressPage(); break;
            case "parents": parents(); break;
            case "results": results(); break;
            default: new DashboardUi(this).home();
        }
        // The bottom navigation is left off during a round and on the results page, so leaving a
        // round goes through the pause dialog.
        if (!token.isEmpty() && state != null && !screen.equals("round") && !screen.equals("results")) new DashboardUi(this).navigation();
    }

    /**
     * Callback for a successful reply. It may throw; the exception's message then becomes the
     * error card.
     */
    interface Done { void run(JSONObject data) throws Exception; }
    /**
     * Calls made while busy are dropped, not queued. The tokens are copied before the background
     * task starts, so the request uses the credentials that were current when it was made.
     */
    void request(String path, JSONObject data, Done done) {
        if (busy) return; busy = true; error = ""; render();
        final String authToken = token; final String parentToken = parent;
        worker.execute(() -> {
            try {
                JSONObject result = Api.call(path, data, authToken, parentToken);
                // busy is cleared before done runs, so done can start a follow-up request such as
                // refresh() or resumeRound(). A null exception message is replaced with a generic
                // connection hint.
                handler.post(() -> { if (isDestroyed()) return; busy = false; try { done.run(result); } catch (Exception e) { error = e.getMessage() == null ? "Check your connection and try again." : e.getMessage(); render(); } });
            } catch (Exception e) {
                handler.post(() -> { if (isDestroyed()) return; busy = false; error = e.getMessage() == null ? "Check your connection and try again." : e.getMessage(); render(); });
            }
        });
    }
    /**
     * Every in-app action posts to the same endpoint with an "action" field naming the operation.
     */
    void action(JSONObject data, Done done) { request("/api/core", data, done); }
    /**
     * A null body fetches the full account state. The current topic is kept only if it is still in
     * "topics"; otherwise the first topic is chosen and the lesson index reset. A student id with
     * no matching profile is replaced by the first profile's id.
     */
    void refresh(boolean restore) { request("/api/core", null, d -> {
        state = d; JSONArray activeTopics = array(state, "topics"); boolean found = false;
        for (int i = 0; i < activeTopics.length(); i++) if (activeTopics.optJSONObject(i).optInt("id") == topic) found = true;
        if (!found && activeTopics.length() > 0) { topic = activeTopics.optJSONObject(0).optInt("id"); lessonIndex = 0; }
        JSONArray ps = array(state, "profiles"); if (profile().length() == 0 && ps.length() > 0) student = ps.getJSONObject(0).getString("id");
        prefs.edit().putString("student", student).apply(); render();
        // With restore set, the saved round is resumed only if it belongs to the current learner.
        // For example, round "r1" stored for "s2" resumes when student is "s2" and is skipped for
        // "s3". Otherwise any study time still waiting in preferences is sent.
        if (active() && restore && !prefs.getString("round", "").isEmpty() && prefs.getString("roundStudent", "").equals(student)) resumeRound();
        else if (active() && !prefs.getString("study", "").isEmpty()) saveStudy(false);
    }); }

    void welcome() {
        worldBanner(body, AdventureTheme.world(""), 230);
        space(body, 16);
        fox(body, "Hello, math explorer!", "Play, discover, and grow one little step at a time.");
        LinearLayout c = card(body, WHITE);
        text(c, "Ready, explorer?", 23, NAVY, true);
        text(c, "Students sign in with the login their parent or teacher created. Grown-ups connect their parent account to manage learning.", 16, NAVY, false);
        button(c, "Student login", BLUE, this::studentLogin);
        button(c, "Connect parent account", WHITE, this::beginLink);
        if (!pendingId.isEmpty()) {
            // The match code is the first six characters of the UUID, uppercased; a UUID string is
            // always longer than six characters.
            text(c, "Match this code in your browser: " + pendingId.substring(0, 6).toUpperCase(Locale.ROOT), 17, TEAL, true);
            button(c, "I’ve connected", GREEN, this::pollLink);
            button(c, "Reopen connection page", WHITE, this::openLink);
        }
        text(body, "TEST BUILD 0.8.0-cloudflare-test · Android 8+", 12, TEAL, true);
        text(body, "Connected site: " + Uri.parse(Api.base()).getHost(), 12, TEAL, false);
        text(body, "Online access required. Separate student and parent accounts. This is a test build for supervised use; it is not a Google Play release.", 13, NAVY, false);
        button(body, "Privacy information", WHITE, () -> openWeb("/privacy"));
    }
    // The random secret stays on the phone; only its SHA-256 hash is sent to the browser.
    void beginLink() {
        // 32 random bytes become a 64-character lowercase hex secret. The link expires after
        // 600000 ms, which is ten minutes.
        try { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b));
            pendingSecret = s.toString(); pendingId = UUID.randomUUID().toString(); pendingUntil = System.currentTimeMillis() + 600000; render(); openLink();
        } catch (Exception e) { error = "Could not start the connection. Please try again."; render(); }
    }
    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
     */
    String digest(String s) throws Exception { byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder r = new StringBuilder(); for (byte b : h) r.append(String.format(Locale.ROOT, "%02x", b)); return r.toString(); }
    void openLink() {
        // An expired link is refused before the browser opens, so the page never receives a
        // challenge past its deadline.
        try { if (System.currentTimeMillis() > pendingUntil) { error = "Connection link expired. Tap Connect parent account for a new code."; render(); return; }
            openWeb("/connect?id=" + pendingId + "&challenge=" + digest(pendingSecret) + "&until=" + pendingUntil);
        } catch (Exception e) { error = "Could not open the connection page."; render(); }
    }
    /**
     * After approval the device token becomes "id.secret". It is written to secure storage before
     * the link fields are cleared; if saving throws, the token is reset and request() shows the
     * exception's message. disconnect() later splits the token on the first dot to recover the id.
     */
    void pollLink() { if (System.currentTimeMillis() > pendingUntil) { error = "This connection link expired. Start a new connection."; render(); return; }
        request("/api/mobile/link", Api.obj("action", "poll", "id", pendingId, "secret", pendingSecret), d -> { if (!d.optBoolean("approved")) { error = "Approve this phone in the browser first, then return here."; render(); return; } token = pendingId + "." + pendingSecret; try { secure.save(token); } catch (Exception e) { token = ""; throw e; } pendingId = ""; pendingSecret = ""; refresh(true); });
    }
    /**
     * Opens a site page in the browser; if no app handles the view intent, the error card explains
     * why.
     */
    void openWeb(String path) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.base() + path))); } catch (ActivityNotFoundException e) { error = "Install or enable an Android browser to open this page."; render(); } }

    /**
     * Students can only check again or sign out; other users also get parent controls, the website
     * and a disconnect option.
     */
    void inactive() {
        fox(body, "Ask a grown-up", "Your adventure is waiting.");
        LinearLayout c = card(body, WHITE); text(c, "Account needs attention", 23, NAVY, true); text(c, "A parent can check your trial or license on the website.", 16, NAVY, false);
        button(c, "Check again", BLUE, () -> refresh(false));
        if (isStudent()) button(c, "Sign out", WHITE, this::studentLogout);
        else { button(c, "Parent controls", WHITE, this::askParent); button(c, "Open parent website", WHITE, () -> openWeb("/")); button(c, "Disconnect this phone", WHITE, this::disconnect); }
    }

    /**
     * Students are redirected away from the parents page. Leaving the study page freezes and sends
     * the study time. The parent token survives only a move to the parents page.
     */
    void navigate(String dest) {
        if (isStudent() && dest.equals("parents")) dest = "map";
        cancelAdvance();
        cancelClock();
        if (speech != null) speech.stop();
        if (screen.equals("study")) { markStudyStopped(); saveStudy(false); }
        if (!dest.equals("parents")) parent = "";
        screen = dest;
        error = "";
        render();
        // saveStudy() can set busy just above, in which case this refresh is skipped and the study
        // save's own callback rerenders instead.
        if (active() && (dest.equals("map") || dest.equals("progress")) && !busy) refresh(false);
    }

    /**
     * Parents only. Switching learner sends any pending study time first and drops the in-memory
     * round and feedback; the saved round id stays in preferences, tied to its own learner.
     */
    void chooseStudent() {
        if (isStudent()) return;
        JSONArray ps = array(state, "profiles"); String[] names = new String[ps.length()]; for (int i = 0; i < names.length; i++) names[i] = ps.optJSONObject(i).optString("name");
        new AlertDialog.Builder(this).setTitle("Who’s exploring?").setItems(names, (d, n) -> { markStudyStopped(); saveStudy(false); student = ps.optJSONObject(n).optString("id"); prefs.edit().putString("student", student).apply(); round = null; feedback = null; screen = "map"; render(); }).setNegativeButton("Cancel", null).show();
    }

    void stopMotion() {
        if (studyMotion != null) { studyMotion.stop(); studyMotion = null; }
        if (answerAnimation != null) { answerAnimation.stop(); answerAnimation = null; }
    }

    /**
     * Motion needs the app in the foreground, the in-app reduced-motion setting off, system
     * animators on and touch exploration off. It is checked when an animation view is built, so a
     * change takes effect on the next render.
     */
    boolean motionAllowed() {
        return foreground && !prefs.getBoolean("reduceMotion", false)
            && animatorsEnabled() && !talkBack();
    }

    boolean animatorsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * True when touch exploration is on. The same check turns off auto-advance so screen-reader
     * users continue by hand.
     */
    boolean talkBack() {
        AccessibilityManager a = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
        return a != null && a.isTouchExplorationEnabled();
    }

    /**
     * Opening the dialog stops the study motion and pauses auto-advance of an open feedback card.
     * Picking an option saves it and rerenders; closing without a choice leaves the advance paused
     * until Continue is tapped.
     */
    void motionSettings() {
        if (studyMotion != null) studyMotion.stop();
        if (feedback != null) {
            pausedAdvance = true; cancelAdvance(); render();
        }
        new AlertDialog.Builder(this)
            .setTitle("Animation settings")
            .setSingleChoiceItems(new String[]{"Playful motion", "Reduced motion · still pictures"},
                prefs.getBoolean("reduceMotion", false) ? 1 : 0,
                (d, n) -> { prefs.edit().putBoolean("reduceMotion", n == 1).apply(); d.dismiss(); render(); })
            .setNegativeButton("Close", null)
            .show();
    }

    AdventureTheme.World currentWorld() {
        // During a round the world follows the question's topic_id, falling back to the selected
        // topic; elsewhere it follows the selected topic.
        int id = screen.equals("round") ? object(round, "question").optInt("topic_id", topic) : topic;
        return AdventureTheme.world(state == null ? "" : topicName(id));
    }

    void worldBanner(LinearLayout parent, AdventureTheme.World world, int height) {
        parent.addView(AdventureTheme.banner(this, world, height, false));
        space(parent, 14);
    }

    void map() {
        // Without a learner only the parent setup button is offered. When free play is blocked,
        // the resume button and the world tiles are not drawn at all.
        if (student.isEmpty()) { fox(body, "Hello, explorer!", "Let’s set up your first adventure."); button(body, "Parent: add a learner", BLUE, this::askParent); return; }
        LinearLayout h = card(body, Color.rgb(228, 238, 255)); text(h, "✦ MATH CHAMPION", 12, BLUE, true); text(h, avatar() + "  " + profile().optString("name", "Explorer"), 27, NAVY, true); text(h, "Every little try helps your brain grow.", 14, NAVY, false);
        LinearLayout values = row(); LinearLayout stars = col(), missions = col(); values.addView(stars, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); values.addView(missions, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); h.addView(values);
        text(stars, "★ " + stats().optInt("stars") + " stars", 22, GOLD, true); text(missions, "⚑ " + stats().optInt("finished") + " missions", 20, BLUE, true);
        if (!isStudent()) button(h, "Switch explorer", WHITE, this::chooseStudent).setTextSize(13);
        dailyQuest(body);
        if (freePlayBlocked()) { fox(body, "Daily tasks first", "Finish your assigned quizzes to unlock every extra quiz and practice mission."); button(body, "Visit the study nook", BLUE, () -> navigate("study")); button(body, "See my progress", WHITE, () -> navigate("progress")); return; }
        // The resume button appears only when the saved round belongs to the learner shown.
        if (prefs.getString("roundStudent", "").equals(student) && !prefs.getString("round", "").isEmpty()) button(body, "▶ Resume your mission", GREEN, this::resumeRound);
        topicWorlds();
        button(body, "See my progress  ↗", BLUE, () -> navigate("progress"));
        if (isStudent()) button(body, "Sign out", WHITE, this::studentLogout);
    }
    /**
     * The world heading and one tile a topic, two to a row.
     */
    void topicWorlds() {
        text(body, "Choose your world", 25, NAVY, true); text(body, "Four worlds. So much to discover!", 14, TEAL, false); space(body, 8);
        JSONArray ts = array(state, "topics"); LinearLayout tiles = null;
        // A new row starts at each even index, so tiles is set before its first use. With five
        // topics the rows hold 2, 2 and 1 tiles, and the last tile keeps half the width because of
        // its weight of 1.
        for (int i = 0; i < ts.length(); i++) {
            if (i % 2 == 0) {
                tiles = row();
                tiles.setGravity(Gravity.TOP);
                body.addView(tiles, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            JSONObject t = ts.optJSONObject(i);
            final int tid = t.optInt("id");
            AdventureTheme.World world = AdventureTheme.world(t.optString("name"));

            LinearLayout tile = col();
            tile.setPadding(dp(4), dp(4), dp(4), dp(8));
            tile.setBackground(bg(WHITE, 0));
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // Even tiles get a 5dp right margin and odd tiles a 5dp left margin, which leaves a
            // 10dp gap between the pair.
            tileLp.setMargins(i % 2 == 0 ? 0 : dp(5), 0, i % 2 == 0 ? dp(5) : 0, dp(12));
            tiles.addView(tile, tileLp);

            tile.addView(AdventureTheme.banner(this, world, 144, true));

            // Counts this learner's history entries whose topic matches this tile.
            int completed = 0;
            JSONArray history = array(stats(), "history");
            for (int j = 0; j < history.length(); j++) {
                if (history.optJSONObject(j).optInt("topic") == tid) completed++;
            }

            text(tile, completed + " missions explored", 12, TEAL, false).setGravity(Gravity.CENTER);
            Button explore = button(tile, "Explore  →", world.color, () -> missionOptions(tid, world.title));
            explore.setTextSize(14);
            explore.setContentDescription("Explore " + world.title);
        }
    }
    /**
     * The dashboard's options menu: a parent switches the learner, a student signs out.
     */
    void dashboardOptions() {
        new AlertDialog.Builder(this).setTitle("Account and learning options").setItems(new String[]{isStudent() ? "Sign out" : "Switch explorer"}, (d, n) -> { if (isStudent()) studentLogout(); else chooseStudent(); }).setNegativeButton("Close", null).show();
    }
    String island(JSONObject t, int i) {
        return AdventureTheme.world(t.optString("name")).title;
    }
    /**
     * Menu rows map to: 0 is a 5-question practice round, 1 a 10-question quiz, 2 opens the lesson
     * page, and 3 picks a level and reopens this menu. The topic is set before the menu shows, so
     * cancelling still changes it.
     */
    void missionOptions(int id, String name) {
        topic = id; String[] labels = {"Quick mission · 5 questions", "Quiz quest · 10 questions", "Learn with your fox guide", "Choose difficulty"};
        new AlertDialog.Builder(this).setTitle(name).setItems(labels, (d, n) -> { if (n == 2) { lessonIndex = 0; navigate("study"); return; } if (n == 3) { new AlertDialog.Builder(this).setTitle("Your challenge level") .setSingleChoiceItems(new String[]{"Mixed adventure", "Level 1 · Getting started", "Level 2 · Growing skills", "Level 3 · Big challenge"}, level, (x, v) -> { level = v; x.dismiss(); missionOptions(id, name); }).show(); return; } startRound(n == 1 ? "quiz" : "practice", n == 0 ? 5 : 10); }).setNegativeButton("Back", null).show();
    }

    /**
     * Blocked free play and a missing learner or inactive account stop here. A saved round for
     * this learner triggers a resume-or-new prompt, except on the results page.
     */
    void startRound(String mode, int count) {
        if (freePlayBlocked()) { error = "Finish your daily tasks first to unlock extra quizzes and practice."; screen = "map"; render(); return; }
        if (!active() || student.isEmpty()) { askParent(); return; }
        if (!prefs.getString("round", "").isEmpty() && prefs.getString("roundStudent", "").equals(student) && !screen.equals("results")) {
            new AlertDialog.Builder(this).setTitle("You have a saved mission").setMessage("Resume it, or begin a new adventure. Saved answers stay in your progress.")
                .setPositiveButton("Resume", (d, w) -> resumeRound()).setNeutralButton("New adventure", (d, w) -> createRound(mode, count)).setNegativeButton("Cancel", null).show();
        } else createRound(mode, count);
    }
    /**
     * Repeats the free-play check because the prompt's "New adventure" calls this directly. A
     * limit of 0 requests an untimed round. The round id is stored with its learner so it can be
     * resumed after a restart.
     */
    void createRound(String mode, int count) { if (freePlayBlocked()) { error = "Finish your daily tasks first to unlock extra quizzes and practice."; screen = "map"; render(); return; } cancelAdvance();
        action(Api.obj("action", "start", "student", student, "mode", mode, "topic", topic, "level", level, "count", count, "limit", 0), d -> {
            round = d; round.put("mode", mode); feedback = null; hint = ""; pausedAdvance = false; screen = "round";
            prefs.edit().putString("round", round.getString("id")).putString("roundStudent", student).apply(); render();
        });
    }
    /**
     * Uses the in-memory round id first, then the saved one; with neither it does nothing.
     */
    void resumeRound() {
        cancelAdvance();
        String id = round != null ? round.optString("id") : prefs.getString("round", ""); if (id.isEmpty()) return;
        action(Api.obj("action", "resume", "student", student, "id", id), d -> {
            round = d; hint = ""; screen = "round"; feedback = null; pausedAdvance = false;
            // When the server reports the round waiting after an answer, or finished, the feedback
            // card is rebuilt from "last" with the same keys answer() stores, so the learner sees
            // that feedback again rather than a new question.
            if ((d.optBoolean("waiting") || d.optBoolean("finished")) && d.optJSONObject("last") != null) feedback = Api.obj(
                "correct", d.getJSONObject("last").optBoolean("correct"), "expected", d.getJSONObject("last").optString("expected"),
                "explanation", d.getJSONObject("last").optString("explanation"), "finished", d.optBoolean("finished"),
                "score", d.optInt("score"), "total", d.optInt("total"), "index", d.optInt("index"),
                "question", d.optJSONObject("question"), "questionText", d.getJSONObject("last").optString("question"));
            // Scheduling runs after render() so the feedback card is on screen before its timer
            // starts.
            render(); scheduleAdvance();
        });
    }
    void showRound() {
        // n is index + 1 capped at total: index 9 of 10 shows 10, and index 10 still shows 10.
        // While feedback is shown, the header uses the index returned with the answer.
        String mode = round.optString("mode"); int n = Math.min(round.optInt("index") + 1, round.optInt("total"));
        worldBanner(body, currentWorld(), 145);
        text(body, mode.equals("quiz") ? "QUIZ QUEST" : "MATH MISSION", 12, TEAL, true); text(body, "Question " + (feedback != null ? feedback.optInt("index") : n) + " of " + round.optInt("total"), 18, NAVY, true);
        // A max of at least 1 keeps the bar valid when total is missing or zero.
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(Math.max(1, round.optInt("total"))); progress.setProgress((feedback != null ? feedback : round).optInt("index")); progress.setProgressTintList(ColorStateList.valueOf(TEAL)); body.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(10))); space(body, 18);
        if (feedback != null) { showFeedback(); return; }
        JSONObject q = round.optJSONObject("question"); if (q == null) { error = "Recover this round to continue."; button(body, "Recover round", BLUE, this::resumeRound); return; }
        LinearLayout c = card(body, Color.rgb(255, 251, 237)); text(c, q.optString("question_text"), 30, NAVY, true).setGravity(Gravity.CENTER); button(c, "♪ Read question", WHITE, () -> speak(q.optString("question_text")));
        // && binds tighter than ||, so a picture shows when it is required, or when it is allowed
        // (defaulting to the round's "visual" flag) and the round is not a quiz or the question is
        // difficulty 1.
        if (q.optBoolean("visual_required") || q.optBoolean("visual_allowed", round.optBoolean("visual")) && (!mode.equals("quiz") || q.optInt("difficulty") == 1)) questionModel(c, q);
        // A positive limit makes the round timed; the clock text is created here and filled in by
        // the clock runnable.
        if (round.optInt("limit") > 0) {
            clockText = text(c, "", 18, TEAL, true);
            scheduleQuestionClock();
        }
        ArrayList<String> choices = new ArrayList<>(); String[] keys = {"choice_a", "choice_b", "choice_c", "choice_d"};
        // Choices are trimmed, blanks dropped and duplicates removed. With two or more left they
        // become buttons, two per row; otherwise the learner types an answer.
        for (String k : keys) { String value = q.optString(k, "").trim(); if (!value.isEmpty() && !choices.contains(value)) choices.add(value); }
        if (choices.size() > 1) for (int i = 0; i < choices.size(); i += 2) { LinearLayout options = row(); body.addView(options, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); for (int j = i; j < Math.min(i + 2, choices.size()); j++) { final String value = choices.get(j); LinearLayout slot = col(); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); lp.setMargins(j % 2 == 0 ? 0 : dp(5), 0, j % 2 == 0 ? dp(5) : 0, dp(4)); options.addView(slot, lp); Button b = button(slot, value, WHITE, () -> answer(value)); b.setTextSize(24); b.setMinHeight(dp(64)); b.setContentDescription("Answer " + value); } }
        else { EditText input = new EditText(this); input.setHint("Your answer"); input.setTextSize(24); input.setSingleLine(true); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT); input.setPadding(dp(18), dp(14), dp(18), dp(14)); input.setBackground(bg(WHITE, Color.rgb(190, 211, 230))); input.setContentDescription("Your answer"); body.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // An empty typed answer is rejected locally and never sent.
            button(body, "Check answer  ✓", BLUE, () -> { if (input.getText().toString().trim().isEmpty()) { input.setError("Enter an answer"); return; } answer(input.getText().toString()); }); }
        // Only guided rounds offer hints. The hint is kept in a field so it survives rerenders,
        // and is cleared when the next question loads.
        if (mode.equals("guided")) { button(body, "Fox, give me a hint", WHITE, () -> action(Api.obj("action", "hint", "student", student, "id", round.optString("id")), d -> { hint = d.optString("hint"); render(); })); if (!hint.isEmpty()) text(body, hint, 17, TEAL, false); }
        button(body, "Pause mission", WHITE, this::handleBack);
    }
    /**
     * Builds count filled-circle markers, each followed by a space; dots(3) gives three markers.
     */
    String dots(int count) { StringBuilder s = new StringBuilder(); for (int i = 0; i < count; i++) s.append("● "); return s.toString(); }
    /**
     * Without server illustrations it falls back to a counting picture parsed from the question
     * text. Bar models get 65dp of height and other kinds 150dp.
     */
    void questionModel(LinearLayout c, JSONObject q) {
        JSONArray models = array(q, "illustrations");
        if (models.length() == 0) { quantityModel(c, q.optString("question_text")); return; }
        text(c, q.optBoolean("visual_required") ? "QUESTION PICTURE" : "FRACTION MODEL", 11, TEAL, true);
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.optJSONObject(i);
            LearningGraphics.FractionView view = new LearningGraphics.FractionView(this, m);
            c.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, dp(m.optString("kind").equals("bar") ? 65 : 150)));
            if (!m.optString("label").isEmpty()) text(c, m.optString("label"), 18, TEAL, true);
        }
    }
    /**
     * When no counting model can be parsed from the text, nothing is added.
     */
    void quantityModel(LinearLayout c, String question) {
        StudyMotion.Model model = StudyMotion.fromQuestion(question);
        if (model == null) return;
        text(c, "COUNT IT OUT", 11, TEAL, true);
        c.addView(new StudyMotion.Scene(this, model, true), new LinearLayout.LayoutParams(MATCH_PARENT, dp(150)));
    }
    /**
     * Ignored when there is no round or feedback is already shown, which prevents a second answer
     * to the same question. The question text is captured before the call so the feedback card can
     * repeat it.
     */
    void answer(String value) { if (round == null || feedback != null) return; final String questionText = object(round, "question").optString("question_text"); action(Api.obj("action", "answer", "student", student, "id", round.optString("id"), "question", object(round, "question").optInt("id"), "answer", value), d -> { feedback = d; feedback.put("questionText", questionText); pausedAdvance = false; render(); if (sound && tone != null) tone.startTone(d.optBoolean("correct") ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP, 150); scheduleAdvance(); }); }
    /**
     * With pausedAdvance or touch exploration the card shows a Continue button; otherwise it shows
     * Pause while the timed advance runs.
     */
    void showFeedback() {
        boolean good = feedback.optBoolean("correct"); LinearLayout c = card(body, good ? Color.rgb(229, 249, 238) : Color.rgb(255, 246, 224));
        answerAnimation = new AnswerAnimation(this, good, motionAllowed());
        c.addView(answerAnimation, new LinearLayout.LayoutParams(MATCH_PARENT, dp(112)));
        TextView title = text(c, good ? "You got it!" : "A little try, a little growth", 25, good ? GREEN : GOLD, true);
        title.setGravity(Gravity.CENTER); title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        text(c, good ? "That’s correct. Brilliant exploring!" : "Not quite — let’s learn together.", 16, NAVY, true);
        text(c, feedback.optString("questionText"), 18, NAVY, true);
        if (!good) text(c, "The answer is " + feedback.optString("expected") + ".", 23, NAVY, true);
        String explanation = feedback.optString("explanation");
        if (!explanation.isEmpty()) text(c, explanation, 18, NAVY, false);
        text(c, pausedAdvance || talkBack() ? "Take your time. Continue when you’re ready." : "Read the explanation. We’ll go to the next stop automatically.", 14, NAVY, false);
        // Reading aloud pauses the auto-advance first so the page cannot move on in the middle of
        // the speech.
        button(c, "♪ Read explanation", WHITE, () -> { pausedAdvance = true; cancelAdvance(); speak((good ? "Correct. " : "The answer is " + feedback.optString("expected") + ". ") + explanation); render(); });
        if (pausedAdvance || talkBack()) button(c, feedback.optBoolean("finished") ? "See my rewards  ★" : "Continue adventure  →", BLUE, this::advance);
        else button(c, "Pause to read", WHITE, () -> { pausedAdvance = true; cancelAdvance(); render(); });
    }
    /**
     * Delay in ms: 300 per explanation word, capped at 12000, but at least 3000 when correct and
     * 6000 when wrong. For example, 15 words correct gives 4500; 5 words wrong gives 6000; 50
     * words gives 12000. An empty explanation splits into one empty word, giving 300 and then the
     * minimum.
     */
    long feedbackDelay() {
        if (feedback == null) return 3000;
        int words = feedback.optString("explanation").trim().split("\\s+").length;
        return Math.max(feedback.optBoolean("correct") ? 3000 : 6000, Math.min(12000, words * 300L));
    }
    void cancelAdvance() { if (advanceRunnable != null) handler.removeCallbacks(advanceRunnable); advanceRunnable = null; }
    /**
     * Nothing is scheduled without feedback, when paused, under touch exploration, in the
     * background or off the round page.
     */
    void scheduleAdvance() { cancelAdvance(); if (feedback == null || pausedAdvance || talkBack() || !foreground || !screen.equals("round")) return;
        // busy and foreground are checked again when the delay ends, because either can change
        // while the callback is waiting.
        advanceRunnable = () -> { advanceRunnable = null; if (!busy && foreground) advance(); }; handler.postDelayed(advanceRunnable, feedbackDelay());
    }
    /**
     * A finished round goes straight to results and forgets the saved round id. Otherwise the
     * server is told to move on.
     */
    void advance() { cancelAdvance(); if (feedback == null || busy) return; if (speech != null) speech.stop(); if (feedback.optBoolean("finished")) { screen = "results"; prefs.edit().remove("round").remove("roundStudent").apply(); render(); return; }
        // The next question arrived with the answer reply, so it is copied from feedback into
        // round. The new "started" time restarts the question clock when the page rerenders.
        action(Api.obj("action", "next", "student", student, "id", round.optString("id")), d -> { round.put("question", feedback.optJSONObject("question")); round.put("index", feedback.optInt("index")); round.put("started", d.optLong("started")); feedback = null; hint = ""; render(); });
    }
    /**
     * Stars shown are score + 2, e.g. 7 of 10 correct shows 9. Guided rounds show a saved message
     * instead. Leaving clears the round and refreshes state.
     */
    void results() { LinearLayout c = card(body, WHITE); answerAnimation = new AnswerAnimation(this, true, motionAllowed()); c.addView(answerAnimation, new LinearLayout.LayoutParams(MATCH_PARENT, dp(130))); fox(c, "Adventure complete!", "Every step makes your skills stronger."); int score = feedback == null ? 0 : feedback.optInt("score"), total = round != null ? round.optInt("total") : 0; text(c, score + " / " + total + " correct", 32, NAVY, true); text(c, round != null && round.optString("mode").equals("guided") ? "Guided practice saved. Ready for a mission?" : "★  " + (score + 2) + " stars earned", 23, GOLD, true); text(c, "Your answers and progress are saved to your account.", 16, NAVY, false); button(c, isStudent() ? "Back to daily tasks" : "Back to my islands", BLUE, () -> { round = null; feedback = null; screen = "map"; refresh(false); }); if (!isStudent()) button(c, "Another short mission", WHITE, () -> { round = null; feedback = null; createRound("practice", 5); }); }

    JSONObject learning() { return object(object(state, "learning"), student); }
    /**
     * Prefers "topicCatalog" when the state has it, else "topics"; an unknown id yields "Quiz". It
     * reads state directly, so callers need a loaded state.
     */
    String topicName(int id) {
        JSONArray topics = array(state, state.has("topicCatalog") ? "topicCatalog" : "topics");
        for (int i = 0; i < topics.length(); i++) if (topics.optJSONObject(i).optInt("id") == id) return topics.optJSONObject(i).optString("name");
        return "Quiz";
    }
    /**
     * 1 is Basics, 2 is Growing, and every other value, including 0, is Challenge.
     */
    String difficulty(int value) { return value == 1 ? "Basics" : value == 2 ? "Growing" : "Challenge"; }
    void dailyQuest(LinearLayout container) {
        JSONObject daily = object(learning(), "daily");
        // When daily quizzes are off, only a pause notice is shown, and only if some were paused.
        if (!daily.optBoolean("enabled")) { if (daily.optInt("paused") > 0) text(container, "Fraction daily quizzes are paused. A parent can activate the category.", 14, NAVY, false); return; }
        LinearLayout c = card(container, WHITE);
        text(c, "TODAY’S QUEST", 12, TEAL, true);
        text(c, daily.optInt("completed") + " / " + daily.optInt("total") + " quizzes complete", 23, NAVY, true);
        text(c, (daily.optInt("completed") >= daily.optInt("total") ? "All done! Extra quizzes and practice are unlocked. " : "Finish today’s tasks to unlock extra quizzes and practice. ") + daily.optString("day"), 14, NAVY, false);
        JSONArray tasks = array(daily, "tasks");
        // The task's own "index" from the server is what startDaily sends; the display number adds
        // 1.
        for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.optJSONObject(i); int index = task.optInt("index"); String status = task.optString("status");
            text(c, (index + 1) + ". " + topicName(task.optInt("topic")), 19, NAVY, true);
            // A limit of 0 reads as untimed; otherwise it is seconds per question.
            text(c, difficulty(task.optInt("level")) + " · " + task.optInt("count") + " questions · " + (task.optInt("limit") == 0 ? "Untimed" : task.optInt("limit") + "s per question"), 14, NAVY, false);
            if (status.equals("complete")) text(c, "✓ Done · " + task.optInt("score") + "% correct", 16, GREEN, true);
            else button(c, status.equals("started") ? "Continue daily quiz →" : "Start daily quiz →", BLUE, () -> startDaily(index));
        }
        if (daily.optInt("paused") > 0) text(c, daily.optInt("paused") + " archived quizzes paused; excluded from today’s target.", 12, NAVY, false);
        text(c, "Daily reset: " + daily.optString("timezone"), 12, TEAL, false);
    }
    /**
     * The started round id is saved and then resumed, so a daily round opens through the same path
     * as a recovered one, including any waiting feedback.
     */
    void startDaily(int index) {
        cancelAdvance();
        action(Api.obj("action", "dailyStart", "student", student, "task", index), d -> { round = d; feedback = null; prefs.edit().putString("round", d.getString("id")).putString("roundStudent", student).apply(); resumeRound(); });
    }
    void chartCategory(JSONObject trend) {
        // Label 0 is "All categories", so topic n - 1 matches label n.
        JSONArray topics = array(trend, "topics"); String[] labels = new String[topics.length() + 1]; labels[0] = "All categories";
        for (int i = 0; i < topics.length(); i++) { JSONObject t = topics.optJSONObject(i); labels[i + 1] = t.optString("name") + (t.optBoolean("archived") ? " · archived history" : ""); }
        new AlertDialog.Builder(this).setTitle("Learning category").setItems(labels, (d, n) -> { chartTopic = n == 0 ? 0 : topics.optJSONObject(n - 1).optInt("id"); render(); }).show();
    }
    /**
     * Two reply shapes: a trend with "through" supports the four filters, while an older "days"
     * list is shown unfiltered.
     */
    void progressChart(LinearLayout container) {
        JSONObject insights = object(learning(), "insights"), trend = object(insights, "trend");
        LinearLayout c = card(container, WHITE); text(c, "WATCH YOUR SKILLS GROW", 12, TEAL, true); text(c, "Your progress", 26, NAVY, true);
        List<LearningGraphics.Day> days;
        if (trend.has("through")) {
            LinearLayout top = row(), a = col(), b = col(); top.addView(a, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); top.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); c.addView(top);
            a.setPadding(0, 0, dp(4), 0); b.setPadding(dp(4), 0, 0, 0);
            button(a, (chartTopic == 0 ? "All categories" : topicName(chartTopic)) + " ▾", WHITE, () -> chartCategory(trend)).setTextSize(13);
            button(b, (chartLevel == 0 ? "All levels" : difficulty(chartLevel)) + " ▾", WHITE, () -> new AlertDialog.Builder(this).setTitle("Difficulty").setItems(new String[]{"All difficulties","Basics · easy","Growing · medium","Challenge · hard"}, (d,n)->{chartLevel=n;render();}).show()).setTextSize(13);
            button(a, chartDaily ? "Daily quizzes" : "All practice", WHITE, () -> { chartDaily = !chartDaily; render(); }).setTextSize(13);
            // The menu position picks 14, 30 or 90 days.
            button(b, chartRange + " days ▾", WHITE, () -> new AlertDialog.Builder(this).setTitle("Time range").setItems(new String[]{"14 days","30 days","90 days"}, (d,n)->{chartRange=new int[]{14,30,90}[n];render();}).show()).setTextSize(13);
            days = LearningGraphics.filter(trend, chartTopic, chartLevel, chartDaily, chartRange);
        } else {
            days = new ArrayList<>(); JSONArray old = array(insights, "days");
            for (int i = 0; i < old.length(); i++) { JSONObject v = old.optJSONObject(i); LearningGraphics.Day d = new LearningGraphics.Day(v.optString("day")); d.answered = v.optInt("answered"); d.correct = v.optInt("correct"); d.rounds = v.optInt("rounds"); days.add(d); }
        }
        int answered = 0, correct = 0, rounds = 0, first = -1, last = -1;
        // first and last take the accuracy of the earliest and latest days that had answers; days
        // with no answers are skipped.
        for (LearningGraphics.Day d : days) { answered += d.answered; correct += d.correct; rounds += d.rounds; if (d.answered > 0) { if (first < 0) first = d.accuracy(); last = d.accuracy(); } }
        // Overall accuracy is weighted by answers, not averaged per day: 45 correct of 60 gives
        // 75%.
        text(c, answered == 0 ? "Your first point is waiting" : Math.round(correct * 100.0 / answered) + "% accuracy", 24, NAVY, true);
        text(c, rounds + " rounds · " + answered + " answers", 14, TEAL, true);
        c.addView(new LearningGraphics.TrendView(this, days), new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));
        if (answered == 0) text(c, "No completed work matches these filters yet.", 14, NAVY, false);
        else if (days.stream().filter(d -> d.answered > 0).count() > 1) text(c, (last - first > 0 ? "+" : "") + (last - first) + " percentage points · first to latest practice day", 13, TEAL, true);
        text(c, "Daily accuracy from completed work. Compare the same category and difficulty. Rest days have no point. " + insights.optString("timezone"), 12, NAVY, false);
        button(c, "Show daily values", WHITE, () -> new AlertDialog.Builder(this).setTitle("Daily progress").setMessage(LearningGraphics.describe(days)).setPositiveButton("Done", null).show()).setTextSize(14);
    }
    /**
     * Toggles fractions for the whole account, then refreshes so topics and tasks reflect the
     * change.
     */
    void categorySettings() { boolean enabled = object(object(state, "account"), "settings").optBoolean("fractionsEnabled"); LinearLayout c=card(body, WHITE); text(c, "Learning categories", 23, NAVY, true); text(c, "The four operations are available by default. Activate fractions when your child is ready. This applies to all learners; previous progress is kept.", 14, NAVY, false); button(c, enabled ? "Archive fractions" : "Activate fractions", enabled ? WHITE : BLUE, () -> action(Api.obj("action", "categories", "fractionsEnabled", !enabled), r -> refresh(false))); }
    /**
     * Without a learner only the parent setup button is offered; otherwise the chart and the daily
     * quest are shown for the selected learner.
     */
    void progressPage() { if (student.isEmpty()) { button(body, "Parent: add a learner", BLUE, this::askParent); return; } fox(body, profile().optString("name", "Explorer") + "’s progress", "Every small step counts."); progressChart(body); dailyQuest(body); button(body, "Refresh my progress", WHITE, () -> refresh(false)); if (isStudent()) button(body, "My rewards & explorer", BLUE, () -> navigate("rewards")); }
    /**
     * Recommendation cards are drawn straight into the page body after the chart, not inside the
     * learner card.
     */
    void parentInsights() { if (student.isEmpty()) return; LinearLayout c=card(body, WHITE); text(c, profile().optString("name") + "’s learning", 23, NAVY, true); button(c, "Set daily targets", BLUE, this::editDailyPlan); text(c, "Review progress and choose a daily plan in the Parent / Teacher Center.", 14, NAVY, false); progressChart(body); JSONArray recommendations=array(object(learning(), "insights"), "recommendations"); for(int i=0;i<recommendations.length();i++){JSONObject r=recommendations.optJSONObject(i);LinearLayout x=card(body, WHITE);text(x,r.optString("name")+" · "+r.optString("title"),20,NAVY,true);text(x,r.optString("reason"),15,NAVY,false);} button(body, "Refresh learning progress", WHITE, () -> refresh(false)); }
    void cancelClock() { if (clockRunnable != null) handler.removeCallbacks(clockRunnable); clockRunnable = null; }
    /**
     * Whole seconds left, rounded up and floored at 0. Started at t with a 20 s limit and now at t
     * + 12.3 s, 7.7 s remain and 8 is shown. It reads round, so callers make sure it is set.
     */
    long secondsLeft() { return Math.max(0, (long)Math.ceil((round.optLong("started") + round.optInt("limit") * 1000L - System.currentTimeMillis()) / 1000d)); }
    void scheduleQuestionClock() {
        cancelClock();
        // The clock runs only for a timed, unfinished round shown in the foreground with no
        // feedback and no request in progress.
        if (!foreground || busy || !screen.equals("round") || round == null || feedback != null || round.optInt("limit") <= 0 || round.optBoolean("finished")) return;
        clockRunnable = () -> {
            if (round == null || feedback != null || !foreground) return;
            long left = secondsLeft();
            if (clockText != null) clockText.setText(left + "s left");
            // Identifies the question now on screen, for the once-per-question timeout rule.
            String key = round.optString("id") + ":" + object(round, "question").optInt("id");
            // When time runs out, submit an empty answer once per question.
            if (left == 0 && !busy) {
                // Stopping the clock first means no further tick runs while the empty answer is
                // sent.
                cancelClock();
                if (!timedOutQuestion.equals(key)) { timedOutQuestion = key; answer(""); }
                return;
            }
            // The same runnable posts itself again each second until a guard or the timeout stops
            // it.
            handler.postDelayed(clockRunnable, 1000);
        };
        // Sets the text at once so a freshly rendered timer does not sit empty until the first
        // tick.
        if (clockText != null) clockText.setText(secondsLeft() + "s left");
        handler.post(clockRunnable);
    }

    /**
     * Changing topic sends pending study time first and restarts at the first lesson.
     */
    void topicPicker() { JSONArray ts=array(state,"topics"); String[] titles=new String[ts.length()]; for(int i=0;i<titles.length;i++)titles[i]=ts.optJSONObject(i).optString("name"); new AlertDialog.Builder(this).setTitle("Choose what to learn").setItems(titles,(d,n)->{markStudyStopped();saveStudy(false);topic=ts.optJSONObject(n).optInt("id");lessonIndex=0;render();}).show(); }
    /**
     * Defaults an unset topic to the first active one. Lessons are filtered by topic_id, and the
     * index is clamped, e.g. index 4 with three lessons becomes 2.
     */
    void study() { if(topic==0&&array(state,"topics").length()>0)topic=array(state,"topics").optJSONObject(0).optInt("id"); worldBanner(body, currentWorld(), 116); if(student.isEmpty()){button(body,"Parent: add a learner",BLUE,this::askParent);return;} button(body,topicName(topic)+" · Change topic",WHITE,this::topicPicker); ArrayList<JSONObject> lessons=new ArrayList<>(); JSONArray all=array(state,"lessons"); for(int i=0;i<all.length();i++) if(all.optJSONObject(i).optInt("topic_id")==topic) lessons.add(all.optJSONObject(i)); if(lessons.isEmpty()){text(body,"No lessons for this topic yet. Try a mission or choose another topic.",18,NAVY,false);return;} lessonIndex=Math.min(lessonIndex,lessons.size()-1); JSONObject lesson=lessons.get(lessonIndex); space(body, 12);
        LinearLayout c=card(body,WHITE); text(c,"DISCOVERY LAB · LESSON "+(lessonIndex+1)+" OF "+lessons.size(),12,TEAL,true); text(c, lesson.optString("title"),24,NAVY,true);
        StudyMotion.Model model = StudyMotion.fromLesson(topicName(topic), lesson.optString("example"));
        if (model != null) {
            // A model that does not match the lesson is labelled as a generic warm-up.
            if (!model.matchesLesson) text(c, "Warm-up model: a small example of this operation. Your lesson may use another strategy.", 13, NAVY, false);
            text(c, model.equation(), 23, NAVY, true);
            studyMotion = new StudyMotion(this, model, motionAllowed());
            c.addView(studyMotion);
        }
        // The "study" preference holds the server's session id. Starting records the start time
        // and removes stale seconds; finishing freezes and sends the time. The guided challenge
        // sends pending study time and returns, so a second tap is needed to start the round.
        LinearLayout notes=card(body,WHITE); text(notes,"LESSON NOTES",12,TEAL,true); text(notes, lesson.optString("content"),18,NAVY,false); if(!lesson.optString("example").isEmpty()){text(notes,"LESSON EXAMPLE",12,TEAL,true); text(notes, lesson.optString("example"),21,NAVY,true);} button(notes,"♪ Read lesson",WHITE,()->speak(lesson.optString("title")+". "+lesson.optString("content")+". "+lesson.optString("example"))); if(lessonIndex>0)button(body,"← Previous lesson",WHITE,()->{lessonIndex--;render();}); if(lessonIndex<lessons.size()-1)button(body,"Next lesson →",WHITE,()->{lessonIndex++;render();}); String study=prefs.getString("study",""); button(body,study.isEmpty()?"Start study timer":"Finish & save study time",TEAL,()->{ if(study.isEmpty())action(Api.obj("action","studyStart","student",student,"topic",topic),d->{prefs.edit().putString("study",d.getString("id")).putString("studyStudent",student).putLong("studyStarted",System.currentTimeMillis()).remove("studySeconds").apply();render();}); else {markStudyStopped();saveStudy(true);} }); if(!study.isEmpty())text(body,prefs.contains("studySeconds")?"Study time is waiting to save. Tap Finish to retry.":"Study timer is running. It pauses when you leave the app.",14,TEAL,false); if(!freePlayBlocked())button(body,"Try one guided challenge",BLUE,()->{ markStudyStopped(); if(!prefs.getString("study","").isEmpty()){saveStudy(true);return;} startRound("guided",1); }); }
    void markStudyStopped() {
        // Returns once seconds are already stored, so later pauses do not overwrite the first
        // frozen duration. With no study session it does nothing.
        if (prefs == null || prefs.getString("study", "").isEmpty() || prefs.contains("studySeconds")) return;
        // Elapsed whole seconds since the stored start, floored at 0: started at 1,000,000 ms and
        // now 1,750,000 ms gives 750. A missing start time counts as now, giving 0.
        prefs.edit().putLong("studySeconds", Math.max(0, (System.currentTimeMillis() - prefs.getLong("studyStarted", System.currentTimeMillis())) / 1000L)).apply();
    }
    void saveStudy(boolean refreshUI) {
        // Needs a session, frozen seconds, a token and no request in progress; otherwise the data
        // stays in preferences for a later attempt.
        if (prefs == null || prefs.getString("study","").isEmpty() || !prefs.contains("studySeconds") || token.isEmpty() || busy) return;
        // The learner sent is the one saved when the timer started, not the current one, so time
        // stays with the right learner after a switch.
        action(Api.obj("action","studyStop","id",prefs.getString("study",""),"student",prefs.getString("studyStudent",""),"seconds",prefs.getLong("studySeconds",0)),d->{ prefs.edit().remove("study").remove("studyStudent").remove("studyStarted").remove("studySeconds").apply(); if(refreshUI)refresh(false); else render(); });
    }

    /**
     * Each badge is a JSON array read as icon, name, earned flag and hint; entries that are not
     * arrays are skipped.
     */
    void rewards() { if(student.isEmpty()){button(body,"Parent: add a learner",BLUE,this::askParent);return;} fox(body, "Your treasure trail", "Celebrate what you’ve learned."); LinearLayout c=card(body,WHITE);text(c,"★ "+stats().optInt("stars")+" stars",34,GOLD,true);text(c,stats().optInt("finished")+" missions  ·  "+stats().optInt("correct")+" correct answers",16,NAVY,false);button(c,avatar()+"  Choose your explorer",BLUE,this::chooseAvatar); text(body,"YOUR BADGES",12,TEAL,true); JSONArray b=array(stats(),"badges");for(int i=0;i<b.length();i++){JSONArray item=b.optJSONArray(i);if(item==null)continue;LinearLayout x=card(body,WHITE);text(x,item.optString(0)+"  "+item.optString(1),23,NAVY,true);text(x,item.optBoolean(2)?"Earned! Great exploring.":item.optString(3),15,item.optBoolean(2)?GREEN:NAVY,false);} button(body,"Refresh my rewards",WHITE,()->refresh(false)); }
    /**
     * The chosen menu position indexes ids, so the two arrays must stay in the same order.
     */
    void chooseAvatar() { String[] ids={"fox","panda","cat","frog"}; new AlertDialog.Builder(this).setTitle("Choose your explorer").setItems(new String[]{"🦊 Fox","🐼 Panda","🐱 Cat","🐸 Frog"},(d,n)->action(Api.obj("action","avatar","student",student,"avatar",ids[n]),r->refresh(false))).show(); }
    void askParent() {
        // Already unlocked goes straight to the page. Whether a PIN exists decides between
        // entering it and choosing one.
        if(isStudent() || state==null)return;if(!parent.isEmpty()){screen="parents";render();return;} boolean hasPin=object(state,"account").optBoolean("hasPin"); EditText input=pinInput(hasPin?"Parent PIN":"Choose 4–8 digits");
        // The returned parent token is kept only while in the foreground, matching onStop, which
        // clears it; a late reply just rerenders.
        new AlertDialog.Builder(this).setTitle(hasPin?"Grown-ups only":"Set your parent PIN").setMessage("Parent controls protect account settings and learner profiles.").setView(input).setPositiveButton("Unlock",(d,w)->action(Api.obj("action","unlock","pin",input.getText().toString()),r->{if(foreground){parent=r.optString("parentToken");screen="parents";refresh(false);}else render();})).setNegativeButton("Cancel",null).show();
    }
    /**
     * Numeric hidden entry capped at 8 characters; the 4-digit minimum is not checked here.
     */
    EditText pinInput(String label) { EditText i=new EditText(this);i.setHint(label);i.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);i.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});i.setSingleLine(true);i.setPadding(dp(24),dp(16),dp(24),dp(16));return i; }
    /**
     * Students are sent to the map. Without a parent token only the unlock prompt shows. Roster,
     * overview, insights and category settings need an active account.
     */
    void parents() { if(isStudent()){screen="map";map();return;} if(parent.isEmpty()){fox(body, "Grown-ups only", "Use your PIN to manage this account.");button(body,"Unlock parent controls",BLUE,this::askParent);return;} text(body,"PARENT CONTROLS",12,TEAL,true); studentRoster(); if(active()){learnerOverview(); parentInsights(); categorySettings();} LinearLayout c=card(body,WHITE); text(c,object(state,"account").optString("name","Your account"),25,NAVY,true); text(c,object(state,"account").optString("email"),14,NAVY,false); text(c,active()?"Account active":"Trial or license renewal needed",15,active()?GREEN:GOLD,true); if(active())button(c,"Switch learner",WHITE,this::chooseStudent); button(c,sound?"Answer sounds: on":"Answer sounds: off",WHITE,()->{sound=!sound;prefs.edit().putBoolean("sound",sound).apply();render();});
        // Deletion is offered only when the state does not mark this account as owner. Locking
        // ends the parent token on the server and locally.
        button(c,"Change parent PIN",WHITE,this::changePin); button(c,"Manage linked phones",WHITE,this::devices); button(c,"Full parent / teacher center",WHITE,()->openWeb("/parents")); button(c,"Website account tools",WHITE,()->openWeb("/account-data")); button(c,"Privacy information",WHITE,()->openWeb("/privacy")); button(c,"Disconnect this phone",WHITE,this::disconnect); if(!state.optBoolean("isOwner"))button(c,"Delete my MathMaster account",WHITE,this::deleteAccount); button(c,"Lock parent controls",TEAL,()->action(Api.obj("action","lock"),d->{parent="";screen="map";render();})); text(body,"The app locks parent controls when it goes into the background. This is an adult test build, not a public Google Play release.",13,NAVY,false); }
    void addLearner() { editStudent(new JSONObject()); }
    /**
     * Both PINs go to the server, and the parent token it returns replaces the old one while in
     * the foreground.
     */
    void changePin() { LinearLayout c=col();EditText old=pinInput("Current PIN");EditText next=pinInput("New 4–8 digit PIN");c.addView(old);c.addView(next);new AlertDialog.Builder(this).setTitle("Change parent PIN").setView(c).setPositiveButton("Save",(d,w)->action(Api.obj("action","pin","pin",old.getText().toString(),"newPin",next.getText().toString()),r->{if(foreground)parent=r.optString("parentToken");render();})).setNegativeButton("Cancel",null).show(); }
    /**
     * Each phone is labelled by the first six characters of its id, with this phone marked.
     * Revoking this phone clears the local connection; revoking another reloads the list.
     */
    void devices() { action(Api.obj("action","devices"),d->{render();JSONArray list=array(d,"devices");String[] labels=new String[list.length()];for(int i=0;i<labels.length;i++){JSONObject p=list.optJSONObject(i);labels[i]="Phone "+p.optString("id").substring(0,6).toUpperCase(Locale.ROOT)+(p.optString("id").equals(d.optString("current"))?" (this phone)":"")+"\nExpires "+DateFormat.getDateFormat(this).format(new Date(p.optLong("expires")));}new AlertDialog.Builder(this).setTitle("Disconnect a linked phone").setItems(labels,(x,n)->{String id=list.optJSONObject(n).optString("id");new AlertDialog.Builder(this).setTitle("Disconnect this phone?").setMessage("It must reconnect through the parent account to continue.").setPositiveButton("Disconnect",(a,b)->action(Api.obj("action","revokeDevice","id",id),r->{if(id.equals(d.optString("current")))clearConnection();else devices();})).setNegativeButton("Cancel",null).show();}).setNegativeButton("Close",null).show();}); }
    /**
     * The typed confirmation is sent as entered. clearConnection() resets error, so the deletion
     * notice is set after it and rendered again.
     */
    void deleteAccount() { EditText confirm=new EditText(this);confirm.setHint("Type DELETE");new AlertDialog.Builder(this).setTitle("Permanently delete account?").setMessage("This removes all of your MathMaster learners, answers, progress, custom lessons and phone connections. This cannot be undone.").setView(confirm).setPositiveButton("Delete account",(d,w)->action(Api.obj("action","deleteSelf","confirm",confirm.getText().toString()),r->{clearConnection();error="Your MathMaster data was deleted.";render();})).setNegativeButton("Cancel",null).show(); }
    /**
     * The server is asked to revoke this device only while parent controls are unlocked; the id is
     * the token part before the first dot. Otherwise only local data is removed.
     */
    void disconnect() { new AlertDialog.Builder(this).setTitle("Disconnect this phone?").setMessage("Your saved learning data stays on the website.").setPositiveButton("Disconnect",(d,w)->{ if(!parent.isEmpty()&&token.contains(".")) action(Api.obj("action","revokeDevice","id",token.split("\\.")[0]),r->clearConnection()); else clearConnection(); }).setNegativeButton("Cancel",null).show(); }
    /**
     * Removes the stored token and every session key in preferences; the sound and reduced-motion
     * settings are kept.
     */
    void clearConnection() { cancelAdvance(); secure.clear(); token=""; parent=""; state=null; round=null; feedback=null; student=""; screen="map"; prefs.edit().remove("student").remove("round").remove("roundStudent").remove("study").remove("studyStudent").remove("studyStarted").remove("studySeconds").apply(); error=""; render(); }
    /**
     * Treated as a student when the token has the "student." prefix or the loaded state says the
     * role is student.
     */
    boolean isStudent() { return token.startsWith("student.") || state != null && state.optString("role").equals("student"); }
    /**
     * Only students are blocked. An explicit freePlayUnlocked flag decides; without it, play is
     * open when daily tasks are off or completed reaches total. Enabled with 1 of 3 done and no
     * flag is blocked.
     */
    boolean freePlayBlocked() { JSONObject d=object(learning(),"daily"); return isStudent() && !d.optBoolean("freePlayUnlocked", !d.optBoolean("enabled") || d.optInt("completed") >= d.optInt("total")); }
    /**
     * Every 60 s, while in the foreground and idle, state is refreshed on the listed pages only,
     * so rounds and lessons are not interrupted. It reschedules itself until paused.
     */
    void scheduleMonitor() { if(monitorRunnable!=null)handler.removeCallbacks(monitorRunnable); monitorRunnable=()->{ if(!foreground)return; if(!busy&&state!=null&&!token.isEmpty()&&Arrays.asList("map","progress","parents","quiz","practice").contains(screen))refresh(false); scheduleMonitor();}; handler.postDelayed(monitorRunnable,60000); }
    /**
     * Labelled single-line field; secret fields hide input, others turn off suggestions.
     */
    EditText entry(LinearLayout c, String label, String value, boolean secret) { text(c,label,14,NAVY,true); EditText e=new EditText(this);e.setSingleLine(true);e.setText(value);e.setContentDescription(label);e.setTextSize(17);e.setInputType(android.text.InputType.TYPE_CLASS_TEXT|(secret?android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD:android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));c.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));return e; }
    /**
     * The username is trimmed, the password sent as typed. The new token is stored before any
     * field changes, so a failed save leaves the old session. All learner and round data is then
     * reset before state is fetched.
     */
    void studentLogin() { LinearLayout c=col();c.setPadding(dp(24),dp(12),dp(24),0);EditText u=entry(c,"Student username","",false);EditText p=entry(c,"Password","",true);p.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});u.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});text(c,"Ask your parent or teacher if you need a login or a password reset.",14,NAVY,false);new AlertDialog.Builder(this).setTitle("Hello, explorer!").setView(c).setPositiveButton("Let’s learn",(d,w)->request("/api/student",Api.obj("action","login","username",u.getText().toString().trim(),"password",p.getText().toString(),"mobile",true),r->{String next=r.getString("token");secure.save(next);token=next;parent="";student="";round=null;feedback=null;state=null;screen="map";prefs.edit().remove("student").remove("round").remove("roundStudent").remove("study").remove("studyStudent").remove("studyStarted").remove("studySeconds").apply();refresh(false);})).setNegativeButton("Cancel",null).show(); }
    /**
     * The logout call uses the old token and ignores failures; local data is cleared at once
     * without waiting.
     */
    void studentLogout() { String old=token; worker.execute(()->{try{Api.call("/api/student",Api.obj("action","logout"),old,"");}catch(Exception ignored){}}); clearConnection(); }
    /**
     * Blocked learners see only the daily quest. Quizzes start with 10 questions, practice with 5.
     */
    void freeLearningPage(String mode) { worldBanner(body, currentWorld(), 195); text(body, mode.equals("quiz") ? "Quiz Arena" : "Practice playground", 26, NAVY, true); text(body, "Every try makes your skills stronger.", 15, TEAL, false); if (freePlayBlocked()) { text(body, "Finish your daily tasks first. Extra quizzes and practice unlock when you’re done. You can study anytime.", 18, NAVY, true); dailyQuest(body); return; } LinearLayout c = card(body, WHITE); text(c, "Choose your adventure", 23, NAVY, true); button(c, topicName(topic) + " · Choose category", WHITE, this::topicPicker); button(c, (level == 0 ? "All levels" : difficulty(level)) + " · Choose difficulty", WHITE, () -> new AlertDialog.Builder(this).setTitle("Your challenge level").setSingleChoiceItems(new String[]{"All levels", "Basics", "Growing", "Challenge"}, level, (d,n)->{level=n;d.dismiss();render();}).show()); button(c, mode.equals("quiz") ? "Start 10-question quiz" : "Start 5-question practice", BLUE, () -> startRound(mode, mode.equals("quiz") ? 10 : 5)); }
    /**
     * The place limit defaults to 3. Creating and restoring need a free place, e.g. 3 used of 3
     * allows neither and shows the full notice. Archiving is always offered for active students.
     */
    void studentRoster(){LinearLayout c=card(body,WHITE);JSONObject license=object(state,"licensing");int used=license.optInt("studentsUsed"),places=license.optInt("studentLimit",3);text(c,"Student accounts",25,NAVY,true);text(c,used+" / "+places+" student places used",16,TEAL,true);text(c,"Create a separate login for each student. Their progress stays with their account.",14,NAVY,false);if(active()&&used<places)button(c,"Create student login",BLUE,()->editStudent(new JSONObject()));JSONArray roster=array(state,"studentAccounts");for(int i=0;i<roster.length();i++){JSONObject p=roster.optJSONObject(i);boolean archived=p.optInt("archived")==1;text(c,p.optString("name")+(archived?" · Archived":""),20,NAVY,true);text(c,archived?"Progress kept":(p.isNull("username")||p.optString("username").isEmpty()?"Set up a separate login":"Username: "+p.optString("username")),14,NAVY,false);if(!archived&&active())button(c,p.isNull("username")||p.optString("username").isEmpty()?"Set up login":"Reset login",WHITE,()->editStudent(p));if(archived&&active()&&used<places)button(c,"Restore "+p.optString("name"),WHITE,()->action(Api.obj("action","studentRestore","student",p.optString("id")),d->refresh(false)));else if(!archived)button(c,"Archive "+p.optString("name"),WHITE,()->new AlertDialog.Builder(this).setTitle("Archive this student?").setMessage("They will be signed out. Their progress is kept and their student place is freed.").setPositiveButton("Archive",(d,w)->action(Api.obj("action","studentArchive","student",p.optString("id")),r->refresh(false))).setNegativeButton("Cancel",null).show());}if(used>=places)text(c,"All places are in use. Archive a student or redeem a license with more places.",14,NAVY,false);button(c,"Manage subscription on website",WHITE,()->openWeb("/license"));}
    /**
     * Creating is chosen by a missing id, and the nickname is locked when resetting. The Save
     * listener is replaced after show so failed checks keep the dialog open. The username pattern
     * allows 3–32 characters starting with a letter or digit.
     */
    void editStudent(JSONObject p){if(isStudent())return;boolean creating=p.optString("id").isEmpty();LinearLayout c=col();c.setPadding(dp(24),dp(8),dp(24),dp(8));EditText n=entry(c,"Student nickname",p.optString("name"),false),u=entry(c,"Unique username",p.isNull("username")?"":p.optString("username"),false),pw=entry(c,"New password (8+ characters)","",true);n.setEnabled(creating);n.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});u.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});pw.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});text(c,"Share the chosen username and password privately. Resetting signs out their previous sessions.",14,NAVY,false);ScrollView s=new ScrollView(this);s.addView(c);AlertDialog d=new AlertDialog.Builder(this).setTitle(creating?"Create student login":"Reset student login").setView(s).setPositiveButton("Save",null).setNegativeButton("Cancel",null).create();d.setOnShowListener(v->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v2->{if(!u.getText().toString().matches("[A-Za-z0-9][A-Za-z0-9_.-]{2,31}")){u.setError("Use 3–32 letters, numbers, dots, underscores or hyphens.");return;}if(pw.getText().length()<8){pw.setError("Use at least 8 characters.");return;}if(n.getText().toString().trim().isEmpty()){n.setError("Enter a nickname.");return;}d.dismiss();action(Api.obj("action",creating?"studentCreate":"studentLoginSave","student",p.optString("id"),"name",n.getText().toString(),"username",u.getText().toString(),"password",pw.getText().toString()),r->{student=r.optString("student");Toast.makeText(this,"Student login saved. Share the password privately.",Toast.LENGTH_LONG).show();refresh(false);});}));d.show();}
    /**
     * Monitor buttons switch the learner and rerender without refetching. Accuracy shows only when
     * present and not null.
     */
    void learnerOverview(){LinearLayout c=card(body,WHITE);text(c,"Monitor all students",24,NAVY,true);JSONArray list=array(state,"profiles");for(int i=0;i<list.length();i++){JSONObject p=list.optJSONObject(i),l=object(object(state,"learning"),p.optString("id")),d=object(l,"daily"),ins=object(l,"insights");text(c,p.optString("name"),20,NAVY,true);text(c,d.optInt("completed")+" / "+d.optInt("total")+" daily tasks · "+(!ins.isNull("accuracy")&&ins.has("accuracy")?ins.optInt("accuracy")+"% recent accuracy":"No recent score"),14,NAVY,false);button(c,"Monitor "+p.optString("name"),WHITE,()->{student=p.optString("id");prefs.edit().putString("student",student).apply();render();});}}
    /**
     * Labelled dropdown with the given option selected.
     */
    Spinner options(LinearLayout c,String label,String[] labels,int selected){text(c,label,14,NAVY,true);Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));s.setSelection(selected);s.setContentDescription(label);c.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));return s;}
    /**
     * Five task slots. "No task" slots are skipped, and at least one task is required. Counts must
     * be 5–30 and seconds 0 or 5–120. A non-numeric field throws from parseInt, and its message is
     * shown as a toast like the range errors. Difficulty position + 1 gives level 1–3, and a saved
     * level 1 selects position 0.
     */
    void editDailyPlan(){if(isStudent()||student.isEmpty())return;JSONObject saved=object(object(learning(),"daily"),"plan");LinearLayout c=col();c.setPadding(dp(22),dp(10),dp(22),dp(18));CheckBox enabled=new CheckBox(this);enabled.setText("Assign daily quizzes");enabled.setChecked(saved.optBoolean("enabled",true));c.addView(enabled);EditText zone=entry(c,"Daily reset time zone",saved.optString("timezone",TimeZone.getDefault().getID()),false);text(c,"Choose 1–5 quizzes. Once today’s first quiz starts, changes apply tomorrow. Archived categories are paused.",14,NAVY,false);JSONArray topics=array(state,"topics"),tasks=array(saved,"tasks");String[] labels=new String[topics.length()+1];labels[0]="No task";for(int j=0;j<topics.length();j++)labels[j+1]=topics.optJSONObject(j).optString("name");Spinner[] category=new Spinner[5],difficulty=new Spinner[5];EditText[] count=new EditText[5],timer=new EditText[5];for(int i=0;i<5;i++){JSONObject t=tasks.optJSONObject(i);if(t==null)t=new JSONObject();LinearLayout item=card(c,WHITE);text(item,"Daily quiz "+(i+1),20,NAVY,true);int selection=0;for(int j=0;j<topics.length();j++)if(topics.optJSONObject(j).optInt("id")==t.optInt("topic"))selection=j+1;if(i==0&&tasks.length()==0&&topics.length()>0)selection=1;category[i]=options(item,"Category",labels,selection);difficulty[i]=options(item,"Difficulty",new String[]{"Basics · easy","Growing · medium","Challenge · hard"},Math.max(0,t.optInt("level",1)-1));count[i]=entry(item,"Questions (5–30)",String.valueOf(t.optInt("count",5)),false);count[i].setInputType(android.text.InputType.TYPE_CLASS_NUMBER);timer[i]=entry(item,"Seconds per question (0 = untimed)",String.valueOf(t.optInt("limit",0)),false);timer[i].setInputType(android.text.InputType.TYPE_CLASS_NUMBER);}ScrollView s=new ScrollView(this);s.addView(c);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(profile().optString("name")+"’s daily tasks").setView(s).setPositiveButton("Save plan",null).setNegativeButton("Cancel",null).create();dialog.setOnShowListener(v->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v2->{try{JSONArray next=new JSONArray();for(int i=0;i<5;i++){int choice=category[i].getSelectedItemPosition();if(choice==0)continue;int n=Integer.parseInt(count[i].getText().toString()),seconds=Integer.parseInt(timer[i].getText().toString());if(n<5||n>30||(seconds!=0&&(seconds<5||seconds>120)))throw new IllegalArgumentException("Use 5–30 questions and 0 or 5–120 seconds.");next.put(Api.obj("topic",topics.optJSONObject(choice-1).optInt("id"),"level",difficulty[i].getSelectedItemPosition()+1,"count",n,"limit",seconds));}if(next.length()==0)throw new IllegalArgumentException("Choose at least one quiz category.");JSONObject plan=Api.obj("enabled",enabled.isChecked(),"timezone",zone.getText().toString().trim(),"tasks",next);dialog.dismiss();action(Api.obj("action","dailyPlanSave","student",student,"plan",plan),d->{Toast.makeText(this,"Daily plan saved",Toast.LENGTH_SHORT).show();refresh(false);});}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}}));dialog.show();}

    /**
     * QUEUE_FLUSH stops anything being read and starts this text. Until speech is ready, a toast
     * points to the system voice settings.
     */
    void speak(String s) { if (speechReady && speech != null) speech.speak(s, TextToSpeech.QUEUE_FLUSH, null, "mathmaster"); else Toast.makeText(this, "Read-aloud is unavailable. Enable a text-to-speech voice in Android settings.", Toast.LENGTH_LONG).show(); }
}
