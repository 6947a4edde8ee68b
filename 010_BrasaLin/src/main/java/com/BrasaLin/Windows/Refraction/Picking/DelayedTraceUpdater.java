package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.ApplicationInfo;

public class DelayedTraceUpdater extends ApplicationInfo implements ApplicationFrame
{
	private static final String[] STRINGS;
	
	@Override
	public String getFrameName() { return(STRINGS[11]); }
	@Override
	public String getDescription() { return(STRINGS[2]); }
	@Override
	public String getGroup() { return(STRINGS[9]); }
	@Override
	public boolean isFrameEnabled() { return(true); }
	
	public DelayedTraceUpdater()
	{
		super(3000);
		
		try
		{
			RefractionModel model = RefractionModel.getInstance();
			model.setDefault(STRINGS[3], 0.0);
			model.setValue(STRINGS[3], 0.0);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void applyModeOne()
	{
		int flag = LoopFlags.getFlag();

		try
		{
			if(ensemble.traceCount() < 1) return;
			
			RefractionModel model = RefractionModel.getInstance();
			
			model.setDefault(STRINGS[12], 0.0);
			model.setValue(STRINGS[3], 0.0);
			
			int sDelayIndex = ensemble.dictionary().getEntryIndex(STRINGS[0], STRINGS[10]);
			int sTargetIndex = ensemble.dictionary().getEntryIndex(STRINGS[5], STRINGS[3]);
			
			HashMap_Integer sourceMap = model.getShotIndexMap();
			Table_Abstract table = model.shotTable();
			int tCol = table.column_indexOfColumn(STRINGS[3]);
			double tScale = 0.01 * Tools_Widget.extractDouble(scaleField, 50.0, 5.0, 100.0);
			double vDelay;
			
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace tr = ensemble.trace(i);
				int sRow = sourceMap.get(tr.A);
				double vDelayRecip = tr.header().getDouble(sDelayIndex);
				double vTarget = tr.header().getDouble(sTargetIndex);
				
				if(flag == 0) return;

				if(!((vDelayRecip > -3000.0) && (vDelayRecip < 3000.0)))
				{
					continue;
				}

				vDelay = (vTarget + vDelayRecip * tScale);
				table.putDouble(sRow, tCol, vDelay);
				getSession().update(STRINGS[7], STRINGS[3], tr.A, vDelay);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void applyModeTwo()
	{
		int flag = LoopFlags.getOtherFlag(); 
		
		try
		{
			if(ensemble.traceCount() < 1) return;
			
			RefractionModel model = RefractionModel.getInstance();
			
			model.setDefault(STRINGS[3], 0.0);
			model.setValue(STRINGS[3], 0.0);
			
			int gDelayIndex = ensemble.dictionary().getEntryIndex(STRINGS[4], STRINGS[6]);
			int gTargetIndex = ensemble.dictionary().getEntryIndex(STRINGS[8], STRINGS[3]);
			
			HashMap_Integer receiverMap = model.getReceiverIndexMap();
			Table_Abstract table = model.receiverTable();
			int tCol = table.column_indexOfColumn(STRINGS[3]);
			double tScale = 0.01 * Tools_Widget.extractDouble(scaleField, 50.0, 5.0, 100.0);
			double vDelay;
			
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace tr = ensemble.trace(i);
				int sRow = receiverMap.get(tr.A);
				double vDelayRecip = tr.header().getDouble(gDelayIndex);
				double vTarget = tr.header().getDouble(gTargetIndex);
				
				if(flag != 0) return;

				if(!((vDelayRecip > -3000.0) && (vDelayRecip < 3000.0)))
				{
					continue;
				}

				vDelay = (vTarget + vDelayRecip * tScale);
				table.putDouble(sRow, tCol, vDelay);
				getSession().update(STRINGS[1], STRINGS[3], tr.A, vDelay);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	// Unpacks the encoded string table
	static
	{
		String[] decoded = new String[13];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0005';
		int position = -1;
		outer: while(true)
		{
			int key = 82;
			position++;
			String part = packed.substring(position, position + partLength);
			int stage = -1;
			while(true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while(true)
				{
					if(charCount <= index)
					{
						String value = new String(chars).intern();
						switch(stage)
						{
							case 0:
								decoded[count++] = value;
								if((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								partLength = 'K';
								position = -1;
								break;
						}
						key = 74;
						position++;
						part = packed.substring(position, position + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 125;
							break;
						case 1:
							mask = 19;
							break;
						case 2:
							mask = 101;
							break;
						case 3:
							mask = 125;
							break;
						case 4:
							mask = 105;
							break;
						case 5:
							mask = 103;
							break;
						default:
							mask = 125;
							break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
