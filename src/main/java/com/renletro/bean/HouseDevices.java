package com.renletro.bean;

import java.util.List;

/** A house of the user with its devices. */
public class HouseDevices {

	private int houseid;
	private String name;
	/**
	 * null when the JSON has no "devices".
	 */
	private List<Device> devices;

	public int getHouseid() {
		return houseid;
	}

	public String getName() {
		return name;
	}

	public List<Device> getDevices() {
		return devices;
	}
}
