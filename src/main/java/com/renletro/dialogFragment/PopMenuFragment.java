package com.renletro.dialogFragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renletro.R;

import java.util.ArrayList;

/**
 * A menu that slides up over the bottom of the screen. It lives in the activity's content view,
 * so the activity closes it on back (isMenuOpened / closeMenu). A tap on an item closes the menu
 * and reports the item's id; a non-clickable item is a caption.
 */
public class PopMenuFragment extends Fragment implements View.OnClickListener {

	/** Reports the id of the item tapped. */
	public interface OnMenuItemClickListener {
		void onItemClick(int itemId);
	}

	private static class MenuItem {
		int id;
		String text;
		boolean clickable;
	}

	/**
	 * Items are not kept in saved state, so a menu the system recreates has none (see
	 * onCreateView).
	 */
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private OnMenuItemClickListener listener;
	private FragmentManager fragmentManager;
	private boolean opened;

	public void addMenuItem(int id, String text, boolean clickable) {
		MenuItem item = new MenuItem();
		item.id = id;
		item.text = text;
		item.clickable = clickable;
		items.add(item);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the menu at the bottom of the activity; anchor is the view it was opened from. */
	public void showMenu(FragmentManager fm, View anchor) {
		// Kept so closeMenu removes the menu through the same manager.
		fragmentManager = fm;
		// Set before the commit, so a closeMenu that follows at once still removes the menu.
		opened = true;
		// Added on android.R.id.content, the activity's content root, so the menu lies over the
		// whole screen.
		fm.beginTransaction().add(android.R.id.content, this).commit();
	}

	public boolean isMenuOpened() {
		return opened;
	}

	public void closeMenu() {
		// Guarded so a second close, e.g. back after a tap, does not remove the menu twice.
		if (opened) {
			opened = false;
			// commitAllowingStateLoss lets the menu close even after the activity has saved its
			// state, where commit would throw.
			fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (items.isEmpty()) {
			// recreated by the system after its caller was gone: show nothing
			return null;
		}
		View view = inflater.inflate(R.layout.dialog_pop_menu, container, false);
		LinearLayout layoutItems = (LinearLayout) view.findViewById(R.id.layout_pop_menu_items);
		for (MenuItem item : items) {
			TextView tv = (TextView) inflater.inflate(R.layout.dialog_pop_menu_item, layoutItems, false);
			tv.setText(item.text);
			if (item.clickable) {
				// Only tagged views report an id. Cancel and the dimmed area carry no Integer tag,
				// so they only close the menu.
				tv.setTag(item.id);
				tv.setOnClickListener(this);
			} else {
				// Captions are grey and get no listener.
				tv.setTextColor(getResources().getColor(R.color.gray));
			}
			layoutItems.addView(tv);
		}
		view.findViewById(R.id.btn_pop_menu_cancel).setOnClickListener(this);
		// a tap on the dimmed area above the menu closes it
		view.setOnClickListener(this);

		View panel = view.findViewById(R.id.layout_pop_menu);
		// The panel takes its own taps, so they never reach the root's close listener.
		panel.setClickable(true);
		// Starts one panel height below its place (Y 1 relative to self) and ends at 0.
		Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		slideUp.setDuration(250);
		panel.startAnimation(slideUp);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Closed before the listener runs, so a listener that opens another menu finds this one
		// gone.
		closeMenu();
		if (v.getTag() instanceof Integer && listener != null) {
			listener.onItemClick((Integer) v.getTag());
		}
	}
}
