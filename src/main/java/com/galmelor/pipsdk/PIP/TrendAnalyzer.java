/*
 * Turns raw samples into trend events and a bounded accumulated trend. Each update averages the
 * sample and takes its slope. It also checks the last three samples to decide whether the signal
 * is active, then maps the slope, normalised by signal level, to a direction from -2 to +1.
 * Directions feed a counter that fires events and an accumulator clamped to ±1000, and the results
 * are written into outputs at PipStandardAnalyzer ordinals.
 */
package com.galmelor.pipsdk.PIP;

import com.galmelor.pipsdk.dsp.SlopeCalculator;
import com.galmelor.pipsdk.dsp.WindowedAverage;

import java.util.ArrayList;

final class TrendAnalyzer
{
  /**
   * Leaves accumulatedTrend, previousEvent and level unchanged.
   */
  protected void reset()
  {
    slopeCalculator.reset();
    averager.reset();
    trendCounter = 0;
    for (int i = 0; i < recentSamples.length; i++) {
    	recentSamples[i] = 0;
    }
    sampleIndex = 0;
    highCount = 0;
    stableCount = 0;
  }
  
  // divisor applied to accumulated trend increments at the given level
  private static int stepForLevel(int level) {
	  int step;
	  if (level >= 0 && level < 4) {
		  step = 2;
	  } else if (level >= 4 && level < 6) {
		  step = 4;
	  } else if (level >= 6 && level < 8) {
		  step = 6;
	  } else if (level == 8) {
		  step = 8;
	  } else {
		  step = 12;
	  }
	  return step;
  }
  
  protected void update(int rawSample)
  {
	// get the averaged signal
	float currentSample = averager.update(rawSample);  
	slopeCalculator.update(rawSample);  
	slope = slopeCalculator.getCurrentSlope();
	trending = true;
	
	// count the recent samples above the active threshold
	final float activeThreshold = 1500;
    recentSamples[sampleIndex++] = rawSample;
    sampleIndex %= recentSamples.length;
    // highCount is cleared after every check, so the signal counts as active only when all three
    // stored samples exceed 1500.
    for (int i = 0; i < recentSamples.length; i++) {
    	if (recentSamples[i] > activeThreshold) {
    		highCount = highCount + 1;
    	}
    }
    if (highCount >= 3) {
    	trending = true;
    	highCount = 0;
    } else {
    	trending = false;
    	highCount = 0;
    }
    
  	double slopeNorm = 0;
    // based on trend direction
    if (trending)
    {
    	// Flooring the divisor at 6000 keeps slopeNorm small when the averaged signal is weak.
    	if (currentSample < 6000) {
    		currentSample = 6000;
    	}
    	slopeNorm = slope / currentSample; // normalised to signal level
    	
    	//Determine which direction constitutes a trend
    	if (slopeNorm < -0.000227864583)
    	{
    		if (Math.abs(slopeNorm) < 0.081380208333)
    			trendDirection = 1;
    		else {
    			trendDirection = 0;
    		}
    	}
    	else if (slopeNorm > 0.000244140625)
    	{
    		if (Math.abs(slopeNorm) < 0.081380208333) {
    				if (Math.abs(slopeNorm) > 0.001627604167)
    					trendDirection = -2;
    				else
    					trendDirection = -1;
    		}
    		else {
    			trendDirection = 0;
    		}
    	} else {
    		trendDirection = 0;
    	}
    	
    }
    else
    {
      trendDirection = 0;
    }
    
    trendCounter += trendDirection;
    trendEvent = 0;
    
    
  	// With level 1, event 1 fires when the counter reaches 14 and event 2 when it falls to -12.
  	// The counter restarts at zero after either event. If neither fires, event 3 comes on the 25th
  	// update.
  	if (trendCounter >= thresholds[level])
  	{
    	trendCounter = 0;
    	trendEvent = 1;
    	previousEvent = trendEvent;
  		stableCount = 0;
    } else if (trendCounter <= -exitThresholds[level]) {
    	trendCounter = 0;
    	trendEvent = 2;
    	previousEvent = trendEvent;
    	stableCount = 0;
    } else {
    	stableCount = stableCount + 1;
    	if (stableCount > 24) {
    		trendEvent = 3;
    		previousEvent = trendEvent;
    		stableCount = 0;
    	}
    }
    

	  // Example: at 450 with direction +1, stepForLevel(4) is 4, so the trend rises by 25. A
	  // direction against the sign of the trend moves it 50 per unit. Direction 0 pulls it 10
	  // toward zero, and from 0 it moves to 10.
	  if (accumulatedTrend > 0) {
		  if (trendDirection > 0) {
			  int step = stepForLevel(accumulatedTrend/100);
			  accumulatedTrend = accumulatedTrend + (trendDirection * 100 / step);
		  } else if (trendDirection < 0) {
			  accumulatedTrend = accumulatedTrend + (trendDirection * 100 / 2);
		  } else {
			  accumulatedTrend = accumulatedTrend - 10;
		  }
	  } else {
		  if (trendDirection > 0) {
			  accumulatedTrend = accumulatedTrend + (trendDirection * 100 / 2);		  
		  } else if (trendDirection < 0) {
			  int step = stepForLevel(-accumulatedTrend/100);
			  accumulatedTrend = accumulatedTrend + (trendDirection * 100 / step);		  
		  } else {
			  accumulatedTrend = accumulatedTrend + 10;		  			  
		  }
	  }
	  //put it between -1000 and 1000
	  if (accumulatedTrend >= 1000) {
		  accumulatedTrend = 1000;
	  } else if (accumulatedTrend <= -1000) {
		  accumulatedTrend = -1000;
	  }
    
  	// These indices hold only because the constructor adds the three outputs in the enum's order.
  	outputs.get(PipStandardAnalyzer.ACCUMULATED_TREND.ordinal()).outputValue = accumulatedTrend;
  	outputs.get(PipStandardAnalyzer.CURRENT_TREND_EVENT.ordinal()).outputValue = trendEvent;
  	outputs.get(PipStandardAnalyzer.PREVIOUS_TREND_EVENT.ordinal()).outputValue = previousEvent;
  }
  
  
  
  public final boolean isTrending() { return trending; }
  
  private int trendEvent;
  private int previousEvent = 1;
  private int trendDirection;
  private SlopeCalculator slopeCalculator;
  private double slope;
  private boolean trending;
  private WindowedAverage averager;
	private int level;
  private int trendCounter;
  private int accumulatedTrend;
  private float[] recentSamples = new float[]{0,0,0};
  private int sampleIndex;
  private int highCount;
  private int stableCount;

  
  ArrayList<PipAnalyzerOutput> outputs = null;
 
  /**
   * Instantiates the TrendAnalyzer
   */
  public TrendAnalyzer()
  {
	  slopeCalculator = new SlopeCalculator(5);
	  slope = 0;
      
	  averager = new WindowedAverage(1);
      
      level = 1;
      trendCounter = 0;
      
      outputs = new ArrayList<PipAnalyzerOutput>();
      
      // Order must match PipStandardAnalyzer ordinals 0 to 2. SKIN_CONDUCTANCE has no entry in
      // this list.
      outputs.add(new PipAnalyzerOutput("CURRENT_TREND_EVENT", -1.0));
      outputs.add(new PipAnalyzerOutput("PREVIOUS_TREND_EVENT", -1.0));
      outputs.add(new PipAnalyzerOutput("ACCUMULATED_RELAXATION_TREND", -1.0));
  }
  
	/**
	 * Indexed by level, which the constructor sets to 1.
	 */
	private static final int[] thresholds = {10, 14, 20};
	private static final int[] exitThresholds = {14, 12, 8};
  


}
