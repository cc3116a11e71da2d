/*
 * Has no layout of its own and works only through its arguments and one activity result. On first
 * creation it turns the preset JSON into InfoDialogActivity extras. When that dialog returns, it
 * marks the app inactive through setActive(false) and finishes the host activity.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner screen 10: shows the preset given as "jPreset" in InfoDialogActivity's preview mode and
 * hands its OK result up the 7861 chain; either way the screen then closes.
 */
public class PresetInfoFragment extends Fragment {

    static PresetInfoFragment newInstance(Bundle data) {
        PresetInfoFragment fragment = new PresetInfoFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the dialog was already started, so returning here keeps a second one
        // from opening.
        if (savedInstanceState != null) return;
        String jPreset = getArguments().getString("jPreset");
        Intent intent = new Intent(getActivity(), InfoDialogActivity.class);
        intent.putExtra("type", "presetPreview");
        intent.putExtra("jPreset", jPreset);
        // The same JSON text goes out under both jPreset and presetDescr.
        intent.putExtra("presetDescr", jPreset);
        try {
            JSONObject preset = new JSONObject(jPreset);
            intent.putExtra("id", preset.getString("id"));
            intent.putExtra("presetName", preset.optString("name"));
            String price = preset.optString("price", "");
            // A price of "0" and a missing price both become an empty string.
            intent.putExtra("price", "0".equals(price) ? "" : price);
            for (String key : new String[]{"imagePreview1", "videoPreview1", "audioPreview1URL",
                    "audioPreview1Name", "audioPreview2URL", "audioPreview2Name"}) {
                // Only keys present in the preset are copied, so a missing preview leaves its
                // extra unset rather than empty.
                if (preset.has(key)) intent.putExtra(key, preset.getString(key));
            }
        } catch (JSONException e) {
            // Bad JSON closes the host without starting the dialog.
            getActivity().finish();
            return;
        }
        startActivityForResult(intent, 7861);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7861) {
            // Any other result leaves the host's result untouched, so only an OK, with its data,
            // reaches the caller.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
            }
            DrumPadMachineApplication.setActive(false);
            getActivity().finish();
        }
    }
}
