/*
 * Streams the traces of the loaded refraction statics project as a series of ensembles, in the
 * scan order named by the ScanPlane parameter. prepareSource must run first: it binds the project
 * singleton, reads the trace count, and sets the cursor for the chosen plane, which is a trace
 * index, a shot row or a bin range found by scanning the trace table. Each hasMoreEnsembles call
 * refills the shared m_scanEnsemble with the next group, optionally filters it by offset and
 * polygon, and advances the cursor. nextEnsemble returns that same reused object, and the editor
 * widget writes its choices into the parameter tree that prepareSource and hasMoreEnsembles read.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_ScanProjectTraces
	extends EnsembleWorker_Base
	implements ItemListener
	{
	/**
	 * Scan orders offered in the editor; the combo lists them in declaration order, so a plane's
	 * ordinal is also its combo index.
	 */
	public enum ScanPlaneEnum
		{
		Sequential,
		Shot,
		Receiver,
		Bin
		}
	
	protected Ensemble m_inputEnsemble = null;		
	protected ScanPlaneEnum m_scanPlane = ScanPlaneEnum.Sequential;	
	protected long m_totalRead = 0;	
	protected long[] m_indices = new long[1000];	
	protected Ensemble m_scanEnsemble = new Ensemble();
	
	protected boolean m_is3D = false;	
	/**
	 * The min fields start at the largest int and the max fields at the smallest, so the first row
	 * scanned in prepBin2D or prepBin3D sets both bounds.
	 */
	protected int m_minBin2D = Integer.MAX_VALUE;	
	protected int m_maxBin2D = Integer.MIN_VALUE;
	protected int m_currentBin2D;
	
	protected int m_minInline = Integer.MAX_VALUE;
	protected int m_maxInline = Integer.MIN_VALUE;
	protected int m_minCrossline = Integer.MAX_VALUE;	
	protected int m_maxCrossline = Integer.MIN_VALUE;
	protected int m_currentInline;
	protected int m_currentCrossline;
	
	protected RefractionStaticsProject m_project;
	protected ITraceTable m_traceTable;
	protected long m_totalTraces = 0;
	
	protected int m_currentShotIndex = -1;
	protected long m_currentIndex;
	
	/**
	 * The offset filter runs only when this is true, passing m_minOffset and m_maxOffset to
	 * Ensemble.filter on the Offset trace header.
	 */
	protected boolean m_applyOffsetFilter = false;
	protected double m_minOffset = 0;
	protected double m_maxOffset = 100000;
	
	/**
	 * Used only when it is non-null and at least one Require flag is true; each ensemble is then
	 * filtered by shot, receiver or CDP position as the flags select.
	 */
	public Java2D_Polygon Polygon;
	public boolean RequireShotInsidePolygon = false;
	public boolean RequireReceiverInsidePolygon = false;
	public boolean RequireCdpInsidePolygon = false;
	
	public EnsembleWorker_ScanProjectTraces()
		{
		try
			{
			Abbreviation = "SCANPRJ";
			ShortDescription = "Scan project traces";
			WorkerType = "Input";
			InteractiveFlowsOkay = false;
			RequiresRefractionStaticsProject = true;
			EnsembleSource = true;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public String uniqueID()
		{
		return "EnsembleWorker_ScanProjectTraces";
		}
	
	/**
	 * Unlike the scan plane, these values go into fields rather than the parameter tree.
	 */
	public void setOffsetFilter(boolean apply, double min, double max)
		{
		m_applyOffsetFilter = apply;
		m_maxOffset = max;
		m_minOffset = min;
		}
	
	/**
	 * Stores only the name; m_scanPlane itself changes when prepareSource or
	 * getParametersFromWidget next reads the parameter.
	 */
	public void setScanPlane(ScanPlaneEnum plane)
		{
		try
			{
			m_parameterTree.string_put("ScanPlane", plane.name());
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	/**
	 * Makes one pass over every row's Bin2D value to find the range, then starts the cursor at the
	 * minimum.
	 */
	protected boolean prepBin2D()
		{
		try
			{
			m_minBin2D = Integer.MAX_VALUE;
			m_maxBin2D = Integer.MIN_VALUE;
			ITraceTable table = m_project.traceTableWrapper().traceTable();
			int index = table.column_indexOfColumn("Bin2D");
			int bin2D;
			for(long n = 0; n < table.rowCount(); n++)
				{
				bin2D = table.getInt(n, index);
				
				m_maxBin2D = Math.max(m_maxBin2D, bin2D);
				m_minBin2D = Math.min(m_minBin2D, bin2D);
				}
			
			m_currentBin2D = m_minBin2D;
			
			// An empty table leaves the bounds inverted and returns false, as does a single bin:
			// bins 7..7 give 7 < 7, which is false.
			return m_minBin2D < m_maxBin2D;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			return false;
			}
		}
	
	/**
	 * Same one-pass range scan over the Inline and Crossline columns; the cursor starts at the
	 * minimum inline and minimum crossline corner.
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
			int inline;
			int crossline;
			for(long n = 0; n < table.rowCount(); n++)
				{
				inline = table.getInt(n, indexInline);
				crossline = table.getInt(n, indexCrossline);
				
				m_maxInline = Math.max(m_maxInline, inline);
				m_minInline = Math.min(m_minInline, inline);
				m_maxCrossline = Math.max(m_maxCrossline, crossline);
				m_minCrossline = Math.min(m_minCrossline, crossline);
				}
			
			m_currentInline = m_minInline;
			m_currentCrossline = m_minCrossline;
			
			// Only the inline range decides success, so a project with one inline returns false
			// even if its crosslines vary.
			return m_minInline < m_maxInline;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			return false;
			}
		}
	
	/**
	 * Returns true only when the selected plane has a first ensemble to read; an invalid project
	 * or a thrown exception returns false.
	 */
	public boolean prepareSource()
		{
		try 
			{
			m_project = RefractionStaticsProject.singleton();
			if(m_project.valid() == false)
				return false;
			
			m_traceTable = m_project.traceTableWrapper().traceTable();
			m_totalTraces = m_traceTable.rowCount();
			m_totalRead = 0;
			
			// An unrecognised plane name falls back to Sequential instead of failing.
			String plane = m_parameterTree.string_get("ScanPlane", ScanPlaneEnum.Sequential.name());
			try
				{
				m_scanPlane = ScanPlaneEnum.valueOf(plane);				
				}
			catch(Exception ex)
				{
				m_scanPlane = ScanPlaneEnum.Sequential;
				ex.printStackTrace();
				}
			
			if(m_scanPlane == ScanPlaneEnum.Bin)
				{
				if(m_project.dim3D())
					{
					return prepBin3D();
					}
				else
					{
					return prepBin2D();
					}
				}
			else if(m_scanPlane == ScanPlaneEnum.Shot)
				{
				// The Shot plane walks shot table rows by position, not shot IDs; a shot table
				// with no rows returns false.
				m_currentShotIndex = 0;
				return m_currentShotIndex < m_project.shotTable().row_count();
				}
			else if(m_scanPlane == ScanPlaneEnum.Sequential)
				{
				m_currentIndex = 0;
				return m_currentIndex < m_totalTraces;
				}
			else
				{
				return false;	
				}
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		
		return false;
		}
	
	public boolean hasMoreEnsembles()
		{
		try
			{
			// The LoadKilled choice is set on the project just for this read and switched back to
			// false afterwards, on both the normal path and the unmatched-plane path.
			boolean loadKilled = m_parameterTree.bool_get("LoadKilled", false);
			m_project.setLoadKilledTraces(loadKilled);
			
			// The same ensemble object is reused, so the previous group's traces are cleared
			// before loading the next.
			m_scanEnsemble.clearTraces(false);
			if(m_scanPlane == ScanPlaneEnum.Shot)
				{
				if(m_currentShotIndex >= m_project.shotTable().row_count())
					return false;
				
				int index = m_project.shotTable().column_indexOfColumn("ShotID");
				int shotId = m_project.shotTable().getInt(m_currentShotIndex, index);				
				
				m_project.ensemble_Shot(m_scanEnsemble, shotId, true);
				
				m_currentShotIndex++;
				}
			else if(m_scanPlane == ScanPlaneEnum.Sequential)
				{
				if(m_currentIndex >= m_totalTraces)
					return false;
				
				// Read the project traces in blocks of 10000
				m_project.ensemble_Sequence(m_scanEnsemble, m_currentIndex, 10000, true);
				// The cursor moves by the full block size even when the last block is short.
				// Example: 25000 traces give blocks at 0, 10000 and 20000, and the fourth call
				// sees 30000 >= 25000 and stops.
				m_currentIndex += 10000;				
				double d = (100.0 * m_currentIndex) / m_totalTraces;
				}
			else if(m_scanPlane == ScanPlaneEnum.Bin)
				{
				if(m_project.dim3D())
					{
					// In 3D, inline varies fastest. When inline passes its max it wraps to the
					// min and crossline steps by one.
					if(m_currentInline > m_maxInline)
						{
						m_currentInline = m_minInline;
						m_currentCrossline++;
						}
							
					// Example: inlines 1..3 and crosslines 5..6 visit (1,5), (2,5), (3,5), (1,6),
					// (2,6), (3,6); then inline 4 wraps to 1, crossline becomes 7 and the scan
					// ends.
					if(m_currentCrossline > m_maxCrossline)
						return false;
				
					m_project.ensemble_Bin3D(m_scanEnsemble, m_currentInline, m_currentCrossline, 0, true);
					m_currentInline++;
					}
				else
					{
					if(m_currentBin2D > m_maxBin2D)
						return false;
					
					m_project.ensemble_Bin2D(m_scanEnsemble, m_currentBin2D, 0, true);
					m_currentBin2D++;
					}
				
				// Bin gathers are sorted on the Offset trace header before they are returned.
				m_scanEnsemble.sortDouble(0, "Trace", "Offset");
				}
			else
				{
				m_project.setLoadKilledTraces(false);
				return false;
				}
			
			m_project.setLoadKilledTraces(false);
			// Counted before the offset and polygon filters, so the progress text and percentDone
			// track traces read, not traces passed on.
			m_totalRead += m_scanEnsemble.traceCount();
			ActionString = String.format("%d of %d", m_totalRead, m_totalTraces);
			
			if(m_applyOffsetFilter)
				m_scanEnsemble.filter("Trace", "Offset", m_minOffset, m_maxOffset);
			
			boolean poly = this.RequireShotInsidePolygon || this.RequireReceiverInsidePolygon || this.RequireCdpInsidePolygon;
			if(poly && this.Polygon != null)
				{
				this.Polygon.filterEnsemble(
					m_scanEnsemble, 
					this.RequireShotInsidePolygon, 
					this.RequireReceiverInsidePolygon,
					this.RequireCdpInsidePolygon);
				}
			
			return true;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		
		return false;
		}
	
	/**
	 * Rewinds every cursor to the ranges found by the last prep call without rescanning the trace
	 * table; the shot cursor restarts at row 0.
	 */
	public void resetInputWorker()
		{
		m_currentShotIndex = 0;
		m_currentIndex = 0;
		m_currentInline = m_minInline;
		m_currentCrossline = m_minCrossline;
		m_currentBin2D = m_minBin2D;
		m_totalRead = 0;
		}
	
	public long totalTraces()
		{
		return m_totalTraces;
		}
	
	public long totalRead()
		{
		return m_totalRead;
		}
	
	/**
	 * Example: 12500 read of 50000 gives 25.0; a project with no traces reports 0.
	 */
	public double percentDone()
		{
		if(m_totalTraces > 0)
			return (100.0 * m_totalRead) / m_totalTraces;
		else
			return 0;
		}
	
	/**
	 * Returns the reused scan ensemble, whose traces are cleared by the next hasMoreEnsembles
	 * call.
	 */
	public Ensemble nextEnsemble()
		{
		return m_scanEnsemble;
		}

	protected LinearLayoutWidget m_mainWidget = null;
	protected JComboBox<String> m_planeCombo;
	protected JLabel m_label;
	protected JCheckBox m_chkLoadKilledTraces;

	/**
	 * Does nothing until editorWidget has built the controls.
	 */
	public void getParametersFromWidget()
		{
		try
			{
			if(m_mainWidget == null)
				return;
			
			String plane = (String)m_planeCombo.getSelectedItem();
			m_parameterTree.string_put("ScanPlane", plane);
			m_parameterTree.bool_put("LoadKilled", m_chkLoadKilledTraces.isSelected());
			// The combo holds only ScanPlaneEnum names, so valueOf maps the selection directly to
			// a plane.
			m_scanPlane = ScanPlaneEnum.valueOf(plane);
			
			
			// Clears any earlier warning first, so switching back to Sequential or Shot removes
			// it.
			m_label.setText(" ");
			if(m_scanPlane == ScanPlaneEnum.Receiver)
				{
				m_label.setText("Receiver plane may be extremely slow!!!");
				m_label.setForeground(Color.red);
				}
			if(m_scanPlane == ScanPlaneEnum.Bin)
				{
				m_label.setText("Bin plane may be extremely slow!!!");
				m_label.setForeground(Color.red);
				}
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	public boolean hasEditorWidget()
		{
		return true;
		}
	
	/**
	 * Builds the controls once and reuses them afterwards; the first build loads its values from
	 * the parameter tree.
	 */
	public JComponent editorWidget()
			throws Exception
		{
		try
			{
			if(m_mainWidget == null)
				{
				m_mainWidget = LinearLayoutWidget.vert(3, null);
				
				LinearLayoutWidget sub = m_mainWidget.createHorizontal(3, "Select input sort order", 0);
				
				m_planeCombo = new JComboBox<>();
				m_planeCombo.addItem(ScanPlaneEnum.Sequential.name());
				m_planeCombo.addItem(ScanPlaneEnum.Shot.name());
				m_planeCombo.addItem(ScanPlaneEnum.Receiver.name());
				m_planeCombo.addItem(ScanPlaneEnum.Bin.name());
				sub.addComponent(m_planeCombo, 0);
				
				String plane = m_parameterTree.string_get("ScanPlane", ScanPlaneEnum.Sequential.name());
				try
					{
					ScanPlaneEnum e = ScanPlaneEnum.valueOf(plane);
					// Items were added in enum order, so the ordinal picks the matching entry; an
					// unreadable stored name selects Sequential.
					m_planeCombo.setSelectedIndex(e.ordinal());
					}
				catch(Exception err)
					{
					m_planeCombo.setSelectedIndex(0);					
					}
				
				// Attached after the initial selection, so loading the stored value does not call
				// itemStateChanged.
				m_planeCombo.addItemListener(this);

				m_label = new JLabel("");
				sub.addComponent(m_label, 10);
				
				
				m_chkLoadKilledTraces = new JCheckBox("Include killed traces");
				boolean load = m_parameterTree.bool_get("LoadKilled", false);
				m_chkLoadKilledTraces.setSelected(load);
				m_mainWidget.addComponent(m_chkLoadKilledTraces, 0);
				
				m_mainWidget.addStretch(10);
				// Brings the parameter tree and warning label in line with the controls just
				// built.
				getParametersFromWidget();
				}
			
			return m_mainWidget;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			throw error;
			}
		}
	
	public void reloadEditorWidgetFromParams()
		{
		
		}
	
	public void itemStateChanged(ItemEvent e)
		{
		try
			{
			getParametersFromWidget();			
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}	
	
	/**
	 * The ensemble handed in here is what output 0 returns unchanged; outputValid reports true
	 * once a non-null one has been stored.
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
		return(1);
		}
	
	public boolean outputValid(int outputIndex)
		throws Exception
		{
		if(outputIndex == 0)
			return m_inputEnsemble != null;
		
		return false;
		}
	
	public String outputName(int outputIndex)
		throws Exception
		{
		if(outputIndex == 0)
			return "Default";
		
		return "ERROR";
		}
	
	public Ensemble output(int outputIndex)
		throws Exception
		{
		if(outputIndex == 0)
			return m_inputEnsemble;
		
		return null;
		}

	}
