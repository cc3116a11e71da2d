/*
 * A dialog screen whose three click handlers all finish it: rate opens the store page, later
 * closes and stores nothing, and never first writes do_not_rate into the prefs file.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melvatia.clubdrumpadmachine.R;

/**
 * Asks the user to rate the app; "never" stops the asking ("do_not_rate").
 */
public class AskForRatingActivity extends DialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_for_rating);
    }

    public void rate(View view) {
        PresetUtils.openStorePage(this);
        finish();
    }

    public void later(View view) {
        finish();
    }

    public void never(View view) {
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("do_not_rate", true).apply();
        finish();
    }
}
