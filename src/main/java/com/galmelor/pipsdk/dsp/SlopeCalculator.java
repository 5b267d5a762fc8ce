/*
 * Keeps a circular window of recent integer samples and computes their least-squares slope, using
 * sample positions centred on zero from the oldest to the newest sample.
 */
package com.galmelor.pipsdk.dsp;

public class SlopeCalculator {

	private int[] window = null;

	private int position = 0;	
	private int startIndex = 0;
	private int normalizer = 0;

	public SlopeCalculator(int sampleWindowLength) {
		// An odd length keeps the positions symmetric about zero, so they sum to zero.
		if(sampleWindowLength % 2 == 0 || sampleWindowLength <= 0)
			throw new IllegalArgumentException("sampleWindowLength must be positive, odd");

		startIndex = -sampleWindowLength/2;
		int val = startIndex;

		for(int sampleIdx = 0; sampleIdx < sampleWindowLength; sampleIdx++) {
			// The normalizer is the sum of the squared positions; for length 5, positions -2 to 2
			// give 4+1+0+1+4 = 10.
			normalizer += (val*val);
			val++;
		}

		window = new int[sampleWindowLength];
	}

	public void update(int value) {
		window[position++] = value;
		if(position >= window.length) {
			position = 0;
		}
	}

	public void reset() {
		position = 0;
		for(int idx = 0; idx < window.length; idx++) {
			window[idx] = 0;
		}
	}

	public double getCurrentSlope() {
		// Determine mean
		int n = window.length;
		double mean = 0.0;
		for(int idx = 0; idx < n; idx++) {
			mean += window[idx];
		}
		mean /= n;

		// Update slope
		double slope = 0.0;

		// The position field points at the oldest sample, so the walk pairs it with startIndex and
		// the newest sample with +n/2; slots that have not been filled count as zero.
		int idx = position;
		int val = startIndex;

		for(int sampleIdx = 0; sampleIdx < n; sampleIdx++) {
			slope += (val * (window[idx] - mean));
			idx++;
			if(idx >= n) idx = 0;
			val++;
		}

		slope /= normalizer;
		return slope;
	}
}
