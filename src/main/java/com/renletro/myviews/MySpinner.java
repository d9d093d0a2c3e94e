/*
 * A TextView that acts as a drop-down picker. Each click builds a new PopupWindow holding a
 * ListView over the adapter given to setAdapter. Picking a row sets the text and the selection
 * index, closes the popup and notifies the listener. The arrow icon points up while the popup is
 * shown and down otherwise. setAdapter must come before setSelection, getSelectedItem or a click,
 * because all of them use the adapter.
 */
package com.renletro.myviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renletro.R;

public class MySpinner extends TextView {

    private Context context;
    private ListView mListView;
    private ArrayAdapter<String> adapter;
    private AdapterView.OnItemSelectedListener listener;
    
    /**
     * -1 means nothing has been chosen yet. Once a row is picked it never goes back to -1 here.
     */
    private int selection = -1;

    private Drawable drawUp;
    private Drawable drawDown;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initDrawable();
        setDrawable(false);
        setOnClickListener(new MySpinnerOnClickListener());
    }

    private void initDrawable() {
        drawUp = getResources().getDrawable(R.drawable.arrow_up);
        drawDown = getResources().getDrawable(R.drawable.arrow_down);

        // setCompoundDrawables draws only within explicit bounds, so each arrow gets its intrinsic
        // minimum size.
        drawUp.setBounds(0, 0, drawUp.getMinimumWidth(), drawUp.getMinimumHeight());
        drawDown.setBounds(0, 0, drawDown.getMinimumWidth(), drawDown.getMinimumHeight());
    }

    /**
     * 根据isShow来选择向上还是向下箭头
     */
    private void setDrawable(boolean isShow) {
        setCompoundDrawables(null, null, isShow ? drawUp : drawDown, null);
    }

    public void setAdapter(ArrayAdapter<String> adapter) {
        this.adapter = adapter;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 用于设置当前控件的默认显示
     * @param position 对应的position
     */
    public void setSelection(int position) {
        // A null item leaves both the text and the selection unchanged.
        String value = adapter.getItem(position);
        if (value != null) {
            setText(value);
            selection = position;
        }
    }
    
    public int getSelectedItemPosition(){
    	return this.selection;
    }
    
    public String getSelectedItem(){
    	// The range check returns null for -1 and for an index beyond the adapter's current size.
    	return selection >= 0 && selection < adapter.getCount() ? adapter.getItem(selection) : null;
    }

    class MySpinnerDropDownItems extends PopupWindow {

        private LinearLayout mLayout;

		public MySpinnerDropDownItems(Context context) {
            super(context);
            
            mLayout = new LinearLayout(context);
            mLayout.setOrientation(LinearLayout.VERTICAL);

            // The outer mListView field is replaced by each new popup, so the dismiss callback
            // refers to the most recent list.
            mListView = new ListView(context);
            // The list takes the spinner's width as measured when the popup is built.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(MySpinner.this.getWidth(), ViewGroup.LayoutParams.FILL_PARENT);
            mListView.setLayoutParams(params);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setSelector(R.drawable.transparent);
            mListView.setBackgroundColor(Color.TRANSPARENT);
            Drawable drawable = getResources().getDrawable(R.drawable.line_color);
            mListView.setDivider(drawable);
            mListView.setDividerHeight(1);
            
            // The list reads the adapter field as it is at click time.
            mListView.setAdapter(adapter);

            mListView.setOnItemClickListener(new MyListViewOnItemClickedListener());
            mLayout.addView(mListView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            setContentView(mLayout);

            setFocusable(true);
            mLayout.setFocusableInTouchMode(true);

        }

        class MyListViewOnItemClickedListener implements AdapterView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Text and selection are set before dismiss. That way the dismiss listener sees a
                // selection other than -1 and does not report onNothingSelected.
                setText(adapter.getItem(position));
                
                selection = position;

                setDrawable(false);
                // The item listener is called only after the popup has closed and the arrow has
                // been reset.
                MySpinnerDropDownItems.this.dismiss();

                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }

            }
        }
    }

    class MySpinnerOnClickListener implements OnClickListener {

		@Override
        public void onClick(View v) {

            // A new popup is built on every click, so the width and adapter are read fresh each
            // time.
            MySpinnerDropDownItems mSpinnerDropDrownItems = new MySpinnerDropDownItems(context);
            // The popup gets a transparent background, leaving the list's divider and rows as the
            // only visible parts.
            mSpinnerDropDrownItems.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            
            
            mSpinnerDropDrownItems.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setDrawable(false);

                    // onNothingSelected fires only if the popup closes before any row has ever
                    // been picked.
                    if (listener != null && selection == -1){
                        listener.onNothingSelected(mListView);
                    }
                }
            });

            // A newly built popup is not yet showing, so this branch runs on every click.
            if (!mSpinnerDropDrownItems.isShowing()) {
            	mSpinnerDropDrownItems.showAsDropDown(MySpinner.this);
                setDrawable(true);
            }

        }
    }

}
