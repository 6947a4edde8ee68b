/*
 * Shows up to ten consecutive traces of a Segy file, starting at a trace the user picks with a
 * text field or a slider. TraceHeaderTableModel reads each trace's first 240 bytes after the
 * 3600-byte file header and shows one row per byte offset, read as the numeric type chosen in the
 * combo box. EnsembleTableModel shows the sample values that Segy loads into a shared Ensemble.
 * Segy events, the field and the slider all lead to reloadTraces, which rebuilds both tables and
 * then notifies the broadcaster's listeners. The updating flag keeps a control changed by code
 * from starting a second reload.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ChoiceWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class SegyEnsembleWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ActionListener, ItemListener, ChangeListener
{
	//::=====================================================
	//:: embedded class - TraceHeaderTableModel
	//::-----------------------------------------------------
	public class TraceHeaderTableModel extends AbstractTableModel
	{
		/**
		 * Titles for the ten trace slots; slot k is shown as column k + 1, and loadTraces
		 * overwrites each filled slot's title with the 1-based trace number.
		 */
		protected ArrayList<String> traceLabels = new ArrayList<String>();

		/**
		 * Ten 240-byte buffers created once in the constructor; loadTraces refills them in place
		 * rather than allocating on each load.
		 */
		protected ArrayList<ByteBuffer> traceBuffers = new ArrayList<ByteBuffer>();

		protected DataType dataType = DataType.Int;

		/**
		 * Number of leading slots filled by the last load; only 1 + traceCount columns are shown.
		 */
		protected int traceCount = 0;

		/**
		 * Scratch space for the header just read; it is copied into a slot only when a full 240
		 * bytes came back.
		 */
		protected byte[] currentHeader = new byte[240];

		/**
		 * Copy of the first header from the latest load that read any trace; a load that reads
		 * none leaves the earlier content here.
		 */
		protected byte[] firstHeader = new byte[240];

		/**
		 * Labels for 2-byte reads, formatted from the 1-based start byte i and i + 1, so row 0
		 * gets 1 and 2.
		 */
		protected ArrayList<String> shortRowLabels = new ArrayList<String>();

		/**
		 * Labels for 4-byte reads, formatted from i and i + 3, so row 0 gets 1 and 4.
		 */
		protected ArrayList<String> defaultRowLabels = new ArrayList<String>();

		private static final String[] headerStrings;

		/**
		 * Two decodeStrings runs share one key but use different salts; the second run appends
		 * after the entries of the first.
		 */
		static
		{
			String[] decoded = new String[8];
			int count = decodeStrings("", 7, 13, new int[] { 61, 79, 49, 18, 96, 32, 89 }, decoded, 0);
			decodeStrings("", 7, 40, new int[] { 61, 79, 49, 18, 96, 32, 89 }, decoded, count);
			headerStrings = decoded;
		}

		/**
		 * Builds the ten slots and 240 labels of each kind, one per byte offset, although
		 * getRowCount shows only 239 or 237 of them.
		 */
		public TraceHeaderTableModel()
		{
			try
			{
				for (int i = 0; i < 10; i++)
				{
					traceLabels.add(headerStrings[0]);
					traceBuffers.add(ByteBuffer.allocate(240));
				}
				for (int i = 1; i <= 240; i++)
				{
					shortRowLabels.add(String.format(headerStrings[6], i, i + 1));
					defaultRowLabels.add(String.format(headerStrings[2], i, i + 3));
				}
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}

		/**
		 * Hides every trace column by zeroing the count; buffers and titles are kept for the next
		 * load.
		 */
		public void resetTraces()
		{
			try
			{
				traceCount = 0;
				fireTableStructureChanged();
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}

		/**
		 * A structure change is fired because the row count depends on the type.
		 */
		public void setDataType(DataType dataType)
		{
			try
			{
				this.dataType = dataType;
				fireTableStructureChanged();
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}

		/**
		 * Reads the headers of 0-based traces firstTrace to firstTrace + 9, packing successful
		 * reads from slot 0 so a skipped trace leaves no gap. Trace i starts at 3600 + i *
		 * traceBytes; with traceBytes 1240 and firstTrace 2 the first read is at 3600 + 2480 =
		 * 6080. Offsets below 3600, as from a negative index, or at or past the file end are
		 * skipped.
		 */
		public void loadTraces(String fileName, int firstTrace, ByteOrder order, int traceBytes)
		{
			try
			{
				traceCount = 0;
				RandomAccessFile file = new RandomAccessFile(fileName, "r");
				// A file shorter than the 3600-byte header holds no traces; traceCount is already
				// 0 at this point.
				if (file.length() < 3600)
				{
					file.close();
					return;
				}
				long length = file.length();
				for (int i = firstTrace; i < firstTrace + 10; i++)
				{
					long offset = 3600L + (long) i * traceBytes;
					if (offset >= 3600 && offset < length)
					{
						file.seek(offset);
						// A short read near the file end leaves the slot unused and traceCount
						// unchanged.
						if (file.read(currentHeader, 0, 240) == 240)
						{
							ByteBuffer buffer = traceBuffers.get(traceCount);
							buffer.rewind();
							buffer.put(currentHeader);
							// The order can be set after put because put copies raw bytes; the
							// getShort and getInt calls in getValueAt apply it when they read.
							buffer.order(order);
							traceLabels.set(traceCount, Integer.toString(i + 1));
							if (traceCount == 0)
							{
								System.arraycopy(currentHeader, 0, firstHeader, 0, 240);
							}
							traceCount++;
						}
					}
				}
				file.close();
				// The column count depends on traceCount, so the JTable must rebuild its columns.
				fireTableStructureChanged();
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}

		/**
		 * Returns the model's own array, which the next load that reads a trace overwrites.
		 */
		public byte[] getFirstTraceHeader()
		{
			return firstHeader;
		}

		@Override
		public String getColumnName(int col)
		{
			try
			{
				// Column 0 holds the row labels; column c shows slot c - 1.
				if (col == 0)
				{
					return headerStrings[4];
				}
				else
				{
					return traceLabels.get(col - 1);
				}
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
			return headerStrings[3];
		}

		@Override
		public int getRowCount()
		{
			// Each row starts at its byte offset, so the count is the last start that still fits
			// in 240 bytes: 240 - 2 + 1 = 239 for shorts and 240 - 4 + 1 = 237 for 4-byte types.
			if (dataType == DataType.Short)
			{
				return 239;
			}
			else
			{
				return 237;
			}
		}

		@Override
		public int getColumnCount()
		{
			// One label column plus one per loaded trace; with nothing loaded only the label
			// column is shown.
			return 1 + traceCount;
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			try
			{
				if (col == 0)
				{
					if (dataType == DataType.Short)
					{
						return shortRowLabels.get(row);
					}
					else
					{
						return defaultRowLabels.get(row);
					}
				}
				int trace = col - 1;
				if (trace >= 0 && trace < traceCount)
				{
					// The row is a byte offset. These absolute gets leave the buffer position
					// alone and use the order set in loadTraces, so row 8 read as Int takes bytes
					// 8 to 11.
					ByteBuffer buffer = traceBuffers.get(trace);
					if (dataType == DataType.Short)
					{
						return Integer.toString(buffer.getShort(row));
					}
					else if (dataType == DataType.Int)
					{
						return Integer.toString(buffer.getInt(row));
					}
					else if (dataType == DataType.Float)
					{
						return Float.toString(buffer.getFloat(row));
					}
					else if (dataType == DataType.Long)
					{
						return Long.toString(buffer.getLong(row));
					}
					else if (dataType == DataType.FloatIBM)
					{
						// IBM floats are read from the raw backing array at the same offset; the
						// buffer's order is not passed to this call.
						float v = Tools_ByteArray.extractFloatUsingIBM(buffer.array(), row);
						return Float.toString(v);
					}
					return headerStrings[5];
				}
				else
				{
					return headerStrings[7];
				}
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
			return headerStrings[1];
		}
	}

	//::=====================================================
	//:: embedded class - EnsembleTableModel
	//::-----------------------------------------------------
	public class EnsembleTableModel extends AbstractTableModel
	{
		/**
		 * The widget builds a new model on every reload but passes it the same Ensemble object,
		 * which is refilled in place.
		 */
		protected Ensemble ensemble;

		/**
		 * 0-based index of the first trace shown; it is used only for column titles.
		 */
		protected int firstTrace;

		private static final String[] ensembleStrings;

		static
		{
			String[] decoded = new String[2];
			decodeStrings("", 5, 7, new int[] { 9, 97, 107, 87, 95, 109, 73 }, decoded, 0);
			ensembleStrings = decoded;
		}

		public EnsembleTableModel(int ft, Ensemble e)
		{
			ensemble = e;
			firstTrace = ft;
		}

		@Override
		public String getColumnName(int col)
		{
			try
			{
				if (col < 1)
				{
					return " ";
				}
				// Column c is titled firstTrace + c, the 1-based trace number; with firstTrace 4,
				// column 1 is titled 5.
				return Integer.toString(col + firstTrace);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
			return ensembleStrings[1];
		}

		@Override
		public int getRowCount()
		{
			try
			{
				if (ensemble == null)
				{
					return 0;
				}
				if (ensemble.traceCount() < 1)
				{
					return 0;
				}
				// The row count comes from trace 0 alone.
				return ensemble.trace(0).data().length();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public int getColumnCount()
		{
			try
			{
				if (ensemble == null)
				{
					return 0;
				}
				if (ensemble.traceCount() < 1)
				{
					return 0;
				}
				// An empty ensemble shows no columns at all, not even the row-number column.
				return 1 + ensemble.traceCount();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			try
			{
				if (ensemble == null)
				{
					return ensembleStrings[0];
				}
				if (ensemble.traceCount() < 1)
				{
					return ensembleStrings[1];
				}
				if (col < 1)
				{
					// Column 0 holds the 0-based sample index.
					return Integer.toString(row);
				}
				int trace = col - 1;
				return ensemble.trace(trace).data().getStringValue(row);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
			return ensembleStrings[1];
		}
	}

	/**
	 * The constructor registers this widget with the Segy's listener controller.
	 */
	protected Segy segy;

	/**
	 * Starts true so callbacks fired while the constructor fills the controls are ignored;
	 * handleGenericObjectListener clears it once a valid file has been loaded.
	 */
	protected boolean updating = true;

	protected ChoiceWidget headerPanel = new ChoiceWidget();

	protected ChoiceWidget ensemblePanel = new ChoiceWidget();

	/**
	 * Holds the 1-based number of the first trace; reloadTraces parses its text, so the text must
	 * be an integer.
	 */
	protected JTextField traceField = new JTextField("");

	/**
	 * The 0-based counterpart of traceField; handleGenericObjectListener sets its maximum from the
	 * trace count.
	 */
	protected JSlider traceSlider = new JSlider();

	/**
	 * itemStateChanged maps indices 0 to 3 to Int, Short, Float and FloatIBM.
	 */
	protected JComboBox<String> typeCombo = new JComboBox<String>();

	protected TraceHeaderTableModel headerModel = new TraceHeaderTableModel();

	protected GenericObjectListener broadcaster = new GenericObjectListener();

	/**
	 * Reused on every reload; it is cleared and refilled rather than replaced.
	 */
	protected Ensemble ensemble = new Ensemble();

	private static final String[] strings;

	/**
	 * The second run appends after the first, so the indices used below count across both runs.
	 */
	static
	{
		String[] decoded = new String[67];
		int count = decodeStrings("", 10, 26, new int[] { 28, 74, 68, 108, 69, 38, 26 }, decoded, 0);
		decodeStrings("", 8, 54, new int[] { 28, 74, 68, 108, 69, 38, 26 }, decoded, count);
		strings = decoded;
	}

	// Decodes length-prefixed, XOR-masked entries of data into out from index start; returns the next free index
	private static int decodeStrings(String data, int firstLength, int salt, int[] key, String[] out, int start)
	{
		// Each character is XORed with salt ^ key[i % key.length], and i restarts at 0 for each
		// entry; with salt 13 and key[0] 61, the mask for the first character is 13 ^ 61 = 48.
		// After each entry, the next character of data gives the length of the next entry, and
		// decoding stops when pos reaches the end of data.
		int count = start;
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] = (char) (chars[i] ^ (salt ^ key[i % key.length]));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length())
			{
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}

	/**
	 * Listeners added here are called at the end of each reloadTraces that completes.
	 */
	public GenericObjectListener getBroadcaster()
	{
		return broadcaster;
	}

	public SegyEnsembleWidget(Segy s)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			segy = s;
			segy.getListenerController().addListener(this);
			LinearLayoutWidget row = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
			row.addComponent(typeCombo, 0);
			typeCombo.addItem(strings[23]);
			typeCombo.addItem(strings[57]);
			typeCombo.addItem(strings[8]);
			typeCombo.addItem(strings[44]);
			// Index 0 is selected before the listener is attached, and the setDataType(Int) call
			// below matches that index, so the combo and the table agree from the start.
			typeCombo.setSelectedIndex(0);
			typeCombo.addItemListener(this);
			headerModel.setDataType(DataType.Int);
			traceField.setMinimumSize(new Dimension(100, 13));
			traceField.addActionListener(this);
			row.addComponent(traceField, 2);
			row.addComponent(traceSlider, 10);
			traceSlider.addChangeListener(this);
			JTabbedPane tabs = new JTabbedPane();
			String desc = buildDescription();
			// The description tab is added only when buildDescription returns more than ten
			// characters; after a failure it returns an empty string and the tab is left out.
			if (desc.length() > 10)
			{
				JEditorPane editor = new JEditorPane();
				editor.setContentType(strings[29]);
				editor.setEditable(false);
				editor.setText(desc);
				tabs.addTab(strings[43], new JScrollPane(editor));
			}
			tabs.addTab(strings[64], headerPanel);
			tabs.addTab(strings[26], ensemblePanel);
			addComponent(tabs, 10);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected String formatTraceLine(String field, String name, String num)
	{
		try
		{
			// Places the three parts between four fixed fragments; after a failure the empty
			// string drops the line from the description.
			return strings[65] + field + strings[22] + name + strings[33] + num + strings[37];
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return "";
	}

	protected String buildDescription()
	{
		try
		{
			String desc = strings[61];
			desc += strings[42];
			desc += strings[46];
			desc += strings[19];
			desc += strings[51];
			desc += strings[62];
			desc += strings[52];
			desc += strings[56];
			desc += strings[58];
			desc += strings[35];
			desc += strings[21];
			desc += strings[11];
			desc += strings[28];
			desc += strings[38];
			desc += strings[13];
			desc += strings[30];
			desc += strings[18];
			desc += formatTraceLine(strings[15], strings[24], strings[55]);
			desc += formatTraceLine(strings[9], strings[66], strings[4]);
			desc += formatTraceLine(strings[20], strings[31], strings[7]);
			desc += formatTraceLine(strings[20], strings[25], strings[7]);
			desc += formatTraceLine(strings[20], strings[32], strings[7]);
			desc += formatTraceLine(strings[20], strings[10], strings[59]);
			desc += formatTraceLine(strings[20], strings[0], strings[36]);
			desc += formatTraceLine(strings[20], strings[17], strings[39]);
			desc += formatTraceLine(strings[20], strings[3], strings[45]);
			desc += formatTraceLine(strings[63], strings[1], strings[7]);
			desc += formatTraceLine(strings[48], strings[40], strings[7]);
			desc += formatTraceLine(strings[48], strings[49], strings[7]);
			desc += formatTraceLine(strings[48], strings[47], strings[7]);
			desc += formatTraceLine(strings[48], strings[5], strings[50]);
			desc += formatTraceLine(strings[48], strings[53], strings[60]);
			desc += formatTraceLine(strings[48], strings[16], strings[14]);
			desc += formatTraceLine(strings[48], strings[2], strings[12]);
			desc += formatTraceLine(strings[48], strings[54], strings[41]);
			desc += strings[27];
			desc += strings[34];
			desc += strings[6];
			return desc;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return "";
	}

	public byte[] getFirstTraceHeader()
	{
		return headerModel.getFirstTraceHeader();
	}

	/**
	 * Turns the 1-based field text into a 0-based index; text that is not an integer is logged and
	 * gives 0.
	 */
	public int getTraceIndex()
	{
		try
		{
			String numStr = traceField.getText();
			int trace = Integer.parseInt(numStr) - 1;
			return trace;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return 0;
		}
	}

	protected void reloadTraces()
	{
		try
		{
			// The header table is emptied first, so a file that is not OK leaves no stale rows on
			// screen.
			headerPanel.getTable().setModel(new DefaultTableModel());
			if (!segy.isFileOK())
			{
				return;
			}
			String numStr = traceField.getText();
			// Text that is not an integer throws here, and the outer handler ends the reload
			// before anything is loaded.
			int trace = Integer.parseInt(numStr) - 1;
			int bytes = segy.bytesPerTrace();
			// The byte order comes from the binary header, so the table reads values in the file's
			// order.
			headerModel.loadTraces(segy.fileName(), trace, segy.binaryHeader().b, bytes);
			headerPanel.getTable().setModel(headerModel);
			// Failures while building the ensemble are swallowed, so the header table stays in
			// place and the broadcast below still runs.
			try
			{
				ensemble.clearTraces(false);
				// Requests ten traces starting at the same 0-based index as the header table.
				segy.populateEnsemble(ensemble, trace, 10, true, true);
				ensemblePanel.getTable().setModel(new EnsembleTableModel(trace, ensemble));
			}
			catch (Exception egad)
			{
			}
			broadcaster.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//::================================
	//:: implement ChangeListener
	//::================================
	@Override
	public void stateChanged(ChangeEvent event)
	{
		try
		{
			if (updating)
			{
				return;
			}
			updating = true;
			// The slider is 0-based and the field is 1-based, so slider 0 shows trace 1.
			traceField.setText(Integer.toString(1 + traceSlider.getValue()));
			reloadTraces();
			updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//::================================
	//:: implement ItemListener
	//::================================
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			if (updating)
			{
				return;
			}
			// Swing calls this for both the deselected and the selected item, so the type may be
			// set twice; repeating the call only refreshes the table.
			if (typeCombo.getSelectedIndex() == 0)
			{
				headerModel.setDataType(DataType.Int);
			}
			if (typeCombo.getSelectedIndex() == 1)
			{
				headerModel.setDataType(DataType.Short);
			}
			if (typeCombo.getSelectedIndex() == 2)
			{
				headerModel.setDataType(DataType.Float);
			}
			if (typeCombo.getSelectedIndex() == 3)
			{
				headerModel.setDataType(DataType.FloatIBM);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//::================================
	//:: implement ActionListener
	//::================================
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (updating)
			{
				return;
			}
			// While updating is set, the stateChanged fired by setValue returns at once instead of
			// reloading a second time.
			updating = true;
			String numStr = traceField.getText();
			int trace = Integer.parseInt(numStr) - 1;
			// A field value below 1 gives a negative index, which is raised to 0 for the slider;
			// JSlider also clamps values above its maximum.
			trace = Math.max(trace, 0);
			traceSlider.setValue(trace);
			reloadTraces();
			updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	//::================================
	//:: implement GenericObjectListener.Listener
	//::================================
	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			// Only events from this widget's own Segy are handled.
			if (source != segy)
			{
				return;
			}
			// Set before the controls change so the slider and field updates below cause no
			// reload; if the file is not OK it stays true while the controls are disabled.
			updating = true;
			typeCombo.setEnabled(segy.isFileOK());
			traceSlider.setEnabled(segy.isFileOK());
			traceField.setEnabled(segy.isFileOK());
			if (!segy.isFileOK())
			{
				return;
			}
			int max = (int) segy.traceCount();
			// The slider maximum is eight below the trace count, so with 100 traces it is 92 and
			// the field shows 93; a higher current value is moved down to that maximum, but not
			// below 0.
			if (traceSlider.getValue() > max - 8)
			{
				int val = max - 8;
				val = Math.max(val, 0);
				traceSlider.setValue(val);
				traceField.setText(Integer.toString(1 + val));
			}
			traceSlider.setMaximum(max - 8);
			reloadTraces();
			updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
