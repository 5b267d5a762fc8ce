/*
 * Receives analyzer output events for a Pip and defines codes 0 to 3 for stress trend values.
 */
package com.galmelor.pipsdk.PIP;

public interface PipAnalyzerListener {
	// stress_trend values
	public final static int STRESS_TREND_NONE 	= 0;
	public final static int STRESS_TREND_RELAXING 	= 1;
	public final static int STRESS_TREND_STRESSING 	= 2;
	public final static int STRESS_TREND_CONSTANT 	= 3;
	
	public void onAnalyzerOutputEvent(int pipID, int status);	
}
