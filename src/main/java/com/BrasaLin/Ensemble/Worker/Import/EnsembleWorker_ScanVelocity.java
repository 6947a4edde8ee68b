/*
 * Generates a stream of single-trace ensembles, one per inline/crossline position of the
 * refraction statics project. Each trace holds the velocity function taken from the project's
 * first velocity version at that position. The first hasMoreEnsembles call finds the grid extents
 * from the project's trace table, reads the sample count and interval from the parameter tree, and
 * sets up interpolation. Later calls move inline fastest, then crossline, and refill
 * m_scanEnsemble, which nextEnsemble returns. The editor widget writes the interval and count into
 * the parameter tree, so they must be set before the first call. The work and output methods pass
 * the incoming ensemble through on output 0.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_ScanVelocity extends EnsembleWorker_Base implements ItemListener
{
	/**
	 * Holds the ensemble handed to work, returned unchanged as output 0.
	 */
	protected Ensemble m_inputEnsemble = null;
    
	protected long m_totalRead = 0;
	protected long m_totalTraces = 0;
	/**
	 * Not read by any method in this class.
	 */
	protected long[] m_indices = new long[1000];
	/**
	 * Reused on every call, cleared and refilled with one trace each time a 3D position is
	 * produced.
	 */
	protected Ensemble m_scanEnsemble = new Ensemble();
	
	/**
	 * Start at the opposite extremes so the first table value seen replaces both min and max.
	 */
	protected int m_minBin2D = Integer.MAX_VALUE;
	protected int m_maxBin2D = Integer.MIN_VALUE;
	protected int m_currentBin2D;
	
	protected int m_minInline = Integer.MAX_VALUE;
	protected int m_maxInline = Integer.MIN_VALUE;
	protected int m_minCrossline = Integer.MAX_VALUE;
	protected int m_maxCrossline = Integer.MIN_VALUE;
	/**
	 * Cursor over the grid, first set by prepBin3D to one below the minimum so that the first
	 * advance lands on m_minInline.
	 */
	protected int m_currentInline;
	protected int m_currentCrossline;

	protected RefractionStaticsProject m_project;
	
	/**
	 * Stays null until the first hasMoreEnsembles call, and that null value is what triggers the
	 * one-time setup there.
	 */
	protected VelocityLocationCollection m_velField;
	
	public EnsembleWorker_ScanVelocity()
	{
		try
		{
			Abbreviation = "SCANVEL";
			ShortDescription = "Scan velocity";
			WorkerType = "Input";
			InteractiveFlowsOkay = false;
			RequiresRefractionStaticsProject = true;
			EnsembleSource = true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public String uniqueID() 
	{
		return "EnsembleWorker_ScanVelocity";
	}	

	/**
	 * Scans every row of the trace table's "Bin2D" column for its range and sets the progress
	 * total to the width of that range, for example bins 101..160 give 60. Returns true only when
	 * more than one distinct bin exists, so an empty table or a single bin gives false.
	 */
	protected boolean prepBin2D()
	{
		try
		{
			m_minBin2D = Integer.MAX_VALUE;
			m_maxBin2D = Integer.MIN_VALUE;
			
			ITraceTable table = m_project.traceTableWrapper().traceTable();
			int index = table.column_indexOfColumn("Bin2D");
			
			int b;
			for (long n=0; n<table.rowCount(); n++)
			{
				b = table.getInt(n,index);
				m_maxBin2D = Math.max(m_maxBin2D, b);
				m_minBin2D = Math.min(m_minBin2D, b);
			}
			
			m_currentBin2D = m_minBin2D;
			m_totalTraces = m_maxBin2D - m_minBin2D + 1;

			return (m_minBin2D < m_maxBin2D);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	/**
	 * Finds the inline and crossline ranges over all trace-table rows and sizes the progress total
	 * as the full rectangle. The first factor is cast to long so the product is computed in long.
	 * Example: inlines 10..19 and crosslines 1..5 give 10*5 = 50. Returns true only when the
	 * inline range spans more than one value, and the crossline range is not checked.
	 */
	protected boolean prepBin3D()
	{
		try
		{
			m_minInline = Integer.MAX_VALUE;
			m_maxInline = Integer.MIN_VALUE;
			m_minCrossline = Integer.MAX_VALUE;
			m_maxCrossline = Integer.MIN_VALUE;
			
			ITraceTable table = m_project.traceTableWrapper().traceTable();
			int indexInline = table.column_indexOfColumn("Inline");
			int indexCrossline = table.column_indexOfColumn("Crossline");
			
			int inline, crossline;
			for (long n=0; n<table.rowCount(); n++)
			{
				inline = table.getInt(n,indexInline);
				crossline = table.getInt(n,indexCrossline);
				m_maxInline = Math.max(m_maxInline, inline);
				m_minInline = Math.min(m_minInline, inline);
				m_maxCrossline = Math.max(m_maxCrossline, crossline);
				m_minCrossline = Math.min(m_minCrossline, crossline);
			}
			
			m_currentInline = m_minInline-1;
			m_currentCrossline = m_minCrossline;
			m_totalTraces = (long)(m_maxInline - m_minInline + 1) * (m_maxCrossline - m_minCrossline + 1); //May not be that many traces

			return (m_minInline < m_maxInline);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	/**
	 * Defaults only, replaced by the "Digi" and "Count" parameters on the first hasMoreEnsembles
	 * call.
	 */
	protected float m_digi = 4;
	protected int m_sampleCount = 500;
	
	@Override
	public boolean hasMoreEnsembles()
	{
		try
		{
			if (m_project == null) m_project = RefractionStaticsProject.singleton();
			// The load-killed setting is applied to the project only for the length of this call
			// and is reset to false before a true return.
			boolean loadKilled = m_parameterTree.bool_get("LoadKilled", false);
			m_project.setLoadKilledTraces(loadKilled);

			m_scanEnsemble.clearTraces(false);

			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			// One-time setup: extents, sampling and the velocity field are fixed on the first
			// call, so later parameter changes have no effect on a scan already started.
			if (m_velField == null)
			{
				if (m_project.dim3D()) prepBin3D();
				else prepBin2D();

				m_sampleCount = m_parameterTree.int_get("Count", 500);
				m_digi = (float)m_parameterTree.double_get("Digi", 4);

				VelocityManager velManager = p.getVelocityManager();
				// Always uses the first version in the manager's list.
				String velname = velManager.getVersionList().get(0);
				m_velField = velManager.getVelocityLocationCollection(velname);
				// The interpolated function starts at time 0 and has m_sampleCount samples spaced
				// m_digi apart, which matches the trace's first sample and interval set below.
				m_velField.setRequestedInterp(0, m_digi, m_sampleCount);
			}

			if (m_project.dim3D())
			{
				// Walk order is inline first: after inline max the cursor wraps to min-1 and
				// crossline advances. With inlines 10..11 and crosslines 1..2 the positions are
				// (10,1) (11,1) (10,2) (11,2), and the fifth call sees crossline 3 and returns
				// false.
				if (m_currentInline >= m_maxInline)
				{
					m_currentInline = m_minInline-1;
					m_currentCrossline++;
				}

				if (m_currentCrossline > m_maxCrossline) return false;
				
				m_currentInline++;

				// Converts the grid position to world coordinates, which the velocity lookup and
				// the CdpX/CdpY headers use.
				p.getGrid3D_Conversion().setInlineCrossline(m_currentInline, m_currentCrossline);
				
				double x = p.getGrid3D_Conversion().WorldX;
				double y = p.getGrid3D_Conversion().WorldY;
				
				float[] v = m_velField.getVelocity(x, y);
				
				m_scanEnsemble.clearTraces(false);

				int indexIn, indexCr, indexx, indexy;
				// Header entries are re-added on every call because the ensemble was just cleared.
				// The returned indices address the header slots written below.
				indexIn = m_scanEnsemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
				indexCr = m_scanEnsemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
				indexx = m_scanEnsemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
				indexy = m_scanEnsemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);
				EnsembleTrace trace = m_scanEnsemble.addTrace();
				trace.data().insertArray(v, m_sampleCount);
				trace.data().setFirstSampleCoord(0);
				trace.data().setSampleInterval(m_digi);
				trace.header().putInt(indexIn, m_currentInline);
				trace.header().putInt(indexCr, m_currentCrossline);
				trace.header().putDouble(indexx, x);
				trace.header().putDouble(indexy, y);
			}
			else
			{
				// The 2D branch advances the bin cursor only and returns true with m_scanEnsemble
				// still empty. It stops once the cursor reaches m_maxBin2D.
				if ( m_currentBin2D >= m_maxBin2D) return false;
				m_currentBin2D++;
			}

			m_project.setLoadKilledTraces(false);
			
			// Counts produced ensembles, which is the numerator of percentDone.
			m_totalRead++;

			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	public long totalTraces()
	{
		return m_totalTraces;
	}
	
	public long totalRead()
	{
		return m_totalRead;
	}
	
	@Override
	public double percentDone()
	{
		// Example: with 50 grid positions and 25 ensembles produced this gives 50.0. The guard
		// avoids dividing by zero before any prep has run.
		if (m_totalTraces > 0) return 100.0 * m_totalRead / m_totalTraces;
		else return 0;
	}
	
	@Override
	public Ensemble nextEnsemble()
	{
		return m_scanEnsemble;
	}
	
	protected LinearLayoutWidget m_mainWidget = null;
	protected JTextField m_txtDigi, m_txtCount;
	
	/**
	 * Does nothing until the editor widget has been built. Otherwise it copies the two text fields
	 * into the "Digi" and "Count" parameters that hasMoreEnsembles reads.
	 */
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (m_mainWidget == null) return;
			
			double digi = Tools_Widget.extractDouble(m_txtDigi, 4.0, 1.0, 0.0);
			int count = Tools_Widget.extractInteger(m_txtCount, 500, 5, 5000);
			
			m_parameterTree.double_put("Digi", digi);
			m_parameterTree.int_put("Count", count);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override 
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override 
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// The widget is built once and cached. Its fields start from the stored parameters and
			// are written straight back, so the tree holds parsed numeric values even if the user
			// never edits them.
			if (m_mainWidget == null)
			{	
				m_mainWidget = LinearLayoutWidget.vert(3, null);

				m_txtCount = new JTextField(m_parameterTree.string_get("Count", "500"));
				m_txtDigi = new JTextField(m_parameterTree.string_get("Digi", "4"));
		
				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(0,0);
				grid.addSimple(0,  new JLabel("Sample interval"), m_txtDigi);
				grid.addSimple(0,  new JLabel("Sample count"), m_txtCount);
				
		        m_mainWidget.addStretch(10);

				getParametersFromWidget();
			}

			return m_mainWidget;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	@Override  
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getParametersFromWidget();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }

	/**
	 * Stores the incoming ensemble so output(0) can pass it on. On error it marks the worker as
	 * failed and records the message.
	 */
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			m_inputEnsemble = ensemble;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

    public boolean outputValid(int outputIndex) throws Exception
    {
    	// Output 0 is valid only after work has stored a non-null ensemble.
    	if (outputIndex == 0) return (m_inputEnsemble != null);
    	return false;
    }
    
    public String outputName(int outputIndex) throws Exception
    {
    	if (outputIndex == 0) return "Default";
    	return "ERROR";
    }
    
	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0) return m_inputEnsemble;
		return null;
	}

	public void reloadEditorWidgetFromParams() 
	{
	}
}
