/*
 * Modal dialog that collects picking settings and runs a RefractionScan over the project's trace
 * table, with progress reported back through the scanner monitor callback. getInstance lazily
 * creates one shared dialog, whose constructor builds the panels. showWithSelection resets the
 * result flags, calls refreshColumns to fill the combo lists and then blocks while the dialog is
 * shown. actionPerformed routes each button or radio event by its source: compute reads every
 * widget and filter row into a RefractionScan and runs it, and close sends picks when the last
 * computed output column matched one given name. The FilterRow instances read the dialog's group,
 * sort and column lists, so refreshColumns must assign those lists before the rows refresh.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.RefractionScan;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Refraction.RefractionPickManager;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.CheckBoxPanel;
import com.BrasaLin.Windows.Shared.ParameterDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Dialog that runs picking on the trace table.
 */
public class PickDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{
	protected JButton addColumnButton = new JButton(StringTable[45]);
	protected JButton scanButton;
	protected JButton computeButton = new JButton(StringTable[27]);
	protected JButton closeButton = new JButton(StringTable[33]);

	protected JRadioButton fullTableRadio = new JRadioButton(StringTable[47]);
	protected JRadioButton selectedColumnsRadio = new JRadioButton(StringTable[57]);
	protected ButtonGroup radioGroup = new ButtonGroup();

	protected JCheckBox clampCheckBox = new JCheckBox(StringTable[32]);
	protected JCheckBox smoothCheckBox = new JCheckBox(StringTable[12]);
	protected CheckBoxPanel optionsPanel = new CheckBoxPanel();

	protected JCheckBox flagCheckBox = new JCheckBox(StringTable[1]);
	protected JTextField valueField = new JTextField("");

	protected JCheckBox limitCheckBox = new JCheckBox(StringTable[7]);
	protected JComboBox<String> countCombo = new JComboBox<String>();
	protected ComboStringListWrapper firstColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper secondColumnCombo = new ComboStringListWrapper();

	protected JProgressBar progressBar = new JProgressBar();

	/**
	 * Set to false by each showWithSelection and to true only after a compute run finishes.
	 * Because the dialog is modal, a caller can read it once the dialog has closed.
	 */
	public boolean completed = false;

	/**
	 * Holds the four filter rows that buildRowsPanel creates; compute walks them in order to add
	 * filters.
	 */
	protected ArrayList<FilterRow> rows = new ArrayList<FilterRow>();
	/**
	 * Created lazily by getInstance and then reused.
	 */
	protected static PickDialog instance;
	/**
	 * groupItems, sortItems and allColumns are assigned by refreshColumns and read by
	 * FilterRow.refreshValues for type indexes 2, 3 and 1.
	 */
	protected ArrayList<String> groupItems;
	protected ArrayList<String> sortItems;
	protected ArrayList<String> allColumns;

	/**
	 * Source list for filter rows whose type index is 0.
	 */
	protected ArrayList<String> columnNames = new ArrayList<String>();
	/**
	 * Built on the first confirmed runScan and reused by later calls.
	 */
	ParameterDialog parameterDialog;
	protected PickHelper helper = new PickHelper();
	/**
	 * True only when the last compute wrote to one particular output column; the close button then
	 * sends picks and clears it.
	 */
	protected boolean dumpEnabled = false;

	private static final String StringTable[];
	/**
	 * Decodes the table in two passes, and each pass has its own key and first-chunk length.
	 */
	static
	{
		// unpack the string table: the first chunk has a fixed length, every further chunk is preceded by its length
		String[] decoded = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = 4;
		int position = -1;
		int key = 60;
		boolean secondPart = false;
		while (true)
		{
			position++;
			// position starts at -1 and, in later rounds, points at a length character, so the
			// increment skips to the first character of the chunk.
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				// The mask repeats every 7 characters within a chunk, and each character is XORed
				// with key ^ mask.
				switch (i % 7)
				{
				case 0:
					mask = 93;
					break;
				case 1:
					mask = 14;
					break;
				case 2:
					mask = 81;
					break;
				case 3:
					mask = 96;
					break;
				case 4:
					mask = 76;
					break;
				case 5:
					mask = 20;
					break;
				default:
					mask = 80;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Strings are interned, so equal entries share one instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				// The character just after a chunk holds, as its numeric value, the length of the
				// next chunk.
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			// When the first packed string is used up, the loop restarts once on a second string
			// with a new key and a first chunk of 8 characters. It ends when that second string is
			// used up.
			packed = "";
			packedLength = "".length();
			chunkLength = 8;
			position = -1;
			key = 53;
			secondPart = true;
		}
		StringTable = decoded;
	}

	/**
	 * 
	 * Access the singleton instance of PickDialog
	 * 
	 * @return singleton instance of PickDialog
	 * 
	 */
	public static PickDialog getInstance()
	{
		// If construction throws, the stack trace is printed and null is returned, so callers must
		// handle null.
		try {
			if (instance == null)
				instance = new PickDialog();
			return instance;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 
	 * 
	 * Instantiate the dialog, build and fill its panels
	 * 
	 */
	protected PickDialog()
	{
		
		try {
		getContentPane().setLayout(new BorderLayout());

		LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

		GridLayoutWidget grid = layout.createGridLayoutWidget(3, StringTable[13], 0);
		grid.addSimple(0, new JLabel(StringTable[49]), this.firstColumnCombo);
		grid.addSimple(1, new JLabel(StringTable[55]), this.secondColumnCombo);
		// The preferred selection is set before the combos hold any items; refreshColumns supplies
		// the items later.
		this.firstColumnCombo.setPreferredSelected(StringTable[30]);
		this.secondColumnCombo.setPreferredSelected(StringTable[30]);

		LinearLayoutWidget columnPanel = layout.createVertical(3, StringTable[5], 0);

		// Grouping makes the two radios mutually exclusive. Both notify actionPerformed, which
		// rebuilds the column lists for the new choice.
		this.radioGroup.add(this.selectedColumnsRadio);
		this.radioGroup.add(this.fullTableRadio);

		this.selectedColumnsRadio.addActionListener(this);
		this.fullTableRadio.addActionListener(this);

		columnPanel.addComponent(this.selectedColumnsRadio, 0);
		columnPanel.addComponent(this.fullTableRadio, 0);

		// Starting with selectedColumnsRadio makes refreshColumns use the filtered column list
		// table.columns(StringTable[0]) rather than all columns.
		this.selectedColumnsRadio.setSelected(true);

		columnPanel = layout.createVertical(3, StringTable[44], 0);

		columnPanel.addComponent(this.flagCheckBox, 0);
		columnPanel.addHorzPair(new JLabel(StringTable[36]), 0, this.valueField, 9);

		columnPanel = layout.createVertical(3, StringTable[35], 0);

		columnPanel.addComponent(this.clampCheckBox, 0);

		this.smoothCheckBox.setSelected(true);
		columnPanel.addComponent(this.smoothCheckBox, 0);

		// Item 0 is a fixed entry, followed by nine formatted entries for 1 to 9. Compute passes
		// the selected index directly as the count, so selecting index 3 passes 3.
		this.countCombo.addItem(StringTable[26]);
		for (int i = 1; i < 10; i++)
		{
			try {
			this.countCombo.addItem(String.format(StringTable[8], i));
			}
			catch (Exception ex) {
				throw wrapException(ex);
			}
		}
		this.countCombo.setSelectedIndex(0);

		// The count combo stays enabled only while the limit box is checked. The box starts
		// unchecked, so the combo starts disabled, and actionPerformed keeps the two in step.
		this.countCombo.setEnabled(this.limitCheckBox.isSelected());

		columnPanel.addHorzPair(this.limitCheckBox, 0, this.countCombo, 10);

		this.limitCheckBox.addActionListener(this);
		layout.addComponent(buildRowsPanel(), 0);

		layout.addComponent(this.optionsPanel, 0);

		// A maximum of 1000 matches setPercentDone, which multiplies the percentage by 10.
		this.progressBar.setMaximum(1000);
		layout.addComponent(this.progressBar, 0);
		layout.addStretch(10);

		// -----------------------------------

		LinearLayoutWidget footerRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

		footerRow.addComponent(this.computeButton, 0);
		footerRow.addComponent(this.closeButton, 0);

		this.computeButton.addActionListener(this);
		this.closeButton.addActionListener(this);

		footerRow.addStretch(10);
		footerRow.addComponent(this.addColumnButton, 0);

		this.addColumnButton.addActionListener(this);
		// -----------------------------------

		getContentPane().add(layout, StringTable[28]);
		getContentPane().add(footerRow, StringTable[3]);

		// With application modality, setVisible(true) in showWithSelection blocks until the dialog
		// is hidden or disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing the window only hides the dialog and skips the pick sending that the close
		// button performs.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		pack();
		// Widens the packed size by 100 pixels and keeps its height.
		setSize(getSize().width + 100, getSize().height);
		setTitle(StringTable[9]);

		setLocationRelativeTo(null);
		
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	/**
	 * Build the panel of rows that allow users to set other type of parameters.
	 * 
	 * @return panel containing all the parameter rows to display
	 */
	public JComponent buildRowsPanel() 
	{
		
		try {
		// Row 0 holds the four column labels, and rows 1 to 4 hold the filter rows.
		GridLayoutWidget grid = new GridLayoutWidget(0, StringTable[14]);
		grid.addSimple(0, new JLabel(StringTable[10]), new JLabel(StringTable[42]), new JLabel(StringTable[19]), new JLabel(StringTable[53]));

		for (int i = 0; i < 4; i++)
		{
			try {
			FilterRow row = new FilterRow();
			// Rows are appended to the shared list, so each call to this method adds four more
			// rows that compute will also process.
			rows.add(row);
			grid.addSimple(i + 1, row.typeCombo, row.sourceCombo, row.minField, row.maxField);
			}
			catch (Exception ex) {
				throw wrapException(ex);
			}
		}

		return grid;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			// Returns null after logging a failure.
			return null;
		}
		
	}

	/**
	 * Update a progress bar to indicate the percent complete of an operation.
	 * 
	 * @param done - percent complete
	 */
	@Override
	public void setPercentDone(double done)
	{
		
		try {
			// Clamps the value to 0 to 99.99 before scaling. For example, 50 becomes 500 of 1000,
			// and 150 becomes 99.99, which sets 999.
			done = Math.max(done, 0.0);
			done = Math.min(done, 99.99);

			this.progressBar.setValue((int) (10.0 * done));
			// Scans and picks run inside actionPerformed on the event thread, so the bar is
			// painted at once instead of waiting for a later repaint.
			this.progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	/**
	 * Messages coming from a scan are ignored.
	 * 
	 * @param matches - message from the scan
	 */
	public void setMessage(String matches)
	{
	}

	/**
	 * Refresh the column names that are available for ordering of the seismic
	 * traces.
	 */
	protected void refreshColumns() 
	{
		
		try {
		// The selected radio decides whether the two column combos get the filtered list or every
		// column.
		ITraceTable table = RefractionProject.getInstance().getData().traceTable();

		ArrayList<String> columns = null;
		if (this.selectedColumnsRadio.isSelected())
			columns = table.columns(StringTable[0]);
		else
			columns = table.columns();

		this.firstColumnCombo.setStringArray(columns);
		this.secondColumnCombo.setStringArray(columns);

		this.groupItems = RefractionProject.getInstance().getDatabase().loadList(StringTable[15]);
		this.sortItems = RefractionProject.getInstance().getDatabase().loadList(StringTable[21]);
		this.allColumns = table.columns();
		// Inserts a fixed leading entry at index 0, so filter rows of type 1 offer it first.
		this.allColumns.add(0, StringTable[22]);

		// Rows refresh only after all the lists are assigned, because refreshValues reads them.
		for (FilterRow row : this.rows)
		{
			try {
			row.refreshValues();
			}
			catch (Exception ex) {
				throw wrapException(ex);
			}
		}
		
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Display the dialog, parameter to pass a instruction on which preferred
	 * selected item of the components to display on the GUI.
	 * 
	 * @param selection - preferred initial selected item to display in dialog
	 */
	public void showWithSelection(String selection) 
	{
		
		try {
		// Clears both flags, so a close without a new compute sends no picks.
		this.dumpEnabled = false;
		this.completed = false;
		// Refreshes first so the preferred selection below can match an item that is present.
		refreshColumns();

		try {
			try {
				// A null or empty selection keeps the default preference.
				if ((selection != null) && (selection.length() >= 1))
					this.firstColumnCombo.setPreferredSelected(selection);
			}
			catch (Exception ex) {
				throw wrapException(ex);
			}
		}
		catch (Exception e) {
			// A failure here is only printed, and the dialog is still shown.
			e.printStackTrace();
		}

		this.progressBar.setValue(0);
		// Lets the options panel recompute which of its boxes are enabled before display.
		this.optionsPanel.updateEnabledState();

		setVisible(true);
		requestFocus();
		
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	protected boolean isReady()
	{
		return true;
	}

	/**
	 * Used to performing scanning of the buffer.
	 */
	protected void runScan() 
	{
		
		try {
		// Runs only if the user confirms with OK; cancel or closing the prompt returns at once.
		int option = JOptionPane.showConfirmDialog(this, StringTable[39], StringTable[40], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
		if (option != JOptionPane.OK_OPTION)
			return;

		try {
			if (this.parameterDialog == null)
				this.parameterDialog = new ParameterDialog(null, StringTable[4], StringTable[41], StringTable[29], StringTable[23]);
		}
		catch (Exception ex) {
			throw wrapException(ex);
		}
		this.parameterDialog.open();
		// If the parameter dialog is not accepted, nothing is scanned.
		if (!this.parameterDialog.accepted)
			return;

		// Reads indexes 0 to 2 with fixed numbers; the numbers for the third value depend on
		// start.
		final double start = this.parameterDialog.getValue(0, 3000.0, 500.0, 10000.0);
		final double step = this.parameterDialog.getValue(1, 500.0, 100.0, 2000.0);
		final double stop = this.parameterDialog.getValue(2, start + 100.0, start + 50.0, 30000.0);

		// Sets scale to (stop - start) / step. For example, start 3000, step 500 and stop 3100
		// give 0.2.
		double scale = (stop - start) / step;

		TraceTableScanner scanner = new TraceTableScanner();
		scanner.scale = scale;
		scanner.start = start;

		ITraceTable table = RefractionProject.getInstance().getData().traceTable();

		// The scanner reports progress through this dialog as its monitor.
		scanner.scan(table, this);

		setCursor(Cursor.getDefaultCursor());

		this.progressBar.setValue(0);
		
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	/**
	 * Respond to action events fired from control GUI for the component.
	 * 
	 * @param event - Action event raised by system based on user interaction.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		
		try {
		RefractionProject refractionProject = RefractionProject.getInstance();

		// Each branch compares the event source by identity, so only these components trigger
		// work.
		if ((event.getSource() == this.fullTableRadio) || (event.getSource() == this.selectedColumnsRadio))
		{
			refreshColumns();
		}
		else if (event.getSource() == this.scanButton)
		{
			runScan();
		}
		else if (event.getSource() == this.addColumnButton)
		{
			// Adding a column is refused if the table would need more memory for a Float column.
			if (refractionProject.getData().traceTable().needToExpandTableMemory(DataType.Float))
			{
				JOptionPane.showMessageDialog(null, StringTable[11], StringTable[18], JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				this.helper.run();
				// On success the lists are rebuilt so the new column appears, and other listeners
				// are told that a pick column was added.
				if (this.helper.succeeded)
				{
					refreshColumns();
					Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
				}
			}
		}
		else if (event.getSource() == this.limitCheckBox)
		{
			this.countCombo.setEnabled(this.limitCheckBox.isSelected());
		}
		else if (event.getSource() == this.computeButton)
		{
			ITraceTable table = RefractionProject.getInstance().getData().traceTable();
			String column1 = this.firstColumnCombo.getSelectedString();
			String column2 = this.secondColumnCombo.getSelectedString();

			// The output column is compared case-insensitively against six names and rejected if
			// it matches any of them. The input column is not checked.
			boolean invalidColumn = column2.equalsIgnoreCase(StringTable[52]) || column2.equalsIgnoreCase(StringTable[25]) || column2.equalsIgnoreCase(StringTable[48])
					|| column2.equalsIgnoreCase(StringTable[16]) || column2.equalsIgnoreCase(StringTable[2]) || column2.equalsIgnoreCase(StringTable[50]);

			if (invalidColumn)
			{

				JOptionPane.showMessageDialog(null, StringTable[31], StringTable[46], JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Asks the user to confirm, naming the output column; only OK continues.
			int option = JOptionPane.showConfirmDialog(this, StringTable[24] + column2 + "", StringTable[51], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			if (option != JOptionPane.OK_OPTION)
				return;

			setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

			// The combo index is used directly as the count, as set up in the constructor.
			int count = this.countCombo.getSelectedIndex();
			// The default is replaced by 0 when the clamp box is checked.
			float threshHoldScaleFactor = -1e30f;

			if (this.clampCheckBox.isSelected())
				threshHoldScaleFactor = 0.0f;

			RefractionScan pick = new RefractionScan(table, column1, column2, this.limitCheckBox.isSelected(), count, this.smoothCheckBox.isSelected(), -1.0f, threshHoldScaleFactor);
			pick.useAll = this.flagCheckBox.isSelected();
			pick.threshold = (float) Tools_Widget.extractDouble(this.valueField, 0.0, -20000.0, 20000.0);
			pick.useThird = this.optionsPanel.isThirdOptionSelected();
			pick.useSecond = this.optionsPanel.isSecondOptionSelected();
			pick.useFirst = this.optionsPanel.isFirstOptionSelected();

			for (FilterRow row : this.rows)
			{
				// Reads each row's bounds, then adds at most one filter for that row based on its
				// type index.
				double minimum = Tools_Widget.extractDouble(row.minField, 0.0, -1.0e20, 1.0e20);
				double maximum = Tools_Widget.extractDouble(row.maxField, 0.0, -1.0e20, 1.0e20);
				// Bounds are widened by 1e-8 on each side, so a range of 0 to 10 is passed as
				// -0.00000001 to 10.00000001.
				final double epsilon = 0.00000001;
				try {
					// Type index 0 adds no filter, while indexes 1, 2 and 3 each add a different
					// filter kind.
					if (row.typeCombo.getSelectedIndex() == 1)
						pick.addFilter(StringTable[43], row.sourceCombo.getSelectedString(), minimum - epsilon, maximum + epsilon);
				}
				catch (Exception e) {
					throw wrapException(e);
				}
				try {
					if (row.typeCombo.getSelectedIndex() == 2)
						pick.addFilter(StringTable[20], row.sourceCombo.getSelectedString(), minimum - epsilon, maximum + epsilon);
				}
				catch (Exception e) {
					throw wrapException(e);
				}
				try {
					if (row.typeCombo.getSelectedIndex() == 3)
						pick.addFilter(StringTable[56], row.sourceCombo.getSelectedString(), minimum - epsilon, maximum + epsilon);
				}
				catch (Exception e) {
					throw wrapException(e);
				}
			}

			// Times the run to report throughput afterward.
			long start = System.currentTimeMillis();

			pick.run(table, this);

			long delta = (System.currentTimeMillis() - start);
			double seconds = 0.001 * delta;

			double minutes = seconds / 60.0;
			double answers = table.rowCount();
			// Gives rows per minute, with 0.00001 added to avoid dividing by zero. For example,
			// 2,000,000 rows in 30 s give about 4,000,000 per minute, which prints as about 4.0.
			double bps = answers / (0.00001 + minutes);
			double mbps = 0.000001 * bps;

			System.out.println(StringTable[38] + Double.toString(mbps) + StringTable[37]);

			// Arms pick sending only when the output column matches this one name.
			this.dumpEnabled = column2.equalsIgnoreCase(StringTable[6]);

			setCursor(Cursor.getDefaultCursor());

			this.progressBar.setValue(0);

			JOptionPane.showMessageDialog(null, StringTable[17] + column1 + StringTable[34] + column2, StringTable[54], JOptionPane.ERROR_MESSAGE);

			// Set only when this path completes; any exception skips it.
			this.completed = true;
		}
		else if (event.getSource() == this.closeButton)
		{
			// Sends picks only when the last compute armed it, and then disarms.
			if (this.dumpEnabled)
				RefractionPickManager.getInstance().sendPicks();
			this.dumpEnabled = false;
			dispose();
		}
		
		}
		catch (Exception e) {
			// Restores the normal cursor, because compute may have switched to the wait cursor
			// before failing.
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Class to represent a row of filter components to display on GUI.
	 * 
	 * 
	 */
	protected class FilterRow implements ItemListener
	{
		/**
		 * The index chosen here selects both the list shown in sourceCombo and the filter kind
		 * that compute adds.
		 */
		public JComboBox<String> typeCombo = new JComboBox<String>();
		public ComboStringListWrapper sourceCombo = new ComboStringListWrapper();
		public JTextField minField = new JTextField("");
		public JTextField maxField = new JTextField("");

		private static final String strings[];
		/**
		 * Uses the same decoding scheme as the dialog's table, with its own key and a 5-character
		 * first chunk in the second pass.
		 */
		static
		{
			// unpack the string table: the first chunk has a fixed length, every further chunk is preceded by its length
			String[] decoded = new String[4];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			int chunkLength = 4;
			int position = -1;
			int key = 49;
			boolean secondPart = false;
			while (true)
			{
				position++;
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
					case 0:
						mask = 44;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 47;
						break;
					case 3:
						mask = 47;
						break;
					case 4:
						mask = 48;
						break;
					case 5:
						mask = 21;
						break;
					default:
						mask = 95;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < packedLength)
				{
					chunkLength = packed.charAt(position);
					continue;
				}
				if (secondPart)
					break;
				packed = "";
				packedLength = "".length();
				chunkLength = 5;
				position = -1;
				key = 45;
				secondPart = true;
			}
			strings = decoded;
		}

		public FilterRow()
		{
			try {
			// The order of these items fixes the type indexes 0 to 3 that refreshValues and
			// compute test.
			this.typeCombo.addItem(strings[3]);
			this.typeCombo.addItem(strings[2]);
			this.typeCombo.addItem(strings[0]);
			this.typeCombo.addItem(strings[1]);
			// The listener is added after the items, so the automatic first selection does not
			// call refreshValues before the lists exist.
			this.typeCombo.addItemListener(this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Item events fire on both deselection and selection, so refreshValues can run twice per
		 * change. It only reads the current index.
		 */
		@Override
		/**
		 * Implement the item state changed interface method, dispatch to appropriate methods.
		 * 
		 * @param event - the event associated with the GUI component.
		 */
		public void itemStateChanged(ItemEvent event)
		{
			try {
			refreshValues();
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

		/**
		 * Update the component dropdowns with the currently selected items.
		 */
		public void refreshValues() 
		{
			
			try {
			try {
				// Each index fills the source combo from its list: 0 from columnNames, 1 from
				// allColumns, 2 from groupItems and 3 from sortItems.
				if (this.typeCombo.getSelectedIndex() == 0)
					this.sourceCombo.setStringArray(PickDialog.this.columnNames);
			}
			catch (Exception e) {
				throw wrapException(e);
			}
			try {
				if (this.typeCombo.getSelectedIndex() == 1)
					this.sourceCombo.setStringArray(PickDialog.this.allColumns);
			}
			catch (Exception e) {
				throw wrapException(e);
			}
			try {
				if (this.typeCombo.getSelectedIndex() == 2)
					this.sourceCombo.setStringArray(PickDialog.this.groupItems);
			}
			catch (Exception e) {
				throw wrapException(e);
			}
			try {
				if (this.typeCombo.getSelectedIndex() == 3)
					this.sourceCombo.setStringArray(PickDialog.this.sortItems);
			}
			catch (Exception e) {
				throw wrapException(e);
			}
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}

	}
	
	/**
	 * Returns its argument unchanged, so each throw wrapException(ex) rethrows the same exception
	 * to the enclosing catch.
	 */
	private static Exception wrapException(Exception e)
	{
		return e;
	}
}
