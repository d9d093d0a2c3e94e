package com.renletro.bean;

import java.util.List;

/** A 24-hour temperature curve. */
public class Curve {

	private int curveid;
	private int curvetype;
	private String name;
	/**
	 * Filled by Gson. Stays null when the JSON has no "values".
	 */
	private List<Values> values;

	public int getCurveid() {
		return curveid;
	}

	public int getCurvetype() {
		return curvetype;
	}

	public String getName() {
		return name;
	}

	public List<Values> getValues() {
		return values;
	}

	public void setValues(List<Values> values) {
		this.values = values;
	}

	/** One point of a curve: the hour and its temperature. */
	public static class Values {

		private int hour;
		private float temp;

		/**
		 * With no no-argument constructor, Gson builds Values without running this constructor.
		 */
		public Values(int hour, float temp) {
			this.hour = hour;
			this.temp = temp;
		}

		public float getTemp() {
			return temp;
		}
	}
}
