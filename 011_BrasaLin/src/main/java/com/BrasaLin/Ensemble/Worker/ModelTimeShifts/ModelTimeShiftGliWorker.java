package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GLISaveRequest;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/*
 * Shifts the first sample of each trace by the time shift that the loaded GLI model gives for the trace's shots.
 * See EnsembleWorker_Base for detailed documentation.
 */
public class ModelTimeShiftGliWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{

	protected LinearLayoutWidget editorWidget = null;
	protected int noshiftVal = -9999;

	private static final String[] STRINGS;

	// decodes the packed string table
	static
	{
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u000b';
		int position = -1;
		int key = 98;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 90;
						break;
					case 1:
						mask = 35;
						break;
					case 2:
						mask = 111;
						break;
					case 3:
						mask = 88;
						break;
					case 4:
						mask = 91;
						break;
					case 5:
						mask = 113;
						break;
					default:
						mask = 31;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0006';
			position = -1;
			key = 63;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	public ModelTimeShiftGliWorker()
	{
		try
		{
			listensToMessenger = true;
			moduleName = STRINGS[8];
			moduleGroup = STRINGS[12];
			helpFile = STRINGS[7];
			enabled = true;
			available = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}


	@Override
	public String uniqueID() { return STRINGS[10]; }


	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[20]);
		}
		catch (Exception e2) { ExceptionMonitor.add(e2); }
	}

	public void handleParameterWidgetChanged(Object source)
	{
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorWidget == null)
				return;
		}
		catch (Exception e2) { ExceptionMonitor.add(e2); }
	}

	public void handleGenericObjectListener(Object source, Object ptr)
	{
	}

	public void storeBoolean(boolean b_)
	{
		try
		{
			parameters.bool_put(STRINGS[14], b_);
		}
		catch (Exception e2) { ExceptionMonitor.add(e2); }
	}

	public void handleMessenger(Messenger.Message message, Object source, Object ptr)
	{
	}

	//---------------------------------
	protected Ensemble ensemble = null;
	protected float[] shifts = null;

	protected void work(Ensemble inputE) throws Exception
	{
		boolean doIbreak = WorkerFlags.isStopRequested();
		try
		{
			this.ensemble = inputE;

			if(ensemble.traceCount() < 1)
				return;

			if (!RefractionContext.singleton().isModelLoaded())
			{
				return;
			}

			GLISaveRequest gliStore = RefractionContext.singleton().gliStore();
			if (!gliStore.isLoaded())
			{
				gliStore.load();
			}

			int entry = 1;
			while (true)
			{
				if (entry <= gliStore.entryCount())
				{
					gliStore.processEntry(entry);
					entry++;
					if(doIbreak)
						break;
					if(!doIbreak)
						continue;
					RefractionContext.selectShots(new int[1]);
				}
				parameters.bool_get(STRINGS[6], true);
				break;
			}

			if(gliStore == null)
			{
				errorMessage = STRINGS[19];
				workSucceeded = false;
				return;
			}

			int shiftTypeInt = inputE.dictionary().getEntryIndex(STRINGS[13], STRINGS[4]);

			//stays -9999 when the file has no such entry
			int shotBlastInt = -9999;
			if(inputE.dictionary().containsEntry(STRINGS[17], STRINGS[22]))
				shotBlastInt = inputE.dictionary().getEntryIndex(STRINGS[17], STRINGS[2]);

			int shiftAltTypeInt = inputE.dictionary().getEntryIndex(STRINGS[1], STRINGS[9]);
			int shotBlast2Int = -9999;
			if(inputE.dictionary().containsEntry(STRINGS[18], STRINGS[3]))
				shotBlast2Int = inputE.dictionary().getEntryIndex(STRINGS[18], STRINGS[11]);

			inputE.dictionary().addEntry(STRINGS[15], STRINGS[23], DataType.Double);
			inputE.dictionary().addEntry(STRINGS[16], STRINGS[0], DataType.Double);

			for (int ctr = 0; ctr < ensemble.traceCount(); ctr++)
			{
				EnsembleTrace trace = ensemble.trace(ctr);

				if(doIbreak)
					return;

				boolean noshift = trace.header().getBool(shiftTypeInt) || trace.header().getBool(shiftAltTypeInt);

				int bshot = trace.header().getInt(shotBlastInt);
				int rshot = trace.header().getInt(shotBlast2Int);

				float timeShiftMS = 0.0f;//model shift scaled by 1000 to ms
				float timeShiftMS2 = 0.0f;

				if(!noshift)
				{
					try
					{
						timeShiftMS = 1000.0f * (float) gliStore.timeShift(bshot, rshot);
						trace.data().addShiftToFirstSampleCoord(-timeShiftMS);
					}
					catch(Exception ee)
					{
						timeShiftMS = 0.0f;
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount() { return 1; }

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
				return false;
			return ensemble != null;
		}
		catch (Exception e) { throw(e); }
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return STRINGS[5];
		}
		catch (Exception e) { throw(e); }
		return STRINGS[21];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return ensemble;
			return null;
		}
		catch (Exception e) { throw(e); }
	}


	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorWidget == null)
			{
				editorWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				Messenger.singleton().addListener(this);
			}
			return editorWidget;
		}
		catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
	}

	public void reloadEditorWidgetFromParams()
	{
	}

}
