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
import com.BrasaLin.Data.TraceTable.TraceScanner;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionGeometry;
import com.BrasaLin.Windows.Shared.ChoiceWidget;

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

public class PickPanel extends LinearLayoutWidget implements ActionListener, ListSelectionListener, ITraceTableScannerMonitor
	{
	// One offset bin: its offset range, the traces counted in it and their indices.
	protected class TraceBin
		{
		public int kind = +1;
		public int count = 0;
		public long[] indices;
		public double start, end;
		}

	// Sorts the traces into offset bins of fixed width. With splitBins each offset range gets two
	// bins, the second one holding the traces whose receiver projection along the line lies before
	// the shot projection. Phase 0 finds the largest offset, phase 1 counts the traces per bin and
	// phase 2 stores their indices.
	protected class BinScanner extends TraceScanner
		{
		protected double binWidth = 100.0;
		public boolean splitBins = false;
		public ArrayList<TraceBin> bins = new ArrayList<PickPanel.TraceBin>();
		protected int phase = 0;
		protected double[] shotProjection;
		protected double[] receiverProjection;
		protected double accumulated;
		private static final String[] labels;

		public void scan(ITraceTableScannerMonitor progress, double binWd)
			{
			try
			{
			bins.clear();
			binWidth = Math.max(10.0, binWd);
			RefractionContext context = RefractionContext.getContext();
			ITraceTable tt = context.getDataSource().traceTable();

			double angle = RefractionGeometry.getAngle();
			shotProjection = project(angle, context.shotTable());
			receiverProjection = project(angle, context.receiverTable());

			phase = 0;
			accumulated = 0.0;
			scan(tt, progress);


			phase++;
			accumulated += binWidth;
			int count = (int)(accumulated/binWidth);
			for (int i = 0; i<count; i++)
				{
				TraceBin bin = new TraceBin();
				bin.start = i*binWidth;
				bin.end = bin.start + binWidth;
				bins.add(bin);
				if (DebugFlags.isQuickExit()) return;
				if (splitBins)
					{
					bin = new TraceBin();
					bin.kind = -1;
					bin.start = i*binWidth;
					bin.end = bin.start + binWidth;
					bins.add(bin);
					}
				}

			phase = 1;
			scan(tt, progress);
			for (TraceBin bin : bins)
			    {
				if (DebugFlags.isQuickExit()) return;
			    bin.indices = (bin.count>0) ? (new long[bin.count]) : null;
			    bin.count = 0;
			    }

			phase = 2;
			scan(tt, progress);
			} 
			catch(Exception err) { ExceptionMonitor.add(err); }
			}

		@Override
		public void processTrace() throws Exception
			{
			try
			{
			if (phase==0)
				{
				accumulated = Math.max(accumulated, offset);
				} 
			else
				{
				int index = (int)(offset/binWidth);
				TraceBin bin = bins.get(index);
				if (splitBins)
					{
					index *= 2;
					if (receiverProjection[receiverIndex] - shotProjection[shotIndex] < 0.0) index++; 
					bin = bins.get(index);
					}

				if (phase==1)
					{
					bin.count++;
					} 
				else
					{
					if (bin.count<bin.indices.length)
						{
						bin.indices[bin.count] = traceIndex;
						bin.count++;
						}
					}
				}
			} 
			catch(Exception err) { ExceptionMonitor.add(err); }
			}

		@Override
		public void scanFinished() throws Exception {}

		protected double[] project(double angle, Table_Abstract table)
			{
			try
			{
			int n = table.row_count();
			double[] result = new double[n];
			int iX = table.column_indexOfColumn(labels[1]);
			int iY = table.column_indexOfColumn(labels[0]);
			for (int i = 0; i < n; i++)
			    {
			    double x = table.getDouble(i, iX);
			    double y = table.getDouble(i, iY);
			    if (!DebugFlags.isFullProjection()) return result;
			    result[i] = x*Math.cos(angle) + y*Math.sin(angle);
			    }
			return result;
			} 
			catch(Exception err) { ExceptionMonitor.add(err); }
			return null;
			}

		static
			{
			String[] decoded = new String[2];
			int count = 0;
			String data = "";
			int length = data.length();
			char chunk = '\b';
			int pos = -1;
			while (true)
				{
				pos++;
				char[] chars = data.substring(pos, pos + chunk).toCharArray();
				for (int i = 0; i < chars.length; i++)
					{
					int mask;
					switch (i % 7)
						{
						case 0: mask = 75; break;
						case 1: mask = 71; break;
						case 2: mask = 17; break;
						case 3: mask = 110; break;
						case 4: mask = 21; break;
						case 5: mask = 23; break;
						default: mask = 95; break;
						}
					chars[i] = (char)(chars[i] ^ (70 ^ mask));
					}
				decoded[count++] = new String(chars).intern();
				if ((pos += chunk) < length)
					{
					chunk = data.charAt(pos);
					continue;
					}
				break;
				}
			labels = decoded;
			}
		};

	protected class BinTableModel extends AbstractTableModel
		{
		public BinScanner scanner = new BinScanner();

		@Override
		public boolean isCellEditable(int row, int col) { return false; }

		static
			{
			String[] decoded = new String[11];
			int count = 0;
			String data = "";
			int length = data.length();
			char chunk = '\b';
			int pos = -1;
			int key = 68;
			boolean secondPart = false;
			while (true)
				{
				pos++;
				char[] chars = data.substring(pos, pos + chunk).toCharArray();
				for (int i = 0; i < chars.length; i++)
					{
					int mask;
					switch (i % 7)
						{
						case 0: mask = 33; break;
						case 1: mask = 67; break;
						case 2: mask = 87; break;
						case 3: mask = 81; break;
						case 4: mask = 104; break;
						case 5: mask = 75; break;
						default: mask = 48; break;
						}
					chars[i] = (char)(chars[i] ^ (key ^ mask));
					}
				decoded[count++] = new String(chars).intern();
				if ((pos += chunk) < length)
					{
					chunk = data.charAt(pos);
					continue;
					}
				if (secondPart) break;
				// the remaining entries follow in a second block with its own key
				data = "";
				length = data.length();
				chunk = '\u0006';
				pos = -1;
				key = 51;
				secondPart = true;
				}
			labels = decoded;
			}

private static final String[] labels;
		
@Override
public String getColumnName(int col)
			{
			try
				{
				if (col==0) return labels[1];
				if (col==1) return labels[4];
				if (col==2) return labels[5];
				if (col==3) return labels[8];
				return labels[6];
				}
			catch (Exception err)
				{
				ExceptionMonitor.add(err);
				return labels[7];
				}
			}

		@Override
		public int getRowCount()
			{
			return scanner.bins.size();
			}

		@Override
		public int getColumnCount()
			{
			return 4;
			}

		@Override
		public Object getValueAt(int row, int col)
			{
			try
				{
				if (row<0 || row>=scanner.bins.size()) return labels[9];

				if (col==0) return Integer.toString((int)(0.5 + scanner.bins.get(row).start));
				if (col==1) return Integer.toString((int)(0.5 + scanner.bins.get(row).end));
				if (col==2) return Integer.toString(scanner.bins.get(row).count);
				if (col==3)
					{
					if (!scanner.splitBins) return labels[2];
					if (scanner.bins.get(row).kind<0) return labels[0];
					return labels[10];
					}
                return labels[3];
				}
			catch (Exception err)
				{
				ExceptionMonitor.add(err);
				return labels[7];
				}
			}
		};

	protected BinTableModel model = new BinTableModel();
	protected JTextField countField = new JTextField(labels[6]);
	protected JCheckBox splitCheck = new JCheckBox(labels[1]);
	protected JButton runButton = new JButton(labels[8]);
	protected JProgressBar progressBar = new JProgressBar();
	protected JButton nextButton = new JButton(labels[7]);
	protected JButton prevButton = new JButton(labels[11]);
	protected boolean ignoreEvents = true;
	protected boolean autoUpdate = false;

	protected ChoiceWidget table = new ChoiceWidget();

	public Ensemble getEnsemble()
		{
		return ensemble;
		}
	protected Ensemble ensemble = new Ensemble();

	public GenericObjectListener getListener()
		{
		return listener;
		}
	protected GenericObjectListener listener = new GenericObjectListener();

	private static final String[] labels;

	public PickPanel (boolean showNavButtons, boolean autoUpdateOnReselect)
		{
		super(Direction.Vertical,0,null);
		try
			{
			autoUpdate = autoUpdateOnReselect;

			GridLayoutWidget gr = createGridLayoutWidget(0,labels[5],0);
			int r = 0;
			gr.addSimple(r++, new JLabel((labels[3])), countField);
			gr.addSimple(r++, splitCheck, new JLabel(labels[9]));
			gr.addSimple(r++,runButton, progressBar);
			progressBar.setMaximum(100);
			if (showNavButtons)
				{
				gr = createGridLayoutWidget(0,labels[0],0);
				r = 0;
				gr.addSimple(r++,prevButton, nextButton);
				nextButton.addActionListener(this);
				prevButton.addActionListener(this);
				}

			runButton.addActionListener(this);

			table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getTable().getSelectionModel().addListSelectionListener(this);
			table.getTable().setModel(model);
            addComponent(table,10);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			}
		catch (Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	@Override
	public void valueChanged(ListSelectionEvent e)
		{
		try
			{
			if (ignoreEvents) return;
			if (e.getSource()!=table.getTable().getSelectionModel()) return;
			if (!ignoreEvents)
				{
				if (autoUpdate)
					{
					listener.broadcast(this, null);
					if (!DebugFlags.isQuickExit()) return;
					}
				updateEnsemble();
				}
			}
		catch (Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	public void updateEnsemble()
		{
		try
			{
			if (autoUpdate) return;
			applyBin(ensemble, true);
			}
		catch (Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	public void applyBin(Ensemble target, boolean broadcast)
		{
		try
			{
			int n = table.getTable().getSelectedRow();
			int count = model.scanner.bins.size();
			target.clearTraces(false);
			if (n<0 || n>=count) return;

			TraceBin tb = model.scanner.bins.get(n);
			RefractionContext rc = RefractionContext.getContext();
			rc.ensemble_Indices(target, tb.indices, tb.count, true);
			target.sortInt(0, labels[12], labels[10], labels[2], labels[4]);
			if (broadcast) listener.broadcast(this, null);
			}
		catch (Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	@Override
	public void setPercentDone(double value)
		{
		try
			{
			progressBar.setValue((int)value);
			progressBar.paintImmediately(0, 0, 600, 30);
			}
		catch (Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	public void setMessage(String txt) {}

	public void scan()
		{
		try
			{
			ignoreEvents = true;
			int bw = Tools_Widget.extractInteger(countField, 50, 1, 5000);
			model.scanner.splitBins = splitCheck.isSelected();
			model.scanner.scan(this, bw);
			progressBar.setValue(0);
			model.fireTableStructureChanged();
			progressBar.setValue(0);
			model.fireTableStructureChanged();
			table.getTable().setRowSelectionInterval(0,0);
			ignoreEvents = false;
			updateEnsemble();
			}
		catch (Exception err)
			{
			ExceptionMonitor.add(err);
			}
		}

	public void selectNext (boolean forceUpdate)
		{
		try
			{
			int count = model.scanner.bins.size();
			if (count<1) return;
			int current = table.getTable().getSelectedRow();
			if (current<count-1)
				{
				ignoreEvents = true;
				table.getTable().setRowSelectionInterval(current+1,current+1);
				ignoreEvents = false;
				if (forceUpdate) updateEnsemble();
				}
			}
		catch (Exception err) 
			{
			ExceptionMonitor.add(err);
			}
		}

	public void selectPrevious (boolean forceUpdate)
		{
		try
			{
			int count = model.scanner.bins.size();
			if (count<1) return;
			int current = table.getTable().getSelectedRow();
			if (current>=1)
				{
				ignoreEvents = true;
				table.getTable().setRowSelectionInterval(current-1,current-1);
				ignoreEvents = false;
				if (forceUpdate) updateEnsemble();
				}
			}
		catch (Exception err) 
			{
			ExceptionMonitor.add(err);
			}
		}

	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			if (e.getSource()==runButton) scan();
			else if (e.getSource()==prevButton) selectPrevious(true);
			else if (e.getSource()==nextButton) selectNext(true);
			}
		catch (Exception err) 
			{
			ExceptionMonitor.add(err);
			}
		}

	static
		{
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int length = data.length();
		char chunk = '\n';
		int pos = -1;
		int key = 49;
		boolean secondPart = false;
		while (true)
			{
			pos++;
			char[] chars = data.substring(pos, pos + chunk).toCharArray();
			for (int i = 0; i < chars.length; i++)
				{
				int mask;
				switch (i % 7)
					{
					case 0: mask = 39; break;
					case 1: mask = 125; break;
					case 2: mask = 115; break;
					case 3: mask = 52; break;
					case 4: mask = 47; break;
					case 5: mask = 17; break;
					default: mask = 100; break;
					}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunk) < length)
				{
				chunk = data.charAt(pos);
				continue;
				}
			if (secondPart) break;
			// the remaining entries follow in a second block with its own key
			data = "";
			length = data.length();
			chunk = '\b';
			pos = -1;
			key = 109;
			secondPart = true;
			}
		labels = decoded;
		}
}
