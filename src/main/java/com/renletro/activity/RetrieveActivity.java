/*
 * Lets the user choose how to recover a password: by mail, by phone or through a security check.
 * One click handler opens the screen for each choice.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renletro.R;

/**
 * 选择找回密码方式
 * 
 */
public class RetrieveActivity extends BaseRetrieveActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the parent's creation code runs against this content view.
		setContentView(R.layout.activity_retrieve);
		super.onCreate(savedInstanceState);

		setOnListener();
	}

	private void setOnListener() {
		findViewById(R.id.layout_retrieve_mail).setOnClickListener(this);
		findViewById(R.id.layout_retrieve_mobile).setOnClickListener(this);
		findViewById(R.id.layout_retrieve_cryptoguard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// The phone and mail screens both get the same "tag" extra, 0xffff02, while
		// IdCheckActivity starts with no extras. Any other clicked id starts nothing beyond the
		// parent's onClick.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.layout_retrieve_mobile:
			intent.setClass(this, PhoneActivity.class);
			intent.putExtra("tag", 0xffff02);
			startActivity(intent);
			break;
		case R.id.layout_retrieve_mail:
			intent.setClass(this, MailActivity.class);
			intent.putExtra("tag", 0xffff02);
			startActivity(intent);
			break;
		case R.id.layout_retrieve_cryptoguard:
			intent.setClass(this, IdCheckActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected String getTopBarTitle() {
		return purseString(R.string.text_activity_retrieve_title);
	}

}
