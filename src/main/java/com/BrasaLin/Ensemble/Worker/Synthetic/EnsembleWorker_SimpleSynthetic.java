/*
 * Replaces the samples of each trace in an incoming ensemble with a synthetic first-break record.
 * work reads the shot elevation, receiver elevation and offset from each trace's headers. It
 * writes 400 samples at 4 ms holding a direct arrival at V0 and, when it comes earlier, an arrival
 * refracted along a flat refractor at the given elevation. The editor fields feed V0, V1 and the
 * refractor elevation into m_parameterTree through getAll. Pressing Enter in a field re-reads them
 * and broadcasts "Modified", while getParametersFromWidget and work re-read them without
 * broadcasting.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_SimpleSynthetic extends EnsembleWorker_Base implements ActionListener
{
	public EnsembleWorker_SimpleSynthetic()
	{
		try
		{
			Abbreviation 					= "SYN2D";
			ShortDescription 				= "Synthetic";
			
			WorkerType                      = "Synthetic";
			InteractiveFlowsOkay			= true;
			RequiresRefractionStaticsProject= false;
			EnsembleSource					= false;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public String uniqueID() { return "EnsembleWorker_SimpleSynthetic"; }
	
	protected Ensemble m_inputEnsemble = null;

	
	/**
	 * Swing fires this when Enter is pressed in any of the three fields registered in
	 * editorWidget.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	

	
	protected LinearLayoutWidget m_mainWidget = null;
		
	protected JTextField m_txtLineLength;
	
	protected JTextField m_txtElevation;
	protected JTextField m_txtV0;
	protected JTextField m_txtV1;
	
	@Override	
	public void getParametersFromWidget()
	{
		try
		{
			getAll(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}	
	}
	 
	 /**
	  * Does nothing until editorWidget has built the fields; the tree then keeps its earlier
	  * values.
	  */
	 public void getAll(boolean broadcast)
	 {
		 try
		 {
			 if (m_mainWidget == null)
				return;
						
			m_parameterTree.double_put("Elevation", Tools_Widget.extractDouble(m_txtElevation, 50, -9000, 9000));
			m_parameterTree.double_put("V0", Tools_Widget.extractDouble(m_txtV0, 2500, 600, 9000));
			m_parameterTree.double_put("V1", Tools_Widget.extractDouble(m_txtV1, 6000, 1000, 25000));
			
			// Only edits made in the fields announce a change; the internal re-reads stay silent.
			if (broadcast)
				broadcast(this, "Modified");
		 }
		 catch (Exception error)
		 {
			 ExceptionMonitor.add(error);
		 }
	}

	public void reloadEditorWidgetFromParams() { }
	
	@Override
	public boolean hasEditorWidget() { return true; }
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (m_mainWidget == null)
			{
				m_mainWidget = LinearLayoutWidget.vert(3, null);
				
				// Fields open on the values already in the tree, or on these defaults.
				double v0 = m_parameterTree.double_get("V0", 2400);
				double v1 = m_parameterTree.double_get("V1", 6000);
				double z  = m_parameterTree.double_get("Elevation", 0);
						
				m_txtElevation = new JTextField(Double.toString(z));
				m_txtV0 = new JTextField(Double.toString(v0));
				m_txtV1 = new JTextField(Double.toString(v1));

				m_txtElevation.addActionListener(this);
				m_txtV0.addActionListener(this);
				m_txtV1.addActionListener(this);
				
				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, "Survey description", 0);
				
				int row = 0;
				grid.addSimple(row++, new JLabel("Refractor elevation"), m_txtElevation);
				grid.addSimple(row++, new JLabel("V0"), m_txtV0);
				grid.addSimple(row++, new JLabel("V1"), m_txtV1);
		
				m_mainWidget.addStretch(10);
				
				// Stores the values shown in the fields in the tree straight away.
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
	
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			m_inputEnsemble = ensemble;		
			
			// An empty ensemble is still kept as the output, but its parameters are not read.
			if (ensemble.traceCount() < 1)
				return;
			
			getAll(false);
						
			double v0 = m_parameterTree.double_get("V0", 2400);
			double v1 = m_parameterTree.double_get("V1", 6000);
			double z1  = m_parameterTree.double_get("Elevation", 0);
			
			// Delay time per metre of weathering above the refractor
			double fac = Math.sqrt(v1*v1-v0*v0)/(v1*v0);
			
			int indexShotZ    = ensemble.dictionary().getEntryIndex("Shot",     "Elevation");
			int indexRecZ     = ensemble.dictionary().getEntryIndex("Receiver", "Elevation");
			int indexOffset   = ensemble.dictionary().getEntryIndex("Trace",    "Offset");
			
			
			float digi = 4;
			
			// 400 samples at 4 ms make a 1.6 s trace, whatever the incoming trace length was.
			int   numSamp = 400;
			float[] data = new float[numSamp];
			
			for (int n=0; n<ensemble.traceCount(); n++)
			{
				EnsembleTrace trace = ensemble.trace(n);
				
				double zs = trace.header().getDouble(indexShotZ);
				double zr = trace.header().getDouble(indexRecZ);
				double offset = Math.abs(trace.header().getDouble(indexOffset));
				
				// Thickness above the refractor is clamped to at least 1 m, so a point at or below
				// the refractor still gets a small positive delay.
				double hs = Math.max(1, zs-z1);
				double hr = Math.max(1, zr-z1);
						
				// For example, with V0 2400 and V1 6000, fac is about 0.000382 s/m, so 50 m of
				// weathering gives a delay of about 0.0191 s.
				double dts = hs*fac;
				double dtr = hr*fac;
					
				double direct = offset/v0;
				// For example, at 1000 m offset with 50 m at each end, the refracted time is
				// 0.1667 + 0.0382, about 0.205 s, against a direct time of 0.417 s, so both
				// arrivals are drawn.
				double refracted = offset/v1 + dts + dtr;
				
				for (int s=0;s<numSamp;s++)
				{
					// Each sample is reset before the wavelets are added, so nothing carries over
					// from the previous trace in the shared buffer.
					data[s] = 0;
					
					float dt = (float) Math.abs(direct-s*0.001*digi);
					float exp= (float) (Math.cos(dt/0.007f)*Math.exp(0.0 - dt/0.012f));
					float v  = exp*3.0f;
					
					data[s] += v;
					
					// The refracted wavelet is drawn only when it arrives before the direct one.
					if (refracted < direct)
					{
						dt = (float) Math.abs(refracted-s*0.001*digi);
						exp= (float) (Math.cos(dt/0.007f)*Math.exp(0.0 - dt/0.012f));
						v  = exp*3.0f;
						
						data[s] += v;
					}
				}
				
				trace.data().insertArray(data, numSamp);
				
				trace.data().setFirstSampleCoord(0.0f);
				trace.data().setSampleInterval(digi);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			// A failure marks the worker unsuccessful and keeps the error message as the reason.
			Success = false;
			Reason 	= error.getMessage();
		}
	}
	
	public int     outputCount()                                    { return  1; }
	/**
	 * Output 0 becomes valid once work has seen any ensemble, even an empty one.
	 */
	public boolean outputValid(int outputIndex)      throws Exception
	{
		if (outputIndex == 0)
			return m_inputEnsemble != null;
		else
			return false;
	}
	public String  outputName(int outputIndex)       throws Exception
	{
		if (outputIndex == 0)
			return "Default";
		else
			return "ERROR";
	}
	
	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0)
			return m_inputEnsemble;
		else
			return null;
	}

}
