/*
 * Shows a full-width waiting popup, built from a layout, over the parent view's window, anchored
 * at the bottom. The constructor builds the PopupWindow once, so show and dismiss reuse that same
 * instance. dismiss only acts when the parent's context is an Activity that is not finishing.
 */
package com.renletro.dialogFragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renletro.R;

public class WaitingDialog {
	private View parent;
	private LayoutInflater inflater;
	private PopupWindow window;

	public void dismiss() {
		// Each check guards the next: the context is read from the parent, and the window is
		// dismissed only through an Activity that is still running.
		if (parent != null && parent.getContext() != null) {
			Context context = parent.getContext();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (!activity.isFinishing()) {
					window.dismiss();
				}
			}
		}
	}

	public WaitingDialog(View parent, boolean titleTouchable) {
		this.parent = parent;
		Context context = parent.getContext();
		inflater = LayoutInflater.from(context);

		View popupWindowView = inflater.inflate(R.layout.waiting_dialog, null,
				false);
		Rect outRect = new Rect(); 
		// The visible frame excludes system decorations, so its height is the usable screen height
		// that the popup can cover.
		parent.getWindowVisibleDisplayFrame(outRect); 
		
		// leave the title bar uncovered when it should stay touchable
		int height = titleTouchable ? outRect.height() -parent.getResources().getDimensionPixelOffset(R.dimen.btn_height): ViewGroup.LayoutParams.MATCH_PARENT;
		// The final false makes the popup non-focusable, so it does not take key focus from the
		// activity while it is shown.
		window = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT,height,false);
	}

	public void show() {
		window.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
