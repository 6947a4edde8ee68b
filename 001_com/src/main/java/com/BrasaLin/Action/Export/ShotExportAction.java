package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.DelayTime.LayeredDelayModel;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotExportAction extends ActionBase
{
	private static final String[] TEXT;

	// Decodes the class's encoded string table.
	static
	{
		String[] decoded = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		int key = 102;
		int mode = -1;
		while(true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
			{
				int mask;
				switch(index % 7)
				{
					case 0:
						mask = 125;
						break;
					case 1:
						mask = 47;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 76;
						break;
					case 4:
						mask = 127;
						break;
					case 5:
						mask = 92;
						break;
					default:
						mask = 54;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if(position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if(mode == 0)
				break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\b';
			position = -1;
			key = 115;
			mode = 0;
		}
		TEXT = decoded;
	}

	public ShotExportAction()
	{
		acceptsTraces = true;
		name = TEXT[19];
		showProgressDialog = false;
		type = 512;
	}
	@Override
	protected void reset()
	{
		
	}
	public String outputPath;
	public boolean useFilter = false;;
	public CurvePaintable filter=null;
	public boolean writeTraces = false;
	
	public double nearOffset = 3000;
	public double midOffset = 6000;
	public double farOffset = 8000;
	public double windowTop = -100;
	public double windowBottom = -800;
	protected LayeredDelayModel sourceDelay = new LayeredDelayModel();
	protected LayeredDelayModel receiverDelay = new LayeredDelayModel();
	protected void applyOffsetMute(Ensemble ens)
	{
		try
		{
			sourceDelay.layerCount = 2;
			sourceDelay.velocities[0] = nearOffset;
			sourceDelay.velocities[1] = midOffset;
			sourceDelay.velocities[2] = farOffset;

			receiverDelay.layerCount = 2;
			receiverDelay.velocities[0] = nearOffset;
			receiverDelay.velocities[1] = midOffset;
			receiverDelay.velocities[2] = farOffset;

			int traceOffsetIndex = ens.dictionary().getEntryIndex(TEXT[11], TEXT[7]);
			int traceSourceElevationIndex = ens.dictionary().getEntryIndex(TEXT[11], TEXT[9]);
			int traceOffsetIndex1 = ens.dictionary().getEntryIndex(TEXT[8], TEXT[7]);
			int traceReceiverElevationIndex = ens.dictionary().getEntryIndex(TEXT[12], TEXT[9]);
			int traceMuteIndex = ens.dictionary().getEntryIndex(TEXT[16], TEXT[23]);
			int traceOffsetIndex2 = ens.dictionary().getEntryIndex(TEXT[16], TEXT[2]);
			for(int x = 0; x < ens.traceCount(); x++)
			{
				Column_Abstract rh = ens.trace(x).header();
				float offset = (float)rh.getDouble(traceOffsetIndex2);
				sourceDelay.thicknesses[0] = rh.getDouble(traceReceiverElevationIndex) - windowTop;
				sourceDelay.thicknesses[1] = windowTop - windowBottom;
				float zoffset = (float)sourceDelay.delayTime(1);
				float zoffset3 = (float)sourceDelay.delayTime(2);

				receiverDelay.thicknesses[0] = rh.getDouble(traceSourceElevationIndex) - windowTop;
				receiverDelay.thicknesses[1] = windowTop - windowBottom;
				float zoffset1 = (float)receiverDelay.delayTime(1);
				float zoffset2 = (float)receiverDelay.delayTime(2);
				float mute = 1000 * offset / ((float)nearOffset);
				float mute1 = 1000 * offset / (((float)midOffset)) + zoffset + zoffset1;
				mute = Math.min(mute, mute1);
				float mute2 = 1000 * offset / ((float)farOffset) + zoffset3 + zoffset2;
				mute = Math.min(mute, mute2);
				rh.putFloat(traceMuteIndex, mute);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public boolean exportTraces(IProgressMonitor progMon)
	{
		try
		{
			Object tmp = this.kernel.string_get(TEXT[1], TEXT[21]);
			RefractionModel2 mod = RefractionModel2.getInstance();
			Table_Abstract combinedTable = mod.shotTable();
			int sid = combinedTable.column_indexOfColumn(TEXT[14]);
			int sud = combinedTable.column_indexOfColumn(TEXT[3]);
			int ssx = combinedTable.column_indexOfColumn(TEXT[15]);
			int ssy = combinedTable.column_indexOfColumn(TEXT[5]);
			int sdn = combinedTable.column_indexOfColumn(TEXT[26]);
			int ssd = -9999;
			int ssd1 = -9999;
			if(combinedTable.column_exists(TEXT[4]))
				ssd = combinedTable.column_indexOfColumn(TEXT[18]);
			if(combinedTable.column_exists(TEXT[6]))
				ssd1 = combinedTable.column_indexOfColumn(TEXT[28]);
			Ensemble ens = new Ensemble();
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputPath));
			for(int x = 0; x < combinedTable.row_count(); x++)
			{
				double shotX = combinedTable.getDouble(x, ssx);
				double shotY = combinedTable.getDouble(x, ssy);
				boolean processShot = true;
				if(useFilter && filter != null)
					processShot = filter.contains(shotX, shotY);
				if(processShot && !combinedTable.getBool(x, sud))
				{
					int shotNumber = combinedTable.getInt(x, sid);
					ens.clearTraces(false);
					mod.ensemble_Shot(ens, shotNumber, false);
					if(writeTraces)
						applyOffsetMute(ens);
					bw.write(TEXT[24]);
					bw.write(Integer.toString(shotNumber)+" ");
					bw.write(combinedTable.getString(x, ssx)+" ");
					bw.write(combinedTable.getString(x, ssy)+" ");
					bw.write(combinedTable.getString(x, sdn)+" ");
					if(ssd >= 0)
						bw.write(combinedTable.getString(x, ssd)+" ");
					else
						bw.write(TEXT[13]);
					if(ssd1 >= 0)
						bw.write(combinedTable.getString(x, ssd1)+" ");
					else
						bw.write(TEXT[17]);
					bw.newLine();
					EnsembleHeaderDictionary eDict = ens.dictionary();
					int tmp_int = eDict.getEntryIndex(TEXT[27], TEXT[7]);
					int tmp_int1 = eDict.getEntryIndex(TEXT[11], TEXT[20]);
					int traceXIndex = eDict.getEntryIndex(TEXT[11], TEXT[0]);
					int traceYIndex = eDict.getEntryIndex(TEXT[11], TEXT[25]);
					int traceLabelIndex = eDict.getEntryIndex(TEXT[11], TEXT[9]);
					int traceValueIndex = eDict.getEntryIndex(TEXT[16], TEXT[22]);
					for(int y = 0; y < ens.traceCount(); y++)
					{
						EnsembleTrace et = ens.trace(y);
						float v = et.header().getFloat(traceValueIndex);
						double pixX = et.header().getDouble(traceXIndex);
						double pixY = et.header().getFloat(traceYIndex);
						boolean k = true;
						if (useFilter && filter != null)
							k = filter.contains(pixX, pixY);
						if(k && v > 0)
						{
							bw.write(TEXT[10]);
							int traceNumber = et.header().getInt(tmp_int1);
							bw.write(Integer.toString(traceNumber)+" ");
							bw.write(et.header().getString(traceXIndex)+" ");
							bw.write(et.header().getString(traceYIndex)+" ");
							bw.write(et.header().getString(traceLabelIndex)+" ");
							bw.write(et.header().getString(traceValueIndex)+" ");
							bw.newLine();
						}
					}
				}
				progMon.setPercentDone(100.0 * (x) / combinedTable.row_count());
				if(cancelRequested)
					x = 100000000;
			}
			bw.close();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
		return true;
	}
	
}
