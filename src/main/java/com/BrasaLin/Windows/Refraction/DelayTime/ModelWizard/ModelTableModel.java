package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ModelTableModel implements TableModel, IPropertyChangedListener
{
	public static String LoadDataColumn;

	ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
	InteractiveModel model;

	public ModelTableModel(InteractiveModel model)
	{
		this.model = model;
		this.model.addPropertyChangedListener(this);
	}

	@Override
	public int getRowCount()
	{
		return model.getSize();
	}

	@Override
	public int getColumnCount()
	{
		return 7;
	}

	@Override
	public String getColumnName(int columnIndex)
	{
		String value = "";
		if (columnIndex == 0)
		{
			value = columnNames[6];
		}
		else if (columnIndex == 1)
		{
			value = columnNames[1];
		}
		else if (columnIndex == 2)
		{
			value = columnNames[2];
		}
		else if (columnIndex == 3)
		{
			value = columnNames[4];
		}
		else if (columnIndex == 4)
		{
			value = columnNames[5];
		}
		else if (columnIndex == 5)
		{
			value = columnNames[0];
		}
		else if (columnIndex == 6)
		{
			value = LoadDataColumn;
		}

		return value;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		Class<?> c = null;
		if (columnIndex == 0)
		{
			c = String.class;
		}
		else if (columnIndex == 1)
		{
			c = ModelLayerType.class;
		}
		else if (columnIndex == 2)
		{
			c = Boolean.class;
		}
		else if (columnIndex == 3)
		{
			c = Boolean.class;
		}
		else if (columnIndex == 4)
		{
			c = Boolean.class;
		}
		else if (columnIndex == 5)
		{
			c = Boolean.class;
		}
		else if (columnIndex == 6)
		{
			c = ModelLayer.class;
		}

		return c;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		boolean value = false;
		if (columnIndex == 1 || columnIndex == 6)
		{
			value = true;
		}
		else if (columnIndex == 2 || columnIndex == 3)
		{
			ModelLayer item = this.model.getLayer(rowIndex);
			ModelLayerType type = item.getLayerType();

			if (type == ModelLayerType.Refracting)
			{
				value = true;
			}
		}

		return value;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object value = null;

		ModelLayer item = this.model.getElementAt(rowIndex);
		if (columnIndex == 0)
		{
			value = item.getLayerName();
		}
		else if (columnIndex == 1)
		{
			value = item.getLayerType();
		}
		else if (columnIndex == 2)
		{
			ModelLayerType type = item.getLayerType();
			if (type == ModelLayerType.Refracting)
			{
				value = item.getImportElevationData();
			}
			else if (type == ModelLayerType.Base)
			{
				value = false;
			}
			else if (type == ModelLayerType.Free)
			{
				value = true;
			}
			else if (type == ModelLayerType.UpholeSurvey)
			{
				value = true;
			}
		}
		if (columnIndex == 3)
		{
			ModelLayerType type = item.getLayerType();
			if (type == ModelLayerType.Refracting)
			{
				value = item.getImportVelocityData();
			}
			else if (type == ModelLayerType.Base)
			{
				value = true;
			}
			else if (type == ModelLayerType.Free)
			{
				value = true;
			}
			else if (type == ModelLayerType.UpholeSurvey)
			{
				value = true;
			}
		}
		if (columnIndex == 4)
		{
			ModelLayerType type = item.getLayerType();
			if (type == ModelLayerType.Refracting)
			{
				value = true;
			}
			else
			{
				value = false;
			}
		}
		else if (columnIndex == 5)
		{
			value = item.getIsFilled();
		}
		else if (columnIndex == 6)
		{
			value = item;
		}

		return value;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		ModelLayer item = null;
		item = this.model.getElementAt(rowIndex);
		if (columnIndex == 0)
		{
		}
		else if (columnIndex == 1)
		{
			ModelLayerType type = (ModelLayerType)value;
			if (rowIndex > 0)
			{
				if (type == ModelLayerType.UpholeSurvey)
				{
					return;
				}
			}

			item.setLayerType((ModelLayerType)value);
		}
		if (columnIndex == 2)
		{
			ModelLayerType type = item.getLayerType();

			if (type == ModelLayerType.Refracting)
			{
				boolean previousIsRefracting = false;
				int index = item.getLayerIndex();
				index--;

				if (index >= 0)
				{
					InteractiveModel model = item.getModel();
					ModelLayer previousLayer = model.getLayer(index);
					ModelLayerType previousType = previousLayer.getLayerType();

					if (previousType == ModelLayerType.Refracting)
					{
						previousIsRefracting = true;
					}
				}

				Boolean importElevation = (Boolean)value;
				if (previousIsRefracting == true)
				{
					if (importElevation == false)
					{
						item.setImportElevationData((Boolean)value);
					}
				}
				else
				{
					item.setImportElevationData((Boolean)value);
				}
			}
		}
		if (columnIndex == 3)
		{
			ModelLayerType type = item.getLayerType();

			if (type == ModelLayerType.Refracting)
			{
				boolean previousIsRefracting = false;
				int index = item.getLayerIndex();
				index--;

				if (index >= 0)
				{
					InteractiveModel model = item.getModel();
					ModelLayer previousLayer = model.getLayer(index);
					ModelLayerType previousType = previousLayer.getLayerType();

					if (previousType == ModelLayerType.Refracting)
					{
						previousIsRefracting = true;
					}
				}

				Boolean importVelocity = (Boolean)value;
				if (previousIsRefracting == true)
				{
					if (importVelocity == true)
					{
						item.setImportVelocityData((Boolean)value);
					}
				}
				else
				{
					item.setImportVelocityData((Boolean)value);
				}
			}
		}
		if (columnIndex == 4)
		{
			ModelLayerType type = item.getLayerType();

			if (type == ModelLayerType.Refracting)
			{
			}
		}
		else if (columnIndex == 5)
		{
			Boolean flag = (Boolean)value;
		}
	}

	@Override
	public void addTableModelListener(TableModelListener l)
	{
		listeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l)
	{
		listeners.remove(l);
	}

	@Override
	public void handlePropertyChanged(Object sender, String key)
	{
		try
		{
			if (sender == this.model)
			{
				TableModelEvent args = null;
				args = new TableModelEvent(this);
				for (int i = 0; i < this.listeners.size(); i++)
				{
					TableModelListener listener = this.listeners.get(i);
					listener.tableChanged(args);
				}

				args = null;
				args = new TableModelEvent(this, model.getSize());

				for (int i = 0; i < this.listeners.size(); i++)
				{
					TableModelListener listener = this.listeners.get(i);
					listener.tableChanged(args);
				}

				args = null;
				args = new TableModelEvent(this, model.getSize() - 1, model.getSize(), -1, TableModelEvent.INSERT);

				for (int i = 0; i < this.listeners.size(); i++)
				{
					TableModelListener listener = this.listeners.get(i);
					listener.tableChanged(args);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] columnNames;

	static
	{
		String[] decoded = new String[7];
		int count = 0;
		String source = "";
		int length = source.length();
		char chunk = '\u0006';
		int position = -1;
		int key = 41;
		boolean secondPart = false;

		// XOR-decodes length-prefixed chunks, first from one source and then from a second one
		while (length > 0)
		{
			position++;
			char[] chars = source.substring(position, position + chunk).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
						mask = 119;
						break;
					case 1:
						mask = 41;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 111;
						break;
					case 5:
						mask = 43;
						break;
					default:
						mask = 72;
						break;
				}
				chars[j] = (char)(chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			position += chunk;
			if (position < length)
			{
				chunk = source.charAt(position);
				continue;
			}

			if (secondPart)
			{
				break;
			}

			source = "";
			length = source.length();
			chunk = '\u0007';
			position = -1;
			key = 110;
			secondPart = true;
		}

		columnNames = decoded;
		LoadDataColumn = columnNames[3];
	}
}
