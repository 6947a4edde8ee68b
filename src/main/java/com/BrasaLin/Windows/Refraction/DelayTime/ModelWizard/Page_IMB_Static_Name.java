/*
 * Wizard page that lets the user name the statics column the model will write, validating the text
 * as it is typed. Each edit, each toggle of the overwrite box, the dialog opening and every
 * attempt to advance go through checkName. It builds the column name as STATICS_ plus the text,
 * stores it in the shared statics info only when it is acceptable, and reports the result in a
 * coloured message label. The overwrite box is shown only while the derived column already exists,
 * and ticking it turns that clash into an accepted overwrite.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Page_IMB_Static_Name extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage, DocumentListener
{
	protected InteractiveModel_StaticsInfo m_staticsInfo;
	protected JTextField m_txt = new JTextField("Version1");
	protected JLabel m_messageLabel = new JLabel("");
	protected JCheckBox m_check = new JCheckBox("Overwrite existing statics values");
	protected Color m_darkYellow = new Color(150, 150, 0);

	public Page_IMB_Static_Name(InteractiveModel_StaticsInfo staticsInfo) {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		try {
			m_staticsInfo = staticsInfo;

			// createSubTextField supplies the field actually shown, replacing the one built in the
			// field initializer, so the document listener must be attached after this assignment.
			m_txt = createSubTextField("Name of the statics field:", "Version1", null);
			m_txt.getDocument().addDocumentListener(this);

			addComponent(m_messageLabel, 0);
			addComponent(m_check, 0);

			m_check.setSelected(false);
			m_check.addActionListener(this);

			addStretch(10);
			// Validates the default text once so the message and overwrite box reflect it before
			// any edit.
			checkName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void dialogJustOpened() {
		try {
			checkName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == m_check) {
				checkName();
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public GenericObjectListener listener() {
		return null;
	}

	@Override
	public boolean okayToGoToNextPage() {
		return checkName();
	}

	@Override
	public void leavingPage() {
		try {
			// Leaving this page always resets the weathering velocity choice in the shared info to
			// Normal.
			m_staticsInfo.WeatheringVelocity = DelayTimeModel_StaticsInfo.WeatheringVelocityEnum.Normal;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void activatePage() {
	}

	public boolean checkName() {
		try {
			// Cleared first so a rejected name, or an exception below, leaves no column from an
			// earlier valid name in the shared info.
			m_staticsInfo.ColumnName = "";

			String name = m_txt.getText();
			m_messageLabel.setText("");

			// make sure the name is longer than 2 characters
			if ( name.length() < 3 ) {
				m_messageLabel.setForeground(Color.RED);
				m_messageLabel.setText("Name must have at least 3 characters");
				return false;
			}

			// check to make sure the name is alpha-numeric (no spaces or stange characters)
			if ( !Tools_Strings.isAlphaNumeric(name, true, false) ) {
				m_messageLabel.setForeground(Color.RED);
				m_messageLabel.setText("Spaces and special characters not allowed");
				return false;
			}

			// For example, text Version1 gives column STATICS_Version1, while text ab never gets
			// here because it fails the length check.
			String column = "STATICS_" + name;
			boolean exists = Tools_RefractionStaticsProject.columnExists(column, true, true);

			// Hidden when the column is new, so a tick left from an earlier clashing name stays
			// set but out of sight.
			m_check.setVisible(exists);

			if ( exists ) {
				if ( m_check.isSelected() ) {
					m_staticsInfo.ColumnName = column;
					m_messageLabel.setForeground(m_darkYellow);
					m_messageLabel.setText(String.format("Statics values in %s will be overwritten", column));
					return true;
				}
				else {
					m_messageLabel.setForeground(Color.RED);
					m_messageLabel.setText(String.format("Statics column %s already exists", column));
					return false;
				}
			}
			else {
				m_staticsInfo.ColumnName = column;
				m_messageLabel.setForeground(Color.blue);
				m_messageLabel.setText(String.format("Statics written to column %s", column));
				return true;
			}
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		// Reached only after an exception, so a failing check blocks moving to the next page.
		return false;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		try {
			checkName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		try {
			checkName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		try {
			checkName();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

}
