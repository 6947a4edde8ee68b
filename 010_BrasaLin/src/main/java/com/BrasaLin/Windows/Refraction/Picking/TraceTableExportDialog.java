package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.RangeFilterPanel;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class TraceTableExportDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor {



	protected ArrayList<AggregateRow> rows = new ArrayList<TraceTableExportDialog.AggregateRow>();

	protected JButton exportButton = new JButton(TEXTS[6]);
	protected JButton cancelButton = new JButton(TEXTS[24]);

	protected JRadioButton firstRadio = new JRadioButton(TEXTS[20]);

	protected JRadioButton secondRadio = new JRadioButton(TEXTS[13]);

	protected ButtonGroup radioGroup = new ButtonGroup();

	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
	protected RangeFilterPanel rangeFilter = new RangeFilterPanel();

	protected JCheckBox includeFlagCheckBox = new JCheckBox(TEXTS[9]);

	protected JTextField minValueField = new JTextField("");
	protected JTextField maxValueField = new JTextField(TEXTS[1]);

	protected JProgressBar progressBar = new JProgressBar();

	public boolean exported = false;

	protected boolean advancedMode;

	private static final String[] TEXTS;

	// Decodes the dialog's texts.
	static {
		String[] decoded = new String[38];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u000e';
		int pos = -1;
		outer:
		while (true) {
			int key = 73;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 1;
							break;
						case 1:
							mask = 35;
							break;
						case 2:
							mask = 92;
							break;
						case 3:
							mask = 65;
							break;
						case 4:
							mask = 39;
							break;
						case 5:
							mask = 13;
							break;
						default:
							mask = 80;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (stage) {
					case 0:
						decoded[count++] = value;
						if ((pos += chunkLength) < dataLength) {
							chunkLength = data.charAt(pos);
							break;
						}
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += chunkLength) < dataLength) {
							chunkLength = data.charAt(pos);
							continue outer;
						}
						data = "";
						dataLength = data.length();
						chunkLength = '\n';
						pos = -1;
						break;
				}
				key = 72;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
		TEXTS = decoded;
	}

	public TraceTableExportDialog(boolean advancedMode) {

		super();

		try {

			this.advancedMode = advancedMode;

			getContentPane().setLayout(new BorderLayout());

			// Main Layout Widget
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);


			// Column Selection UI
			GridLayoutWidget gridLayout = mainLayout.createGridLayoutWidget(3, TEXTS[3], 0);
			gridLayout.addSimple(0, new JLabel(TEXTS[32]), this.columnCombo);
			this.columnCombo.setPreferredSelected(TEXTS[18]);

			if (!this.advancedMode) {
			// Column source selection
				LinearLayoutWidget verticalLayout = mainLayout.createVertical(3, TEXTS[15], 0);
				this.radioGroup.add(this.secondRadio);
				this.radioGroup.add(this.firstRadio);


				this.secondRadio.addActionListener(this);
				this.firstRadio.addActionListener(this);

				// Stack the radio buttons vertically
				verticalLayout.addComponent(this.secondRadio, 0);
				verticalLayout.addComponent(this.firstRadio, 0);

				this.secondRadio.setSelected(true);
			}

			// Min/Max values
			if (this.advancedMode) {

				gridLayout = mainLayout.createGridLayoutWidget(3, TEXTS[19], 0);
				gridLayout.addSimple(0, new JLabel(TEXTS[7]), this.minValueField);
				gridLayout.addSimple(1, new JLabel(TEXTS[14]), this.maxValueField);
			}

			if (!this.advancedMode) {

			LinearLayoutWidget verticalLayout = mainLayout.createVertical(3, TEXTS[0], 0);
				verticalLayout.addComponent(includeFlagCheckBox, 0);

			mainLayout.addComponent(this.rangeFilter, 0);

			// Data Aggregation
			GridLayoutWidget grid2 = mainLayout.createGridLayoutWidget(2, TEXTS[25], 0);

			int row = 0;

			// Description label
			JLabel desc = new JLabel(TEXTS[29]);

			desc.setForeground(Color.blue);
			grid2.addComponent(desc, row, 0, 1.0, 1.0, 1, 5);
			row++;

			grid2.addComponent(new JLabel(TEXTS[30]), row, 0, 1.0, 1.0);
			grid2.addComponent(new JLabel(TEXTS[26]), row, 1, 1.0, 1.0);
			grid2.addComponent(new JLabel(TEXTS[16]), row, 2, 1.0, 21.0);
			grid2.addComponent(new JLabel(TEXTS[35]), row, 3, 1.0, 1.0);
			grid2.addComponent(new JLabel(TEXTS[2]), row, 4, 1.0, 1.0);

			row++;


			// Four aggregation rows
			for (int i=0;i<4;i++) {
				AggregateRow aggRow = new AggregateRow();

				grid2.addComponent(aggRow.enabledCheck, row, 0, 1.0, 1.0);
				grid2.addComponent(aggRow.operationCombo, row, 1, 1.0, 1.0);
				grid2.addComponent(aggRow.columnCombo, row, 2, 1.0, 21.0);
				grid2.addComponent(aggRow.lowerField, row, 3, 1.0, 1.0);
				grid2.addComponent(aggRow.upperField, row, 4, 1.0, 1.0);

				aggRow.operationCombo.addItemListener(this);


				this.rows.add(aggRow);
				row++;
			}
			}

			this.progressBar.setMaximum(1000);

			mainLayout.addComponent(this.progressBar, 0);


			// Ensure everything gets properly aligned.
			mainLayout.addStretch(10);

			// Button Bar at the bottom of the UI
			LinearLayoutWidget buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonBar.addComponent(this.exportButton, 0);
			buttonBar.addComponent(this.cancelButton, 0);

			this.exportButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			// Empty space to the right.
			// Stretches everything out toward the left.
			buttonBar.addStretch(10);

			// UI Layout
			getContentPane().add(mainLayout, TEXTS[21]);
			getContentPane().add(buttonBar, TEXTS[33]);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			this.pack();

			this.setSize(this.getSize().width + 300, this.getSize().height);
			this.setTitle(TEXTS[36]);
			this.setLocationRelativeTo(null);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	@Override
	public void setPercentDone(double pct) {
		try {
			pct = Math.max(pct, 0.0);
			pct = Math.min(pct, 99.99);

			this.progressBar.setValue((int)(pct*10));
			this.progressBar.paintImmediately(0,0,500,30);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void setMessage(String pMsg) {
	}


	protected JdbcSession getSession() {
		try {
			return RefractionModel.getInstance().getSession();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void reloadRowValues() {
		try {
			JdbcSession session = this.getSession();

			ArrayList<String> valueNames = session.queryColumns(TEXTS[8]);
			ArrayList<String> defaultNames = this.getSession().queryColumns(TEXTS[5]);

			ArrayList<String> noneNames = new ArrayList<String>();
			noneNames.add(TEXTS[28]);

			for (AggregateRow row : this.rows) {

				if (row.operationCombo.getSelectedIndex() == 0) {
					row.columnCombo.setStringArray(defaultNames);
				} else if (row.operationCombo.getSelectedIndex() == 1) {
					row.columnCombo.setStringArray(valueNames);
				} else {
					row.columnCombo.setStringArray(noneNames);
				}
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e) {

		try {

			this.reloadRowValues();

		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}


	protected void loadColumns() {
		try {
			ITraceTable tt = RefractionModel.getInstance().getTraceSource().traceTable();

			ArrayList<String> columns = null;

			if (this.secondRadio.isSelected()) {
				columns = tt.columns(TEXTS[34]);
			} else {

				columns = tt.columns();
			}

			this.columnCombo.setStringArray(columns);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	public void open() {
		try {


			this.exported = false;

			this.loadColumns();

			this.rangeFilter.reset();

			this.reloadRowValues();

			this.progressBar.setValue(0);

			this.setVisible(true);

			this.requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean allowsSubmit() {
		return true;
	}



	@Override
	public void actionPerformed(ActionEvent evt) {

		try {
			if (evt.getSource() == this.secondRadio || evt.getSource() == this.firstRadio) {
				// A radio button was changed.
				// Reload the columns.
				this.loadColumns();


			} else if (evt.getSource() == this.exportButton) {
				// Export Button

				// Extract TraceTable
				ITraceTable tt = RefractionModel.getInstance().getTraceSource().traceTable();

				String condColumn = this.columnCombo.getSelectedString();

				boolean outOfBounds = false;

				// Some columns cannot be exported.
				if (condColumn.equalsIgnoreCase(TEXTS[27]) ||
						condColumn.equalsIgnoreCase(TEXTS[31]) ||
						condColumn.equalsIgnoreCase(TEXTS[22]) ||
						condColumn.equalsIgnoreCase(TEXTS[11]) ||
						condColumn.equalsIgnoreCase(TEXTS[23]) ||
						condColumn.equalsIgnoreCase(TEXTS[17])) {
					outOfBounds = true;
				} else {
					outOfBounds = false;
				}

				if (outOfBounds) {
					JOptionPane.showMessageDialog(null, TEXTS[4],
							TEXTS[10], JOptionPane.ERROR_MESSAGE);
					return;
				}

				int opt = JOptionPane.showConfirmDialog(this,
						TEXTS[12]+condColumn+"",
						TEXTS[37], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (opt != 0) return;


				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				TraceTableExporter export = new TraceTableExporter();
				export.nullValue = -9999F;

				export.columnIndex = tt.column_indexOfColumn(condColumn);

				export.advancedMode = this.advancedMode;
				export.minValue = Tools_Widget.extractDouble(this.minValueField, 0.0, 0.0, 40000.0);
				export.maxValue = Tools_Widget.extractDouble(this.maxValueField, 20000.0, 0.0, 40000.0);

				export.lowerBound = this.rangeFilter.getLowerBound();
				export.upperBound = this.rangeFilter.getUpperBound();

				export.includeMode = this.rangeFilter.getFilterMode();

				export.includeFlags = this.includeFlagCheckBox.isSelected();

				for (AggregateRow row : this.rows) {

					if (row.enabledCheck.isSelected()) {
						export.addAggregate(row.getOperationName(), row.getColumnName(), row.getLower(), row.getUpper());
					}
				}

				// Start the export operation
				export.export(tt, this);


				this.setCursor(Cursor.getDefaultCursor());

				// Reset the progress bar after the operation
				this.progressBar.setValue(0);

				// Export was successful.
				this.exported = true;

			} else if (evt.getSource() == this.cancelButton) {
				this.dispose();
			}
		} catch (Exception e) {

			this.setCursor(Cursor.getDefaultCursor());

			ExceptionMonitor.add(e);
		}

	}


	protected class AggregateRow {

		public JCheckBox enabledCheck;
		public JComboBox<String> operationCombo;

		public ComboStringListWrapper columnCombo;
		public JTextField lowerField;
		public JTextField upperField;

		private static final String[] ROW_TEXTS;

		// Decodes the row's texts.
		static {
			String[] decoded = new String[8];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char chunkLength = '\u0005';
			int pos = -1;
			outer:
			while (true) {
				int key = 76;
				pos++;
				String chunk = data.substring(pos, pos + chunkLength);
				int stage = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					for (int index = 0; index < chars.length; index++) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 122;
								break;
							case 1:
								mask = 94;
								break;
							case 2:
								mask = 85;
								break;
							case 3:
								mask = 53;
								break;
							case 4:
								mask = 38;
								break;
							case 5:
								mask = 14;
								break;
							default:
								mask = 51;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
					}
					String value = new String(chars).intern();
					switch (stage) {
						case 0:
							decoded[count++] = value;
							if ((pos += chunkLength) < dataLength) {
								chunkLength = data.charAt(pos);
								break;
							}
							break outer;
						default:
							decoded[count++] = value;
							if ((pos += chunkLength) < dataLength) {
								chunkLength = data.charAt(pos);
								continue outer;
							}
							data = "";
							dataLength = data.length();
							chunkLength = '\b';
							pos = -1;
							break;
					}
					key = 71;
					pos++;
					chunk = data.substring(pos, pos + chunkLength);
					stage = 0;
				}
			}
			ROW_TEXTS = decoded;
		}

		public AggregateRow() {
			this.enabledCheck = new JCheckBox(ROW_TEXTS[3]);
			this.operationCombo = new JComboBox<String>();
			this.columnCombo = new ComboStringListWrapper();

			this.lowerField = new JTextField("");
			this.upperField =  new JTextField(ROW_TEXTS[7]);

			this.operationCombo.addItem(ROW_TEXTS[5]);
			this.operationCombo.addItem(ROW_TEXTS[6]);
			this.operationCombo.addItem(ROW_TEXTS[2]);

			this.operationCombo.setSelectedIndex(0);
		}


		public double getLower() {
			return Tools_Widget.extractDouble(this.lowerField, 0.0, -1e30, 1e30);

		}

		public double getUpper() {
			return Tools_Widget.extractDouble(this.upperField, 0.0, -1e30, 1e30);
		}

		public String getColumnName() {
			try {

				return this.columnCombo.getSelectedString();

			} catch (Exception eee) {
				ExceptionMonitor.add(eee);
			}

			return null;
		}

		public String getOperationName() {
			if (this.operationCombo.getSelectedIndex() == 0) {
				return ROW_TEXTS[4];
			} else if (this.operationCombo.getSelectedIndex() == 1) {
				return ROW_TEXTS[1];
			} else  {
				return ROW_TEXTS[0];
			}

		}



	}
}
