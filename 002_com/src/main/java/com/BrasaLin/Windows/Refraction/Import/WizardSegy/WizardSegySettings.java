package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

/**
 * The settings of the SEG-Y import wizard.
 */

public class WizardSegySettings
{

	/**
	 * A single coordinate range.
	 */
	public static class Range
	{
		/**
		 * The starting index of the range.
		 */
		public int startIndex;

		/**
		 * The ending index of the range.
		 */
		public int endIndex;

		/**
		 * The stepping index of the range.
		 */
		public int stepIndex;

		/**
		 * The repeat count of the range.
		 */
		public int repeatCount;

		/**
		 * The text label of the range.
		 */
		public String rangeLabel;

		/**
		 *  The value units of the range.
		 */
		public String rangeUnit;

		/**
		 *  The value format of the range.
		 */
		public String rangeFormat;


		{// constructor
			this.startIndex = 1;
			this.endIndex = 1;
			this.stepIndex = 1;
			this.repeatCount = 1;
			this.rangeLabel = "";
			this.rangeUnit = "";
			this.rangeFormat = "";
		}//constructor
	}

	/**
	 * The title.
	 */
	public String title;

	/**
	 * The label.
	 */
	public String label;

	/**
	 * The units.
	 */
	public String units;

	/**
	 * A list of extra files.
	 */
	public ArrayList<String> extraFiles;

	/**
	 * A list of ranges.
	 */
	public ArrayList<WizardSegySettings.Range> layers;

	/**
	 * The SEG-Y file dictionary.
	 */
	public Segy_Dictionary dictionary;

	public boolean isActive;

	public boolean reverseOrder;

	public boolean stackEnabled;

	public boolean verbose;

	public boolean keepHeaders;

	public boolean autoDetect;

	public boolean ignoreHeader;

	public float minSpacing;

	public float startOffset;

	public float fold;

	public float endOffset;

	public float stepSize;

	public float maxSpacing;

	/**
	 * The distance between nodes.
	 */
	public float spacing;

	public float timeShift;

	public float timeWindow;

	public int passCount;

	public int mode;

	public int index;

	public WizardSegySettings()
	{

		// initialize everything
		this.label = strings[19];
		this.units = strings[38];
		this.layers = new ArrayList<WizardSegySettings.Range>();
		this.extraFiles = null;
		this.dictionary = new Segy_Dictionary();
		this.isActive = false;
		this.spacing = 25;
		this.mode = 0;
		this.passCount = 2;
		this.index = 0;
		this.autoDetect = false;
		this.ignoreHeader = false;
		this.startOffset = 2000;
		this.fold = 4.0f;
		this.reverseOrder = false;
		this.endOffset = 5000;
		this.stepSize = 200;
		this.stackEnabled = false;
		this.minSpacing = 100;
		this.maxSpacing = 10;
		this.verbose = false;
		this.timeShift = 0;
		this.timeWindow = 50000;
		this.keepHeaders = false;

		// a non-zero static counter advances the session counter
		if (getCounter() != 0)
		{
			int sessionCounter = RefractionSession.getCounter();
			sessionCounter++;
			RefractionSession.setCounter(sessionCounter);
		}

	}//constructor

	/**
	 * This function loads the state from a tree.
	 *
	 * @param tree A tree to load.
	 */
	public void load(ParameterTree tree)
	{
		try
		{
			this.title = tree.string_get(strings[29], strings[21]);
			this.label = tree.string_get(strings[24], strings[17]);
			this.units = tree.string_get(strings[20], strings[17]);
			this.extraFiles = tree.stringList_get(strings[27]);
			String fileName = tree.string_get(strings[10], strings[17]);
			this.dictionary.setOpenFileName(fileName);
			this.spacing = (float) tree.double_get(strings[0], 25);
			this.startOffset = (float) tree.double_get(strings[12], 1000);
			this.fold = (float) tree.double_get(strings[26], 4.0);
			this.endOffset = (float) tree.double_get(strings[13], 5000);
			this.stepSize = (float) tree.double_get(strings[8], 300);
			this.minSpacing = (float) tree.double_get(strings[7], 10);
			this.maxSpacing = (float) tree.double_get(strings[14], 10);
			this.timeShift = (float) tree.double_get(strings[4], 0);
			this.timeWindow = (float) tree.double_get(strings[2], 10000);
			this.keepHeaders = tree.bool_get(strings[40], false);
			this.autoDetect = tree.bool_get(strings[36], true);
			this.ignoreHeader = tree.bool_get(strings[42], false);
			this.reverseOrder = tree.bool_get(strings[32], false);
			this.stackEnabled = tree.bool_get(strings[37], false);
			this.verbose = tree.bool_get(strings[28], false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//load()

	/**
	 * This function saves the state to a tree.
	 *
	 * @param tree A tree to save into.
	 */
	public void save(ParameterTree tree)
	{
		try
		{
			tree.string_put(strings[25], this.title);
			tree.string_put(strings[35], this.label);
			tree.string_put(strings[30], this.units);

			if (this.extraFiles != null)
			{
				tree.stringList_put(strings[34], this.extraFiles);
			}

			tree.string_put(strings[43], dictionary.getFileName());
			tree.double_put(strings[9], this.spacing);
			tree.double_put(strings[16], this.startOffset);
			tree.double_put(strings[5], this.fold);
			tree.double_put(strings[22], this.endOffset);
			tree.double_put(strings[3], this.stepSize);
			tree.double_put(strings[1], this.minSpacing);
			tree.double_put(strings[11], this.maxSpacing);
			tree.double_put(strings[18], this.timeShift);
			tree.double_put(strings[33], this.timeWindow);
			tree.bool_put(strings[39], this.keepHeaders);
			tree.bool_put(strings[41], this.autoDetect);
			tree.bool_put(strings[31], this.ignoreHeader);
			tree.bool_put(strings[6], this.reverseOrder);
			tree.bool_put(strings[23], this.stackEnabled);
			tree.bool_put(strings[15], this.verbose);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//save()

	/**
	 * Sets the static counter.
	 *
	 * @param value The new counter value.
	 */
	public static void setCounter(int value)
	{
		globalCounter = value;
	}//setCounter

	/**
	 * Gets the static counter.
	 *
	 * @return The counter value.
	 */
	public static int getCounter()
	{
		return globalCounter;
	}//getCounter

	/**
	 * Returns 103 while the counter is zero, otherwise 0.
	 *
	 * @return The status value.
	 */
	public static int getStatus()
	{
		if (getCounter() == 0) return 0x67;
		else return 0;
	}//getStatus

	// static data
	private static int globalCounter;
	private static final String[] strings;

	static
	{
		// decodes the string table
		String[] decoded = new String[44];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char partLength = '\n';
		int position = -1;
		setCounter(0);
		outer:
		while (true)
		{
			int key = 1;
			position++;
			String part = source.substring(position, position + partLength);
			int stage = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				while (true)
				{
					if (charCount <= charIndex)
					{
						String value = new String(chars).intern();
						switch (stage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < sourceLength)
								{
									partLength = source.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += partLength) < sourceLength)
								{
									partLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								partLength = '\b';
								position = -1;
								break;
						}
						key = 10;
						position++;
						part = source.substring(position, position + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch (charIndex % 7)
					{
						case 0:
							mask = 113;
							break;
						case 1:
							mask = 51;
							break;
						case 2:
							mask = 58;
							break;
						case 3:
							mask = 82;
							break;
						case 4:
							mask = 64;
							break;
						case 5:
							mask = 27;
							break;
						default:
							mask = 68;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
					charIndex++;
				}
			}
		}
	}
}
