package com.galmelor.pipsdk.PIP;

/**
 * Constants specifying the capabilities of the library build
 */
public final class SdkConfig
{
  /**
   * <code>true</code> only if the full PRO version of the PIPsdk library has been built.
   */
  public static final boolean PRO_VERSION = false;
}
