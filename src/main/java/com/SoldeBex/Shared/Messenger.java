package com.SoldeBex.Shared;

import com.SoldeBex.Data.Column_Bool;
import com.SoldeBex.Data.Column_Long;

import java.awt.Cursor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Message passing utility for inter-object communication

 <p>The Messenger class is implemented as a singleton class so that it can
 maintain application-wide state information.
 <p><b>Primary Methods:</b>
 <ul>
    <li>Messenger.broadcast(Message message, Object sender, Object data)
    <li>singleton()
    <li>singleton().addListener(Listener listener)
 </ul>

*/

public class Messenger {

  /**  Enumeration of all possible messages
  */

  public enum Message
  {
    ExceptionCaught,
    UpdateBranchOptionChanged,
    ProfileSemblanceRecomputed,
    ReloadAllGathers,
    DelayTimeDataModified,
    ShotKilled,
    ReceiverKilled,
    TracePolarityFlipped,
    ShotPolarityFlipped,
    ReceiverPolarityFlipped,
    VelocityFunctionAdded,
    TraceTableReloaded,
    ColumnsModified,
    TraceSelected,
    ShotSelected,
    ReceiverSelected,
    Bin3DSelected,
    Bin2DSelected,
    PicksChanged,
    PickColumnAdded,
    PickEventChanged,
    ReceiverGeometryChanged,
    ShotGeometryChanged,
    ReceiverDelayTimeChanged,
    ShotDelayTimeChanged,
    ProjectVersionChanged,
    ProjectPolygonModified,
    MoveoutTrendModified,
    SelectedProfileChanged,
    Rebinned,
    EikonalModelChanged,
    TomoVNSModelChanged,
    GliModelChanged,
    UpholeModelChanged,
    HvaComputed,
    CoordInterpProjectOpened,
    OffsetBinSizeChanged,

  }

  /** Message listener interface that must be implemented to access Messenger
  objects @see #addListener(Messenger.Listener)
  */
  public interface Listener {
    /**
     * Implement to handle receipt of messages
      @param message Message type
      @param sender Object that orignated the message
      @param data Optional data associated with the message
    */
    public void handleMessenger(Message message, Object sender, Object data);
  }

  /** Get selected shot ID

  */
  public int selectedShotID() { return m_selectedShotID; }

  /** Get selected receiver ID

  */
  public int selectedReceiverID() { return m_selectedReceiverID; }


  /**
   * SelectedTraces and TracePolarity are parallel columns. Only slots 0 to SelectedTraceCount-1
   * hold the current selection.
   */
  public Column_Long SelectedTraces = new Column_Long();
  public Column_Bool TracePolarity = new Column_Bool();
  public int SelectedTraceCount = 0;

  public int ShotID;
  public int ReceiverID;

  public int Inline;
  public int Crossline;

  public int Bin2D;


  protected int m_selectedShotID;
  protected int m_selectedReceiverID;

  protected Messenger() {
  }

  /** Get handle to singleton Messenger object

    @return new or existing singleton Messenger object
  */
  public static Messenger singleton() {

    // Created on the first call; later calls return the same instance. If creation fails, null is
    // returned, and the static getters then fall back to their error values.
    try {
      if (m_singleton == null) {
        m_singleton = new Messenger();
      }
      return m_singleton;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }


  /** Remove all registered listeners
  */
  public void clearListeners() {
    try {
      m_listeners.clear();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /** Add listener

    @param listener Must implement Messenger.Listener
  */
  public void addListener(Listener listener) {
    try {
      // Only a weak reference is held, so a listener with no other strong reference can be
      // collected and silently stop receiving. Null is ignored. Adding the same listener twice
      // makes it receive each message twice.
      if (listener != null) m_listeners.add(new WeakReference<Listener>(listener));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }

  }


  /** Handle to last selected 2D bin

     @return bin or -9999 on error
  */
  public static int bin2D() {
    try {
      // -9999 is returned only when an exception occurs, for example when singleton() returned
      // null. A stored value of -9999 cannot be told apart from an error.
      return singleton().Bin2D;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return -9999;
    }
  }

  /** Handle to last selected inline value

     @return inline or -9999 on error
  */
  public static int inline() {
    try {
      return singleton().Inline;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return -9999;
    }
  }


  /** Handle to last selected crossline value

     @return crossline or -9999 on error
  */
  public static int crossline() {
    try {
      return singleton().Crossline;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return -9999;
    }
  }

  public static void broadcastReloadAllGathers(Object sender) {
    try {

      System.out.println("Messenger.broadcastReloadAllGathers(Object sender)");

      Messenger m = Messenger.singleton();
      m.broadcastMessage(Messenger.Message.ReloadAllGathers, sender, null);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public static void broadcastDelayTimeDataModifid(Object sender) {
    try {
      Messenger m = Messenger.singleton();
      m.broadcastMessage(Messenger.Message.DelayTimeDataModified, sender, null);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public static void broadcastBin2DSelected(Object sender, int bin) {
    try {
      Messenger m = Messenger.singleton();
      // The value is stored before broadcasting so listeners calling bin2D() during the message
      // see the new bin.
      m.Bin2D = bin;
      m.broadcastMessage(Messenger.Message.Bin2DSelected, sender, null);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public static void broadcastBin3DSelected(Object sender, int inline, int crossline) {
    try {
      Messenger m = Messenger.singleton();
      // Stored before broadcasting so listeners calling inline() and crossline() see the new cell.
      m.Inline = inline;
      m.Crossline = crossline;
      m.broadcastMessage(Messenger.Message.Bin3DSelected, sender, null);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  public static void broadcastTracePolarityFlipped(Object sender) {
    try {
      Messenger m = Messenger.singleton();
      // Nothing is broadcast when no traces are selected.
      if (m.SelectedTraceCount < 1) return;
      m.broadcastMessage(Messenger.Message.TracePolarityFlipped, sender, null);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  public static void addSelectedTraceWithPolarity(long traceIndex, boolean polarity) {
    try {
      // append the trace and its polarity at the next free slot

      int num = Messenger.singleton().SelectedTraceCount;
      Messenger.singleton().SelectedTraces.putLong(num,traceIndex);
      Messenger.singleton().TracePolarity.putBool(num, polarity);
      // The count is advanced only after both columns are written, so the trace index and its
      // polarity always share a slot.
      Messenger.singleton().SelectedTraceCount = num+1;

    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /**
   * Only the count is reset. Old column values remain past the count, so readers must bound by
   * selectedTraceCount().
   */
  public static void resetSelectedTraceCount() { Messenger.singleton().SelectedTraceCount=0; }
  public static int selectedTraceCount() { return Messenger.singleton().SelectedTraceCount; }


  public static Column_Long selectedTraces() {
    try {
      return Messenger.singleton().SelectedTraces;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return null;
    }
  }

  public static Column_Bool selectedTracePolarity() {
    try {
      return Messenger.singleton().TracePolarity;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return null;
    }
  }




  /** Handle to last selected shot

      @return shot ID or -9999 on error
  */

  public static int shotID() {
    try {
      return singleton().ShotID;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return -9999;
    }
  }

  /** Broadcast shot selection

    @param sender Object that originated selection
    @param shotID Shot ID of the selected shot
  */
  public static void broadcastShotSelected(Object sender, int shotID) {
    try {
      Messenger m = Messenger.singleton();
      m.ShotID = shotID;
      // The ID is stored in the field and also passed as data. broadcastMessage sets ShotID again
      // from the data for this message.
      m.broadcastMessage(Messenger.Message.ShotSelected, sender, new Integer(shotID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }

  }


  /** Broadcast shot geometry modification

    @param sender Object that originated modification
    @param shotID Shot ID of modified geometry
  */
  public static void broadcastShotGeometryChanged(Object sender, int shotID) {
    try {
      Messenger m = Messenger.singleton();
      m.ShotID = shotID;
      m.broadcastMessage(Messenger.Message.ShotGeometryChanged, sender, new Integer(shotID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Broadcast shot delay time modification

    @param sender Object that originated modification
    @param shotID Shot ID of modified geometry
  */
  public static void broadcastShotDelayTimeChanged(Object sender, int shotID) {
    try {
      Messenger m = Messenger.singleton();
      m.ShotID = shotID;
      m.broadcastMessage(Messenger.Message.ShotDelayTimeChanged, sender, new Integer(shotID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Broadcast shot deletion request

    @param sender Object that originated modification
    @param shotID Shot ID of modified geometry
  */
  public static void broadcastShotKilled(Object sender, int shotID) {
    try {
      Messenger m = Messenger.singleton();
      m.ShotID = shotID;
      m.broadcastMessage(Messenger.Message.ShotKilled, sender, new Integer(shotID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Broadcast shot polarity flip request

    @param sender Object that originated modification
    @param shotID Shot ID of modified geometry
  */
  public static void broadcastShotPolarityFlipped(Object sender, int shotID) {
    try {
      Messenger m = Messenger.singleton();
      m.ShotID = shotID;
      m.broadcastMessage(Messenger.Message.ShotPolarityFlipped, sender, new Integer(shotID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Handle to last selected receiver

  @return receiver ID or -9999 on error
  */
  public static int receiverID() {
    try {
      return singleton().ReceiverID;
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      return -9999;
    }
  }

  /** Broadcast receiver selection

    @param sender Object that originated selection
    @param receiverID Receiver ID of the selected receiver
  */
  public static void broadcastReceiverSelected(Object sender, int receiverID) {
    try {
      Messenger m = Messenger.singleton();
      m.ReceiverID = receiverID;
      m.broadcastMessage(Messenger.Message.ReceiverSelected, sender, new Integer(receiverID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }

  }

  /** Broadcast receiver geometry modification

  @param sender Object that originated modification
  @param receiverID Receiver ID of modified geometry
  */
  public static void broadcastReceiverGeometryChanged(Object sender, int receiverID) {
    try {
      Messenger m = Messenger.singleton();
      m.ReceiverID = receiverID;
      m.broadcastMessage(Messenger.Message.ReceiverGeometryChanged, sender, new Integer(receiverID));
      } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  /** Broadcast receiver delay time modification

    @param sender Object that originated modification
    @param receiverID Receiver ID of modified geometry
  */
  public static void broadcastReceiverDelayTimeChanged(Object sender, int receiverID) {
    try {
      Messenger m = Messenger.singleton();
      m.ReceiverID = receiverID;
      m.broadcastMessage(Messenger.Message.ReceiverDelayTimeChanged, sender, new Integer(receiverID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Broadcast receiver deletion request

    @param sender Object that originated modification
    @param receiverID Receiver ID of modified geometry
  */
  public static void broadcastReceiverKilled(Object sender, int receiverID) {
    try {
      Messenger m = Messenger.singleton();
      m.ReceiverID = receiverID;
      m.broadcastMessage(Messenger.Message.ReceiverKilled, sender, new Integer(receiverID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Broadcast receiver polarity flip request

    @param sender Object that originated modification
    @param receiverID Receiver ID of modified geometry
  */
  public static void broadcastReceiverPolarityFlipped(Object sender, int receiverID) {
    try {
      Messenger m = Messenger.singleton();
      m.ReceiverID = receiverID;
      m.broadcastMessage(Messenger.Message.ReceiverPolarityFlipped, sender, new Integer(receiverID));
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  /** Broadcast shot, receiver and CMP index values

    @param sender Object that originated the selection
    @param shotID Shot ID of the selected trace
    @param receiverID Receiver ID of the selected trace
    @param inline Inline index number
    @param crossline Crossline index number
  */
  public static void broadcastTraceSelected(Object sender, int shotID,
    int receiverID, int inline, int crossline) {
    try {
      Messenger m = Messenger.singleton();
      // TraceSelected carries no data. Listeners read shotID(), receiverID(), inline() and
      // crossline(), so all four are set before the broadcast.
      m.ShotID = shotID;
      m.ReceiverID = receiverID;
      m.Inline = inline;
      m.Crossline = crossline;
      m.broadcastMessage(Messenger.Message.TraceSelected, sender, null);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
    }

  }

  /** Each listener is notified of a broadcast through this method.

  */
  public void broadcastMessage(Message message, Object sender, Object data) {


    // The wait cursor is set and restored in separate try blocks around the listener loop. A
    // failing listener is caught in the middle block, so the default cursor is still restored
    // afterwards.
    try {
      if (SharedApplicationData.singleton().appFrame() != null) {
        SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
    } catch (Exception error) {
      error.printStackTrace();
    }
    try {

      // Integer data also updates ShotID or ReceiverID for select and geometry-changed messages,
      // so a plain broadcast() call keeps shotID() and receiverID() current. Other messages leave
      // those fields as they are.
      if (data!= null && data instanceof Integer){



        if (message == Messenger.Message.ShotSelected ) ShotID = (Integer)data;
        if (message == Messenger.Message.ShotGeometryChanged ) ShotID = (Integer)data;

        if (message == Messenger.Message.ReceiverSelected  ) ReceiverID = (Integer)data;
        if (message == Messenger.Message.ReceiverGeometryChanged  ) ReceiverID = (Integer)data;

      }
      Listener l;
      WeakReference<Listener> r;
      // iterate backwards so that collected listeners can be removed in place
      for( int n=m_listeners.size()-1 ; n >= 0 ; n--) {
        r = m_listeners.get(n);
        l = r.get();
        // Newest listeners are notified first. A cleared reference means the listener was garbage
        // collected. It is dropped here, so the messenger never keeps a listener alive. If a
        // listener throws, the loop ends and older listeners miss that message.
        if (l != null) l.handleMessenger(message, sender, data);
        else m_listeners.remove(n);
      }
    } catch (Exception error) {
      error.printStackTrace();
    }

    try {
      if (SharedApplicationData.singleton().appFrame() != null) {
        SharedApplicationData.singleton().appFrame().setCursor(Cursor.getDefaultCursor());
      }
    } catch (Exception error) {
      error.printStackTrace();
    }

  }

  /** Send a message (appl-wide) to all listeners who are known to the
  Messenger object.  A single call to broadcast will send a message to
  all listeners.
    @param message Message type
    @param sender Object that orignated the message
    @param data Optional data associated with the message
  */
  public static void broadcast(Message message, Object sender, Object data) {
    try {
      singleton().broadcastMessage(message, sender, data);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  protected ArrayList<WeakReference<Listener>> m_listeners = new ArrayList<WeakReference<Listener>>();
  protected static Messenger m_singleton = null;
}
