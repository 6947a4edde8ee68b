package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TimeShiftFromHeaders extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener
{
	protected LinearLayoutWidget editorPanel;
	protected Ensemble ensemble=null;
	private static final String[] strings;

	// Decodes the string table used by this worker
	static
	{
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0005';
		int position = -1;
		outer: while (true)
		{
			int key = 100;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int charIndex = 0;
				while (true)
				{
					int countCopy = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = countCopy;
					if (countCopy <= charIndex)
					{
						String value = new String(buffer).intern();
						int finalCount = charCount;
						switch (currentMode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 53;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int targetIndex = charIndex;
					char original = target[targetIndex];
					int salt;
					switch (charIndex % 7)
					{
						case 0:
							salt = 17;
							break;
						case 1:
							salt = 109;
							break;
						case 2:
							salt = 77;
							break;
						case 3:
							salt = 31;
							break;
						case 4:
							salt = 63;
							break;
						case 5:
							salt = 48;
							break;
						default:
							salt = 54;
							break;
					}
					target[targetIndex] = (char) (original ^ (xorKey ^ salt));
					charIndex++;
				}
			}
		}
	}

	public TimeShiftFromHeaders()
	{
		try
		{
			m_s_id=strings[4];
			m_s_name=strings[1];
			m_s_description=strings[7];

			m_b_hasEditorWidget=true;
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	// ###### Parameter functions

	@Override public String uniqueID() {return strings[9];}

	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this,strings[10]);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}

	public void handleMessenger(Messenger.Message m,Object src,Object data){}
	public void handleGenericObjectListener(Object src,Object data)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this,strings[13]);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try{broadcast(this,strings[10]);}
		catch(Exception e2){ExceptionMonitor.add(e2);}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(editorPanel==null)return;
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}

	public void reloadEditorWidgetFromParams(){}
	
	// ########### Widget functions

	@Override
	public boolean hasEditorWidget(){ return true;}
	
	@Override
	public javax.swing.JComponent editorWidget() throws Exception
	{
		try
		{
			if(editorPanel==null)
			{
				editorPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
				editorPanel.addStretch(10);
			}
			return editorPanel;
		}catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}

	// ########### Set up and return trace table column parameters

	public boolean requiresTraceTableColumns(){ return false;}

	// ############ Worker function

	protected void work(Ensemble input) throws Exception
	{
		try
		{
			ensemble=input;

			if(!ensemble.dictionary().containsEntry(strings[2],strings[6])) return;
			if(!ensemble.dictionary().containsEntry(strings[12],strings[5])) return;

			int key_first=ensemble.dictionary().getEntryIndex(strings[8],strings[5]);
			int key_second=ensemble.dictionary().getEntryIndex(strings[11],strings[5]);

			for(int i=0;i<input.traceCount();i++)
			{
				EnsembleTrace trace=input.trace(i);

				float firstValue=trace.header().getFloat(key_first);
				float secondValue=trace.header().getFloat(key_second);

				float shift=0;
				// Only header values below 2000 in magnitude contribute to the shift
				if(Math.abs(secondValue)<2000.0F) shift-=secondValue;
				if(Math.abs(firstValue)<2000.0F) shift-=firstValue;

				if(trace.hasData())
				{
					FloatArrayWrapper arr=trace.data();
					arr.addShiftToFirstSampleCoord(shift);
				}
			}// end of trace loop
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			m_z_valid=false;
			m_s_invalidMessage=e.getMessage();
		}
	}

	public int outputCount(){ return 1;}

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if(index!=0)return false;
			return ensemble!=null;
		}catch(Exception e){throw e;}
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if(index==0)return strings[3];
			return strings[0];
		}catch(Exception e){throw e;}
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if(index==0)return ensemble;
				
			return null;
		}catch(Exception e){throw e;}
	}
	
}
