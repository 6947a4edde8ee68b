package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.RefractionProject;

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
	protected RefractionProject project;
	protected JButton copyButton = new JButton(strings[4]);
	protected javax.swing.JList directoryList = new javax.swing.JList();
	protected JLabel currentNameLabel = new JLabel();
	protected JButton saveButton, selectButton;
	protected ArrayList<String> subdirectories;
	
	public CopyProjectDialog()
		{
		try
			{
			project = RefractionProject.getInstance();

          // this is a modal dialog
          
          getContentPane().setLayout(new BorderLayout());
          LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
          JLabel titleLabel = new JLabel(strings[0]);
          layout.addComponent(titleLabel, 0);
          
          // add current name
				
				project = RefractionProject.getInstance();
				currentNameLabel.setText(strings[10]+project.getName());
				currentNameLabel.setForeground(Color.BLUE);
				Tools_FontChanger.changeSizeOfFont(currentNameLabel, 1);
				currentNameLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(currentNameLabel, 0);
          
          // layout
          
          layout.addComponent(new JScrollPane(directoryList), 10);
          saveButton = layout.createButton(strings[17], this, 0);
			selectButton = layout.createButton(strings[9], this, 0);
			loadSubdirectories();
						
          LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
          buttonRow.addStretch(10);
          buttonRow.addComponent(copyButton, 0);
          buttonRow.addStretch(10);
          
          // add action listeners
          
          copyButton.addActionListener(this);
          
          // finish

			getContentPane().add(layout, strings[15]);
          getContentPane().add(buttonRow, strings[16]);
          setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
          pack();
          setTitle(strings[2]);
          setLocationRelativeTo(null);
          setVisible(true);
          requestFocus();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}		
		}

	protected void loadSubdirectories() 
		{
		try 
			{
			String path = project.getParentDirectory();
			subdirectories = Tools_FileSystem.subdirectories(path, false);
			directoryList.setListData(subdirectories.toArray());
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}
		}
	
	@Override 
	public void handleGenericObjectListener(Object source, Object message)
		{
		}

   protected void saveAsCopy()
      {
      try
         {
			JOptionPane.showMessageDialog(null, strings[1], "", 1);

			// get name
			String name = JOptionPane.showInputDialog(null, strings[8], strings[6], -1);
			if (name == null) return;
			if (name.length() < 1) return;
						
			// check that directory exists, if not - create it
			String projectPath = project.getParentDirectory();
			String targetPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, name);
			if (targetPath == null)
				{
				JOptionPane.showMessageDialog(null, strings[14], strings[12], 0);
				return;
				}
			
			//close down projects
			String source = project.getDirectory();
			String currentName = project.getName();
			project.close();
			
			// open database ourselves
			String databasePath = targetPath + "" + strings[11];
			DatabaseConnection connector = DatabaseTransfer.defaultConnector(false, databasePath);
			connector.createTable(project.shotTable());
			connector.writeTable(project.shotTable(), 0);
			connector.createTable(project.receiverTable());
			connector.writeTable(project.receiverTable(), 0);
			connector = null;
			System.gc();
			
			// copy
			Tools_FileSystem.copySubdirectory(source, targetPath, strings[5]);
			
			// open the new copy
			project.open(name);
			
			History projectHistory = RefractionProject.getCurrent().getHistory();
			
			// add new record data
			projectHistory.addWithTime(strings[7]);
			projectHistory.add(strings[3]+currentName);
			projectHistory.add(strings[13]+name);
			projectHistory.save();
			
			// close
			dispose();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}		
		}
	
	@Override 
	public void actionPerformed(ActionEvent event)
		{
		try
			{
			if (event.getSource() == selectButton)
				{ 
				int index = directoryList.getSelectedIndex();						
				if (index < 0) return;
				String selection = subdirectories.get(index);
				if (selection.equalsIgnoreCase(project.getName()) == true) return;
				project.open(selection);
				dispose();
				return;
				}
			
			if (event.getSource() == saveButton)
				{
				saveAsCopy();
				return;
				}

			if (event.getSource() != copyButton) return;
			dispose();
			}
		catch (Exception ex)
			{
			ExceptionMonitor.add(ex);
			}		
		}
	

private static final String[] strings;
static
	{
	String[] tempStrings = new String[18];
	int count = 0;
	String blob = "";
	int blobLength = "".length();
	char partLength = '7';
	int position = -1;
	outer:
	while (true)
		{
		int key = 61;
		position++;
		String part = blob.substring(position, position + partLength);
		int mode = -1;
		while (true)
			{
			char[] workChars = part.toCharArray();
			for (int index = 0; index < workChars.length; index++)
				{
				int mask;
				switch (index % 7)
					{
					case 0: mask = 112; break;
					case 1: mask = 29; break;
					case 2: mask = 50; break;
					case 3: mask = 84; break;
					case 4: mask = 91; break;
					case 5: mask = 28; break;
					default: mask = 58; break;
					}
				workChars[index] = (char) (workChars[index] ^ (key ^ mask));
				}
			String decoded = new String(workChars).intern();
			switch (mode)
				{
				case 0:
					tempStrings[count++] = decoded;
					if ((position += partLength) < blobLength)
						{
						partLength = blob.charAt(position);
						break;
						}
					break outer;
				default:
					tempStrings[count++] = decoded;
					if ((position += partLength) < blobLength)
						{
						partLength = blob.charAt(position);
						continue outer;
						}
					// switch to the second block, decoded with another key
					blob = "";
					blobLength = "".length();
					partLength = '\u0005';
					position = -1;
					break;
				}
			key = 116;
			position++;
			part = blob.substring(position, position + partLength);
			mode = 0;
			}
		}
	strings = tempStrings;
	}
	}
