package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.CheckBoxPanelWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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

public class TraceTableScanDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor
{
	private static final String[] STRINGS;

	// Decodes the dialog's string table.
	static {
		String[] table = new String[38];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000e';
		int position = -1;
		outer: while (true) {
			int key = 103;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 113;
							break;
						case 1:
							mask = 41;
							break;
						case 2:
							mask = 26;
							break;
						case 3:
							mask = 36;
							break;
						case 4:
							mask = 43;
							break;
						case 5:
							mask = 87;
							break;
						default:
							mask = 81;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (stage) {
					case 0:
						table[count++] = decoded;
						if ((position += chunkLength) < dataLength) {
							chunkLength = data.charAt(position);
							break;
						}
						STRINGS = table;
						break outer;
					default:
						table[count++] = decoded;
						if ((position += chunkLength) < dataLength) {
							chunkLength = data.charAt(position);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						chunkLength = '\u0015';
						position = -1;
						break;
				}
				key = 122;
				position++;
				chunk = data.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}

	protected ArrayList<CriteriaRow> rows = new ArrayList<>();
	protected JButton exportButton = new JButton(STRINGS[19]);
	protected JButton cancelButton = new JButton(STRINGS[2]);
	protected JRadioButton secondaryRadio = new JRadioButton(STRINGS[9]);
	protected JRadioButton primaryRadio = new JRadioButton(STRINGS[36]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected ComboStringListWrapper columnSelector = new ComboStringListWrapper();
	protected CheckBoxPanelWidget thresholdPanel = new CheckBoxPanelWidget();
	protected JCheckBox optionCheckBox = new JCheckBox(STRINGS[16]);
	protected JTextField minField = new JTextField("");
	protected JTextField maxField = new JTextField(STRINGS[4]);
	protected JProgressBar progressBar = new JProgressBar();
	public boolean completed = false;
	protected boolean rangeMode;

	public TraceTableScanDialog(boolean rangeMode) {
		String[] flags = PickStrings.flags();
		try {
			this.rangeMode = rangeMode;

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget baseLayout = mainLayout.createGridLayoutWidget(3, STRINGS[35], 0);
			baseLayout.addSimple(0, new JLabel(STRINGS[6]), columnSelector);
			columnSelector.setPreferredSelected(STRINGS[26]);

			if (!rangeMode) {
				LinearLayoutWidget radioLayout = mainLayout.createVertical(3, STRINGS[0], 0);
				radioGroup.add(primaryRadio);
				radioGroup.add(secondaryRadio);
				primaryRadio.addActionListener(this);
				secondaryRadio.addActionListener(this);
				radioLayout.addComponent(primaryRadio, 0);
				radioLayout.addComponent(secondaryRadio, 0);
				primaryRadio.setSelected(true);
			}

			if (rangeMode) {
				GridLayoutWidget rangeLayout = mainLayout.createGridLayoutWidget(3, STRINGS[11], 0);
				rangeLayout.addSimple(0, new JLabel(STRINGS[14]), minField);
				rangeLayout.addSimple(1, new JLabel(STRINGS[32]), maxField);
			}

			layout: {
				if (!rangeMode) {
					LinearLayoutWidget checkLayout = mainLayout.createVertical(3, STRINGS[15], 0);
					checkLayout.addComponent(optionCheckBox, 0);
					mainLayout.addComponent(thresholdPanel, 0);
					GridLayoutWidget gridLayout = mainLayout.createGridLayoutWidget(2, STRINGS[5], 0);
					int gridRow = 0;
					JLabel title = new JLabel(STRINGS[12]);
					title.setForeground(Color.blue);
					gridLayout.addComponent(title, gridRow, 0, 1.0, 1.0, 1, 5);
					gridRow++;
					gridLayout.addComponent(new JLabel(STRINGS[27]), gridRow, 0, 1.0, 1.0);
					gridLayout.addComponent(new JLabel(STRINGS[34]), gridRow, 1, 1.0, 1.0);
					gridLayout.addComponent(new JLabel(STRINGS[24]), gridRow, 2, 1.0, 21.0);
					gridLayout.addComponent(new JLabel(STRINGS[17]), gridRow, 3, 1.0, 1.0);
					gridLayout.addComponent(new JLabel(STRINGS[29]), gridRow, 4, 1.0, 1.0);

					for (int row = 0; row < 4; row++) {
						CriteriaRow criteriaRow = new CriteriaRow();
						gridRow++;

						try {
							gridLayout.addComponent(criteriaRow.enabledCheck, gridRow, 0, 1.0, 1.0);
							gridLayout.addComponent(criteriaRow.aggregateCombo, gridRow, 1, 1.0, 1.0);
							gridLayout.addComponent(criteriaRow.columnCombo, gridRow, 2, 1.0, 21.0);
							gridLayout.addComponent(criteriaRow.lowerField, gridRow, 3, 1.0, 1.0);
							gridLayout.addComponent(criteriaRow.upperField, gridRow, 4, 1.0, 1.0);
							criteriaRow.aggregateCombo.addItemListener(this);
							rows.add(criteriaRow);
							// Stops early when no picking flags are available.
							if (flags == null) {
								break layout;
							}
							if (flags == null) {
								break;
							}
						} catch (Exception exception) {
							throw passThrough(exception);
						}
					}
				}

				progressBar.setMaximum(1000);
				mainLayout.addComponent(progressBar, 0);
				mainLayout.addStretch(10);
			}

			LinearLayoutWidget footerLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			footerLayout.addComponent(exportButton, 0);
			footerLayout.addComponent(cancelButton, 0);
			exportButton.addActionListener(this);
			cancelButton.addActionListener(this);
			footerLayout.addStretch(10);

			getContentPane().add(mainLayout, STRINGS[37]);
			getContentPane().add(footerLayout, STRINGS[22]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(1);
			pack();
			setSize(getSize().width + 300, getSize().height);
			setTitle(STRINGS[28]);
			setLocationRelativeTo(null);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void setPercentDone(double percentDone) {
		try {
			percentDone = Math.max(percentDone, 0.0);
			percentDone = Math.min(percentDone, 99.99);
			progressBar.setValue((int) (10.0 * percentDone));
			progressBar.paintImmediately(0, 0, 500, 30);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	public void setMessage(String message) {
	}

	protected Database getConnection() {
		try {
			return RefractionContext.getInstance().getDatabase();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return null;
		}
	}

	protected void refreshRowColumns() {
		String[] flags = PickStrings.flags();
		try {
			Database connection = getConnection();
			ArrayList<String> rowColumns = connection.listColumns(STRINGS[31]);
			ArrayList<String> dataColumns = getConnection().listColumns(STRINGS[10]);
			ArrayList<String> fallback = new ArrayList<>();
			fallback.add(STRINGS[8]);

			for (CriteriaRow row : rows) {
				if (flags == null) {
					return;
				}

				try {
					if (row.aggregateCombo.getSelectedIndex() == 0) {
						row.columnCombo.setStringArray(dataColumns);
						continue;
					}

					if (row.aggregateCombo.getSelectedIndex() == 1) {
						row.columnCombo.setStringArray(rowColumns);
					} else {
						row.columnCombo.setStringArray(fallback);
					}
				} catch (Exception exception) {
					throw passThrough(exception);
				}
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		try {
			refreshRowColumns();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	protected void loadColumnNames() {
		try {
			ITraceTable table = RefractionContext.getInstance().getProject().traceTable();
			ArrayList<String> columns = null;

			if (primaryRadio.isSelected()) {
				columns = table.columns(STRINGS[7]);
			} else {
				columns = table.columns();
			}

			columnSelector.setStringArray(columns);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	public void showDialog() {
		try {
			completed = false;
			loadColumnNames();
			thresholdPanel.updateState();
			refreshRowColumns();
			progressBar.setValue(0);
			setVisible(true);
			requestFocus();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	protected boolean canStart() {
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		String[] flags = PickStrings.flags();

		try {
			if (actionEvent.getSource() == secondaryRadio || actionEvent.getSource() == primaryRadio) {
				loadColumnNames();
				return;
			}

			if (actionEvent.getSource() == exportButton) {
				ITraceTable table = RefractionContext.getInstance().getProject().traceTable();
				String selectedColumn = columnSelector.getSelectedString();
				boolean invalidSelection = false;

				if (selectedColumn.equalsIgnoreCase(STRINGS[18])) invalidSelection = true;
				else if (selectedColumn.equalsIgnoreCase(STRINGS[3])) invalidSelection = true;
				else if (selectedColumn.equalsIgnoreCase(STRINGS[1])) invalidSelection = true;
				else if (selectedColumn.equalsIgnoreCase(STRINGS[20])) invalidSelection = true;
				else if (selectedColumn.equalsIgnoreCase(STRINGS[21])) invalidSelection = true;
				else if (selectedColumn.equalsIgnoreCase(STRINGS[23])) invalidSelection = true;

				if (invalidSelection) {
					JOptionPane.showMessageDialog(null, STRINGS[33], STRINGS[25], 0);
					return;
				}

				int response = JOptionPane.showConfirmDialog(this, STRINGS[30] + selectedColumn + "", STRINGS[13], 2, 2, null);

				if (response != 0) {
					return;
				}

				setCursor(Cursor.getPredefinedCursor(3));
				TraceTableScanner scanner = new TraceTableScanner();
				scanner.nullValue = -9999.0F;
				scanner.columnIndex = table.column_indexOfColumn(selectedColumn);
				scanner.rangeMode = rangeMode;
				scanner.rangeMinimum = Tools_Widget.extractDouble(minField, 0.0, 0.0, 40000.0);
				scanner.rangeMaximum = Tools_Widget.extractDouble(maxField, 20000.0, 0.0, 40000.0);
				scanner.thresholdThird = thresholdPanel.isThirdChecked();
				scanner.thresholdSecond = thresholdPanel.isSecondChecked();
				scanner.thresholdFirst = thresholdPanel.isFirstChecked();
				scanner.optionEnabled = optionCheckBox.isSelected();

				for (CriteriaRow row : rows) {
					if (flags == null) {
						return;
					}

					try {
						if (row.enabledCheck.isSelected()) {
							scanner.addCriterion(row.getAggregateName(), row.getSelectedColumn(), row.getLowerBound(), row.getUpperBound());
						}
					} catch (Exception exception) {
						throw passThrough(exception);
					}

					if (flags == null) {
						break;
					}
				}

				scanner.scan(table, this);
				setCursor(Cursor.getDefaultCursor());
				progressBar.setValue(0);
				completed = true;
				return;
			}

			if (actionEvent.getSource() == cancelButton) {
				dispose();
			}
		} catch (Exception exception) {
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(exception);
		}
	}

	private static Exception passThrough(Exception exception) {
		return exception;
	}

	protected class CriteriaRow
	{
		private static final String[] ROW_STRINGS;

		// Decodes the row's string table.
		static {
			String[] table = new String[8];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\u0005';
			int position = -1;
			outer: while (true) {
				int key = 126;
				position++;
				String chunk = data.substring(position, position + chunkLength);
				int stage = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					for (int index = 0; index < chars.length; index++) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 4;
								break;
							case 1:
								mask = 125;
								break;
							case 2:
								mask = 103;
								break;
							case 3:
								mask = 84;
								break;
							case 4:
								mask = 91;
								break;
							case 5:
								mask = 114;
								break;
							default:
								mask = 61;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
					}
					String decoded = new String(chars).intern();
					switch (stage) {
						case 0:
							table[count++] = decoded;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								break;
							}
							ROW_STRINGS = table;
							break outer;
						default:
							table[count++] = decoded;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								continue outer;
							}
							data = "";
							dataLength = "".length();
							chunkLength = '\u0004';
							position = -1;
							break;
					}
					key = 87;
					position++;
					chunk = data.substring(position, position + chunkLength);
					stage = 0;
				}
			}
		}

		public JCheckBox enabledCheck = new JCheckBox(ROW_STRINGS[0]);
		public JComboBox<String> aggregateCombo = new JComboBox<String>();
		public ComboStringListWrapper columnCombo = new ComboStringListWrapper();
		public JTextField lowerField = new JTextField("");
		public JTextField upperField = new JTextField(ROW_STRINGS[1]);

		public CriteriaRow() {
			aggregateCombo.addItem(ROW_STRINGS[6]);
			aggregateCombo.addItem(ROW_STRINGS[3]);
			aggregateCombo.addItem(ROW_STRINGS[4]);
			aggregateCombo.setSelectedIndex(0);
		}

		public double getLowerBound() {
			return Tools_Widget.extractDouble(lowerField, 0.0, -1.0E30, 1.0E30);
		}

		public double getUpperBound() {
			return Tools_Widget.extractDouble(upperField, 0.0, -1.0E30, 1.0E30);
		}

		public String getSelectedColumn() {
			try {
				return columnCombo.getSelectedString();
			} catch (Exception exception) {
				ExceptionMonitor.add(exception);
				return null;
			}
		}

		public String getAggregateName() {
			if (aggregateCombo.getSelectedIndex() == 0) {
				return ROW_STRINGS[2];
			}

			if (aggregateCombo.getSelectedIndex() == 1) {
				return ROW_STRINGS[5];
			}

			return ROW_STRINGS[7];
		}
	}

}
