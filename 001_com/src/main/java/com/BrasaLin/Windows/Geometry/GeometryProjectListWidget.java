package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeometryProjectListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
	protected GenericObjectListener listeners = new GenericObjectListener();

	protected JButton refreshButton;
	protected JButton newButton;
	protected JButton importButton;
	protected TableWidget tableWidget;
	protected Table_Abstract table = new Table_Memory();
	protected TableModelAdapter tableModel;
	protected int nameColumn;
	protected int dateColumn;
	protected int titleColumn;
	protected NewGeometryProjectDialog newProjectDialog;

	public String selectedName = "";
	public String selectedType = "";
	protected ProjectImportDialog importDialog = null;

	private static final String[] strings;

	// Decodes the encoded string table.
	static
	{
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true)
		{
			int key = 18;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true)
				{
					if (chars.length <= index)
					{
						String text = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = ""
										.length();
								chunkLength = '\u001f';
								position = -1;
								break;
						}
						key = 70;
						position++;
						chunk = data.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 94;
							break;
						case 1:
							mask = 30;
							break;
						case 2:
							mask = 13;
							break;
						case 3:
							mask = 22;
							break;
						case 4:
							mask = 3;
							break;
						case 5:
							mask = 104;
							break;
						default:
							mask = 67;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public GeometryProjectListWidget(GenericObjectListener.Listener listener)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		try {
		listeners.addListener(listener);

		// Create buttons.
		LinearLayoutWidget buttonGroup = createVertical(3, null, 0);
		refreshButton = buttonGroup.createButton(strings[10], this, 0);
		newButton = buttonGroup.createButton(strings[9], this, 0);
		importButton = buttonGroup.createButton(strings[2], this, 0);
		buttonGroup.addStretch(11);			

		// Table.
		tableWidget = new TableWidget();
        addComponent(tableWidget, 10);
        table.setName(strings[7]);
        nameColumn = table.column_append(strings[1], DataType.Text);
        dateColumn = table.column_append(strings[4], DataType.Text);
        titleColumn = table.column_append(strings[0], DataType.Text);
        tableModel = new TableModelAdapter(table);
        tableWidget.table().setModel(tableModel);
        tableWidget.table().getColumnModel().getColumn(nameColumn).setMinWidth(130);
        tableWidget.table().getColumnModel().getColumn(dateColumn).setMinWidth(60);
        tableWidget.table().getColumnModel().getColumn(titleColumn).setMinWidth(210);
        tableWidget.table().getSelectionModel().addListSelectionListener(this);
		
        reloadProjects();
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end constructor

	@Override
	public void handleGenericObjectListener(Object broadcaster, Object value)
	{
	} //end handleGenericObjectListener()

	protected void reloadProjects()
	{
		int flag = CancellationCheck.reloadFlag();
		try {
		
		// Empty table.
		table.row_clear(true);

		// Catalog project directories.
		String path = SharedApplicationData.geometryProjectPath();
		ArrayList<String> directories;
		directories = Tools_FileSystem.subdirectories(path, false);

		for (String directory : directories)
		{
			String currentPath = path + "" + directory;
			String controlPath = currentPath + strings[11];
			// A raised flag stops without refreshing the table.
			if (flag != 0) return;
			if (!Tools_FileSystem.exists_file(controlPath)) continue;
			
			// Control file.
			ParameterTree controls = new ParameterTree();
			controls.read(controlPath);
			
			// Add row.
			int row = table.row_increment();
			table.putString(row, nameColumn, directory);
			table.putString(row, titleColumn, controls.string_get(strings[8], strings[3]));
			table.putString(row, dateColumn, controls.string_get(strings[6], strings[5]));
		} //end for

		// Refresh.
		tableModel.fireTableDataChanged();
		
	    } catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end reloadProjects()

	protected void newProject()
	{
		try {
		if (newProjectDialog == null) newProjectDialog = new NewGeometryProjectDialog(null);
		newProjectDialog.showDialog();
		if (!newProjectDialog.accepted) return;

		selectedName = newProjectDialog.projectName;
		selectedType = Pecos.G;

		reloadProjects();
		listeners.broadcast(this, null);
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end newProject()

	protected void importProject()
	{
		try {
		if (importDialog == null) importDialog = new ProjectImportDialog(null);
		importDialog.showDialog();
		if (!importDialog.accepted) return;

		selectedName = importDialog.projectName;
		selectedType = Pecos.F;

		reloadProjects();
		listeners.broadcast(this, null);
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end importProject()
		
	@Override
	public void valueChanged(ListSelectionEvent trigger)
	{
		try {
		if (trigger.getSource() != tableWidget.table().getSelectionModel()) return;

		int row = tableWidget.table().getSelectedRow();
		selectedName = table.getString(row, nameColumn);
		selectedType = table.getString(row, dateColumn);
		listeners.broadcast(this, null);
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end valueChanged()

	@Override
	public void actionPerformed(ActionEvent trigger)
	{
		try {
		if (trigger.getSource() == importButton)
		{
			importProject();
			return;
		}
		
		if (trigger.getSource() == refreshButton)
		{
			reloadProjects();
			return;
		}
		
		if (trigger.getSource() == newButton)
		{
			newProject();
			return;
		}
		} catch (Exception e) { ExceptionMonitor.add(e); } 
	} //end actionPerformed()

} //end class
