/*
 * A modal dialog for building one or several seismic profiles along the line from (x1,y1) to
 * (x2,y2). The constructor fills the fields from values stored in the project's parameter tree and
 * then shows the dialog. Because the dialog is application-modal, the constructor blocks until the
 * dialog is disposed, so callers read NewProfile afterwards. The create button scans every trace
 * in chunks of 5000 and feeds each chunk to the SeismicProfile second pass. It then reloads the
 * profile manager's list. The project's input-data-sequence flag is switched off for the scan and
 * restored afterwards.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.ProfileManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

////////////////////////////////////////////////////////////////
///   Provide input parameters for creation of a seismic    ///
///   profile.                                              ///
////////////////////////////////////////////////////////////////
public class ProfileCreationDialog extends JDialog implements ActionListener
{
	/**
	 * These default texts are overwritten in the constructor by the stored PL_ values.
	 */
	protected JTextField m_spacingText = new JTextField("50");
	protected JTextField m_radiusText = new JTextField("50");
	protected JProgressBar m_progress = new JProgressBar();
	protected JButton m_createButton = new JButton("Create new seismic profile");
	protected JButton m_cancelButton;
	protected JTextField m_minOffText = new JTextField("0");
	protected JTextField m_maxOffText = new JTextField("50000");
	protected JCheckBox m_snapToLine = new JCheckBox("Snap all traces to the profile line");
	/**
	 * These are the end points of the drawn line. In multiple-line mode it becomes the middle
	 * profile.
	 */
	protected double m_x1;
	protected double m_y1;
	protected double m_x2;
	protected double m_y2;
	protected boolean m_multipleLines;
	protected double m_lineSpacing=0.0;
	protected int m_lineCount;
	/**
	 * Stays null unless a creation run completes. It then holds the single profile, or the middle
	 * one of several.
	 */
	public SeismicProfile NewProfile = null;

	public ProfileCreationDialog(double x1, double y1, double x2, double y2, boolean multipleLines, double lineSpacing, int lineCount)
	{
		try
		{
			m_multipleLines=multipleLines;
			m_lineSpacing=lineSpacing;
			m_lineCount=lineCount;
			m_x1=x1;
			m_y1=y1;
			m_x2=x2;
			m_y2=y2;
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget grid = middle.createGridLayoutWidget(3, 0);
				
			
			// The PL_ keys are written back in createProfile, so the fields reopen with the user's
			// last text. The fallback strings match the field defaults.
			ParameterTree tree=RefractionStaticsProject.singleton().information();
			
			m_spacingText.setText(tree.string_get("PL_BinSpacing","50"));
			m_radiusText.setText(tree.string_get("PL_BinSize","50"));
			m_minOffText.setText(tree.string_get("PL_MinOff","0"));
			m_maxOffText.setText(tree.string_get("PL_MaxOff","50000"));
			
			grid.addSimple(0, new JLabel("Bin center spacing (ft/m)"), m_spacingText);
			grid.addSimple(1, new JLabel("Bin size (ft/m)"), m_radiusText);
			grid.addSimple(2, new JLabel("Minimum offset"), m_minOffText);
			grid.addSimple(3, new JLabel("Maximum offset"), m_maxOffText);
			// The snap option appears only for a single line in a 3D project. Multiple profiles
			// always get ProfileSnapOn false.
			if (!m_multipleLines && RefractionStaticsProject.singleton().dim3D()) middle.addComponent(m_snapToLine, 0);
			m_createButton.addActionListener(this);
			middle.addComponent(m_createButton,0);
			middle.addComponent(m_progress, 0);
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addStretch(10);
			m_cancelButton = bottom.createButton("Cancel", this, 0);
			bottom.addStretch(10);
			getContentPane().add(middle, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
			// setVisible(true) on an application-modal dialog does not return until dispose(), so
			// the constructor returns only after the dialog closes.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
			setTitle("Create a new profile");
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void createProfile()
	{
		// The flag's prior value is kept outside the try block so the later block can restore it
		// even when the scan throws.
		boolean inputSequenceOn=false;
		
		try
		{
			ProfileManager pm=RefractionStaticsProject.singleton().getProfileManager();
			
			inputSequenceOn=RefractionStaticsProject.singleton().inputDataSequenceOn();
			RefractionStaticsProject.singleton().inputDataSequenceOn_Set(false);
			
			String name = pm.getNextName();

			// A rejected name restores the flag and closes the dialog without creating anything.
			if (!pm.isNewProfileNameOkay(name)) { RefractionStaticsProject.singleton().inputDataSequenceOn_Set(inputSequenceOn); dispose(); return; }

			double dx = m_x2 - m_x1;
			double dy = m_y2 - m_y1;
			// The +1 keeps the length above zero when both end points coincide. For dx=3000 and
			// dy=4000 the length is about 5000, so spacing is bounded between 12.5 and 125, which
			// means 40 to 400 bin centres along the line.
			double lineLength = Math.sqrt((dx * dx + dy * dy + 1));
			double minSpacing = lineLength / 400.0;
			double maxSpacing = lineLength / 40.0;
			double spacing = Tools_Widget.extractDouble(m_spacingText, 100.0, minSpacing, maxSpacing);
			double radius = Tools_Widget.extractDouble(m_radiusText, 100.0, 10.0, 1000.0);
			double minOff = Tools_Widget.extractDouble(m_minOffText, 0.0, 0.0, 1000000.0);
			// The maximum offset is bounded relative to the minimum, so it is at least minOff+1.
			double maxOff = Tools_Widget.extractDouble(m_maxOffText, 50000.0, minOff + 1, minOff + 1000000);
			RefractionStaticsProject project=RefractionStaticsProject.singleton();
			ParameterTree tree=project.information();
			// The raw field text is stored, not the bounded numbers extracted above.
			tree.string_put("PL_BinSpacing",m_spacingText.getText());
			tree.string_put("PL_BinSize",m_radiusText.getText());
			tree.string_put("PL_MinOff",m_minOffText.getText());
			tree.string_put("PL_MaxOff",m_maxOffText.getText());
			project.saveInformation();
			ITraceTable traceTable = project.traceTableWrapper().traceTable();
			long totalTraces = traceTable.rowCount();
			// Progress is counted in tens of traces, so the int maximum stays small. For example,
			// 1,200,000 traces gives a maximum of 120,000.
			m_progress.setMaximum((int) (totalTraces / 10));
			Ensemble ensemble = new Ensemble();
			// The profile folder is named after the manager's next profile name, under the
			// manager's path.
			String path = Tools_FileSystem.confirmSubDirectoryExists(pm.path(), name);
			SeismicProfile profile = new SeismicProfile(path, m_x1, m_y1, m_x2, m_y2, spacing, radius);
			profile.MinimumOffset = minOff;
			profile.MaximumOffset = maxOff;
			profile.Dim2D = RefractionStaticsProject.singleton().dim2D();
			profile.ProfileSnapOn = m_snapToLine.isSelected();
			// The bar's size is read once. paintImmediately is needed because this loop runs in
			// the button's event handler, so ordinary repaints would wait until it returns.
			int h = m_progress.getSize().height;
			int w = m_progress.getSize().width;
			long currentIndex = 0;
			
			RefractionStaticsProject.singleton().prepSeismicFilesForScanning();
			
			while (currentIndex < totalTraces)
			{
				m_progress.setValue((int)(currentIndex / 10));
				m_progress.paintImmediately(0,0,w,h);
				
				project.ensemble_Sequence(ensemble,currentIndex,5000,true);
				profile.appendEnsemble_SecondPass(ensemble);
				currentIndex+=5000;
				
				// Prints once every 20 chunks, that is every 100,000 traces. For example, at
				// currentIndex 100000 the chunk is 20 and the line prints.
				int chunk=(int)(currentIndex/5000);
				if (0 == chunk % 20)
				{
					double percent = (100.0*currentIndex)/totalTraces;
					System.out.println("Percent = " + Double.toString(percent));
				}
			}

			// The second pass is finished only after every chunk has been appended. Reloading the
			// list lets the manager pick up the new profile.
			profile.finishedSecondPass();
			pm.reloadProfileList();
			RefractionStaticsProject.singleton().finishedSeismicFileScanning();
			NewProfile = profile;
			dispose();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}				
		
		try
		{
			// Runs after either success or failure, so the input-data-sequence flag always gets
			// its earlier value back.
			RefractionStaticsProject.singleton().inputDataSequenceOn_Set(inputSequenceOn);
			dispose();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}		
		
		try
		{
			// Also runs when the scan threw, so file scanning is always closed.
			RefractionStaticsProject.singleton().finishedSeismicFileScanning();
			dispose();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}				
	}	

	protected void createMultipleProfiles()
	{
		boolean inputSequenceOn=false;
		
		try
		{
			ProfileManager pm=RefractionStaticsProject.singleton().getProfileManager();
			
			inputSequenceOn=RefractionStaticsProject.singleton().inputDataSequenceOn();
			RefractionStaticsProject.singleton().inputDataSequenceOn_Set(false);
			
			int startID = pm.getNextMultipleLineID();
			//An odd count of at least 3 keeps the drawn line in the middle
			if (m_lineCount < 3) m_lineCount = 3;
			// An even count is raised by one. For example, 4 becomes 5, half is 2 and n runs from
			// -2 to 2.
			if (0 == m_lineCount%2) m_lineCount++;
			int half = m_lineCount/2;

			double dx = m_x2 - m_x1;
			double dy = m_y2 - m_y1;
			double lineLength = Math.sqrt((dx * dx + dy * dy + 1));
			double minSpacing = lineLength / 400.0;
			double maxSpacing = lineLength / 40.0;
			double spacing = Tools_Widget.extractDouble(m_spacingText, 100.0, minSpacing, maxSpacing);
			double radius = Tools_Widget.extractDouble(m_radiusText, 100.0, 10.0, 1000.0);
			double minOff = Tools_Widget.extractDouble(m_minOffText, 0.0, 0.0, 1000000.0);
			double maxOff = Tools_Widget.extractDouble(m_maxOffText, 50000.0, minOff + 1, minOff + 1000000);

			double angle = Math.atan2(dy,dx);
			double perpAngle = angle + Math.PI / 2.0;
			double sx = m_lineSpacing*Math.cos(perpAngle);		
			double sy = m_lineSpacing*Math.sin(perpAngle);		

			ArrayList<SeismicProfile> profiles = new ArrayList<SeismicProfile>();
			for (int n = -half; n <= half; ++n)
			{
				// IDs run from startID up to startID+lineCount-1, and n=-half gets startID.
				int id = startID + n + half;
				String name = "Profile" + Integer.toString(id);
				String path = pm.path() + "/" + name;
				// A rejected name aborts before any trace is read. Profiles built so far are
				// dropped.
				if (!pm.isNewProfileNameOkay(name)) { RefractionStaticsProject.singleton().inputDataSequenceOn_Set(inputSequenceOn); dispose(); return; }
				double x1 = m_x1 + n*sx;
				double y1 = m_y1 + n*sy;
				double x2 = m_x2 + n*sx;
				double y2 = m_y2 + n*sy;

				SeismicProfile profile = new SeismicProfile(path, x1, y1, x2, y2, spacing, radius);
				profile.MinimumOffset = minOff;
				profile.MaximumOffset = maxOff;
				profile.Dim2D = RefractionStaticsProject.singleton().dim2D();
				profile.ProfileSnapOn = false;
				profiles.add(profile);
			}

			RefractionStaticsProject project=RefractionStaticsProject.singleton();
			ITraceTable traceTable = project.traceTableWrapper().traceTable();
			long totalTraces = traceTable.rowCount();
			// Progress is counted in hundreds of traces here.
			m_progress.setMaximum((int) (totalTraces / 100));
			
			Ensemble ensemble = new Ensemble();
			int h = m_progress.getSize().height;
			int w = m_progress.getSize().width;
			long currentIndex = 0;
			
			while (currentIndex < totalTraces)
			{
				m_progress.setValue((int)(currentIndex / 100));
				m_progress.paintImmediately(0,0,w,h);
				
				project.ensemble_Sequence(ensemble,currentIndex,5000,true);
				// Every profile receives each chunk, so a single pass through the data serves all
				// lines.
				for (SeismicProfile profile: profiles) profile.appendEnsemble_SecondPass(ensemble);
				currentIndex+=5000;
				
				int chunk=(int)(currentIndex/5000);
				if (0 == chunk % 20)
				{
					double percent = (100.0*currentIndex)/totalTraces;
					System.out.println("Percent = " + Double.toString(percent));
				}
			}

			for (SeismicProfile profile: profiles) profile.finishedSecondPass();
			pm.reloadProfileList();
			// Index half is the n=0 line, which is the one the user drew.
			NewProfile = profiles.get(half);//return middle profile
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}				
		

		try
		{
			RefractionStaticsProject.singleton().inputDataSequenceOn_Set(inputSequenceOn);
			dispose();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}		
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The dialog's mode, fixed at construction, decides which builder runs.
			if (e.getSource() == m_createButton)
			{
				if (!m_multipleLines)
				{
					createProfile();
				}
				else
				{
					createMultipleProfiles();
				}
				
				return;
			}
		
				
			// Any other source is ignored.
			if (e.getSource() != m_cancelButton) return;
			dispose();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}
}
