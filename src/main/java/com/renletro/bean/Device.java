/*
 * Plain data holder with getters for a device's ids, state, readings and its list of curves; onoff
 * is the only value with a setter, so it is the only one that can change after creation.
 */
package com.renletro.bean;

import java.util.List;

/** A thermostat device with its readings and settings as the server sends them. */
public class Device {

	private int deviceid;
	private String mac;
	private String name;
	private String mode;
	/**
	 * type, onoff, locked, workmode and windspeed are boxed Integer, so each can be null where an
	 * int field would read 0; callers must check before unboxing.
	 */
	private Integer type;
	private int houseid;
	private int online;
	private Integer onoff;
	private Integer locked;
	private float tempure;
	private float tempureset;
	private float humidity;
	private float tvoc;
	private float pm25;
	private int modelid;
	private int curveid;
	private String curvename;
	private Integer workmode;
	private Integer windspeed;
	private String image;
	/**
	 * Curves for this device, each with its own hourly values; null until set.
	 */
	private List<Curve> curves;

	public int getDeviceid() {
		return deviceid;
	}

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public int getHouseid() {
		return houseid;
	}

	public int getOnline() {
		return online;
	}

	public Integer getOnoff() {
		return onoff;
	}

	/**
	 * Replaces the on/off value; null is accepted.
	 */
	public void setOnoff(Integer onoff) {
		this.onoff = onoff;
	}

	public Integer getLocked() {
		return locked;
	}

	public float getTempure() {
		return tempure;
	}

	public float getTempureset() {
		return tempureset;
	}

	public float getHumidity() {
		return humidity;
	}

	public float getTvoc() {
		return tvoc;
	}

	public float getPm25() {
		return pm25;
	}

	public int getModelid() {
		return modelid;
	}

	public int getCurveid() {
		return curveid;
	}

	public String getCurvename() {
		return curvename;
	}

	public Integer getWorkmode() {
		return workmode;
	}

	public Integer getWindspeed() {
		return windspeed;
	}

	public String getImage() {
		return image;
	}

	public List<Curve> getCurves() {
		return curves;
	}
}
