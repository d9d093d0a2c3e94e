/*
 * Base for login-flow screens. Each one registers with the application on create. The current user
 * is kept as Base64-encoded Java serialization in the private "base64" preferences, stamped with
 * the save time. readUser returns that user only while the stamp is under a fixed age, saveUser
 * writes both entries, and saveLoginId stores an id in a separate preferences file.
 */
package com.renletro.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.renletro.bean.ShushibaoUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.apache.commons.codec.binary.Base64;

public abstract class BaseLoginActivity extends BaseUserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application.addLogin(this);
	}

	/** 读取用户信息 */
	protected ShushibaoUser readUser() {
		ShushibaoUser user = null;
		SharedPreferences sp;
		String userBase64;
		long saveTime;
		long currentTime;
		long timeLeft;
		// 10,080,000 ms is 168 minutes, or 2 h 48 min; a user saved one hour ago (3,600,000 ms) is
		// still read back.
		long keeyTime = 10080000L;

		sp = getSharedPreferences("base64", MODE_PRIVATE);
		userBase64 = sp.getString("user", null);
		saveTime = sp.getLong("save_time", 0);
		currentTime = System.currentTimeMillis();
		timeLeft = currentTime - saveTime;

		// A save_time of 0, as when nothing was saved, gives a huge age and lands here, as does a
		// clock set back before the stamp; both entries are cleared and null is returned.
		if (timeLeft < 0 || timeLeft > keeyTime) {
			SharedPreferences.Editor edit;
			edit = sp.edit();
			edit.putLong("save_time", 0);
			edit.putString("user", null);
			edit.commit();
		} else {
			if (userBase64 != null) {
				byte[] base64 = org.apache.commons.codec.binary.Base64.decodeBase64(userBase64.getBytes());
				ByteArrayInputStream bais = new ByteArrayInputStream(base64);
				ObjectInputStream bis;
				try {
					bis = new ObjectInputStream(bais);
					user = (ShushibaoUser) bis.readObject();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return user;
	}

	/** 保存用户信息 */
	protected void saveUser(ShushibaoUser user) {
		ByteArrayOutputStream baos;
		ObjectOutputStream oos;
		String userBase64;
		SharedPreferences sp;

		sp = getSharedPreferences("base64", MODE_PRIVATE);
		baos = new ByteArrayOutputStream();
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(user);
			userBase64 = new String(Base64.encodeBase64(baos.toByteArray()));

			SharedPreferences.Editor edit;
			edit = sp.edit();
			edit.putString("user", userBase64);
			edit.putLong("save_time", System.currentTimeMillis());
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void saveLoginId(String id) {
		SharedPreferences sp;
		SharedPreferences.Editor edit;

		sp = getSharedPreferences("loginid", MODE_PRIVATE);

		edit = sp.edit();
		edit.putString("loginid", id);
		edit.commit();
	}

}
