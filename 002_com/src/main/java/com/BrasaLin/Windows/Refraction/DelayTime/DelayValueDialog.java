package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayValueMethods;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/* Implement the small option dialog for choosing the delay value method
 * and entering the delay value */
public class DelayValueDialog extends JDialog implements ActionListener,
		GenericObjectListener.Listener {

	// Variables
	protected RefractionSession app;
	protected ChoiceWidget2 optionsWidget;
	protected JTextField valueField;
	protected JButton okButton;
	protected JButton cancelButton;
	public boolean accepted = false;

	public DelayValueDialog()
	{
		super();

		this.valueField = new JTextField(strings[3]);
		this.okButton = new JButton(strings[7]);
		this.cancelButton = new JButton(strings[0]);

		try {
			this.app = RefractionSession.getInstance();

			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget verticalLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical,
					3, null);

			this.optionsWidget = new ChoiceWidget2(
					LinearLayoutWidget.Direction.Vertical, strings[2],
					DelayValueMethods.DelayValueMethod.values()[0].Description,
					DelayValueMethods.DelayValueMethod.values()[1].Description,
					DelayValueMethods.DelayValueMethod.values()[2].Description);
			verticalLayout.addComponent(this.optionsWidget, 0);
			
			verticalLayout.addHorzPair(new JLabel(strings[4]), 0, 
					this.valueField, 11);

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal,
					3, null);
			buttonLayout.addComponent(this.okButton, 0);
			buttonLayout.addComponent(this.cancelButton, 0);
			buttonLayout.addStretch(10);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			// Compose dialog
			this.getContentPane().add(verticalLayout, strings[6]);
			this.getContentPane().add(buttonLayout, strings[1]);

			// Finalize dialog
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			this.setTitle(strings[5]);
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void open()
	{
		try {
			this.accepted = false;
				
			// Set the default value field
			try {
				double value = this.app.getDelayValue();
				valueField.setText(Double.toString(value));
			} catch (Exception e) {
				// Do nothing 
			}			
			
			// Determine which button is selected			
			try {
				DelayValueMethods.DelayValueMethod selected = this.app.getDelayValueMethod();
				int selectedIndex = DelayValueMethods.indexOf(selected);
				this.optionsWidget.select(selectedIndex);
			} 
			catch (Exception e) {
				// Do nothing 
			}
			
			this.setVisible(true);
			this.requestFocus();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object msg)
	{}

	/** Handle the ok and cancel button pushes. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
			if (e.getSource() == this.okButton) {
				
				// Get the selected value mode option
				int selectedIndex = this.optionsWidget.getSelectedIndex();
				DelayValueMethods.DelayValueMethod newMethod = DelayValueMethods.
						fromIndex(selectedIndex);
    			
    			// Apply the new delay value method
                app.setDelayValueMethod(newMethod);
                
                // Read and apply the delay value
                double value = Tools_Widget.extractDouble(valueField, 5000., 100., 12000.);
                app.setDelayValue(value);
                
    			// Indicate that okay has been hit
				this.accepted = true;
				
				// Close dialog
				this.dispose(); 
			}

			// If the cancel button was pushed, close dialog
			if (e.getSource() == this.cancelButton) {
				
				// Close the window without applying changes
				this.dispose();
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;
	static {
		String[] decoded = new String[8];
		int count = decodeBlock("", '\u0006', 75, decoded, 0);
		decodeBlock("", '\u0006', 65, decoded, count);
		strings = decoded;
	}

	/* Decodes a packed block of strings into target, starting at index.
	 * Every entry after the first is preceded by a character holding its length. */
	private static int decodeBlock(String packed, int length, int key, String[] target, int index)
	{
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] ^= (char) (key ^ mask(i % 7));
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length())
				return index;
			length = packed.charAt(pos++);
		}
	}

	private static int mask(int position)
	{
		switch (position) {
			case 0: return 80;
			case 1: return 103;
			case 2: return 121;
			case 3: return 65;
			case 4: return 18;
			case 5: return 69;
			default: return 43;
		}
	}
}
