/*
 * A modal dialog that sets itself up in its constructor as a 1200 by 900 window, centred on
 * screen, disposed on close and then shown. Its action handler does nothing.
 */
package com.BrasaLin.Windows.Shear;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class AppFrame_PecosShear extends JDialog
implements ActionListener
	{
	public AppFrame_PecosShear()
		{
		try
			{
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			getContentPane().setLayout(new BorderLayout());
			setSize(1200,900);
			setLocationRelativeTo(null);
			setTitle("3D rotation");;
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// The dialog is application-modal, so this call blocks until the dialog is closed, and
			// the next line runs only after that.
			setVisible(true);
			requestFocus();
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}
	
	@Override
	public void actionPerformed(ActionEvent e)
		{
		}

	}
