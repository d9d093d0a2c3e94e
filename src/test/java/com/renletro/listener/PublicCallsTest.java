package com.renletro.listener;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;

import com.lib.uil.UILUtils;
import com.renletro.AppTest;
import com.renletro.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The public calls with no screen of their own (MyLenghtFilter, UILUtils). */
public class PublicCallsTest extends AppTest {

	@Test
	public void lengthFilterCapsGbkBytes() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setFilters(new InputFilter[] { new MyLenghtFilter(10) });
		edit.setText("abcd");
		assertEquals("abcd", edit.getText().toString());
		// six two-byte characters are 12 GBK bytes: five fit in 10
		edit.setText("\u4e2d\u6587\u4e2d\u6587\u4e2d\u6587");
		assertEquals(5, edit.getText().length());
		// a full field takes nothing more
		edit.getText().append("x");
		assertEquals(5, edit.getText().length());
		// a source taken from its middle: 3 bytes free keep three ASCII characters of it
		edit.setText("abcdefg");
		// Characters 6 to 13 of the source are "bedroom". With 7 of 10 bytes used, only 3 fit, so
		// "bed" is kept.
		edit.append("Room: bedroom", 6, 13);
		assertEquals("abcdefgbed", edit.getText().toString());
	}

	@Test
	public void uilUtilsShowsAnImageThroughTheImageLoader() {
		final ImageView image = new ImageView(RuntimeEnvironment.getApplication());
		UILUtils.displayImage("drawable://" + R.drawable.img_house1, image);
		// The image loads asynchronously, so the test waits for a drawable.
		waitFor(() -> image.getDrawable() != null);
	}
}
