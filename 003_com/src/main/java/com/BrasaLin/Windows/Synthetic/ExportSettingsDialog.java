package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ExportCsvAction;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ExportSettingsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	protected JButton okButton;
	protected JButton cancelButton;
	protected JTextField bValueField;
	protected JTextField cValueField;
	protected JTextField dValueField;
	protected JTextField eValueField;
	protected JTextField fValueField;
	protected JTextField outputPathField;
	protected FileChooser helper;
	protected JButton browseButton;
	protected Range_Double sampleRange;
	private static final String[] texts;

	// Decodes the string table used by this dialog; the data is stored in two XOR-encoded parts.
	static {
		String[] decoded = new String[23];
		int index = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u000f';
		int position = -1;
		int key = 93;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int charIndex = 0; charIndex < chars.length; charIndex++) {
				int mask;
				switch (charIndex % 7) {
					case 0:
						mask = 20;
						break;
					case 1:
						mask = 53;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 53;
						break;
					case 4:
						mask = 19;
						break;
					case 5:
						mask = 86;
						break;
					default:
						mask = 99;
						break;
				}
				chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
			}
			decoded[index++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = ""
					.length();
			chunkLength = '\u0013';
			position = -1;
			key = 88;
			secondPart = true;
		}
		texts = decoded;
	}

	public ExportSettingsDialog() {
		super();
		okButton = new JButton(texts[13]);
		cancelButton = new JButton(texts[7]);
		bValueField = new JTextField(texts[11]);
		cValueField = new JTextField(texts[19]);
		dValueField = new JTextField(texts[9]);
		eValueField = new JTextField(texts[14]);
		fValueField = new JTextField(texts[18]);
		outputPathField = new JTextField("");
		try {
			getContentPane().setLayout(new BorderLayout());
			sampleRange = DebugFlags.loadRange(texts[16], true, true);
			double mid_default_focus = sampleRange.rangeMin();
			String rangeText = Integer.toString((int)sampleRange.rangeMin()) + texts[20] + Integer.toString((int)sampleRange.rangeMax());
			LinearLayoutWidget label2Layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			JLabel explanationLabel = label2Layout.createLabel(texts[15], 0, 0);
			explanationLabel.setForeground(Color.blue);
			GridLayoutWidget imageLayout = label2Layout.createGridLayoutWidget(3, texts[0], 0);
			int row  = 0;
			imageLayout.addSimple(row++, new JLabel(texts[21]), bValueField);
			imageLayout.addSimple(row++, new JLabel(texts[3]), new JLabel(rangeText));
			imageLayout.addSimple(row++, new JLabel(texts[6]), eValueField);
			imageLayout.addSimple(row++, new JLabel(texts[8]), cValueField);
			imageLayout.addSimple(row++, new JLabel(texts[17]), fValueField);
			imageLayout.addSimple(row++, new JLabel(texts[10]), dValueField);
			// fill in default value for default range
			this.eValueField.setText(Double.toString(mid_default_focus - 200));
			this.fValueField.setText(Double.toString(mid_default_focus - 800));
			LinearLayoutWidget outputLayout = label2Layout.createHorizontal(3, texts[22], 0);
			outputLayout.addComponent(this.outputPathField, 10);
			this.outputPathField.setEnabled(false);
			browseButton = outputLayout.createButton(texts[4], this, 0);
			LinearLayoutWidget okCancelLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			okCancelLayout.addComponent(okButton, 0);
			okCancelLayout.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			okCancelLayout.addStretch(10);
			getContentPane().add(label2Layout, texts[1]);
			getContentPane().add(okCancelLayout, texts[5]);
			Tools_FontChanger.changeSizeOfFont(okCancelLayout, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(label2Layout, -2, null, true);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			// once all controls initialized, then perform final settings
			setSize(400, getSize().height);
			setTitle(texts[2]);
			setLocationRelativeTo(null);
			setVisible(true); // modal, so this "waits" until a button is pressed
			requestFocus();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected boolean canClose() {
		return true;
	}

	public void handleGenericObjectListener(Object oo, Object message) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == browseButton) {
				String path = Tools_Chooser.getSaveFileName(texts[12]);
				if (path == null)
					return;
				this.outputPathField.setText(path);
				return;
			}
			if (e.getSource() == this.okButton) {
				RefractionContext context = RefractionContext.getInstance();
				double max_possible_frame = sampleRange.rangeMin();
				ExportCsvAction action = new ExportCsvAction();
				action.bValue = Tools_Widget.extractDouble(bValueField, 3000, 300, 10000);
				action.cValue = Tools_Widget.extractDouble(cValueField, 3000 * 2, action.bValue + 300, action.bValue + 10000);
				action.dValue = Tools_Widget.extractDouble(dValueField, 8000, action.cValue + 300, action.cValue + 10000);
				action.eValue = Tools_Widget.extractDouble(eValueField, -2000, max_possible_frame - 2000, max_possible_frame - 100);
				action.fValue = Tools_Widget.extractDouble(fValueField, -4000, action.eValue - 2000, action.eValue - 100);
				action.outputPath = this.outputPathField.getText();
				if (action.outputPath.isEmpty())
					return;
				// perform export here
				context.exportCsv(action);
				this.dispose();
			}
			if (e.getSource() == this.cancelButton) {
				this.dispose();
				return;
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
