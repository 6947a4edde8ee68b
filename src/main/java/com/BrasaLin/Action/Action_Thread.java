package com.BrasaLin.Action;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Data.Table_SimpleModel;

import java.lang.ref.WeakReference;

/**
 * An Action_Thread creates an instance of Action_SharedDelayTimeData
 * if the selected sequence actions require it. Then it executes the
 * actions in the proper sequence. When all actions have been executed,
 * it calls the function Action_SharedDelayTimeData.finalizeDelayTimeData
 * to reload the updated delay time tables into the project.
 */
public class Action_Thread extends Thread
{

  protected Action_Sequence m_sequence = null;
  public Action_Sequence sequence() { return m_sequence; }

  /**
   * Rebuilds the status table with one row per action. run() relies on row n belonging to action
   * n.
   */
  public void setSequence(Action_Sequence sequence) throws Exception {
    try {
    m_sequence = sequence;
    m_table.row_clear(true);
    for (int n = 0; n < sequence.size(); n++)
    {
      int row = m_table.row_increment();

      Action_Base action = sequence.action(n);

      m_table.putString(row, m_colIndex_Description, action.Description);
      m_table.putString(row, m_colIndex_Status, action.Status.name());
      m_table.putString(row, m_colIndex_Message, " ");
      m_table.putString(row, m_colIndex_RunTime, " ");

    }
    // Tells the view model to repaint all rows.
    m_model.fireTableDataChanged();
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }


  protected Table_Abstract         m_table = new Table_Memory();
  protected Table_SimpleModel m_model = new Table_SimpleModel(m_table);
  public int m_colIndex_Description;
  public int m_colIndex_Status;
  public int m_colIndex_Message;
  public int m_colIndex_RunTime;

  public Table_SimpleModel tableModel() { return m_model; }

  /**
   * Read by the stop methods from other threads; null between runs.
   */
  protected Action_Base m_currentAction = null;
  protected boolean     m_finished = false;
  public boolean finished() { return m_finished; }

  protected String m_sandboxPath = null;
  public String sandboxPath() { return m_sandboxPath; }

  public Action_Thread() throws Exception {
    try {
    m_colIndex_Description    = m_table.column_append("Description", DataType.Text);
    m_colIndex_Status         = m_table.column_append("Status",      DataType.Text);
    m_colIndex_Message        = m_table.column_append("Message",     DataType.Text);
    m_colIndex_RunTime        = m_table.column_append("Run time",    DataType.Text);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  /**
   * Asks the action that is currently being executed to halt.
   */
  public void stopCurrentAction()
  {
    try {
    // Halt is only a request; the action must check it.
    if (m_currentAction != null)
      m_currentAction.Halt = true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }


  /** If true, the thread will stop all subsequent actions in the sequence. */
  protected boolean m_bStopAllActions = false;

  /**
   * Halts the currently executing action and skips the remaining
   * actions in the sequence.
   */
  public void stopAllActions()
  {
    try {
    // Checked before each action in run(), so the remaining actions are skipped.
    m_bStopAllActions = true;
    if (m_currentAction != null)
      m_currentAction.Halt = true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }


  protected String createNewSandbox()
  {
    try {
    // Returns the first free directory from Temp1000 to Temp999999, or "ERROR".
    String sandBoxParent = SharedApplicationData.singleton().homeSubDirectory("TempPaths");

    for (int n = 1000; n < 1000000; n++) // Use the first temp directory name that is not taken.
    {
      String dir = "Temp" + Integer.toString(n);
      String path = sandBoxParent + "/" + dir;
      if (!Tools_FileSystem.exists_path(path))
        return Tools_FileSystem.confirmSubDirectoryExists(sandBoxParent, dir);
    }
    return "ERROR"; // Should never get here.
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return "ERROR";
    }
  }

    //---------------------------------------------------------------------------
    /** Working data for the execution thread. */

    public boolean ComputingShearWaveDelayTimes = false;

  public Action_SharedDelayTimeData SharedDelayTimeData;


  /**
   * Flags are OR-ed over all actions, so one action needing a flag is enough. This leaves
   * m_currentAction on the last action, and ComputingShearWaveDelayTimes is never reset to false.
   */
  public void createSharedDelayTimeDataIfNeeded()
  {
    try {
    boolean bNeedDelayTimeTable = false;
    boolean completeTraceTable = false;
    for (int n = 0; n < m_sequence.size(); n++)
    {
      m_currentAction = m_sequence.action(n);
      bNeedDelayTimeTable = bNeedDelayTimeTable || m_currentAction.RequiresDelayTimeData;
      completeTraceTable  = completeTraceTable  || m_currentAction.RequiresCompleteTraceTable;
      ComputingShearWaveDelayTimes = ComputingShearWaveDelayTimes || m_currentAction.ComputingShearWaveDelayTimes;
    }
    if (!bNeedDelayTimeTable)
      return;
    SharedDelayTimeData = new Action_SharedDelayTimeData();
    // Set before creation, since createSharedDelayTimeData reports progress through it.
    SharedDelayTimeData.Messenger = m_messenger;
    SharedDelayTimeData.createSharedDelayTimeData(m_sandboxPath, completeTraceTable);
    } catch (Exception ex) {
      SharedDelayTimeData = null;
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Run method executed by Java in its separate thread. The thread will stop the sequence
   * if a fatal exception is encountered.
   */
  @Override public void run()
  {
    try {

    m_finished = false;

    // Order: sandbox, shared data, actions, write back, cleanup.
    m_sandboxPath = createNewSandbox();
    
    createSharedDelayTimeDataIfNeeded();

      // ------------------------------
      // Run the actions in the sequence.
      // ------------------------------

    for (int n = 0; n < m_sequence.size() && !m_bStopAllActions; n++)
    {
      // The stop flag is checked only between actions.
      m_currentAction = m_sequence.action(n);
      m_currentAction.SandboxPath = m_sandboxPath;
      m_currentAction.ThreadRef = new WeakReference<Action_Thread>(this);
      // Null when no action needs delay time data.
      m_currentAction.DelayTimeData = SharedDelayTimeData;
      m_currentAction.Status = Action_Status.Running;

        // Initialize the messenger with the name of the action.

      m_messenger.setPercentDone(0);
      m_messenger.resetTaskStartTime();
      m_messenger.setMessage(Action_Messenger.Index_Description, m_currentAction.Description);
      m_messenger.setMessage(Action_Messenger.Index_Status1, "");
      m_messenger.setMessage(Action_Messenger.Index_Status2, "");
      m_messenger.setMessage(Action_Messenger.Index_Status3, "");

      m_table.putString(n, m_colIndex_Status, m_currentAction.Status.name());
      m_messenger.setTableModified(true);

      long startTime = System.currentTimeMillis();

        // Run the next action in the sequence.

      runCurrentAction();

      long endTime = System.currentTimeMillis();
      // Whole seconds only: 2500 ms gives 2.
      String runTimeString = Tools_Strings.runTimeMessage((int)(endTime - startTime) / 1000);
      m_table.putString(n, m_colIndex_RunTime, runTimeString);
      System.out.println("Action_Thread " + m_currentAction.Description + " run time: " + runTimeString);
        // Set the status.

      if (m_currentAction.Failed)
      {
        m_currentAction.Status = Action_Status.Failed;
        m_table.putString(n, m_colIndex_Message, m_currentAction.FailureReason);
      }
      else
      {
        m_currentAction.Status = Action_Status.Finished;
        m_table.putString(n, m_colIndex_Message, m_currentAction.FinishMessage);
      }

      m_table.putString(n, m_colIndex_Status, m_currentAction.Status.name());

        // Next action.

      m_currentAction.ThreadRef = null;
    }
      // ------------------------------
      // If the sequence created delay times,
      // we must now return the modified
      // delay times to the database.
      // ------------------------------
    if(SharedDelayTimeData != null) {
      m_messenger.setMessage(Action_Messenger.Index_Status1, "Update database tables");
      // Runs even when stopAllActions skipped actions.
      SharedDelayTimeData.finalizeDelayTimeData(ComputingShearWaveDelayTimes);
    }

    m_currentAction = null;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    // Separate try, so cleanup and sandbox deletion run even if the sequence failed.
    try {
    m_messenger.setPercentDone(0);
    m_messenger.setMessage(Action_Messenger.Index_Description, "");
    m_messenger.setMessage(Action_Messenger.Index_Status1, "");
    m_messenger.setMessage(Action_Messenger.Index_Status2, "");
    m_messenger.setMessage(Action_Messenger.Index_Status3, "");
    Tools_FileSystem.deletePathIfExists(m_sandboxPath);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    // Set last, after the sandbox is gone.
    m_finished = true;
  }
  /**
   * Calls start() in the super-class.
   */
  public void startThread() throws Exception
  {
    try {
    // A Thread cannot be started twice, so a second call after the thread finishes fails in
    // start().
    if (this.isAlive())
      throw new Exception("Thread already running");
    if (m_sequence == null)
      throw new Exception("m_sequence == null");
    m_finished = false;
    m_bStopAllActions = false;
    m_currentAction = null;
    m_startTime = System.currentTimeMillis();
    start();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }


  protected long m_startTime;

  /**
   * Calls Action_Base.work() for the current action. Any halting
   * exceptions encountered are caught and reported, but execution continues.
   */
  protected void runCurrentAction()
  {
    try {
    // Exceptions are logged and the sequence continues. The action's Failed flag decides its
    // status.
    m_currentAction.work(m_messenger);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }


    //---------------------------------------------------------------------------
    /** Messenger and progress monitor passed to currently running action. */

  protected Action_Messenger m_messenger = new Action_Messenger();
  public Action_Messenger messenger() { return m_messenger; }

}
