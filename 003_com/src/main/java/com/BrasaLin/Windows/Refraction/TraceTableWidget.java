/*
 * Shows the current trace table in a JTable and gives a toolbar for reloading it, jumping to a
 * typed row, opening geometry and detail windows, and running a JDBC query. An options bar handles
 * refresh, change check, export and import. Every button, the row field and an hourly timer report
 * to actionPerformed, which dispatches on the event source. Messenger notifications either rebuild
 * the table model or only repaint it. Failures are handed to ExceptionMonitor, except in
 * scrollToRow.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.TraceTableExport;
import com.BrasaLin.Action.Import.CsvTraceTableImporter;
import com.BrasaLin.Action.JDBC.ColumnTypeConverter;
import com.BrasaLin.Data.TraceTable.TraceTableModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.JDBC.JdbcQueryDialog;
import com.BrasaLin.Windows.Shared.ChoiceWidget;
import com.BrasaLin.Windows.Shared.OptionsBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class TraceTableWidget extends LinearLayoutWidget implements
		ActionListener, OptionsBar.Listener, Messenger.Listener,
		ApplicationPanel {

	@Override
	public String getTitle() {
		return strings[0];
	}

	@Override
	public String getSubtitle() {
		return strings[20];
	}

	@Override
	public String getHelpText() {
		return strings[12];
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	protected ChoiceWidget tablePanel;
	protected JButton detailsButton;
	protected JButton reloadButton;
	protected JButton jdbcButton;
	protected JButton geometryButton;
	protected JTextField rowField = new JTextField("");
	protected JProgressBar progressBar = new JProgressBar();
	/**
	 * Starts unselected, so the hourly timer does nothing until the user ticks this box.
	 */
	protected JCheckBox timerCheckBox = new JCheckBox(strings[15]);
	protected OptionsBar optionsPanel;
	/**
	 * These labels are both what the options bar shows and what optionSelected compares against,
	 * case-insensitively.
	 */
	protected String exportCommand = strings[24];
	protected String importCommand = strings[9];
	protected String refreshCommand = strings[21];
	protected String checkCommand = strings[18];
	/**
	 * The period is 3,600,000 ms, which is one hour. The listener is this widget, and
	 * actionPerformed recognises the timer by its source.
	 */
	protected Timer refreshTimer = new Timer(3600000, this);
	
	/**
	 * Both windows are created lazily on first use and then reused, so repeated clicks show the
	 * same instance.
	 */
	protected GeometryFrame geometryWidget;
	protected LicenseGuard detailWidget;

	public TraceTableWidget() {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try {
			LinearLayoutWidget toolBar = createLinearLayoutWidget(
					Direction.Horizontal, 3, null, 0);

			reloadButton = toolBar.createButton(strings[25], this, 0);
			
			jdbcButton = toolBar.createButton(strings[4], this, 0);
			jdbcButton.setToolTipText(strings[8]);
			
			geometryButton = toolBar.createButton(strings[7], this, 0);
			detailsButton = toolBar.createButton(strings[19], this, 0);
			
			toolBar.createLabel(strings[1], SwingConstants.RIGHT, 0);
			toolBar.addComponent(rowField, 2);
			rowField.addActionListener(this);
			toolBar.addStretch(10);
			optionsPanel = new OptionsBar(null, strings[5], this);
			optionsPanel.addOption(refreshCommand);
			optionsPanel.addOption(checkCommand);
			optionsPanel.addOption(exportCommand);
			optionsPanel.addOption(importCommand);
			toolBar.addComponent(optionsPanel, 0);
			timerCheckBox.setSelected(false);
			toolBar.addComponent(timerCheckBox, 0);

			tablePanel = new ChoiceWidget();
			addComponent(tablePanel, 10);
			
			// The table is loaded before the widget registers for Messenger events and before the
			// timer starts. Any exception in the block stops the remaining steps, which can leave
			// a partly built toolbar.
			reloadTable();
			Messenger.singleton().addListener(this);
			
			refreshTimer.start();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void handleMessenger(Messenger.Message message, Object arg1, Object arg2) {
		try {
			if (message == Messenger.Message.PickColumnAdded
			|| message == Messenger.Message.TraceTableReloaded)
				reloadTable();
			else if (message == Messenger.Message.PicksChanged) {
				// A null model falls back to a full reload. A TraceTableModel only fires a data
				// change, so rows are redrawn without rebuilding the model. Any other model, such
				// as the empty DefaultTableModel left by a failed reload, is left untouched.
				if (tablePanel.getTable().getModel() == null)
					reloadTable();
				else {
					if (tablePanel.getTable().getModel() instanceof TraceTableModel) {
						TraceTableModel model = (TraceTableModel) tablePanel.getTable().getModel();
						model.fireTableDataChanged();
					}
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void optionSelected(OptionsBar source, String option) {
		// This call sits outside the try, so an exception here reaches the caller instead of
		// ExceptionMonitor.
		String[] entries = Registry.Holder.getEntries();
		try {
			RefractionContext.getInstance();
			// The checks are separate ifs rather than else-ifs, so each one compares against the
			// selected label independently.
			if (option.equalsIgnoreCase(refreshCommand)) {
				RefractionContext.getInstance().refresh();
				JOptionPane.showMessageDialog(this, strings[6]);
			}
			if (option.equalsIgnoreCase(checkCommand)) {
				// With pending changes an informational dialog appears, and the error dialog
				// follows only when registry entries exist. Without pending changes the error
				// dialog always appears. The table reloads in both cases.
				if (RefractionContext.getInstance().hasPendingChanges()) {
					JOptionPane.showMessageDialog(this, strings[11]);
					// Without registry entries the second dialog is skipped
					if (entries != null) {
						JOptionPane.showMessageDialog(this, strings[10], strings[2], JOptionPane.ERROR_MESSAGE);
					}
				}
				else {
					JOptionPane.showMessageDialog(this, strings[10], strings[2], JOptionPane.ERROR_MESSAGE);
				}
				reloadTable();
			}
			if (option.equalsIgnoreCase(exportCommand)) {
				TraceTableExport action = new TraceTableExport();
				// The export and import actions each get one string parameter before the context
				// runs them.
				action.parameters.string_put(strings[17], strings[13]);
				RefractionContext.getInstance().runAction(action);
			}
			if (option.equalsIgnoreCase(importCommand)) {
				CsvTraceTableImporter action = new CsvTraceTableImporter();
				action.parameters.string_put(strings[23], strings[22]);
				RefractionContext.getInstance().runAction(action);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void scrollToRow() {
		try {
			RefractionContext context = RefractionContext.getInstance();
			// The row typed in the field is used as a zero-based view row, and column 0's
			// rectangle (with spacing) is scrolled into view. Exceptions here are dropped without
			// being reported.
			int row = Tools_Widget.extractInteger(rowField, 0, 0, 1000000000);
			JTable table = tablePanel.getTable();
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
		} catch (Exception e) {
		}
	}

	protected void reloadTable() {
		try {
			// The table is emptied first, so if fetching the trace table fails it shows no rows
			// rather than the previous data.
			tablePanel.getTable().setModel(new DefaultTableModel());
			RefractionContext context = RefractionContext.getInstance();
			ITraceTable_Wrapper wrapper = context.getTraceTableWrapper();
			ITraceTable tt = wrapper.traceTable();
			// A fresh TraceTableModel wraps whatever trace table the context's wrapper currently
			// returns.
			TraceTableModel model = new TraceTableModel(tt);
			tablePanel.getTable().setModel(model);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void showGeometry() {
		try {
			if (geometryWidget == null) {
				geometryWidget = new GeometryFrame();
			}
			geometryWidget.showWindow();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			// Timer ticks refresh the context only while the checkbox is selected. An unchecked
			// tick has no effect.
			if (e.getSource() == this.refreshTimer) {
				if (this.timerCheckBox.isSelected())
					RefractionContext.getInstance().refresh();
			}
			
			else if (e.getSource() == rowField) {
				scrollToRow();
			}
			
			else if (e.getSource() == geometryButton) {
				showGeometry();
			}
			
			else if (e.getSource() == detailsButton) {
				if (detailWidget == null) {
					detailWidget = new LicenseGuard();
				}
				// The table is reloaded right after the detail window's showWindow call returns.
				detailWidget.showWindow();
				reloadTable();
			}
			
			else if (e.getSource() == jdbcButton) {
				JdbcQueryDialog dialog = new JdbcQueryDialog(
						strings[3],
						null,
						strings[16],
						null);
				// A cancelled dialog ends the handler and no action runs. Otherwise the entered
				// query becomes the converter's single string parameter.
				if (! dialog.confirmed)
					return;
				String enteredQuery = dialog.enteredQuery;
				
				ColumnTypeConverter action = new ColumnTypeConverter();
				action.parameters.string_put(strings[14], enteredQuery);
				RefractionContext.getInstance().runAction(action);
			}
			
			else if (e.getSource() == reloadButton) {
				reloadTable();
			}
			
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	private static final String[] strings;
	static {
		String[] decoded = new String[26];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '%';
		int position = -1;
		chunks: while (true) {
			int key = 8;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (mode) {
						case 0:
							decoded[count++] = value;
							if ((position += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(position);
								break;
							}
							strings = decoded;
							break chunks;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(position);
								continue chunks;
							}
							encoded = "";
							encodedLength = "".length();
							chunkLength = '\u0013';
							position = -1;
							break;
						}
						key = 115;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 56;
						break;
					case 1:
						mask = 30;
						break;
					case 2:
						mask = 40;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 126;
						break;
					case 5:
						mask = 6;
						break;
					default:
						mask = 75;
						break;
					}
					// For key 8 at index 0 the XOR value is 8 ^ 56 = 48. The seven masks repeat by
					// index modulo 7.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
