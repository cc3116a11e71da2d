/*
 * Reads the preset JSON from the intent, resolves its target directory and copies its url list. It
 * then hands these to PresetDownloadTask together with this screen's progress bar and two text
 * views. A missing directory or unreadable JSON shows a warning popup and closes the screen before
 * any task exists.
 */
package com.melvatia.drumpadmachine;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and unpacks a preset (the "preset" extra, its config JSON) with PresetDownloadTask,
 * which shows the progress here and closes the screen when done.
 */
public class PresetDownloadActivity extends DialogActivity {

    private PresetDownloadTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        try {
            JSONObject preset = new JSONObject(getIntent().getStringExtra("preset"));
            String presetId = preset.getString("id");
            String dir = PresetUtils.getPresetDirectory(this, presetId);
            // A null directory means external storage is not available; the return keeps the task
            // from starting after finish.
            if (dir == null) {
                PresetUtils.showActivityPopup(this, R.string.warning, R.string.ext_storage_not_available,
                        -1, R.string.ok, -1, false, -1);
                finish();
                return;
            }
            JSONArray jUrls = preset.getJSONArray("urls");
            String[] urls = new String[jUrls.length()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = jUrls.getString(i);
            }
            // The version falls back to "1" when the preset has none, and the number of keys in
            // the files object is passed as a count.
            task = new PresetDownloadTask(this, urls, new File(dir), presetId, preset.optString("version", "1"),
                    (ProgressBar) findViewById(R.id.progressBar), (TextView) findViewById(R.id.message),
                    (TextView) findViewById(R.id.header), preset.getJSONObject("files").length(),
                    getIntent().getBooleanExtra("logOpen", false));
            task.execute();
        } catch (JSONException e) {
            PresetUtils.showActivityPopup(this, R.string.warning, R.string.problem_during_download,
                    -1, R.string.ok, -1, false, -1);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // task is still null when onCreate stopped early; cancel(true) lets the running work be
        // interrupted before the screen closes.
        if (task != null) task.cancel(true);
        super.onBackPressed();
    }
}
