/*
 * Modal dialog that collects a statics name, a final datum and a replacement velocity. It checks
 * the name on each edit and shows the database column it would create, which is "STATICS_" plus
 * the name. Starting values come from ConvWaveStatics.xml in the project's GUI options folder. The
 * constructor shows the dialog, and because a modal dialog's setVisible blocks, the constructor
 * returns only after the dialog closes. The caller then reads OK and the accessor methods. Only
 * the create button sets OK; Close and the window's close box leave it false.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//****************************************************************
// Create a user-named statics column.
//****************************************************************
@SuppressWarnings("serial")
public class ConvertedWaveStaticsDialog
	extends JDialog
	implements GenericObjectListener.Listener,
					ActionListener,
					DocumentListener
{
protected RefractionStaticsProject m_project;

protected JButton		m_btnCancel		= new JButton("Close");
protected JButton		m_btnOK			= new JButton("Create statics field");
/**
 * The initial "Shear" is overwritten in the constructor by the stored Name setting, or
 * "ShearStatics" if none is stored.
 */
protected JTextField	m_txtStaticsField	= new JTextField("Shear");
/**
 * Shows either a red error message or the blue column name. The single space gives the label some
 * text when pack() runs, because checkName is called only afterwards.
 */
protected JLabel		m_lblStaticsField	= new JLabel(" ");

protected JTextField m_txtFinalDatum = new JTextField("6000");

protected JTextField	m_txtRepVel			= new JTextField("5000");

protected String m_paramFile;

protected ParameterTree m_tree = new ParameterTree();

/**
 * Stays false unless the create button was pressed. Callers check it after the constructor
 * returns.
 */
public boolean OK = false;

//****************************************************************
// Parameter extraction
//****************************************************************
public double datum()
{
	// Parses the datum field through Tools_Widget.extractDouble. The constructor fills that field
	// from the Datum setting, which defaults to 1000.0.
	return Tools_Widget.extractDouble(m_txtFinalDatum, -20000.0, -20000.0, 100000.0);
}
public double repVel()
{
	// Parses the replacement-velocity field. It is filled from the RepVel setting, which also
	// defaults to 1000.0.
	return Tools_Widget.extractDouble(m_txtRepVel, 1000., 100.0, 20000.0);
}
public String columnName()
{
	try
	{
		// The text is not re-validated here. After OK, the create button was enabled, so checkName
		// had accepted it. For example, "Shear" gives STATICS_Shear.
		return "STATICS_" + m_txtStaticsField.getText();
	}
	catch (Exception error)
	{
		ExceptionMonitor.add(error);
		return "";
	}
}
//****************************************************************
// Constructor
//****************************************************************
public ConvertedWaveStaticsDialog()
{
	try
	{
		m_project = RefractionStaticsProject.singleton();
		m_paramFile = m_project.guiOptionsPath() + "/ConvWaveStatics.xml";
		// The parameter file is read before the fields are filled, because the stored values
		// replace the fields' constructor defaults.
		m_tree.read(m_paramFile);

		getContentPane().setLayout(new BorderLayout());

		LinearLayoutWidget main = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Vertical, 3, null);
		GridLayoutWidget grid = main.createGridLayoutWidget(3, 0);

		int row = 0;
		grid.addSimple(row++, new JLabel("Statics name"), m_txtStaticsField);
		grid.addSimple(row++, new JLabel("Database column name"), m_lblStaticsField);
		grid.addSimple(row++, new JLabel("Final datum"), m_txtFinalDatum);
		grid.addSimple(row++, new JLabel("Replacement velocity"), m_txtRepVel);

		m_txtStaticsField.setText(	m_tree.string_get("Name", "ShearStatics"));
		// A missing Datum key shows as "1000.0", not the field's initial "6000".
		m_txtFinalDatum.setText(	Double.toString(m_tree.double_get("Datum", 1000.0)));
		m_txtRepVel.setText(		Double.toString(m_tree.double_get("RepVel", 1000.0)));

		// The listener is attached after the stored name is set. The load itself is validated once
		// by the explicit checkName call below.
		m_txtStaticsField.getDocument().addDocumentListener(this);

		LinearLayoutWidget bottom = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Horizontal, 3, null);
		bottom.addStretch(10);
		bottom.addComponent(m_btnOK, 0);
		bottom.addComponent(m_btnCancel, 0);
		bottom.addStretch(10);

		m_btnOK.addActionListener(this);
		m_btnCancel.addActionListener(this);

		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);

		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		// The window is widened 200 pixels past its packed width, with the packed height kept.
		setSize(getSize().width + 200, getSize().height);
		setTitle("Compute shear statics");
		setLocationRelativeTo(null);
		// This must run before setVisible, because the modal call blocks. It sets the initial
		// button state and label.
		checkName();
		setVisible(true);
		requestFocus();
	}
	catch (Exception error)
	{
		ExceptionMonitor.add(error);
	}
}
//****************************************************************
// Event: text change.
//****************************************************************
protected void checkName()
{
	try
	{
		// The button is disabled first, so every early return below leaves it disabled.
		m_btnOK.setEnabled(false);
		String name = m_txtStaticsField.getText();
		m_lblStaticsField.setText("");
		// Example: "ab" stops here with the length message.
		if (name.length() < 3)
		{
			m_lblStaticsField.setForeground(Color.red);
			m_lblStaticsField.setText("Name must have at least 3 characters");
			return;
		}
		// Rejects any name that Tools_Strings.isAlphaNumeric does not accept with these flags.
		if (!Tools_Strings.isAlphaNumeric(name, true, false))
		{
			m_lblStaticsField.setForeground(Color.red);
			m_lblStaticsField.setText("Spaces and special characters not allowed");
			return;
		}
		// Example: "3abc" passes the first two checks but is rejected here.
		if (Tools_Strings.startsWithNumber(name))
		{
			m_lblStaticsField.setForeground(Color.red);
			m_lblStaticsField.setText("Name cannot start with a number");
			return;
		}
		// Reached only when all three checks pass. The button is enabled and the label shows the
		// column name.
		String colName = "STATICS_" + name;
		m_btnOK.setEnabled(true);
		m_lblStaticsField.setForeground(Color.blue);
		m_lblStaticsField.setText(colName);
	}
	catch (Exception error)
	{
		ExceptionMonitor.add(error);
	}
}

@Override
public
void insertUpdate(DocumentEvent e)
{
	try
	{
		// Every insertion reruns the whole validation.
		checkName();
	}
	catch (Exception error)
	{
		ExceptionMonitor.add(error);
	}
}

@Override
public
void removeUpdate(DocumentEvent e)
{
	try
	{
		checkName();
	}
	catch (Exception error)
	{
		ExceptionMonitor.add(error);
	}
}

@Override
public
void changedUpdate(DocumentEvent e)
{
	try
	{
		checkName();
	}
	catch (Exception error)
	{
		ExceptionMonitor.add(error);
	}
}
//****************************************************************
// Access database.
//****************************************************************
protected IDatabaseConnection database()
{
	try
	{
		// Returns the project's geometry database. If the lookup throws, the error is logged and
		// null is returned.
		return RefractionStaticsProject.singleton().geometryDatabase();
	}
	catch (Exception ex)
	{
		ExceptionMonitor.add(ex);
		return null;
	}
}
@Override
public
void handleGenericObjectListener(Object sender, Object data)
{
}
@Override
public void actionPerformed(ActionEvent e)
{
	try
	{
		// OK is set before dispose, so the caller sees it once the blocking constructor returns.
		if (e.getSource() == m_btnOK)
		{
			OK = true;
			dispose();
			return;
		}
		// Events from any source other than the two buttons are ignored.
		if (e.getSource() != m_btnCancel)
			return;
		dispose();
	}
	catch(Exception error)
	{
		ExceptionMonitor.add(error);
	}
}
}
