package com.ralrevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user does: finds views by their text, clicks, and waits for the site. */
final class Ui {
    final MainActivity a;

    Ui(MainActivity a) { this.a = a; settle(); }

    /** Runs the main looper until no call is in flight. */
    void settle() {
        long end = System.nanoTime() + 20_000_000_000L;
        do { shadowOf(Looper.getMainLooper()).idle(); if (!a.busy) return; sleep(); } while (System.nanoTime() < end);
        throw new AssertionError("the site did not answer");
    }

    private static void sleep() { try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); } }

    /** The topmost window: the latest dialog while it shows, else the activity. */
    View top() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    /** Every visible view of the topmost window, parents first. */
    List<View> all() { List<View> out = new ArrayList<>(); views(top(), out); return out; }

    void views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** What a view shows or tells a screen reader. */
    static List<String> labels(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v.getContentDescription() != null && !out.contains(v.getContentDescription().toString())) out.add(v.getContentDescription().toString());
        return out;
    }

    List<String> texts() { List<String> out = new ArrayList<>(); for (View v : all()) out.addAll(labels(v)); return out; }

    boolean has(String part) { for (String t : texts()) if (t.contains(part)) return true; return false; }

    View find(String text) {
        List<View> all = all();
        for (View v : all) if (labels(v).contains(text)) return v;
        for (View v : all) for (String l : labels(v)) if (l.startsWith(text)) return v;
        throw new AssertionError("no \"" + text + "\" in " + texts());
    }

    /** Clicks the view, or its nearest clickable parent, that shows the text; a dialog's list item by its text. */
    Ui click(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) {
            CharSequence[] items = shadowOf((AlertDialog) d).getItems();
            for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(text)) { shadowOf((AlertDialog) d).clickOnItem(i); settle(); return this; }
        }
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        if (!v.isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        v.performClick(); settle(); return this;
    }

    /** The text field that the description names. */
    EditText field(String description) {
        List<View> all = all();
        for (View v : all) if (v instanceof EditText && description.equals(String.valueOf(v.getContentDescription()))) return (EditText) v;
        throw new AssertionError("no field " + description);
    }

    /** Types into the n-th text field of the topmost window. */
    Ui type(int n, String value) {
        List<View> all = all(); int i = 0;
        for (View v : all) if (v instanceof EditText && i++ == n) { ((EditText) v).setText(value); return this; }
        throw new AssertionError("no field " + n);
    }
}
