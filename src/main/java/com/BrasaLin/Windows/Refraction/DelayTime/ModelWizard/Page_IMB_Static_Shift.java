/*
 * Wizard page that chooses how the final statics are shifted: left alone, forced to zero mean, or
 * tied to the mean of another statics column. Three grouped radio buttons map one-to-one onto
 * FinalShiftMethod values, which are written into the shared statics info on every click and again
 * when the page is left. The combo of columns to tie to is refilled each time the page is
 * activated. Its row is shown only while the tie option is selected, and its current choice is
 * copied into TieStaticsColumn on leaving.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel_StaticsInfo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Page_IMB_Static_Shift extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage, DocumentListener
{
	protected InteractiveModel_StaticsInfo m_staticsInfo;

	protected JRadioButton m_radNothing = new JRadioButton("Do not shift final statics");
	protected JRadioButton m_radZeroMean = new JRadioButton("Force final statics to have zero mean");
	protected JRadioButton m_radTieToAnother = new JRadioButton("Force final statics to have same mean as another statics field");

	protected ButtonGroup m_group = new ButtonGroup();
	protected LinearLayoutWidget m_tieWidget;

	protected ComboStringListWrapper m_combo;

	public Page_IMB_Static_Shift(InteractiveModel_StaticsInfo staticsInfo) {
		super(Direction.Vertical, 3, null);
		try {
			m_staticsInfo = staticsInfo;

			addComponent(m_radNothing, 0);
			addComponent(m_radZeroMean, 0);
			addComponent(m_radTieToAnother, 0);

			// The ButtonGroup keeps at most one button selected, so at most one of the three
			// checks in actionPerformed and leavingPage assigns ShiftMethod.
			m_group.add(m_radNothing);
			m_group.add(m_radZeroMean);
			m_group.add(m_radTieToAnother);

			m_radNothing.setSelected(true);
			// Set here so the shared info matches the default radio button even if the user never
			// clicks one.
			m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;

			m_radNothing.addActionListener(this);
			m_radZeroMean.addActionListener(this);
			m_radTieToAnother.addActionListener(this);

			m_combo = new ComboStringListWrapper();

			m_tieWidget = createHorizontal(3, null, 0);
			m_tieWidget.addComponent(new JLabel("Tie statics to this:"), 0);
			m_tieWidget.addComponent(m_combo, 10);

			// Starts hidden because the default choice is not TieToAnother; actionPerformed
			// toggles it.
			m_tieWidget.setVisible(false);


			addStretch(10);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	protected void reloadCombo() {
		try {
			RefractionStaticsProject.singleton();
			// Column names for the STATICS_ prefix are fetched and sorted alphabetically, so the
			// combo order does not depend on the order they are returned in.
			ArrayList<String> intersection = Tools_RefractionStaticsProject.getColumnList_Intersection("STATICS_");
			Collections.sort(intersection);
			m_combo.setStringArray(intersection);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void dialogJustOpened() {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if ( m_radNothing.isSelected() )
				m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;

			if ( m_radZeroMean.isSelected() )
				m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean;

			if ( m_radTieToAnother.isSelected() )
				m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother;

			// Visibility follows the tie button on every click, so switching to another option
			// hides the combo row again.
			m_tieWidget.setVisible( m_radTieToAnother.isSelected() );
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
		// Any shift choice is valid, so this page never blocks advancing.
		return true;
	}

	@Override
	public void leavingPage() {
		try {
			if ( m_radNothing.isSelected() )
				m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.None;

			if ( m_radZeroMean.isSelected() )
				m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.ZeroMean;

			if ( m_radTieToAnother.isSelected() )
				m_staticsInfo.ShiftMethod = DelayTimeModel_StaticsInfo.FinalShiftMethod.TieToAnother;

			// Copied whichever button is selected, so a column name is stored even when the tie
			// option is not chosen.
			m_staticsInfo.TieStaticsColumn = m_combo.getSelectedString();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void activatePage() {
		try {
			// Reloaded on every activation so the list reflects the project's columns at that
			// moment rather than when the page was built.
			reloadCombo();
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	}

}
