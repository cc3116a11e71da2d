/*
 * First-launch popup that shows an image decoded to the screen's pixel width. Tapping the image or
 * the play control logs a "first_launch_banner_click" event, opens the URL from
 * AdHelper.getFirstLaunchUrl in a viewer with ACTION_VIEW, and closes the popup.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.ui.ScaleImageView;

public class PopupFirstLaunch extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_first_launch);

        // The display metrics supply the pixel width used to decode the bitmap.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        ScaleImageView imageView = (ScaleImageView)findViewById(R.id.video_preview);
        imageView.setScales(16, 9);
        Bitmap bitmap = PresetUtils.decodeScaledResource(getResources(), -1, metrics.widthPixels);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the image takes the same path as the play control.
                play(null);
            }
        });
    }

    public void play(View v) {
        PresetUtils.logEvent("first_launch_banner_click", "user_action");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI comes from AdHelper.getFirstLaunchUrl and is opened with ACTION_VIEW.
        Uri uri = Uri.parse(AdHelper.getFirstLaunchUrl());
        intent.setData(uri);
        startActivity(intent);
        // The popup closes right after the viewer is launched, so going back does not return to
        // it.
        close(null);
    }

    public void close(View v) {
        finish();
    }
}
