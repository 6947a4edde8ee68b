/*
 * Lets the user open an existing SEG-Y dictionary file or start a new one with default entries,
 * both held in the shared m_data.Dictionary, and shows whether it looks usable. okayToGoToNextPage
 * both gates the Next step and refreshes the status labels and the launch button, so it is also
 * called from activatePage and after each file choice. The launch button broadcasts "FinishWizard"
 * through m_listener, the object that listener() hands out.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Page_SegyWiz_DictFileName extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener
{
	
	protected SegyWizardSharedData m_data;
	/**
	 * Returned by listener(); the only message this page sends through it is "FinishWizard".
	 */
	protected GenericObjectListener m_listener = new GenericObjectListener();
	
	protected JTextField m_text = new JTextField("");
	protected JButton    m_newButton;
	protected JButton    m_openButton;
	protected JButton    m_launchButton;
	protected JLabel     m_launchLabel = new JLabel(" ");
	protected JLabel     m_label = new JLabel(" ");

	public Page_SegyWiz_DictFileName(SegyWizardSharedData data)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try {
			m_data = data;
			String s = "<HTML>The SEG-Y dictionary file you select on this page will edited on the following wizard pages. " + 
					   "However, if you're confident that everything is set up correctly you may elect to " + 
					   "click the \"Begin import now\" button.</HTML>";
			JLabel lbl = new JLabel(s);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(lbl, 0);
			
			createGapLabel(30);
			
			LinearLayoutWidget subLine = createHorizontal(0, "SEG-Y dictionary file name:", 0);
			subLine.addComponent(m_text, 10);
			// Read-only, so the name changes only through the two file buttons.
			m_text.setEditable(false);
			subLine = createHorizontal(0, null, 0);
			m_openButton = subLine.createButton("Open existing", (ActionListener)this, 0);
			m_newButton = subLine.createButton("Create a new dictionary", (ActionListener)this, 0);
			subLine.addStretch(10);
			addComponent(m_label, 0);
			
			createGapLabel(30);

			subLine = createHorizontal(0, "Skip the rest of the wizard....", 0);
			m_launchButton = subLine.createButton("Begin import now", (ActionListener)this, 0);
			subLine.addComponent(m_launchLabel, 10);

			addStretch(10);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	} // end of constructor

	@Override public void dialogJustOpened() 
	{
	}

	@Override public GenericObjectListener listener()
	{
		return m_listener;
	}

	@Override public boolean okayToGoToNextPage()
	{
		try {
			// Launch is disabled and its label cleared up front, so any early return leaves it
			// off.
			m_launchButton.setEnabled(false);
			m_launchLabel.setText("");
			
			if( ! m_data.Dictionary.isFileNameValid()) {
				m_label.setForeground(Color.red);
				m_label.setText("Select or create a SEG=Y dictionary file");
				return false;
				}
			m_label.setText(" ");
			// A file with a valid name but no pre-stack info still allows Next; it only keeps
			// "Begin import now" disabled.
			if(m_data.Dictionary.isValidPreStack()) {
				m_launchButton.setEnabled(true);
				m_launchLabel.setForeground(Color.blue);
				m_launchLabel.setText("Appears to be a valid dictionary");
				}
			else {
				m_launchLabel.setForeground(Color.red);
				m_launchLabel.setText("Dictionary does not have required pre-stack info");
				}
			return true;
			}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			// Any exception during the check blocks moving on.
			return false;
		}
	}

	@Override public void leavingPage()
	{

	}

	@Override public void activatePage()
	{
		try {
			okayToGoToNextPage();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override public void actionPerformed(ActionEvent e)
	{
		try {
			if(e.getSource() == m_launchButton) {
				m_listener.broadcast(this, "FinishWizard");
				return;
				}
			if(e.getSource() == m_newButton) {
				// A null name means the chooser was cancelled, and the current dictionary is left
				// untouched.
				String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.FileSuffix);
				if(fileName == null) return;
				
				// Existing entries are removed before defaults are added, so a new dictionary does
				// not carry over entries from one opened earlier.
				m_data.Dictionary.removeAll();
				m_data.Dictionary.addDefaultEntries();
				m_data.Dictionary.setFileName(fileName);
				m_text.setText(fileName);
				okayToGoToNextPage();
				return;
				}
			// Events from any other source are ignored.
			if(e.getSource() != m_openButton) return;
			FileNameExtensionFilter filter = 
				new FileNameExtensionFilter(" Segy dictionary", Segy_Dictionary.FileSuffix);
			
			String fileName = Tools_Chooser.getFileName("Select Segy dictionary file", filter);
			if(fileName == null) return;
			
			m_data.Dictionary.setOpenFileName(fileName);
			// Shows the name the dictionary reports after opening rather than the raw chooser
			// result.
			m_text.setText(m_data.Dictionary.getFileName());
			okayToGoToNextPage();
			return;
			} // end of try
		catch(Exception error) {
			ExceptionMonitor.add(error);
		} // end of catch
	}
	
}
