package com.renletro.listener;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher whose onTextChanged is left to the caller. */
public abstract class OnTextChangeListener implements TextWatcher {

	/**
	 * Empty, so subclasses write only onTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
