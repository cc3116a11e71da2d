/*
 * Checks the state the two main activities are in right after setup, against a fresh process: the
 * launcher's pad grid and controls, and the two-scene screen's flipper.
 */
package com.melvatia.drumpadmachine;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.ui.PadButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: both main screens open with their pads, the control buttons and the side menu closed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void launcherOpensTwelvePadsInFourRowsOfThree() {
        // The xhdpi qualifier gives density 2, which the text size check below relies on.
        MainActivity activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        ViewGroup pads = activity.primaryDrumpadLayout;
        assertEquals(4, pads.getChildCount());
        for (int row = 0; row < 4; row++) {
            ViewGroup padRow = (ViewGroup) pads.getChildAt(row);
            assertEquals(3, padRow.getChildCount());
            for (int col = 0; col < 3; col++) {
                PadButton pad = (PadButton) ((ViewGroup) padRow.getChildAt(col)).getChildAt(0);
                // Pads are numbered row by row: row 2, column 1 gives 2 * 3 + 1 = 7.
                assertEquals(row * 3 + col, pad.getPadNum());
                assertTrue(pad.getColorNum() >= 0);
                assertEquals(40f, pad.getTextSize(), 0f);   // 20 dp at density 2
            }
        }
        assertNotNull(activity.findViewById(R.id.toggleButtonRecord));
        assertNotNull(activity.findViewById(R.id.btn_change_scene));
        // The side menu starts closed.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.coins_indicator).getVisibility());
    }

    @Test
    public void twoSceneScreenOpensBothScenes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The flipper holds one child per scene, and the first is shown.
        assertEquals(2, activity.sceneFlipper.getChildCount());
        assertNotNull(activity.secondaryDrumpadLayout);
        assertEquals(0, activity.sceneFlipper.getDisplayedChild());
    }
}
