package com.galmelor.pipsdk.PIP;

/**
 * Sits in the stream of raw PIP data, to detect saturation events. If every raw data
 * sample in the current window is at or above the threshold, the PIP is considered
 * saturated.
 */
public class PipSaturationChecker
{
  private int[] samples = null;
  private int sampleIndex = 0;
  private int threshold = 0;
  private boolean saturated = false;
  
  public PipSaturationChecker(int numSamples)
  {
    samples = new int[numSamples];
  }
  
  /**
   * Calculates the threshold for saturation detection from the DAC level and the battery level.
   */
  public void setSaturationLevel(int dacLevel, int batteryLevel)
  {
    // dacLevel / 8 is computed in double. Example: DAC 8 and battery 1000 give yEnd 9977.938, y0
    // 14216, and a threshold of (int)(0.85 × 4238.062) = 3602.
    double yEnd = 1644.352 * (dacLevel / 8.0) + 8333.586;
    double y0 = 14.216 * batteryLevel;
    threshold = (int)(0.85 * (y0 - yEnd));
  }
  
  /**
   * Zeroed slots sit below any positive threshold, so a whole new window must fill before
   * saturation is reported again.
   */
  public void reset()
  {
    saturated = false;
    for (int i = 0; i < samples.length; i++)
    {
      samples[i] = 0;
    }
  }
  
  public boolean update(int rawSample)
  {
    boolean done = false;
    samples[sampleIndex++] = rawSample;
    if (sampleIndex >= samples.length)
    {
      sampleIndex = 0;
    }
    
    //check for saturation
    int i=0;
    for (i = 0; i < samples.length; i++)
    {
      if (samples[i] < threshold)
      {
        break;
      }
    }
    if (i == samples.length)
    {
      done = true;
    }
    saturated = done;
    return saturated;
  }

  public boolean getIsSaturated()
  {
    return saturated;
  }

}
