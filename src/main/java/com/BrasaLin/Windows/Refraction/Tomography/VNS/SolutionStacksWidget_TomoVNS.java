/*
 * Stores user-entered stack picks from the shot and receiver stack views of the TomoVNS solution.
 * Each handler walks the traces of the inherited group ensemble and reads the FBP_User header of
 * each one. Each usable pick is written into the project's shot or receiver table row, found
 * through the project's ID-to-row map, and into the matching database table under
 * TomoVNS_StackPickTime. After the loop, the handler asks the project's Tomo_VNS object to save
 * its source or receiver hash. Both handlers stop early when the ensemble is empty or no Tomo_VNS
 * solution exists.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget;

public class SolutionStacksWidget_TomoVNS extends SolutionStacksWidget implements ISaveableFrame
{
    /*****************
     * Tab properties *
     *****************/
    public String TAB_NAME(){ return "com.BrasaLin.Windows.Refraction.Tomography.SolutionStacksWidget_TomoVNS";}
    /**
     * These label and description strings are the same ones Menu_TomoVNS passes when it asks the
     * component manager to show this widget.
     */
    public String TAB_LABEL(){ return "VNS Shot/rec stacks";}
    public String TAB_DESCRIPTION(){ return "VNS residuals picker";}
    public boolean TAB_UNIQUE(){ return true;}


    /**********************
     * Public constructor *
     *********************/
    /**
     * Constructor
     */
    public SolutionStacksWidget_TomoVNS()
    {
        // The base stacks widget is given the TomoVNS solution type; the pick handlers below write
        // only TomoVNS columns.
        super(SolutionType_TomoVNS);
    }




    /***************************************
     * Shot and receiver picks modified
     ***************************************/
    @Override
    public void handleShotPicksModified()
    {
        try
        {
            // An empty ensemble returns before any project lookup, so nothing is written and the
            // hash is not saved.
            if (this.m_groupEnsemble.traceCount() < 1)
                return;

            // alias project data
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            Tomo_VNS tomo = project.getTomo_VNS();
            // Without a TomoVNS solution the picks are stored nowhere, not even in the shot table.
            if(tomo == null) return;

            HashMap_Integers<Tomo_VNS.Element> tomoHash = tomo.SourceHash;


            // The header index is looked up once and reused for every trace in the loop.
            int indexPick = this.m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");

            HashMap_Integer map = project.shotMap();

            // get the shot table
            Table_Abstract table = project.shotTable();
            int columnStackPick = table.column_indexOfColumn("TomoVNS_StackPickTime");


            int row;
            EnsembleTrace trace;
            double pick;

            for (int n = 0; n < this.m_groupEnsemble.traceCount(); n++)
            {
                trace = this.m_groupEnsemble.trace(n);
                // StackTraceID is both the key into the shot map, which gives the table row, and
                // the row key for the database update.
                row = map.get(trace.StackTraceID);

                // A pick counts only if it lies strictly between -3000 and 3000. A NaN header
                // fails both comparisons and is skipped, as is a value of exactly 3000.
                pick = trace.header().getDouble(indexPick);

                // no pick entered?
                if (!(pick > -3000 && pick < 3000))
                    continue;

                // update the shot table
                table.putDouble(row, columnStackPick, pick);

                // update the database
                this.database().updateSingleRow_Double("Shot", "TomoVNS_StackPickTime", trace.StackTraceID, pick);

            }

            // update the shot hashtable
            tomo.saveSourceHash();



        } catch (Exception error)
        {
            // An exception part way through the loop leaves the rows already written in both table
            // and database, while the remaining traces and the hash save are skipped.
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void handleReceiverPicksModified()
    {
        try
        {
            // Mirrors handleShotPicksModified, using the receiver map, receiver table, Receiver
            // database table and receiver hash instead.
            if (this.m_groupEnsemble.traceCount() < 1)
                return;

            // alias project data
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            Tomo_VNS tomo = project.getTomo_VNS();
            if(tomo == null) return;

            HashMap_Integers<Tomo_VNS.Element> tomoHash = tomo.ReceiverHash;


            int indexPick = this.m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");

            HashMap_Integer map = project.receiverMap();

            // get the receiver table
            Table_Abstract table = project.receiverTable();
            int columnStackPick = table.column_indexOfColumn("TomoVNS_StackPickTime");


            int row;
            EnsembleTrace trace;
            double pick;

            for (int n = 0; n < this.m_groupEnsemble.traceCount(); n++)
            {
                trace = this.m_groupEnsemble.trace(n);
                row = map.get(trace.StackTraceID);

                pick = trace.header().getDouble(indexPick);

                // no pick entered?
                if (!(pick > -3000 && pick < 3000))
                    continue;

                // update the receiver table
                table.putDouble(row, columnStackPick, pick);

                // update the database
                this.database().updateSingleRow_Double("Receiver", "TomoVNS_StackPickTime", trace.StackTraceID, pick);

            }

            // update the receiver hashtable
            tomo.saveReceiverHash();

        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
