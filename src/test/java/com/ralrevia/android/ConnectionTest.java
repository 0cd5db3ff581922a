package com.ralrevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionTest extends SiteCase {
    /** Job 1: a fresh install shows the welcome screen; a restart with a stored connection loads the state. */
    @Test public void startLoadsStoredConnection() throws Exception {
        assertTrue(launch().has("Hello, math explorer!") && ui.has("Student login") && ui.has("Connect parent account"));
        connect(); launch();
        assertEquals("parent", ui.a.state.optString("role"));
        assertTrue(ui.has("Account needs attention"));
    }

    /** Job 2: a wrong password shows the site's error; a student's login loads the state and sign-out forgets it. */
    @Test public void studentLoginAndSignOut() throws Exception {
        learner().click("Disconnect this phone").click("Disconnect");
        ui.click("Student login").type(0, "mia.k").type(1, "wrong-pass").click("Let’s learn");
        assertTrue(ui.has("That username or password is not right."));
        ui.click("Student login").type(0, "mia.k").type(1, "secret-pass").click("Let’s learn");
        assertTrue(ui.a.token.startsWith("student.") && ui.has("Hi, Mia!"));
        assertEquals(ui.a.token, new SecureStore(ui.a).load());
        ui.click("Account and learning options").click("Sign out");
        assertTrue(ui.has("Student login") && new SecureStore(ui.a).load().isEmpty());
    }

    /** Job 3: the phone link opens /connect, waits for approval, connects, reopens, and refuses an expired link. */
    @Test public void phoneLink() throws Exception {
        launch().click("Connect parent account");
        String page = opened();
        assertTrue(page, page.matches(".*/connect\\?id=[0-9a-f-]{36}&challenge=[0-9a-f]{64}&until=\\d+"));
        assertTrue(ui.has("Match this code in your browser: " + ui.a.pendingId.substring(0, 6).toUpperCase()));
        ui.click("I’ve connected");
        assertTrue(ui.has("Approve this phone in the browser first"));
        ui.click("Reopen connection page");
        assertEquals(page, opened());
        http(site.url() + "/connect", page.substring(page.indexOf('?') + 1));
        ui.click("I’ve connected");
        assertTrue(ui.has("Account needs attention") && ui.a.pendingId.isEmpty());
        ui.click("Disconnect this phone").click("Disconnect").click("Connect parent account");
        ui.a.pendingUntil = System.currentTimeMillis() - 1;
        ui.click("I’ve connected");
        assertTrue(ui.has("This connection link expired"));
    }

    /** Job 21: a revoked connection offers "Sign in again"; Back goes to the map, and from the map leaves. */
    @Test public void expiredConnectionAndBack() throws Exception {
        connect(); unlock("1234");
        String other = phone(), parent = call(other, "", "action", "unlock", "pin", "1234").getString("parentToken");
        call(other, parent, "action", "revokeDevice", "id", ui.a.token.split("\\.")[0]);
        ui.click("Lock parent controls");
        assertTrue(ui.has("Your connection expired"));
        ui.click("Sign in again");
        assertTrue(ui.has("Connect parent account"));
        site.setActive(true); connect().click("Progress");
        ui.a.onBackPressed(); ui.settle();
        assertEquals("map", ui.a.screen);
        assertFalse(ui.a.isFinishing());
        ui.a.onBackPressed();
        assertTrue(ui.a.isFinishing());
    }
}
