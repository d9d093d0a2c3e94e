package com.renletro.bean;

import java.io.Serializable;

/** A signed-in user as the server sends it; Serializable so it can be saved and kept in the instance state. */
public class ShushibaoUser implements Serializable {

	/**
	 * Keep this fixed; a different value makes users saved earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int userid;
	private String username;
	private String nickname;
	private String header;
	private int regtype;
	private String email;
	private String mobile;
	private int question;
	private String answer;

	public int getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nickname;
	}

	public String getHeader() {
		return header;
	}

	public int getRegtype() {
		return regtype;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public int getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
