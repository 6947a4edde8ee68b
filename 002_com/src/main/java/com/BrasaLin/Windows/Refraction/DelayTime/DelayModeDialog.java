package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMethods;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/* Implement the small option dialog for choosing the delay time method */
public class DelayModeDialog extends JDialog implements ActionListener,
		GenericObjectListener.Listener {

	// Variables
	protected RefractionSession app;
	protected ChoiceWidget2 optionsWidget;
	protected JButton okButton;
	protected JButton cancelButton;
	public boolean accepted = false;

	public DelayModeDialog()
	{
		super();

		this.okButton = new JButton(strings[1]);
		this.cancelButton = new JButton(strings[2]);

		try {
			this.app = RefractionSession.getInstance();

			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget verticalLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical,
					3, null);

			this.optionsWidget = new ChoiceWidget2(
					LinearLayoutWidget.Direction.Vertical, strings[5],
					DelayTimeMethods.DelayTimeMethod.values()[0].Description,
					DelayTimeMethods.DelayTimeMethod.values()[1].Description,
					DelayTimeMethods.DelayTimeMethod.values()[2].Description);
			verticalLayout.addComponent(this.optionsWidget, 0);

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal,
					3, null);
			buttonLayout.addComponent(this.okButton, 0);
			buttonLayout.addComponent(this.cancelButton, 0);
			buttonLayout.addStretch(10);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			// Compose dialog
			this.getContentPane().add(verticalLayout, strings[0]);
			this.getContentPane().add(buttonLayout, strings[3]);

			// Finalize dialog
			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.pack();
			this.setTitle(strings[4]);
			this.setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void open()
	{

		try {
			this.accepted = false;
			try {
				// Select the current delay time method
				DelayTimeMethods.DelayTimeMethod selected = this.app.getDelayTimeMethod();
				int selectedIndex = DelayTimeMethods.indexOf(selected);
				this.optionsWidget.select(selectedIndex);
			} catch (Exception ex) {
				// Ignored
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
				int selectedIndex = optionsWidget.getSelectedIndex();
				DelayTimeMethods.DelayTimeMethod newMethod = DelayTimeMethods.
						fromIndex(selectedIndex);
    			
    			// Apply the new delay time method
    			app.setDelayTimeMethod(newMethod);  				
    			
				// Indicate that okay has been hit
				this.accepted = true;
				
				// Close dialog
				this.dispose(); 
			}

			// If the cancel button was pushed, close dialog
			if (e.getSource() == this.cancelButton)
				this.dispose();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;
	static {
		String[] decoded = new String[6];
		int count = decodeBlock("", '\u0006', 94, decoded, 0);
		decodeBlock("", '$', 81, decoded, count);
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
			case 0: return 46;
			case 1: return 74;
			case 2: return 65;
			case 3: return 33;
			case 4: return 62;
			case 5: return 75;
			default: return 7;
		}
	}
}
