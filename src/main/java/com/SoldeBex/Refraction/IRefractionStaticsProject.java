/*
 * Declares what a refraction statics project exposes: moveout trend data, shot, receiver and trace
 * tables, a unit flag, branch assignments, shot ensembles and project paths.
 */
package com.SoldeBex.Refraction;

import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;

import java.util.ArrayList;

public interface IRefractionStaticsProject {
	public IMoveoutTrendData getMoveoutTrendData();
	public String projectPath();
	public Table_Abstract getShotTable();
	public Table_Abstract getRecTable();
	public ITraceTable getTraceTable();
	/**
	 * The unit flag corresponds to the velocityInFeet argument of IMoveoutTrendData.getTime.
	 */
	public boolean units_feet();
	public ArrayList<BranchAssignmentLocation> getBranchAssignment();
	/**
	 * The size is passed separately from the indexes array, so the array's length and the count
	 * used may differ.
	 */
	public void ensemble_Indices(Ensemble seismicData, long[] indexes, int size, boolean useIteratorHeaders);
	public ResetableIterator<Ensemble> getShotEnsembleIterator(boolean useIteratorHeaders, EnsembleWorker_Sequence sequence, String mainWorker);
	public String getProjectSubDirectory(String name);
	public ArrayList<String> getListOfGeomDBColumnNames(String tableName);
}
