package com.galmelor.pipsdk.PIP;

/**
 * Callbacks arrive on the main thread. onPipsResumed receives 0 when the queue has been worked
 * through, and -1 on abort.
 */
public interface PipManagerListener
{
  /*
   * Called when the PipManager is ready for use
   */
  public void onPipManagerReady();

  /*
   * Called during Bluetooth discovery each time a new Pip is found
   */
  public void onPipDiscovered();

  /*
   * Called when the PipManager has finished Bluetooth discovery
   * @param numPips The total number Pips found
   */
  public void onPipDiscoveryComplete(int numPips);

  /*
   * Called when the PipManager has resumed all suspended Pips (successfully or otherwise)
   */
  public void onPipsResumed(int errCode);
}
