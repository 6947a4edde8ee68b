package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.VNS.VnsModel;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeTask;

public class TraceHeaderUpdater extends DelayTimeTask implements FrameContent
	{
	@Override
	public String getName()
		{
		return labels[9];
		}

	@Override
	public String getShortName()
		{
		return labels[7];
		}

	@Override
	public String getGroupName()
		{
		return labels[4];
		}

	@Override
	public boolean isEnabled()
		{
		return true;
		}

	public TraceHeaderUpdater()
		{
		super(4000);
		}

	@Override
	public void applyShotValues()
		{
		RefractionSession[] activeSessions = VnsPanel.getActiveSessions();

		try
			{
			if (DelayPanel.traceCount() < 1)
				return;

			RefractionSession session = RefractionSession.getCurrent();

			VnsModel model = session.getVnsModel();

			if (model == null)
				return;
			
			HashMap_Integers<VnsModel.Station> map = model.shotStations;

			EnsembleHeaderDictionary header = DelayPanel.dictionary();
			String[] strings = labels;
			int index = header.getEntryIndex(strings[0], strings[1]);
			HashMap_Integer hashMap = session.getShotIndexMap();

			Table_Abstract table = session.shotTable();
			int numberColumn = table.column_indexOfColumn(strings[8]);

			for (int i=0;i<DelayPanel.traceCount();i++)
				{
				EnsembleTrace trace = DelayPanel.trace(i);
				int shotIndex = hashMap.get(trace.sequence);
				double value = trace.header().getDouble(index);

				if (activeSessions != null)
					return;

				if (value > -3000 && value < 3000)
					{
					table.putDouble(shotIndex, numberColumn, value);
					getHeaderEditor().setValue(strings[10], strings[6], trace.sequence, value);
					}
				}

			model.commitShot();
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public void applyReceiverValues()
		{
		RefractionSession[] activeSessions = VnsPanel.getActiveSessions();

		try
			{
			if (DelayPanel.traceCount() < 1)
				return;

			RefractionSession session = RefractionSession.getCurrent();

			VnsModel model = session.getVnsModel();

			if (model == null)
				return;

			HashMap_Integers<VnsModel.Station> map = model.receiverStations;

			EnsembleHeaderDictionary header = DelayPanel.dictionary();
			String[] strings = labels;
			int index = header.getEntryIndex(strings[3], strings[5]);
			HashMap_Integer hashMap = session.getReceiverIndexMap();

			Table_Abstract table = session.receiverTable();
			int numberColumn = table.column_indexOfColumn(strings[6]);

			for (int i=0;i<DelayPanel.traceCount();i++)
				{
				EnsembleTrace trace = DelayPanel.trace(i);
				int shotIndex = hashMap.get(trace.sequence);
				double value = trace.header().getDouble(index);

				if (activeSessions != null)
					return;

				if (value > -3000 && value < 3000)
					{
					table.putDouble(shotIndex, numberColumn, value);
					getHeaderEditor().setValue(strings[2], strings[6], trace.sequence, value);
					}
				}

			model.commitReceiver();
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	private static final String[] labels;

	// Decodes the label table from the length-prefixed encoded data.
	static
		{
		String[] strings = new String[11];
		int count = 0;
		String data = "";
		int length = "".length();
		char size = '\u0005';
		int position = -1;
mainLoop:
		while (true)
			{
			int key = 114;
			position++;
			String part = data.substring(position, position + size);
			int mode = -1;

			while (true)
				{
				char[] chars = part.toCharArray();

				for (int m = 0; m < chars.length; m++)
					{
					int mask;
					switch (m % 7)
						{
						case 0:
							mask = 109;
							break;
						case 1:
							mask = 76;
							break;
						case 2:
							mask = 56;
							break;
						case 3:
							mask = 56;
							break;
						case 4:
							mask = 96;
							break;
						case 5:
							mask = 89;
							break;
						default:
							mask = 26;
							break;
						}
					chars[m] = (char) (chars[m] ^ (key ^ mask));
					}

				String decoded = new String(chars).intern();
				switch (mode)
					{
					case 0:
						strings[count++] = decoded;
						if ((position += size) < length)
							{
							size = data.charAt(position);
							break;
							}
						labels = strings;
						break mainLoop;
					default:
						strings[count++] = decoded;
						if ((position += size) < length)
							{
							size = data.charAt(position);
							continue mainLoop;
							}
						data = "";
						length = "".length();
						size = 'K';
						position = -1;
						break;
					}

				key = 91;
				position++;
				part = data.substring(position, position + size);
				mode = 0;
				}
			}
		}
	}
