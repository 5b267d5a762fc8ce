/*
 * Ordinals index the outputs list that TrendAnalyzer builds.
 */
package com.galmelor.pipsdk.PIP;

public enum PipStandardAnalyzer 
{
  CURRENT_TREND_EVENT,
  PREVIOUS_TREND_EVENT,
  ACCUMULATED_TREND,
  SKIN_CONDUCTANCE,
  NUM_OUTPUTS
}
