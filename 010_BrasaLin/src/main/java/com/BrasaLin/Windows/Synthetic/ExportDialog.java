package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ShotTableExport;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	protected JButton okButton = new JButton(stringTable[8]);
	protected JButton cancelButton = new JButton(stringTable[5]);
	protected JTextField firstValueField = new JTextField(stringTable[9]), secondValueField = new JTextField(stringTable[13]), thirdValueField = new JTextField(stringTable[7]), fourthValueField = new JTextField(stringTable[16]), fifthValueField = new JTextField(stringTable[4]), outputPathField = new JTextField("");

	protected FileChooserWidget dialogState;

	protected JButton browseButton;

	protected Range_Double range;

	public ExportDialog() {
		try {
			getContentPane().setLayout(new BorderLayout());
			range = ContextRegistry.getRange(stringTable[18], true, true);

			String firstValueText = String.valueOf((int) range.rangeMin());
			String secondValueText = String.valueOf((int) range.rangeMax());
			String rangePrompt = firstValueText + stringTable[0] + secondValueText;

			LinearLayoutWidget mainVertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			JLabel headerLabel = mainVertical.createLabel(stringTable[12], 0, 0);
			headerLabel.setForeground(Color.blue);
			
			GridLayoutWidget offsetGrid = mainVertical.createGridLayoutWidget(3, stringTable[14], 0);

			int row = 0;

			offsetGrid.addSimple(row++, new JLabel(stringTable[6]), firstValueField);

			offsetGrid.addSimple(row++, new JLabel(stringTable[2]), new JLabel(rangePrompt));

			offsetGrid.addSimple(row++, new JLabel(stringTable[15]), fourthValueField);

			offsetGrid.addSimple(row++, new JLabel(stringTable[19]), secondValueField);

			offsetGrid.addSimple(row++, new JLabel(stringTable[17]), fifthValueField);

			offsetGrid.addSimple(row++, new JLabel(stringTable[3]), thirdValueField);

			fourthValueField.setText(Double.toString(range.rangeMin() - 200.0));

			fifthValueField.setText(Double.toString(range.rangeMin() - 800.0));

			LinearLayoutWidget outputFileRow = mainVertical.createHorizontal(3, stringTable[1], 0);
			outputFileRow.addComponent(outputPathField, 10);
			outputPathField.setEnabled(false);
			browseButton = outputFileRow.createButton(stringTable[20], this, 0);

			LinearLayoutWidget buttonsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

			buttonsPanel.addComponent(okButton, 0);
			buttonsPanel.addComponent(cancelButton, 0);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			buttonsPanel.addStretch(10);
			getContentPane().add(mainVertical, stringTable[11]);
			getContentPane().add(buttonsPanel, stringTable[21]);

			Tools_FontChanger.changeSizeOfFont(buttonsPanel, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(mainVertical, -2, null, true);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(400, getSize().height);
			setTitle(stringTable[22]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected boolean canClose() {

		return true;
	}

	@Override
	public void handleGenericObjectListener(Object args0, Object args1) {

	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		try {
			if (actionEvent.getSource() == browseButton) {
				String name = Tools_Chooser.getSaveFileName(stringTable[10]);
				if (name == null)
					return;
				outputPathField.setText(name);
				return;
			}
			if (actionEvent.getSource() == okButton) {
				RefractionModel model = RefractionModel.getInstance();

				double step = range.rangeMin();

				ShotTableExport shotTableExport = new ShotTableExport();

				shotTableExport.offsetNear = Tools_Widget.extractDouble(firstValueField, 3000.0, 300.0, 10000.0);

				shotTableExport.offsetMid = Tools_Widget.extractDouble(secondValueField, 6000.0, shotTableExport.offsetNear + 300.0, shotTableExport.offsetNear + 10000.0);

				shotTableExport.offsetFar = Tools_Widget.extractDouble(thirdValueField, 8000.0, shotTableExport.offsetMid + 300.0, shotTableExport.offsetMid + 10000.0);

				shotTableExport.windowStart = Tools_Widget.extractDouble(fourthValueField, -2000.0, step - 2000.0, step - 100.0);

				shotTableExport.windowEnd = Tools_Widget.extractDouble(fifthValueField, -4000.0, shotTableExport.windowStart - 2000.0, shotTableExport.windowStart - 100.0);

				shotTableExport.outputPath = outputPathField.getText();

				if (shotTableExport.outputPath.isEmpty())
					return;
				model.export(shotTableExport);
				dispose();
				return;
			}
			if (actionEvent.getSource() == cancelButton) {
				dispose();
				return;
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] stringTable;

	// Decodes the obfuscated string table.
	static {
		String[] decoded = new String[23];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0003';
		int position = -1;
		outer:
		while (true) {
			int key = 104;
			position++;
			String part = encoded.substring(position, position + partLength);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 65;
							break;
						case 1:
							mask = 55;
							break;
						case 2:
							mask = 118;
							break;
						case 3:
							mask = 11;
							break;
						case 4:
							mask = 115;
							break;
						case 5:
							mask = 14;
							break;
						default:
							mask = 66;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (mode) {
					case 0:
						decoded[count++] = value;
						if ((position += partLength) < encodedLength) {
							partLength = encoded.charAt(position);
							break;
						}
						stringTable = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((position += partLength) < encodedLength) {
							partLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = encoded.length();
						partLength = '\u0005';
						position = -1;
						break;
				}
				key = 51;
				position++;
				part = encoded.substring(position, position + partLength);
				mode = 0;
			}
		}
	}
}
