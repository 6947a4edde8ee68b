/*
 * Stacks window for the 3D Eikonal tomography solution that writes user first-break picks back to
 * the project. It reuses SolutionStacksWidget and overrides the shot and receiver pick handlers,
 * which share the same steps. Each handler reads the FBP_User header of every trace in
 * m_groupEnsemble and maps the trace's StackTraceID to a row in the shot or receiver table. It
 * stores in-range picks in the Tomo3D_StackPickTime column, both in memory and in the database,
 * and then has the tomography object save its source or receiver hash.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget;

public class SolutionStacksWidget_Tomo3D extends SolutionStacksWidget implements ISaveableFrame
{
	/**
	 * The full class name serves as the tab key, which is the name Menu_Tomography passes to
	 * showComponent.
	 */
	@Override public String  TAB_NAME()     {return "com.BrasaLin.Windows.Refraction.Tomography.SolutionStacksWidget_Tomo3D";}
	@Override public String  TAB_LABEL()    {return "Tomo Shot/rec stacks";}
	@Override public String  TAB_DESCRIPTION()     {return "Tomo residuals picker";}
	@Override public boolean TAB_UNIQUE()   {return true;}

	//--------------------------------------
	@Override
	public void handleShotPicksModified()
	{
		try
		{
			// With an empty ensemble nothing is written and the source hash is not saved.
			if(m_groupEnsemble.traceCount() < 1)
				return;

			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			TomoEikonal3D tomo = project.getEikonal3D();
			// If the project holds no 3D Eikonal solution, no picks are written either.
			if(tomo == null)
				return;
			HashMap_Integers<TomoEikonal3D.Element> tomoHash = tomo.SourceHash;

			// The header index is looked up once, before the loop, and reused for every trace.
			int indexPick = m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");

			HashMap_Integer map = project.shotMap();
			Table_Abstract table = project.shotTable();
			int columnStackPick = table.column_indexOfColumn("Tomo3D_StackPickTime");

			for(int n = 0; n < m_groupEnsemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_groupEnsemble.trace(n);
				// StackTraceID gives the in-memory table row through the shot map, and the same ID
				// keys the database row update below.
				int row = map.get(trace.StackTraceID);
				double pick = trace.header().getDouble(indexPick);

				// Only picks strictly between -3000 and 3000 are stored. A pick of exactly 3000.0
				// is skipped, and that row keeps its previous value in both the table and the
				// database.
				if((pick > -3000.0) && (pick < 3000.0))
				{
					// The table is written before the database, so if the database update throws,
					// this row is already changed in memory, the catch ends the loop and the hash
					// is not saved.
					table.putDouble(row, columnStackPick, pick);
					database().updateSingleRow_Double("Shot", "Tomo3D_StackPickTime", trace.StackTraceID, pick);
				}
			}

			// The hash is saved even when no pick passed the range test.
			tomo.saveSourceHash();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//--------------------------------------
	@Override
	public void handleReceiverPicksModified()
	{
		try
		{
			if(m_groupEnsemble.traceCount() < 1)
				return;

			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			TomoEikonal3D tomo = project.getEikonal3D();
			if(tomo == null)
				return;
			// Same steps as the shot handler, but using the receiver map, the receiver table, the
			// "Receiver" database table and saveReceiverHash.
			HashMap_Integers<TomoEikonal3D.Element> tomoHash = tomo.ReceiverHash;

			int indexPick = m_groupEnsemble.dictionary().getEntryIndex("Trace", "FBP_User");

			HashMap_Integer map = project.receiverMap();
			Table_Abstract table = project.receiverTable();
			int columnStackPick = table.column_indexOfColumn("Tomo3D_StackPickTime");

			for(int n = 0; n < m_groupEnsemble.traceCount(); n++)
			{
				EnsembleTrace trace = m_groupEnsemble.trace(n);
				int row = map.get(trace.StackTraceID);
				double pick = trace.header().getDouble(indexPick);

				if((pick > -3000.0) && (pick < 3000.0))
				{
					table.putDouble(row, columnStackPick, pick);
					database().updateSingleRow_Double("Receiver", "Tomo3D_StackPickTime", trace.StackTraceID, pick);
				}
			}

			tomo.saveReceiverHash();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	//--------------------------------------------------------------
	public SolutionStacksWidget_Tomo3D()
	{
		super(SolutionType_Tomo3D);
	}
}
