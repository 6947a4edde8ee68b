/*
 * Runs the wizard page that asks for a model name and checks it on every edit. checkName sets a
 * red error or a blue confirmation in the message label and returns whether the name passes. It
 * runs on each document change, when the dialog opens, and in okayToGoToNextPage, so the wizard
 * cannot advance past an invalid name.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard page for delay time model name 
 */
public class Page_IMB_Model_Name extends LinearLayoutWidget  
	implements ItemListener, ActionListener, ISimpleWizardPage, DocumentListener
{	
	protected JTextField m_txt = new JTextField("Version1");
	protected JLabel     m_messageLabel = new JLabel("");
	protected Color      m_darkYellow = new Color(150,150,0);

	/**
	 * Constructor
	 */
	public Page_IMB_Model_Name()
	{
		super(Direction.Vertical, 3, null);
		try
		{
			// This replaces the field built by the initializer, and the document listener is
			// attached to the new field, so these two lines must stay in this order. The field
			// starts as "Model1".
			m_txt = this.createSubTextField("Name of the model:", "Model1", null);
			m_txt.getDocument().addDocumentListener(this);
			this.addComponent(m_messageLabel, 0);
			this.addStretch(10);
			// Checks the starting text so the message label shows a status before the user types.
			this.checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}	
	}

	@Override
	public void dialogJustOpened()
	{
		try
		{
			this.checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{

	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{

	}

	@Override
	public GenericObjectListener listener()
	{
		return null;
	}

	@Override
	public boolean okayToGoToNextPage()
	{
		// The name is checked again when the user tries to advance, and the result decides whether
		// the page can be left.
		return checkName();
	}

	@Override
	public void leavingPage()
	{
		
	}

	@Override
	public void activatePage()
	{
		
	}

	public boolean checkName()
	{
		try
		{
			String name = m_txt.getText();
			m_messageLabel.setText("");
			
			// Length is tested first, so "ab" (2 characters) gets the length message even if it
			// would also fail the character test.
			if (name.length() < 3)
			{
				m_messageLabel.setForeground(Color.red);
				m_messageLabel.setText("Name must have at least 3 characters");
				return false;
			}
			// Names that pass the length test but fail Tools_Strings.isAlphaNumeric get the
			// special-character message.
			if (!Tools_Strings.isAlphaNumeric(name, true, false))
			{
				m_messageLabel.setForeground(Color.red);
				m_messageLabel.setText("Spaces and special characters not allowed");
				return false;	
			}			
			
			m_messageLabel.setForeground(Color.blue);
			m_messageLabel.setText(String.format("Model Name Ok"));
			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	/**
	 * Insert, remove and attribute changes all re-run checkName, so the label follows every edit.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}
}
