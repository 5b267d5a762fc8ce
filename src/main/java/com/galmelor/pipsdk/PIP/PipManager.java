package com.galmelor.pipsdk.PIP;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton that keeps one Pip per known device, whether loaded as registered or found by
 * discovery. Each Pip holds its own registered and discovered index, and -1 means it is not in
 * that list.
 */
public class PipManager
{
  private static PipManager instance = null;
  private BluetoothAdapter adapter;
  int numDiscovered = 0;
  private int numRegistered = 0;
  private int maxPips = 10;
  private boolean initialized = false;
  PipManagerListener discoveryListener = null;

  private Activity activity;
  private final BroadcastReceiver receiver = new PipDiscoveryReceiver(this);
  ArrayList<Pip> pips = new ArrayList<Pip>();
  private ArrayList<Integer> suspendedIds = new ArrayList<Integer>();
  private Handler handler;

  /**
   * Prepares a looper on the calling thread if it has none. The handler uses the main looper, so
   * listener callbacks always run on the main thread, after the posting call has returned.
   */
  private PipManager()
  {
    if (Looper.myLooper() == null)
    {
      Looper.prepare();
    }

    handler = new Handler(Looper.getMainLooper())
    {
      @Override
      public final void handleMessage(Message inputMessage)
      {
        Bundle data = inputMessage.getData();
        // postEvent stores the event minus READY, and this index maps it back through VALUES. For
        // example, PIPS_RESUMED (4) travels as 3, and VALUES[3] is 4.
        int event = ManagerEvent.values()[data.getInt("manager")];
        int status = data.getInt("status");

        // Events posted while no listener is set are dropped, not queued.
        if (discoveryListener != null)
        {
          switch (event)
          {
            case ManagerEvent.READY:
              discoveryListener.onPipManagerReady();
              break;
            case ManagerEvent.DISCOVERY_COMPLETE:
              discoveryListener.onPipDiscoveryComplete(status);
              break;
            case ManagerEvent.PIP_DISCOVERED:
              discoveryListener.onPipDiscovered();
              break;
            case ManagerEvent.PIPS_RESUMED:
              discoveryListener.onPipsResumed(status);
              break;
          }
        }
      }
    };
  }

  /*
   * Singleton accessor method
   */
  public static PipManager getInstance()
  {
    if (instance == null)
    {
      instance = new PipManager();
    }
    return instance;
  }

  /**
   * Must run before any call that touches the adapter or the preferences. The one receiver is
   * registered for all four actions.
   */
  public void initialize(Activity activity, PipManagerListener listener)
  {
    this.activity = activity;
    discoveryListener = listener;

    // register the broadcast receiver for Bluetooth discovery and pairing events
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    this.activity.registerReceiver(receiver, filter);
    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    this.activity.registerReceiver(receiver, filter);

    IntentFilter pinFilter1 = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
    this.activity.registerReceiver(receiver, pinFilter1);
    IntentFilter pinFilter2 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    this.activity.registerReceiver(receiver, pinFilter2);

    adapter = BluetoothAdapter.getDefaultAdapter();

    try
    {
      // A second initialize, as after the activity is recreated, keeps the pips already loaded.
      if (!initialized)
        loadRegisteredPips();
      initialized = true;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // READY is posted even when the stored registrations fail to parse, and isInitialized tells
    // the two cases apart.
    postEvent(ManagerEvent.READY, -1, 0);
  }

  /**
   * Appends to pips without clearing it first. Each entry's registered index is its position in
   * the array. An empty string means nothing is stored. A malformed entry throws after the earlier
   * entries have already been added.
   */
  private void loadRegisteredPips() throws JSONException
  {
    // load from preferences: strings of the form [[pipID,MAC address,name],...]
    SharedPreferences prefs = activity.getSharedPreferences("RegisteredPips", Activity.MODE_PRIVATE);
    String regPipsJson = prefs.getString("REG_PIPS", "");
    if (!"".equals(regPipsJson))
    {
      JSONArray pipArray = new JSONArray(regPipsJson);
      for (int i = 0; i < pipArray.length(); i++)
      {
        JSONArray pip = pipArray.getJSONArray(i);
        PipInfo info = new PipInfo();

        info.pipID = pip.getInt(0);
        info.btAddress = pip.getString(1);
        info.name = pip.getString(2);

        Pip newPip = new Pip(info);
        newPip.setRegisteredIndex(i);
        pips.add(newPip);
        numRegistered++;
      }
    }
  }

  /**
   * Remembers the connected pips in list order and disconnects them, and resume reconnects them in
   * that same order.
   */
  public void suspend()
  {
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i) != null && pips.get(i).isConnected())
      {
        suspendedIds.add(pips.get(i).info.pipID);
        pips.get(i).disconnect();
      }
    }
  }

  public void resume()
  {
    resumeNext();
  }

  /**
   * Reconnects one suspended pip per step, and the next step runs only when pipResumed reports a
   * result. An empty queue ends the sequence with status 0.
   */
  private void resumeNext()
  {
    if (suspendedIds.size() == 0)
    {
      // exit recursive sequence
      postEvent(ManagerEvent.PIPS_RESUMED, -1, 0);
    }
    else
    {
      int pipID = suspendedIds.get(0);
      suspendedIds.remove(0);

      if (getPip(pipID) != null)
      {
        getPip(pipID).connect(true);
      }
      else
      {
        // An ID with no Pip aborts the whole sequence: the rest of the queue is dropped, every
        // connection is closed and status -1 is posted.
        suspendedIds.clear();
        closeAllConnections();
        postEvent(ManagerEvent.PIPS_RESUMED, -1, -1);
      }
    }
  }

  /**
   * A result of -1 aborts the resume sequence and drops the pips still queued, and any other
   * result moves on to the next suspended pip.
   */
  public void pipResumed(int pipID, int result)
  {
    if (result == -1)
    {
      suspendedIds.clear();
      closeAllConnections();
      postEvent(ManagerEvent.PIPS_RESUMED, -1, -1);
    }
    else
    {
      resumeNext();
    }
  }

  /**
   * Clears the previous discovery marks, so discovered indices restart at 0. Pips stay in the
   * list, so registered ones keep their registered index.
   */
  public void discoverPips()
  {
    if (adapter.isDiscovering())
    {
      adapter.cancelDiscovery();
    }

    // clear previous discoveries
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i).isDiscovered())
      {
        pips.get(i).setDiscoveredIndex(-1);
        pips.get(i).clearDiscovered(false);
      }
    }
    numDiscovered = 0;

    // start the BluetoothAdapter discovery
    adapter.startDiscovery();
  }

  public boolean isBluetoothAdapterActive()
  {
    return adapter.getState() == BluetoothAdapter.STATE_ON;
  }

  public boolean isInitialized()
  {
    return this.initialized;
  }

  public void cancelDiscovery()
  {
    if (adapter.isDiscovering())
    {
      adapter.cancelDiscovery();
    }
  }

  public boolean isDiscovering()
  {
    return adapter.isDiscovering();
  }

  public void closeAllConnections()
  {
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i) != null && pips.get(i).isConnected())
      {
        pips.get(i).disconnect();
      }
    }
  }

  public int getMaximumNumberOfPips()
  {
    return maxPips;
  }

  public void setDiscoveryListener(PipManagerListener listener)
  {
    this.discoveryListener = listener;
  }

  public Pip getPip(int pipID)
  {
    for (int i = 0; i < pips.size(); i++)
    {
      if (pipID == pips.get(i).info.pipID)
      {
        return pips.get(i);
      }
    }
    return null;
  }

  public int getNumPipsDiscovered()
  {
    return numDiscovered;
  }

  /**
   * Returns null when no pip holds the given index.
   */
  public PipInfo getDiscoveryAtIndex(int discoveryIndex)
  {
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i).getDiscoveredIndex() == discoveryIndex)
      {
        return pips.get(i).info;
      }
    }
    return null;
  }

  public int getNumPipsRegistered()
  {
    return numRegistered;
  }

  public PipInfo getRegisteredPipInfo(int registeredIndex)
  {
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i).getRegisteredIndex() == registeredIndex)
      {
        return pips.get(i).info;
      }
    }
    return null;
  }

  /**
   * Does nothing if the ID is unknown or its MAC address is already stored. The new entry is
   * appended, so its registered index is the current count.
   */
  public void registerPip(int pipID)
  {
    try
    {
      // find the PipInfo in the discovery list and get MAC address
      PipInfo info = null;
      for (int i = 0; i < pips.size(); i++)
      {
        if (pips.get(i).info.pipID == pipID)
        {
          info = pips.get(i).info;
          break;
        }
      }
      if (info == null)
      {
        return;
      }

      SharedPreferences prefs = activity.getSharedPreferences("RegisteredPips", Activity.MODE_PRIVATE);
      JSONArray pipArray;

      // load existing prefs & insert new PIP
      String regPipsJson = prefs.getString("REG_PIPS", "");
      if ("".equals(regPipsJson))
      {
        pipArray = new JSONArray();
      }
      else
      {
        pipArray = new JSONArray(regPipsJson);
      }

      // check for existing entry
      for (int i = 0; i < pipArray.length(); i++)
      {
        JSONArray pip = pipArray.getJSONArray(i);
        if (pip != null)
        {
          if (pip.getString(1).equals(info.btAddress))
          {
            // matched MAC address so abort
            return;
          }
        }
      }
      JSONArray pip = new JSONArray();
      pip.put(info.pipID);
      pip.put(info.btAddress);
      pip.put(info.name);
      pipArray.put(pip);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("REG_PIPS", pipArray.toString());
      // commit writes synchronously, so storage is updated before the in-memory index changes.
      editor.commit();

      getPip(pipID).setRegisteredIndex(numRegistered);
      numRegistered++;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Drops every pip that is not stored as registered, including discovered ones, and rebuilds the
   * list from preferences.
   */
  public void resetManager()
  {
    closeAllConnections();
    pips.clear();
    numDiscovered = 0;
    numRegistered = 0;

    try
    {
      loadRegisteredPips();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Stored entries are matched by MAC address, so every entry with that address is removed.
   */
  public void unregisterPip(int pipID)
  {
    try
    {
      // find the PipInfo in the registered list and get MAC address
      if (getPip(pipID) != null && getPip(pipID).isRegistered())
      {
        String btAddress = getPip(pipID).info.btAddress;

        SharedPreferences prefs = activity.getSharedPreferences("RegisteredPips", Activity.MODE_PRIVATE);

        // load existing prefs
        String regPipsJson = prefs.getString("REG_PIPS", "");
        // When nothing is stored, the in-memory registration is left unchanged.
        if (!"".equals(regPipsJson))
        {
          JSONArray pipArray = new JSONArray(regPipsJson);
          JSONArray keepers = new JSONArray();

          // search for the entry based on MAC address
          for (int i = 0; i < pipArray.length(); i++)
          {
            JSONArray pip = pipArray.getJSONArray(i);
            if (pip != null)
            {
              if (!pip.getString(1).equals(btAddress))
              {
                keepers.put(pip);
              }
            }
          }

          // save this set
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("REG_PIPS", keepers.toString());
          editor.commit();

          getPip(pipID).clearRegistered(false);
          getPip(pipID).setRegisteredIndex(-1);
          numRegistered--;
          // Clearing this pip first keeps it out of the renumbering, so the remaining indices
          // close up: 0,1,2 without 1 becomes 0,1.
          reindexRegistered();
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  public void unregisterAllPips()
  {
    SharedPreferences prefs = activity.getSharedPreferences("RegisteredPips", Activity.MODE_PRIVATE);

    // set all "registered" flags false
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i).isRegistered())
      {
        pips.get(i).clearRegistered(false);
      }
      pips.get(i).setRegisteredIndex(-1);
    }

    SharedPreferences.Editor editor = prefs.edit();
    // An empty string is what loadRegisteredPips treats as no registrations.
    editor.putString("REG_PIPS", "");
    editor.commit();

    numRegistered = 0;
  }

  // reset registered pips' list indices
  private void reindexRegistered()
  {
    // Numbering follows list order, not the order in which entries were stored.
    int index = 0;
    for (int i = 0; i < pips.size(); i++)
    {
      if (pips.get(i).isRegistered())
      {
        pips.get(i).setRegisteredIndex(index);
        index++;
      }
    }
  }

  /**
   * Post a message with the specified parameters to the Handler
   */
  final void postEvent(int managerEvent, int pipID, int status)
  {
    // Sends through the main-looper handler, so delivery is asynchronous even when called from the
    // main thread.
    Bundle bundle = new Bundle();

    bundle.putInt("manager", managerEvent - ManagerEvent.READY);// assuming contiguous numbering
    bundle.putInt("status", status);
    bundle.putInt("pipID", pipID);

    Message message = handler.obtainMessage();
    message.setData(bundle);

    handler.sendMessage(message);
  }

  /**
   * Defines Message IDs for PipManager events
   */
  static final class ManagerEvent
  {

    // Prevent instantiation
    protected ManagerEvent()
    {
    }

    /**
     * Fired by the PipManager when it's ready for use
     */
    public static final int READY = 1;
    /**
     * Fired by the PipManager when it has completed scanning (Bluetooth)
     */
    public static final int DISCOVERY_COMPLETE = 2;
    /**
     * Fired by the PipManager when it has found a new Pip (Bluetooth)
     */
    public static final int PIP_DISCOVERED = 3;
    /**
     * Fired by the PipManager when it has finished attempting to resume all suspended Pips
     */
    public static final int PIPS_RESUMED = 4;

    // An array of all the ManagerEvents
    private static final int[] VALUES = {READY, DISCOVERY_COMPLETE, PIP_DISCOVERED, PIPS_RESUMED};

    /**
     * Gets all ManagerEvent message IDs
     *
     * @return The ManagerEvents as an array of int
     */
    public static int[] values()
    {
      // Returns a copy so callers cannot change the table the handler decodes with.
      return VALUES.clone();
    }
  }

}
