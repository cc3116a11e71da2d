/*
 * Boots one of the two main activity classes under Robolectric with native graphics, lets the main
 * looper settle, and draws the decor view into a bitmap that is saved as a PNG under target/. It
 * then walks the view tree to count the pad buttons and list their colour numbers, and prints
 * these with the current preset's id and name. The activity comes from a system property: only the
 * exact value "MainActivity" picks that class, and any other value, or none, picks the Club
 * variant.
 */
package com.melvatia.drumpadmachine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.PadButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The start: boots the launcher activity (or -Dapp.activity=MainActivity), saves a screenshot
 * to target/ and prints what is on screen. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Class<? extends MainActivity> type = "MainActivity".equals(System.getProperty("app.activity"))
                ? MainActivity.class : MainActivityClubDPM.class;
        MainActivity activity = Robolectric.buildActivity(type).setup().get();
        // Idling runs the posted start-up and layout work, so the decor view has its measured
        // width and height before the bitmap is sized from them.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screenshot-" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless, so the file holds the exact
            // rendered pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int count = 0;
        StringBuilder colors = new StringBuilder();
        // Every view in the tree is visited, so pads nested at any depth are counted, in tree
        // order.
        for (View view : collect(root, new ArrayList<View>())) {
            if (view instanceof PadButton) {
                count++;
                colors.append(' ').append(((PadButton) view).getColorNum());
            }
        }
        System.out.println(type.getSimpleName() + ": preset " + SoundManager.getCurrentPresetId() + " ("
                + SoundManager.getCurrentPreset().toJson(false).optString("name") + "), " + count
                + " pads, colours" + colors + "; screenshot " + file);
    }

    /**
     * Depth-first pre-order walk that adds each view before its children to the one shared list
     * and returns that same list.
     */
    private static ArrayList<View> collect(View view, ArrayList<View> out) {
        out.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
        return out;
    }
}
