/*
 * Collects a project name, the three SPS files (source, receiver, relational) and an SPS revision
 * in a modal dialog, then builds and saves a geometry project from them. Every edit reported by
 * the name widget, item event and button press funnels into checkStatus, which enables the create
 * button only when all inputs pass. Callers call showDialog, which blocks until the dialog is
 * disposed, then read OK and ProjectName.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProject_SPS;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.FileSelector;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

// -------------------------------------------
// NewSPSProjectDialog
// -------------------------------------------
public class NewSPSProjectDialog
	extends JDialog
	implements ActionListener, GenericObjectListener.Listener
	{
	// attrs
	protected ProjectNameSelectionWidget m_nameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Geometry);
	protected JButton m_btnOK;
	protected JButton m_btnCancel;
	protected FileSelector m_selSrc;
	protected FileSelector m_selRec;
	protected FileSelector m_selRel;
	protected javax.swing.JLabel m_label = new JLabel("Status", SwingConstants.CENTER);
	protected RadioPanel m_verGroup;
	/**
	 * Set true only on the create-button path after createProject has run; cancel and the window
	 * close box leave it false.
	 */
	public boolean OK = false;
	/**
	 * Filled from the name widget inside createProject, so it is only set after the create button
	 * was pressed.
	 */
	public String ProjectName;
	
	// construction
	public NewSPSProjectDialog(Frame parent)
		{
		// The true flag makes the dialog modal, so setVisible in showDialog does not return until
		// dispose or hide.
		super(parent, "New project using SPS files", true);
		try
			{
			// build the form
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);
				main.addComponent(m_nameWidget, 0);
				m_nameWidget.Type = ProjectNameSelectionWidget.ProjectType.Geometry;
				// Name edits notify this dialog through handleGenericObjectListener, which re-runs
				// checkStatus.
				m_nameWidget.getListenerController().addListener(this);
				GridLayoutWidget grid = main.createGridLayoutWidget(3, "File selection", 0);
					m_selSrc = new FileSelector(grid, 0, "Source file", this);
					m_selRec = new FileSelector(grid, 1, "Receiver file", this);
					m_selRel = new FileSelector(grid, 2, "Relational file", this);
				m_verGroup = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, "Select SPS version", "Revision 0 (1993)", "Revision 2.1 (2006)");
				main.addComponent(m_verGroup, 0);
				LinearLayoutWidget bottom = main.createHorizontal(0, null, 0);
					m_btnOK = bottom.createButton("Create project", this, 0);
					m_btnCancel = bottom.createButton("Cancel", this, 0);
					bottom.addComponent(m_label, 10);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(main, BorderLayout.CENTER);
			// Closing via the window frame only hides the dialog, leaving OK at its current value.
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// Keeps the packed height but widens by 200 pixels, e.g. a packed 400 wide dialog
			// opens 600 wide.
			this.setSize(this.getSize().width+200, this.getSize().height);
			setLocationRelativeTo(null);
			
			// The selectors are prefilled here, before the first checkStatus in showDialog
			// evaluates them.
			m_selSrc.m_txt.setText("/Users/example/Data/SPS/sample/Survey_Swath01.sps");
			m_selRec.m_txt.setText("/Users/example/Data/SPS/sample/Survey_Swath01.rps");
			m_selRel.m_txt.setText("/Users/example/Data/SPS/sample/Survey_Swath01.xps");
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	// helpers
	protected void checkStatus()
		{
		try
			{
			// check all the fields
			m_label.setForeground(Color.red);
			m_btnOK.setEnabled(false);
			// Checks run in order name, source, receiver, relational; only the first failure is
			// shown.
			if (!m_nameWidget.checkName())
				{
				m_label.setText("Project name not valid");
				return;
				}
			if (!m_selSrc.fileExists())
				{
				m_label.setText("Source file name not valid");
				return;
				}
			if (!m_selRec.fileExists())
				{
				m_label.setText("Receiver file name not valid");
				return;
				}
			if (!m_selRel.fileExists())
				{
				m_label.setText("Relational file name not valid");
				return;
				}
			// Reached only when all four checks pass, the one path that enables the create button.
			m_label.setText("Options look okay");
			m_label.setForeground(Color.blue);
			m_btnOK.setEnabled(true);
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	// API
	public void showDialog()
		{
		try
			{
			// Refreshes the status before showing, since setVisible blocks while the dialog is
			// modal.
			checkStatus();
			setVisible(true);
			requestFocus();
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	// Listener
	public void handleGenericObjectListener(Object sender, Object data)
		{
		try
			{
			checkStatus();
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	// java events
	public void itemStateChanged(ItemEvent e)
		{
		try
			{
			checkStatus();
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	protected void createProject()
		{
		try
			{
			// build up the new project
			ProjectName = m_nameWidget.name();
			GeometryProject_SPS project = new GeometryProject_SPS(ProjectName);
			// Records the origin and a creation timestamp, the Date text in the default time zone,
			// in the project's parameter tree.
			project.parameterTree().string_put("Origin", Pecos.SPS);
			project.parameterTree().string_put("DateCreated", new Date().toString());
			project.setAsciiFileName(GeometryProject_SPS.Shot, m_selSrc.m_txt.getText());
			project.setAsciiFileName(GeometryProject_SPS.Receiver, m_selRec.m_txt.getText());
			project.setAsciiFileName(GeometryProject_SPS.Relation, m_selRel.m_txt.getText());
			// Index 0 picks the Revision 0 layouts; any other index, such as 1 for Revision 2.1,
			// takes the else branch.
			if (m_verGroup.getSelectedIndex() == 0)
				{
				project.asciiImportData(GeometryProject_SPS.Shot).createDefSPS_Ver0();
				project.asciiImportData(GeometryProject_SPS.Receiver).createDefSPS_Ver0();
				project.asciiImportData(GeometryProject_SPS.Relation).createDefXPS_Ver0();
				}
			else
				{
				project.asciiImportData(GeometryProject_SPS.Shot).createDefSPS_Ver21();
				project.asciiImportData(GeometryProject_SPS.Receiver).createDefSPS_Ver21();
				project.asciiImportData(GeometryProject_SPS.Relation).createDefXPS_Ver21();
				}
			// Saved after all three column definitions exist, so the stored files carry the chosen
			// revision.
			project.saveParameters();
			project.saveColumnDefinitions();
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	//	ActionListener
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			// Runs before the button test, so a press always refreshes the status label too.
			checkStatus();

			// check for ok
			if (e.getSource() == m_btnOK)
				{
				// instantiate the project
				createProject();
				// Errors inside createProject are caught there, so control always reaches this
				// line after the call.
				OK = true;
				dispose();
				return;
				}

			// check for cancel
			if (e.getSource() == m_btnCancel)
				{
				OK = false;
				dispose();
				return;
				}
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	}
