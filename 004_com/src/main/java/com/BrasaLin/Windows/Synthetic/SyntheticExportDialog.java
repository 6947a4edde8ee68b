/*
 * Builds and shows a modal dialog that collects five numeric values and an output path, then hands
 * them to a ShotTableExporter run through the RefractionContext. The constructor reads a range
 * from ExecutionFlags once and stores it. It uses the range minimum to prefill two fields and to
 * display the range, then shows the window. Because the dialog is application-modal, the
 * constructor returns only after the dialog closes. actionPerformed reuses the stored range to
 * bound the fourth value. All visible text and two layout constraints come from the labels array
 * filled in the static initializer, indices 0 to 22.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ShotTableExporter;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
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

public class SyntheticExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected JButton acceptButton;
	protected JButton cancelButton;
	protected JTextField firstValueField;
	protected JTextField secondValueField;
	protected JTextField thirdValueField;
	protected JTextField fourthValueField;
	protected JTextField fifthValueField;
	protected JTextField filePathField;
	protected FileChooserWidget parameterSection;
	protected JButton browseButton;
	/**
	 * Stays null if getRange throws, because the constructor then stops early.
	 */
	protected Range_Double range;

	public SyntheticExportDialog()
	{
		this.acceptButton = new JButton(labels[5]);
		this.cancelButton = new JButton(labels[7]);
		this.firstValueField = new JTextField(labels[21]);
		this.secondValueField = new JTextField(labels[12]);
		this.thirdValueField = new JTextField(labels[4]);
		this.fourthValueField = new JTextField(labels[2]);
		this.fifthValueField = new JTextField(labels[16]);
		this.filePathField = new JTextField("");
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			this.range = ExecutionFlags.getRange(labels[3], true, true);
			
			double dominantFrequency = this.range.rangeMin();
			// Both ends are cast to int, which drops fractions: a range of 1234.7 to 5600.2 shows
			// as 1234 and 5600 joined by a label separator.
			String holographicRange = Integer.toString((int)this.range.rangeMin()) + labels[19] + 
					Integer.toString((int)this.range.rangeMax());
			
			LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			JLabel sampleLabel = layoutWidget.createLabel(labels[10], 0, 0);
			sampleLabel.setForeground(Color.blue);
			
			GridLayoutWidget gridLayoutWidget = layoutWidget.createGridLayoutWidget(3, labels[0], 0);
			// counter gives each addSimple call the next row index, 0 through 5; the second row
			// shows the range as a plain label rather than an editable field.
			int counter = 0;
			gridLayoutWidget.addSimple(counter++, new JLabel(labels[1]), this.firstValueField);
			gridLayoutWidget.addSimple(counter++, new JLabel(labels[13]), new JLabel(holographicRange));
			gridLayoutWidget.addSimple(counter++, new JLabel(labels[8]), this.fourthValueField);
			gridLayoutWidget.addSimple(counter++, new JLabel(labels[20]), this.secondValueField);
			gridLayoutWidget.addSimple(counter++, new JLabel(labels[17]), this.fifthValueField);
			gridLayoutWidget.addSimple(counter++, new JLabel(labels[14]), this.thirdValueField);
			
			// The prefills sit below the range minimum: with a minimum of 1000 the fourth field
			// shows 800.0 and the fifth 200.0, inside the bounds computed on accept (-1000 to 900,
			// then -1200 to 700).
			this.fourthValueField.setText(Double.toString(dominantFrequency - 200.0));
			this.fifthValueField.setText(Double.toString(dominantFrequency - 800.0));

			LinearLayoutWidget exportWidget = layoutWidget.createHorizontal(3, labels[22], 0);
			exportWidget.addComponent(this.filePathField, 10);
			// Disabled so the path can be set only through the browse button.
			this.filePathField.setEnabled(false);
			this.browseButton = exportWidget.createButton(labels[9], this, 0);
			
			LinearLayoutWidget buttonsWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonsWidget.addComponent(this.acceptButton, 0);
			buttonsWidget.addComponent(this.cancelButton, 0);
			this.acceptButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			buttonsWidget.addStretch(10);
			
			// Both constraint strings come from labels, so the label order decides where each
			// panel lands in the BorderLayout.
			getContentPane().add(layoutWidget, labels[11]);
			getContentPane().add(buttonsWidget, labels[15]);
			
			Tools_FontChanger.changeSizeOfFont(buttonsWidget, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
			
			// Application modality makes setVisible block until the dialog is disposed, so the
			// focus request after it runs only then.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Value 2 is WindowConstants.DISPOSE_ON_CLOSE, the same effect as the dispose calls on
			// accept and cancel.
			setDefaultCloseOperation(2);
			pack();
			// Keeps the packed height but fixes the width at 400 pixels.
			setSize(400, getSize().height);
			setTitle(labels[18]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch (Exception e)
		{
			// The failure is reported and the constructor returns, which can leave the dialog
			// partly built and not shown.
			ExceptionMonitor.add(e);
			return;
		}
	}
	protected boolean isReady() { return true; }


	public void handleGenericObjectListener(Object sender, Object parameters) { return; }
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			// Buttons are matched by reference against the fields assigned in the constructor.
			if (actionEvent.getSource() == this.browseButton)
			{
				String string = Tools_Chooser.getSaveFileName(labels[6]);
				// A null name leaves the current path as it was.
				if (string == null) { return; }
				this.filePathField.setText(string);
			}
			else if (actionEvent.getSource() == this.acceptButton)
			{
				RefractionContext context = RefractionContext.getInstance();
				double low = this.range.rangeMin();
				
				ShotTableExporter action = new ShotTableExporter();
				// The values are extracted in this order because later calls take bounds from
				// earlier results: a first value of 3000 gives the second call 3300 and 13000, and
				// a second value of 6000 gives the third call 6300 and 16000.
				action.firstValue = Tools_Widget.extractDouble(this.firstValueField, 3_000.0, 300.0, 10_000.0);
				action.secondValue = Tools_Widget.extractDouble(this.secondValueField, 6_000.0, action.firstValue + 300.0, action.firstValue + 10_000.0);
				action.thirdValue = Tools_Widget.extractDouble(this.thirdValueField, 8_000.0, action.secondValue + 300.0, action.secondValue + 10_000.0);
				// The fourth value's bounds follow the range minimum instead of another field;
				// with low at 1000 they are -1000 and 900, and the fifth value's bounds then
				// follow the fourth.
				action.fourthValue = Tools_Widget.extractDouble(this.fourthValueField, -2_000.0, low - 2_000.0, low - 100.0);
				action.fifthValue = Tools_Widget.extractDouble(this.fifthValueField, -4_000.0, action.fourthValue - 2_000.0, action.fourthValue - 100.0);
				
				action.outputFileName = this.filePathField.getText();
				
				// An empty path returns before executing, so the dialog stays open and the user
				// can browse and accept again.
				if (action.outputFileName.isEmpty()) { return; }

				// The export runs through the context before the dialog is disposed.
				context.execute(action);
				dispose();
			}
			
			// Browse and accept both reach this check and return, because only the cancel button
			// disposes here.
			if (actionEvent.getSource() != this.cancelButton) { return; }
			dispose();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return;
		}
	}

	private static final String[] labels;
	// decodes the label strings from two encoded blocks
	static
	{
		// Each block is a run of segments, and every segment's length is the character just before
		// it; the first length is the initial cryptoChar. Every character is XORed with the block
		// constant combined with one of seven masks chosen by its position modulo 7. The results
		// fill the 23 slots in order and are interned.
		String[] dcdStrArr = new String[23];
		int dcdStrIdx = 0;
		String dcdStr = "";
		int dcdStrLen = dcdStr.length();
		char cryptoChar = '\017';
		int oprIdx = 104;
		int dcdIdx = -1;
		boolean secondBlock = false;
		for (;;)
		{
			dcdIdx++;
			char[] dcdChArr = dcdStr.substring(dcdIdx, dcdIdx + cryptoChar).toCharArray();
			for (int oprCnt = 0; oprCnt < dcdChArr.length; oprCnt++)
			{
				int mask;
				switch (oprCnt % 7)
				{
					case 0: mask = 25; break;
					case 1: mask = 73; break;
					case 2: mask = 112; break;
					case 3: mask = 80; break;
					case 4: mask = 43; break;
					case 5: mask = 53; break;
					default: mask = 67;
				}
				dcdChArr[oprCnt] ^= oprIdx ^ mask;
			}
			dcdStrArr[(dcdStrIdx++)] = new String(dcdChArr).intern();
			// Steps past the segment; the character found there, if any, gives the next segment's
			// length.
			dcdIdx += cryptoChar;
			if (dcdIdx < dcdStrLen)
			{
				cryptoChar = dcdStr.charAt(dcdIdx);
				continue;
			}
			if (secondBlock) { break; }
			// After the first block runs out, the index, length, start length and constant are
			// reset for the second block, and the loop stops once that block is exhausted.
			dcdStr = "";
			dcdStrLen = dcdStr.length();
			cryptoChar = '\004';
			oprIdx = 70;
			dcdIdx = -1;
			secondBlock = true;
		}
		labels = dcdStrArr;
	}
}
