/*
 * Holds the picker settings (the left-click action, snap flags and a table of per-key action
 * bindings) and saves them to picker.xml in the home directory. The same object acts as a Swing
 * table model over those bindings, and it performs picking edits on ensemble trace headers. Each
 * event handler stores the ensembles and the cursor, then calls prepareInputEnsemble to build a
 * pixel-sorted list of eligible traces and to find the nearest trace and the first traces to its
 * left and right. An add or kill routine then writes pick times into the input headers and records
 * the changed trace indices. finish copies those changes to the parent ensemble by matching
 * TraceIndex, counts the delay-time branches touched and writes the picks to the project trace
 * table. All of this state lives in fields, so the pick routines depend on a handler having set
 * m_inputEnsemble and run prepareInputEnsemble first.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_PositionPredictor;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime_Geometry;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_PenMode;
import com.BrasaLin.Windows.Refraction.Picking.SelectedTraceOperationsDialog;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves both as the key-binding table model and as the picking engine, and the
 * working fields below carry state from one call to the next.
 */
public class PickerGizmo extends AbstractTableModel
{
    /******************************************************************************/
    //listener
    
    
    protected GenericObjectListener m_listener = new GenericObjectListener();
    public GenericObjectListener listener()
    {
        return(m_listener);
    }
    /**
     * Loads the saved settings over the defaults the constructor set; every section is optional,
     * and a bad value in one section is printed and skipped without stopping the rest.
     */
    public void read()
    {
    try
    {
    String path = SharedApplicationData.singleton().homeDirectory();    
    String fileName = path + "/picker.xml";
    // With no file, the hard-coded defaults from the constructor stay in place.
    if(Tools_FileSystem.exists_file(fileName) == false) return;
    Document doc = Tools_XML.readDocument(fileName);
    // The root is taken as the document's first child, which matches the single ParameterTree
    // element that save writes.
    Element root = (Element) doc.getFirstChild();
    
    Element subNode = Tools_XML.getChildWithTagName(root, "LeftClick", false);
    if(subNode != null)
    {
    String action = subNode.getAttribute("Action");
    
    try
    {
    // valueOf needs the exact constant name, so "addright" would throw here and LeftClickAction
    // would keep its previous value.
    LeftClickAction = LeftClickActionEnum.valueOf(action);
    }
    catch(Exception error)
    {
    error.printStackTrace();
    }
    }
    
    subNode = Tools_XML.getChildWithTagName(root, "ControlPointSnap", false);
    if(subNode != null)
    {
    String action = subNode.getAttribute("Snap");
    
    try
    {
    // parseBoolean does not throw; any text other than "true" in any letter case gives false.
    ControlPointSnap = Boolean.parseBoolean(action);
    }
    catch(Exception error)
    {
    error.printStackTrace();
    }    
    }
    
    subNode = Tools_XML.getChildWithTagName(root, "PickHiddenTraces", false);
    if(subNode != null)
    {
    String action = subNode.getAttribute("PickHidden");
    
    try
    {
    PickHiddenTraces = Boolean.parseBoolean(action);
    }
    catch(Exception error)
    {
    error.printStackTrace();
    }    
    }
    
    subNode = Tools_XML.getChildWithTagName(root, "Keys", false);
    ArrayList<Element> nodes = Tools_XML.getChildListWithTagName(subNode, "Key");
    for(Element element : nodes)
    {
    String name = element.getAttribute("Name");
    String shift = element.getAttribute("Shift");
    String main = element.getAttribute("Main");
    String control = element.getAttribute("Control");
    
    // Names are matched against KeyText, so an entry only applies if its Name equals the text the
    // constructor gave one of the built-in keys.
    KeyWrapper kw = getKeyWrapper(name);
    if(kw != null)
    {
    try
    {
    // The three are assigned in order, so if Shift holds a bad name, Main has already changed
    // while Control keeps its old value.
    kw.MainAction = KeyActionEnum.valueOf(main);
    kw.ShiftAction = KeyActionEnum.valueOf(shift);
    kw.ControlAction = KeyActionEnum.valueOf(control);
    }
    catch(Exception error)
    {
    error.printStackTrace();
    }
    }

    }
    
    
    
    }   catch(Exception ex){ExceptionMonitor.add(ex);}

    }
    /**
     * Writes every setting and one Key element per entry of m_keyList, in list order, with the
     * same element and attribute names that read looks for, replacing any earlier file.
     */
    public void save()
    {
    try
    {    
    String path = SharedApplicationData.singleton().homeDirectory();    
    String fileName = path + "/picker.xml";    
    Document document = Tools_XML.createDocument();

    Element root = document.createElement("ParameterTree");
    document.appendChild(root);

    Element leftNode = root.getOwnerDocument().createElement("LeftClick");
    root.appendChild(leftNode);
    leftNode.setAttribute("Action", LeftClickAction.name());

    Element snapNode = root.getOwnerDocument().createElement("ControlPointSnap");
    root.appendChild(snapNode);
    snapNode.setAttribute("Snap", Boolean.toString(ControlPointSnap));
    
    Element pickHiddenNode = root.getOwnerDocument().createElement("PickHiddenTraces");
    root.appendChild(pickHiddenNode);
    pickHiddenNode.setAttribute("PickHidden", Boolean.toString(PickHiddenTraces));

    Element keysNode = root.getOwnerDocument().createElement("Keys");
    root.appendChild(keysNode);
    // KeyText is written as Name, so the display text of a key is also its identity in the saved
    // file.
    for(KeyWrapper kw : m_keyList)
    {
    Element keyNode = root.getOwnerDocument().createElement("Key");
    keyNode.setAttribute("Name", kw.KeyText);
    keyNode.setAttribute("Main", kw.MainAction.name());
    keyNode.setAttribute("Shift", kw.ShiftAction.name());
    keyNode.setAttribute("Control", kw.ControlAction.name());
    keysNode.appendChild(keyNode);
    }
    
    Tools_XML.writeDocumentToFile(document, fileName);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    }
    /**
     * Persists first and then notifies, so a listener that reacts by reading the settings sees
     * what was saved.
     */
    public void stuffChanged()
    {
    try
    {
    save();
    listener().broadcast(this, null);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    }
    
    
    
    
    /******************************************************************************/
    //singleton
    
    
    protected static PickerGizmo m_singleton = null;
    /**
     * Builds 35 key entries (Space, A to Z, four arrows, comma, period, semicolon, slash), sets a
     * few default Main actions and then runs read, so saved bindings override these defaults.
     */
    protected PickerGizmo()
    {
    try
    {
    addKeyWrapper(KeyEvent.VK_SPACE, "Space");
    // KeyEvent letter codes run consecutively from VK_A to VK_Z, so this adds 26 entries whose
    // text comes from KeyEvent.getKeyText.
    for(int keynum = KeyEvent.VK_A; keynum <= KeyEvent.VK_Z; keynum++)
    {
    addKeyWrapper(keynum, null);
    }
    
    addKeyWrapper(KeyEvent.VK_LEFT, null);
    addKeyWrapper(KeyEvent.VK_RIGHT, null);
    addKeyWrapper(KeyEvent.VK_UP, null);
    addKeyWrapper(KeyEvent.VK_DOWN, null);
    addKeyWrapper(KeyEvent.VK_COMMA, null);
    addKeyWrapper(KeyEvent.VK_PERIOD, null);
    addKeyWrapper(KeyEvent.VK_SEMICOLON, null);
    addKeyWrapper(KeyEvent.VK_SLASH, null);
    
    setKeyAction_Main(KeyEvent.VK_RIGHT, KeyActionEnum.NextGroup);
    setKeyAction_Main(KeyEvent.VK_LEFT, KeyActionEnum.PriorGroup);
    // Right arrow and Space both step to the next group by default.
    setKeyAction_Main(KeyEvent.VK_SPACE, KeyActionEnum.NextGroup);
    
    setKeyAction_Main(KeyEvent.VK_A, KeyActionEnum.PriorGroup);

    setKeyAction_Main(KeyEvent.VK_D, KeyActionEnum.AddRight);
    setKeyAction_Main(KeyEvent.VK_S, KeyActionEnum.KillRight);
    
    read();
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Lazy creation with no locking; the first call also reads picker.xml through the constructor.
     */
    public static PickerGizmo singleton()
    {
    try
    {
    if(m_singleton == null)
    {
    m_singleton = new PickerGizmo();
    }
    
    return(m_singleton);
    }
    catch(Exception ex)
    {
    ex.printStackTrace();
    return(null);
    }
    }
    
    
    
    
    /******************************************************************************/
    //General Properties    
    
    
    public String PickName = "FBP_User";
    
    
    
    
    /******************************************************************************/
    //Pick Event    
    
    
    protected PickEvent m_pickEvent = PickEvent.Peak;
    public PickEvent pickEvent()
    {
    return(m_pickEvent);
    }
    /**
     * True only while stuffChanged and savePickEvent run, so a listener called from the broadcast
     * can tell that the pick event itself changed.
     */
    public boolean PickEventJustChanged = false;
    public void setPickEvent(PickEvent event)
    {
    try
    {
    m_pickEvent = event;
    PickEventJustChanged = true;
    stuffChanged();
    RefractionStaticsProject.singleton().savePickEvent();
    }
    catch(Exception ex)
    {
    ex.printStackTrace();
    }
    // Cleared outside the try, so the flag drops back even if saving throws.
    PickEventJustChanged = false;
    }
    

    
    
    /******************************************************************************/
    //Key Functionality    
    
    
    public static enum KeyActionEnum
    {
    Off,
    ViewTraceSamples,
    NextGroup,
    PriorGroup,
    NextEnsemble,
    PriorEnsemble,
    AddSinglePick,
    AddSinglePickNoSnap,
    KillSinglePick,
    AddRight,
    KillRight,
    AddLeft,
    KillLeft,
    AddBoth,
    KillBoth,
    ScrollLeft,
    ScrollRight,
    ZoomIn,
    ZoomOut,
    GeomCorrection,
    CrudeGeometryUpdate,
    PickZeroTime,
    PickCursorTime,
    KillTrace,
    FlipPolarity,
    FlipTracePolarity,
    NextInline,
    PriorInline,
    NextCrossline,
    PriorCrossline,
    ShiftPatternUp,
    ShiftPatternDown,
    CopyAutoPickToUser,
    CopyAutoPickToUserOverwrite,
    RubberBandStart,
    RubberBandAddPoint,
    RubberBandCancel,
    RubberBandAddPicksSnapToEvent,
    RubberBandAddPicksAtLine,
    RubberBandKillPicks,
    RubberBandKillTraces,
    RubberBandFlipPolarity,
    SetFlag0,
    SetFlag1,
    SetFlag2,
    SetFlag3,
    SetFlag4,
    KillCurrentShotOrReceiver,
    KillPicksInZoom,
    KillPicksOutsideZoom,
    RestackShotRec,
    KillPicksUsingDelayTimeSolution,
    ViewTraceHeaders,
    ToggleActiveProcess,
    ToggleUnlockedProcesses
    }
    /**
     * One bindable key, with separate actions for no modifier, Control and Shift.
     */
    public class KeyWrapper
    {
    public int KeyCode = KeyEvent.VK_0;
    public String KeyText = "";
    public KeyActionEnum MainAction = KeyActionEnum.Off;
    public KeyActionEnum ControlAction = KeyActionEnum.Off;
    public KeyActionEnum ShiftAction = KeyActionEnum.Off;

    
    
    public KeyWrapper(int keyCode, String txt, KeyActionEnum main, KeyActionEnum ctrl, KeyActionEnum sft)
    {
    try
    {
    this.KeyCode = keyCode;
    this.KeyText = txt;
    // With no text given, the platform's key text is used; the four punctuation keys below
    // override it with fixed text.
    if(txt == null) KeyText = KeyEvent.getKeyText(keyCode);    
    
    // These fixed strings are also the Name in picker.xml, so changing them leaves saved entries
    // for these keys unmatched.
    if(keyCode == KeyEvent.VK_COMMA) KeyText = "Comma";
    if(keyCode == KeyEvent.VK_PERIOD) KeyText = "Period";
    if(keyCode == KeyEvent.VK_SEMICOLON) KeyText = ";";
    if(keyCode == KeyEvent.VK_SLASH) KeyText = "/";
    
      
    this.MainAction = main;
    this.ControlAction = ctrl;
    this.ShiftAction = sft;
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    }
  
    /**
     * Fixed order from the constructor; it also serves as the row order of the Swing table.
     */
    protected ArrayList<KeyWrapper> m_keyList = new ArrayList<KeyWrapper>();
    /**
     * Sets the first entry with this code; a code that has no entry is ignored silently.
     */
    public void setKeyAction_Main(int keyCode, KeyActionEnum action)
    {
    try
    {
    for(KeyWrapper kw : m_keyList)
    {
    if(kw.KeyCode == keyCode)
    {
    kw.MainAction = action;
    return;
    }
    }
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * New entries start with every action Off.
     */
    protected void addKeyWrapper(int keyCode, String txt)
    {
    try
    {
    m_keyList.add(new KeyWrapper(keyCode, txt, KeyActionEnum.Off, KeyActionEnum.Off, KeyActionEnum.Off));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    
    
    
    
    /******************************************************************************/
    //picking functionality
    
    
    public static enum LeftClickActionEnum
    {
    ControlPointAdd,
    ControlPointKill,
    ControlPointSelect,
    AddRight,
    KillRight,
    AddLeft,
    KillLeft,
    AddBoth,
    KillBoth,
    AddSinglePick,
    KillSinglePick,
    KillTrace,
    FlipPolarity,
    PenMode
    }
    /**
     * Chooses what a plain left click, a control-point gesture or pen dragging does.
     */
    public LeftClickActionEnum LeftClickAction = LeftClickActionEnum.AddRight;
    public boolean ControlPointSnap = true;
    public boolean PickLocalEvents = false;
    /**
     * When true, hidden traces count as eligible if they are flagged as in a branch.
     */
    public boolean PickHiddenTraces = false;
    /**
     * Each handler sets this to true; addSingle(false) clears it, and handlePenMode does not set
     * it, so pen picking snaps according to whatever value the last handler left.
     */
    protected boolean m_bSnapToEvent = false;
    protected Ensemble m_inputEnsemble = null;
    protected Ensemble m_parentEnsemble = null;
    
    


    /**
     * Header index of PickName in the input ensemble, set by prepareInputEnsemble.
     */
    protected int m_inputPickHeaderIndex;
    /**
     * Maps a sort position to an ensemble trace index; only the first m_traceCount entries are
     * meaningful, and the rubber-band and control-point handlers overwrite it with the identity
     * mapping.
     */
    protected int [] m_sortIndex = new int[1000];
    protected int m_traceCount;
    
    
    
    protected int m_inputPixelX;
    protected int m_inputPixelY;
    protected double m_inputWorldX;
    protected double m_inputWorldY;
    /**
     * Ensemble trace indices changed by the current operation, counted by m_numInputPicksModified;
     * the same trace can appear more than once.
     */
    protected int [] m_inputTraceIndex = new int[1000];
    protected int m_numInputPicksModified = 0;
    
    
    /**
     * Parent ensemble positions matched in finish_Parent, read afterwards by
     * finish_UpdateDelayTime.
     */
    protected int [] m_parentTraceIndex = new int[4000];
    protected int m_numParentPicksModified = 0;
    
    /**
     * Scratch copy of one trace's samples for the event search, grown when a longer trace arrives.
     */
    protected float [] m_traceData = new float[2000];
    
    
    /**
     * Display time where the next snap search starts; after each snapped pick it moves to that
     * pick unless locked, so a sweep follows the event from trace to trace.
     */
    protected double m_currentStartTime = 0.0;
    protected boolean m_startTimeLocked = false;
    
    /**
     * Copied from the key event in handleKey only; other handlers use whatever the last key event
     * left here.
     */
    public double Viewport_MinX = 0.0;
    public double Viewport_MaxX = 0.0;
    public double Viewport_MinY = 0.0;
    public double Viewport_MaxY = 0.0;
    
    
    
    
    
    
    protected int m_firstTraceToLeftSortIndex;
    public boolean m_leftTraceOkay = false;
    protected int m_firstTraceToRightSortIndex;
    /**
     * Scans the sorted list from the rightmost trace down to the first with PixelX at or left of
     * the cursor; with pixels 10, 20 and 30 and the cursor at 25 it picks sort position 1.
     */
    protected void findTraceToLeft()
    {
    try
    {
    m_leftTraceOkay = false;
    for(int n = m_traceCount - 1; n >= 0 ; n--)
    {
    int index = m_sortIndex[n];
    EnsembleTrace t1 = m_inputEnsemble.trace(index);
    if(t1.PlotData.PixelX <= m_inputPixelX)
    {
    m_leftTraceOkay = true;
    m_firstTraceToLeftSortIndex = n;
    break;
    }
    }
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    public boolean m_rightTraceOkay = false;
    protected int m_nearestEnsembleIndex;
    protected int m_nearestSortIndex;
    /**
     * Finds the first sorted trace at or right of the cursor; with pixels 10, 20 and 30 and the
     * cursor at 25 it picks position 2, and a trace exactly under the cursor counts on both sides.
     */
    protected void findTraceToRight()
    {
    try
    {
    m_rightTraceOkay = false;
    for(int n = 0; n < m_traceCount; n++)
    {
    int index = m_sortIndex[n];
    EnsembleTrace t1 = m_inputEnsemble.trace(index);
    if(t1.PlotData.PixelX >= m_inputPixelX)
    {
    m_rightTraceOkay = true;
    m_firstTraceToRightSortIndex = n;
    break;
    }
    }
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Static helper that searches every trace, not just the sorted list, for the visible one
     * nearest in pixels; on a tie the lower index wins because the test is strict, and with no
     * visible trace nothing is sent.
     */
    public static void broadcastReceiverSelected(Object sender, Ensemble ensemble, int pixelX)
    {
    try
    {
    int nearest = -1;
    int minDist = 10000000;
    

    for(int n = 0; n < ensemble.traceCount(); n++)
    {
    EnsembleTrace t = ensemble.trace(n);
    int dist = Math.abs(pixelX - t.PlotData.PixelX);
    if(dist < minDist && t.PlotData.Visible)
    {
    nearest = n;
    minDist = dist;
    }
    }
    if(nearest < 0) return;

    // Assumes the dictionary has a Receiver/ReceiverID entry; otherwise the resulting exception is
    // recorded and no message is sent.
    int indexRecID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
    
    int recID = ensemble.trace(nearest).header().getInt(indexRecID);
    Messenger.broadcastReceiverSelected(sender, recID);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Uses the same nearest-visible-trace search as broadcastReceiverSelected, then sends that
     * trace's shot, receiver, inline and crossline headers together.
     */
    public static void broadcastControlClick(Object sender, Ensemble ensemble, int pixelX)
    {
    try
    {
    
    int nearest = -1;
    int minDist = 10000000;
    

    for(int n = 0; n < ensemble.traceCount(); n++)
    {
    EnsembleTrace t = ensemble.trace(n);
    int dist = Math.abs(pixelX - t.PlotData.PixelX);
    if(dist < minDist && t.PlotData.Visible)
    {
    nearest = n;
    minDist = dist;
    }
    }
    if(nearest < 0) return;



    int indexShotID = ensemble.dictionary().getEntryIndex("Shot", "ShotID");
    int indexRecID = ensemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
    int indexInline = ensemble.dictionary().getEntryIndex("Trace", "Inline");
    int indexCrossline = ensemble.dictionary().getEntryIndex("Trace", "Crossline");    

    int shotID = ensemble.trace(nearest).header().getInt(indexShotID);
    int recID = ensemble.trace(nearest).header().getInt(indexRecID);
    int inline = ensemble.trace(nearest).header().getInt(indexInline);
    int crossline = ensemble.trace(nearest).header().getInt(indexCrossline);

    Messenger.broadcastTraceSelected(sender, shotID, recID, inline, crossline);    
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Finds the sorted trace whose PixelX is closest to the cursor; ties keep the leftmost, and if
     * every trace is at least 100000 pixels away both results stay at 0.
     */
    protected void findNearestTrace()
    {
    try
    {
    int min = 100000;
    m_nearestEnsembleIndex = 0;
    m_nearestSortIndex = 0;
    
    for(int n = 0; n < m_traceCount; n++)
    {
    int index = m_sortIndex[n];
    EnsembleTrace t1 = m_inputEnsemble.trace(index);
    int pixel = t1.PlotData.PixelX;
    int diff = Math.abs(pixel - m_inputPixelX);
    if(diff < min)
    {
    min = diff;
    m_nearestSortIndex = n;
    m_nearestEnsembleIndex = index;
    }
    
    }
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    
    }
    /**
     * Returns false, so that no edit happens, when the ensemble is empty, has no PickName entry or
     * has no eligible trace inside the viewport. It also resets the modification count that the
     * following pick routines append to.
     */
    protected boolean prepareInputEnsemble()
    {
    try
    {
    if(m_inputEnsemble.traceCount() < 1) return(false);
    if(m_inputEnsemble.dictionary().containsEntry("Trace", PickName) == false) return(false);
    m_inputPickHeaderIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", PickName);
    // Both index arrays grow with 200 slack so that ensembles of similar size do not reallocate on
    // every event.
    if(m_inputEnsemble.traceCount() > m_sortIndex.length) m_sortIndex = new int[m_inputEnsemble.traceCount() + 200];
    if(m_inputEnsemble.traceCount() > m_inputTraceIndex.length) m_inputTraceIndex = new int[m_inputEnsemble.traceCount() + 200];
    m_traceCount = 0;
    m_numInputPicksModified = 0;
    for(int n = 0; n < m_inputEnsemble.traceCount(); n++)
    {
    EnsembleTrace t1 = m_inputEnsemble.trace(n);
    // Eligible means visible, or hidden but in a branch when PickHiddenTraces is set; the
    // InsideViewport test then limits the list to what is on screen.
    boolean traceOkay = (t1.PlotData.Visible || (PickHiddenTraces && t1.PlotData.IsInBranch));
    if(traceOkay == true && t1.PlotData.InsideViewport == true)
    {
    m_sortIndex[m_traceCount] = n;
    m_traceCount++;
    }
    }
    if(m_traceCount < 1) return(false);
    
    

    
    // Bubble sort by PixelX, ascending; traces swap only when strictly out of order, so equal
    // pixels keep ensemble order.
    boolean done = false;
    while(!done)
    {
    done = true;
    for(int n = 0; n < m_traceCount - 1; n++)
    {
    int index1 = m_sortIndex[n];
    int index2 = m_sortIndex[n+1];
    EnsembleTrace t1 = m_inputEnsemble.trace(index1);    
    EnsembleTrace t2 = m_inputEnsemble.trace(index2);
    
    if(t1.PlotData.PixelX > t2.PlotData.PixelX)
    {
    m_sortIndex[n] = index2;
    m_sortIndex[n + 1] = index1;
    done = false;
    }
    
    }
    }
    
    
    
    // These three read the sorted list and m_inputPixelX, so they must run after the sort and
    // after the handler has stored the cursor.
    findNearestTrace();
    findTraceToLeft();
    findTraceToRight();
    
    
    
    return(true);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    
    
    }
    /**
     * Looks the key up by code and returns the Control action first, then the Shift action, then
     * Main, so Control+Shift gives the Control binding; an unbound key gives Off.
     */
    public KeyActionEnum getKeyActionEnum(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {

    for(KeyWrapper kw : m_keyList)
    {
    if(kw.KeyCode == uec.KeyCode)
    {
    if(uec.ControlDown == true) return(kw.ControlAction);
    if(uec.ShiftDown == true) return(kw.ShiftAction);
    return(kw.MainAction);
    }
    }
    
    
    return(KeyActionEnum.Off);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(KeyActionEnum.Off);
    }
    
    
    }
    /**
     * Case-insensitive, so a saved name "space" matches the entry whose text is "Space"; with no
     * match it returns null.
     */
    protected KeyWrapper getKeyWrapper(String name)
    {
    try
    {
    for(KeyWrapper kw : m_keyList)
    {
    if(kw.KeyText.equalsIgnoreCase(name)) return(kw);
    }
    
    return(null);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(null);
    }
    }
    protected KeyWrapper getKeyWrapper(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    for(KeyWrapper kw : m_keyList)
    {
    if(kw.KeyCode == uec.KeyCode) return(kw);
    }
    
    return(null);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(null);
    }
    
    
    
    }
    /**
     * Looks only at Main bindings, so a key bound to the action under Shift or Control returns
     * false.
     */
    public boolean isKeyCodeThisAction(int keyCode, KeyActionEnum action)
    {
    try
    {
    for(KeyWrapper kw : m_keyList)
    {
    if(kw.MainAction == action)
    {
    if(keyCode == kw.KeyCode) return(true);
    }
    }
    
    
    return(false);        
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    }
    /**
     * Resolves the event through getKeyActionEnum, so the modifier keys affect the result.
     */
    public boolean isKeyAction(Java2D_UserEventConsumer_KeyPressed uec, KeyActionEnum action)
    {
    try
    {
    KeyActionEnum actionUEC = getKeyActionEnum(uec);
    return(action == actionUEC);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    }
    /**
     * Like the wrappers that follow, this tests a single action through isKeyAction; the catch
     * branch returns true.
     */
    public boolean keyViewTraceSamples(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ViewTraceSamples));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyViewTraceHeaders(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ViewTraceHeaders));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyKillCurrentShotOrReceiver(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(this.isKeyAction(uec, KeyActionEnum.KillCurrentShotOrReceiver));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean zoomIn(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ZoomIn));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean zoomOut(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ZoomOut));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean scrollLeft(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ScrollLeft));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean scrollRight(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ScrollRight));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyToggleActiveProcess(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ToggleActiveProcess));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyToggleUnlockedProcesses(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ToggleUnlockedProcesses));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyPriorCrossline(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.PriorCrossline));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyNextCrossline(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.NextCrossline));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyPriorInline(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.PriorInline));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyNextInline(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.NextInline));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyNextEnsemble(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.NextEnsemble));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyPriorEnsemble(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.PriorEnsemble));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyNextGroup(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.NextGroup));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyGeomCorrection(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.GeomCorrection));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean keyPriorGroup(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.PriorGroup));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    /**
     * True for any key without a binding, as well as for keys explicitly bound to Off.
     */
    public boolean keyOff(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.Off));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean killPicksUsingDelayTimeSolution(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.KillPicksUsingDelayTimeSolution));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean isShiftPatternUp(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ShiftPatternUp));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    public boolean isShiftPatternDown(Java2D_UserEventConsumer_KeyPressed uec)
    {
    try
    {
    return(isKeyAction(uec, KeyActionEnum.ShiftPatternDown));
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(true);
    }
    }
    
    
    
    
    /**
     * Created at the first CrudeGeometryUpdate and reused after that.
     */
    protected EnsembleWorker_PositionPredictor m_crudeMover = null;
    protected boolean m_plotUEC;
    /**
     * Created on the first control-point selection and reused after that.
     */
    protected SelectedTraceOperationsDialog m_selectedTraceOperationsDialog;
    /**
     * Passes no sequence, so copy-auto actions return false through this overload.
     */
    public boolean handleKey(Java2D_UserEventConsumer_KeyPressed uec, Ensemble childEnsemble, Ensemble parentEnsemble, Java2D_Transform transform, boolean stack)
    {
    return(handleKey(uec, childEnsemble, parentEnsemble, null, true, transform, stack));    
    }
    /**
     * Runs a key action at the cursor. Actions that do not need a plotted event (copy auto picks,
     * zero-time picks, geometry moves) are handled before the plotUEC check, and the rest need it.
     * A true result means something was changed.
     */
    public boolean handleKey(Java2D_UserEventConsumer_KeyPressed uec, Ensemble childEnsemble, Ensemble parentEnsemble, EnsembleWorker_Sequence sequence, boolean plotUEC, Java2D_Transform transform, boolean stack)
    {
    try
    {
    // Cleared first, so a caller reading the polarity outputs after this call sees only what this
    // key press did.
    PolarityFlipped = false;
    PolarityRecID = -9999;
    PolarityShotID = -9999;
    this.Viewport_MinX = uec.Viewport_MinX;
    this.Viewport_MaxX = uec.Viewport_MaxX;
    this.Viewport_MinY = uec.Viewport_MinY;
    this.Viewport_MaxY = uec.Viewport_MaxY;    
    m_plotUEC = plotUEC;
    

    
    m_bSnapToEvent = true;
    BranchPicksModified = false;
    m_inputEnsemble = childEnsemble;
    m_parentEnsemble = parentEnsemble;
    
    if(m_inputEnsemble == null) return(false);
    if(uec == null) return(false);
    
    checkMemory();
    
    
    // The cursor must be stored before prepareInputEnsemble, which uses m_inputPixelX to find the
    // nearest, left and right traces.
    m_inputPixelX = uec.PixelX;
    m_inputPixelY = uec.PixelY;
    m_inputWorldX = uec.WorldX;
    m_inputWorldY = uec.WorldY;
    
    

    // Even the geometry actions need this to succeed, so they do nothing on an ensemble with no
    // PickName entry or no eligible trace.
    if(this.prepareInputEnsemble() == false) return(false);
    
    

    KeyActionEnum action = getKeyActionEnum(uec);
    RefractionStaticsProject project = RefractionStaticsProject.singleton();    
    
    // Only the zero-time and cursor-time actions lock the start time; every other action lets it
    // follow each new pick.
    m_startTimeLocked = false;
    if(action == KeyActionEnum.CopyAutoPickToUserOverwrite) return(copyAutoToUser(sequence, true));
    if(action == KeyActionEnum.CopyAutoPickToUser) return(copyAutoToUser(sequence, false));    
    if(action == KeyActionEnum.PickCursorTime)
    {
    
    if(plotUEC) 
    {
    // With the lock, every trace is searched from the cursor time itself rather than from the
    // previous trace's pick.
    m_startTimeLocked = true;
    m_inputWorldY = uec.WorldY;
    
    boolean right = this.addRight();
    boolean left = this.addLeft();
    return(left || right);

    }
    return(false);
    }
    if(action == KeyActionEnum.PickZeroTime)
    {
    m_startTimeLocked = true;
    m_inputWorldY = 0.0;
      
    boolean right = this.addRight();
    boolean left = this.addLeft();
    return(left || right);
    
    }
    
    // An ID of 0 passes the first check but matches neither branch below, so control falls through
    // to a later return false.
    if(action == KeyActionEnum.CrudeGeometryUpdate)
    {
    if(m_crudeMover == null) m_crudeMover = new EnsembleWorker_PositionPredictor();
    if(m_crudeMover.doWork(m_inputEnsemble) == false) return(false);
    if(m_inputEnsemble.CrudePositionEstimateValid == false) return(false);
    
    int shotID = Tools_Ensemble.isShotEnsemble(m_inputEnsemble);
    int recID = Tools_Ensemble.isReceiverEnsemble(m_inputEnsemble);
    if((shotID < 0) && (recID < 0)) return(false);
    
    double newX = m_inputEnsemble.CrudePositionEstimateX;
    double newY = m_inputEnsemble.CrudePositionEstimateY;

    // Shots are checked before receivers, so an ensemble that reports both IDs moves the shot.
    if(shotID >= 1)
    {
    project.moveShot(shotID, newX, newY);
    BranchPicksModified = true;
    return(true);
    }
    if(recID >= 1)
    {
    project.moveReceiver(recID, newX, newY);
    BranchPicksModified = true;
    return(true);
    }
    }
    
    if(action == KeyActionEnum.GeomCorrection)
    {
    int shotID = Tools_Ensemble.isShotEnsemble(m_inputEnsemble);
    int recID = Tools_Ensemble.isReceiverEnsemble(m_inputEnsemble);
    if((shotID < 0) && (recID < 0)) return(false);
    
    // The correction is computed from the "FBP_User" header entry by name, whatever PickName is
    // set to.
    Tools_DelayTime_Geometry.singleton().computeGeometryCorrection(false, m_inputEnsemble, "FBP_User");
    Ensemble.PredictedCoordinates pred = m_inputEnsemble.predictedCoordinates();
    if(pred.Valid == false) return(false);
    // The new position is the current one plus the predicted shift; a current X of 1000 with
    // ShiftX 12.5 moves to 1012.5.
    double newX = pred.CurrentX + pred.ShiftX;
    double newY = pred.CurrentY + pred.ShiftY;
    if(shotID >= 1)
    {
    project.moveShot(shotID, newX, newY);
    BranchPicksModified = true;
    return(true);
    }
    if(recID >= 1)
    {
    project.moveReceiver(recID, newX, newY);
    BranchPicksModified = true;
    return(true);
    }
        
    }
    
    // Every action below edits picks on the plot, so without a plotted event they all return
    // false.
    if(plotUEC == false) return(false);
    
    if(action == KeyActionEnum.AddBoth)
    {
      
    // Right runs before left, each with its own finish; the count is not reset between them, so
    // the second finish handles the right-side traces again along with the left ones.
    boolean right = this.addRight();
    boolean left = this.addLeft();
    return(left || right);
    

    }
    if(action == KeyActionEnum.KillBoth)
    {
  
    boolean right = this.killRight(stack);
    boolean left = this.killLeft(stack);
    return(left || right);

    }
    if(action == KeyActionEnum.AddRight)
    {
    return(this.addRight());

    }
    if(action == KeyActionEnum.KillRight)
    {
    return(this.killRight(stack));
    
    }
    if(action == KeyActionEnum.AddLeft)
    {
    return(this.addLeft());

    }
    if(action == KeyActionEnum.KillLeft)
    {
    return(this.killLeft(stack));
    
    }
    if(action == KeyActionEnum.AddSinglePick)
    {
    return(this.addSingle(true));
    
    }
    if(action == KeyActionEnum.AddSinglePickNoSnap)
    {
    return(this.addSingle(false));
    
    }
    if(action == KeyActionEnum.KillSinglePick)
    {
    return(this.killSingle());
    
    }
    if(action == KeyActionEnum.KillTrace)
    {
    return(killTrace());
    
    }
    if(action == KeyActionEnum.FlipPolarity)
    {
    return(this.flipPolarity());
    
    }
    if(action == KeyActionEnum.FlipTracePolarity)
    {
    return(this.flipTracePolarity());
    
    }
    // Both variants go through killPicksInZoom, with the flag choosing inside or outside.
    if(action == KeyActionEnum.KillPicksInZoom) return(this.killPicksInZoom(true, stack));
    if(action == KeyActionEnum.KillPicksOutsideZoom) return(this.killPicksInZoom(false, stack));    
    
    return(false);        
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    

    }
    /**
     * Opens the trace-operations dialog for the traces covered by the control-point line, then
     * copies killed flags for the traces the dialog reports as changed to the parent and updates
     * the branch tally; picks are not copied.
     */
    protected boolean handleControlPoint_TraceSelect(Java2D_UserEventConsumer_MultiLineSegments uec)
    {
    try
    {
    for(int k = 0; k < m_inputEnsemble.traceCount(); k++)
    {
    // Selection flags are cleared first, so traces from an earlier gesture do not stay selected.
    m_inputEnsemble.trace(k).SelectedUsingControlPoints = false;
    }
    for(int n = 0; n < uec.numPoints() - 1; n++)
    {
    double t1 = uec.getY(n); double t2 = uec.getY(n + 1);
    double x1 = uec.getX(n); double x2 = uec.getX(n+1);
    // Endpoints are put in left-to-right order so a line drawn right to left covers the same
    // traces.
    if(x1 > x2)
    {
    t1 = uec.getY(n+1); t2 = uec.getY(n);
    x1 = uec.getX(n+1); x2 = uec.getX(n);
    }
    

    for(int k = 0; k < m_inputEnsemble.traceCount(); k++) 
    {
    EnsembleTrace t =  m_inputEnsemble.trace(k);
    // The bounds are strict, so with points at x 10, 20 and 30 a trace at exactly x 20 is selected
    // by neither segment.
    boolean selected = (t.PlotData.WorldX > x1) && (t.PlotData.WorldX < x2);
    t.SelectedUsingControlPoints = t.SelectedUsingControlPoints || selected;
    }
    }
    
    
    
    
    int numSelected = 0;
    int numVisible = 0;
    for(int k = 0; k < m_inputEnsemble.traceCount(); k++) 
    {
    if(m_inputEnsemble.trace(k).SelectedUsingControlPoints)
    {
    numSelected++;
    if(m_inputEnsemble.trace(k).PlotData.Visible) numVisible++;
    }  
    }
    
    
    if(numSelected < 1) return(false);
    
    if(m_selectedTraceOperationsDialog == null) m_selectedTraceOperationsDialog = new SelectedTraceOperationsDialog();
    m_selectedTraceOperationsDialog.showDialog(this.m_inputEnsemble);
    
    // The dialog's changed indices become the modification list that finish_Parent walks.
    m_numInputPicksModified = m_selectedTraceOperationsDialog.NumModified;
    for(int n = 0; n < m_selectedTraceOperationsDialog.NumModified; n++)
    {
    m_inputTraceIndex[n] = m_selectedTraceOperationsDialog.ModifiedIndex[n];
    }
    this.finish_Parent(true, false); //copyKilled = true, copyPicks = false
    this.finish_UpdateDelayTime(); 
    
    return(m_selectedTraceOperationsDialog.NumModified > 0);

    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    }
    /**
     * Applies a finished rubber-band line: for each trace it covers, it kills the trace, adds
     * picks interpolated along the line, kills picks or collects it for a polarity flip, as the
     * event's flags say. The results are then passed on through finish or finishedKillingTraces.
     */
    public boolean handleRubberBand(Java2D_UserEventConsumer_MultiLineSegments uec, Ensemble childEnsemble, Ensemble parentEnsemble)
    {
    try
    {
    m_bSnapToEvent = true;
    BranchPicksModified = false;
    m_inputEnsemble = childEnsemble;
    m_parentEnsemble = parentEnsemble;
    
    if(m_inputEnsemble == null) return(false);
    if(uec == null) return(false);
    
    checkMemory();
    
    if(this.prepareInputEnsemble() == false) return(false);
    
    // Replaces the sorted list with the identity mapping so that pickTrace(k), which maps through
    // m_sortIndex, works on ensemble index k; prepareInputEnsemble has already made the array at
    // least traceCount long.
    for(int n = 0; n < m_inputEnsemble.traceCount(); n++) m_sortIndex[n] = n;
    
    // Nothing is applied until the line is complete, so intermediate drag events return false.
    if(uec.Dragging) return(false);
    if(uec.Finished == false) return(false);
    if(uec.numPoints() < 2) return(false);    
    
    m_numInputPicksModified = 0;
    boolean addPicks = uec.AddPicks_PenMode || uec.AddPicks_SnapToEvent;
    boolean killTraces = uec.KillTraces;
    int numKilled = 0;

    for(int n = 0; n < uec.numPoints() - 1; n++)
    {
    double t1 = uec.getY(n); double t2 = uec.getY(n + 1);
    double x1 = uec.getX(n); double x2 = uec.getX(n+1);
    if(x1 > x2)
    {
    t1 = uec.getY(n+1); t2 = uec.getY(n);
    x1 = uec.getX(n+1); x2 = uec.getX(n);
    }

    for(int k = 0; k < m_inputEnsemble.traceCount(); k++)
    {
    EnsembleTrace t =  m_inputEnsemble.trace(k);
    boolean pick = (t.PlotData.Visible || (PickHiddenTraces &&  t.PlotData.IsInBranch));
    if(pick == true)
    {
    if(t.PlotData.WorldX > x1 && t.PlotData.WorldX < x2) 
    {
    // Each of the five flags below can add one entry for this trace.
    ensureInputTraceIndexCapacity(m_numInputPicksModified + 5);

    if(uec.KillTraces)
    {
    numKilled++;
    m_inputTraceIndex[m_numInputPicksModified] = k;
    m_numInputPicksModified++; 
    // Passing false skips the per-trace save and parent update; finishedKillingTraces runs once
    // after the loop instead.
    killTrace(k, false); // killTrace(int traceIndex, boolean callFinish)  
    }
    
    if(addPicks)
    {
    // Linear interpolation along the segment: with x1 100, x2 200, t1 0.5 and t2 0.7, a trace at x
    // 150 gives s 0.5 and a start time of 0.6.
    double s = (t.PlotData.WorldX - x1) / (x2 - x1);
    m_currentStartTime = t1 + ((t2 - t1) * s);
        
    // pickTrace records the trace in the modification list itself, so nothing is added here.
    if(uec.AddPicks_SnapToEvent) this.pickTrace(k);
    if(uec.AddPicks_PenMode)
    {
    // Removing the total first-sample shifts turns the display time into the unshifted time stored
    // in the header.
    double time = this.m_currentStartTime - t.data().getTotalFirstSampleShifts();
    t.header().putDouble(this.m_inputPickHeaderIndex, time);
    m_inputTraceIndex[m_numInputPicksModified] = k;
    m_numInputPicksModified++;
    }    
    }

    if(uec.KillPicks)
    {
    // -9999 is the value the kill routines write to mark a pick as removed.
    t.header().putFloat(this.m_inputPickHeaderIndex, -9999.0f);
    m_inputTraceIndex[m_numInputPicksModified] = k;
    m_numInputPicksModified++;            
    }
    // Only recorded here; the flip itself is done in one batch after the loop.
    if(uec.FlipPolarity)
    {
    m_inputTraceIndex[m_numInputPicksModified] = k;
    m_numInputPicksModified++;
    }
   
    }
    }
    }
    }
    
    // When traces are killed, any picks added by the same gesture are not passed to finish, and
    // only killed flags reach the parent.
    if(uec.KillTraces == false)
    {
    if(uec.FlipPolarity)
    {
    // Each collected trace is turned into its trace-table row through the TraceIndex header, and
    // all of them are flipped in one call.
    long [] traceTableIndices = new long[m_numInputPicksModified];
    int indexTraceIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    for(int i=0;i<m_numInputPicksModified;i++)
    {
    traceTableIndices[i] = m_inputEnsemble.trace(m_inputTraceIndex[i]).header().getLong(indexTraceIndex);
    }
    RefractionStaticsProject.singleton().flipTracePolarity(traceTableIndices);
    finish();
    return(m_numInputPicksModified > 0);
    }
    else
    {
    finish();
    return(m_numInputPicksModified > 0);
    }
    }
    else if(numKilled > 0) finishedKillingTraces();
    
    
    
    return(numKilled > 0);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    }
    /**
     * Applies a finished control-point line: ControlPointSelect goes to the selection dialog,
     * ControlPointAdd picks along the line with or without snapping, and ControlPointKill clears
     * picks; any other left-click action changes nothing and returns false.
     */
    public boolean handleControlPoint(Java2D_UserEventConsumer_MultiLineSegments uec, Ensemble childEnsemble, Ensemble parentEnsemble)
    {
    try
    {
    m_bSnapToEvent = true;
    BranchPicksModified = false;
    m_inputEnsemble = childEnsemble;
    m_parentEnsemble = parentEnsemble;
    
    if(m_inputEnsemble == null) return(false);
    if(uec == null) return(false);
    
    checkMemory();
    
    if(this.prepareInputEnsemble() == false) return(false);
    
    // Identity mapping so that pickTrace(k) below acts on ensemble trace k.
    for(int n = 0; n < m_inputEnsemble.traceCount(); n++) m_sortIndex[n] = n;
    
    if(uec.Dragging) return(false);
    if(uec.Finished == false) return(false);
    if(uec.numPoints() < 2) return(false);    
    
    m_numInputPicksModified = 0;
    
    if(LeftClickAction == LeftClickActionEnum.ControlPointSelect)
    {
    return(this.handleControlPoint_TraceSelect(uec));
    }
    
    
    for(int n = 0; n < uec.numPoints() - 1; n++)
    {
    double t1 = uec.getY(n); double t2 = uec.getY(n + 1);
    double x1 = uec.getX(n); double x2 = uec.getX(n+1);
    if(x1 > x2)
    {
    t1 = uec.getY(n+1); t2 = uec.getY(n);
    x1 = uec.getX(n+1); x2 = uec.getX(n);
    }

    for(int k = 0; k < m_inputEnsemble.traceCount(); k++)
    {
    EnsembleTrace t =  m_inputEnsemble.trace(k);
    boolean pick = (t.PlotData.Visible || (PickHiddenTraces &&  t.PlotData.IsInBranch));
    if(pick == true)
    {
    if(t.PlotData.WorldX > x1 && t.PlotData.WorldX < x2) 
    {
    ensureInputTraceIndexCapacity(m_numInputPicksModified + 1);

    if(this.LeftClickAction == LeftClickActionEnum.ControlPointAdd)
    {
    double s = (t.PlotData.WorldX - x1) / (x2 - x1);
    m_currentStartTime = t1 + ((t2 - t1) * s);
        
    // Snapping searches from the interpolated time and records the trace itself; the else branch
    // writes the interpolated time directly.
    if(this.ControlPointSnap) this.pickTrace(k);
    else
    {
    double time = this.m_currentStartTime - t.data().getTotalFirstSampleShifts();
    t.header().putDouble(this.m_inputPickHeaderIndex, time);
    m_inputTraceIndex[m_numInputPicksModified] = k;
    m_numInputPicksModified++;
    }   
    }

    if(this.LeftClickAction == LeftClickActionEnum.ControlPointKill)
    {
    t.header().putFloat(this.m_inputPickHeaderIndex, -9999.0f);
    m_inputTraceIndex[m_numInputPicksModified] = k;
    m_numInputPicksModified++;            
    }
   
    }
    }
    }
    }
    
    
    
    this.finish();
    return(m_numInputPicksModified > 0);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    }
    /**
     * Grows the array by its current length plus the amount needed, keeping existing entries;
     * length 1000 with 1001 needed becomes 2001.
     */
    private void ensureInputTraceIndexCapacity(int needed)
    {
    if(needed <= m_inputTraceIndex.length) return;
    m_inputTraceIndex = Arrays.copyOf(m_inputTraceIndex, needed + m_inputTraceIndex.length);
    }
    /**
     * Enlarges m_parentTraceIndex to 1000 more than the ensemble's trace count once that count
     * reaches the array length; both ensembles are checked against this same array.
     */
    protected void checkMemory()
    {
    try
    {
    if(m_parentEnsemble != null)
    {
    if(m_parentEnsemble.traceCount() >= this.m_parentTraceIndex.length)
    {
    m_parentTraceIndex = new int[1000 + m_parentEnsemble.traceCount()];
    }
    }
    if(m_inputEnsemble != null)
    {
    if(m_inputEnsemble.traceCount() >= this.m_parentTraceIndex.length)
    {
    m_parentTraceIndex = new int[1000 + m_inputEnsemble.traceCount()];
    }
    }
    
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Applies LeftClickAction at a left click; Control clicks and other buttons return false, as
     * do the control-point and pen actions, which have their own handlers.
     */
    public boolean handleButtonPressed(Java2D_UserEventConsumer_ButtonPressed uec, Ensemble childEnsemble, Ensemble parentEnsemble, boolean stack)
    {
    try
    {
    m_bSnapToEvent = true;
    m_inputEnsemble = childEnsemble;
    m_parentEnsemble = parentEnsemble;
    
    if(m_inputEnsemble == null) return(false);
    if(uec == null) return(false);
    
    checkMemory();
    

    // Stored before prepareInputEnsemble, which finds the nearest and neighbouring traces from
    // these values.
    m_inputPixelX = uec.PixelX;
    m_inputPixelY = uec.PixelY;
    m_inputWorldX = uec.WorldX;
    m_inputWorldY = uec.WorldY;
    
    if(uec.ControlDown) return(false);
    
    if(this.prepareInputEnsemble() == false) return(false);
    
    if(uec.MouseButton != MouseEvent.BUTTON1) return(false);
    
    
    if(this.LeftClickAction == LeftClickActionEnum.AddRight)
    {
    return(this.addRight());

    }
    if(this.LeftClickAction == LeftClickActionEnum.KillRight)
    {
    return(this.killRight(stack));
    
    }
    if(this.LeftClickAction == LeftClickActionEnum.AddLeft)
    {
    return(this.addLeft());

    }
    if(this.LeftClickAction == LeftClickActionEnum.KillLeft)
    {
    return(this.killLeft(stack));
    
    }
    if(this.LeftClickAction == LeftClickActionEnum.KillSinglePick)
    {
    return(this.killSingle());
    
    }
    if(this.LeftClickAction == LeftClickActionEnum.AddSinglePick)
    {
    return(this.addSingle(true));
    
    }
    if(this.LeftClickAction == LeftClickActionEnum.KillTrace)
    {
    return(killTrace());
    
    }
    if(this.LeftClickAction == LeftClickActionEnum.FlipPolarity)
    {
    return(this.flipPolarity());
    
    }
    if(this.LeftClickAction == LeftClickActionEnum.AddBoth)
    {
    boolean right = this.addRight();
    boolean left = this.addLeft();
    return(left || right);


    }
    if(this.LeftClickAction == LeftClickActionEnum.KillBoth)
    {
    boolean right = this.killRight(stack);
    boolean left = this.killLeft(stack);
    return(left || right);
    
    }

    

    return(false);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    

    }
    /**
     * While dragging in PenMode, picks the trace nearest the cursor from the cursor time, or with
     * Control held clears its pick, and passes the change on immediately, so each drag event edits
     * at most one trace.
     */
    public boolean handlePenMode(Java2D_UserEventConsumer_PenMode uec, Ensemble childEnsemble, Ensemble parentEnsemble)
    {
    try
    {

    if(this.LeftClickAction != LeftClickActionEnum.PenMode) return(false);
    if(uec.Dragging == false) return(false);
    m_inputEnsemble = childEnsemble;
    m_parentEnsemble = parentEnsemble;
    
    if(m_inputEnsemble == null) return(false);
    if(uec == null) return(false);
    

    checkMemory();

    
    
    m_inputPixelX = uec.PixelX;
    m_inputPixelY = uec.PixelY;
    m_inputWorldX = uec.WorldX;
    m_inputWorldY = uec.WorldY;
    
    if(this.prepareInputEnsemble() == false) return(false);
    if(uec.MouseButton != MouseEvent.BUTTON1) return(false);
    
    
    
    // The search starts at the cursor's display time; pickTrace takes a sort position, which
    // m_nearestSortIndex is.
    this.m_currentStartTime = this.m_inputWorldY;
    if(uec.ControlDown) this.killSinglePick(this.m_nearestSortIndex);
    else this.pickTrace(this.m_nearestSortIndex);
    
    
    this.finish();
    return(m_numInputPicksModified > 0);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    

    }
    
    
    
    
    /**
     * Reusable buffers for trace-table writes, grown with 100 slack when an operation changes more
     * traces than they hold.
     */
    protected float [] m_pickArray = new float[200];
    protected long [] m_indexArray = new long[200];
    /**
     * Writes the picks of the changed traces into the trace-table column named PickName, using
     * each trace's TraceIndex header as the row, then saves the current section.
     */
    protected void finish_TraceTable()
    {
    try
    {
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    if(project.valid() == false) return;
    ITraceTable table = project.traceTableWrapper().traceTable();
    if(table.column_exists(PickName) == false) return;
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "TraceIndex") == false)
    {
    return;
    }

    int tableIndex = table.column_indexOfColumn(PickName);
    int headerIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    
    if(m_pickArray.length < m_numInputPicksModified) m_pickArray = new float[m_numInputPicksModified + 100];
    if(m_indexArray.length < m_numInputPicksModified) m_indexArray = new long[m_numInputPicksModified + 100];

    for(int n = 0; n < m_numInputPicksModified; n++)
    {
    EnsembleTrace t = m_inputEnsemble.trace(m_inputTraceIndex[n]);
    // The pick is read as a float here, although the pick routines store it as a double.
    m_pickArray[n] = t.header().getFloat(m_inputPickHeaderIndex);
    m_indexArray[n] = t.header().getLong(headerIndex); 
    }
    
    
    
    // Bubble sort by row with the picks moving alongside, so rows 42, 7 and 19 are written in the
    // order 7, 19, 42; a trace listed twice is written twice with the same value.
    boolean swaps = true;
    while(swaps == true)
    {
    swaps = false;
    for(int n = 0; n < this.m_numInputPicksModified - 1; n++)
    {
    long index1 = m_indexArray[n];
    long  index2 = m_indexArray[n + 1];
    float pick1 = m_pickArray[n];
    float pick2 = m_pickArray[n + 1];
    
    if(index1 > index2)
    {
    m_indexArray[n] = index2;
    m_indexArray[n + 1] = index1;
    m_pickArray[n] = pick2;
    m_pickArray[n + 1] = pick1;
    swaps = true;
    }
    }
    }
    
    for(int n = 0; n < this.m_numInputPicksModified; n++)
    {
    table.putFloat(m_indexArray[n], tableIndex, m_pickArray[n]);
    }
    table.saveCurrentSection();
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Result for callers: true when the last operation touched a parent trace assigned to a
     * delay-time branch.
     */
    public boolean BranchPicksModified = false;
    /**
     * Count per branch number; index 0 stays unused because only branches 1 and above are counted.
     */
    public int [] m_numModifiedInBranch = new int[20];
    /**
     * Counts the parent traces changed by the last finish_Parent in each delay-time branch and
     * sets BranchPicksModified if any branch got a change, so finish_Parent must have run first.
     */
    public void finish_UpdateDelayTime()
    {
    try
    {
    BranchPicksModified = false; //must reset before exit ...
    for(int b = 1; b < this.m_numModifiedInBranch.length; b++) m_numModifiedInBranch[b] = 0;
    if(m_numParentPicksModified < 1) return;
     
    if(m_parentEnsemble == null) return;
    if(m_parentEnsemble.dictionary().containsEntry("Trace", this.PickName) == false) return;
    if(m_parentEnsemble.dictionary().containsEntry("Trace", "Branch_DelayTime") == false) return;
    int indexBranch = m_parentEnsemble.dictionary().getEntryIndex("Trace", "Branch_DelayTime");
    
    for(int n = 0; n < m_numParentPicksModified; n++)
    {
    EnsembleTrace parentTrace = m_parentEnsemble.trace(m_parentTraceIndex[n]);
    int branch = parentTrace.header().getInt(indexBranch);
    // Branch numbers must be below the array length of 20; a larger one raises an exception that
    // the catch records, and the flag stays false because it is only set in the loop below.
    if(branch >= 1)
    {
    m_numModifiedInBranch[branch]++;
    }
    }
    for(int b = 1; b < m_numModifiedInBranch.length; b++)
    {
    if(m_numModifiedInBranch[b] >= 1) this.BranchPicksModified = true;    
    }
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex); 
    }
    
    }
    /**
     * The plain form copies picks but not killed flags.
     */
    public void finish_Parent()
    {
    try
    {
    finish_Parent(false, true); //copyKilled = false, copyPicks = true
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * For each changed input trace, searches the parent linearly for the first trace with the same
     * TraceIndex header, records its position and copies the pick, the killed state or both. An
     * input trace with no match in the parent is skipped.
     */
    public void finish_Parent(boolean copyKilled, boolean copyPicks)
    {
    try
    {
        
    if(m_parentEnsemble == null) return;
    if(m_parentEnsemble.dictionary().containsEntry("Trace", PickName) == false) return;
    if(m_parentEnsemble.dictionary().containsEntry("Trace", "TraceIndex") == false) return;
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "TraceIndex") == false) return;
    
    
    int parentPickHeaderIndex = m_parentEnsemble.dictionary().getEntryIndex("Trace", PickName);
    int parentTraceIndex = m_parentEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    // -9999 marks a missing Killed entry, and in that case the killed state is not copied.
    int parentKilledIndex = -9999;
    if(m_parentEnsemble.dictionary().containsEntry("Trace", "Killed"))
    {
    parentKilledIndex = m_parentEnsemble.dictionary().getEntryIndex("Trace", "Killed");
    }
    
    int inputTraceIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    int inputKilledIndex = -9999;
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "Killed"))
    {
    inputKilledIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "Killed");
    }

    
    // Reset here so the parent list describes only this call's matches.
    m_numParentPicksModified = 0;
    if(m_parentTraceIndex.length < m_numInputPicksModified) m_parentTraceIndex = new int[m_numInputPicksModified];
    for(int n = 0; n < m_numInputPicksModified; n++)
    {
    EnsembleTrace inputTrace = m_inputEnsemble.trace(this.m_inputTraceIndex[n]);
    int inputTID = inputTrace.header().getInt(inputTraceIndex);
       
    loop:
    for(int k = 0; k < m_parentEnsemble.traceCount(); k++)
    {
        
    EnsembleTrace parentTrace = m_parentEnsemble.trace(k);    
    
    
    int parentTID = parentTrace.header().getInt(parentTraceIndex);
    if(parentTID == inputTID)
    {
    m_parentTraceIndex[m_numParentPicksModified] = k;
    m_numParentPicksModified++;
    if(copyPicks)
    {
    float pick = inputTrace.header().getFloat(m_inputPickHeaderIndex);
    parentTrace.header().putFloat(parentPickHeaderIndex, pick);
    }
    if(copyKilled && (parentKilledIndex >= 0) && (inputKilledIndex >= 0))
    {
    int killed = inputTrace.header().getInt(inputKilledIndex);
    parentTrace.header().putInt(parentKilledIndex, killed);
    parentTrace.TraceKilled = inputTrace.TraceKilled;
    }

    // Only the first parent trace with a matching TraceIndex is updated.
    break loop;
    }
    }
    }
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    
    }
    /**
     * Runs the parent copy, the branch tally and the trace-table write in this order, since the
     * tally reads the parent positions that finish_Parent records; with no changes it only clears
     * BranchPicksModified.
     */
    public void finish()
    {
    try
    {
    BranchPicksModified = false;
    if(m_numInputPicksModified < 1) return;
    this.finish_Parent();
    this.finish_UpdateDelayTime();
    this.finish_TraceTable(); 
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    }
    /**
     * Marks the pick of the trace at this sort position as removed with -9999 and records the
     * trace for finish.
     */
    public void killSinglePick(int index)
    {
    try
    {
    int traceIndex = m_sortIndex[index];
    EnsembleTrace trace = m_inputEnsemble.trace(traceIndex);
    trace.header().putDouble(m_inputPickHeaderIndex, -9999.0);
    m_inputTraceIndex[m_numInputPicksModified] = traceIndex;
    m_numInputPicksModified++;
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }

    
    }
    /**
     * Snaps a pick on any trace to the nearest event and writes it to the given header entry,
     * without recording the trace for finish. It does update m_currentStartTime unless that is
     * locked.
     */
    public void pickTrace_External(EnsembleTrace trace, int headerIndex, float nominalPick)
    {
    try
    {
    FloatArrayWrapper data =  trace.data();


    if(data.length() < 1) return;
    
    if(m_traceData.length < data.length()) m_traceData = new float[data.length()];
    data.copyToArray(m_traceData);
    
    double time0 = data.getFirstSampleCoord_WithShifts();
    // With a first-sample time of 100, an interval of 4 and a nominal pick of 500, the search
    // starts at sample 100.
    int startSample = (int)((nominalPick - time0) / data.getSampleInterval()); 
    double nearestSample = Tools_Picking.getNearestEvent(m_traceData, data.length(), this.m_pickEvent, startSample, false);
    if(nearestSample < 0.0) return;
    
    
    // The sample position, which may be fractional, is turned back into unshifted time: sample
    // 101.5 at interval 4 with an initial first sample of 0 gives 406; adding the shifts
    // afterwards keeps the next search in display time.
    double pickTime = (nearestSample * data.getSampleInterval()) +  data.getFirstSampleCoord_Initial();
    if(m_startTimeLocked == false) m_currentStartTime = pickTime + data.getTotalFirstSampleShifts();
    trace.header().putDouble(headerIndex, pickTime);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    }
    /**
     * Sets the pick on the trace at this sort position and records the trace for finish, either
     * snapped to the nearest event or at the current start time itself.
     */
    public void pickTrace(int index)
    {
    try
    {
    int traceIndex = this.m_sortIndex[index];
    EnsembleTrace trace = m_inputEnsemble.trace(traceIndex);
    FloatArrayWrapper data =  trace.data();


    if(data.length() < 1) return;
    
    if(this.m_bSnapToEvent)
    {
    if(m_traceData.length < data.length()) m_traceData = new float[data.length()];
    data.copyToArray(m_traceData);
    
    double time0 = data.getFirstSampleCoord_WithShifts();
    // The cast truncates toward zero, so a start time before the first sample gives a start sample
    // of zero or below, which is passed to the search unchanged.
    int startSample = (int)((this.m_currentStartTime - time0) / data.getSampleInterval()); 
    double startTime = this.m_currentStartTime - time0;
    double nearestSample = Tools_Picking.getNearestEvent(m_traceData, data.length(), this.m_pickEvent, startSample, this.PickLocalEvents);
    if(nearestSample < 0.0) return;
    
    
    double pickTime = (nearestSample * data.getSampleInterval()) +  data.getFirstSampleCoord_Initial();
    if(m_startTimeLocked == false) m_currentStartTime = pickTime + data.getTotalFirstSampleShifts();
    trace.header().putDouble(this.m_inputPickHeaderIndex, pickTime);
    }
    else
    {
    //NOT m_bSnapToEvent
    double time0 = data.getFirstSampleCoord_WithShifts();
    // Converts display time to header time: a start of 500, a shifted first sample of 120 and an
    // unshifted first sample of 100 give 480.
    double pickTime = m_currentStartTime - time0 + data.getFirstSampleCoord_Initial();
    

    trace.header().putDouble(this.m_inputPickHeaderIndex, pickTime);
    }      
    // When the list is full the pick is still written to the header but not recorded, so finish
    // will not pass it on.
    if(m_numInputPicksModified < 0 || m_numInputPicksModified >= this.m_inputTraceIndex.length)
    {
    System.out.println(String.format("PcikerGizmo, bad m_numInputPicksModified = %d", m_numInputPicksModified));
    }
    else
    {
    m_inputTraceIndex[m_numInputPicksModified] = traceIndex;
    m_numInputPicksModified++;
    }
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    }
    /**
     * True when the stored pick lies strictly inside the viewport's time range after that range is
     * moved by the trace's shifted first-sample time; in stack mode no shift applies. With a
     * viewport from 200 to 800 and a first sample at 50, the window is 150 to 750.
     */
    public boolean isPickVisible(int index, boolean stack)
    {
    try
    {
    int traceIndex = this.m_sortIndex[index];
    EnsembleTrace trace = m_inputEnsemble.trace(traceIndex);
    FloatArrayWrapper data =  trace.data();
    double time0 = data.getFirstSampleCoord_WithShifts();
    if(stack) time0 = 0.0;
    double pickTime = trace.header().getDouble(this.m_inputPickHeaderIndex);
    
    double windowStartTime = (this.Viewport_MinY - time0);
    double windowStopTime = (this.Viewport_MaxY - time0);
        
    if((pickTime > windowStartTime) && (pickTime < windowStopTime))
    return(true);
    
    return(false);    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }   
    
    }
    /**
     * Clears picks from the first trace right of the cursor to the rightmost eligible trace, but
     * only picks inside the visible time range.
     */
    public boolean killRight(boolean stack)
    {
    try
    {
    if(this.m_rightTraceOkay == false) return(false);
    for(int i = this.m_firstTraceToRightSortIndex; i < this.m_traceCount; i++)
    {
    if(this.isPickVisible(i, stack))
    {
    this.killSinglePick(i);  
    }
    
    }
    
    this.finish();
    return(m_numInputPicksModified > 0);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    }
    /**
     * Picks every trace from the cursor rightward, starting at the cursor time; because each
     * snapped pick moves the start time, the sweep follows one event across the traces.
     */
    public boolean addRight()
    {
    try
    {
    if(this.m_rightTraceOkay == false) return(false);
    this.m_currentStartTime = this.m_inputWorldY;
    for(int i = this.m_firstTraceToRightSortIndex; i < this.m_traceCount; i++)
    {
    this.pickTrace(i);    
    }
    
    
    this.finish();
    return(m_numInputPicksModified > 0);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    }
    /**
     * The snap choice is stored in the field and is kept until a handler resets it.
     */
    public boolean addSingle(boolean snap)
    {
    try
    {
    this.m_bSnapToEvent = snap;
    this.m_currentStartTime = this.m_inputWorldY;
    this.pickTrace(this.m_nearestSortIndex);
    this.finish();
    return(m_numInputPicksModified > 0);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    }
    
    /**
     * Flips the polarity of the nearest trace's trace-table row; it returns false whether or not
     * the flip happened.
     */
    public boolean flipTracePolarity()
    {
    try
    {
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    if(project.valid() == false) return(false);
    int traceIndex = this.m_sortIndex[this.m_nearestSortIndex];
    EnsembleTrace trace = m_inputEnsemble.trace(traceIndex);
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "TraceIndex"))
    {
    int headerIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    long indexinTraceTable = trace.header().getLong(headerIndex);
    long [] indices = new long[1];    
    indices[0] = indexinTraceTable;
    RefractionStaticsProject.singleton().flipTracePolarity(indices);
    }
    else
    {
    return(false);
    }    
    return(false);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }

    
    }
    
    /**
     * Outputs read by callers after handleKey: which receiver or shot was flipped, or -9999 when
     * none was.
     */
    public boolean PolarityFlipped = false;
    public int PolarityShotID = -9999;
    public int PolarityRecID = -9999;
    /**
     * In a shot ensemble it flips the nearest trace's receiver, otherwise in a receiver ensemble
     * it flips that trace's shot; callers learn the result from PolarityFlipped, since every path
     * returns false.
     */
    public boolean flipPolarity()
    {
    try
    {
    PolarityFlipped = false;
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    if(project.valid() == false) return(false);
    
    
    int traceIndex = this.m_sortIndex[this.m_nearestSortIndex];
    EnsembleTrace trace = m_inputEnsemble.trace(traceIndex);
    
    if(Tools_Ensemble.isShotEnsemble(m_inputEnsemble) >= 0)
    {
    if(m_inputEnsemble.dictionary().containsEntry("Receiver", "ReceiverID") == false) return(false);
    int headerIndexID = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
    PolarityRecID = trace.header().getInt(headerIndexID);
    
        
    project.flipReceiverPolarity(PolarityRecID);
    PolarityFlipped = true;
        
    return(false);
    }
    if(Tools_Ensemble.isReceiverEnsemble(m_inputEnsemble) < 0) return(false);
    
    
    
    if(m_inputEnsemble.dictionary().containsEntry("Shot", "ShotID") == false) return(false);
    int headerIndexID = m_inputEnsemble.dictionary().getEntryIndex("Shot", "ShotID");
    PolarityShotID = trace.header().getInt(headerIndexID);
        
    project.flipShotPolarity(PolarityShotID);
    PolarityFlipped = true;
    return(false);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    }
    /**
     * Kills the trace nearest the cursor; the checks here are repeated inside the overload it
     * calls.
     */
    public boolean killTrace()
    {
    try
    {
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    if(project.valid() == false) return(false);
    
    ITraceTable table = project.traceTableWrapper().traceTable();
    if(table.column_exists("Killed") == false) return(false);
    int traceTableKilledColumn = table.column_indexOfColumn("Killed");
    
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "TraceIndex") == false)  return(false);
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "Killed") == false) return(false);
    int traceTableHeaderIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    int killedHeaderIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "Killed");
    
    
    
    int traceIndex = this.m_sortIndex[this.m_nearestSortIndex];    
    
    return(killTrace(traceIndex, true)); // killTrace(int traceIndex, boolean callFinish)
    
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    }
    /**
     * traceIndex is an ensemble index, not a sort position. The method marks the trace killed in
     * its header, in its TraceKilled flag and in the trace table. Batch callers pass false and
     * call finishedKillingTraces once at the end.
     */
    protected boolean killTrace(int traceIndex, boolean callFinish)
    {
    try
    {
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    if(project.valid() == false) return(false);
    
    ITraceTable table = project.traceTableWrapper().traceTable();
    if(table.column_exists("Killed") == false) return(false);
    int traceTableKilledColumn = table.column_indexOfColumn("Killed");
    
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "TraceIndex") == false)  return(false);
    if(m_inputEnsemble.dictionary().containsEntry("Trace", "Killed") == false) return(false);
    int traceTableHeaderIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "TraceIndex");
    int killedHeaderIndex = m_inputEnsemble.dictionary().getEntryIndex("Trace", "Killed");
    
    EnsembleTrace trace = m_inputEnsemble.trace(traceIndex);    
    
    
    trace.header().putInt(killedHeaderIndex, 1);
    trace.TraceKilled = true;
    long traceTableIndex = trace.header().getLong(traceTableHeaderIndex);
    table.putInt(traceTableIndex, traceTableKilledColumn, 1);    
    
    if(callFinish)
    {
    m_inputTraceIndex[this.m_numInputPicksModified] = traceIndex;
    this.m_numInputPicksModified++;
    finishedKillingTraces();
    }
    return(true);
        
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    
    }
    /**
     * Saves the trace-table section, copies killed flags but not picks to the parent, and updates
     * the branch tally.
     */
    protected void finishedKillingTraces()
    {
    try
    {
    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    if(project.valid() == false) return;
    
    ITraceTable table = project.traceTableWrapper().traceTable();
    
    table.saveCurrentSection();
    this.finish_Parent(true, false); //copyKilled = true, copyPicks = false
    this.finish_UpdateDelayTime();        
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    }
    
    }
    /**
     * Clears the pick on the trace nearest the cursor, whether or not that pick is inside the
     * visible time range.
     */
    public boolean killSingle()
    {
    try
    {
    this.m_currentStartTime = this.m_inputWorldY;
    this.killSinglePick(this.m_nearestSortIndex);
    this.finish();
    return(m_numInputPicksModified > 0);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    }
    /**
     * Walks leftward from the first trace at or left of the cursor to the leftmost eligible trace,
     * clearing only picks inside the visible time range.
     */
    public boolean killLeft(boolean stack)
    {
    try
    {
    if(this.m_leftTraceOkay == false) return(false);
    for(int i = this.m_firstTraceToLeftSortIndex; i >= 0; i--)
    {
    if(this.isPickVisible(i, stack))
    {
    this.killSinglePick(i);  
    }
    }
    
    this.finish();
    return(m_numInputPicksModified > 0);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    }
    /**
     * Inside mode clears the picks visible on both sides of the cursor. Outside mode clears every
     * eligible trace whose X is outside the viewport or whose pick is outside the visible times.
     * Both modes return true even when nothing changed.
     */
    public boolean killPicksInZoom(boolean inside, boolean stack)
    {
    try
    {
    if(inside)
    {
    // killLeft and killRight each run finish, and one more finish follows with the combined list.
    this.killLeft(stack);
    this.killRight(stack);
    this.finish();
    return(true);
    }
    
    
    
    boolean killIt = true;
    for(int i = 0; i < this.m_traceCount; i++)
    {
    if((traceCoordUsingSortIndex(i) < this.Viewport_MinX) || (traceCoordUsingSortIndex(i) > this.Viewport_MaxX))
    {
    this.killSinglePick(i);  
    }
    else
    {
    if(isPickVisible(i, stack)) 
    {}
    else this.killSinglePick(i); 
    }
    
    }

    this.finish();    
    return(true);

    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    }
   
    
    /**
     * Copies auto picks into the "FBP_User" entry from the active autopicker workers, starting at
     * the last worker in the sequence. The first worker that yields at least one copy ends the
     * search with a finish, and later workers are tried only while nothing has been copied.
     */
    protected boolean copyAutoToUser(EnsembleWorker_Sequence sequence, boolean overwrite)
    {
    try
    {
    if(sequence == null) return(false);
     
    this.m_numInputPicksModified = 0;
    this.m_currentStartTime = this.m_inputWorldY;

    double windowStartTime = (this.Viewport_MinY);
    double windowStopTime = (this.Viewport_MaxY);
    
    for(int w = sequence.size() - 1; w >= 0; w--)
    {
    EnsembleWorker_Base worker = sequence.worker(w);
    if(worker.IasAutopicker && worker.WorkerTurnedOn)
    {
    if(m_inputEnsemble.dictionary().containsEntry("Trace", worker.AutopickerColumnName))
    {
    int indexUser = m_inputEnsemble.dictionary().getEntryIndex("Trace", "FBP_User"); 
    int indexAuto = m_inputEnsemble.dictionary().getEntryIndex("Trace", worker.AutopickerColumnName);
    for(int n = 0; n < m_inputEnsemble.traceCount(); n++)
    {
    EnsembleTrace t = m_inputEnsemble.trace(n);
    float user = t.header().getFloat(indexUser);
    float auto = t.header().getFloat(indexAuto);
    double time0 = t.data().getFirstSampleCoord_WithShifts();

    if(auto > 0.0f && (user < 0.0f || overwrite)) //auto pick exists && (user pick doesn't exist || overwrite)
    {
    int traceIndex = this.m_sortIndex[n];
    
    
    if(t.PlotData.Visible && t.PlotData.InsideViewport)
    {

    
    // The window is moved by the trace's shifted first-sample time: with a viewport from 200 to
    // 800 and a time0 of 50, only auto picks between 150 and 750 are copied.
    windowStartTime = (this.Viewport_MinY - time0);
    windowStopTime = (this.Viewport_MaxY - time0);
        
     
    if(auto > windowStartTime && auto < windowStopTime)
    {
    // Records the ensemble index n, which is how finish reads this list.
    m_inputTraceIndex[this.m_numInputPicksModified] = n;
    m_numInputPicksModified++;
    t.header().putFloat(indexUser, auto);
    

    }
    
    }
    }
    
    
    }
    if(this.m_numInputPicksModified >= 1)
    {
    this.finish();
    return(true);
    }
    }
    }
    }
    return(false);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }

    }
    
    /**
     * Returns the world X of the trace at this sort position, or 0.0 if the lookup fails.
     */
    public double traceCoordUsingSortIndex(int index)
    {
    try
    {
    int n = this.m_sortIndex[index];
    EnsembleTrace t = m_inputEnsemble.trace(n);
    return(t.PlotData.WorldX);
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(0.0);
    }
    
    }
    /**
     * Picks every trace from the cursor leftward, starting at the cursor time and following each
     * snapped pick, like addRight in the other direction.
     */
    public boolean addLeft()
    {
    try
    {
    if(this.m_leftTraceOkay == false) return(false);
    this.m_currentStartTime = m_inputWorldY;
    for(int i = this.m_firstTraceToLeftSortIndex; i >= 0 ; i--)
    {
    this.pickTrace(i);    
    }
    
    this.finish();
    return(m_numInputPicksModified > 0);
    
    }
    catch(Exception ex)
    {
    ExceptionMonitor.add(ex);
    return(false);
    }
    
    }
    
    
    
    
 //Swing Related
    
    public class ColumnIndex 
    {
        /**
         * Column indices used by the table-model methods below.
         */
        public static final int Key         = 0;
        public static final int Main        = 1;
        public static final int Shift       = 2;
        
       
        
        /**
         * The table reports two columns, Key and Main, so the Shift branches below are reached
         * only if a view asks for index 2.
         */
        public static final int Count       = 2;
    }
    /**
     * Rows placed before the key rows; at 0, row numbers equal m_keyList indices.
     */
    protected int m_numExtraRows = 0;
    public boolean isCellEditable(int row, int column)
    {
    // Key names are fixed; the action columns can be edited.
    if(column == ColumnIndex.Key) return(false);
    return(true);
    }
    public String getColumnName(int column) 
    {
    try
    {
    if(column == ColumnIndex.Key) return("Key");
    if(column == ColumnIndex.Main) return("Action");
    if(column == ColumnIndex.Shift) return("Shift"); 
    return("Error");
    }
    catch(Exception error)
    {
    ExceptionMonitor.add(error);
    return("Error");
    }
    }
    /**
     * One row per key entry plus any extra rows.
     */
    public int getRowCount() 
    {
    return(m_numExtraRows + m_keyList.size());
    }
    public int getColumnCount() 
    {
    return(ColumnIndex.Count);
    }
    /**
     * Takes a constant name from the editor; an unknown name throws before save, so the edit is
     * recorded as an error and nothing is written. A valid edit is saved at once, but listeners
     * are not notified.
     */
    public void setValueAt(Object value, int row, int column) 
    {
    try
    {
    if(value == null) return;     
    KeyWrapper e = m_keyList.get(row - m_numExtraRows);
    if(column == ColumnIndex.Main) e.MainAction = KeyActionEnum.valueOf((String) value);
    if(column == ColumnIndex.Shift) e.ShiftAction = KeyActionEnum.valueOf((String) value);
    
    save();
    
    }
    catch(Exception error)
    {
    ExceptionMonitor.add(error);
    }

    }
    /**
     * Off is shown as a blank cell rather than by its name.
     */
    public Object getValueAt(int row, int column) 
    {
    try
    {
    KeyWrapper e = m_keyList.get(row - m_numExtraRows);
    if(column == ColumnIndex.Key) return(e.KeyText);
    if(column == ColumnIndex.Main)
    {
    if(e.MainAction == KeyActionEnum.Off) return("");
    return(e.MainAction.name());
    }
    if(column == ColumnIndex.Shift)
    {
    if(e.ShiftAction == KeyActionEnum.Off) return("");
    return(e.ShiftAction.name());
    }
    
    return("error");
    }
    catch(Exception error)
    {
    ExceptionMonitor.add(error);
    return("error");
    }

    }
    
}
