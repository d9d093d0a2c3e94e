/*
 * Offers binding a phone or a mail account. Ignoring or continuing both open CryptoguardActivity
 * with the login id this screen received.
 */
package com.renletro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renletro.R;

public class BindActivity extends BaseLoginActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_bind);
		super.onCreate(savedInstanceState);

		setOnListener();
	}

	private void setOnListener()
	{
		findViewById(R.id.layout_bind_mobile).setOnClickListener(this);
		findViewById(R.id.layout_bind_mail).setOnClickListener(this);
		findViewById(R.id.tv_ignore).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The base handles the back image; the fresh Intent is only started for the phone and mail
		// rows.
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId())
		{
		case R.id.layout_bind_mobile:
		{
			intent.setClass(this, PhoneActivity.class);
			// Same tag value that setCryptoguard passes; the mail screen gets no extras.
			intent.putExtra("tag", 16776963);
			startActivity(intent);
		}
			break;
		case R.id.layout_bind_mail:
		{
			intent.setClass(this, MailActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.tv_ignore:
		case R.id.btn_next:
		{
			setCryptoguard();
		}
			break;

		default:
			break;
		}

	}

	private void setCryptoguard(){
		Intent intent = new Intent(this, CryptoguardActivity.class);
		intent.putExtra("tag", 16776963);
		// Forwards loginid unchanged; it is null if this screen was started without it.
		intent.putExtra("loginid", getIntent().getStringExtra("loginid"));
		startActivity(intent);
	}
	
	@Override
	protected String getTopBarTitle()
	{

		return purseString(R.string.text_activity_bind_title);
	}

}
