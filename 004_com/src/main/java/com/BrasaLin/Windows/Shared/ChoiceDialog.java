package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class ChoiceDialog extends JDialog implements ActionListener
{
	// Constructors
	public ChoiceDialog(LinearLayoutWidget.Direction direction, Frame owner, String title, String... options)
	{
		// Initialize the dialog
		super(owner, title, true);
		try
		{
			// Initialize this
			getContentPane().setLayout(new BorderLayout());
			layout = new LinearLayoutWidget(direction, 3, null);

			// Create the buttons
			for (String option : options)
			{
				JButton button = new JButton(option);
				button.addActionListener(this);
				buttons.add(button);
				layout.addComponent(button, 0);
			}

			// Setup the panel
			getContentPane().add(layout, panelConstraint);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ExceptionMonitor.add(ex);
		}
	}

	// Public methods
	public void display()
	{
		// Display the dialog
		try
		{
			selectedIndex = 0;
			setVisible(true);
			requestFocus();
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ExceptionMonitor.add(ex);
		}
	}

	// Action listeners
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Process any actions
		try
		{
			// Search for the button that was pressed
			for (int i = 0; i < buttons.size(); i++)
			{
				// Check this button
				if (e.getSource() == buttons.get(i))
				{
					// Save index and close the dialog
					selectedIndex = i;
					dispose();
					break;
				}
			}
		}
		catch (Exception ex)
		{
			// Report any exceptions
			ExceptionMonitor.add(ex);
		}
	}

	// Public data
	public int selectedIndex;

	// Protected data
	protected LinearLayoutWidget layout;
	protected ArrayList<JButton> buttons = new ArrayList<JButton>();

	// Private constant data
	private static final String panelConstraint;

	// Decode the constant string
	static
	{
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 7)
			{
				case 0:
					key = 66;
					break;
				case 1:
					key = 57;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 28;
					break;
				case 4:
					key = 79;
					break;
				case 5:
					key = 78;
					break;
				default:
					key = 72;
					break;
			}
			chars[i] = (char) (chars[i] ^ (93 ^ key));
		}
		panelConstraint = new String(chars).intern();
	}
}
