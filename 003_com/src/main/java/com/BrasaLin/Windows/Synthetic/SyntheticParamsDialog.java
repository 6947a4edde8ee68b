/*
 * Shows a modal dialog that collects sixteen numeric parameters and an output directory, and
 * stores the values in a ParameterTree for the caller. The constructor builds labeled text fields
 * with defaults, hands each field to the tree with a key, and lays out three regions.
 * saveParameters reads the fields back with fallbacks and bounds and writes them under their keys.
 * The caller is expected to call showDialog, which blocks because the dialog is modal. Afterwards
 * the caller reads confirmed, getDirectory and getParameters. All labels and keys come from a
 * string table filled when the class loads.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticParamsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	protected JButton okButton, cancelButton, browseButton;

	protected JLabel paramLabel1,
			paramLabel2,
			paramLabel3,
			paramLabel4,
			paramLabel5,
			paramLabel6,
			paramLabel7,
			paramLabel8,
			paramLabel9,
			paramLabel10,
			paramLabel11,
			paramLabel12,
			paramLabel13,
			paramLabel14,
			paramLabel15,
			paramLabel16,
			directoryLabel, spacerLabel;

	protected JTextField paramField1, paramField2, paramField3, paramField4, paramField5, paramField6, paramField7,
			paramField8, paramField9, paramField10, paramField11, paramField12, paramField13, paramField14, paramField15,
			paramField16, extraField;

	protected String directory;

	protected ParameterTree parameters;

	/**
	 * This is true only after OK is pressed with a non-empty directory; cancel, the window's close
	 * box and an empty directory all leave it false.
	 */
	public boolean confirmed;

	public SyntheticParamsDialog() {
		super();
		okButton = new JButton(strings[39]);
		cancelButton = new JButton(strings[11]);
		browseButton = new JButton(strings[12]);

		paramLabel1 = new JLabel(strings[28]);
		paramLabel2 = new JLabel(strings[53]);
		paramLabel3 = new JLabel(strings[17]);
		paramLabel4 = new JLabel(strings[44]);
		paramLabel5 = new JLabel(strings[22]);
		paramLabel6 = new JLabel(strings[54]);
		paramLabel7 = new JLabel(strings[35]);
		paramLabel8 = new JLabel(strings[49]);
		paramLabel9 = new JLabel(strings[27]);
		paramLabel10 = new JLabel(strings[5]);
		paramLabel11 = new JLabel(strings[14]);
		paramLabel12 = new JLabel(strings[15]);
		paramLabel13 = new JLabel(strings[24]);
		paramLabel14 = new JLabel(strings[19]);
		paramLabel15 = new JLabel(strings[55]);
		paramLabel16 = new JLabel(strings[32]);
		spacerLabel = new JLabel(" ");

		// These default texts match the fallback values used in saveParameters, so an untouched
		// field saves its displayed value.
		paramField1 = new JTextField(Integer.toString(1000));
		paramField2 = new JTextField(Integer.toString(2000));
		paramField3 = new JTextField(Integer.toString(500));
		paramField4 = new JTextField(Double.toString(100));
		paramField5 = new JTextField(Double.toString(800));
		paramField6 = new JTextField(Double.toString(100));
		paramField7 = new JTextField(Double.toString(800));
		paramField8 = new JTextField(Double.toString(100000));
		paramField9 = new JTextField(Double.toString(100000));
		paramField10 = new JTextField(Double.toString(300));
		paramField11 = new JTextField(Double.toString(300));
		paramField12 = new JTextField(Double.toString(300));
		paramField13 = new JTextField(Double.toString(3000));
		paramField14 = new JTextField(Double.toString(5000));
		paramField15 = new JTextField(Double.toString(7000));
		paramField16 = new JTextField(Double.toString(9000));
		extraField = new JTextField(Double.toString(2000));

		directoryLabel = new JLabel("");

		directory = "";
		parameters = new ParameterTree();
		confirmed = false;

		try {
			getContentPane().setLayout(new BorderLayout());
			int n = 0;

			final LinearLayoutWidget directoryPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			directoryPanel.addComponent(directoryLabel, 30);
			directoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			directoryLabel.setText(directory);
			// This replaces the browseButton built above and passes this dialog to createButton;
			// actionPerformed compares against this replacement.
			browseButton = directoryPanel.createButton(strings[20], this, 0);

			// Each field is paired with a tree key and the same default as its initial text; the
			// keys here are separate table entries from the ones saveParameters writes to.
			parameters.int_get(paramField1, strings[45], 1000);
			parameters.int_get(paramField2, strings[21], 2000);
			parameters.int_get(paramField3, strings[50], 500);
			parameters.double_get(paramField4, strings[13], 100);
			parameters.double_get(paramField5, strings[1], 800);
			parameters.double_get(paramField6, strings[3], 100);
			parameters.double_get(paramField7, strings[57], 800);
			parameters.double_get(paramField8, strings[4], 100000);
			parameters.double_get(paramField9, strings[41], 100000);
			parameters.double_get(paramField10, strings[38], 300);
			parameters.double_get(paramField11, strings[48], 300);
			parameters.double_get(paramField12, strings[0], 300);
			parameters.double_get(paramField13, strings[36], 3000);
			parameters.double_get(paramField14, strings[29], 5000);
			parameters.double_get(paramField15, strings[10], 7000);
			parameters.double_get(paramField16, strings[8], 9000);

			// Row indexes count the spacer rows too, so the sixteen fields and three blank
			// separators fill rows 0 through 18, in groups of 7, 2, 3 and 4.
			final GridLayoutWidget paramsPanel = new GridLayoutWidget(3, null);
			paramsPanel.addSimple(n++, paramLabel1, paramField1);
			paramsPanel.addSimple(n++, paramLabel2, paramField2);
			paramsPanel.addSimple(n++, paramLabel3, paramField3);
			paramsPanel.addSimple(n++, paramLabel4, paramField4);
			paramsPanel.addSimple(n++, paramLabel5, paramField5);
			paramsPanel.addSimple(n++, paramLabel6, paramField6);
			paramsPanel.addSimple(n++, paramLabel7, paramField7);
			paramsPanel.addSimple(n++, spacerLabel, spacerLabel);
			paramsPanel.addSimple(n++, paramLabel8, paramField8);
			paramsPanel.addSimple(n++, paramLabel9, paramField9);
			paramsPanel.addSimple(n++, spacerLabel, spacerLabel);
			paramsPanel.addSimple(n++, paramLabel10, paramField10);
			paramsPanel.addSimple(n++, paramLabel11, paramField11);
			paramsPanel.addSimple(n++, paramLabel12, paramField12);
			paramsPanel.addSimple(n++, spacerLabel, spacerLabel);
			paramsPanel.addSimple(n++, paramLabel13, paramField13);
			paramsPanel.addSimple(n++, paramLabel14, paramField14);
			paramsPanel.addSimple(n++, paramLabel15, paramField15);
			paramsPanel.addSimple(n++, paramLabel16, paramField16);

			LinearLayoutWidget buttonsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

			buttonsPanel.addComponent(okButton, 0);
			buttonsPanel.addComponent(cancelButton, 0);
			buttonsPanel.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			// The three region constraints for BorderLayout come from the string table, so the
			// directory, grid and buttons panels go to different regions.
			getContentPane().add(directoryPanel, strings[26]);
			getContentPane().add(paramsPanel, strings[40]);
			getContentPane().add(buttonsPanel, strings[31]);

			// Application modality makes setVisible in showDialog block until the dialog is hidden
			// or disposed. HIDE_ON_CLOSE means the close box only hides the dialog, without
			// touching confirmed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// The size is set after pack, so the fixed 350 by 600 size overrides the packed
			// preferred size.
			setSize(new Dimension(350, 600));
			setTitle(strings[2]);
			setLocationRelativeTo(null);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void showDialog() {
		try {
			// Resetting confirmed before showing means a reused dialog closed any way other than a
			// valid OK reports false.
			confirmed = false;
			setVisible(true);
			requestFocus();
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void saveParameters() {
		try {
			// Each extract call gets the field, a fallback value and a minimum and maximum. The
			// integer fields allow 1 up to one, three and ten million.
			final int rs = Tools_Widget.extractInteger(paramField1, 1000, 1, 1000000);
			final int sc = Tools_Widget.extractInteger(paramField2, 2000, 1, 3000000);
			final int gc = Tools_Widget.extractInteger(paramField3, 500, 1, 10000000);
			final double vpmin = Tools_Widget.extractDouble(paramField4, 100.0, 1.0, 1000.0);
			final double vpmax = Tools_Widget.extractDouble(paramField5, 800.0, 1.0, 10000.0);
			final double vsmin = Tools_Widget.extractDouble(paramField6, 100.0, 1.0, 1000.0);
			final double vsmax = Tools_Widget.extractDouble(paramField7, 800.0, 1.0, 10000.0);
			final double denmin = Tools_Widget.extractDouble(paramField8, 100000.0, 0.0, Double.MAX_VALUE);
			final double denmax = Tools_Widget.extractDouble(paramField9, 100000.0, 0.0, Double.MAX_VALUE);
			final double spikemin = Tools_Widget.extractDouble(paramField10, 300.0, 1.0, 1.0E8);
			final double spikemax = Tools_Widget.extractDouble(paramField11, 300.0, 1.0, 1.0E8);
			final double spikedist = Tools_Widget.extractDouble(paramField12, 300.0, 1.0, 1.0E8);
			final double dist12 = Tools_Widget.extractDouble(paramField13, 3000.0, 50.0, 1.0E6);
			// Each distance's minimum is the previous distance plus one, so the extraction order
			// matters. With the defaults, dist12 = 3000 gives dist23 a minimum of 3001, and 5000
			// gives dist34 a minimum of 5001.
			final double dist23 = Tools_Widget.extractDouble(paramField14, 5000.0, dist12 + 1, 1.0E6);
			final double dist34 = Tools_Widget.extractDouble(paramField15, 7000.0, dist23 + 1, 1.0E6);
			final double dist45 = Tools_Widget.extractDouble(paramField16, 9000.0, dist34 + 1, 1.0E6);

			parameters.int_put(strings[16], rs);
			parameters.int_put(strings[43], sc);
			parameters.int_put(strings[42], gc);
			parameters.double_put(strings[23], vpmin);
			parameters.double_put(strings[52], vpmax);
			parameters.double_put(strings[47], vsmin);
			parameters.double_put(strings[18], vsmax);
			parameters.double_put(strings[33], denmin);
			parameters.double_put(strings[25], denmax);
			parameters.double_put(strings[34], spikemin);
			parameters.double_put(strings[7], spikemax);
			parameters.double_put(strings[37], spikedist);
			parameters.double_put(strings[56], dist12);
			parameters.double_put(strings[6], dist23);
			parameters.double_put(strings[30], dist34);
			parameters.double_put(strings[51], dist45);

			// extraField is read with its own fallback of 2000 and bounds 0 to 20000 and stored
			// under a separate key.
			final double extraDist = Tools_Widget.extractDouble(extraField, 2000.0, 0.0, 20000.0);
			parameters.double_put(strings[46], extraDist);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent ev) {
		try {
			if (ev.getSource() == okButton) {
				// Parameters are saved before the directory check, so pressing OK without a
				// directory still updates the tree while the dialog stays open.
				saveParameters();

				if (directory == null || directory.isEmpty()) {
					confirmed = false;
					return;
				}
				confirmed = true;

				dispose();
				return;
			}

			if (ev.getSource() == cancelButton) {
				dispose();
				return;
			}

			if (ev.getSource() == browseButton) {
				// The chooser result is stored even if the path does not exist; only the label
				// update depends on the exists_path check.
				directory = Tools_Chooser.getDirectory(strings[9]);
				if (Tools_FileSystem.exists_path(directory))
					directoryLabel.setText(directory);
				return;
			}

		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Any notification from a GenericObjectListener dispatcher re-saves the fields; both the
	 * dispatcher and its argument are ignored.
	 */
	public void handleGenericObjectListener(final Object dispatcher, final Object arg) {
		try {
			saveParameters();
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * This returns the dialog's own tree, so any later saveParameters call changes what earlier
	 * callers are holding.
	 */
	public ParameterTree getParameters() {
		return parameters;
	}

	private static final String[] strings;
	static {
		String[] strtable = new String[58];
		int stroffset = 0;
		String str = "";
		int n = str.length();
		char c = (char) 2;
		int j = -1;
		int codebook = 70;
		boolean lastPass = false;

		// each chunk is prefixed by its length; two encoded blocks with different keys
		while (true) {
			j++;
			// The substring starts just after the length character. The first chunk in each pass
			// is two characters long because c starts at 2 and j at -1.
			char[] decoded = str.substring(j, j + c).toCharArray();

			for (int k = 0; k < decoded.length; k++) {
				char code;

				// Characters are XORed with codebook combined with a seven-entry key chosen by
				// position; for example k = 10 gives 10 % 7 = 3 and so uses the case 3 key.
				switch (k % 7) {
				case 0:
					code = (char) 0x1d;
					break;
				case 1:
					code = (char) 0x1b;
					break;
				case 2:
					code = (char) 0x1d;
					break;
				case 3:
					code = (char) '>';
					break;
				case 4:
					code = (char) 'l';
					break;
				case 5:
					code = (char) 0x1a;
					break;
				default:
					code = (char) 's';
				}

				decoded[k] = (char) (decoded[k] ^ (codebook ^ code));
			}

			// Strings are stored in decoding order, so each index used in the class refers to a
			// fixed position in this order across both passes.
			strtable[stroffset++] = new String(decoded).intern();

			if ((j += c) < n) {
				c = str.charAt(j);
				continue;
			}

			if (lastPass)
				break;

			// The second pass decodes another block with codebook 52 and appends to strtable after
			// the first block's entries.
			str = "";
			n = str.length();
			c = (char) 2;
			j = -1;
			codebook = 52;
			lastPass = true;
		}

		strings = strtable;
	}
}
