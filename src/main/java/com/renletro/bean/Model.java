package com.renletro.bean;

/** A temperature mode (saving, comfortable, customize) of a device; temperatures are strings. */
public class Model {

	private int modelid;
	/**
	 * Kept as strings as sent; any parsing is left to the user of the bean.
	 */
	private String value;
	private String defaultvalue;

	public int getModelid() {
		return modelid;
	}

	public String getValue() {
		return value;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}
}
