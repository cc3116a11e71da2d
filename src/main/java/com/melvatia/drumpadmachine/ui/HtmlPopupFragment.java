/*
 * Shows a web page in a full-screen, untitled dialog with one button below it. newInstance puts
 * the page URL and the button's string resource in the fragment arguments, which onCreateView
 * reads back. The button runs the listener given through setButtonListener, or dismisses the popup
 * when none was set.
 */
package com.melvatia.drumpadmachine.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.melvatia.clubdrumpadmachine.R;

public class HtmlPopupFragment extends DialogFragment
{
	/**
	 * Read only in onCreateView, so setButtonListener takes effect only if it is called before the
	 * view is built.
	 */
	View.OnClickListener buttonListener;

	public static HtmlPopupFragment newInstance(final String htmlUrl, final int btnTextRes)
	{
		HtmlPopupFragment fragment = new HtmlPopupFragment();
		Bundle bundle = new Bundle();
		bundle.putString("htmlUrl", htmlUrl);
		bundle.putInt("btnText", btnTextRes);
		// Arguments, unlike fields, are restored by the framework when the fragment is re-created.
		fragment.setArguments(bundle);

		return fragment;
	}

	public void setButtonListener(View.OnClickListener buttonListener)
	{
		this.buttonListener = buttonListener;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.popup_html, container, false);

		WebView html = (WebView) contentView.findViewById(R.id.privacy_policy_web_view);
		html.loadUrl(getArguments().getString("htmlUrl"));

		final Button button = (Button)contentView.findViewById(R.id.btn_ok);
		button.setText(getArguments().getInt("btnText"));

		if (buttonListener != null)
		{
			button.setOnClickListener(buttonListener);
		}
		else
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					dismiss();
				}
			});
		}

		return contentView;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
			{
				// True only for the back key's release, which consumes it so back does not close
				// the popup; other keys and the press itself go on as usual.
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
			}
		});

		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, once the dialog's window exists; getAttributes returns
		// WindowManager.LayoutParams, which the cast restores for setAttributes.
		ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
	}
}
