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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeometryListWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
	protected GenericObjectListener events = new GenericObjectListener();

	protected JButton refreshButton, newButton, importButton;
	protected RefractionChartPanel listWidget;

	protected Table_Abstract projectTable = new Table_Memory();
	protected TableModelAdapter tableModel;
	protected int nameColumn, infoColumn, descriptionColumn;
	protected NewGeometryDialog newDialog;
	public String selectedName = "", selectedInfo = "";
	protected GeometryDialog importDialog = null;

	public GeometryListWidget(GenericObjectListener.Listener listener)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		try
		{
			events.addListener(listener);

			LinearLayoutWidget buttonPanel = createVertical(3, null, 0);
			refreshButton = buttonPanel.createButton(strings[9], this, 0);
			newButton = buttonPanel.createButton(strings[7], this, 0);
			importButton = buttonPanel.createButton(strings[3], this, 0);
			buttonPanel.addStretch(11);

			listWidget = new RefractionChartPanel();
			addComponent(listWidget, 10);

			projectTable.setName(strings[5]);
			nameColumn = projectTable.column_append(strings[6], DataType.Text);
			infoColumn = projectTable.column_append(strings[8], DataType.Text);
			descriptionColumn = projectTable.column_append(strings[0], DataType.Text);

			tableModel = new TableModelAdapter(projectTable);
			listWidget.getTable().setModel(tableModel);
			listWidget.getTable().getColumnModel().getColumn(nameColumn).setMinWidth(130);
			listWidget.getTable().getColumnModel().getColumn(infoColumn).setMinWidth(60);
			listWidget.getTable().getColumnModel().getColumn(descriptionColumn).setMinWidth(210);
			listWidget.getTable().getSelectionModel().addListSelectionListener(this);

			refreshList();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object args)
	{

	}

	protected void refreshList()
	{
	   RefractionProject[] pecosProcessDialogHooks = FieldDefinitionWidget.getCallbackHooks();
	   
		try
		{
			projectTable.row_clear(true);
			String pecosProjectPath = SharedApplicationData.geometryProjectPath();
			java.util.ArrayList<String> projectDirectories = Tools_FileSystem.subdirectories(pecosProjectPath, false);

			for (String projectDirectory : projectDirectories)
			{
				String projectPath = pecosProjectPath + "" + projectDirectory;
				String projectParameterFile = projectPath + "" + strings[2];

				try
				{
					if (pecosProcessDialogHooks == null)
						return;

					if (Tools_FileSystem.exists_file(projectParameterFile))
					{
						ParameterTree projectParameters = new ParameterTree();		
						projectParameters.read(projectParameterFile);

						int row = projectTable.row_increment();
						projectTable.putString(row, nameColumn, projectDirectory);
						projectTable.putString(row, descriptionColumn, projectParameters.string_get(strings[1], strings[11]));
						projectTable.putString(row, infoColumn, projectParameters.string_get(strings[10], strings[4]));
					}
				}
				catch(Exception error)
				{
					throw logException(error);
				}

				if(pecosProcessDialogHooks == null)
					break;
			}
			tableModel.fireTableDataChanged();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void newGeometry()
	{
		try
		{
			try
			{
				if (newDialog == null)
					newDialog = new NewGeometryDialog(null);
			}
			catch(Exception error)
			{
				throw logException(error);
			}

			newDialog.showDialog();

			if (newDialog.accepted)
			{
				selectedName = newDialog.projectName;
				selectedInfo = Pecos.F;

				refreshList();
				events.broadcast(this, null);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	protected void importGeometry()
	{
		try
		{
			try
			{
				if (importDialog == null)
					importDialog = new GeometryDialog(null);
			}
			catch(Exception error)
			{
				throw logException(error);
			}

			importDialog.showDialog();

			if (importDialog.accepted)
			{
				selectedName = importDialog.selectedEnsemble;
				selectedInfo = Pecos.E;

				refreshList();
				events.broadcast(this, null);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		try
		{
			if (event.getSource() == listWidget.getTable().getSelectionModel())
			{
				int selectedIndex = listWidget.getTable().getSelectedRow();
				selectedName = projectTable.getString(selectedIndex, nameColumn);
				selectedInfo = projectTable.getString(selectedIndex, infoColumn);

				events.broadcast(this, null);
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == importButton)
				importGeometry();
			else if (event.getSource() == refreshButton)
				refreshList();
			else if (event.getSource() == newButton)
				newGeometry();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
   
   private static final String[] strings;

   // Decodes the string table used by this widget.
   static
   {
	   String[] decoded = new String[12];
	   int count = 0;
	   String encoded = "";
	   int encodedLength = "".length();
	   char chunkLength = '\u0004';
	   int position = -1;
	   outer: while (true)
	   {
		   int seed = 107;
		   position++;
		   String chunk = encoded.substring(position, position + chunkLength);
		   int stage = -1;
		   while (true)
		   {
			   char[] chars = chunk.toCharArray();
			   int charCount = chars.length;
			   int index = 0;
			   while (true)
			   {
				   if (charCount <= index)
				   {
					   String value = new String(chars).intern();
					   switch (stage)
					   {
						   case 0:
							   decoded[count++] = value;
							   if ((position += chunkLength) < encodedLength)
							   {
								   chunkLength = encoded.charAt(position);
								   break;
							   }
							   strings = decoded;
							   break outer;
						   default:
							   decoded[count++] = value;
							   if ((position += chunkLength) < encodedLength)
							   {
								   chunkLength = encoded.charAt(position);
								   continue outer;
							   }
							   encoded = "";
							   encodedLength = "".length();
							   chunkLength = '\u0006';
							   position = -1;
							   break;
					   }
					   seed = 84;
					   position++;
					   chunk = encoded.substring(position, position + chunkLength);
					   stage = 0;
					   break;
				   }
				   int mask;
				   switch (index % 7)
				   {
					   case 0:
						   mask = 96;
						   break;
					   case 1:
						   mask = 30;
						   break;
					   case 2:
						   mask = 110;
						   break;
					   case 3:
						   mask = 82;
						   break;
					   case 4:
						   mask = 118;
						   break;
					   case 5:
						   mask = 71;
						   break;
					   default:
						   mask = 89;
						   break;
				   }
				   chars[index] = (char) (chars[index] ^ (seed ^ mask));
				   index++;
			   }
		   }
	   }
   }

   private static Exception logException(Exception error) { return error; }

}
