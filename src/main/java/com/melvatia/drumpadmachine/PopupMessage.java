/*
 * Generic dialog built entirely from intent extras. The extras give the layout (default
 * popup_message), header, message and optional button labels. showCancelButton defaults to false,
 * which removes the negative button. The clarification view is removed when no
 * clarificationMessage is given. OK runs an optional action from the "extraValues" bundle and
 * returns RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;

import java.io.File;

public class PopupMessage extends Activity {
    /**
     * Filled in onCreate. okPressed reads the bundle from the intent again instead.
     */
    Bundle extraValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The intent must carry extras, because getExtras is used without a null check.
        Bundle bundle = getIntent().getExtras();
        int layoutId = bundle.getInt("layout", R.layout.popup_message);
        setContentView(layoutId);

        Window window = getWindow();
        float width = 320;
        // 320 dp converted to pixels, e.g. 640 px at density 2.0. The height wraps the content.
        int pxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
        window.setLayout(pxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView headerText = (TextView)findViewById(R.id.header);
        headerText.setText(bundle.getString("header"));

        TextView messageText = (TextView)findViewById(R.id.message);
        messageText.setText(bundle.getString("message"));

        String okButtonText = bundle.getString("okButtonText");
        if (okButtonText != null) {
            TextView okButton = (TextView)findViewById(R.id.buttonOKText);
            okButton.setText(okButtonText);
        }

        String cancelButtonText = bundle.getString("cancelButtonText");
        if (cancelButtonText != null) {
            TextView cancelButton = (TextView)findViewById(R.id.buttonNegative);
            cancelButton.setText(cancelButtonText);
        }

        if (!bundle.getBoolean("showCancelButton", false)) {
            // The same buttonNegative view gets the cancel label and is removed here when the
            // button is hidden, so the label matters only when showCancelButton is true.
            View cancelButtonContainer = findViewById(R.id.buttonNegative);
            if (cancelButtonContainer != null) {
                ViewGroup parent = (ViewGroup) cancelButtonContainer.getParent();
                parent.removeView(cancelButtonContainer);
            }
        }

        String clarification = bundle.getString("clarificationMessage");
        TextView clarificationView = (TextView)findViewById(R.id.clarificationMessage);
        // A missing view is only checked when removing it. Showing text requires the layout to
        // contain clarificationMessage.
        if (clarification == null) {
            if (clarificationView != null) {
                ViewGroup parent = (ViewGroup) clarificationView.getParent();
                parent.removeView(clarificationView);
            }
        } else {
            clarificationView.setText(clarification);
        }

        extraValues = bundle.getBundle("extraValues");
    }

    public void okPressed(View v) {
        Intent intent = getIntent();
        Bundle values = intent.getBundleExtra("extraValues");
        if (values != null && values.containsKey("action")) {
            String action = values.getString("action");
            // "removeFile" is the only action handled, and any other value is ignored. Whether the
            // delete succeeds or not, the result is still RESULT_OK.
            switch (action) {
                case "removeFile": {
                    String filePath = values.getString("filePath");
                    File file = new File(filePath);
                    file.delete();
                    break;
                }
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    public void cancelPressed(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
