package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcAdapterFactory;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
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

public class ProjectCopyDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected RefractionProject project;
	
	protected JButton cancelButton = new JButton(STRINGS[2]);
	
	protected JList directoryList = new JList();
	protected JLabel currentLabel = new JLabel();	
	protected JButton saveButton,openButton;
	
	protected ArrayList<String> subdirectories;

	private static final String[] STRINGS;

	// Decodes the dialog's text table
	static
	{
		String[] decoded = new String[18];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0006';
		int position = -1;
		nextChunk: while (true)
		{
			int key = 21;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int chunkKey = key;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String text = new String(chars).intern();
						switch (currentPass)
						{
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								STRINGS = decoded;
								break nextChunk;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue nextChunk;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\u0015';
								position = -1;
								break;
						}
						key = 120;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 73;
							break;
						case 1:
							mask = 31;
							break;
						case 2:
							mask = 89;
							break;
						case 3:
							mask = 82;
							break;
						case 4:
							mask = 61;
							break;
						case 5:
							mask = 107;
							break;
						default:
							mask = 20;
							break;
					}
					chars[index] = (char) (current ^ (chunkKey ^ mask));
					index++;
				}
			}
		}
	}
	
	public ProjectCopyDialog()
	{
		try
		{
			project = RefractionProject.getInstance();

			getContentPane().setLayout(new BorderLayout());			
			
			LinearLayoutWidget listPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null); 
			
			JLabel title = new JLabel(STRINGS[11]);
			listPanel.addComponent(title,0);
			
			project = RefractionProject.getInstance();
			currentLabel.setText(STRINGS[12]+project.getProjectName());
			currentLabel.setForeground(Color.BLUE);
			Tools_FontChanger.changeSizeOfFont(currentLabel,1);
			currentLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			listPanel.addComponent(currentLabel,0);			

			listPanel.addComponent(new JScrollPane(directoryList),10);
						
			saveButton = listPanel.createButton(STRINGS[1],this,0);
			openButton = listPanel.createButton(STRINGS[16],this,0);
			
			refreshList();			
			
			LinearLayoutWidget buttonsAndStatusPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			
			buttonsAndStatusPanel.addStretch(10);
			buttonsAndStatusPanel.addComponent(cancelButton,0);			
			buttonsAndStatusPanel.addStretch(10);
			cancelButton.addActionListener(this);
			
			getContentPane().add(listPanel,STRINGS[15]);
			getContentPane().add(buttonsAndStatusPanel, STRINGS[6]);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			
			pack();
			this.setTitle(STRINGS[14]);

			setLocationRelativeTo(null);		
			setVisible(true);

			requestFocus();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	protected void refreshList()
	{
		String directoryPath;
		
		try
		{
			directoryPath = project.getProjectsDirectory();
					
			subdirectories = Tools_FileSystem.subdirectories(directoryPath,false);
			directoryList.setListData(subdirectories.toArray());
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override public void handleGenericObjectListener(Object source, Object data)
	{
	}

	protected void copyProject()
	{
		try
		{
			JOptionPane.showMessageDialog(null,STRINGS[5],"",JOptionPane.INFORMATION_MESSAGE);

			String response = JOptionPane.showInputDialog(null, STRINGS[17],
				STRINGS[3], JOptionPane.PLAIN_MESSAGE);
			
			if (response == null)
				return;
			
			if (response.length() < 1)
				return;
	
			String projectDirectory = project.getProjectsDirectory();
	
			String newProjectName = response;
			String newProjectPath = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory,newProjectName);
			
			if (newProjectPath == null)
			{
				JOptionPane.showMessageDialog(null, STRINGS[8], STRINGS[0], JOptionPane.ERROR_MESSAGE);
				return;
			}

			String oldProjectPath = project.getProjectPath();
			String oldProjectName = project.getProjectName();

			project.closeDatabase();

			String historyDatabasePath = newProjectPath + "" + STRINGS[7];
 
			// Force creation of the tables in the new project's database

			DatabaseConnection connection = JdbcAdapterFactory.createConnection(false,historyDatabasePath);
			connection.createTable(project.shotTable());
			connection.initializeTable(project.shotTable(),0);
			connection.createTable(project.receiverTable());
			connection.initializeTable(project.receiverTable(),0);			
			
			connection = null;
			
			System.gc();
			
			Tools_FileSystem.copySubdirectory(oldProjectPath,newProjectPath,STRINGS[13]);

			project.openProject(newProjectName);

			History projectHistory = RefractionProject.getHistoryProvider().getHistory();
			
			projectHistory.addWithTime(STRINGS[10]);
			projectHistory.add(STRINGS[4]+oldProjectName);
			projectHistory.add(STRINGS[9]+newProjectName);
			projectHistory.save();
			
			dispose();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == openButton)
			{
				int selectedIndex = directoryList.getSelectedIndex();
				if (selectedIndex < 0)
					return;
				String name = subdirectories.get(selectedIndex);
												
				if (name.equalsIgnoreCase(project.getProjectName()))
					return;
				
				project.openProject(name);
				
				dispose();
				return;
			}			
			if (e.getSource() == saveButton)
			{
				copyProject();
				return;
			}
			else if (e.getSource() != cancelButton)
				return;

			dispose();
		}
		catch(Exception x) { ExceptionMonitor.add(x); }
	}
}
