/*
 * Shifts each trace's first-sample coordinate by the negated shot and receiver SharedPickTime
 * header values, changing the input ensemble in place and passing it on as the single output. The
 * worker takes no parameters: the editor is an empty layout, and the listener methods do no more
 * than broadcast Modified. When either SharedPickTime entry is missing from the ensemble's
 * dictionary, work returns without touching any trace.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class EnsembleWorker_GeneralShtRecStackPick extends EnsembleWorker_Base implements
		GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {

	public EnsembleWorker_GeneralShtRecStackPick(){
		
		try{
			
			//	Set base class properties
	
			Abbreviation = "Apply general Shot/Receiver stack pick times";
				
			ShortDescription = "Apply general Shot/Receiver stack pick times";
			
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
		
		return "EnsembleWorker_GeneralShtRecStackPick";
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	protected Ensemble m_inputEnsemble = null;
	/**
	 * Holds only the empty layout built by editorWidget; getParametersFromWidget checks it but has
	 * nothing to read from it.
	 */
	protected LinearLayoutWidget m_mainWidget;
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is from the IParameterWidgetListener interface
	//////////////////////////////////////////////////////////////////////////

	public void	handleParameterWidgetChanged(Object	sender)	{
		
		try	{
			
			// getParametersFromWidget has no widget values to copy, so in effect this only
			// broadcasts Modified.
			getParametersFromWidget();
			
			broadcast(this, "Modified");

		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}

		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is from the Messenger.Listener interface
	//////////////////////////////////////////////////////////////////////////
	
	public	void handleMessenger(Messenger.Message message, Object sender, Object data){
		

	}

	//////////////////////////////////////////////////////////////////////////
	//	This function is from the	GenericObjectListener.Listener interface
	//////////////////////////////////////////////////////////////////////////
	
	public void	handleGenericObjectListener(Object	sender,	Object	data){
		
		try	{
			
			getParametersFromWidget();

			broadcast(this, "Modified");
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try	{
			
			// Broadcasts without reading any value, because there are no settings to store.
			broadcast(this, "Modified");

		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}		
		
	}

	//////////////////////////////////////////////////////////////////////////
	//	The widget holds no parameters, so there is nothing to read
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	void getParametersFromWidget(){
		
		try	{
			
			if(m_mainWidget ==	null){
				
				return;
				
			}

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
			
			if	(m_mainWidget	==	null)	{
					
				// Built once, it holds only a stretch since there are no settings to edit.
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
				m_mainWidget.addStretch(10);
					
			}
			
			return	m_mainWidget;
			
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
			throw	A;
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	This worker does not need the trace table columns
	//////////////////////////////////////////////////////////////////////////
	
	public boolean requiresTraceTableColumns(){
		
		return false;
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is called to actually do the work of the worker
	//////////////////////////////////////////////////////////////////////////
	
	protected	void work(Ensemble input)	throws	Exception {
		
		try	{
			
			// Stored before the header checks, so output(0) returns the ensemble unchanged when
			// either pick entry is missing.
			m_inputEnsemble = input;
			
			// Both the shot and receiver entries must exist; with only one of them nothing is
			// shifted at all.
			if(!m_inputEnsemble.dictionary().containsEntry("Shot", "SharedPickTime")){
				
				return;
				
			}
			
			if(!m_inputEnsemble.dictionary().containsEntry("Receiver", "SharedPickTime")){
				
				return;
				
			}
			
			int indexShot = m_inputEnsemble.dictionary().getEntryIndex("Shot", "SharedPickTime");
			
			int indexRec = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "SharedPickTime");

			for(int n = 0; n < input.traceCount(); n++){
				
				EnsembleTrace trace = input.trace(n);
				
				// Header values are read as floats, and the shift is worked out in float
				// arithmetic.
				float shiftShot = trace.header().getFloat(indexShot);
				
				float shiftRec = trace.header().getFloat(indexRec);
								
				// Accepted picks are subtracted, so each trace moves by minus their sum. Example:
				// receiver 12.5 and shot -3 give -9.5, and with receiver 2500 only the shot
				// counts, giving 3.
				float shift = 0;
				
				// Pick times of 2000 or more in magnitude are ignored
				if(Math.abs(shiftRec) < 2000){
				
					shift -= shiftRec;

				}
				
				if(Math.abs(shiftShot) < 2000){
				
					shift -= shiftShot;
				
				}
				
				// Traces without data are skipped, although their headers were still read above.
				if(trace.hasData()){
				
					FloatArrayWrapper data = trace.data();
					
					data.addShiftToFirstSampleCoord(shift);
				
				}
				
			}
			
		}

		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
			// Errors are turned into Success false, with the exception message as Reason.
			Success	= false;
			
			Reason = A.getMessage();
			
		}
	
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	int outputCount(){
		
		// There is one output, the same ensemble that came in.
		return 1;
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	boolean outputValid(int	i) throws	Exception {
		
		if(i == 0){
			
			// True once work has run, even if it returned early.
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

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public void	reloadEditorWidgetFromParams(){
		

	}

}
