/*
 * Generates a synthetic 2D seismic line as an input source. prepareSource lays out receivers every
 * 50 m and shots midway between them, and gives each point a weathering velocity, a static and a
 * refractor delay time. Each later hasMoreEnsembles call builds one shot gather into a single
 * reused ensemble, which nextEnsemble hands out; the gather holds every receiver within the
 * maximum offset. Each trace sums hyperbolic reflection events with random noise, plus a
 * noise-free first break at the earlier of the direct and refracted arrivals. Both steps read
 * their parameters from m_parameterTree, which is filled from the editor fields. If prepareSource
 * has not run, the point lists are empty and no gathers are produced.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_Simple2DSynthetic extends EnsembleWorker_Base
{
	public EnsembleWorker_Simple2DSynthetic()
	{
		try
		{
			Abbreviation 					= "SYN2D";
			ShortDescription 				= "Synthetic 2D";
			
			WorkerType                      = "Input";
			InteractiveFlowsOkay			= false;
			RequiresRefractionStaticsProject= false;
			EnsembleSource					= true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public String uniqueID() { return "EnsembleWorker_Simple2DSynthetic"; }
	
	protected Ensemble m_inputEnsemble = null;
	
	/**
	 * One surface point, either a shot or a receiver; Static is in milliseconds and DelayTime in
	 * seconds, as prepareSource sets them.
	 */
	protected class Element
	{
		public int    ID 				= 0;
		public double X    				= 0;
		public double V0   				= 0;
		public double Static 			= 0;
		public double DelayTime			= 0; 
	}
	
	/**
	 * Receivers and shots both number their IDs from 1000 upward, so an ID alone does not tell a
	 * shot from a receiver.
	 */
	protected ArrayList<Element> m_recList = new ArrayList<Element>();
	protected ArrayList<Element> m_shtList = new ArrayList<Element>();
	/**
	 * Index of the next shot to gather; prepareSource resets it and each successful
	 * hasMoreEnsembles call advances it.
	 */
	protected int                m_nextIndex = 0;
	
	/**
	 * Weathering velocity at position x: it ramps from minV0 to maxV0 between 5000 and 6000 m,
	 * then holds maxV0 for wave metres, then ramps back to minV0 over 1000 m, and is minV0
	 * elsewhere. For example, with minV0 1000 and maxV0 1300, x = 5500 gives 1150.
	 */
	public double getV0(double x, double minV0, double maxV0, double wave)
	{
		try
		{
			double lowBound = 5000;
			double highBound= 6000;
			double taperStart = highBound+wave;
			double taperEnd   = taperStart + 1000;
			
			// The ranges share their end points and agree there, so the curve has no jumps; x =
			// 6000 gives maxV0 from the first ramp, and x = taperStart gives maxV0 from the taper.
			if (x >= lowBound && x <= highBound)
				return minV0 + (maxV0-minV0)*(x-lowBound)/(highBound-lowBound);
			else if (x >= taperStart && x <= taperEnd)
				return maxV0 + (minV0-maxV0)*(x-taperStart)/(taperEnd-taperStart);
			else if (x >= highBound && x <= taperStart)
				return maxV0;
			else	
				return minV0;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return 1000;
		}
	}
	
	/**
	 * Vertical one-way time through the weathering layer, in milliseconds; for example, 50 m at
	 * 1000 m/s gives 50 ms.
	 */
	public double getStatic(double v0, double thickness)
	{
		return 1000*thickness/v0;
	}
	
	@Override
	public boolean prepareSource()
	{
		try
		{
			// Reads the current editor values first, so the layout reflects what the user typed.
			getParametersFromWidget();
			
			m_recList.clear();
			m_shtList.clear();
			
			// Rewinding here lets the same worker run the line again from the first shot.
			m_nextIndex = 0;
			
			double length = m_parameterTree.double_get("Length", 20000);
			double thickness = m_parameterTree.double_get("Thickness", 50);
			double maxV0 = m_parameterTree.double_get("MaxV0", 1300);
			double minV0 = m_parameterTree.double_get("MinV0", 1000);
			double wavelength = m_parameterTree.double_get("Wavelength", 8000);
			
			double v1 = m_parameterTree.double_get("V1", 2000);
			// Keeps v1 above maxV0, so that v1*v1 - V0*V0 stays positive while V0 is at most
			// maxV0. Writing the value back makes hasMoreEnsembles use the same v1 for its off/v1
			// term.
			v1 = Math.max(v1,  maxV0+200);
			m_parameterTree.double_put("V1", v1);
								
			int id   = 1000;
			// Receivers sit at 0, 50, 100 and so on up to length inclusive; a 20000 m line gives
			// 401 of them.
			for (double x=0; x<=length; x+=50)
			{
				Element e = new Element();
				e.ID 	= id;
				e.X 	= x;
				e.V0 	= getV0(x, minV0, maxV0, wavelength);
				e.Static= getStatic(e.V0,thickness);
				// Refractor delay time in seconds: with thickness 50, V0 1000 and v1 2000, it is
				// 50*1732/2000000, about 0.0433 s.
				e.DelayTime = thickness*Math.sqrt(v1*v1-e.V0*e.V0)/(v1*e.V0);
				
				m_recList.add(e);
				
				id++;
			}
			 
			id = 1000;
			// Shots sit halfway between receivers at 25, 75 and so on; a 20000 m line gives 400 of
			// them.
			for (double x=25; x<=length; x+=50)
			{
				Element e = new Element();
				e.ID 	= id;
				e.X 	= x;
				e.V0 	= getV0(x, minV0, maxV0, wavelength);
				e.Static= getStatic(e.V0,thickness);
				e.DelayTime = thickness*Math.sqrt(v1*v1-e.V0*e.V0)/(v1*e.V0);
				
				m_shtList.add(e);
				
				id++;
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		// Returns true even after a caught exception, so the lists may be only partly filled.
		return true;
	}
	
	/**
	 * One ensemble is reused for every gather; each hasMoreEnsembles call clears and overwrites
	 * it.
	 */
	protected Ensemble m_ensemble = new Ensemble();
	
	@Override
	public boolean hasMoreEnsembles()
	{
		try
		{
			// Returns false once every shot has been gathered.
			if (m_nextIndex >= m_shtList.size())
				return false;
			else if (m_nextIndex == m_shtList.size()/2)
				System.out.println("_nextIndex == m_shtList.size()/2");
			
			double maxOff = m_parameterTree.double_get("Off", 3000);
			double time = m_parameterTree.double_get("Time", 3000);
			
			Element sht = m_shtList.get(m_nextIndex);
			
			m_ensemble.clearTraces(false);
			
			int indexTraceCode = m_ensemble.dictionary().addEntry("Trace", "TraceCode", DataType.Int);
			int indexShotID    = m_ensemble.dictionary().addEntry("Shot", "PointNumber", DataType.Int);
			int indexShotX     = m_ensemble.dictionary().addEntry("Shot", "Easting", DataType.Double);
			int indexShotY	   = m_ensemble.dictionary().addEntry("Shot", "Northing", DataType.Double);
			int indexShotZ	   = m_ensemble.dictionary().addEntry("Shot", "Elevation", DataType.Double);
			
			int indexRecID     = m_ensemble.dictionary().addEntry("Receiver", "PointNumber", DataType.Int);
			int indexRecX      = m_ensemble.dictionary().addEntry("Receiver", "Easting",    DataType.Double);
			int indexRecY      = m_ensemble.dictionary().addEntry("Receiver", "Northing",   DataType.Double);
			int indexRecZ      = m_ensemble.dictionary().addEntry("Receiver", "Elevation",  DataType.Double);
			
			// One event per editor row, so the count is fixed by the length of m_txtEventTime.
			double[] ev = new double[m_txtEventTime.length];
			double[] et = new double[m_txtEventTime.length];
			for (int row=0;row<m_txtEventTime.length;row++)
			{
				// Event times are in milliseconds and velocities in m/s, defaulting to 500 ms at
				// 2000 m/s, 700 ms at 2200 m/s and so on.
				et[row] =  m_parameterTree.double_get("Time"+Integer.toString(row), 500+row*200);
				ev[row] =  m_parameterTree.double_get("Vel" + Integer.toString(row), 2000+row*200);
			}
			
			float digi = 4;
				
			// With the default 3000 ms trace at 4 ms sampling, this is 750 samples.
			int numSamp = (int)(time/digi);
			// One buffer serves every trace in the gather and is zeroed before each trace is
			// built.
			float[] data = new float[numSamp];
						
			double v1 			= m_parameterTree.double_get("V1", 2000);
			
			for (Element rec : m_recList)
			{
				double off = Math.abs(rec.X - sht.X);
				// Receivers farther from the shot than the maximum offset get no trace.
				if (off <= maxOff)
				{
					EnsembleTrace trace = m_ensemble.addTrace();
					
					trace.header().putInt(indexTraceCode, 1);
					trace.header().putInt(indexShotID, sht.ID);
					trace.header().putDouble(indexShotX, sht.X);
					trace.header().putDouble(indexShotY, 0.0);
					trace.header().putDouble(indexShotZ, 1000.00);
					trace.header().putInt(indexRecID, rec.ID);
					trace.header().putDouble(indexRecX, rec.X);
					trace.header().putDouble(indexRecY, 0.0);
					trace.header().putDouble(indexRecZ, 1000.0);
					
					for (int n = 0; n < numSamp; n++)
						data[n] = 0.0f;
					
					for (int row=0;row<m_txtEventTime.length;row++)
					{
						// Reflection time in seconds. For example, an event at 500 ms and 2000
						// m/s, at 1000 m offset, gives sqrt(0.25 + 0.25), about 0.707 s, before
						// statics.
						double t0 = 0.001f * et[row] ;
						double temp = off / ev[row];
						double t = Math.sqrt(t0*t0 + temp*temp);
							
						// The shot and receiver statics are in milliseconds, so they are scaled to
						// seconds before being added.
						t += 0.001*(sht.Static + rec.Static);
						
						for (int s=0; s<numSamp; s++)
						{
							float dt = (float) Math.abs(t-s*0.001*digi);
							// The wavelet peaks at the arrival time, oscillating with a 7 ms
							// cosine scale and decaying with a 12 ms time constant.
							float exp= (float) (Math.cos(dt/0.007f)*Math.exp(0.0 - dt/0.012f));
							// The noise lies in (-0.25, 0.25] and is added once per event, so five
							// events stack five noise draws on each sample.
							float rand = 0.5f*(0.5f - (float)Math.random());
							float v = exp*3.0f+rand;
							data[s] += v;
						}
					}
					
					// Refracted
					
					double tr 	= sht.DelayTime + rec.DelayTime + off/v1;
					// The direct path uses the mean of the shot and receiver weathering
					// velocities.
					double avgV0 = 0.5*(rec.V0+sht.V0);
					double direct = off/avgV0;
					// Only the earlier arrival is drawn as the first break. For example, at 1000 m
					// offset with v1 2000, delays of 0.0433 s each and V0 1000, the refracted
					// 0.587 s beats the direct 1.0 s.
					double tmin = Math.min(direct, tr);
					
					for (int s=0; s<numSamp; s++)
					{
						float dt = (float) Math.abs(tmin-s*0.001*digi);
						float exp= (float) (Math.cos(dt/0.007f)*Math.exp(0.0 - dt/0.012f));
						float v = exp*3.0f;
						data[s] += v;
					}
					
					// Save to trace.
					
					trace.data().insertArray(data, numSamp);
					// The sample interval is in milliseconds, matching the s*0.001*digi seconds
					// used for the arrival times.
					trace.data().setSampleInterval(digi);
					trace.data().setFirstSampleCoord(0.0f);
				}
			}
			
			// The index moves on only after a gather is built; on an exception it stays put and
			// false is returned.
			m_nextIndex++;
			
			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	@Override
	public double percentDone()
	{
		// Adding 0.01 to the divisor avoids dividing by zero when there are no shots; for example,
		// 200 of 400 shots gives about 49.999.
		return 100.0*m_nextIndex/(0.01+m_shtList.size());
	}
	
	
	/**
	 * Returns the shared gather built by the latest hasMoreEnsembles call.
	 */
	@Override
	public Ensemble nextEnsemble() { return m_ensemble; }
	
	protected LinearLayoutWidget m_mainWidget = null;
		
	protected JTextField m_txtLineLength;
	
	protected JTextField m_txtThickness;
	protected JTextField m_txtMinV0;
	protected JTextField m_txtMaxV0;
	protected JTextField m_txtWavelength;
	
	protected JTextField m_txtV1;
	
	protected JTextField m_txtMaxOffset;
	protected JTextField m_txtMaxTime;
	
	/**
	 * Starts as five empty slots so that hasMoreEnsembles can count events before the editor
	 * exists; m_txtEventVel stays null until editorWidget builds it.
	 */
	protected JTextField[] m_txtEventTime = new JTextField[5];
	protected JTextField[] m_txtEventVel;
	
	@Override
	public void getParametersFromWidget()
	{	
		try
		{
			// Without the editor, the tree keeps whatever values it already holds.
			if (m_mainWidget == null)
				return;
						
			for (int row=0;row<m_txtEventTime.length;row++)
			{
				m_parameterTree.double_put("Time"+Integer.toString(row), Tools_Widget.extractDouble(m_txtEventTime[row], 500, 100, 3000));
				m_parameterTree.double_put("Vel"+Integer.toString(row), Tools_Widget.extractDouble(m_txtEventVel[row], 2000, 500, 100000));
			}
			
			m_parameterTree.double_put("Thickness", Tools_Widget.extractDouble(m_txtThickness, 50, 10, 200));
			m_parameterTree.double_put("MinV0", Tools_Widget.extractDouble(m_txtMinV0, 1000, 800, 3000));
			m_parameterTree.double_put("MaxV0", Tools_Widget.extractDouble(m_txtMaxV0, 1500, 1000, 4000));
			m_parameterTree.double_put("Wavelength", Tools_Widget.extractDouble(m_txtWavelength, 8000, 2000, 20000));
			m_parameterTree.double_put("V1", Tools_Widget.extractDouble(m_txtV1, 2000, 4000, 5000));
			m_parameterTree.double_put("Length", Tools_Widget.extractDouble(m_txtLineLength, 40000, 10000, 100000));
			
			m_parameterTree.double_put("Off", Tools_Widget.extractDouble(m_txtMaxOffset, 3000, 500, 6000));
			m_parameterTree.double_put("Time", Tools_Widget.extractDouble(m_txtMaxTime, 3000, 1000, 10000));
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
			// The editor is built once; later calls return the same widget.
			if (m_mainWidget == null)
			{
				m_mainWidget = LinearLayoutWidget.vert(3, null);
			
				m_txtThickness = new JTextField("50");
				m_txtMinV0 = new JTextField("1000");
				m_txtMaxV0 = new JTextField("1300");
				m_txtWavelength = new JTextField("9000");
				m_txtV1 = new JTextField("2000");
				m_txtLineLength = new JTextField("40000");
				m_txtMaxOffset = new JTextField("3000");
				m_txtMaxTime = new JTextField("3000");
				
				m_txtEventTime = new JTextField[5];
				m_txtEventVel  = new JTextField[5];
				
				GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, "Survey description", 0);
				
				int row = 0;
				grid.addSimple(row++, new JLabel("Survey length (m)"), m_txtLineLength);
				grid.addSimple(row++, new JLabel("Weathering thickness (m)"), m_txtThickness);
				grid.addSimple(row++, new JLabel("Min V0 (m/s)"), m_txtMinV0);
				grid.addSimple(row++, new JLabel("Max V0 (m/s)"), m_txtMaxV0);
				grid.addSimple(row++, new JLabel("V0 wavelength (m)"), m_txtWavelength);
				grid.addSimple(row++, new JLabel("Refractor velocity"), m_txtV1);
				grid.addSimple(row++, new JLabel("Maximum offset (m)"), m_txtMaxOffset);
				grid.addSimple(row++, new JLabel("Trace time (ms)"), m_txtMaxTime);
				
				grid = m_mainWidget.createGridLayoutWidget(3, "Events", 0);
				
				for (row=0;row<m_txtEventTime.length;row++)
				{
					m_txtEventTime[row] = new JTextField(Integer.toString(500+500*row));
					m_txtEventVel[row]  = new JTextField(Integer.toString(2000+200*row));
					
					grid.addSimple(row, new JLabel("Time, velocity"),
										m_txtEventTime[row],
										m_txtEventVel[row]);	
				}
					
				m_mainWidget.addStretch(10);
				
				// Copies the defaults shown in the fields into the tree, so that generation
				// matches the editor.
				getParametersFromWidget();
			}
			
			return m_mainWidget;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			// After logging, the error is rethrown to the caller.
			throw error;
		}
	}
	
	/**
	 * Only records the ensemble it receives, unchanged, so it can be offered as output 0.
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
			Reason 	= error.getMessage();
		}
	}
	
	public int     outputCount()                                    { return  1; }
	/**
	 * Output 0 becomes valid once work has received an ensemble.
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
