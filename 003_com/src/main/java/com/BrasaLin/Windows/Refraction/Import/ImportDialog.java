/*
 * Shows a modal dialog that collects a project path, a name, an option value and a list of files,
 * and packages them as parameters for a TraceImporter when OK is pressed with valid input. Because
 * the dialog is application-modal, the constructor and showDialog do not return until the dialog
 * is disposed, so the caller then reads importAction. It is null after Cancel and filled after a
 * valid OK. Every visible label and parameter key comes from a static string table that is built
 * once in the static initializer and read through ws.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.TraceImporter;
import com.BrasaLin.Windows.Refraction.ProjectPathWidget;
import com.BrasaLin.Windows.Shared.FileListWidget;
import com.BrasaLin.Windows.Shared.LabelWidget;
import com.BrasaLin.Windows.Shared.OptionWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ImportDialog extends JDialog   implements ActionListener, GenericObjectListener.Listener {

	protected JButton okButton;
	protected JButton cancelButton;
	protected ProjectPathWidget pathWidget;
	protected FileListWidget itemList;
	protected LabelWidget nameField;
	protected OptionWidget optionField;
	
	/**
	 * Stays null until OK succeeds. Cancel resets it to null, so callers treat null as no import
	 * requested.
	 */
	public TraceImporter importAction = null;
	
	public ImportDialog() {
		
		okButton=new JButton(ws(0));
		cancelButton=new JButton(ws(8));
		pathWidget=new ProjectPathWidget(3,ProjectPathWidget.SourceMode.Statics);
		itemList=new FileListWidget(ws(3));
		nameField=new LabelWidget(3,ws(1));
		optionField=new OptionWidget(3);
		
		try {

			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget mainPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			mainPanel.addComponent(pathWidget,0);
			LinearLayoutWidget itemPanel=mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
			itemPanel.addComponent(nameField,10);
			itemPanel.addComponent(optionField,10);
			mainPanel.addComponent(itemList,10);
			
			LinearLayoutWidget buttonPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			buttonPanel.addComponent(okButton,0);
			buttonPanel.addComponent(cancelButton,0);
			
			// Listeners must be attached before setVisible, because the modal setVisible call
			// blocks this constructor until dispose.
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			buttonPanel.addStretch(10);			
			
			getContentPane().add(mainPanel,ws(9));
			getContentPane().add(buttonPanel,ws(4));
			
			// Modality is set before setVisible so that the call blocks, which lets callers
			// inspect importAction as soon as construction returns.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);			
			setSize(650,700);
			setTitle(ws(6));
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
			// The result is discarded here.
			hasValidInput();
			
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	public void showDialog() {
		try {
			// Blocks again until the next dispose, since the dialog is modal.
			setVisible(true);
			requestFocus();
			hasValidInput();
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}

	/**
	 * Needs a valid project path and at least one listed file. An empty file list gives false. Any
	 * exception is logged and also reported as false.
	 */
	protected boolean hasValidInput() {
		
		try {
		   
			if (!pathWidget.isPathValid()) {
				return false;
			}
			if (itemList.getFiles().size() < 1) {
				return false;
			}
			return true;		
			
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
		
		return false;
	}
	
	public void handleGenericObjectListener(Object source,Object data) {
		
	}
	
	public String getProjectPath() {
		return pathWidget.getProjectPath();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
					
			if (e.getSource() == okButton) {
				
				// Invalid input returns without dispose, so the dialog stays open for correction.
				if (!hasValidInput()) {
					return;
				}
				
				importAction = new TraceImporter();
				
				// Each parameter is stored under a key from the string table. The first value
				// comes from shared application data, and the rest come from the widgets' current
				// values.
				importAction.parameters.string_put(ws(5), SharedApplicationData.staticsProjectPath());
				
				importAction.parameters.string_put(ws(10), pathWidget.getProjectPath());
				importAction.parameters.string_put(ws(2), nameField.getValue());
				importAction.parameters.string_put(ws(11), optionField.getValue());
				importAction.parameters.stringList_put(ws(7), itemList.getFiles());
			
				dispose();
			}
			
		
			if (e.getSource() == cancelButton) {
				importAction = null;
				dispose();
			}
			
		} catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}
	
	
	/**
	 * Set to true by the static initializer before the string table is built.
	 */
	private static boolean initialized;
	public static void setInitialized(boolean tf) { initialized = tf; }
	public static boolean isInitialized() {	return initialized; }
	public static boolean isUninitialized() {	return !isInitialized(); }
	
	private static final int[] MASK = {117, 82, 92, 88, 6, 61, 80};
	private static final String[] strings;
	static {
		setInitialized(true);
		strings = decodeStrings();
	}

	// Each encoded blob holds length-prefixed chunks; every chunk is XOR-decoded with the blob key and a 7-byte mask.
	private static String[] decodeStrings() {
		// Twelve slots, filled in order across both blobs. ws uses indices 0 to 11 in this class.
		String[] decoded = new String[12];
		int count = 0;
		String[] blobs = {"", ""};
		int[] firstLengths = {13, 11};
		int[] keys = {117, 101};
		for (int part = 0; part < blobs.length; part++) {
			String data = blobs[part];
			int length = data.length();
			int chunkLength = firstLengths[part];
			int pos = 0;
			while (true) {
				char[] da = data.substring(pos, pos + chunkLength).toCharArray();
				for (int z = 0; z < da.length; z++) {
					da[z] = (char) (da[z] ^ (keys[part] ^ MASK[z % 7]));
				}
				decoded[count++] = new String(da).intern();
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				// After the first chunk, each chunk's length is read from the single char that
				// precedes it, and pos then skips that length char.
				chunkLength = data.charAt(pos);
				pos++;
			}
		}
		return decoded;
	}
	/**
	 * Returns a table entry by index, with no bounds check beyond the array's own.
	 */
	private static String ws(int index) {return strings[index];}

}
