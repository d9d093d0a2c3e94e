/*
 * The setters store the title, texts and listeners in fields that onCreateView reads when the view
 * is built, so they must be called before the dialog is shown. Each button goes through
 * initButton, which hides a button whose text is null.
 */
package com.renletro.dialogFragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renletro.R;

/**
 * A dialog with a title and a positive and (optional) negative button. A button runs its
 * listener, if any, and closes the dialog.
 */
public class MyDialogFragment extends DialogFragment {

	private String title;
	private String positiveText;
	private String negativeText;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPositive(String text, View.OnClickListener listener) {
		positiveText = text;
		positiveListener = listener;
	}

	public void setNegative(String text, View.OnClickListener listener) {
		negativeText = text;
		negativeListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No window title; the layout's own TextView shows the title.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_my, container, false);
		((TextView) view.findViewById(R.id.tv_dialog_title)).setText(title);
		initButton((Button) view.findViewById(R.id.btn_dialog_positive), positiveText, positiveListener);
		initButton((Button) view.findViewById(R.id.btn_dialog_negative), negativeText, negativeListener);
		return view;
	}

	/** A button without text is hidden. */
	private void initButton(Button button, String text, final View.OnClickListener listener) {
		// This also applies to the positive button, so a dialog with neither text set shows no
		// buttons at all.
		if (text == null) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the listener runs, so the listener sees it already
				// dismissed; with a null listener the button only closes it.
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
