/*
 * Drives one audio preview row: a play/pause button, a progress bar with loading caps and a
 * MediaPlayer over a data path. A small state machine moves from idle to preparing through
 * prepareAsync (a tap needs network), then to prepared, then to playing. stop returns playing to
 * prepared and rewinds, so only the first play pays for preparation. Players chained with
 * setNextPlayer start the next one when one finishes. Playing keeps the window's screen on, and
 * stop and release clear that flag.
 */
package com.melvatia.drumpadmachine.ui;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.PresetUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewPlayer
{
	private Timer timer;
	private ProgressBar progressBar;
	private View leftCap;
	private View rightCap;
	private ImageButton playButton;
	private MediaPlayer mediaPlayer;
	private PreviewPlayer nextPlayer;
	private PlaybackListener listener;
	/**
	 * States run idle 0, preparing 1, prepared 2, playing 3; as constant variables they can serve
	 * as switch case labels.
	 */
	private final byte stateIdle = 0;
	private final byte statePreparing = 1;
	private final byte statePrepared = 2;
	private final byte statePlaying = 3;
	private byte state = stateIdle;
	/**
	 * Set when a tap or a chain asks to play before preparation ends; onPrepared then starts
	 * playback.
	 */
	private boolean playWhenReady = false;

	public PreviewPlayer(final String dataPath, final String previewName, final ViewGroup containerView, final Window window)
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(final MediaPlayer mediaPlayer)
			{
				// Chains previews: when this one finishes, the next one starts; the last in a
				// chain stops and rewinds so a later tap plays from the start.
				if (nextPlayer != null)
				{
					nextPlayer.play(window);
				}
				else
				{
					stop(window);
				}
			}
		});

		progressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
		// Progress is kept in thousandths of the track, matching the timer's calculation in play.
		progressBar.setMax(1000);
		leftCap = containerView.findViewById(R.id.progressbar_left_cap);
		rightCap = containerView.findViewById(R.id.progressbar_right_cap);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			progressBar.setIndeterminateDrawable(containerView.getResources().getDrawable(R.drawable.progressbar_indeterminate_animation, null));
		else
			progressBar.setIndeterminateDrawable(containerView.getResources().getDrawable(R.drawable.progressbar_indeterminate_animation));


		if (previewName != null)
		{
			TextView nameView = (TextView) containerView.findViewById(R.id.previewName);
			nameView.setText(previewName);
		}

		try
		{
			mediaPlayer.setDataSource(dataPath);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					state = statePrepared;
					if (playWhenReady)
					{
						showLoading(false);
						play(window);
					}
				}
			});
		}
		catch (IOException e)
		{
			// A source that can't be set can't play: its preview is hidden.
			containerView.setVisibility(View.GONE);
		}


		playButton = (ImageButton) containerView.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				switch (state)
				{
					case stateIdle:
						if (PresetUtils.isNetworkAvailable(view.getContext()))
						{
							mediaPlayer.prepareAsync();
							playWhenReady = true;
							showLoading(true);
							state = statePreparing;
						}
						else
						{
							PresetUtils.showPopupFull(view.getContext(), R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);
						}
						break;
					case statePrepared:
						play(window);
						break;
					case statePreparing:
						// A tap while preparing toggles the pending start: it cancels the start if
						// armed and re-arms it otherwise.
						if (playWhenReady)
							stop(window);
						else
							play(window);
						break;
					case statePlaying:
						stop(window);
						break;
				}
			}
		});
	}

	public void setListener(final PlaybackListener listener)
	{
		this.listener = listener;
	}

	void play(final Window window)
	{
		// Both listener callbacks fire within this call, before it returns, not at the end of
		// playback.
		if (listener != null) listener.onPlayBegin();

		playButton.setImageResource(R.drawable.icon_pause);
		switch (state)
		{
			case statePrepared:
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// Position over duration in thousandths: 1500 ms into a 6000 ms track
						// gives 0.25 × 1000 = 250.
						progressBar.setProgress(Math.round(mediaPlayer.getCurrentPosition()/(float)mediaPlayer.getDuration() * 1000.0f));
					}
				}, 50, 50);
				mediaPlayer.start();
				state = statePlaying;
				break;
			case stateIdle:
				// A player started by the previous one ending, never tapped: prepared as a tap does.
				mediaPlayer.prepareAsync();
				state = statePreparing;
			// The missing break is needed: an idle player falls through to arm playWhenReady and
			// show loading.
			case statePreparing:
				playWhenReady = true;
				showLoading(true);
				break;
		}

		if (listener != null) listener.onPlayEnd();

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void stop(final Window window)
	{
		switch (state)
		{
			case statePlaying:
				timer.cancel();
				mediaPlayer.pause();
				// The rewind is posted 100 ms after the pause, on the calling thread's Looper.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							mediaPlayer.seekTo(0);
						} catch (IllegalStateException ignored) {} // may be released from outside
					}
				}, 100);
				progressBar.setProgress(0);
				progressBar.invalidate();
				playButton.setImageResource(R.drawable.icon_play);
				// Back to prepared, so the next play starts at once without preparing again.
				state = statePrepared;
				break;
			case statePreparing:
				// Preparation goes on, but onPrepared will now only mark the player prepared
				// without starting it.
				playWhenReady = false;
				showLoading(false);
				playButton.setImageResource(R.drawable.icon_play);
				break;
		}

		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void showLoading(final boolean loading)
	{
		if (loading)
		{
			progressBar.setIndeterminate(true);
			leftCap.setVisibility(View.VISIBLE);
			rightCap.setVisibility(View.VISIBLE);
		}
		else
		{
			progressBar.setIndeterminate(false);
			leftCap.setVisibility(View.INVISIBLE);
			rightCap.setVisibility(View.INVISIBLE);
		}
	}

	public void release(Window window)
	{
		// Stopping first cancels the timer and clears the screen-on flag; the MediaPlayer can't be
		// used after release.
		stop(window);
		mediaPlayer.release();
	}

	public void setNextPlayer(final PreviewPlayer nextPlayer)
	{
		this.nextPlayer = nextPlayer;
	}

	public void setLooping(final boolean looping)
	{
		mediaPlayer.setLooping(looping);
	}

	public interface PlaybackListener
	{
		void onPlayBegin();
		void onPlayEnd();
	}
}
