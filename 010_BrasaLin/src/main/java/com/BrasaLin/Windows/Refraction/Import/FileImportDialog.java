package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionRunner;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.LabeledSelectorPanel;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.OptionsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {
	public boolean accepted = false;
	protected JLabel statusLabel = new JLabel("", 0);
	protected JButton okButton = new JButton(STRINGS[19]);
	protected JButton cancelButton = new JButton(STRINGS[15]);
	protected JCheckBox removeCrapCheckBox = new JCheckBox(STRINGS[2]);
	protected FileChooserWidget fileSelector;
	protected JButton addButton;
	protected JButton clearButton;
	protected JButton removeButton;
	protected Table_Abstract dataTable = new Table_Memory();
	protected TableModelAdapter tableModel;
	protected int pathColumn;
	protected int nameColumn;
	protected int statusColumn;
	protected int traceCountColumn;
	protected JTable fileTable = new JTable();
	protected JCheckBox optionCheckBox = new JCheckBox(STRINGS[11]);
	protected JTextField valueField = new JTextField(STRINGS[13]);
	protected LabeledSelectorPanel firstWidget = new LabeledSelectorPanel(3, STRINGS[16]);
	protected OptionsPanel secondWidget = new OptionsPanel(3);
	protected ActionRunner action = null;
	protected ArrayList<String> fileNames = new ArrayList<>();
	private static final String[] STRINGS;

	public boolean isOptionSelected() {
		return this.optionCheckBox.isSelected();
	}

	public int getFieldValue() {
		return Tools_Widget.extractInteger(this.valueField, 1000, 100, 10000);
	}

	public LabeledSelectorPanel getFirstWidget() {
		return this.firstWidget;
	}

	public OptionsPanel getSecondWidget() {
		return this.secondWidget;
	}

	public String getFilePath() {
		return this.fileSelector.getPath();
	}

	public Table_Abstract getDataTable() {
		return this.dataTable;
	}

	public FileImportDialog() {
		try {
			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget sp = LinearLayoutWidget.vert(3, (String) null);

			LinearLayoutWidget pair = sp.createHorizontal(3, (String) null, 0);
			this.addButton = pair.createButton(STRINGS[7], (ActionListener) this, 0);
			this.clearButton = pair.createButton(STRINGS[10], this, 0);
			this.removeButton = pair.createButton(STRINGS[18], this, 0);
			pair.addStretch(10);
			pair.addComponent(this.removeCrapCheckBox, 0);
			this.removeCrapCheckBox.addActionListener(this);

			this.pathColumn = this.dataTable.column_append(STRINGS[5], DataType.Text);
			this.nameColumn = this.dataTable.column_append(STRINGS[22], DataType.Text);
			this.traceCountColumn = this.dataTable.column_append(STRINGS[1], DataType.Int);
			this.statusColumn = this.dataTable.column_append(STRINGS[12], DataType.Text);
			this.tableModel = new TableModelAdapter(this.dataTable);
			this.fileTable.setModel(this.tableModel);
			sp.addComponent(new JScrollPane(this.fileTable), 10);
			this.fileSelector = new FileChooserWidget(false, false, 3, STRINGS[9], this);
			sp.addComponent(this.fileSelector, 0);

			LinearLayoutWidget hp = sp.createHorizontal(3, (String) null, 0);
			hp.addComponent(this.firstWidget, 10);
			hp.addComponent(this.secondWidget, 10);

			sp.addComponent(this.createOptionsPanel(), 0);

			LinearLayoutWidget col = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, (String) null);
			col.addComponent(this.okButton, 0);
			col.addComponent(this.cancelButton, 0);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			col.addComponent(this.statusLabel, 100);

			this.getContentPane().add(sp, STRINGS[0]);
			this.getContentPane().add(col, STRINGS[21]);
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(1);
			this.setSize(850, 600);
			this.setTitle(STRINGS[3]);
			this.updateStatus();
			this.setLocationRelativeTo(null);
			this.fillNameColumn();
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected JComponent createOptionsPanel() {
		try {
			LinearLayoutWidget sp = LinearLayoutWidget.vert(3, STRINGS[17]);
			sp.addComponent(new JLabel(STRINGS[6]), 0);
			sp.addComponent(this.optionCheckBox, 0);
			sp.addHorzPair(new JLabel(STRINGS[4]), 0, this.valueField, 10);
			this.valueField.setEnabled(true);
			this.optionCheckBox.addActionListener(this);
			return sp;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected void fillNameColumn() {
		RefractionModel[] frm = ImportWindow.getModels();

		try {
			for (int k = 0; k < this.dataTable.row_count(); ++k) {
				String filePath = this.dataTable.getString(k, this.pathColumn);
				File file = new File(filePath);
				String fileName = file.getName();
				ArrayList<String> strings = Tools_Strings.tokenizer(fileName, "", false);

				try {
					this.dataTable.putString(k, this.nameColumn, strings.get(0));
				} catch (Exception ex) {
					throw asException(ex);
				}

				if (frm != null) {
					return;
				}
			}

			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void updateStatus() {
		RefractionModel[] frm = ImportWindow.getModels();

		try {
			this.okButton.setEnabled(false);
			this.statusLabel.setText(" ");
			this.statusLabel.setForeground(Color.red);
			if (this.dataTable.row_count() < 1) {
				this.statusLabel.setText(STRINGS[23]);
				return;
			}

			String basePath = SharedApplicationData.staticsProjectPath();
			boolean foundFileError = false;
			int k = 0;

			while (true) {
				if (k < this.dataTable.row_count()) {
					String fileName = this.dataTable.getString(k, this.nameColumn);
					String filePath = basePath + "" + fileName;

					try {
						if (Tools_FileSystem.exists_path(filePath)) {
							foundFileError = true;
							this.statusLabel.setText(STRINGS[24]);
							this.dataTable.putString(k, this.statusColumn, STRINGS[20]);
						} else {
							this.dataTable.putString(k, this.statusColumn, " ");
						}
					} catch (Exception ex) {
						throw asException(ex);
					}

					++k;
					if (frm == null) {
						continue;
					}
				}

				this.tableModel.fireTableStructureChanged();
				break;
			}

			if (foundFileError) {
				return;
			}

			String selectedPath = this.fileSelector.getPath();
			if (selectedPath.isEmpty()) {
				this.statusLabel.setText(STRINGS[8]);
				return;
			}

			this.okButton.setEnabled(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public void handleGenericObjectListener(Object message, Object obj) {
		try {
			this.updateStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	public ActionRunner getAction() {
		return this.action;
	}

	public String getHelpText() {
		String text = "";
		return text;
	}

	protected void addFiles() {
		RefractionModel[] frm = ImportWindow.getModels();

		try {
			ArrayList<String> selectedFiles = Tools_Chooser.getFileNames(null);

			for (String fileName : selectedFiles) {
				boolean duplicateFound = false;
				if (frm != null) {
					return;
				}

				int k = 0;
				while (k < this.dataTable.row_count()) {
					String tableFileName = this.dataTable.getString(k, this.pathColumn);

					try {
						duplicateFound = duplicateFound || tableFileName.equals(fileName);
					} catch (Exception ex) {
						throw asException(ex);
					}

					++k;
				}

				try {
					if (!duplicateFound) {
						this.fileNames.add(fileName);
					}
				} catch (Exception ex) {
					throw asException(ex);
				}
			}

			this.reloadTable();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected void reloadTable() {
		RefractionModel[] frm = ImportWindow.getModels();

		try {
			this.dataTable.row_clear(true);

			for (String fileName : this.fileNames) {
				Segy segy = new Segy();
				boolean fileOK;

				try {
					segy.setFileName(fileName);
					if (frm != null) {
						return;
					}

					fileOK = segy.isFileOK();
				} catch (Exception ex) {
					throw asException(ex);
				}

				if (fileOK) {
					int k = this.dataTable.row_increment();
					File file = new File(fileName);
					String tableFileName = file.getName();
					tableFileName = Tools_Strings.removeFileSuffix(tableFileName);
					if (this.removeCrapCheckBox.isSelected()) {
						tableFileName = Tools_Strings.removeCrap(tableFileName, false);
					}

					this.dataTable.putString(k, this.nameColumn, tableFileName);
					this.dataTable.putString(k, this.pathColumn, fileName);
					this.dataTable.putInt(k, this.traceCountColumn, (int) segy.traceCount());
				}

				if (frm != null) {
					break;
				}
			}

			this.tableModel.fireTableStructureChanged();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		RefractionModel[] frm = ImportWindow.getModels();

		try {
			if (e.getSource() == this.removeCrapCheckBox) {
				this.reloadTable();
				this.updateStatus();
			} else if (e.getSource() == this.addButton) {
				this.addFiles();
				this.updateStatus();
			} else if (e.getSource() == this.clearButton) {
				this.fileNames.clear();
				this.dataTable.row_clear(true);
				this.reloadTable();
				this.tableModel.fireTableStructureChanged();
				this.updateStatus();
			} else if (e.getSource() == this.removeButton) {
				int[] selectedRows = this.fileTable.getSelectedRows();
				if (selectedRows == null) {
					return;
				}

				for (int k = selectedRows.length - 1; k >= 0; --k) {
					try {
						this.fileNames.remove(selectedRows[k]);
					} catch (Exception ex) {
						throw asException(ex);
					}

					if (frm != null) {
						return;
					}
				}

				this.reloadTable();
				this.updateStatus();
			} else if (e.getSource() == this.okButton) {
				this.accepted = true;
				this.dispose();
			} else if (e.getSource() == this.cancelButton) {
				this.dispose();
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static Exception asException(Exception ex) {
		return ex;
	}

	// Decodes the string table used by the dialog.
	static {
		String[] decoded = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0006';
		int position = -1;
		outer:
		while (true) {
			int key = 106;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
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
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '"';
								position = -1;
								break;
						}
						key = 91;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 63;
							break;
						case 1:
							mask = 124;
							break;
						case 2:
							mask = 46;
							break;
						case 3:
							mask = 47;
							break;
						case 4:
							mask = 58;
							break;
						case 5:
							mask = 28;
							break;
						default:
							mask = 74;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
