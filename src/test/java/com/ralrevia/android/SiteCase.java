package com.ralrevia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import site.LearningSite;

/** Runs MainActivity against the site stand-in, started as the start example starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteCase {
    LearningSite site;
    ActivityController<MainActivity> app;
    Ui ui;

    @Before public void startSite() throws Exception { site = LearningSite.start(0); System.setProperty("site.url", site.url()); }

    @After public void stopSite() { site.stop(); }

    /** Starts the app; a running one is closed first, as in a restart. */
    Ui launch() { if (app != null) app.pause().stop().destroy(); app = Robolectric.buildActivity(MainActivity.class).setup(); return ui = new Ui(app.get()); }

    /** The page the app last opened in the browser. */
    String opened() { Intent i = shadowOf(ui.a).getNextStartedActivity(); return i == null ? "" : i.getDataString(); }

    /** A parent phone, connected through the app's phone link and approved in the browser. */
    Ui connect() throws Exception {
        launch().click("Connect parent account");
        String page = opened(); assertTrue(http(page, null).contains("Approve this phone"));
        http(site.url() + "/connect", page.substring(page.indexOf('?') + 1));
        return ui.click("I’ve connected");
    }

    /** Opens parent controls; the first unlock sets the PIN. */
    Ui unlock(String pin) { return ui.click("Parents").type(0, pin).click("Unlock"); }

    /** A paid account whose parent phone added a learner with a login, controls left unlocked. */
    Ui learner() throws Exception {
        site.setActive(true); connect(); unlock("1234").click("Create student login");
        return ui.type(0, "Mia").type(1, "mia.k").type(2, "secret-pass").click("Save");
    }

    /** Another phone linked by the protocol alone; its token. */
    String phone() throws Exception {
        String secret = "0123456789abcdef0123456789abcdef", id = "second-phone-1";
        http(site.url() + "/connect", "id=" + id + "&challenge=" + ui.a.digest(secret) + "&until=" + (System.currentTimeMillis() + 60000));
        assertTrue(Api.call("/api/mobile/link", Api.obj("action", "poll", "id", id, "secret", secret), "", "").optBoolean("approved"));
        return id + "." + secret;
    }

    /** The right answer to a question, worked out from its text or picture. */
    static String expected(JSONObject q) {
        JSONObject picture = q.optJSONArray("illustrations").optJSONObject(0);
        if (picture != null) return picture.optInt("numerator") + "/" + picture.optInt("denominator");
        String[] p = q.optString("question_text").split(" "); int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[2]);
        return "" + (p[1].equals("+") ? a + b : p[1].equals("−") ? a - b : p[1].equals("×") ? a * b : a / b);
    }

    /** Answers the question on screen, by a choice or typed, rightly or wrongly. */
    Ui answer(boolean right) {
        JSONObject q = ui.a.round.optJSONObject("question"); String value = expected(q);
        if (q.optString("choice_a").isEmpty()) return ui.type(0, right ? value : "999").click("Check answer  ✓");
        for (String k : new String[]{"choice_a", "choice_b", "choice_c"}) if (!right && !q.optString(k).equals(value)) { value = q.optString(k); break; }
        return ui.click(value);
    }

    /** A finished 5-question practice round of the topic with this many right answers, played through the site. */
    void played(int topic, int right) throws Exception {
        String id = call(ui.a.token, "", "action", "start", "student", ui.a.student, "mode", "practice", "topic", topic, "level", 1, "count", 5, "limit", 0).getString("id");
        for (int i = 0; i < 5; i++) {
            JSONObject q = call(ui.a.token, "", "action", "resume", "student", ui.a.student, "id", id).getJSONObject("question");
            call(ui.a.token, "", "action", "answer", "student", ui.a.student, "id", id, "question", q.optInt("id"), "answer", i < right ? expected(q) : "999");
            call(ui.a.token, "", "action", "next", "student", ui.a.student, "id", id);
        }
    }

    /** Saves a daily plan for the learner, as the parent's phone does. */
    void plan(JSONObject... tasks) throws Exception {
        JSONArray list = new JSONArray(); for (JSONObject t : tasks) list.put(t);
        call(ui.a.token, ui.a.parent, "action", "dailyPlanSave", "student", ui.a.student, "plan", Api.obj("enabled", true, "timezone", "UTC", "tasks", list));
    }

    JSONObject call(String token, String parent, Object... action) throws Exception { return Api.call("/api/core", Api.obj(action), token, parent); }

    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); } }
        ByteArrayOutputStream out = new ByteArrayOutputStream(); c.getInputStream().transferTo(out); return out.toString(StandardCharsets.UTF_8);
    }
}
