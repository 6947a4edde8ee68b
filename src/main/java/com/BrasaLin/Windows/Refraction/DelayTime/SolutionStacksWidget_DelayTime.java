/*
 * Feeds user pick edits from the delay-time shot/receiver stack widget back into the solution as
 * delay-time updates. Each handler reads the per-trace pick and current delay time from the group
 * ensemble's headers. It nudges the delay time by a user-set fraction of the pick and writes the
 * result to both the project's in-memory table and the database.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;

public class SolutionStacksWidget_DelayTime extends SolutionStacksWidget implements ISaveableFrame {

	
	@Override
	public String TAB_NAME() {
		// Returns the fully qualified class name, so each tab type gets a distinct key.
		return "com.BrasaLin.Windows.Refraction.DelayTime.SolutionStacksWidget_DelayTime";
	}

	@Override
	public String TAB_LABEL() {
		return "DT Shot/rec stacks";
	}

	@Override
	public String TAB_DESCRIPTION() {
		return "Delay time picker";
	}

	@Override
	public boolean TAB_UNIQUE() {
		return true;
	}
	
	/**Refraction statics solution widget*/
	public SolutionStacksWidget_DelayTime() {
		// Hands the delay-time solution type to the base stacks widget, which owns the ensemble,
		// branch and percent field used below.
		super(SolutionType_DelayTime);
	}
	
	@Override
	public void handleShotPicksModified() {
		try {
			// An empty group ensemble means there is nothing to apply; this also returns before
			// any header index is looked up.
			if (this.m_groupEnsemble.traceCount()<1) return;
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
			// The column name depends on the current stack branch, so the same header delay time
			// is written to a branch-specific column in both table and database.
			String colNameDT = Pecos.getColNameDT(this.m_stackBranch);
			int indexShot = this.m_groupEnsemble.dictionary().getEntryIndex("Shot","ID");
			int indexPick = this.m_groupEnsemble.dictionary().getEntryIndex("Trace","FBP_User");
			int indexDT   = this.m_groupEnsemble.dictionary().getEntryIndex("Shot","DelayTime");
			HashMap_Integer map = project.shotMap();
			Table_Abstract table = project.shotTable();
			
			// The percentage from the text field becomes a fraction. For example, 50 gives 0.5,
			// and 50.0, 10.0 and 100.0 are passed as the further arguments to extractDouble.
			double frac = 0.01 * Tools_Widget.extractDouble(this.m_textPercentMod, 50.0, 10.0, 100.0);
			int colDT = table.column_indexOfColumn(colNameDT);
			for (int n=0; n<this.m_groupEnsemble.traceCount(); n++) {
				EnsembleTrace trace = this.m_groupEnsemble.trace(n);
				// Each stack trace is keyed by its StackTraceID, which maps to the shot table row
				// and also serves as the database row key.
				int row = map.get(trace.StackTraceID);
				double shift = trace.header().getDouble(indexPick);           // Pick is already in milleseconds
				double currentDT = trace.header().getDouble(indexDT);
				// Picks of 300 or more in magnitude are skipped entirely, leaving that shot's
				// delay time unchanged.
				if ((shift > -300) && (shift < 300)) {                        // Prevent really egregious mispick...
					// Worked case: frac 0.5, current 12, pick 8 gives 16. A pick of -40 gives -8,
					// which the next line raises to 0, so delay times never go negative.
					double newDT = currentDT + frac * shift;
					newDT = Math.max(newDT, 0.0);
					// The table is written before the database. Because the try encloses the whole
					// loop, an exception on one trace leaves earlier traces updated in both places
					// and later ones untouched.
					table.putDouble(row, colDT, newDT);
					
					// Update single column in database
					database().updateSingleRow_Double("Shot", colNameDT, trace.StackTraceID, newDT);
				}
			}
		} catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	@Override
	public void handleReceiverPicksModified() {
		try {
			// Same flow as the shot handler, but it uses the receiver map, the receiver table and
			// the Receiver header entries.
			if (this.m_groupEnsemble.traceCount()<1) return;
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			
			String colNameDT = Pecos.getColNameDT(this.m_stackBranch);
			int indexReceiver = this.m_groupEnsemble.dictionary().getEntryIndex("Receiver","ID");
			int indexPick = this.m_groupEnsemble.dictionary().getEntryIndex("Trace","FBP_User");
			int indexDT   = this.m_groupEnsemble.dictionary().getEntryIndex("Receiver","DelayTime");
			double frac = 0.01 * Tools_Widget.extractDouble(this.m_textPercentMod, 50.0, 10.0, 100.0);
			HashMap_Integer map = project.receiverMap();
			Table_Abstract table = project.receiverTable();
			
			int colDT = table.column_indexOfColumn(colNameDT);
			for (int n=0; n<this.m_groupEnsemble.traceCount(); n++) {
				EnsembleTrace trace = this.m_groupEnsemble.trace(n);
				int row = map.get(trace.StackTraceID);
				double shift = trace.header().getDouble(indexPick);           // Pick is already in milleseconds
				double currentDT = trace.header().getDouble(indexDT);
				// The same ±300 bound and zero floor apply here as for shots.
				if ((shift > -300) && (shift < 300)) {                        // Prevent really egregious mispick...
					double newDT = currentDT + frac * shift;                  // Update using percentage times the shift
					newDT = Math.max(newDT, 0.0);
					
					// Direct update current datatable
					table.putDouble(row, colDT, newDT);
					
					// Update single column in database
					database().updateSingleRow_Double("Receiver", colNameDT, trace.StackTraceID, newDT);
				}
			}

		} catch (Exception error) {ExceptionMonitor.add(error);}
	}
	
	

}
