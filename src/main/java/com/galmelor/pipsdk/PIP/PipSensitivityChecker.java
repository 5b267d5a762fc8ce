/*
 * Keeps a sliding window of the last ten raw samples and, when every one falls below the floor for
 * the current DAC index, proposes a higher index from the levels table. setCurrentDacLevel must
 * run before update, because update indexes the table with currentDacIndex, which starts at -1.
 */
package com.galmelor.pipsdk.PIP;

public class PipSensitivityChecker
{
  /**
   * Sixteen entries indexed by DAC level divided by 8. Each targetLevel is at or above its own
   * index, and only entry 15 points to itself, so a reported change only ever raises the index.
   */
  private static SensitivityLevel[] levels = new SensitivityLevel[] {
      new SensitivityLevel(2366, 3),  
      new SensitivityLevel(3326, 4),
      new SensitivityLevel(4073, 6),
      new SensitivityLevel(4706, 8),
      new SensitivityLevel(5268, 10),
      new SensitivityLevel(5762, 11),
      new SensitivityLevel(6227, 12),
      new SensitivityLevel(6657, 13),
      new SensitivityLevel(7065, 13),
      new SensitivityLevel(7449, 14),
      new SensitivityLevel(7806, 14),
      new SensitivityLevel(8150, 15),
      new SensitivityLevel(8486, 15),
      new SensitivityLevel(8807, 15),
      new SensitivityLevel(9115, 15),
      new SensitivityLevel(9413, 15)};
  
  private int currentDacIndex;
  private int targetDacIndex;

  private int[] samples = null;
  private int sampleIndex = 0;
  
  
  PipSensitivityChecker(int numSamples)
  {
    currentDacIndex = -1;
    targetDacIndex = -1;
    samples = new int[10];  
    reset();
  }
  
  
  public void setCurrentDacLevel(int dacLevel)
  {
    // A DAC level of 40 gives index 5. Levels must stay within 0 to 127 to land in the table.
    currentDacIndex = dacLevel / 8;
    reset();
  }
  
  
  public void reset()
  {
    sampleIndex = 0;
    for (int i = 0; i < samples.length; i++)
    {
      // MAX_VALUE sits above every floor, so no change is reported until ten new low samples have
      // filled the window.
      samples[i] = Integer.MAX_VALUE;
    }
  }
  
  public boolean update(int rawSample)
  {
    boolean changeNeeded = false;
    samples[sampleIndex++] = rawSample;
    if (sampleIndex >= samples.length)
    {
      sampleIndex = 0;
    }
    
    //check for samples below threshold
    int belowFloorCount = 0;
    for (int i = 0; i < samples.length; i++)
    {
      if (samples[i] < levels[currentDacIndex].floor)
      {
        belowFloorCount++;
      }
    }
    if (belowFloorCount == samples.length)
    {
      // Example: at index 5 the floor is 5762. Ten samples below it set the target to 11, and
      // getTargetDacLevel then returns 88.
      targetDacIndex = levels[currentDacIndex].targetLevel;
      if (targetDacIndex != currentDacIndex)
      {
        changeNeeded = true;
      }
    }
 
    return changeNeeded;
  }
  
  public int getTargetDacLevel()
  {
    return targetDacIndex << 3;
  }
  
  
  
  /**
   * Defines relationship between sensor sample values & desired minimum DAC level
   */
  private static final class SensitivityLevel
  {
    public int floor;
    public int targetLevel;

    public SensitivityLevel(int sampleFloor, int desiredTarget)
    {
      floor = sampleFloor;
      targetLevel = desiredTarget;
    }
  }
}
