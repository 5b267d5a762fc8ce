package com.galmelor.pipsdk.PIP;

/**
 * Name/value pair for one analyzer output; the value is -1 until updated.
 */
public class PipAnalyzerOutput {
	public String outputName = "";
	public double outputValue = -1;
	
	PipAnalyzerOutput(String outputName, double outputValue)
	{
		this.outputName = outputName;
		this.outputValue = -1;  // the passed value is ignored; output starts at -1
	}
}
