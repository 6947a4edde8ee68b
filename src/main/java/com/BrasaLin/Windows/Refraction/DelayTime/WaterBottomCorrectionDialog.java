/*
 * Shows a modal dialog that edits the project's water bottom correction method and water velocity.
 * showDialog loads the current project values into the controls, then blocks in setVisible because
 * the dialog is application modal. Pressing Okay writes both values back to the project, sets OK
 * to true and disposes the dialog. Callers read OK after showDialog returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.WaterBottomCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class WaterBottomCorrectionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected RefractionStaticsProject m_project;
	
	// Water bottom correction
	protected RadioPanel m_radioWBC;
	protected JTextField m_txtWaterVel = new JTextField("22");
	
	// Bottom Section
	protected JButton m_btnOK = new JButton("Okay");
	protected JButton m_btnCancel = new JButton("Cancel");
	
	public boolean OK = false;
	
	public WaterBottomCorrectionDialog()
	{
		try
		{
			m_project = RefractionStaticsProject.singleton();
			
			getContentPane().setLayout(new BorderLayout());
			
			/**** Main widget ****/
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			/**** Water bottom correction method ****/
			{				
				// The panel offers the first three Method values in enum order; getIndexFromMethod
				// and getMethodFromIndex convert between a method and its radio index.
				m_radioWBC = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Water bottom correction method",
						WaterBottomCorrection.Method.values()[0].Description,
						WaterBottomCorrection.Method.values()[1].Description,
						WaterBottomCorrection.Method.values()[2].Description);
				main.addComponent(m_radioWBC, 0);
				
				main.addHorzPair(new JLabel("Water velocity"), 0, m_txtWaterVel, 11);
			}
			
			/**** Bottom section ****/
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			bottom.addStretch(10);
			
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			
			/**** Setup dialog ****/
			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing the window only hides it, so OK stays false as it does for Cancel.
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			
			pack();
			
			setTitle("Advanced delay time analysis options");
			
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
			// OK is reset on every showing, so a Cancel or window close after an earlier Okay
			// reports false.
			OK = false;
			
			// Load water velocity
			try
			{
				// If reading the velocity fails, the field keeps its previous text; the starting
				// text is "22".
				double v = m_project.getWaterVelocity();
				m_txtWaterVel.setText(Double.toString(v));
			}
			catch(Exception e) { }
			
			// Load water bottom correction method
			try
			{
				WaterBottomCorrection.Method method = m_project.getWaterDepthCorrectionMethod();
				int upholeIndex = WaterBottomCorrection.getIndexFromMethod(method);
				// If the method lookup fails, the radio panel keeps whatever selection it had
				// before.
				m_radioWBC.setSelectedIndex(upholeIndex);
			}
			catch(Exception e) { }
			
			setVisible(true);
			requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender, Object data) { }
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Okay
			if(e.getSource() == m_btnOK)
			{
				// Set water bottom correction method
				int index = m_radioWBC.getSelectedIndex();
				WaterBottomCorrection.Method method = WaterBottomCorrection.getMethodFromIndex(index);
				m_project.setWaterDepthCorrectionMethod(method);
				
				// Water velocity
				{
					// The text is read through extractDouble with the values 5000.0, 100.0 and
					// 12000.0 before being stored.
					double v = Tools_Widget.extractDouble(m_txtWaterVel, 5000.0, 100.0, 12000.0);
					
					// Even if there is an error, we set it to default so we know what we are using
					m_project.setWaterVelocity(v);
				}
				
				OK = true;
				// Disposing ends the modal wait in showDialog, which then returns with OK set.
				dispose();
			}
			
			// Cancel
			if(e.getSource() == m_btnCancel)
			{
				dispose();
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
