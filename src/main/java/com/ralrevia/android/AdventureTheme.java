/*
 * Builds the visual theme for a math topic. `world` maps a topic string to a `World` record
 * holding a title, tagline, symbol, two colors and an art index. `banner` turns that record into a
 * rounded `FrameLayout` that stacks a `Landscape` crop of shared artwork, a darkening gradient,
 * the title text and a symbol badge. The static helpers `dp`, `rounded`, `blend`, `label` and
 * `button` are shared building blocks, and the sizes passed to them are in dp, which `dp` converts
 * to pixels. `Landscape` decodes its bitmap into a static field so later instances reuse it.
 */
package com.ralrevia.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class AdventureTheme {
    static final int INK = Color.rgb(24, 42, 84);
    static final int SKY = Color.rgb(236, 246, 255);

    /**
     * Immutable topic theme. `index` picks one quarter of the artwork strip in `Landscape`, or the
     * whole image when it is negative.
     */
    static final class World {
        final String title, tagline, symbol;
        final int color, light, index;
        World(String t, String g, String s, int c, int l, int i) {
            title = t; tagline = g; symbol = s; color = c; light = l; index = i;
        }
    }

    /**
     * Matches substrings of the lower-cased topic in the order shown, so a topic that names both
     * subtraction and addition gets the subtraction world. `Locale.ROOT` keeps the lower-casing
     * independent of the device locale. Topics matching no keyword fall back to a generic world
     * with index -1, and a null topic throws at `toLowerCase`.
     */
    static World world(String topic) {
        String t = topic.toLowerCase(Locale.ROOT);
        if (t.contains("subtraction")) {
            return new World("Subtraction Safari", "Take away. Discover more.", "−", 0xff19704a, 0xffe8f6dd, 1);
        }
        if (t.contains("multiplication")) {
            return new World("Multiplication Galaxy", "Small groups. Cosmic discoveries.", "×", 0xff6e3aca, 0xfff1eaff, 2);
        }
        if (t.contains("division")) {
            return new World("Division Kingdom", "Share equally. Rule kindly.", "÷", 0xffa34a1c, 0xfffff2db, 3);
        }
        if (t.contains("fraction")) {
            // Fraction and addition both use art index 0, so they show the same landscape tile.
            return new World("Fraction Falls", "Little parts. A whole adventure.", "½", 0xff086d92, 0xffe5f8ff, 0);
        }
        if (t.contains("addition")) {
            return new World("Addition Adventure", "Add, explore, grow!", "+", 0xff087a56, 0xffe8f9ec, 0);
        }
        return new World("Your math adventure", "Big discoveries start with a little try.", "★", 0xff3157bc, 0xffeaf2ff, -1);
    }

    /**
     * Scales by screen density and rounds to whole pixels; for example, 17 at density 2 gives 34.
     */
    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable rounded(int color, int radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    /**
     * Builds a two-layer raised button. A base darkened 19% toward black sits underneath a
     * gradient face that runs from the color blended 10% toward white down to the color itself,
     * with a 1dp border 10% toward black.
     */
    static Drawable button(Context c, int color) {
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { blend(color, Color.WHITE, .10f), color });
        face.setCornerRadius(dp(c, 17));
        face.setStroke(dp(c, 1), blend(color, Color.BLACK, .10f));
        GradientDrawable bottom = rounded(blend(color, Color.BLACK, .19f), 17, c);
        LayerDrawable layer = new LayerDrawable(new Drawable[] { bottom, face });
        // Layer 1 is the face, and insetting only its bottom by 4dp leaves a 4dp ledge of the
        // darker base visible below it.
        layer.setLayerInset(1, 0, 0, 0, dp(c, 4));
        return new RippleDrawable(ColorStateList.valueOf(0x25ffffff), layer, null);
    }

    /**
     * Mixes each RGB channel linearly, so t=0 returns a and t=1 returns b; for example, red 200
     * and red 0 at t=.5 give 100. Fractions are truncated, and alpha is dropped because
     * `Color.rgb` always yields an opaque color.
     */
    static int blend(int a, int b, float t) {
        return Color.rgb(
                (int) (Color.red(a) * (1 - t) + Color.red(b) * t),
                (int) (Color.green(a) * (1 - t) + Color.green(b) * t),
                (int) (Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }

    /**
     * The one-argument `setTextSize` takes sp, so `size` is in sp; the line spacing adds 1dp
     * between lines.
     */
    static TextView label(Context c, String text, int size, int color) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(size);
        v.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        v.setLineSpacing(dp(c, 1), 1f);
        return v;
    }

    /**
     * `height` is in dp. `compact` shrinks the title from 27 to 20 and omits the tagline. Children
     * are added in z-order from back to front: artwork, shade, text block, badge. The result
     * carries `LinearLayout` params, so it is meant to sit inside a `LinearLayout`.
     */
    static FrameLayout banner(Context c, World world, int height, boolean compact) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(rounded(world.color, 24, c));
        // Clipping to the background outline makes the artwork and shade follow the 24dp rounded
        // corners.
        f.setClipToOutline(true);
        f.addView(new Landscape(c, world.index), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(c);
        // The shade darkens toward the bottom, where the white title and tagline sit over the
        // artwork.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Color.TRANSPARENT, 0x100c2047, 0xe811234a }));
        f.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout copy = new LinearLayout(c);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 16));
        TextView title = label(c, world.title, compact ? 20 : 27, Color.WHITE);
        title.setShadowLayer(dp(c, 2), 0, dp(c, 1), 0xff102c50);
        copy.addView(title);
        if (!compact) {
            TextView subtitle = label(c, world.tagline, 13, 0xffe7f6ff);
            subtitle.setPadding(0, dp(c, 5), 0, 0);
            copy.addView(subtitle);
        }
        f.addView(copy, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        TextView symbol = label(c, world.symbol, 22, INK);
        symbol.setGravity(Gravity.CENTER);
        symbol.setBackground(rounded(0xffffdf75, 14, c));
        // The badge is a 42dp square pinned to the top-end corner, inset 12dp from the top and end
        // edges.
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(c, 42), dp(c, 42), Gravity.TOP | Gravity.END);
        badge.setMargins(0, dp(c, 12), dp(c, 12), 0);
        f.addView(symbol, badge);
        // Accessibility services skip the symbol glyph, leaving the title and tagline as the
        // spoken content.
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        f.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, height)));
        return f;
    }

    static final class Landscape extends View {
        /**
         * Shared by every instance and decoded on the first construction. If decoding returns
         * null, `onDraw` draws nothing and the next construction tries again.
         */
        static Bitmap art;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int world;

        Landscape(Context c, int world) {
            super(c);
            this.world = world;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (art == null) {
                art = BitmapFactory.decodeResource(getResources(), R.drawable.adventure_worlds);
            }
        }

        @Override protected void onDraw(Canvas c) {
            if (art == null) {
                return;
            }

            float width = getWidth();
            float height = getHeight();
            // Center-crop example with a 2000x500 bitmap, world 2 and a 300x200 view: tile 500,
            // scale max(.6,.4)=.6, crop 500x333. Center is 1250, giving left 1000 and top 83, so
            // the source rect is 1000..1500 by 83..416.
            float sourceTile = world < 0 ? art.getWidth() : art.getWidth() / 4f;
            // Taking the larger ratio makes the crop cover both dimensions; the excess on the
            // other axis is trimmed.
            float scale = Math.max(width / sourceTile, height / art.getHeight());
            float cropWidth = width / scale;
            float cropHeight = height / scale;
            float center = world < 0 ? art.getWidth() / 2f : (world + 0.5f) * art.getWidth() / 4f;
            // The clamp keeps the crop inside the bitmap. The crop is centered on the tile, but it
            // can reach into neighbouring tiles when the view is proportionally wider than one
            // tile.
            int left = Math.max(0, Math.min(art.getWidth() - (int) cropWidth,
                    (int) (center - cropWidth / 2)));
            int top = (int) ((art.getHeight() - cropHeight) / 2f);
            Rect source = new Rect(left, top, left + (int) cropWidth, (int) ((art.getHeight() + cropHeight) / 2f));
            c.drawBitmap(art, source, new RectF(0, 0, width, height), paint);
        }
    }
}
