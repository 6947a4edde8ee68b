/*
 * Modal dialog that collects an output directory and a set of integer and decimal settings into a
 * ParameterTree. The constructor pairs each text field with a key and default in the tree, then
 * builds a directory row with a browse button, a label/field grid and an OK/Cancel row. OK calls
 * saveParameters, which reads each field against a range and writes it back under a key from
 * dialogLabels. The dialog closes only when a directory has been chosen. After showDialog returns,
 * confirmed, getSelectedDirectory and getParameters expose the result.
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

public class SyntheticParametersDialog extends JDialog
		implements ActionListener, GenericObjectListener.Listener {
	// Constants
	// ---------
	private static final String[] dialogLabels;
	static {
		// The array size of 58 fixes how many labels the loop must produce; indexes used below run
		// up to 57.
		String[] ss = new String[58];
		int i = 0;
		String j = "";
		int j2 = j.length();
		char c = 12;
		int mask = -1;
		outer:
		while (true) {
			// The first block is decoded with key 75, the second with key 72
			int k = 75;
			mask++;
			String s = j.substring(mask, mask + c);
			int m = -1;
			while (true) {
				char[] cs = s.toCharArray();
				int length = cs.length;
				char[] ca = cs;
				int n = 0;
				while (length > n) {
					// Same scheme as the other label tables: XOR with key k and with a seven-value
					// table cycled by position modulo 7, using this class's own values.
					ca[n] = (char) (ca[n] ^ k ^ (n % 7 == 0 ? 111 :
							n % 7 == 1 ? 80 :
							n % 7 == 2 ? 42 :
							n % 7 == 3 ? 94 :
							n % 7 == 4 ? 61 :
							n % 7 == 5 ? 5 :
							39));
					n++;
				}
				String result = new String(ca).intern();
				switch (m) {
					case 0:
						ss[i++] = result;
						if ((mask += c) < j2) {
							c = j.charAt(mask);
							break;
						}
						break outer;
					default:
						ss[i++] = result;
						if ((mask += c) < j2) {
							c = j.charAt(mask);
							continue outer;
						}
						j = "";
						j2 = j.length();
						c = 57;
						mask = -1;
				}
				k = 72;
				mask++;
				s = j.substring(mask, mask + c);
				m = 0;
			}
		}
		dialogLabels = ss;
	}

	// Variables
	// ---------
	protected JButton okButton = new JButton(dialogLabels[46]);
	protected JButton cancelButton = new JButton(dialogLabels[10]);
	protected JButton browseButton = new JButton(dialogLabels[20]);
	protected JLabel firstLabel = new JLabel(dialogLabels[51]);
	protected JLabel secondLabel = new JLabel(dialogLabels[33]);
	protected JLabel thirdLabel = new JLabel(dialogLabels[18]);
	protected JLabel fourthLabel = new JLabel(dialogLabels[0]);
	protected JLabel fifthLabel = new JLabel(dialogLabels[2]);
	protected JLabel sixthLabel = new JLabel(dialogLabels[30]);
	protected JLabel seventhLabel = new JLabel(dialogLabels[44]);
	protected JLabel eighthLabel = new JLabel(dialogLabels[37]);
	protected JLabel ninthLabel = new JLabel(dialogLabels[38]);
	protected JLabel tenthLabel = new JLabel(dialogLabels[43]);
	protected JLabel eleventhLabel = new JLabel(dialogLabels[53]);
	protected JLabel twelfthLabel = new JLabel(dialogLabels[15]);
	protected JLabel thirteenthLabel = new JLabel(dialogLabels[21]);
	protected JLabel fourteenthLabel = new JLabel(dialogLabels[49]);
	protected JLabel fifteenthLabel = new JLabel(dialogLabels[54]);
	protected JLabel sixteenthLabel = new JLabel(dialogLabels[11]);
	protected JLabel spacerLabel = new JLabel(" ");
	protected JTextField firstIntField = new JTextField(Integer.toString(1000));
	protected JTextField secondIntField = new JTextField(Integer.toString(2000));
	protected JTextField thirdIntField = new JTextField(Integer.toString(500));
	protected JTextField firstDoubleField = new JTextField(Double.toString(100.0));
	protected JTextField secondDoubleField = new JTextField(Double.toString(800.0));
	protected JTextField thirdDoubleField = new JTextField(Double.toString(100.0));
	protected JTextField fourthDoubleField = new JTextField(Double.toString(800.0));
	protected JTextField fifthDoubleField = new JTextField(Double.toString(100000.0));
	protected JTextField sixthDoubleField = new JTextField(Double.toString(100000.0));
	protected JTextField seventhDoubleField = new JTextField(Double.toString(300.0));
	protected JTextField eighthDoubleField = new JTextField(Double.toString(300.0));
	protected JTextField ninthDoubleField = new JTextField(Double.toString(300.0));
	protected JTextField tenthDoubleField = new JTextField(Double.toString(3000.0));
	protected JTextField eleventhDoubleField = new JTextField(Double.toString(5000.0));
	protected JTextField twelfthDoubleField = new JTextField(Double.toString(7000.0));
	protected JTextField thirteenthDoubleField = new JTextField(Double.toString(9000.0));
	protected JTextField fourteenthDoubleField = new JTextField(Double.toString(2000.0));
	protected JLabel statusLabel = new JLabel("");
	/**
	 * Empty until the browse button yields a path. actionPerformed treats null or empty as no
	 * directory and keeps the dialog open on OK.
	 */
	protected String selectedDirectory = "";
	protected ParameterTree parameters = new ParameterTree();
	/**
	 * Set true only when OK is pressed with a directory chosen; showDialog resets it to false each
	 * time the dialog opens.
	 */
	public boolean confirmed = false;

	// Constructor
	// -----------
	public SyntheticParametersDialog() {
		try {
			getContentPane().setLayout(new BorderLayout());
			// Level 1
			LinearLayoutWidget upperLayout =
					new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
							3, null);
			upperLayout.addComponent(statusLabel, 30);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			statusLabel.setText(selectedDirectory);
			// Replaces the field's initial button with the one createButton returns, which is the
			// instance actionPerformed compares against.
			browseButton = upperLayout.createButton(dialogLabels[5], this, 0);

			// Each call pairs a field with a key and a default equal to that field's initial text.
			parameters.int_get(firstIntField, dialogLabels[19], 1000);
			parameters.int_get(secondIntField, dialogLabels[50], 2000);
			parameters.int_get(thirdIntField, dialogLabels[39], 500);

			parameters.double_get(firstDoubleField, dialogLabels[34], 100.0);
			parameters.double_get(secondDoubleField, dialogLabels[7], 800.0);
			parameters.double_get(thirdDoubleField, dialogLabels[24], 100.0);
			parameters.double_get(fourthDoubleField, dialogLabels[14], 800.0);
			parameters.double_get(fifthDoubleField, dialogLabels[3], 100000.0);
			parameters.double_get(sixthDoubleField, dialogLabels[35], 100000.0);
			parameters.double_get(seventhDoubleField, dialogLabels[32], 300.0);
			parameters.double_get(eighthDoubleField, dialogLabels[47], 300.0);
			parameters.double_get(ninthDoubleField, dialogLabels[22], 300.0);
			parameters.double_get(tenthDoubleField, dialogLabels[27], 3000.0);
			parameters.double_get(eleventhDoubleField, dialogLabels[25], 5000.0);
			parameters.double_get(twelfthDoubleField, dialogLabels[16], 7000.0);
			parameters.double_get(thirteenthDoubleField, dialogLabels[29], 9000.0);

			GridLayoutWidget auxLayout = new GridLayoutWidget(3, null);
			// n numbers the grid rows in order; the spacer rows at 7, 10 and 14 separate the
			// fields into groups.
			int n = 0;
			auxLayout.addSimple(n++, firstLabel, firstIntField);
			auxLayout.addSimple(n++, secondLabel, secondIntField);
			auxLayout.addSimple(n++, thirdLabel, thirdIntField);
			auxLayout.addSimple(n++, fourthLabel, firstDoubleField);
			auxLayout.addSimple(n++, fifthLabel, secondDoubleField);
			auxLayout.addSimple(n++, sixthLabel, thirdDoubleField);
			auxLayout.addSimple(n++, seventhLabel, fourthDoubleField);
			auxLayout.addSimple(n++, spacerLabel, spacerLabel);
			auxLayout.addSimple(n++, eighthLabel, fifthDoubleField);
			auxLayout.addSimple(n++, ninthLabel, sixthDoubleField);
			auxLayout.addSimple(n++, spacerLabel, spacerLabel);
			auxLayout.addSimple(n++, tenthLabel, seventhDoubleField);
			auxLayout.addSimple(n++, eleventhLabel, eighthDoubleField);
			auxLayout.addSimple(n++, twelfthLabel, ninthDoubleField);
			auxLayout.addSimple(n++, spacerLabel, spacerLabel);
			auxLayout.addSimple(n++, thirteenthLabel, tenthDoubleField);
			auxLayout.addSimple(n++, fourteenthLabel, eleventhDoubleField);
			auxLayout.addSimple(n++, fifteenthLabel, twelfthDoubleField);
			auxLayout.addSimple(n++, sixteenthLabel, thirteenthDoubleField);

			LinearLayoutWidget lowerLayout =
					new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,
							3, null);
			lowerLayout.addComponent(okButton, 0);
			lowerLayout.addComponent(cancelButton, 0);
			lowerLayout.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			// Entries 6, 4 and 31 serve as BorderLayout constraints, so they must hold valid
			// region names or add throws.
			getContentPane().add(upperLayout, dialogLabels[6]);
			getContentPane().add(auxLayout, dialogLabels[4]);
			getContentPane().add(lowerLayout, dialogLabels[31]);
			// APPLICATION_MODAL makes setVisible(true) in showDialog block until the dialog is
			// hidden or disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// Calling setSize after pack replaces the packed size with a fixed 350 by 600.
			setSize(new Dimension(350, 600));
			setTitle(dialogLabels[56]);
			setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void showDialog() {
		try {
			// Reset before showing so a result from an earlier opening is not reused.
			confirmed = false;
			setVisible(true);
			requestFocus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reads every field through Tools_Widget with a fallback and a minimum and maximum, then
	 * stores the results in parameters under their own keys.
	 */
	public void saveParameters() {
		try {
			int firstInt = Tools_Widget.extractInteger(firstIntField, 1000, 1, 1000000);
			int secondInt = Tools_Widget.extractInteger(secondIntField, 2000, 1, 3000000);
			int thirdInt = Tools_Widget.extractInteger(thirdIntField, 500, 1, 10000000);

			double firstDouble = Tools_Widget.extractDouble(firstDoubleField, 100, 1, 1000);
			double secondDouble = Tools_Widget.extractDouble(secondDoubleField, 800, 1, 10000);
			double thirdDouble = Tools_Widget.extractDouble(thirdDoubleField, 100, 1, 1000);
			double fourthDouble = Tools_Widget.extractDouble(fourthDoubleField, 800, 1, 10000);
			// The fifth and sixth values accept 0 up to Double.MAX_VALUE, the only ranges here
			// without a finite cap.
			double fifthDouble = Tools_Widget.extractDouble(fifthDoubleField, 100000, 0, Double.MAX_VALUE);
			double sixthDouble = Tools_Widget.extractDouble(sixthDoubleField, 100000, 0, Double.MAX_VALUE);
			double seventhDouble = Tools_Widget.extractDouble(seventhDoubleField, 300, 1, 100000000);
			double eighthDouble = Tools_Widget.extractDouble(eighthDoubleField, 300, 1, 100000000);
			double ninthDouble = Tools_Widget.extractDouble(ninthDoubleField, 300, 1, 100000000);
			double tenthDouble = Tools_Widget.extractDouble(tenthDoubleField, 3000, 50, 1000000);
			// The lower bounds chain: each value from tenth to thirteenth must exceed the one
			// before by at least 1. With defaults 3000, 5000, 7000 and 9000, the minimums become
			// 50, 3001, 5001 and 7001.
			double eleventhDouble = Tools_Widget.extractDouble(eleventhDoubleField, 5000, tenthDouble + 1, 1000000);
			double twelfthDouble = Tools_Widget.extractDouble(twelfthDoubleField, 7000, eleventhDouble + 1, 1000000);
			double thirteenthDouble = Tools_Widget.extractDouble(thirteenthDoubleField, 9000, twelfthDouble + 1, 1000000);

			parameters.int_put(dialogLabels[52], firstInt);
			parameters.int_put(dialogLabels[48], secondInt);
			parameters.int_put(dialogLabels[42], thirdInt);

			parameters.double_put(dialogLabels[23], firstDouble);
			parameters.double_put(dialogLabels[45], secondDouble);
			parameters.double_put(dialogLabels[8], thirdDouble);
			parameters.double_put(dialogLabels[55], fourthDouble);
			parameters.double_put(dialogLabels[13], fifthDouble);
			parameters.double_put(dialogLabels[28], sixthDouble);
			parameters.double_put(dialogLabels[57], seventhDouble);
			parameters.double_put(dialogLabels[1], eighthDouble);
			parameters.double_put(dialogLabels[41], ninthDouble);
			parameters.double_put(dialogLabels[26], tenthDouble);
			parameters.double_put(dialogLabels[9], eleventhDouble);
			parameters.double_put(dialogLabels[36], twelfthDouble);
			parameters.double_put(dialogLabels[12], thirteenthDouble);

			// The fourteenth value is read after the others, with range 0 to 20000, and stored
			// under its own key.
			double fourteenthDouble = Tools_Widget.extractDouble(fourteenthDoubleField, 2000, 0, 20000);
			parameters.double_put(dialogLabels[17], fourteenthDouble);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Action
	// ------
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Level 1
			if (e.getSource() == okButton) {
				// Parameters are saved even when no directory is set. In that case confirmed stays
				// false and the dialog stays open.
				saveParameters();
				if (selectedDirectory == null || selectedDirectory.isEmpty()) {
					confirmed = false;
				} else {
					confirmed = true;
					this.dispose();
				}
			} else if (e.getSource() == cancelButton) {
				// Cancel disposes without saving, so confirmed keeps the false value set by
				// showDialog.
				this.dispose();
			} else if (e.getSource() == browseButton) {
				// Level 2
				selectedDirectory = Tools_Chooser.getDirectory(dialogLabels[40]);
				if (Tools_FileSystem.exists_path(selectedDirectory)) {
					statusLabel.setText(selectedDirectory);
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object generator, Object object) {
		try {
			saveParameters();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public String getSelectedDirectory() {
		return selectedDirectory;
	}

	/**
	 * Returns the dialog's own ParameterTree, so its values reflect the last saveParameters call.
	 */
	public ParameterTree getParameters() {
		return parameters;
	}
}
