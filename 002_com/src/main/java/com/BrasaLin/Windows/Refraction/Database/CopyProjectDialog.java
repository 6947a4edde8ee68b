/*
 * Modal dialog that shows the session's current project name and the subdirectories of its
 * projects directory, so the user can open another project or copy the current one under a new
 * name. The constructor builds the layout, fills the list through loadSubdirectories and shows
 * itself. actionPerformed then routes each button click to opening a project, copying it or
 * closing. Every displayed string is read from the texts array, which the static initializer
 * fills. Exceptions are passed to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.JDBC.TableCopier;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class CopyProjectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected RefractionSession project;
	protected JButton cancelButton;
	protected JList directoryList;
	protected JLabel currentNameLabel;
	protected JButton saveButton;
	protected JButton selectButton;
	/**
	 * Holds the names shown in directoryList in the same order, so a selected list index maps
	 * directly to an entry here.
	 */
	protected ArrayList<String> subdirectories;
	
	/**
	 * Because the dialog is application-modal and setVisible(true) comes last, the constructor
	 * does not return until the dialog closes; a failure partway through leaves a partly built
	 * dialog.
	 */
	public CopyProjectDialog() {
		cancelButton = new JButton(texts[7]);
		directoryList = new JList();
		currentNameLabel = new JLabel();
		
		try {
			project = RefractionSession.getInstance();
			
			setLayout(new BorderLayout());
			
		    //------------------Making Inner Panel--------------------------//
			LinearLayoutWidget innerPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			
			String currentProject = texts[12];
			JLabel label = new JLabel(currentProject);
			innerPanel.addComponent(label,0);
			project = RefractionSession.getInstance();
			
			currentNameLabel.setText(texts[2] + project.getProjectName());
			currentNameLabel.setForeground(Color.BLUE);
			Tools_FontChanger.changeSizeOfFont(currentNameLabel, 1);
			currentNameLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			innerPanel.addComponent(currentNameLabel,0);
			
			JScrollPane scrollpane = new JScrollPane(directoryList);
			innerPanel.addComponent(scrollpane, 10);
			
			saveButton = innerPanel.createButton(texts[13], this, 0);
			selectButton = innerPanel.createButton(texts[9], this, 0);
			// Must run after directoryList and project are set, since it reads both.
			loadSubdirectories();
		    
			//--------------------Making outer panel--------------------------//
			LinearLayoutWidget outerPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			
			//Buttons
			outerPanel.addStretch(10);
			outerPanel.addComponent(cancelButton,0);
			outerPanel.addStretch(10);
			cancelButton.addActionListener(this);
			
			
		    //-----------------Make Dialog Box-------------------------------//
			getContentPane().add(innerPanel, texts[1]);
			getContentPane().add(outerPanel, texts[11]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Called after all components are added, so the computed size covers them.
			pack();
		
			setTitle(texts[3]);
			setLocationRelativeTo(null);
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void loadSubdirectories() {
		try {
			String directory = project.getProjectsDirectory();
			subdirectories = Tools_FileSystem.subdirectories(directory,false);
			// If listing fails, subdirectories and the list keep their previous contents, which is
			// null on the first call.
			directoryList.setListData(subdirectories.toArray());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleGenericObjectListener(Object item, Object source) {
		
	}
	
	protected void copyProject() {
		try {
			JOptionPane.showMessageDialog(null,  texts[4], "", JOptionPane.INFORMATION_MESSAGE);

			String newName = JOptionPane.showInputDialog(null, texts[16],  texts[8], JOptionPane.PLAIN_MESSAGE);
			// Cancel yields null and an empty entry is rejected too, so nothing is created in
			// either case.
			if(newName == null) return;
			if(newName.length() < 1)return;
		
			String projectPath = project.getProjectsDirectory();
			String newProjectPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, newName);
			// A null path aborts with an error message before any data is written.
			if(newProjectPath == null) {
				JOptionPane.showMessageDialog(null, texts[14], texts[15], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Captured before openProject below, because the session's path and name change to the
			// copy's there.
			String oldProjectPath = project.getProjectPath();
			String oldProjectShortName = project.getProjectName();
		
			// Saves first, so the tables and files copied below reflect the latest state.
			project.saveProject();
			
			// The new database lives under the new project path plus a suffix from texts; each
			// table is created before its rows are inserted.
			DatabaseAccess fileSystem = TableCopier.createDefaultAccessor(false, "" + newProjectPath + texts[17]);
			fileSystem.createTable(project.shotTable());
			fileSystem.insertRows(project.shotTable(),0);
			fileSystem.createTable(project.receiverTable());
			fileSystem.insertRows(project.receiverTable(),0);
			// The accessor reference is dropped and a collection requested before the directory
			// copy starts.
			fileSystem = null;
			
			System.gc();
			Tools_FileSystem.copySubdirectory(oldProjectPath,newProjectPath,texts[5]);
			
			project.openProject(newName);
			
			History history = RefractionSession.getHistoryProvider().getHistory();
			history.addWithTime(texts[0]);
			history.add(texts[10] + oldProjectShortName);
			history.add(texts[6] + newName);
			history.save();
			
			dispose();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void actionPerformed(ActionEvent evt) {
		try {
			if(evt.getSource() == selectButton) {
				int index = directoryList.getSelectedIndex();
				// With no selection the index is -1, so nothing happens.
				if(index < 0)return;
				String text = subdirectories.get(index);
				// Picking the project already open, compared ignoring case, does nothing and
				// leaves the dialog open.
				if(text.equalsIgnoreCase(project.getProjectName()))return;
				project.openProject(text);
				dispose();
			} else if(evt.getSource() == saveButton) {
				copyProject();			
			} else if(evt.getSource() == cancelButton) {
				dispose();
			}
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Filled once by the static initializer; every index used in the class must be below its 18
	 * entries.
	 */
	private static final String[] texts;
	
	// Decodes the dialog's texts from the encoded data chunks.
	static {
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '0';
		int pos = -1;
		retrieveTexts:
		while (true) {
			int key = 100;
			pos++;
			// Each chunk's length is taken from the character just before it, and pos then skips
			// past that character.
			String chunk = data.substring(pos, pos + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (index < chars.length) {
					int mask;
					switch (index % 7) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 52;
						break;
					case 2:
						mask = 22;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 79;
						break;
					case 5:
						mask = 96;
						break;
					default:
						mask = 116;
						break;
					}
					// The mask cycles through seven values by index % 7, so index 7 reuses the
					// mask of index 0; for example index 9 uses mask 22 and, with key 100, XORs by
					// 114.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
				String result = new String(chars).intern();
				// Pass -1 handles the first data block with key 100; when that block ends, the key
				// becomes 105 and pass becomes 0 for the second block, whose end assigns texts and
				// leaves the loop.
				switch (pass) {
				case 0:
					decoded[count++] = result;
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						break;
					}
					texts = decoded;
					break retrieveTexts;
				default:
					decoded[count++] = result;
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						continue retrieveTexts;
					}
					// Resets position and length so the second data block is read from its start.
					data = "";
					dataLength = "".length();
					chunkLength = '9';
					pos = -1;
					break;
				}
				key = 105;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				pass = 0;
			}
		}
	}
}
