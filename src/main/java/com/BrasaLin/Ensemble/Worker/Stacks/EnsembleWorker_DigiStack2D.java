/*
 * Edits the parameters for a DigiStack2D pass and runs it on the incoming ensemble, which is then
 * passed on as the single "Default" output. The editor shows CorrelationWindow, MaxShift and
 * Radius from the parameter tree. Any return in a field, item change or parameter widget change
 * runs getAll, which limits the values, stores them and always broadcasts "Modified". work reads
 * the same keys plus PercentOriginal, caps the shift at half the correlation window, and calls
 * compute then synthesize on one DigiStack2D kept across calls.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.DigiStack2D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

// ENSEMBLE WORKER DIGI STACK 2D
public class EnsembleWorker_DigiStack2D extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener 
{
	// CONSTRUCTOR
	public EnsembleWorker_DigiStack2D() 
	{
		// If setting a descriptor throws, the error is logged and construction still finishes.
		try
		{
			Abbreviation = "DIGISTACK2D";
			ShortDescription = "Digistack 2D";
			WorkerType = "First break picking";
			InteractiveFlowsOkay = true;
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	public String uniqueID() { return "EnsembleWorker_DigiStack2D"; }

	// HANDLE PARAMETER WIDGET CHANGED
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			// getAll always broadcasts, so every parameter widget change sends a "Modified"
			// notice.
			getAll();
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	// GET PARAMETERS FROM WIDGET
	public void getParametersFromWidget()
	{
		try
		{
			// Before editorWidget has run the text fields are null, so there is nothing to read.
			if(m_mainWidget == null) return;			
			getAll();		
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}			
	// HAS EDITOR WIDGET
	public boolean hasEditorWidget() { return true; }
	
	// EDITOR WIDGET
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(m_mainWidget == null)
			{
				RefractionStaticsProject project = RefractionStaticsProject.singleton();
				project.valid();
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// GET PARAMS
				int radius = m_parameterTree.int_get("Radius", 2);
				double corr = m_parameterTree.double_get("CorrelationWindow", 48.0);
				double shift = m_parameterTree.double_get("MaxShift", 16.0);
				
				// BUILD WIDGETS
				m_corrWindowText = new JTextField(Double.toString(corr));
				m_maxShiftText = new JTextField(Double.toString(shift));
				m_traceRadiusText = new JTextField(Integer.toString(radius));
				
				// LISTENERS
				m_corrWindowText.addActionListener(this);
				m_maxShiftText.addActionListener(this);
				m_traceRadiusText.addActionListener(this);
				
				// BUILD LAYOUT
				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);
				int row = 0;
				// The row counter places correlation window, maximum shift and trace radius in
				// rows 0, 1 and 2.
				grid.addSimple(row++, new JLabel("Correlation window(ms)"), m_corrWindowText);
				grid.addSimple(row++, new JLabel("Maximum shift(ms)"), m_maxShiftText);
				grid.addSimple(row++, new JLabel("Trace radius"), m_traceRadiusText);
				m_mainWidget.addStretch(10);
				
				// SHRINK FONT
				Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
			}
			return m_mainWidget;
		}
		catch(Exception error){ ExceptionMonitor.add(error); throw error; }
	}
	// Widget only members
	protected LinearLayoutWidget m_mainWidget;
		protected JTextField m_corrWindowText;
		protected JTextField m_maxShiftText;
		protected JTextField m_traceRadiusText;
	
	// GET ALL
	protected void getAll()
	{
		try
		{
			// Each value is parsed with a fallback and limits: radius 1 within 1..10, window 100.0
			// within 32..500, shift 8.0 within 4..64.
			int radius = Tools_Widget.extractInteger(m_traceRadiusText, 1, 1, 10);
			m_parameterTree.int_put("Radius", radius);
			double window = Tools_Widget.extractDouble(m_corrWindowText, 100.0, 32.0, 500.0);
			m_parameterTree.double_put("CorrelationWindow", window);
			double shift = Tools_Widget.extractDouble(m_maxShiftText, 8.0, 4.0, 64.0);
			m_parameterTree.double_put("MaxShift", shift);
			
			// Unlike a broadcast flag, this runs on every call, including the pull made by
			// getParametersFromWidget.
			broadcast(this, "Modified");
		}
		catch(Exception error){ ExceptionMonitor.add(error); }		
	}
	
	public String getColumnName()
	{
		try
		{
			// The stored Name gets the prefix FBP_, for example Pass1 becomes FBP_Pass1. On error,
			// an empty string is returned.
			return "FBP_" + m_parameterTree.string_get("Name", "");			
		}
		catch(Exception error){ ExceptionMonitor.add(error); return("");}
	}
		
	// ITEM STATE CHANGED
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			getAll();	
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	// ACTION PERFORMED
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll();	
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	// INPUT/OUTPUT
	protected DigiStack2D m_digiStack2D = new DigiStack2D();
	/**
	 * Set at the start of work and returned as output 0; it stays null until work first runs.
	 */
	protected Ensemble m_inputEnsemble = null;
	protected float[] m_tempArray = null;
	
	// WORK
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// ASSIGN ENSEMBLE ONTO MEMBER
			m_inputEnsemble = ensemble;
			
			int 	radius		= m_parameterTree.int_get("Radius", 2); 
			double 	corr		= m_parameterTree.double_get("CorrelationWindow", 48.0);
			double 	shift		= m_parameterTree.double_get("MaxShift", 16.0);	
			// PercentOriginal has no editor field, so unless set elsewhere it stays 0.0.
			double 	percentOriginal	 = m_parameterTree.double_get("PercentOriginal", 0.0);
			
			// Caps the shift at half the correlation window. With a 48 ms window, a shift of 30
			// becomes 24, while the default 16 is kept.
			shift = Math.min(shift, corr / 2.0);
			// compute must come first: synthesize gets no ensemble and works from what compute
			// stored in m_digiStack2D.
			m_digiStack2D.compute(ensemble, radius, (float)corr, (float)shift);
			m_digiStack2D.synthesize(percentOriginal);			
		}
		catch(Exception error)
		{ 
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}
	
	// GET OUTPUT LIST SIZE
	public int outputCount()
	{
		return 1;
	}
	
	// OUTPUT VALID AT INDEX
	public boolean outputValid(int outputIndex) throws Exception
	{
		 // True once work has run, whether or not it succeeded.
		 if(outputIndex == 0) return(m_inputEnsemble != null);
		 return false;
	}
	
	// OUTPUT NAME AT INDEX
	public String outputName(int outputIndex) throws Exception
	{
		 if(outputIndex == 0) return "Default";
		 return "ERROR";
	}
	
	// GET OUTPUT ENSEMBLE AT INDEX
	public Ensemble output(int outputIndex) throws Exception
	{
		if(outputIndex == 0) return m_inputEnsemble;
		return null;
	}

	// RELOAD EDITOR WIDGET FROM PARAMS
	public void reloadEditorWidgetFromParams() { }
}
