/*
 * Dialog-sized player for one recorded file, given by the "record_path" extra. The MediaPlayer is
 * prepared synchronously, and playback starts right away through togglePlay. A Timer polls the
 * position every 20 ms and writes it to the seek bar on a 0–1000 scale. Dragging stops the timer,
 * and releasing seeks the player and restarts the timer. The keep-screen-on flag is set while
 * playing and cleared on pause, completion and stop.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayRecordActivity extends Activity {

    private MediaPlayer mediaPlayer;
    private Timer progressTimer;
    private ImageButton playButton;
    private TextView currentTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.play_record);

        PresetUtils.resizeDialogWindow(this);

        String recordPath = getIntent().getStringExtra("record_path");
        // The screen closes when there is no path, before the player is created.
        if (recordPath == null || recordPath.isEmpty()) {
            finish();
            return;
        }

        TextView textView = (TextView)findViewById(R.id.header);
        textView.setText(R.string.recording);

        // The extension is dropped for display, e.g. "take_3.wav" shows as "take_3". A name
        // without a dot closes the screen.
        String fileName = new File(recordPath).getName();
        if (fileName.lastIndexOf(".") == -1) {
            finish();
            return;
        }
        String name = fileName.substring(0,fileName.lastIndexOf("."));

        textView = (TextView)findViewById(R.id.previewName);
        textView.setText(name);

        mediaPlayer = new MediaPlayer();
        try {
            final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setSplitTrack(false);
            }

            mediaPlayer.setDataSource(recordPath);
            // prepare blocks until the file is ready. An IOException from setDataSource or prepare
            // closes the screen.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the player is rewound and the seek bar reset, so the next play
                    // starts from the beginning.
                    stopProgressTimer();
                    mediaPlayer.seekTo(0);
                    seekBar.setProgress(0);
                    playButton.setImageResource(R.drawable.icon_play);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps the bar to milliseconds, e.g. progress 500 of max 1000 on a 90000 ms
                    // track gives 45000, shown as "0:45".
                    int seekPos = Math.round((float)progress / seekBar.getMax() * mediaPlayer.getDuration());
                    // Keeps the value from going past the track length.
                    seekPos = Math.min(seekPos, mediaPlayer.getDuration());
                    // This runs for timer updates as well as drags. It only updates the time
                    // label, and the player seeks on release.
                    currentTimeText.setText(formatTime(seekPos));

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops polling so the timer does not move the thumb while the user drags it.
                    stopProgressTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int seekPos = Math.round((float)seekBar.getProgress() / seekBar.getMax() * mediaPlayer.getDuration());
                    seekPos = Math.min(seekPos, mediaPlayer.getDuration());
                    mediaPlayer.seekTo(seekPos);
                    startProgressTimer();
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            playButton = (ImageButton)findViewById(R.id.playButton);
            currentTimeText = (TextView)findViewById(R.id.record_current_time);

            TextView endTimeText = (TextView)findViewById(R.id.record_length);
            endTimeText.setText("/" + formatTime(mediaPlayer.getDuration()));

            // The newly prepared player is not playing, so this call starts playback.
            togglePlay(null);

        } catch (IOException e) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen pauses playback and stops the timer.
        pausePlayback();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is null only when the screen closed before making it (no path).
        if (mediaPlayer != null) mediaPlayer.release();
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        stopProgressTimer();
        playButton.setImageResource(R.drawable.icon_play);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Also the play button's click handler. When called from code, v is null and unused.
     */
    public void togglePlay(View v) {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        } else {
            mediaPlayer.start();
            startProgressTimer();
            playButton.setImageResource(R.drawable.icon_pause);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Each call stops the previous timer and creates a new one, so only one is polling.
     */
    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, e.g. 30000 ms of 120000 ms gives 250.
                int value = Math.round(mediaPlayer.getCurrentPosition() / (float)mediaPlayer.getDuration() * 1000);
                SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
                seekBar.setProgress(value);
            }
        }, 20, 20);
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            // A cancelled Timer cannot be reused, which is why startProgressTimer creates a new
            // one each time.
            progressTimer.cancel();
            progressTimer.purge();
        }
    }

    private String formatTime(int time) {
        // Truncates to whole seconds, e.g. 75500 ms gives "1:15". Minutes are not padded, and
        // seconds are padded to two digits.
        int totalSeconds = time / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        return minutes + ":" + String.format("%02d", seconds);
    }

    public void back(View v) {
        finish();
    }
}
