package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WorkerCellRenderer implements ListCellRenderer
{	
	private static final String[] stringTable;
	static
	{
		String[] table=new String[2];
		unpack("", '\u0005', 52, table, 0);
		stringTable=table;
	}

	/**
	 * Decodes the length-prefixed entries of the given data into the table, starting at the given index, and returns the next free index
	 */
	private static int unpack(String data, int firstLength, int seed, String[] table, int index)
	{
		int entryLength=firstLength;
		int pos=0;
		while(true)
		{
			char[] block=data.substring(pos, pos+entryLength).toCharArray();
			for(int ii=0;ii<block.length;ii++)
			{
				int xor;
				switch(ii%7)
				{
					case 0:xor=46;break;
					case 1:xor=117;break;
					case 2:xor=108;break;
					case 3:xor=38;break;
					case 4:xor=17;break;
					case 5:xor=6;break;
					default:xor=93;
				}
				block[ii]=(char)(block[ii]^(seed^xor));
			}
			table[index++]=(new String(block)).intern();
			pos+=entryLength;
			if(pos>=data.length()) return index;
			entryLength=data.charAt(pos);
			pos++;
		}
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		try
		{
			if(!(value instanceof EnsembleWorker_Base))
				return new JLabel(stringTable[0]);
			EnsembleWorker_Base worker_raw=(EnsembleWorker_Base)value;
			return null;
		}
        catch (Exception e)
		{
			e.printStackTrace();
			return new JLabel(stringTable[1]);
		}
	}	
}
