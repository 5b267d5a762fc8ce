/*
 * Keeps a circular buffer of the last windowLen integers and recomputes their mean on every
 * update, counting slots that have not been filled as zero.
 */
package com.galmelor.pipsdk.dsp;

/**
 * Generates an average of the previous N values.
 */
public class WindowedAverage {

	private int[] window = null;
	private int position = 0;
	private float average = 0;
	
	public WindowedAverage(int windowLen) {
		window = new int[windowLen];
	}
	
	public float update(int instantaneousValue) {
		window[position++] = instantaneousValue;
		if(position >= window.length) {
			position = 0;
		}
		// For a window of 4 after updates 8 and 4, the sum is 12 and the average is 12/4 = 3.0.
		int sum = 0;
		for(int i=0; i < window.length; i++) {
			sum += window[i];
		}
		average = (float)sum / window.length;
		return average;
	}
	
	public void reset() {
		for(int i=0; i < window.length; i++) {
			window[i] = 0;
		}
		average = 0;
	}
	
	/**
	 * Returns the mean from the last update, or 0 after reset.
	 */
	public float getAverage() {
		return average;
	}
}
