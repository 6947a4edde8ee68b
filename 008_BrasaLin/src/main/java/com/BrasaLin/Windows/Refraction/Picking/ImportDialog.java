/*
 * Shows a modal form with name, value and unit fields and OK/Cancel buttons, and records in the
 * public confirmed flag whether the user pressed OK. A caller runs showDialog, which resets
 * confirmed and then blocks in setVisible, because the dialog is application-modal, until OK,
 * Cancel or the close button ends it; the caller then reads confirmed. The methods that use try
 * blocks report exceptions to ExceptionMonitor instead of throwing, so a failed constructor step
 * leaves a partly built dialog rather than an error. runImport stands apart from that flow and
 * assembles a processing sequence holding one Import step.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Import.Import;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportDialog extends JDialog implements ActionListener  {

	/**
	 * These initializers can read strings even though it is declared further down, because the
	 * static block runs when the class is initialized, before any instance exists.
	 */
	protected JButton okButton = new JButton(strings[9]);
    protected JButton cancelButton = new JButton(strings[0]);
    protected JTextField nameField = new JTextField("");
    protected JTextField valueField = new JTextField(strings[6]);
    protected JTextField unitField = new JTextField(strings[1]);
    
    /**
     * Becomes true only through the OK button; showDialog puts it back to false before each
     * showing.
     */
    public boolean confirmed = false;
    
    public ImportDialog(){
    	
    	try{
    	
    		//Setup layout
    		this.getContentPane().setLayout(new BorderLayout());
    		LinearLayoutWidget formLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
    		GridLayoutWidget grid = formLayout.createGridLayoutWidget(3, 0);
    		
    		grid.addSimple(0, new JLabel(strings[7]), this.nameField);
    		grid.addSimple(1, new JLabel(strings[5]), this.valueField);
    		grid.addSimple(1, new JLabel(strings[8]), this.unitField);
    		
    		formLayout.addStretch(10);
    		
    		LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    		buttonLayout.addComponent(this.okButton, 0);
    		buttonLayout.addComponent(this.cancelButton, 0);
    		this.okButton.addActionListener(this);
    		this.cancelButton.addActionListener(this);
    		buttonLayout.addStretch(10);
    		
    		this.getContentPane().add(formLayout, strings[2]);
    		this.getContentPane().add(buttonLayout, strings[4]);
    		
    		// Application modality is what makes setVisible(true) in showDialog wait until the
    		// dialog is disposed or hidden.
    		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing from the title bar only hides the window and leaves confirmed false, so the
            // caller sees it the same as Cancel.
            this.setDefaultCloseOperation(HIDE_ON_CLOSE);
            this.pack();
            // Keeps the packed height but adds 100 pixels to the packed width.
            this.setSize(this.getSize().width + 100, this.getSize().height);
            this.setTitle(strings[3]);
            this.setLocationRelativeTo(null);  
    	
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    protected void validateInput(){
    	
    	try{
    		
    		this.okButton.setEnabled(true);
    		
    		this.unitField.getText();
    		
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    public void showDialog(){
    	
    	try{
    		
    		// Without this reset, an OK from an earlier showing of the same dialog would still
    		// read as confirmed.
    		this.confirmed = false;
    		
    		this.validateInput();
        	this.setVisible(true);
            this.requestFocus();
        	
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    protected boolean canClose(){
    	return true;
    }
    
    public void runImport(){
    	
    	try{
    		
    		// Builds the sequence with a Processing type and adds the Import tool after setting it
    		// to Sequential.
    		EnsembleWorker_Sequence thread = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);
    		Import importTool = new Import();
    		importTool.setType(Import.Type.Sequential);
    		thread.add(importTool);
    		
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
    }
    
    @Override
	public void actionPerformed(ActionEvent e) {
    	
    	try{
    	
	    	// The handler compares the event source by identity, so each of the two listeners
	    	// registered in the constructor matches exactly one branch.
	    	if (e.getSource() == this.okButton){
	    		this.confirmed = true;
	    		// Disposing releases the modal wait in showDialog, and confirmed is already set by
	    		// then.
	    		this.dispose();
	    	}
	    	
	    	if (e.getSource() == this.cancelButton){
	    		 this.dispose();
	    	}
    	
    	}catch (Exception ex){
    		ExceptionMonitor.add(ex);
    	}
    	
	}
	
	private static final String[] strings;
	
	//decodes the dialog texts: two encoded blocks of length-prefixed chunks, each with its own key
	static {
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 6;
		int position = -1;
		int key = 70;
		boolean secondBlock = false;
		while (true) {
			position++;
			// Each pass takes one chunk of chunkLength characters from just after position.
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 29; break;
					case 1: mask = 77; break;
					case 2: mask = 79; break;
					case 3: mask = 103; break;
					case 4: mask = 35; break;
					case 5: mask = 127; break;
					default: mask = 76; break;
				}
				// Each character is XORed with the block key combined with one of seven masks,
				// picked by the character's index modulo 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			// After a chunk, the character at the new position holds the next chunk's length.
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// Ending the first block switches to the second block with its own key and starting
			// chunk length; ending the second block stops the loop.
			if (secondBlock) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = 17;
			position = -1;
			key = 27;
			secondBlock = true;
		}
		strings = decoded;
	}

}
