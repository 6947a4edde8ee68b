/*
 * Shows a modal window listing the projects through a RefractionStaticsProjectManagerWidget, with
 * OK and Cancel buttons, an optional "Load saved tabs" box and an optional view-layout radio
 * panel. The constructor builds, sizes and shows the window. Because the dialog is
 * application-modal, setVisible blocks, so the constructor returns only after the window has been
 * disposed. Callers then read OK, loadSaved, ProjectName or SelectedProjects, which
 * actionPerformed fills in before it disposes the window.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A dialog listing the existing projects, from which the
 * user selects the project (or projects) to open.
 */
public class SelectProjectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	public void handleGenericObjectListener(Object sender, @SuppressWarnings("unused") Object data) {
		
		try {
			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	/**
	 * Select the project, then press this
	 * button to confirm the choice.
	 */
	protected JButton                      m_btnOK = new JButton("Open selected project");
	
	/**
	 * Press this button to cancel; this equivalent to pressing the 'x'
	 * and closing the window.
	 */
	protected JButton                  	   m_btnCancel = new JButton("Cancel");
	
	/**
	 * This box is added only in single-select mode. When it is hidden it keeps its initial false
	 * state, so loadSaved ends up false in multi-select mode.
	 */
	protected java.awt.Checkbox            m_boxLoad = new java.awt.Checkbox("Load saved tabs", false);;
	
	/**
	 * The widget containing the list of
	 * projects to select from.
	 */
	protected RefractionStaticsProjectManagerWidget           m_widget;
	
	/**
	 * If true, the user may select multiple projects.
	 */
	protected boolean                      m_multi_select = false;
	
	
	/**
	 * The user selects the
	 * view layout.
	 */
	public RadioPanel                      Radio;
	
	/**
	 * @param showModeOptions If true, the view layout options
	 * are shown.
	 * @param multi_select If true, the user may select multiple
	 * projects. The window title changes, a large banner with
	 * "Select one or more projects" is shown, the OK button
	 * reads "OK" and the option to load saved tabs is hidden.
	 */
	public SelectProjectDialog(boolean showModeOptions, boolean multi_select) {
		
		try {
			getContentPane().setLayout(new BorderLayout());
			
			m_widget = new RefractionStaticsProjectManagerWidget();
			m_multi_select = multi_select;
			
			LinearLayoutWidget bottom=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK,0);
			bottom.addComponent(m_btnCancel,0);
			// The load-saved option applies to a single project only, so it is left out of the row
			// when several may be picked.
			if(m_multi_select==false)
				bottom.addComponent(m_boxLoad, 0);
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			bottom.addStretch(10);
			
			// The panel is built whether or not it is shown, and index 0 is preselected below, so
			// callers get the first option when the panel is hidden.
			Radio = new RadioPanel(LinearLayoutWidget.Direction.Horizontal, null, "Open the project in normal view layout", "Select the view layout");
			
			if(showModeOptions) {
				bottom.addComponent(Radio, 0);
			}
			
			Radio.setSelectedIndex(0);
			
			if(m_multi_select) {
				JLabel lbl = new JLabel("Select one or more projects");
				lbl.setForeground(Color.red);
				Font f = lbl.getFont();
				lbl.setFont(new Font("Serif", Font.BOLD, f.getSize()+3));
				
				getContentPane().add(lbl, BorderLayout.NORTH);
				
				m_btnOK.setText("OK");
			}
			
			
			getContentPane().add(m_widget, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			// Application modality is what makes setVisible further down block the constructor
			// until the user answers.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing with the 'x' disposes the window the same way Cancel does, and leaves OK
			// false.
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// This replaces the size computed by pack with a fixed 1200 by 500 window.
			setSize(1200, 500);
			if(m_multi_select)
				setTitle("Select one or more projects");
			else
				setTitle("Select project");
			// Passing null centres the window on the screen.
			setLocationRelativeTo(null);
			// Blocks here until a button or the close box disposes the dialog.
			setVisible(true);
			requestFocus();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 *  This is set to true if the user confirms a selection,
	 *  else false.
	 */
	public boolean OK=false;
	/**
	 * Copied from the "Load saved tabs" box only when OK is confirmed, and left false on cancel.
	 */
	public boolean loadSaved=false;
	
	
	
	/**
	 * This always refers to the last successfully
	 * selected project name. If multiple names were
	 * selected, this is unchanged.
	 */
	public String ProjectName = "";
	
	/**
	 * The list of all project names that the
	 * user selected. Should only be used if multi_select
	 * was true.
	 */
	public ArrayList<String> SelectedProjects = new ArrayList<String>();
	
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			if(e.getSource()==m_btnOK) {
				
				// With nothing selected, an error box is shown and the dialog stays open, so the
				// user can pick a project and press OK again.
				if(m_widget.isProjectSelected()==false) {
					javax.swing.JOptionPane.showMessageDialog(null, "Please select a project", "", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if(m_multi_select==true) {
					// In multi-select mode only SelectedProjects is replaced. ProjectName and the
					// shared launch codes are left untouched.
					SelectedProjects = m_widget.getProjectNames();
				}
				
				else {
					// In single-select mode the chosen name is also stored in the application-wide
					// LaunchCodes map under the key "ProjectName", so code outside this dialog can
					// read it.
					HashMap<String,String> map=SharedApplicationData.singleton().LaunchCodes;
					String name=m_widget.getProjectName();
					map.put("ProjectName", name);
					ProjectName=name;
				}

				OK=true;
				loadSaved=m_boxLoad.getState();
				// Disposing the window ends the modal wait, so the constructor returns with OK
				// already set to true.
				dispose();
				return;
			}
			
			
			
			// Cancel only closes the window. OK, ProjectName and SelectedProjects keep their
			// initial values.
			if(e.getSource()==m_btnCancel) {
				dispose();
				return;
			}

		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			return;
		}
	}
}
