/*
 * Adds retrieve registration with the application on top of the login registration.
 */
package com.renletro.activity;

import android.os.Bundle;

public abstract class BaseRetrieveActivity extends BaseLoginActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		application.addRetrieve(this);
	}

}
