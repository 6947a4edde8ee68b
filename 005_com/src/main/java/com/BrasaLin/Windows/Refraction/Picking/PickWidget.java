/*
 * Builds a Swing panel that sorts the traces of the refraction trace source into offset bins and
 * loads the traces of the selected bin into an ensemble. Pressing the run button calls recompute,
 * which has PickTraceTable scan the trace table three times: once for the largest offset, once to
 * count the traces in each bin, and once to store their row indices. PickTableModel then shows one
 * table row per bin. Selecting a row, or stepping with the previous and next buttons, either fills
 * this widget's own ensemble through applyToEnsemble or, in broadcast mode, only notifies the
 * listener. The shared updating flag keeps selection changes made by the code itself from starting
 * a second refresh.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.AbstractTraceScanner;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Main pick display.
 */
public class PickWidget extends LinearLayoutWidget implements ActionListener, ListSelectionListener, ITraceTableScannerMonitor {

	protected JTextField binSizeField=new JTextField(STRINGS[8]);
	protected JCheckBox optionCheckBox=new JCheckBox(STRINGS[6]);
	protected JButton runButton = new JButton(STRINGS[0]);
	protected JProgressBar progressBar = new JProgressBar();
	protected JButton nextButton = new JButton(STRINGS[9]);
	protected JButton previousButton = new JButton(STRINGS[7]);
	/**
	 * Starts true, so selection events are ignored until the first recompute has built bins; it is
	 * also set around selection changes made by the code.
	 */
	protected boolean updating = true;
	/**
	 * Comes from the constructor's autoRefresh; when true, selection changes only notify listeners
	 * and refreshEnsemble does nothing.
	 */
	protected boolean broadcast=false;
	protected TableWidget table=new TableWidget();
	/**
	 * Filled from the selected bin by refreshEnsemble unless broadcast is set.
	 */
	protected Ensemble ensemble=new Ensemble();
	protected GenericObjectListener listener=new GenericObjectListener();
	/**
	 * Its bins are both the rows of the table and the source of the traces used by
	 * applyToEnsemble.
	 */
	protected PickTableModel model=new PickTableModel();
	private static final String[] STRINGS;

	// Decode the encoded string table
	static {
		String[] strings=new String[13];
		int count=0;
		String data="";
		int dataLength=data.length();
		int chunkLength=15;
		int position=-1;
		int key=68;
		boolean secondPart=false;
		while (true) {
			position++;
			char[] chars=data.substring(position,position+chunkLength).toCharArray();
			for (int index=0;index<chars.length;index++) {
				int mask;
				switch (index%7) {
					case 0: mask=56; break;
					case 1: mask=61; break;
					case 2: mask=44; break;
					case 3: mask=93; break;
					case 4: mask=80; break;
					case 5: mask=32; break;
					default: mask=95; break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
			}
			strings[count++]=new String(chars).intern();
			position+=chunkLength;
			if (position<dataLength) {
				chunkLength=data.charAt(position);
				continue;
			}
			if (secondPart) break;
			data="";
			dataLength=data.length();
			chunkLength=5;
			position=-1;
			key=71;
			secondPart=true;
		}
		STRINGS=strings;
	}
	
	/**
	 * One offset bin and the trace indices that fall in it
	 */
	protected class PickBin {
		public int kind=1;  // negative for the second bin of a pair in dual mode
		/**
		 * Counted in scan 1, then reset to zero and counted again as indices are stored in scan 2.
		 */
		public int count=0;
		/**
		 * Row indices of this bin's traces, sized from the scan 1 count; stays null for a bin that
		 * got no traces.
		 */
		public long[] times;
		/**
		 * A bin covers offsets from start up to end, with start equal to index times bin width;
		 * for example, width 100 makes bin 3 cover 300 to 400.
		 */
		public double start;
		public double end;
	}
	
	/**
	 * Scans the trace table and sorts the traces into offset bins
	 */
	protected class PickTraceTable extends AbstractTraceScanner {
		protected double binWidth=100.0;
		public boolean dualMode=false;
		public ArrayList<PickBin> bins=new ArrayList<PickBin>();
		/**
		 * Chooses what processPair does with each trace: 0 tracks the largest offset, 1 counts,
		 * and 2 stores indices.
		 */
		protected int phase=0;
		/**
		 * Each shot and receiver row projected onto one direction, indexed by shotRow and
		 * receiverRow; in dual mode, the sign of receiver minus shot picks the bin of a pair.
		 */
		protected double[] shotProjections;
		protected double[] receiverProjections;
		protected double totalLength;
		private static final String[] STRINGS;

		// Decode the encoded string table
		static {
			String[] strings=new String[2];
			int count=0;
			String data="";
			int dataLength=data.length();
			int chunkLength=7;
			int position=-1;
			while (true) {
				position++;
				char[] chars=data.substring(position,position+chunkLength).toCharArray();
				for (int index=0;index<chars.length;index++) {
					int mask;
					switch (index%7) {
						case 0: mask=119; break;
						case 1: mask=54; break;
						case 2: mask=86; break;
						case 3: mask=11; break;
						case 4: mask=125; break;
						case 5: mask=67; break;
						default: mask=9; break;
					}
					chars[index]=(char)(chars[index]^(71^mask));
				}
				strings[count++]=new String(chars).intern();
				position+=chunkLength;
				if (position<dataLength) {
					chunkLength=data.charAt(position);
					continue;
				}
				break;
			}
			STRINGS=strings;
		}
		
		/**
		 * Returns one value per table row, computed from two coordinate columns looked up by name
		 * as first*cos plus second*sin of the angle; on any failure it logs the exception and
		 * returns null.
		 */
		protected double[] projectTable(double degrees,Table_Abstract table) {
			try {
				int count=table.row_count();
				double[] p=new double[count];
				int xIndex=table.column_indexOfColumn(STRINGS[0]);
				int yIndex=table.column_indexOfColumn(STRINGS[1]);
				for (int i=0;i<count;i++) {
					double x=table.getDouble(i,xIndex);
					double y=table.getDouble(i,yIndex);
					p[i]=x*Math.cos(degrees)+y*Math.sin(degrees);
				}
				return p;
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return null;
			}
		}
		
		/**
		 * The three scans must run in order: the bin count depends on the maximum from scan 0, and
		 * scan 2 writes into arrays sized by scan 1. An exception is logged and leaves the bins as
		 * far as they were built.
		 */
		public void rebuild(ITraceTableScannerMonitor monitor,double binWidth) {
			try {
				this.bins.clear();
				// The width is never below 10.
				this.binWidth=Math.max(10.0,binWidth);
				RefractionContext context=RefractionContext.getInstance();
				ITraceTable source=context.getTraceSource().traceTable();
				double degrees=CheckState.getVelocity();
				shotProjections=projectTable(degrees,context.shotTable());
				receiverProjections=projectTable(degrees,context.receiverTable());
				// Scan 0: Get maximum offset
				phase=0;
				totalLength=0;
				scan(source,monitor);
				// Scan 1: Count the traces per bin
				phase=1;
				// One extra width gives the largest offset a bin of its own; for example, a
				// maximum of 950 with width 100 gives 1050, so 10 bins are made and offset 950
				// lands in bin 9.
				totalLength+=this.binWidth;
				int binCount=(int)(totalLength/this.binWidth);
				for (int i=0;i<binCount;i++) {
					PickBin bin=new PickBin();
					bin.start=i*this.binWidth;
					bin.end=bin.start+this.binWidth;
					this.bins.add(bin);
					// In dual mode each offset range gets two neighbouring bins, kind 1 at an even
					// index and kind -1 at the next odd index.
					if (dualMode) {
						bin=new PickBin();
						bin.kind=-1;
						bin.start=i*this.binWidth;
						bin.end=bin.start+this.binWidth;
						this.bins.add(bin);
					}
				}
				scan(source,monitor);
				// Allocate the index arrays of non-empty bins
				for (PickBin bin : this.bins) {
					if (bin.count>0) {
						bin.times=new long[bin.count];
					}
					bin.count=0;
				}
				// Scan 2: Fill the bins
				phase=2;
				scan(source,monitor);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		/**
		 * Called by the scanner once per trace, with offset, shotRow, receiverRow and currentRow
		 * set for that trace. An exception is logged and only that trace is skipped.
		 */
		@Override
		public void processPair() throws Exception {
			try {
				if (phase==0) {
					totalLength=Math.max(totalLength,this.offset);
				} else {
					// Truncation picks the bin: offset 250 with width 100 lands in bin 2.
					int binIndex=(int)(this.offset/binWidth);
					PickBin bin=this.bins.get(binIndex);
					// In dual mode, a negative receiver-shot projection goes to the second bin of the pair
					if (dualMode) {
						// Doubling maps offset bin i to the pair at 2i and 2i+1; for example,
						// offset bin 2 becomes index 4, or 5 when the receiver projects below the
						// shot.
						binIndex*=2;
						double angle=receiverProjections[this.receiverRow]-shotProjections[this.shotRow];
						if (angle<0) {
							binIndex++;
						}
						bin=this.bins.get(binIndex);
					}
					if (phase==1) {
						bin.count++;
					} else {
						// The length check stops scan 2 from writing past the array if a bin gets
						// more traces than scan 1 counted.
						if (bin.count<bin.times.length) {
							bin.times[bin.count]=this.currentRow;
							bin.count++;
						}
					}
				}
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		/**
		 * No work is needed after a scan, because rebuild drives the phases itself.
		 */
		@Override
		public void finish() throws Exception {}
	}
	
	/**
	 * Utility class for deriving the JTable data interface
	 */
	protected class PickTableModel extends AbstractTableModel {
		public PickTraceTable data=new PickTraceTable();
		private static final String[] STRINGS;

		// Decode the encoded string table
		static {
			String[] strings=new String[11];
			int count=0;
			String data="";
			int dataLength=data.length();
			int chunkLength=5;
			int position=-1;
			int key=1;
			boolean secondPart=false;
			while (true) {
				position++;
				char[] chars=data.substring(position,position+chunkLength).toCharArray();
				for (int index=0;index<chars.length;index++) {
					int mask;
					switch (index%7) {
						case 0: mask=20; break;
						case 1: mask=81; break;
						case 2: mask=126; break;
						case 3: mask=55; break;
						case 4: mask=19; break;
						case 5: mask=69; break;
						default: mask=117; break;
					}
					chars[index]=(char)(chars[index]^(key^mask));
				}
				strings[count++]=new String(chars).intern();
				position+=chunkLength;
				if (position<dataLength) {
					chunkLength=data.charAt(position);
					continue;
				}
				if (secondPart) break;
				data="";
				dataLength=data.length();
				chunkLength=7;
				position=-1;
				key=86;
				secondPart=true;
			}
			STRINGS=strings;
		}

		@Override
		public boolean isCellEditable(int rowIndex,int columnIndex) { return false; }
		/**
		 * One row per bin, in list order, so a selected row index is also a bin index.
		 */
		@Override
		public int getRowCount() { return this.data.bins.size(); }
		@Override
		public int getColumnCount() { return 4; }
		@Override
		public String getColumnName(int columnIndex) {
			try {
				if (columnIndex==0) return STRINGS[4];
				if (columnIndex==1) return STRINGS[9];
				if (columnIndex==2) return STRINGS[0];
				if (columnIndex==3) return STRINGS[5];
				return STRINGS[6];
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return STRINGS[6];
			}
		}
		@Override
		public Object getValueAt(int rowIndex,int columnIndex) {
			try {
				// Rows out of range return a fixed string instead of throwing.
				if ((rowIndex<0)||(rowIndex>=this.data.bins.size())) return STRINGS[3];
				// Adding 0.5 before truncation rounds the bin limits; for example, 149.6 is shown
				// as 150.
				if (columnIndex==0) return Integer.toString((int)(0.5+this.data.bins.get(rowIndex).start));
				if (columnIndex==1) return Integer.toString((int)(0.5+this.data.bins.get(rowIndex).end));
				if (columnIndex==2) return Integer.toString(this.data.bins.get(rowIndex).count);
				if (columnIndex==3) {
					// The fourth column tells the two bins of a pair apart only in dual mode;
					// otherwise every row shows the same text.
					if (!this.data.dualMode) return STRINGS[1];
					if (this.data.bins.get(rowIndex).kind<0) return STRINGS[2];
					return STRINGS[8];
				}
				return STRINGS[7];
			} catch (Exception e) {
				ExceptionMonitor.add(e);
				return STRINGS[10];
			}
		}
	}
	
	/**
	 * Get the modified ensemble
	 */
	public Ensemble getEnsemble() {
		return this.ensemble;
	}

	/**
	 * Get the broadcaster
	 */
	public GenericObjectListener getListener() {
		return this.listener;
	}
	
	/**
	 * Create a Pick Display widget.
	 */
	public PickWidget(boolean showButtons,boolean autoRefresh) {
		super(LinearLayoutWidget.Direction.Vertical,0,null);
		try {
			
			// Broadcast mode is fixed at construction.
			this.broadcast=autoRefresh;
			
			GridLayoutWidget grid=this.createGridLayoutWidget(0,STRINGS[12],0);
			int column=0;
			grid.addSimple(column++,new JLabel(STRINGS[4]),this.binSizeField);
			grid.addSimple(column++,this.optionCheckBox,new JLabel(STRINGS[1]));
			grid.addSimple(column++,this.runButton,this.progressBar);
			this.progressBar.setMaximum(100);
			if (showButtons) {
				grid=this.createGridLayoutWidget(0,STRINGS[5],0);
				column=0;
				grid.addSimple(column++,this.previousButton,this.nextButton);
				this.nextButton.addActionListener(this);
				this.previousButton.addActionListener(this);
			}
			this.runButton.addActionListener(this);
			// Single selection matches applyToEnsemble, which reads only getSelectedRow.
			this.table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.table.getTable().getSelectionModel().addListSelectionListener(this);
			this.table.getTable().setModel(this.model);
			this.addComponent(this.table,10);
			
			Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	
	/**
	 * Must be processed in response to bin selection.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			// Selections made by recompute and the step methods are ignored here, because those
			// callers refresh on their own.
			if (this.updating) return;
			// Only events from this table's own selection model are handled.
			if (e.getSource()!=this.table.getTable().getSelectionModel()) return;
			if (!this.updating) {
				if (this.broadcast) {
					this.listener.broadcast(this,null);
				} else {
					this.refreshEnsemble();
				}
			}
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	} 

	/**
	 * Refresh the ensemble
	 */
	public void refreshEnsemble() {
		try {
			// In broadcast mode this widget's own ensemble is left untouched, and the notification
			// sent from valueChanged takes the place of the refresh.
			if (this.broadcast) return;
			this.applyToEnsemble(this.ensemble,true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Apply our data to a provided ensemble.
	 */
	public void applyToEnsemble(Ensemble ensemble,boolean sendBroadcast) {
		try {
			int index=this.table.getTable().getSelectedRow();
			int binCount=this.model.data.bins.size();
			// Traces are cleared before the range check, so with no valid selection the ensemble
			// ends up empty.
			ensemble.clearTraces(false);
			if ((index<0)||(index>=binCount)) return;
			PickBin bin=this.model.data.bins.get(index);
			RefractionContext context=RefractionContext.getInstance();
			// The stored trace rows and their count are handed to the context to load into the
			// ensemble; an empty bin passes null with a count of zero.
			context.ensemble_Indices(ensemble,bin.times,bin.count,true);
			ensemble.sortInt(0,STRINGS[10],STRINGS[3],STRINGS[11],STRINGS[2]);
			if (sendBroadcast) {
				this.listener.broadcast(this,null);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 *  Show the percent done
	 */
	@Override
	public void setPercentDone(double percent) {
		try {
			// The cast truncates, so 99.9 percent shows as 99.
			progressBar.setValue((int)percent);
			// recompute runs from a button click on the event thread, so a queued repaint would
			// not appear until the scans end; painting at once keeps the bar moving.
			progressBar.paintImmediately(0,0,600,30);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Messages are ignored.
	 */
	public void setMessage(String message) {}

	/**
	 * Rebuild the table
	 */
	public void recompute() {
		try {
			// Force no re-entrance
			this.updating=true;
			// Get settings and rebuild
			int binSize=Tools_Widget.extractInteger(this.binSizeField,50,1,5000);
			// Dual mode is read before rebuild, because the bin layout depends on it.
			this.model.data.dualMode=this.optionCheckBox.isSelected();
			// This widget is passed as the scan monitor, so progress reaches setPercentDone.
			this.model.data.rebuild(this,binSize);
			this.progressBar.setValue(0);
			// Report to table
			this.model.fireTableStructureChanged();
			this.progressBar.setValue(0);
			this.model.fireTableStructureChanged();
			// Select the first bin
			this.table.getTable().setRowSelectionInterval(0,0);
			this.updating=false;
			this.refreshEnsemble();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Move down
	 */
	public void selectNext(boolean autoRefresh) {
		try {
			int count=this.model.data.bins.size();
			if (count<1) return;
			int index=this.table.getTable().getSelectedRow();
			// Stops at the last row; with no selection, getSelectedRow gives -1, so the first row
			// is selected.
			if (index>=count-1) return;
			// Suppressing valueChanged leaves the autoRefresh argument as the only thing that
			// decides whether a refresh runs.
			this.updating=true;
			this.table.getTable().setRowSelectionInterval(index+1,index+1);
			this.updating=false;
			if (autoRefresh) {
				this.refreshEnsemble();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Move up
	 */
	public void selectPrevious(boolean autoRefresh) {
		try {
			int count=this.model.data.bins.size();
			if (count<1) return;
			int index=this.table.getTable().getSelectedRow();
			// Does nothing at the first row, and also when no row is selected, because
			// getSelectedRow then gives -1.
			if (index<1) return;
			this.updating=true;
			this.table.getTable().setRowSelectionInterval(index-1,index-1);
			this.updating=false;
			if (autoRefresh) {
				this.refreshEnsemble();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Receive button clicks
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Buttons are told apart by identity; the step buttons always ask for a refresh, which
			// still has no effect in broadcast mode.
			if (e.getSource()==this.runButton) {
				this.recompute();
			} else if (e.getSource()==this.previousButton) {
				this.selectPrevious(true);
			} else if (e.getSource()==this.nextButton) {
				this.selectNext(true);
			}
		} catch (Exception e2) {
			ExceptionMonitor.add(e2);
		}
	}

}
