/*
 * Modal dialog that collects noise-level settings: an analysis window, an optional kill of noisy
 * traces above a percent threshold, and an optional kill of traces with DC bias up to a maximum
 * length. showDialog resets OK and shows the dialog. Because the dialog is application-modal, the
 * call returns only after a button or the close box hides it. The caller then checks OK and calls
 * launchJob, which runs Action_NoiseComputation on the project. actionPerformed keeps each text
 * field enabled only while its check box is on.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.Action_NoiseComputation;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class NoiseComputationDialog extends JDialog implements ActionListener
{
//###################################################################
//# Variables
//###################################################################

	protected JButton                                     m_btnOK = new JButton("Create pick column");
	protected JButton                                     m_btnCancel = new JButton("Cancel");

	protected JTextField                                  m_windowText = new JTextField("100");
	protected JTextField                                  m_killText = new JTextField("5");
	protected JCheckBox									  m_killCheck = new JCheckBox("Kill noisy traces");
	protected JCheckBox									  m_killTracesWithDC = new JCheckBox("Kill traces with DC bias");
	protected JTextField                                  m_killDcText = new JTextField("150");
	
	/**
	 * Set true only by the OK button; closing the window or pressing Cancel leaves it false.
	 */
	public boolean                                        OK = false;

//###################################################################
//# Constructor
//###################################################################

	public NoiseComputationDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			middle.createLabel("This will add a column named NoiseLevel \nto the shot/receiver tables",0,0);
			
			GridLayoutWidget grid = middle.createGridLayoutWidget(3,"NoiseLevel computation options",0);
			grid.addSimple(0,new JLabel("Window (milliseconds)"),m_windowText);
			grid.addSimple(1,new JLabel(""),m_killCheck);
			grid.addSimple(2,new JLabel("Kill threshold (percent)"),m_killText);
			m_killCheck.setSelected(false);
			m_killCheck.addActionListener(this);
			// The threshold field starts disabled to match the unchecked box, and the listener
			// makes later toggles update it.
			m_killText.setEnabled(m_killCheck.isSelected());
			
			grid = middle.createGridLayoutWidget(3,"DC bias options",0);
			grid.addSimple(0,new JLabel(""),m_killTracesWithDC);
			grid.addSimple(1,new JLabel("Maximum DC length (ms)"),m_killDcText);
			m_killTracesWithDC.addActionListener(this);
			m_killDcText.setEnabled(m_killTracesWithDC.isSelected());
			
			middle.addStretch(10);
			
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			m_btnCancel = bottom.createButton("Cancel",this,0);
			m_btnOK = bottom.createButton("Compute noise levels",this,0);
			bottom.addStretch(10);

			getContentPane().add(middle,BorderLayout.CENTER);
			getContentPane().add(bottom,BorderLayout.SOUTH);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

	        // Closing the window only hides it, leaving OK false.
	        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			pack();
			// Widened by 100 pixels after pack.
			setSize(getSize().width + 100,getSize().height);
			setTitle("Noise level computation");
			setLocationRelativeTo(null);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void showDialog()
	{
		try
		{
			OK = false;
			setVisible(true);
			requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected boolean dataOK()
	{
		return true;
	}
	
	public void launchJob()
	{
		try
		{
			// Window, threshold and kill settings go into the action's Hasher under Window,
			// Threshold and Kill, while the DC settings are set on public fields.
			double w = Tools_Widget.extractDouble(m_windowText,100.0,20.0,1000.0);
			double thresh = Tools_Widget.extractDouble(m_killText,5.0,1.0,50.0);
			
			Action_NoiseComputation action = new Action_NoiseComputation();
			action.KillDC = m_killTracesWithDC.isSelected();
			action.MaxDC = Tools_Widget.extractDouble(m_killDcText,150.0,50.0,2000.0);
			action.Hasher.double_put("Window",w);
			action.Hasher.double_put("Threshold",thresh);
			action.Hasher.bool_put("Kill",m_killCheck.isSelected());
			RefractionStaticsProject.singleton().executeSingleAction(action);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Enabled states are refreshed on every action event, whatever its source.
			m_killText.setEnabled(m_killCheck.isSelected());
			m_killDcText.setEnabled(m_killTracesWithDC.isSelected());
			
			// The OK button's label reflects whether noisy traces will also be killed.
			if(e.getSource() == m_killCheck)
			{
				if(m_killCheck.isSelected() == true)
					m_btnOK.setText("Compute noise levels and kill noisy traces");
				else
					m_btnOK.setText("Compute noise levels");
			}
			
			if(e.getSource() == m_btnOK)
			{
				// OK is set before dispose so the caller sees it once the modal setVisible
				// returns.
				OK = true; dispose();
			}

			// Events from the check boxes stop here; only Cancel goes on to close the dialog.
			if(e.getSource() != m_btnCancel) return;
			dispose();
		}
		catch(Exception error)
    	{
    		ExceptionMonitor.add(error);
    	}		
	}
}
