/*
 * Keeps a SharedPickTime value per shot and per receiver, updated from user picks on the traces of
 * m_groupEnsemble. Each handler reads the FBP_User value from every trace header and scales it by
 * the percentage in m_textPercentMod. It adds the result to the SharedPickTime already in that
 * header, then writes the sum to the project's shot or receiver table and to the database row
 * keyed by the trace's StackTraceID. Both SharedPickTime columns are created with 0.0 when absent,
 * in the constructor and again at the start of each handler.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget;

public class SolutionsStackWidget_General extends SolutionStacksWidget implements ISaveableFrame {

  @Override
  public String TAB_NAME()        { return "com.BrasaLin.Windows.Refraction.Tomography.SolutionsStackWidget_General"; }

  @Override
  public String TAB_LABEL()       { return "General Shot/rec stacks"; }

  @Override
  public String TAB_DESCRIPTION() { return "General shot/receiver stacks"; }

  @Override
  public boolean TAB_UNIQUE()     { return true; }

  public SolutionsStackWidget_General() {
    super(3000);

    try {
      // A failure here is only logged, so the widget is still built; both handlers confirm the
      // columns again before they use them.
      RefractionStaticsProject project = RefractionStaticsProject.singleton();
      project.confirmReceiverColumn_Double("SharedPickTime", 0.0);
      project.confirmShotColumn_Double("SharedPickTime", 0.0);
    } catch (Exception error) {
      ExceptionMonitor.add(error);
   }// try

  }// Constructor

  /**
   * Each trace's StackTraceID is looked up as a shot, so one trace updates one shot row.
   */
  @Override
  public void handleShotPicksModified() { try {

    // An empty group ensemble leaves both the table and the database untouched.
    if (m_groupEnsemble.traceCount() < 1)
       return;

    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    project.confirmReceiverColumn_Double("SharedPickTime", 0.0);
    project.confirmShotColumn_Double("SharedPickTime", 0.0);

    // indexGP points at the shot-level SharedPickTime entry in the trace header dictionary, so
    // each update adds to that header value rather than to the table cell.
    int indexPick = m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");
    int indexGP = m_groupEnsemble.dictionary().getEntryIndex("Shot", "SharedPickTime");
    HashMap_Integer map = project.shotMap();
    Table_Abstract table = project.shotTable();
    int columnStackPick = table.column_indexOfColumn("SharedPickTime");

    // The percentage is read with 50.0, 5.0 and 100.0 passed to extractDouble, then made a
    // fraction: a field showing 50 gives factor 0.5.
    double factor = 0.01 * Tools_Widget.extractDouble(m_textPercentMod, 50.0, 5.0, 100.0);

    for (int n = 0; n<m_groupEnsemble.traceCount(); n++) {
      EnsembleTrace trace = m_groupEnsemble.trace(n);
      int row = map.get(trace.StackTraceID);

      double pick = trace.header().getDouble(indexPick);
      double currentPick = trace.header().getDouble(indexGP);
      // Picks at or beyond ±3000 are skipped and leave that shot unchanged; a worked case is
      // current 12.0, pick 8.0 and factor 0.5, which gives 12.0 + 4.0 = 16.0.
      if ((pick > -3000.0)&&(pick < 3000.0)) {
        pick = currentPick + (pick*factor);
        // Table and database get the same value, so the in-memory project and the stored data
        // agree.
        table.putDouble(row, columnStackPick, pick);
        database().updateSingleRow_Double("Shot", "SharedPickTime", trace.StackTraceID, pick);

      }// if (pick ...)

    }// for n...

   } catch (Exception error) {
     ExceptionMonitor.add(error);
  }//try

  }// handleShotPicksModified

  /**
   * Mirrors handleShotPicksModified step for step, but reads the Receiver-level header entry and
   * writes the receiver map, the receiver table and the Receiver database table.
   */
  @Override
  public void handleReceiverPicksModified() { try {

    if (m_groupEnsemble.traceCount() < 1)
       return;

    RefractionStaticsProject project = RefractionStaticsProject.singleton();
    project.confirmReceiverColumn_Double("SharedPickTime", 0.0);
    project.confirmShotColumn_Double("SharedPickTime", 0.0);

    int indexPick = m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");
    int indexGP = m_groupEnsemble.dictionary().getEntryIndex("Receiver", "SharedPickTime");
    HashMap_Integer map = project.receiverMap();
    Table_Abstract table = project.receiverTable();
    int columnStackPick = table.column_indexOfColumn("SharedPickTime");

    double factor = 0.01 * Tools_Widget.extractDouble(m_textPercentMod, 50.0, 5.0, 100.0);

    for (int n = 0; n<m_groupEnsemble.traceCount(); n++) {
      EnsembleTrace trace = m_groupEnsemble.trace(n);
      int row = map.get(trace.StackTraceID);

      double pick = trace.header().getDouble(indexPick);
      double currentPick = trace.header().getDouble(indexGP);
      if ((pick > -3000.0)&&(pick < 3000.0)) {
        pick = currentPick + (pick*factor);
        table.putDouble(row, columnStackPick, pick);
        database().updateSingleRow_Double("Receiver", "SharedPickTime", trace.StackTraceID, pick);

      }// if (pick ...)

    }// for n...

   } catch (Exception error) {
     ExceptionMonitor.add(error);
  }//try

  }// handleReceiverPicksModified


}// class SolutionsStackWidget_General
