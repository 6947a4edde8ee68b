/*
 * Copies elevation values from the trace headers in EchosSampleBuffer into rows of the project's
 * shot or receiver table, then has the tomography model apply the new values. For each trace, the
 * trace's A value is mapped to a table row through the project's index map. Values strictly
 * between -3000 and 3000 are written and also recorded in the delay log. The flag read at the
 * start of each method decides whether the loop and the final model update run at all. Any
 * exception goes to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeFlags;

public class ElevationAdjuster extends DelayTimeFlags implements TabDescriptor
{
	/**
	 * Filled once by the static initializer; the tab text and the header and column lookups read
	 * it by fixed position, so the order in which parts are decoded decides which index holds
	 * which text.
	 */
	private  static  final    String[]	labels;

	static
	{
		// the string table is stored encoded in two parts, each with its own key
		String[]  decoded = new String[11];
		int  count = 0;
		String  data = "";
		int  dataLength = data.length();
		// Only the first chunk's length is given here; every later length is the char right after
		// the previous chunk. For example, the first chunk spans 0 to 19, so its successor's
		// length is read at position 20 and its text starts at 21.
		int  chunkLength = '\u0014';
		int  position = -1;
		int  key = 57;
		boolean  lastPart = false;

		while (true)
		{
			position++;
			char[]  chars = data.substring(position, position + chunkLength).toCharArray();

			for (int j = 0;  j < chars.length;  ++j)
			{
				int  mask;
				switch (j % 7)
				{
					case 0:  mask = 8;    break;
					case 1:  mask = 115;  break;
					case 2:  mask = 104;  break;
					case 3:  mask = 92;   break;
					case 4:  mask = 37;   break;
					case 5:  mask = 2;    break;
					default: mask = 103;  break;
				}
				// The mask repeats every 7 characters within a chunk, so positions j and j+7 share
				// a mask; since XOR is its own inverse, the same key and mask turn each char back.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}

			// count runs across both parts, so the two parts together must produce no more than
			// the 11 slots allocated.
			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}

			// lastPart lets the loop reload a second part with its own key once and then stop when
			// that part runs out.
			if (lastPart)  break;

			data = "";
			dataLength = data.length();
			chunkLength = '0';
			position = -1;
			key = 35;
			lastPart = true;
		}

		labels = decoded;
	}

	@Override
	public String getTitle() { return  labels[9]; }

	@Override
	public String getSubtitle() {	return  labels[5]; }

	@Override
	public String getTooltip() {	return  labels[10]; }

	@Override
	public boolean isCloseable() {	return  true; }

	public ElevationAdjuster()
	{
		super(2000);
	}

	@Override
	public void applyShotStatics()
	{
		// The flag is read once, so every check inside the loop tests this same captured value.
		int  shotFlag = EchosValueType.getShotFlag();

		try
		{
			// With no traces, the method returns before any table or the model is touched.
			if (EchosSampleBuffer.traceCount() < 1)  return;

			RefractionProject  project = RefractionProject.getInstance();
			TomographyModel  model = project.getTomographyModel();

			if (model == null)  return;

			HashMap_Integers<TomographyModel.ModelNode>  shotNodes = model.shotNodes;
			EnsembleHeaderDictionary  shotDictionary = EchosSampleBuffer.dictionary();
			// The header index is looked up once per call, not once per trace.
			int  shotElevationHeaderIndex = shotDictionary.getEntryIndex(labels[2], labels[4]);
			HashMap_Integer  shotIndexMap = project.getShotIndexMap();
			Table_Abstract  shotTable = project.shotTable();
			int  elevationColumnIndex = shotTable.column_indexOfColumn(labels[7]);

			for (int i = 0;  i < EchosSampleBuffer.traceCount();  ++i)
			{
				EnsembleTrace	trace = EchosSampleBuffer.trace(i);
				int	shotIndex = shotIndexMap.get(trace.A);
				double			newValue = trace.header().getDouble(shotElevationHeaderIndex);

				// leaves without applying the model when the flag is cleared
				if (shotFlag == 0)  return;

				// The bounds are exclusive, so 3000.0 is skipped while 2999.5 is written and
				// logged.
				if ((newValue > -3000.0)  &&  (newValue < 3000.0))
				{
					shotTable.putDouble(shotIndex, elevationColumnIndex, newValue);

					getDelayLog().record(labels[1], labels[7], trace.A, newValue);
				}

				if (shotFlag == 0)  break;
			}

			// This is reached only if the loop finishes without returning or throwing; an
			// exception part way through leaves the rows already written but skips this update.
			model.applyShots();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void applyReceiverStatics()
	{
		// Here a nonzero flag ends the call, which is the reverse of the shot method.
		int  receiverFlag = EchosValueType.getReceiverFlag();

		try
		{
			if (EchosSampleBuffer.traceCount() < 1)  return;

			RefractionProject  project = RefractionProject.getInstance();
			TomographyModel  model = project.getTomographyModel();

			if (model == null)  return;

			HashMap_Integers<TomographyModel.ModelNode>	receiverNodes = model.receiverNodes;
			EnsembleHeaderDictionary  receiverDictionary = EchosSampleBuffer.dictionary();
			int  receiverElevationHeaderIndex = receiverDictionary.getEntryIndex(labels[8], labels[3]);
			HashMap_Integer  receiverIndexMap = project.getReceiverIndexMap();
			Table_Abstract  receiverTable = project.receiverTable();
			int	elevationColumnIndex = receiverTable.column_indexOfColumn(labels[0]);

			for (int i = 0;  i < EchosSampleBuffer.traceCount();  ++i)
			{
				 EnsembleTrace	   trace = EchosSampleBuffer.trace(i);
				 int	receiverIndex = receiverIndexMap.get(trace.A);
				 double	  newValue = trace.header().getDouble(receiverElevationHeaderIndex);

				// leaves without applying the model when the flag is set
				if (receiverFlag != 0)  return;

				if ((newValue > -3000.0)  &&  (newValue < 3000.0))
				{
					receiverTable.putDouble(receiverIndex, elevationColumnIndex, newValue);

					getDelayLog().record(labels[6], labels[7], trace.A, newValue);
				}

				if (receiverFlag != 0)  break;
			}

			// This runs once, after every receiver row in the buffer has been handled.
			model.applyReceivers();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
}
