/*
 * Builds a lazily created shared set of twenty label slots and exposes eleven constant labels, all
 * drawn from one fifteen-entry string table. Each slot holds four strings, each made by appending
 * the slot index to a table entry. The static initializer fills the table before the constant
 * fields, and the singleton constructor reads that table, so it is ready before any slot is built.
 * The static accessors go through getInstance to the per-index getters.
 */
package com.BrasaLin.Refraction.DelayTime;

public class DelayTimeLabels {

	public static final String labelA;
	public static final String labelF;
	public static final String labelI;
	public static final String labelB;
	public static final String labelK;
	public static final String labelD;
	public static final String labelJ;
	public static final String labelC;
	public static final String labelG;
	public static final String labelE;
	public static final String labelH;
	/**
	 * Sized to twenty in the constructor; when markers are present only index 0 holds a slot and
	 * the others stay null.
	 */
	public LabelSlot[] slots;
	protected static DelayTimeLabels instance = null;
	protected class LabelSlot
	{
		String primaryLabel;
		String secondaryLabel;
		String key;
		String title;
	}

	protected DelayTimeLabels()
	{
		String[] markers = DelayTimeSettings.getMarkers();
		slots = new LabelSlot[20];
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = new LabelSlot();
			// Each string is a table entry followed by the decimal index, so slot 3 gets entries
			// 6, 8, 2 and 11, each followed by "3".
			slots[i].secondaryLabel = strings[6] + Integer.toString(i);
			slots[i].primaryLabel = strings[8] + Integer.toString(i);
			slots[i].key = strings[2] + Integer.toString(i);
			slots[i].title = strings[11] + Integer.toString(i);
			// with markers present only the first slot is filled
			if (markers != null)
				break;
		}
	}

	/**
	 * Creates the instance on first call without any locking; if the constructor throws, the trace
	 * is printed and null is returned, and a later call tries again.
	 */
	public static DelayTimeLabels getInstance()
	{
		
		try {
			if (instance == null)
				instance = new DelayTimeLabels();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
	/**
	 * The index must be in 0..19 and name a filled slot; no bounds check is made here.
	 */
	public String getLabel(int index) { return slots[index].primaryLabel; }
	public static String labelOf(int index) {	return getInstance().getLabel(index); }
	public String getKey(int index) { return slots[index].key; }
	public static String keyOf(int index) { return getInstance().getKey(index); }
	public String getTitle(int index) { return slots[index].title; }
	public static String titleOf(int index) { return getInstance().getTitle(index); }
	public String getName(int index) { return slots[index].secondaryLabel; }
	public static String nameOf(int index) { return getInstance().getName(index); }
	private static final String[] strings;
	static
	{
		String[] decoded = new String[15];
		int count = 0;
		String source = "";
		int length = source.length();
		char chunk = '\u0016';
		int key = 43;
		int position = -1;
		boolean secondPart = false;
		// Each chunk is preceded by one char giving its length, so stepping past a chunk lands on
		// the next length char.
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
					{
						mask = 97;
						break;
					}
					case 1:
					{
						mask = 1;
						break;
					}
					case 2:
					{
						mask = 55;
						break;
					}
					case 3:
					{
						mask = 17;
						break;
					}
					case 4:
					{
						mask = 85;
						break;
					}
					case 5:
					{
						mask = 47;
						break;
					}
					default:
					{
						mask = 20;
					}
				}
				// The mask depends on the char's position modulo 7; for example, position 8 uses
				// mask 1, so with key 43 the char is XORed with 42.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunk) < length)
			{
				chunk = source.charAt(position);
				continue;
			}
			// Once the first block is used up, the loop switches to the second block with its own
			// key, and it stops after that block.
			if (secondPart)
				break;
			// the remaining strings come from a second encoded block
			source = "";
			length = source.length();
			chunk = '\u0017';
			key = 19;
			position = -1;
			secondPart = true;
		}
		strings = decoded;
		// The constant fields take table entries out of sequence, so reordering the table changes
		// which text each field holds.
		labelA = strings[5];
		labelF = strings[0];
		labelI = strings[14];
		labelB = strings[10];
		labelK = strings[7];
		labelD = strings[9];
		labelJ = strings[4];
		labelC = strings[13];
		labelG = strings[12];
		labelE = strings[3];
		labelH = strings[1];
		instance = null;
	}
}
