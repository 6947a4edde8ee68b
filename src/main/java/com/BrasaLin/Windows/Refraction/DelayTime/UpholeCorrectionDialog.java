/*
 * Modal settings dialog for choosing the project's uphole correction method from three radio
 * options. showDialog preselects the project's current method and then blocks in setVisible until
 * the dialog closes. Okay writes the chosen method back to the project singleton and sets OK.
 * Cancel or the window close button leaves both the project and OK unchanged. Callers can test OK
 * after showDialog returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**Uphole correction settings dialog.*/
public class UpholeCorrectionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	// Data members
	protected RefractionStaticsProject m_project;

	/**
	 * Its buttons are built from the first three Method values in order, so a radio index matches
	 * that position in Method.values().
	 */
	protected RadioPanel    m_radioUphole;

	protected JButton       m_btnOK     = new JButton("Okay");
	protected JButton       m_btnCancel = new JButton("Cancel");
	
	/**
	 * Becomes true only when Okay stores a method; showDialog clears it on every call.
	 */
	public    boolean       OK = false;
	
	/** 
	 *Constructor.
	 */
	public UpholeCorrectionDialog() {
		super();
		try {
			this.m_project = RefractionStaticsProject.singleton();
			getContentPane().setLayout(new BorderLayout());

			// Main panel
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			// values()[0..2] requires at least three Method values. With fewer, the constructor
			// throws, and the exception is sent to the monitor before the panel is laid out.
			this.m_radioUphole = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Uphole correction method", 
					                            UpholeCorrection.Method.values()[0].Description,
					                            UpholeCorrection.Method.values()[1].Description,
					                            UpholeCorrection.Method.values()[2].Description  );

			   
			main.addComponent(this.m_radioUphole, 0);
			
		    // Bottom panel with OK, Cancel buttons
		    LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
		    bottom.addComponent(this.m_btnOK, 0);
		    bottom.addComponent(this.m_btnCancel, 0);
		    bottom.addStretch(10); 

		    this.m_btnOK.addActionListener(this);
		    this.m_btnCancel.addActionListener(this);

		    getContentPane().add(main, BorderLayout.CENTER); 
		    getContentPane().add(bottom, BorderLayout.SOUTH); 

		    // Application modality makes setVisible(true) in showDialog block until dispose or
		    // hide, which is why OK can be read afterwards.
		    this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		    // Closing with the window button only hides the dialog, so OK stays false.
		    this.setDefaultCloseOperation(HIDE_ON_CLOSE);

		    pack(); 
		    this.setTitle("Advanced delay time analysis options");
		    this.setLocationRelativeTo(null);  // center it
				
		} catch (Exception error) {ExceptionMonitor.add(error);}

     
	}
	
	/**Show the dialog.*/
	public void showDialog() {
		try {
			this.OK = false;
		    // A failure reading or mapping the current method leaves the radio selection as it
		    // was, and the dialog still opens.
		    try {
		    	// Extract current uphole correction method...
		    	UpholeCorrection.Method method = this.m_project.getUpholeCorrectionMethod();
		    	int upholeIndex = UpholeCorrection.getIndexFromMethod(method);
		    	this.m_radioUphole.setSelectedIndex(upholeIndex);
		    } catch (Exception error) {
		    	// Do nothing, just don't select a method...
		    }
			this.setVisible(true);
			this.requestFocus();
		} catch (Exception error) {ExceptionMonitor.add(error);}
	}
	

	/**
	 * Listener callback with an empty body; events from any registered sender are ignored.
	 */
	public void handleGenericObjectListener (Object sender, Object data) {}


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.m_btnOK) {
				// Retrieve selected option and store with project.
				int  index = this.m_radioUphole.getSelectedIndex();
				// The selected radio index is turned back into a Method before being stored on the
				// project.
				UpholeCorrection.Method method = UpholeCorrection.getMethodFromIndex(index);
				this.m_project.setUpholeCorrectionMethod(method);
				this.OK = true;
				this.dispose();
			}
			if (e.getSource() == this.m_btnCancel) {
				// Cancel closes without touching the project, so OK keeps the false value set in
				// showDialog.
				this.dispose();
			}
		} catch (Exception error) {ExceptionMonitor.add(error);}
	}

}
