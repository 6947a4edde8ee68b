package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/// <summary>
/// Reads SEG-Y files into ensembles.
/// </summary> 
public class SegyImportWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{	
	
	
	//member variables
	protected int lastEnsembleKey = -999999;
	protected int lastTraceKey = -999999;
	protected Ensemble outputEnsemble = null;
	protected float[] floatBuffer = null;
	protected LinearLayoutWidget editorLayout;
	protected JTextField firstTextField;
	protected JComboBox<String> firstTypeCombo;
	protected JCheckBox firstCheckBox;
	protected JTextField secondTextField;
	protected JComboBox<String> secondTypeCombo;
	protected JCheckBox secondCheckBox;
	protected ArrayList<String> fileNames;

	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();

	protected long totalTraces = 0l;

	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

	protected int traceOffset=0;
	protected int fileIndex=0;

	protected long tracesDone = 0;

	protected long[] traceIndices = new long[1000];
	
	protected Ensemble ensemble = new Ensemble();

	public boolean ready = true;

	protected class TraceWindow
	{
		public int count = -9999;
		public int startTrace;
		public int endTrace;
		public int stride;

		protected TraceWindow()
		{
			startTrace = -9999;
			endTrace = -9999;
			stride = -9999;
		}
	}
	
	protected class FileGroup
	{
		public Segy segy = null;
		public ArrayList<TraceWindow> ranges = new ArrayList<TraceWindow>();
		
	}
	
	private static final String[] lookupKeys;
	static {
		String[] tempKeys = new String[19];
		int keyIndex = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int seed = 70;
		boolean secondBlock = false;

		//decode the length-prefixed chunks of both encoded blocks
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();

			for (int charIndex = 0; charIndex < chars.length; charIndex++) {
				int mask;
				switch (charIndex % 7) {
					case 0:
						mask = 5;
						break;
					case 1:
						mask = 51;
						break;
					case 2:
						mask = 121;
						break;
					case 3:
						mask = 2;
						break;
					case 4:
						mask = 113;
						break;
					case 5:
						mask = 119;
						break;
					default:
						mask = 126;
						break;
				}

				chars[charIndex] = (char) (chars[charIndex] ^ (seed ^ mask));
			}

			tempKeys[keyIndex++] = new String(chars).intern();

			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}

			if (secondBlock) {
				break;
			}

			//switch to the second block
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0004';
			position = -1;
			seed = 58;
			secondBlock = true;
		}

		lookupKeys = tempKeys;
	}


	//constructor
	public SegyImportWorker()
	{
		try
		{
			workerName = lookupKeys[17];
			workerCategory = lookupKeys[3];
			workerDescription = lookupKeys[2];
			isSource = true;
			isEnabled = true;

		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public String uniqueID()
	{
		return lookupKeys[18];
	}


	public void addFileName(String fileName)
	{
		try
		{
			ArrayList<String> stringList = parameters.stringList_get(lookupKeys[15]);
			stringList.add(fileName);
			return;			
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return;
	}


	public void setInputFileName(String fileName)
	{
		try
		{			
			parameters.string_put(lookupKeys[9], fileName);
			return;			
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public boolean prepareSource()
	{
		try
		{						
			if (parameters.string_exists(lookupKeys[6]))
			{					
				String fileName = parameters.string_get(lookupKeys[9], "");
				try
				{
					if (Tools_FileSystem.exists_file(fileName))
					{					
						segyDictionary.setOpenFileName(fileName);
					}
					
				} catch (Exception e)
				{
					throw e;
				}				
			}
			
			//get list of SEGY files to be read
			fileNames = parameters.stringList_get(lookupKeys[10]);
			
			//read files to get SEGY files and total trace count
			for (String fileName : fileNames)
			{				
				//instantiate segy file
				Segy segy = new Segy();
				
				try
				{
					//set file name
					segy.setFileName(fileName);
					
					boolean ok = segy.isFileOK();
					
					if (ok)
					{
						if (segy.traceCount() > 0)
						{
							//accumulate number of traces
							totalTraces += segy.traceCount();
							
							//add file to list
							segyFiles.add(segy);
								
							//reference dictionary
							segy.setSegyDictionary(segyDictionary);													
						}									
					}					
					
				} catch (Exception e)
				{
					throw e;
				}														
			}
						
			fileIndex = 0;
			traceOffset = 0; 
			
			tracesDone = 0;
			
			return (totalTraces > 0);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			return false;
		}		
	}


	@Override
	public boolean hasMoreEnsembles()
	{		
		try
		{
			//clear ensemble
			ensemble.clearTraces(false);
			
			//validate traces left to process
			if (totalTraces < 1)
			{
				return false;
			}
			
			//validate file index
			if (fileIndex >= segyFiles.size())
			{
				return false;
			}
			
			//get segy
			Segy segy = segyFiles.get(fileIndex);
			
			while (traceOffset >= segy.traceCount())
			{
				fileIndex++;
				
				if (fileIndex >= segyFiles.size())
				{
					return false;
				}
				
				//get segy
				segy = segyFiles.get(fileIndex);
				
				traceOffset = 0;
			}			
						
			//store file name in the worker properties
			workerState.properties.clear();			
			workerState.properties.put(lookupKeys[0], segy.fileName());			
							
			//fill trace indices			
			for (int coord = 0; coord < traceIndices.length; coord++)
			{
				traceIndices[coord] = coord + traceOffset;
			}						
									
			segy.populateEnsemble(ensemble, traceIndices, traceIndices.length, true, true);
			
			tracesDone += ensemble.traceCount();
			
			traceOffset += traceIndices.length;
			
			return true;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}	
	}

	
	@Override
	public double percentDone()
	{
		if (totalTraces > 0)
		{
			return 100.0*tracesDone/totalTraces; 
		}
		
		return 0.0;
	}


	@Override
	public Ensemble nextEnsemble()
	{		
		return ensemble;
	}


	public void handleParameterWidgetChanged(Object source)
	{		
		return;
	}


	@Override
	public void getParametersFromWidget()
	{		
		try
		{
			//get widgets
			if (editorLayout == null)
			{
				return;
			}
			
			//set values into parameters
			applyWidgets(false);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
		return;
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
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				firstTextField = new JTextField("");
				firstTextField.addActionListener(this);
				
				firstTypeCombo = new JComboBox<String>();
				firstTypeCombo.addItem(DataType.Int.Description);
				firstTypeCombo.addItem(DataType.Short.Description);
				firstTypeCombo.setSelectedIndex(0);
				firstTypeCombo.addItemListener(this);
				
				firstCheckBox = new JCheckBox(lookupKeys[12]);
				firstCheckBox.setSelected(true);
				firstCheckBox.setEnabled(false);
				firstCheckBox.addActionListener(this);
				
				secondTextField = new JTextField("");
				secondTextField.addActionListener(this);
				
				secondTypeCombo = new JComboBox<String>();
				secondTypeCombo.addItem(DataType.Int.Description);
				secondTypeCombo.addItem(DataType.Short.Description);
				secondTypeCombo.setSelectedIndex(0);
				secondTypeCombo.addItemListener(this);
				
				secondCheckBox = new JCheckBox(lookupKeys[1]);
				secondCheckBox.setSelected(false);
				secondCheckBox.setEnabled(true);
				secondCheckBox.addActionListener(this);
				
				GridLayoutWidget outer = editorLayout.createGridLayoutWidget(0, lookupKeys[11], 0);
				
				int outerRow = 0;
				outer.addSimple(outerRow++, new JLabel(""), new JLabel(lookupKeys[4]), new JLabel(lookupKeys[16]), new JLabel(lookupKeys[5]));
				outer.addSimple(outerRow++, new JLabel(lookupKeys[14]), firstCheckBox, firstTextField, firstTypeCombo);
				outer.addSimple(outerRow++, new JLabel(lookupKeys[8]), secondCheckBox, secondTextField, secondTypeCombo);				
				
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
				
				editorLayout.addStretch(10);				
			}
			
			return editorLayout;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}			
	}


	protected void applyWidgets(boolean fromEvent)
	{		
		return;
	}


	@Override
	public void itemStateChanged(ItemEvent itemEvent)
	{
		try
		{
			applyWidgets(true);
			return;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			applyWidgets(true);
			return;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return;
	}
  



	
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{

			outputEnsemble = ensemble;
			
			return;
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			workMessage = e.getMessage();
			return;
		}		
	}	
	
	
	public int outputCount()
	{
		return 1;
	}


	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
			{
				return false;
			}

			return (outputEnsemble != null);
			
		} catch (Exception e)
		{
			throw e;
		}		
	}
	

	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0)
			{
				return lookupKeys[7];
			}
			
		} catch (Exception e)
		{
			throw e;
		}		
		
		return lookupKeys[13];
	}	
	
		
	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{			
			if (index == 0)
			{
				return outputEnsemble;
			}		
			
			return null;
			
		} catch (Exception e)
		{
			throw e;
		}		
	}

	
	public void reloadEditorWidgetFromParams()
	{
		return;
	}

}
