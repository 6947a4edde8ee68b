/*
 * Builds one row per layer of the current velocity model, each with a velocity field and a measure
 * button, and shows itself modally from inside the constructor. The constructor therefore returns
 * only after the dialog is closed. A measure press reads that row's velocity, runs two formatted
 * commands for the matching layer, refreshes the context and adds two lines to the project
 * history. measureButtons and velocityFields are parallel lists: index i in both belongs to layer
 * i + 1.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.BrasaLin.Refraction.RefractionContext;

@SuppressWarnings("serial")
public class VelocityInputDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	private static final int[] LABEL_KEY = { 56, 47, 23, 69, 63, 101, 63 };
	private static final String[] labels;

	static {
		String[] result = new String[11];
		int count = decodeLabels(result, 0, "", 27, 18);
		decodeLabels(result, count, "", 12, 68);
		labels = result;
	}

	protected JButton closeButton = new JButton(labels[10]);
	protected ArrayList<JButton> measureButtons = new ArrayList<JButton>();
	protected ArrayList<JTextField> velocityFields = new ArrayList<JTextField>();

	public VelocityInputDialog() {
		super();

		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			RefractionContext.getInstance();

			// N sets the row count; with zero layers only the close button is shown.
			int N = RefractionContext.getCurrent().getVelocityModel().getLayerCount();

			GridLayoutWidget pairs = new GridLayoutWidget(3);

			for (int i = 1; i <= N; i++) {
				// Layers are numbered from 1 in the label text, while grid rows start at 0.
				String labelText = String.format(labels[9], i);
				JLabel velocityLabel = new JLabel(labelText);
				JTextField velocityField = new JTextField(labels[1]);
				JButton measureButton = new JButton(labels[3]);

				measureButton.addActionListener(this);
				
				// Both lists get an entry in the same iteration, which keeps their indexes aligned
				// for actionPerformed.
				measureButtons.add(measureButton);
				velocityFields.add(velocityField);

				int row = i - 1;
				pairs.addComponent(velocityLabel, row, 0, 1, 0.0);
				pairs.addComponent(velocityField, row, 1, 1, 2.0);
				pairs.addComponent(measureButton, row, 2, 1, 0.0);
			}
			
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addStretch(10);
			buttonPanel.addComponent(closeButton, 0);
			buttonPanel.addStretch(10);
			
			closeButton.addActionListener(this);

			getContentPane().add(pairs, labels[5]);
			getContentPane().add(buttonPanel, labels[4]);
			
			setModalityType(ModalityType.APPLICATION_MODAL);			
			// Unlike the other two dialogs this one disposes on close, because it is not reused
			// after the constructor returns.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			// Adds 100 px to the packed width so the rows have more horizontal room.
			setSize(getSize().width + 100, getSize().height);
			setTitle(labels[6]);
			setLocationRelativeTo(null);
			// Because the dialog is modal, this call blocks the constructor until the dialog is
			// closed.
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// Splits the packed data into length-prefixed chunks and unmasks each one into out.
	private static int decodeLabels(String[] out, int count, String data, int length, int base) {
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ (base ^ LABEL_KEY[j % 7]));
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
			pos++;
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object argument)
	{
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try {
			RefractionContext ctx = RefractionContext.getInstance();

			// Finds the pressed button by comparing the event source with each stored button; its
			// index selects the matching field and layer.
			for (int i = 0; i < measureButtons.size(); i++) {
				if (event.getSource() == measureButtons.get(i)) {
					double defaultVel = 2000.0;
					JTextField field = velocityFields.get(i);
					// Parses the row's field, passing 2000.0 as defaultVel together with 10 and
					// 50000.
					double velocity = Tools_Widget.extractDouble(field, defaultVel, 10, 50000);
					// The velocity column name for layer i + 1 is filled into both command
					// templates and the history line.
					String name = Pecos.getColNameVel(i + 1);
					String detail = String.format(labels[7], name, velocity);
					// The two commands run in order, and refresh is called only after both have
					// executed.
					ctx.getCommands().execute(detail);
					detail = String.format(labels[0], name, velocity);
					ctx.getCommands().execute(detail);
					ctx.refresh();
					History his = ctx.getProject().getHistory();
					// Adds one timestamped entry and then a line that joins the column name, a
					// separator label and the velocity as text.
					his.addWithTime(labels[2]);
					his.add(name + labels[8] + Double.toString(velocity));
				}
			}

			// Checked after the loop; the close button is not in measureButtons, so it only
			// disposes the dialog.
			if (event.getSource() == closeButton) {
				dispose();
			}
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
