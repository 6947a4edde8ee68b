/*
 * Computes an elevation static for each trace of an ensemble and applies it as a shift of the
 * trace's first-sample coordinate. The input ensemble is changed in place and passed on as the
 * only output. getAll copies the editor's two sliders and four check boxes into the parameter
 * tree, and work reads every setting back from that tree, so the tree is the state the editor and
 * the processing share. work makes two passes over the traces: the first may correct offsets, drop
 * traces and sum shifts for the mean, and the second applies the mean-corrected shifts and records
 * them in a header column.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Slider changes and check box clicks go through getAll(true), while generic object notifications
 * broadcast Modified directly.
 */
public class EnsembleWorker_ElevationStatics extends EnsembleWorker_Base implements
		GenericObjectListener.Listener, ActionListener, IParameterWidgetListener {

	public EnsembleWorker_ElevationStatics(){
		
		try{
			
			//	Set base class properties
	
			Abbreviation = "ELSTAT";
				
			ShortDescription = "Elevation statics";
			
			WorkerType = "Shift T0";
	
			InteractiveFlowsOkay = true;
			
	    }
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override public String uniqueID(){
		
		return "EnsembleWorker_ElevationStatics";
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	protected Ensemble m_inputEnsemble = null;
	/**
	 * Built lazily by editorWidget. While it is null the sliders and check boxes are null too,
	 * which is why every method that reads them checks this field first.
	 */
	protected LinearLayoutWidget m_mainWidget;
	/**
	 * Holds the datum elevation that work subtracts each enabled shot and receiver elevation from.
	 */
	protected SliderWidget m_editorElevation;
	/**
	 * work divides each elevation difference by this value; the slider's range starts at 1000.
	 */
	protected SliderWidget m_editorVelocity;
	/**
	 * The shot and receiver boxes choose which elevations add to the shift, and the other two
	 * switch mean removal and offset compensation in work.
	 */
	protected JCheckBox m_chkShot;
	protected JCheckBox m_chkRec;
	protected JCheckBox m_chkZeroMean;
	protected JCheckBox m_chkOffsetCompensation;
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is from the IParameterWidgetListener interface
	//////////////////////////////////////////////////////////////////////////

	public void	handleParameterWidgetChanged(Object	sender)	{
		
		try	{
			 
			// Before the editor exists there are no widget values to copy.
			if	(m_mainWidget	==	null) {
				
				return;
				
			}

			getAll(true);
			
		}
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
				
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	Copies the widget values into the parameter tree
	//////////////////////////////////////////////////////////////////////////

	protected	void	getAll(boolean	broadcast)	{
		
		try	{
			
			// Returning here leaves the stored parameters untouched, so work still runs on the
			// last saved values when no editor has been opened.
			if(m_mainWidget ==	null){
				
				return;
				
			}
			
			// These keys are the same ones editorWidget and work read, so renaming one must be
			// done in all three places.
			double v = m_editorVelocity.getDoubleValue();
			m_parameterTree.double_put("Velocity", v);

			double z = m_editorElevation.getDoubleValue();
			m_parameterTree.double_put("Elevation", z);
			
			m_parameterTree.bool_put("ZeroMean", m_chkZeroMean.isSelected());
			m_parameterTree.bool_put("Shot", m_chkShot.isSelected());
			m_parameterTree.bool_put("Rec", m_chkRec.isSelected());
			m_parameterTree.bool_put("OffsetComp", m_chkOffsetCompensation.isSelected());

			// getParametersFromWidget and work pass false, so reading parameters does not itself
			// send a Modified notification; only user edits pass true.
			if(broadcast){
				
				broadcast(this, "Modified");
				
			}
			
		}
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is from the	GenericObjectListener.Listener interface
	//////////////////////////////////////////////////////////////////////////
	
	public void	handleGenericObjectListener(Object	sender,	Object	data){
		
		try	{
			
			// The singleton's return value is discarded, and Modified is broadcast whether or not
			// the editor exists.
			RefractionStaticsProject.singleton();
			
			broadcast(this, "Modified");

		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try	{
			
			// All four check boxes share this listener, so a click recopies every value rather
			// than only the one that changed.
			getAll(true);
			
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}		
		
	}

	//////////////////////////////////////////////////////////////////////////
	//	Copies the widget values into the parameter tree without broadcasting
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	void getParametersFromWidget(){
		
		try	{
			
			if(m_mainWidget ==	null){
				
				return;
				
			}
			
			getAll(false);
			
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	boolean hasEditorWidget(){
		
		return true;
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	Returns the widget that	the user	can access.
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	JComponent editorWidget()	throws	Exception {
		

		try	{
			
			// The editor is built once, and later calls return the same component.
			if	(m_mainWidget	==	null)	{
					
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// The defaults of 2000 and 5000 match the ones work uses, so an untouched editor
				// shows the values that would be applied.
				double z = m_parameterTree.double_get("Elevation", 2000d);
				double v = m_parameterTree.double_get("Velocity", 5000d);

				// Elevation can be set from -1000 to 20000 and velocity from 1000 to 20000.
				m_editorElevation = new SliderWidget(this, null, "Elevation", 0, z, -1000.0d, 20000.0d);
				m_editorVelocity = new SliderWidget(this, null, "Velocity",	0,	v,	1000.0d,	20000.0d);
				
				m_editorElevation.setRangeLocked(false);
				m_editorVelocity.setRangeLocked(false);
				
				m_mainWidget.addComponent(m_editorElevation, 0);
				m_mainWidget.addComponent(m_editorVelocity, 0);

				m_chkZeroMean = new JCheckBox("Make shifts zero-mean");
				m_chkRec = new JCheckBox("Apply to receivers");
				m_chkShot = new JCheckBox("Apply to shots");
				m_chkOffsetCompensation = new JCheckBox("Offset compensation");
				
				m_chkZeroMean.addActionListener(this);
				m_chkRec.addActionListener(this);
				m_chkShot.addActionListener(this);
				m_chkOffsetCompensation.addActionListener(this);

				// These defaults match work: shot and receiver on, mean removal on, offset
				// compensation off.
				boolean zeroMean = m_parameterTree.bool_get("ZeroMean", true);
				boolean applyShot = m_parameterTree.bool_get("Shot", true);
				boolean applyRec = m_parameterTree.bool_get("Rec", true);
				boolean offComp = m_parameterTree.bool_get("OffsetComp", false);

				// setSelected on a Swing check box does not fire an ActionEvent, so loading the
				// stored states here does not trigger getAll or a broadcast.
				m_chkZeroMean.setSelected(zeroMean);
				m_chkShot.setSelected(applyShot);
				m_chkRec.setSelected(applyRec);
				m_chkOffsetCompensation.setSelected(offComp);
				
				m_mainWidget.addComponent(m_chkShot, 0);
				m_mainWidget.addComponent(m_chkRec, 0);
				m_mainWidget.addComponent(m_chkZeroMean, 0);
				m_mainWidget.addComponent(m_chkOffsetCompensation, 0);
				
				m_mainWidget.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
					
			}
			
			return	m_mainWidget;
			
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
			// The exception is logged and then rethrown, so the caller learns that no editor could
			// be built.
			throw	A;
			
		}
		
	}

	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	
	public void	reloadEditorWidgetFromParams(){
		

	}
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is called to actually do the work of the worker
	//////////////////////////////////////////////////////////////////////////
	
	protected	void work(Ensemble input)	throws	Exception {
		
		try	{
			
			// Pulls the current widget values into the tree first, so a run uses what the editor
			// shows even without a preceding change event.
			getAll(false);
			
			// Stored before any processing, so output(0) returns this ensemble even if a later
			// step throws.
			m_inputEnsemble = input;
			
			//************************************************************
			
			double datum = m_parameterTree.double_get("Elevation", 2000d);
			
			double vel = m_parameterTree.double_get("Velocity", 5000d);
			
			boolean zeroMean = m_parameterTree.bool_get("ZeroMean", true);
			
			boolean applyShot = m_parameterTree.bool_get("Shot", true);
			boolean applyRec = m_parameterTree.bool_get("Rec", true);
			
			
			boolean offComp = m_parameterTree.bool_get("OffsetComp", false);
			
			// -9999 marks a missing elevation column, and the >= 0 tests below then skip that side
			// so it adds no shift.
			int indexShotZ = -9999;
			
			int indexRecZ = -9999;

			if(m_inputEnsemble.dictionary().containsEntry("Shot", "Elevation")){
				
				indexShotZ = m_inputEnsemble.dictionary().getEntryIndex("Shot", "Elevation"); 
				
			}
			
			if(m_inputEnsemble.dictionary().containsEntry("Receiver", "Elevation")){
				
				indexRecZ = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "Elevation"); 
				
			}
			
			int indexOffset = m_inputEnsemble.dictionary().getEntryIndex("Trace", "Offset"); 

			double average = 0f;
			
			// Tiny start value keeps the mean finite when no trace is counted
			double count = 0.000000000000000000000000000000000000000001d;
			
			double shiftSum = 0f;
			
			// Runs from the last trace down, so removeTrace(k) only renumbers traces already
			// visited.
			for(	int k = m_inputEnsemble.traceCount() -1; k >= 0; k--){
				
				EnsembleTrace trace = m_inputEnsemble.trace(k);
				
				//*****************************************************
				
				double shift = 0.0;
				
				// Signed sum of elevation minus datum over the enabled sides, used only for offset
				// compensation; its sign is opposite to the time shift. Example: datum 2000,
				// receiver 2200 and shot 2150 give 200 + 150 = 350.
				double totalShiftDistance = 0.0;
				
				if(applyRec && (indexRecZ >= 0)){
					
					double elevation = trace.header().getDouble(indexRecZ);

					// Example: datum 2000, elevation 1500 and velocity 5000 give 1000*500/5000 =
					// 100, while a station above the datum gives a negative shift.
					shift += 1000.0*(datum - elevation)/vel;
				
					totalShiftDistance += elevation - datum;
					
				}
				
				if(applyShot && (indexShotZ >= 0)){
					
					double elevation = trace.header().getDouble(indexShotZ);

					shift += 1000.0*(datum - elevation)/vel;
				
					totalShiftDistance += elevation - datum;
					
				}
				
				double offset = trace.header().getDouble(indexOffset);

				if(offComp){
					
					// The header is rewritten from the original value held in offset, so the
					// removal test below still compares the unreduced offset.
					trace.header().putDouble(indexOffset, offset - totalShiftDistance);
				
				}
				
				// Example: offset 300 with a total distance of 350 removes the trace, while offset
				// 400 keeps it with its header offset set to 50. Removed traces are left out of
				// the mean.
				if(offComp && (offset <= totalShiftDistance)){
					
					m_inputEnsemble.removeTrace(k);
			
				}
				
				else{
					
					shiftSum += shift;
					
					// Only kept traces are counted, so the mean covers just the traces that
					// survive.
					count = count + 1.0f;
					
				}
				
				//*****************************************************
				
			}
			
			if(zeroMean){
			
				// Example: kept shifts of 100 and 60 give an average of 80, and the applied shifts
				// become 20 and -20.
				average = shiftSum/count;
				
			}
			
			else{
				
				average = 0.0f;
				
			}
			
			// Index of the header column that receives each trace's final shift.
			int index = m_inputEnsemble.dictionary().addEntry("Trace", "ElevStatic", DataType.Double);
			
			// This second pass covers only the remaining traces. Shifts are recomputed from the
			// same elevations because the first pass did not keep them per trace.
			for(	int k = 0; k < m_inputEnsemble.traceCount(); k++){
				
				EnsembleTrace trace = m_inputEnsemble.trace(k);
				
				//*****************************************************
				
				double shift = 0.0;
								
				if(applyRec && (indexRecZ >= 0)){
					
					double elevation = trace.header().getDouble(indexRecZ);

					shift += 1000.0*(datum - elevation)/vel;
				
				}
				
				if(applyShot && (indexShotZ >= 0)){
					
					double elevation = trace.header().getDouble(indexShotZ);

					shift += 1000.0*(datum - elevation)/vel;
				
				}

				//*****************************************************
				
				shift -= average;
				
			    // The mean-corrected shift is added to the first-sample coordinate as a float and
			    // stored in the header as a double.
			    trace.data().addShiftToFirstSampleCoord((float)(shift));
				
				trace.header().putDouble(index, shift);

			}
			
		}			

		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
			// Failures are reported through Success and Reason instead of propagating, and traces
			// changed before the failure keep their changes.
			Success	= false;
			
			Reason = A.getMessage();
			
		}
	
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	int outputCount(){
		
		// There is exactly one output, the processed input ensemble.
		return 1;
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	boolean outputValid(int	i) throws	Exception {
		
		if(i == 0){
			
			// True once work has stored an ensemble.
			return m_inputEnsemble !=	null;
			
		}
		
		return false;
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	String outputName(int	i) throws	Exception {
		
		if(i == 0){
			
			return "Default";
			
		}
		
		// Any index other than 0 is named ERROR and has no ensemble.
		return "ERROR";
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	Ensemble output(int	i) throws	Exception {

		if(i	==	0){
			
			return m_inputEnsemble;
			
		}
		
		return	null;
		
	}

}
