package com.galmelor.pipsdk.PIP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles device-found and discovery-finished broadcasts. The pairing actions it is also
 * registered for fall through unhandled.
 */
final class PipDiscoveryReceiver extends BroadcastReceiver
{
  private PipManager manager;

  PipDiscoveryReceiver(PipManager pipManager)
  {
    manager = pipManager;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();

    // When discovery finds a device
    if (BluetoothDevice.ACTION_FOUND.equals(action.trim()))
    {
      // Get the BluetoothDevice object from the Intent
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // discard devices outside the expected address prefix
      if (device.getAddress().substring(0, 8).equals("00:21:B5"))
      {
        // create new PipInfo & Pip entries & add to list if not already present
        PipInfo info = new PipInfo();
        info.btAddress = device.getAddress();
        info.name = device.getName();
        // The device hash is used as the Pip ID, so a later broadcast for the same device finds
        // the existing Pip through getPip.
        info.pipID = device.hashCode();

        Pip pip = manager.getPip(info.pipID);
        if (pip == null)
        {
          // not already in list so add as new entry
          pip = new Pip(info);
          this.manager.pips.add(pip);
        }
        // A pip already marked in this round keeps its index and posts no second event.
        if (!pip.isDiscovered())
        {
          pip.setDiscoveredIndex(manager.numDiscovered);
          manager.numDiscovered++;
          manager.postEvent(PipManager.ManagerEvent.PIP_DISCOVERED, -1, 0);
        }
      }
    }
    else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
    {
      manager.postEvent(PipManager.ManagerEvent.DISCOVERY_COMPLETE, -1, manager.numDiscovered);
    }
  }
}
