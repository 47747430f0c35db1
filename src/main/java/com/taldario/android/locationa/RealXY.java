package com.taldario.android.locationa;

/**
 * Reply of the realxy.do offset service: "result" holds the offset coordinates, longitude first.
 */
public class RealXY {
	private double[] result;

	public double[] getResult() {
		return result;
	}

	public void setResult(double[] result) {
		this.result = result;
	}
}
