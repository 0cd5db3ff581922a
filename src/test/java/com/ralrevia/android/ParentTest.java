package com.ralrevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ParentTest extends SiteCase {
    /** Job 4: an unpaid account needs attention, keeps parent controls, and "Check again" picks up a licence. */
    @Test public void unpaidAccount() throws Exception {
        connect();
        assertTrue(ui.has("Account needs attention") && ui.has("Open parent website"));
        ui.click("Parent controls").type(0, "1234").click("Unlock");
        assertTrue(ui.has("Trial or license renewal needed"));
        ui.click("Home");
        site.setActive(true);
        ui.click("Check again");
        assertTrue(ui.has("Welcome to MathMaster Kids") && ui.has("Parent: add a learner"));
    }

    /** Job 6: the parent and student tab sets; Parents goes through the PIN prompt. */
    @Test public void bottomNavigation() throws Exception {
        site.setActive(true); connect();
        assertTrue(ui.has("Home") && ui.has("Progress") && ui.has("Rewards") && ui.has("Parents"));
        ui.click("Rewards");
        assertEquals("rewards", ui.a.screen);
        ui.click("Parents");
        assertTrue(ui.has("Set your parent PIN"));
        ui.type(0, "1234").click("Unlock");
        assertEquals("parents", ui.a.screen);
        ui.click("Create student login").type(0, "Mia").type(1, "mia.k").type(2, "secret-pass").click("Save");
        ui.click("Disconnect this phone").click("Disconnect");
        ui.click("Student login").type(0, "mia.k").type(1, "secret-pass").click("Let’s learn");
        assertTrue(ui.has("Practice") && ui.has("Quizzes") && ui.has("Achievements") && !ui.has("Parents"));
        ui.click("Quizzes");
        assertEquals("quiz", ui.a.screen);
    }

    /** Job 15: the first unlock sets the PIN, a wrong PIN shows the error, lock, change PIN, relock on leaving. */
    @Test public void parentControls() throws Exception {
        connect(); unlock("12");
        assertTrue(ui.has("Choose a PIN of 4 to 8 digits."));
        unlock("1234").click("Lock parent controls");
        assertEquals("", ui.a.parent);
        unlock("9999");
        assertTrue(ui.has("That PIN is not right."));
        unlock("1234").click("Change parent PIN").type(0, "1234").type(1, "5678").click("Save");
        assertEquals("parents", ui.a.screen);
        app.pause().stop();
        assertEquals("", ui.a.parent);
        assertEquals("map", ui.a.screen);
        app.start().resume(); unlock("1234");
        assertTrue(ui.has("That PIN is not right."));
        unlock("5678");
        assertTrue(ui.has("PARENT CONTROLS"));
    }

    /** Job 16: create with checks that keep the dialog open, reset, archive, restore, places, subscription page. */
    @Test public void studentAccounts() throws Exception {
        site.setActive(true); connect(); unlock("1234");
        assertTrue(ui.has("0 / 3 student places used"));
        ui.click("Create student login").type(0, "Mia").type(1, "m!").type(2, "secret-pass").click("Save");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && ui.field("Unique username").getError() != null);
        ui.type(1, "mia.k").type(2, "short").click("Save");
        assertTrue(dialog.isShowing() && ui.field("New password (8+ characters)").getError() != null);
        ui.type(2, "secret-pass").click("Save");
        assertTrue(!dialog.isShowing() && ui.has("Username: mia.k") && ui.has("1 / 3 student places used"));
        ui.click("Reset login").type(1, "mia.new").type(2, "other-pass").click("Save");
        assertTrue(ui.has("Username: mia.new"));
        ui.click("Archive Mia").click("Archive");
        assertTrue(ui.has("Mia · Archived") && ui.has("0 / 3 student places used"));
        ui.click("Restore Mia");
        assertTrue(ui.has("1 / 3 student places used"));
        ui.click("Manage subscription on website");
        assertEquals(site.url() + "/license", opened());
    }

    /** With every place in use, no login can be created. */
    @Test public void placesLimit() throws Exception {
        learner().click("Create student login").type(0, "Leo").type(1, "leo.k").type(2, "secret-pass").click("Save");
        ui.click("Create student login").type(0, "Ava").type(1, "ava.k").type(2, "secret-pass").click("Save");
        assertTrue(ui.has("3 / 3 student places used") && ui.has("All places are in use.") && !ui.has("Create student login"));
    }

    /** Job 18: fractions are activated and archived for all learners. */
    @Test public void categories() throws Exception {
        site.setActive(true); connect(); unlock("1234").click("Activate fractions");
        assertTrue(ui.a.topicName(5).equals("Fractions") && ui.a.state.getJSONArray("topics").length() == 5);
        ui.click("Archive fractions");
        assertEquals(4, ui.a.state.getJSONArray("topics").length());
        assertTrue(ui.has("Activate fractions"));
    }

    /** Job 19: answer sounds, linked phones, the website pages, and deleting only with "DELETE". */
    @Test public void account() throws Exception {
        connect(); unlock("1234").click("Answer sounds: off");
        assertTrue(ui.a.sound && ui.has("Answer sounds: on"));
        String other = phone();
        ui.click("Manage linked phones").click("Phone " + other.substring(0, 6).toUpperCase()).click("Disconnect");
        assertTrue(ui.has("(this phone)") && !ui.has("Phone " + other.substring(0, 6).toUpperCase()));
        ui.click("Close");
        for (String[] page : new String[][]{{"Full parent / teacher center", "/parents"}, {"Website account tools", "/account-data"}, {"Privacy information", "/privacy"}}) {
            ui.click(page[0]);
            assertEquals(site.url() + page[1], opened());
        }
        ui.click("Delete my MathMaster account").type(0, "delete").click("Delete account");
        assertTrue(ui.has("Type DELETE"));
        ui.click("Delete my MathMaster account").type(0, "DELETE").click("Delete account");
        assertTrue(ui.has("Your MathMaster data was deleted.") && ui.has("Connect parent account"));
    }

    /** Job 19: revoking this phone from the list disconnects it. */
    @Test public void revokeThisPhone() throws Exception {
        connect(); unlock("1234").click("Manage linked phones").click("Phone").click("Disconnect");
        assertTrue(ui.has("Connect parent account") && ui.a.token.isEmpty());
    }
}
