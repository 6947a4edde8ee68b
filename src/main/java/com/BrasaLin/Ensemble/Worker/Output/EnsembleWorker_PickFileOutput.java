/*
 * Writes one trace-header value per line to an ASCII file for each ensemble and passes the
 * ensemble through unchanged. The target file is named after SharedData.Extra "FileName" plus "_"
 * and the column name. While consecutive ensembles report the same file name (case-insensitive),
 * their lines go to one open writer. When the name changes, the old writer is closed and a fresh
 * file is created. The column comes from the "ColumnName" parameter set by setColumnName.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

public class EnsembleWorker_PickFileOutput extends EnsembleWorker_Base {

	// Members
	protected Ensemble m_inputEnsemble = null;
	/**
	 * Holds the input file name the open writer belongs to; it starts empty, so the first ensemble
	 * with a non-empty file name opens a writer.
	 */
	protected String m_currentParentFileName="";
	protected String m_currentPickFileName="";
	/**
	 * Stays open across work calls and is closed only when the input file name changes.
	 */
	protected PrintWriter m_printWriter;

	public EnsembleWorker_PickFileOutput(){
		try{
			Abbreviation="PFO";
			ShortDescription="Write picks to ASCII file";		
			WorkerType="Output";
			RequiresRefractionStaticsProject=true;
			InteractiveFlowsOkay=false;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return "EnsembleWorker_PickFileOutput";
	}
	
    public void setColumnName(String columnName){
        try{
            m_parameterTree.string_put("ColumnName", columnName);
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }

	@Override
	public void getParametersFromWidget() {
	
	}

	@Override
	public boolean hasEditorWidget() {
		return false;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		return null;
	}

	@Override
	protected void work(Ensemble ee) throws Exception {
		try {
			m_inputEnsemble = ee;

			String name = m_parameterTree.string_get("ColumnName", "");

			// If the "Trace" dictionary lacks the column, nothing is written, but the ensemble is
			// already stored for output.
			if (!m_inputEnsemble.dictionary().containsEntry("Trace", name)) return;

			if(!SharedData.Extra.containsKey("FileName")) return;

			String inName = (String) SharedData.Extra.get("FileName");

			// Comparison ignores case. For example, inName "shot.dat" with column "FB" writes to
			// "shot.dat_FB".
			if (!inName.equalsIgnoreCase(m_currentParentFileName)) {
				if(m_printWriter != null) {
					m_printWriter.close();
				}
				
				m_currentParentFileName = inName;

				m_currentPickFileName = inName + '_' + name;

				// Deleting an existing file first means picks from an earlier run do not stay in
				// it.
				if (Tools_FileSystem.exists_file(m_currentPickFileName)) {
					Tools_FileSystem.deleteFile(m_currentPickFileName);
				}

				FileWriter fw = new FileWriter(m_currentPickFileName);
				m_printWriter = new PrintWriter(new BufferedWriter(fw));
			}

			// nDu is the column's slot in each trace header. Int and Short columns print as
			// integers (12), any other type as a double (12.0).
			int nDu = m_inputEnsemble.dictionary().getEntryIndex("Trace", name);
			DataType type = m_inputEnsemble.dictionary().getPreferredType("Trace", name);

			for (int k = 0; k < m_inputEnsemble.traceCount(); k++) {
				EnsembleTrace et = m_inputEnsemble.trace(k);
				if(type ==  DataType.Int || type == DataType.Short) {
					int v = et.header().getInt(nDu);
					m_printWriter.println(v);
				} else {
					double v = et.header().getDouble(nDu);
					m_printWriter.println(v);
				}
			}
			// Flushing after each ensemble keeps the file contents current even though the writer
			// stays open between calls.
			m_printWriter.flush();
		} catch (Exception e){
			ExceptionMonitor.add(e);
			Success = false;
			Reason = e.getMessage();
		}
	}

	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int outputIndex) throws Exception {
		if(outputIndex==0){
			return(m_inputEnsemble!=null);
		}
		return false;
	}

	@Override
	public String outputName(int outputIndex) throws Exception {
		if(outputIndex==0) return "Default";
		return "ERROR";
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {
		if(outputIndex==0) return m_inputEnsemble;
		return null;
	}

	@Override
	public void reloadEditorWidgetFromParams() {
		
	}

}
