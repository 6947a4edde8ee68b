package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

public class DelayTableReader
{
	DelayModel model;
	Table_Abstract baseTable;
	Table_Abstract refractionTable;
	String columnKey;
	int refractionTimeIndex;
	int baseTimeIndex;
	int refractionIndex;
	int baseIndex;

	public DelayTableReader(DelayModel model)
	{
		try
		{
			this.refractionTimeIndex = -1;
			this.baseTimeIndex = -1;
			this.refractionIndex = -1;
			this.baseIndex = -1;

			this.model = model;
			this.baseTable = model.getBaseTable();
			this.refractionTable = model.getRefractionTable();

			this.columnKey = strings[3];

			if (this.refractionTable != null && this.baseTable != null)
			{
				if (this.refractionTable.column_exists(columnKey))
				{
					this.refractionTimeIndex = this.refractionTable.column_indexOfColumn(columnKey);
				}

				if (this.baseTable.column_exists(columnKey))
				{
					this.baseTimeIndex = this.baseTable.column_indexOfColumn(columnKey);
				}

				if (this.refractionTable.column_exists(strings[6]))
				{
					this.refractionIndex = this.refractionTable.column_indexOfColumn(strings[11]);
				}

				if (this.baseTable.column_exists(strings[4]))
				{
					this.baseIndex = this.baseTable.column_indexOfColumn(strings[9]);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String toString()
	{
		String value = strings[5];
		boolean monitor = DelayModel.getTitle() != null;
		try
		{
			RowSelection selection = this.model.getSelection();
			boolean checkBase = true;
			if (selection.valid)
			{
				int count = this.model.getRefractionCount();
				if (selection.index >= 0 && selection.index < count)
				{
					double time = this.getRefractionTime(selection.index);
					int index = this.getRefractionIndex(selection.index);

					String timeString = String.format(strings[2], time);
					String indexString = Integer.toString(index);

					value = strings[12] + timeString + strings[0] + indexString;
					checkBase = false;
				}
				else if (monitor)
				{
					checkBase = false;
				}
			}

			if (checkBase)
			{
				int count = this.model.getBaseCount();
				if (selection.index >= 0 && selection.index < count)
				{
					double time = this.getBaseTime(selection.index);
					int index = this.getBaseIndex(selection.index);

					String timeString = String.format(strings[8], time);
					String indexString = Integer.toString(index);

					value = strings[1] + timeString + strings[7] + indexString;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			value = strings[10];
		}

		return value;
	}

	public int getRefractionIndex(int rowIndex) throws Exception
	{
		int index = 0;
		if (this.refractionTimeIndex >= 0)
		{
			index = this.refractionTable.getInt(rowIndex, this.refractionIndex);
		}

		return index;
	}

	public double getRefractionTime(int rowIndex) throws Exception
	{
		double time = 0;
		if (this.refractionTimeIndex >= 0)
		{
			time = this.refractionTable.getDouble(rowIndex, this.refractionTimeIndex);
		}

		return time;
	}

	public int getBaseIndex(int rowIndex) throws Exception
	{
		int index = 0;
		if (this.refractionTimeIndex >= 0)
		{
			index = this.baseTable.getInt(rowIndex, this.baseIndex);
		}

		return index;
	}

	public double getBaseTime(int rowIndex) throws Exception
	{
		double time = 0;
		if (this.baseTimeIndex >= 0)
		{
			time = this.baseTable.getDouble(rowIndex, this.baseTimeIndex);
		}

		return time;
	}

	private static final String[] strings;

	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String source = "";
		int length = source.length();
		char chunk = '\u0004';
		int position = -1;
		int key = 98;
		boolean secondPart = false;

		// XOR-decodes length-prefixed chunks, first from one source and then from a second one
		while (true)
		{
			position++;
			char[] chars = source.substring(position, position + chunk).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 7)
				{
					case 0:
						mask = 70;
						break;
					case 1:
						mask = 120;
						break;
					case 2:
						mask = 38;
						break;
					case 3:
						mask = 85;
						break;
					case 4:
						mask = 30;
						break;
					case 5:
						mask = 50;
						break;
					default:
						mask = 88;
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
			chunk = '\u0006';
			position = -1;
			key = 47;
			secondPart = true;
		}

		strings = decoded;
	}
}
