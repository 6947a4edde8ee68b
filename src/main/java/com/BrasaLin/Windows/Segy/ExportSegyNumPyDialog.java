/*
 * Shows a small modal dialog that asks for an output path for a NumPy export and reports the
 * choice through the public fields OK and OutputPath. The constructor only builds the dialog;
 * showDialog clears OK and shows it, and because the dialog is modal the call returns once the
 * user closes it. The caller then reads OK and, when it is true, OutputPath.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ExportSegyNumPyDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected JButton m_btnOK = new JButton("Okay");
	protected JButton m_btnCancel = new JButton("Cancel");

	protected FileWidget m_outFileWidget;

	// Public members
	public String OutputPath;
	/**
	 * True only after Okay with a non-empty path; showDialog resets it before each showing.
	 */
	public boolean OK = false;

	/** Constructor */
	public ExportSegyNumPyDialog()
	{
		super();

		try
		{
			// main layout
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);
				m_outFileWidget = new FileWidget(true,3,"Select output directory", this);    
					m_outFileWidget.OpenFile = true;
				main.addComponent(m_outFileWidget,0);
			// bottom of main
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3, null);
				bottom.addComponent(m_btnOK,0);
				bottom.addComponent(m_btnCancel,0);
				bottom.addStretch(10);
			// final frame
			getContentPane().add(main,BorderLayout.CENTER);
			getContentPane().add(bottom,BorderLayout.SOUTH);

			// listeners
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);

			// final frame setup	
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing from the title bar only hides the dialog, leaving OK false.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(new Dimension(300,200));
			setTitle("Export shot file to numPy");

			setLocationRelativeTo(null);						
		}
		catch(Exception ex) {ExceptionMonitor.add(ex);}
	}

	/** Show the dialog. */	
	public void showDialog()
	{
		try
		{
			OK = false;

			// Blocks until the dialog is hidden or disposed, so the caller can read OK and
			// OutputPath right after this returns.
			setVisible(true);
			requestFocus();
		}
		catch(Exception error) {ExceptionMonitor.add(error);}
	}

	/** Handle widget */
	public void handleGenericObjectListener(Object sender, Object data)
	{

	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{    
		try
		{
			if (e.getSource() == m_btnOK) 
			{
				// A null or empty path keeps the dialog open; any other text is accepted.
				if (m_outFileWidget.getText() == null || m_outFileWidget.getText().isEmpty())
				{
					OK = false;
					return;
				}

				// OutputPath is written only here, so after Cancel it keeps the value from any
				// earlier accepted showing.
				OutputPath = m_outFileWidget.getText();
				OK = true;
				dispose();
				return;
			}
			if (e.getSource() == m_btnCancel) 
			{
				dispose();
				return;
			}

		}
		catch(Exception ex) {ExceptionMonitor.add(ex); return;}

	}  
	
}
