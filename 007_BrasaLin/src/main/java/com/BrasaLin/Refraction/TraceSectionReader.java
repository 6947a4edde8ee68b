/*
 * Reads a trace table section by section into one reused Ensemble, keeping a row position between
 * calls. Call open first: it loads the shot and receiver tables and their indexes from the project
 * and rewinds the position. Each readNextSection loads up to one section of rows starting at the
 * position, has the project prepare the ensemble, and then advances.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

public class TraceSectionReader {
	
	protected TraceTable_Huge traces;
	protected long position = 0;
	protected Table_Abstract shots;
	protected HashMap_Integer shotIndex;
	protected Table_Abstract receivers;
	protected HashMap_Integer receiverIndex;
	
	Ensemble ensemble = new Ensemble();
	
	
	public Table_Abstract getShots() {
		return shots;
	}
	public HashMap_Integer getShotIndex() {
		return shotIndex;
	}
	public Table_Abstract getReceivers() {
		return receivers;
	}
	public HashMap_Integer getReceiverIndex() {
		return receiverIndex;
	}
	
	public TraceSectionReader(TraceTable_Huge traces) {
		this.traces = traces;
	}
	public void open() throws Exception {
		try {
			ensemble = new Ensemble();
			receivers = RefractionProject.getInstance().receiverTable();
			receiverIndex = RefractionProject.getInstance().receiverIndex();
			shots = RefractionProject.getInstance().shotTable();
			shotIndex = RefractionProject.getInstance().shotIndex();
			position = 0;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	public double getPercentDone() {
		// Adding 1 to the denominator keeps an empty table from dividing by zero. For example, 99
		// rows read of 99 gives 100*99/100 = 99.0.
		return 100.0 * position/(1L+traces.rowCount());
	}
	public boolean readNextSection(boolean useShots, boolean useReceivers) throws Exception {
		try {
			if(position >= traces.rowCount())
				return false;
			int traceCountInSection = traces.sectionRowCount();
			// The same Ensemble object is refilled on every read, so whatever getEnsemble returned
			// earlier now holds the new section.
			ensemble.clearTraces(false);
			traces.populateEnsemble(ensemble,position,traceCountInSection);
			RefractionProject.getInstance().prepareEnsemble(ensemble,useShots,useReceivers);
			// Advances by the number of traces actually loaded rather than the section size, so a
			// short final section still ends exactly at rowCount.
			position += ensemble.traceCount();
			return true;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	public Ensemble getEnsemble() {
		return ensemble;
	}
}
