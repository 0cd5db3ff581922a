package com.ralrevia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.LearningSite;

/**
 * The app's start: MainActivity as its host, Robolectric, runs it, pointed at the site stand-in in
 * stubs/. Prints the texts on the screen and writes target/start.png. Not a test: the README's
 * start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test public void start() throws Exception {
        LearningSite site = LearningSite.start(0);
        System.setProperty("site.url", site.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui ui = new Ui(activity);
        for (String text : ui.texts()) System.out.println(text);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen written to target/start.png");
        site.stop();
    }
}
