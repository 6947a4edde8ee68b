package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Math.BinGrid;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class TraceScanWidget extends LinearLayoutWidget implements
ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
{
	/*-+
	 * Constructor
	 */
	public TraceScanWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		
		// Create input widgets
		broadcastBox = new JCheckBox(strings[5]);
		minTextField  = new JTextField("");
		maxTextField  = new JTextField(strings[2]);
		fullCoverageBox = new JCheckBox(strings[4]);
		
		// Create progress bar
		progressBar = new JProgressBar();

		// Build widget
		try
		{
			// Build widget
			addComponent(broadcastBox, 0);
			broadcastBox.addActionListener(this);
			GridLayoutWidget gridWidget = createGridLayoutWidget(0, 0);
			gridWidget.addSimple(0, new JLabel(strings[0]), minTextField);
			gridWidget.addSimple(1, new JLabel(strings[3]), maxTextField);
			gridWidget.addSimple(2, new JLabel(" "), fullCoverageBox);
			startButton = createButton(strings[1], this, 0);
			addComponent(progressBar, 0);
			progressBar.setMaximum(1000);
			progressBar.setMinimum(0);
			addStretch(10);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/*-+
	 * Get internal listeners
	 */
	public GenericObjectListener getListeners()
	{
		return listeners;
	}
	
	/*-+
	 * Handle generic object listener
	 * @param sender
	 * @param argument
	 */
	public void handleGenericObjectListener(Object sender, Object argument)
	{
		// Catch exceptions
		try
		{
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * ITraceTableScannerMonitor implementation
	 */
	public void setPercentDone(double percentComplete)
	{
		// Trap exceptions
		try
		{
			if(progressBar != null)
			{
				progressBar.setValue((int)(10.0*percentComplete));
				progressBar.paintImmediately(0,0,777,33);
			}
		}
		// Handle exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * ITraceTableScannerMonitor implementation
	 */
	public void setMessage(String message)
	{
		// Messages are ignored
	}
	
	/**
	 * Get BinGrid
	 * @return binGrid
	 */
	public BinGrid getGrid()
	{
		// Trap exceptions
		try
		{
			// Enable broadcast?
			if(!broadcastBox.isSelected()) return null;
			
			// Return result
			return grid;
		}
		// Handle exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/*-+
	 * Perform scan
	 */
	protected void runScan()
	{
		// Trap exceptions
		try
		{
			// Create grid
			grid = RefractionProject.getInstance().createGrid();
			
			// Enable broadcast
			broadcastBox.setSelected(true);
			
			// Run with current offset range
			double minOffset = Tools_Widget.extractDouble(minTextField, 0, 0, 100000);
			double maxOffset = Tools_Widget.extractDouble(maxTextField, 30000, minOffset+1, minOffset + 100000);
			GridAccumulator  accumulator = new GridAccumulator(minOffset, maxOffset, fullCoverageBox.isSelected(), grid);
			ITraceTable traceTable = RefractionProject.getInstance().getTableProvider().traceTable();
			accumulator.scan(traceTable, this);
			
			// Reset progressBar
			progressBar.setValue(0);
			
			// Broadcast
			listeners.broadcast(this, null);
		}
		// Handle exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/*-+
	 * Action performed
	 */
	public void actionPerformed(
			ActionEvent event)
	{
		// Catch exceptions
		try
		{
			// Run button
			if(event.getSource() == startButton)
			{
				runScan();
				return;
			}

			// Affect broadcast
			if(event.getSource() == broadcastBox)
			{
				// Broadcast
				listeners.broadcast(this, null);
				return;
			}
		}
		// Handle Exception
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/*-+
	 * GridAccumulator
	 * 		Accumulate BinGrid
	 */
	protected class GridAccumulator extends TraceTableScanner
	{
		/*-+
		 * Constructor
		 * @param minOffset
		 * @param maxOffset
		 * @param fullCoverageOnly
		 * @param binGrid
		 */
		public GridAccumulator(
				double        minOffset,
				double        maxOffset,
				boolean       fullCoverageOnly,
				BinGrid       binGrid)
		{
			try
			{
				this.minOffset         = minOffset;
				this.maxOffset         = maxOffset;
				this.binGrid           = binGrid;
				this.fullCoverageOnly  = fullCoverageOnly;
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		
		/*-+
		 * Perform on every visit
		 */
		@Override
		public void visit() throws Exception
		{
			// Catch exceptions
			try
			{
				// Process offset
				if(offset < minOffset || offset >= maxOffset) return;
				
				// Process coverage
				if(fullCoverageOnly && coverage < 1.0f) return;
				
				// Offsets are within range, process
				binGrid.setWorldLocation(worldX, worldY);
				
				// Get references
				float[][] cells = binGrid.getCells();

				// Get InXl
				int inline    = binGrid.inlineIndex;
				int crossline = binGrid.crosslineIndex;
				
				// Is x(inline) within range?
				if(inline < 0)
				{
					return;
				}
				if(inline >= binGrid.numInline())
				{
					return;
				}
				
				// Is y(crossline) within range?
				if(crossline < 0)
				{
					return;
				}
				if(crossline >= binGrid.numCrossline())
				{
					return;
				}
				
				// Add trace to bin
				cells[inline][crossline] += 1;
			}
			// Handle Exception
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		
		/*-+
		 * Perform on finish
		 */
		@Override
		public void finish() throws Exception
		{
			// Trap exceptions
			try
			{
			}
			// Handle exception
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		
		/*-+
		 * Object
		 */
		protected double        minOffset;
		protected double        maxOffset;
		protected BinGrid       binGrid;
		protected boolean       fullCoverageOnly;
	}
	
	
	

	/*-+
	 * Strings
	 */
	private static final String[] strings = new String[6];

	static
	{
		int count = 0;
		String input = "";
		int inputLength = input.length();
		char segmentLength = 10;
		int index = -1;
		int key = 126;
		boolean lastPart = false;
		while(true)
		{
			index++;
			char[] datum = input.substring(index, index + segmentLength).toCharArray();
			for(int x=0; x<datum.length; x++)
			{
				int mask;
				switch(x % 7)
				{
				case 0:  mask = 57;  break;
				case 1:  mask = 105; break;
				case 2:  mask = 13;  break;
				case 3:  mask = 120; break;
				case 4:  mask = 111; break;
				case 5:  mask = 47;  break;
				default: mask = 93;  break;
				}
				datum[x] = (char)(datum[x] ^ (key ^ mask));
			}
			strings[count++] = new String(datum).intern();
			
			// Each following segment is preceded by its length
			if((index += segmentLength) < inputLength)
			{
				segmentLength = input.charAt(index);
				continue;
			}
			if(lastPart) break;
			
			// Continue with second part
			input = "";
			inputLength = input.length();
			segmentLength = 18;
			index = -1;
			key = 82;
			lastPart = true;
		}
	}
	
	/*-+
	 * GUI
	 */
	protected JCheckBox      broadcastBox;
	protected JTextField     minTextField;
	protected JTextField     maxTextField;
	protected JCheckBox      fullCoverageBox;
	protected JButton        startButton;
	protected JProgressBar   progressBar;
	
	/*-+
	 * Listen to broadcast
	 */
	protected GenericObjectListener listeners = new GenericObjectListener();
	
	/*-+
	 * Grid
	 */
	protected BinGrid grid;
}
