package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GeometryDataLoader
		extends SettingsManager
{
	public static String lookupKeyOne;
	public static String lookupKeyTwo;
	public static String lookupKeyThree;

	protected HashMap_Integers<KeyGroup> groupsByKey = new HashMap_Integers();
	protected HashMap_Integers<Integer> rowsByCompositeKey = new HashMap_Integers();

	protected Table_Abstract headerTable = null;
	protected Table_Abstract indexTable = null;
	protected Table_Abstract detailTable = null;
	public String errorMessage = "";

	protected boolean hasSubColumn = false;
	protected boolean hasMainColumn = false;
	protected boolean loaded2 = false;

	protected boolean ready = false;

	protected int keyColumn;
	protected int subKeyColumn;
	protected int groupColumn;

	protected int detailKeyColumn;
	protected int detailSubKeyColumn;
	protected int detailGroupColumn;

	protected int detailStartColumn;
	protected int detailEndColumn;
	protected int detailFlagColumn;

	protected int rejectedCount = 0;

	public GeometryDataLoader(String installDir)
			throws Exception
	{
		super();

		try
		{
			this.installDir = installDir;

			String projectFolder = SharedApplicationData.geometryProjectPath();
			this.dataDir = Tools_FileSystem.confirmSubDirectoryExists(projectFolder, this.installDir);

			this.settingsFile = this.dataDir + "" + strings[5];
			this.parameters.read(this.settingsFile);

			this.loaded = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected boolean validateDetailColumns()
	{
		try
		{
			if (!this.detailTable.column_exists(strings[0]))
			{
				this.errorMessage = strings[10];
				return false;
			}

			if (!this.detailTable.column_exists(strings[27]))
			{
				this.errorMessage = strings[7];
				return false;
			}

			if (!this.detailTable.column_exists(strings[6]))
			{
				this.errorMessage = strings[4];
				return false;
			}

			this.detailStartColumn = this.detailTable.column_indexOfColumn(strings[15]);
			this.detailEndColumn = this.detailTable.column_indexOfColumn(strings[22]);
			this.detailFlagColumn = this.detailTable.column_indexOfColumn(strings[20]);

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	protected boolean buildIndex()
	{
		int mode = getMode();

		try
		{
			this.groupsByKey.clear();
			this.rowsByCompositeKey.clear();

			if (!this.headerTable.column_exists(strings[28]))
			{
				this.errorMessage = strings[8];
				return false;
			}

			if (!this.detailTable.column_exists(strings[13]))
			{
				this.errorMessage = strings[26];
				return false;
			}

			try
			{
				this.keyColumn = this.headerTable.column_indexOfColumn(strings[25]);
				this.detailKeyColumn = this.detailTable.column_indexOfColumn(strings[30]);

				this.hasMainColumn = this.headerTable.column_exists(strings[2]);

				if (this.hasMainColumn)
				{
					if (!this.detailTable.column_exists(strings[1]))
					{
						this.errorMessage = strings[19];
						return false;
					}

					this.groupColumn = this.headerTable.column_indexOfColumn(strings[3]);
					this.detailGroupColumn = this.detailTable.column_indexOfColumn(strings[16]);
				}

				this.hasSubColumn = this.headerTable.column_exists(strings[11]);

				if (this.hasSubColumn)
				{
					if (!this.detailTable.column_exists(strings[9]))
					{
						this.errorMessage = strings[14];
						return false;
					}

					this.subKeyColumn = this.headerTable.column_indexOfColumn(strings[24]);
					this.detailSubKeyColumn = this.detailTable.column_indexOfColumn(strings[21]);
				}
			}
			catch (Exception e)
			{
				throw wrapException(e);
			}

			// -9999 marks a key part that is not present in the table
			int headerRow = 0;
			int actualColumn;
			int firstDetailRow;

			while (true)
			{
				if (headerRow < this.headerTable.row_count())
				{
					int subKey = -9999;
					int key = this.headerTable.getInt(headerRow, this.keyColumn);
					int type = -9999;

					if (mode != 0)
					{
						actualColumn = subKey;
						firstDetailRow = this.groupColumn;
						break;
					}

					if (this.hasMainColumn)
					{
						type = this.headerTable.getInt(headerRow, this.groupColumn);
					}

					if (this.hasSubColumn)
					{
						subKey = this.headerTable.getInt(headerRow, this.subKeyColumn);
					}

					if (this.rowsByCompositeKey.containsKey(subKey, key, type))
					{
						this.errorMessage = strings[12];
						return false;
					}

					this.rowsByCompositeKey.put(new Integer(headerRow), subKey, key, type);
					headerRow++;

					if (mode == 0)
					{
						continue;
					}
				}

				actualColumn = this.detailTable.column_indexOfColumn(strings[29]);
				firstDetailRow = 0;
				break;
			}

			int detailRow = 0;

			for (int i = firstDetailRow; i < this.detailTable.row_count(); i++)
			{
				int groupKey = this.detailTable.getInt(i, actualColumn);
				boolean exists = this.groupsByKey.containsKey(groupKey);

				if (mode != 0)
				{
					return exists;
				}

				if (!exists)
				{
					this.groupsByKey.put(new KeyGroup(groupKey), groupKey);
				}

				int subKey = -9999;
				int key = this.detailTable.getInt(i, this.detailKeyColumn);
				int type = -9999;
				if (this.hasMainColumn)
				{
					type = this.detailTable.getInt(i, this.detailGroupColumn);
				}

				if (this.hasSubColumn)
				{
					subKey = this.detailTable.getInt(i, this.detailSubKeyColumn);
				}

				if (this.rowsByCompositeKey.containsKey(subKey, key, type))
				{
					KeyGroup detailGroup = (KeyGroup) this.groupsByKey.get(groupKey);
					detailGroup.rows.add(Integer.valueOf(i));
					detailGroup.parentRow = ((Integer) this.rowsByCompositeKey.get(subKey, key, type)).intValue();
				}
				else
				{
					detailRow++;
				}

				if (mode != 0)
				{
					break;
				}
			}

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	public void processDetailRows(int group, int exclude, ByteBuffer row, int atLocFloor)
	{
		int mode = getMode();

		try
		{
			if (!this.groupsByKey.containsKey(group))
			{
				this.rejectedCount += 1;
				return;
			}

			KeyGroup detailGroup = (KeyGroup) this.groupsByKey.get(group);
			for (Integer rowIndex : detailGroup.rows)
			{
				int start = this.detailTable.getInt(rowIndex, this.detailStartColumn);
				int end = this.detailTable.getInt(rowIndex, this.detailEndColumn);
				this.detailTable.getInt(rowIndex, this.detailFlagColumn);

				if (mode != 0)
				{
					return;
				}

				// accepted as soon as one row's range contains the value
				if ((exclude >= start) && (exclude <= end))
				{
					return;
				}

				if (mode != 0)
				{
					break;
				}
			}

			this.rejectedCount += 1;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean initialize()
	{
		try
		{
			this.rejectedCount = 0;
			this.headerTable = this.tables.get(configPrefix);
			this.indexTable = this.tables.get(configName);
			this.detailTable = this.tables.get(rootFolder);

			if (!validateDetailColumns())
			{
				return false;
			}
			if (buildIndex())
			{
				return true;
			}

			return false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	private static Exception wrapException(Exception e)
	{
		return e;
	}

	public class KeyGroup
	{
		public int key;
		public ArrayList<Integer> rows = new ArrayList<>();
		public int parentRow = 0;

		public KeyGroup(int atKey)
		{
			this.key = atKey;
		}
	}

	private static final String[] strings;

	// Decodes the string table: each chunk is XOR-masked per character with a seed and a 7-value key cycle.
	static
	{
		String[] decoded = new String[31];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0010';
		int position = -1;

		outer:
		while (true)
		{
			int seed = 88;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int state = -1;

			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int charIdx = 0; charIdx < chars.length; charIdx++)
				{
					int mask;
					switch (charIdx % 7)
					{
						case 0:
							mask = 4;
							break;
						case 1:
							mask = 22;
							break;
						case 2:
							mask = 13;
							break;
						case 3:
							mask = 109;
							break;
						case 4:
							mask = 1;
							break;
						case 5:
							mask = 28;
							break;
						default:
							mask = 87;
							break;
					}
					chars[charIdx] = (char) (chars[charIdx] ^ (seed ^ mask));
				}
				String valueString = new String(chars).intern();

				switch (state)
				{
					case 0:
						decoded[index++] = valueString;
						if ((position += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(position);
							break;
						}
						break outer;
					default:
						decoded[index++] = valueString;
						if ((position += chunkLength) < encodedLength)
						{
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\u0004';
						position = -1;
						break;
				}

				seed = 64;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				state = 0;
			}
		}

		strings = decoded;
		lookupKeyOne = strings[23];
		lookupKeyTwo = strings[18];
		lookupKeyThree = strings[17];
	}
}
