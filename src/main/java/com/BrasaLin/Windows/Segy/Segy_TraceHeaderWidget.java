/*
 * Shows the 240-byte trace headers and the sample values of ten consecutive traces of a SEG-Y file
 * as two tables, next to a help tab. When the watched Segy broadcasts a change,
 * handleGenericObjectListener enables the controls, bounds the slider and calls reload. reload
 * reads raw headers into HeaderTableModel, loads samples into a reused Ensemble wrapped by
 * DataTableModel, and then notifies this widget's own listeners. The text box holds the one-based
 * first trace and the slider holds the zero-based one, and each change handler updates the other
 * control before reloading. The shared m_bIgnoreEvents flag stops updates made in code from
 * re-entering the handlers.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ScrollTable;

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

public class Segy_TraceHeaderWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ActionListener, ItemListener, ChangeListener
{

	public GenericObjectListener getListenerController()
	{
		return m_listenerManager;
	}

	/**
	 * Starts true, so the setup calls in the constructor trigger no handler; it becomes false only
	 * when a handler that set it runs to its end.
	 */
	protected boolean m_bIgnoreEvents=true;
	protected Segy m_segy;

	protected ScrollTable m_scrollTable = new ScrollTable();
	protected ScrollTable m_scrollTable_Data = new ScrollTable();

	protected JTextField m_firstTraceText = new JTextField("1");
	protected JSlider m_firstTraceSlider = new JSlider();
	protected JComboBox<String> m_typeCombo = new JComboBox<>();

	protected HeaderTableModel m_model = new HeaderTableModel();

	protected GenericObjectListener m_listenerManager = new GenericObjectListener();

	/**
	 * Column 0 shows the sample index and column c shows trace c-1 of the ensemble, with one row
	 * per sample of the ensemble's first trace.
	 */
	public class DataTableModel extends AbstractTableModel
	{
		protected Ensemble m_ensemble;
		protected int m_firstTrace;

		public DataTableModel(int firstTrace, Ensemble ensemble)
		{
			super();

			m_ensemble = ensemble;
			m_firstTrace = firstTrace;
		}

		@Override
		public String getColumnName(int column)
		{
			try
			{
				if (column < 1)
					return " ";
				// firstTrace is zero-based, so adding the column gives the one-based trace number,
				// e.g. firstTrace 99, column 1 gives "100".
				return Integer.toString(column+m_firstTrace);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				return "Error";
			}
		}

		@Override
		public int getRowCount()
		{
			try
			{
				if (m_ensemble==null)
					return 0;
				if (m_ensemble.traceCount()<1)
					return 0;
				return m_ensemble.trace(0).data().length();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}

		}

		@Override
		public int getColumnCount()
		{
			try
			{
				if (m_ensemble==null)
					return 0;
				if (m_ensemble.traceCount()<1)
					return 0;
				// The extra column is the sample-index column.
				return 1+m_ensemble.traceCount();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			try
			{
				if (m_ensemble==null)
					return "Error";
				if (m_ensemble.traceCount()<1)
					return "Error";
				if (column >= 1)
					return m_ensemble.trace(column - 1).data().getStringValue(row);
				else
					return Integer.toString(row);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				return "Error";
			}
		}
	}

	/**
	 * Holds raw copies of up to ten 240-byte headers in preallocated buffers, of which the first
	 * m_numValid are filled. Each row is a starting byte offset, and each cell decodes the value
	 * at that offset in the selected type, so changing the type needs no re-read.
	 */
	public class HeaderTableModel extends AbstractTableModel
	{
		protected ArrayList<String> m_labelList = new ArrayList<String>();
		protected ArrayList<ByteBuffer> m_bufferList = new ArrayList<ByteBuffer>();
		protected DataType m_type = DataType.Int;
		/**
		 * Number of buffers filled by the last read; getColumnCount shows only these.
		 */
		protected int m_numValid = 0;

		/**
		 * Scratch space for each header read; m_firstTraceBytes keeps a copy of the first header
		 * that was read.
		 */
		protected byte[] m_tempBytes = new byte[240];
		protected byte[] m_firstTraceBytes = new byte[240];

		/**
		 * One-based byte-range labels for column 0, e.g. row 0 is "1 - 2" in two-byte mode and "1
		 * - 4" in four-byte mode.
		 */
		protected ArrayList<String> m_twoByte=new ArrayList<String>();
		protected ArrayList<String> m_fourByte = new ArrayList<String>();


		public HeaderTableModel()
		{
			super();
			int n;

			try
			{
				// Ten buffers and labels are made up front, so read can refill them by index with
				// get and set.
				for (n=0; n<10; n++)
				{
					m_labelList.add("Not set");
					m_bufferList.add(ByteBuffer.allocate(240));
				}

				for (n=1; n<=240; n++)
				{
					m_twoByte.add(String.format("%d - %d", n, n+1));
					m_fourByte.add(String.format("%d - %d", n, n+3));
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		public void clear()
		{
			try
			{
				m_numValid = 0;
				// The column count depends on m_numValid, so the whole structure is refreshed, not
				// just the rows.
				fireTableStructureChanged();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		public void setDataType(DataType type)
		{
			try
			{
				m_type = type;
				// The row count depends on the type (239 or 237), so the structure changes.
				fireTableStructureChanged();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}


		/**
		 * Reads the headers of zero-based traces firstTraceIndex to firstTraceIndex+9, each found
		 * at 3600 + n*bytesPerTrace, past the SEG-Y text and binary headers. Traces past the end
		 * of the file are skipped, so m_numValid can be less than ten. Example: index 5 with 4240
		 * bytes per trace starts at 3600+5*4240=24800.
		 */
		public void read(String fileName, int firstTraceIndex, ByteOrder order, int bytesPerTrace)
		{
			try
			{
				int n;
				RandomAccessFile reader;
				long off, fileLength;
				ByteBuffer buff;

				// Reset first, so a file too short to hold any trace leaves zero data columns.
				m_numValid = 0;
				reader = new RandomAccessFile(fileName, "r");
				if (reader.length() < 3600)
				{
					reader.close();
					return;
				}
				fileLength = reader.length();

				for (n = firstTraceIndex; n < firstTraceIndex + 10; n++)
				{
					// The long cast keeps the product from overflowing int on large files.
					off = 3600L + (long) n * bytesPerTrace;
					// The lower bound rejects the offsets that a negative trace index produces.
					if (off >= 3600 && off < fileLength)
					{
						reader.seek(off);
						// A short read near the end of the file is not kept; only a full 240-byte
						// header fills a column.
						if (reader.read(m_tempBytes, 0, 240) == 240)
						{
							buff = m_bufferList.get(m_numValid);
							// Rewinding makes put overwrite the previous header from byte 0; 240
							// bytes exactly fill the buffer.
							buff.rewind();
							buff.put(m_tempBytes);
							// The byte order does not change the stored bytes; it only controls
							// how the absolute gets in getValueAt decode them.
							buff.order(order);
							m_labelList.set(m_numValid, Integer.toString(n + 1));
							// Only the first valid header is copied out for firstTraceBytes.
							if (m_numValid == 0) System.arraycopy(m_tempBytes, 0, m_firstTraceBytes, 0, 240);
							m_numValid++;
						} //endif
					}
				} //next n

				reader.close();

				fireTableStructureChanged();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		public byte[] firstTraceBytes()
		{
			return m_firstTraceBytes;
		}


		@Override
		public String getColumnName(int column)
		{
			try
			{
				if (column == 0) return "Bytes";
				return m_labelList.get(column - 1);
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				return "Error";
			}
		}

		@Override
		public int getRowCount()
		{
			// One row per start byte whose value fits in 240 bytes: 239 starts for two-byte
			// values, 237 for four-byte values, so the last row reads bytes 237 to 240.
			if (m_type == DataType.Short)
				return 240-1;
			return 240-3;
		}

		@Override
		public int getColumnCount()
		{
			return 1+m_numValid;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			try
			{
				int index;
				ByteBuffer buff;
				float f;

				if (column == 0)
				{
					if (m_type == DataType.Short)
						return m_twoByte.get(row);
					else 
						return m_fourByte.get(row);
				}

				index = column - 1;
				if (index < 0 || index >= m_numValid)
					return "Index error";

				buff = m_bufferList.get(index);


				// The row is used as an absolute byte index into the buffer, so the buffer
				// position left by put does not matter.
				if (m_type == DataType.Short)
					return Integer.toString(buff.getShort(row));
				else if (m_type == DataType.Int)
					return Integer.toString(buff.getInt(row));
				else if (m_type == DataType.Float)
					return Float.toString(buff.getFloat(row));
				else if (m_type == DataType.Long)
					return Long.toString(buff.getLong(row));
				else if (m_type == DataType.FloatIBM)
				{
					f = Tools_ByteArray.extractFloatUsingIBM(buff.array(), row);
					return Float.toString(f);
				}
				else
					return "Bad type";
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
				return "Error";
			}
		}
	}


	/**
	 * Builds the type combo, the first-trace text box and slider, and the three tabs, and
	 * registers with the Segy. The tables stay empty until the first change notification calls
	 * reload.
	 */
	public Segy_TraceHeaderWidget(Segy segy)
	{
		//initialize the base class
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		LinearLayoutWidget top;
		JTabbedPane tabs;
		JEditorPane editorPane;
		String html;


		try
		{

			//save pointer to segy file. Add self as listener to be notified of file changes
			m_segy = segy;
			m_segy.getListenerController().addListener(this);

			top = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			top.addComponent(m_typeCombo, 0);
			// The order of these items must match the index-to-type mapping in itemStateChanged.
			m_typeCombo.addItem("4-byte int");
			m_typeCombo.addItem("2-byte int");
			m_typeCombo.addItem("4-byte ieee float");
			m_typeCombo.addItem("4-byte ibm float");
			m_typeCombo.setSelectedIndex(0);
			m_typeCombo.addItemListener(this);
			// Keeps the model in step with combo index 0, since no item event fires here.
			m_model.setDataType(DataType.Int);

			m_firstTraceText.setMinimumSize(new Dimension(100, 13));
			m_firstTraceText.addActionListener(this);
			top.addComponent(m_firstTraceText, 2);
			
			top.addComponent(m_firstTraceSlider, 10);
			m_firstTraceSlider.addChangeListener(this);

			tabs = new JTabbedPane();

			html = create_help_html();
			// create_help_html returns an empty string on failure, and then no help tab is added.
			if (html.length() > 10)
			{
				editorPane = new JEditorPane();
				editorPane.setContentType("text/html");
				editorPane.setEditable(false);
				editorPane.setText(html);
				tabs.addTab("Help", new JScrollPane(editorPane));
			}

			tabs.addTab("Trace header data", m_scrollTable);
			tabs.addTab("Trace data values", m_scrollTable_Data);

			this.addComponent(tabs, 10);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
	}

	/**
	 * Returns one three-cell HTML table row; the text is inserted as given, without escaping.
	 */
	protected String row(String table, String col, String comments)
	{
		try
		{
			String s="<tr><td>"+table+"</td><td>"+col+"</td><td>"+comments+"</td></tr>";
			return s;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return "";
		}
	}

	/**
	 * Builds a static HTML page that lists which shot, receiver and trace columns are required or
	 * optional for prestack data.
	 */
	protected String create_help_html()
	{
		try
		{
			String s;

			s = "<html>";

			s += "<head><style>";
			s += "table { border-collapse: collapse; width: 80%; margin: 20px auto; }";
			s += "th, td { border: 1px solid black; padding: 4px; text-align: left; }";
			s += "th { background-color: #f2f2f2; }";
			s += "body { font-family: Arial; }";
			s += "</style></head>";  // CSS styling

			s += "<h2>Trace headers for prestack data</h2>";
			s += "<p>For more information please visit https://library.seg.org/seg-technical-standards</p>";
			s += "<p>Qualavo follows the SEG SPS standard for identifying shots and receivers. ";
			s += "Each Shot and receiver is uniquely identified by three numbers, ";
			s += "(LineNumber, PointNumber, PointIndex). Of the three only PointNumber is required, ";
			s += "but LineNumber is highly recommended for 3D.";
			s += "</p>";

			s += "<body>";
			s += "<table>";

			s += "<tr><th>Table</th><th>Column</th><th>Comments</th></tr>";
			s += row("Trace", "TraceCode", "Required. Used to mark live traces");
			s += row("Receiver", "Easting", "Required");
			s += row("Receiver", "Northing", "Required");
			s += row("Receiver", "Elevation", "Required");
			s += row("Receiver", "PointNumber", "Required");
			s += row("Receiver", "LineNumber", "Optional. Recommended for 3D");
			s += row("Receiver", "PointIndex", "Optional. Rarely used. Replant code");
			s += row("Receiver", "PointDepth", "Optional. Recommended OBC and marine");
			s += row("Receiver", "WaterDepth", "Optional. Recommended for OBC and marine");
			s += row("Shot", "Easting", "Required");
			s += row("Shot", "Northing", "Required");
			s += row("Shot", "Elevation", "Required");
			s += row("Shot", "PointNumber", "Required");
			s += row("Shot", "LineNumber", "Optional. Recommended for 3D");
			s += row("Shot", "PointIndex", "Optional. Usually just use FFID");
			s += row("Shot", "PointDepth", "Optional. Recommended for dynamite, OBC and marine");
			s += row("Shot", "WaterDepth", "Optional. Recommended for OBC and marine");
			s += row("Shot", "UpholeTime", "Optional. Recommended for dynamite");

			s += "</table>";
			s += "</body>";
			s += "</html>";
			return s;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return "";
		}
	}

	public byte[] firstTraceBytes()
	{
		return m_model.firstTraceBytes();
	}

	/**
	 * Converts the one-based text to a zero-based index, e.g. "1" gives 0; unparsable text is
	 * logged and gives 0.
	 */
	public int firstTrace()
	{
		try
		{
			return Integer.parseInt(m_firstTraceText.getText())-1;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return 0;
		}
	}

	/**
	 * Reused across reloads; its traces are cleared before each fill.
	 */
	protected Ensemble m_ensemble= new Ensemble();

	/**
	 * The header table is detached first, so an invalid file or unparsable text leaves the tab
	 * empty instead of showing stale rows. A parse failure ends in the outer catch, with no
	 * broadcast.
	 */
	protected void reload()
	{
		try
		{
			int firstTrace, bytesPerTrace;

			//reset model
			m_scrollTable.table().setModel(new DefaultTableModel());

			//quick return
			if (!m_segy.isFileOK())
				return;

			//get value of text box
			firstTrace = Integer.parseInt(m_firstTraceText.getText())-1;

			//read
			bytesPerTrace = m_segy.bytesPerTrace();
			m_model.read(m_segy.fileName(), firstTrace, m_segy.binaryHeader().FileByteOrder, bytesPerTrace);

			//assign model
			m_scrollTable.table().setModel(m_model);

			//load data values
			try
			{
				// Clears the previous reload's traces, then asks for ten traces starting at the
				// same zero-based firstTrace as the headers.
				m_ensemble.clearTraces(false);
				m_segy.populateEnsemble(m_ensemble, firstTrace, 10, true, true);
				// The column labels use the same firstTrace, so they match the header tab's trace
				// numbers.
				m_scrollTable_Data.table().setModel(new DataTableModel(firstTrace, m_ensemble));
			}
			catch (Exception ex)
			{
				//not that important
			}

			// Reached only when the header read returns without throwing, even if the sample load
			// failed.
			m_listenerManager.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) 
	{
		try
		{
			if (m_bIgnoreEvents)
				return;

			m_bIgnoreEvents = true;

			// Slider values are zero-based, so the text shows value+1.
			m_firstTraceText.setText(Integer.toString(1 + m_firstTraceSlider.getValue()));

			// m_bIgnoreEvents stays true here, so events raised during reload are ignored.
			reload();

			m_bIgnoreEvents = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)  //code type combo box changed
	{
		try
		{
			if (m_bIgnoreEvents)
				return;

			// Only the decoding changes; the buffers already hold the raw bytes, so no reload is
			// needed.
			if (m_typeCombo.getSelectedIndex() == 0)
				m_model.setDataType(DataType.Int);

			if (m_typeCombo.getSelectedIndex() == 1)
				m_model.setDataType(DataType.Short);

			if (m_typeCombo.getSelectedIndex() == 2)
				m_model.setDataType(DataType.Float);

			if (m_typeCombo.getSelectedIndex() == 3)
				m_model.setDataType(DataType.FloatIBM);

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)  //text box (first trace to view) changed
	{
		try
		{
			if (m_bIgnoreEvents)
				return;

			m_bIgnoreEvents = true;

			// Negative entries are raised to 0 only for the slider; reload parses the text itself.
			int firstTrace=Integer.parseInt(m_firstTraceText.getText())-1;
			firstTrace=Math.max(firstTrace, 0);

			// setValue fires stateChanged at once, which returns early because the flag is set.
			m_firstTraceSlider.setValue(firstTrace);

			reload();

			m_bIgnoreEvents = false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)  //segy file changed
	{
		try
		{
			int numTraces;

			// Ignores notifications from any other sender.
			if (sender != m_segy)
				return;

			m_bIgnoreEvents=true;

			// The controls are usable only while the file is valid.
			m_typeCombo.setEnabled(m_segy.isFileOK());
			m_firstTraceSlider.setEnabled(m_segy.isFileOK());
			m_firstTraceText.setEnabled(m_segy.isFileOK());

			if (!m_segy.isFileOK())
				return;


			numTraces=(int)m_segy.traceCount();

			// The slider tops out at numTraces-8, e.g. 100 traces give maximum 92 and text "93".
			// The value and text are pulled back together, so the text box still matches after the
			// maximum drops.
			if (m_firstTraceSlider.getValue() > numTraces - 8)
			{
				int v = numTraces - 8;
				v = Math.max(v, 0);
				m_firstTraceSlider.setValue(v);
				m_firstTraceText.setText(Integer.toString(v + 1));
			}

			m_firstTraceSlider.setMaximum(numTraces - 8);
			
			reload();
			
			m_bIgnoreEvents=false;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}


}
