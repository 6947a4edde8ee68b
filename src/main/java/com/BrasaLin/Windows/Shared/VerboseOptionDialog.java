/*
 * Builds a modal dialog from an OptionList, giving each option a titled box with an optional
 * description and a button, followed by a checkbox to stop further suggestions. Because the dialog
 * is modal, setVisible(true) at the end of the constructor blocks until a button press or window
 * close disposes it. The caller then reads SelectedButtonText, which stays empty if the window was
 * closed without a button.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class VerboseOptionDialog extends JDialog implements ActionListener
{
	public static class Option
	{
		public String BoxTitle = "";
		public String ButtonText = "";
		public String Description = "";
	}
	
	public static class OptionList {
		public ArrayList<Option> List = new ArrayList<Option>();
		/**
		 * The parameters come in a different order from the fields: title, description, then
		 * button text.
		 */
		public void add(String label, String description, String button) {
			try {
				Option opt = new Option();
				opt.BoxTitle= label;
				opt.ButtonText = button;
				opt.Description = description;
				List.add(opt);
			} catch (Exception error)
			{ ExceptionMonitor.add(error); }
		};
	};
	
	
	protected class Wrapper
	{
		public Option UserOption;
		public LinearLayoutWidget MainWidget;
		public JLabel Label;
		public JButton Button;
	};
	protected ArrayList<Wrapper> m_wrappers = new ArrayList<Wrapper>();
	protected JCheckBox m_checkQuit = new JCheckBox("Quit showing suggestions");

	public VerboseOptionDialog(String preliminaryText, Frame parent, String title, OptionList list)
	{
		super(parent, title, true);
		try {
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget main = LinearLayoutWidget.vert(5, null);
			// A null preliminaryText adds no header label.
			if (preliminaryText != null) {
				JLabel lbl = main.createLabel(preliminaryText, 0, 0);
				lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			}
			int counter = 0;
			Color c1 = new Color(255, 255, 255);
			Color c2 = new Color(255, 255, 255);

	
			for (Option option : list.List) {
				Wrapper wrapper = new Wrapper();
				wrapper.UserOption = option;
				wrapper.MainWidget = main.createVertical(3, option.BoxTitle, 0);
				// A null Description leaves the box with only its button.
				if (option.Description != null) {
					wrapper.Label = wrapper.MainWidget.createLabel(option.Description, 0, 0);
				}
				wrapper.Button = wrapper.MainWidget.createButton(option.ButtonText, this, 0);				
				m_wrappers.add(wrapper);
				counter++;
			}
			main.addComponent(m_checkQuit, 0);
			
			getContentPane().add(main, BorderLayout.CENTER);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// Widens the packed size by 50 pixels, keeping its height.
			setSize(getSize().width + 50, getSize().height) ;
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		} catch (Exception error)  { ExceptionMonitor.add(error); }
	}

	public String SelectedButtonText = "";
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
			// Pressing any option button with the box ticked stores ShowSuggestions as false,
			// saves the parameter tree, and switches RefractionProjectSuggestions.On off.
			if (m_checkQuit.isSelected()) {
				SharedApplicationData.singleton().getParameterTree().bool_put( "ShowSuggestions", false);
				SharedApplicationData.singleton().saveParameterTree();
				RefractionProjectSuggestions.singleton();
				RefractionProjectSuggestions.On = false;
			}
			for (Wrapper wrapper : m_wrappers) {
				// Finds the pressed button by identity and keeps its label as the result.
				if (e.getSource() == wrapper.Button)   SelectedButtonText = wrapper.Button.getText();			
			}
			dispose();
		} catch (Exception error) { ExceptionMonitor.add(error); }
	}
}
