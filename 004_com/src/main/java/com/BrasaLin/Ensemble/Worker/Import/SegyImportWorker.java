/*
 * Reads seismic traces from a list of Segy files and hands them out as a series of ensembles, each
 * covering up to 1000 consecutive trace indexes. prepareSource must run first: it builds the list
 * of usable files, attaches one shared dictionary to each, and resets the read cursors. Each
 * hasMoreEnsembles call then refills the single reusable ensembleBuffer, which nextEnsemble
 * returns. It advances fileIndex and traceOffset, and tracesDelivered drives percentDone. The
 * worker also builds a lazily created option editor, and it passes whatever work receives straight
 * through as its single output.
 */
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

public class SegyImportWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener 
{
	protected int minTraceKey = -999999;
	protected int maxTraceKey = -999999;
	/**
	 * Set by work and read by outputValid and output; it stays null until work has run.
	 */
	protected Ensemble outputEnsemble = null;
	
	protected float[] traceValues = null;
	
	protected LinearLayoutWidget editorLayout;
	protected JTextField fileNameField;
	protected JComboBox<String> fileTypeBox;
	protected JCheckBox fixedOptionCheck;
	protected JTextField secondaryField;
	protected JComboBox<String> secondaryTypeBox;
	protected JCheckBox secondaryOptionCheck;
	
	/**
	 * Paths read from the parameter list in prepareSource; files rejected there stay in this list
	 * but not in segyFiles.
	 */
	protected ArrayList<String> fileNames;
	/**
	 * Only files that opened and hold at least one trace, in their listed order, so indexes here
	 * need not match fileNames.
	 */
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	
	/**
	 * Sum of trace counts over segyFiles and the denominator of percentDone.
	 */
	protected long totalTraceCount = 0;
	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	/**
	 * Trace index within the current file where the next batch starts.
	 */
	protected int traceOffset = 0;
	protected int fileIndex = 0;
	protected long tracesDelivered = 0;
	/**
	 * The array length sets the batch size: every call to hasMoreEnsembles requests exactly this
	 * many indexes.
	 */
	protected long[] traceIndexes = new long[1000];
	/**
	 * One ensemble reused for every batch, so a caller must consume it before asking for the next.
	 */
	protected Ensemble ensembleBuffer = new Ensemble();
	
	public SegyImportWorker()
	{
		try
		{
			workerName = stringTable[17];
			workerCategory = stringTable[10];
			workerDescription = stringTable[5];
			isSourceWorker = true;
			isActive = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public String uniqueID()
	{
		return stringTable[18];
	}
	
	//add a file name to the list of files to import
	public void addFileName(String name)
	{
		try
		{
			// Appends to the list held in the parameters under key stringTable[14]; a failure is
			// only logged.
			ArrayList<String> history = parameters.stringList_get(stringTable[14]);
			history.add(name);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void setOpenFileName(String fileName)
	{
		try
		{
			// Stored under stringTable[6], the same key prepareSource reads to locate the
			// dictionary file.
			parameters.string_put(stringTable[6], fileName);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	public boolean prepareSource()
	{
		boolean result = false;
		
		try
		{
			//prepare segy dictionary by restoring segy metadata file
			if (parameters.string_exists(stringTable[0]))
			{
				String fileName = parameters.string_get(stringTable[6], "");
				
				if (Tools_FileSystem.exists_file(fileName))
				{
					segyDictionary.setOpenFileName(fileName);
				}
			}
		
			//load the list of files to import
			fileNames = parameters.stringList_get(stringTable[1]); 
			for (String fileName : fileNames)
			{
				Segy segyFile = new Segy();
				segyFile.setFileName(fileName);
				
				//only keep readable files that contain traces
				boolean fileOK = segyFile.isFileOK();
				
				if (fileOK && segyFile.traceCount() > 0)
				{
					totalTraceCount += segyFile.traceCount();
					segyFiles.add(segyFile);
					// Every kept file shares this one dictionary instance.
					segyFile.setSegyDictionary(segyDictionary);
				}
			}
			
			//finish worker initialization
			fileIndex = 0;
			traceOffset = 0;
			tracesDelivered = 0;
		
			// False when no file yielded traces, for example when every listed file is empty or
			// unreadable.
			result = totalTraceCount > 0;		
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		return result;
	}
	
	public boolean hasMoreEnsembles()
	{
		boolean result = false;
		
		try
		{
			//clear trace buffer but don't free the memory
			ensembleBuffer.clearTraces(false);
			
			if (totalTraceCount < 1)
			{
				return false;
			}
			
			//make sure fileIndex inside bounds of segyFiles list
			if (fileIndex >= segyFiles.size())
			{
				return false;
			}
			
			//obtain reference to current segy file to read data from
			Segy segyFile = segyFiles.get(fileIndex);
			
			//move on to the next file once the current one is exhausted
			while (traceOffset >= segyFile.traceCount())
			{
				fileIndex++;
				if (fileIndex >= segyFiles.size())
				{
					return false;
				}
				
				//obtain reference to new segy file
				segyFile = segyFiles.get(fileIndex);
				traceOffset = 0;
			}
			
			//record the file currently being imported
			status.properties.clear();
			status.properties.put(stringTable[8], segyFile.fileName());
			
			// Consecutive indexes from traceOffset, e.g. offset 2000 gives 2000 to 2999.
			for (int k = 0; k < traceIndexes.length; k++)
			{
				traceIndexes[k] = k + traceOffset;
			}
			
			segyFile.populateEnsemble(ensembleBuffer, traceIndexes, traceIndexes.length, true, true);
			
			// Counts the traces actually placed in the buffer rather than the number requested.
			tracesDelivered += ensembleBuffer.traceCount();
			
			// Always advances by the full batch size, and the while loop above uses this to detect
			// the end of the file.
			traceOffset += traceIndexes.length;
			result = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
		return result;
	}
	
	public double percentDone()
	{
		double result = 0.0;
		
		if (totalTraceCount > 0)
		{
			// Example: 2500 of 10000 traces delivered gives 25.0. The guard keeps an empty source
			// at 0 instead of dividing by zero.
			result = 100.0 * tracesDelivered / totalTraceCount;
		}
		
		return result;
	}
	
	/**
	 * Returns the same object every time; its contents belong to the latest hasMoreEnsembles call.
	 */
	public Ensemble nextEnsemble() { return ensembleBuffer; }
	
	public void handleParameterWidgetChanged(Object sender)
	{
		
	}

	//read the editor settings without applying them to the worker
	public void getParametersFromWidget()
	{
		try
		{
			// Nothing can be read before editorWidget has created the controls.
			if (editorLayout == null)
			{
				return;
			}
			
			boolean applyToWorker = false;
			updateEditorParameters(applyToWorker);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//return true if the worker uses a parameter widget
	public boolean hasEditorWidget() { return true; }
	
	//returns the editor widget, creating it on first use
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Built only once; later calls return the same layout.
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				fileNameField = new JTextField("");
				fileNameField.addActionListener(this);
				
				fileTypeBox = new JComboBox<String>();
				fileTypeBox.addItem(DataType.Int.Description);
				fileTypeBox.addItem(DataType.Short.Description);
				fileTypeBox.setSelectedIndex(0);
				fileTypeBox.addItemListener(this);
				
				fixedOptionCheck = new JCheckBox(stringTable[13]);
				// The first option row is always checked and cannot be changed by the user. The
				// second row below starts unchecked and stays editable.
				fixedOptionCheck.setSelected(true);
				fixedOptionCheck.setEnabled(false);
				fixedOptionCheck.addActionListener(this);
				
				secondaryField = new JTextField("");
				secondaryField.addActionListener(this);
				
				secondaryTypeBox = new JComboBox<String>();
				secondaryTypeBox.addItem(DataType.Int.Description);
				secondaryTypeBox.addItem(DataType.Short.Description);
				secondaryTypeBox.setSelectedIndex(0);
				secondaryTypeBox.addItemListener(this);
				
				secondaryOptionCheck = new JCheckBox(stringTable[2]);
				secondaryOptionCheck.setSelected(false);
				secondaryOptionCheck.setEnabled(true);
				secondaryOptionCheck.addActionListener(this);
				
				//grid with a header row followed by the option rows
				GridLayoutWidget headerLayout = editorLayout.createGridLayoutWidget(0, stringTable[4], 0);
				// Each addSimple call takes the next column value, so the header, primary and
				// secondary rows get 0, 1 and 2.
				int column = 0;
				headerLayout.addSimple(column++, new JLabel(""), new JLabel(stringTable[12]), new JLabel(stringTable[7]), new JLabel(stringTable[11]));
				
				headerLayout.addSimple(column++, new JLabel(stringTable[9]), fixedOptionCheck, fileNameField, fileTypeBox);
				headerLayout.addSimple(column++, new JLabel(stringTable[3]), secondaryOptionCheck, secondaryField, secondaryTypeBox);
				
				// Applied after all controls are added so that the size change reaches every one
				// of them.
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
				
				editorLayout.addStretch(10);
			}
			
			return editorLayout;
		}
		catch (Exception e) { ExceptionMonitor.add(e);  throw e; }
	}
	
	protected void updateEditorParameters(boolean applyToWorker)
	{
		
	}
	
	public void reloadEditorWidgetFromParams()
	{
		
	}
	
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			// Selection changes apply straight to the worker, unlike getParametersFromWidget,
			// which passes false.
			updateEditorParameters(true);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Pressing Enter in a text field or toggling a checkbox also applies the settings to
			// the worker at once.
			updateEditorParameters(true);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	//store the provided input as the output
	protected void work(Ensemble source) throws Exception
	{
		try
		{
			// Keeps a reference only; the input becomes this worker's output unchanged.
			outputEnsemble = source;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
	}
	
	//number of outputs of this worker
	public int outputCount() { return 1; }
	
	//is a output valid
	public boolean outputValid(int outputIndex) throws Exception
	{
		boolean result = false;
		
		try
		{
			switch (outputIndex)
			{
				case 0:					
					// Only index 0 exists, and it is valid only after work has stored a non-null
					// ensemble.
					result = outputEnsemble != null;
					break;
				default:
					result = false;
					break;
			}
		}
		catch (Exception e) { throw unwrapException(e); }
		
		return result;
	}
	
	//get a name that identifies the output
	public String outputName(int outputIndex) throws Exception
	{
		// Any index other than 0 keeps this fallback name.
		String result = stringTable[15];
		
		try
		{
			switch (outputIndex)
			{
				case 0:
					result = stringTable[16];
					break;
				default:
					break;
			}
		}
		catch (Exception e) { throw unwrapException(e); }
		
		return result;
	}
	
	//get the Ensemble output from source "outputIndex", returns null if output can not be determined
	public Ensemble output(int outputIndex) throws Exception
	{
		Ensemble output = null;
		
		try
		{
			// Indexes other than 0 fall through and return null.
			switch (outputIndex)
			{
				case 0:							
					output = outputEnsemble;
					break;
			}
		}
		catch (Exception e) { throw unwrapException(e); }
		
		return output;
	}
	
	protected class SegyFileEntry
	{
		public Segy segy = null;
		public ArrayList<TraceGroupState> groups = new ArrayList<TraceGroupState>();
	}
	
	protected class TraceGroupState
	{
		public int startIndex = -9999;
		public int count = -9999;
		public int offset = -9999;
		public int limit = -9999;
	}
	
	public boolean enabled = true;
	
	/**
	 * Filled by the static block below; its entries serve as the worker's texts and as parameter
	 * keys throughout the class.
	 */
	private static final String[] stringTable;

	static
	{
		//decodes the string table from two encoded blocks
		String[] decoded = new String[19];
		int decodedIndex = 0;
		
		String encoded = "";
		int lengthTotal = encoded.length();
		char blockLength = 14;
		int blockIndex = -1;
		int xorBase = 87;
		boolean secondBlock = false;
		
		while (true)
		{
			blockIndex++;
			char[] chars = encoded.substring(blockIndex, blockIndex + blockLength).toCharArray();
			
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				// The mask depends on the position within the block modulo 7, so equal characters
				// at different positions change differently.
				switch (k % 7)
				{
					case 0: mask = 98; break;
					case 1: mask = 108; break;
					case 2: mask = 89; break;
					case 3: mask = 104; break;
					case 4: mask = 10; break;
					case 5: mask = 47; break;
					default: mask = 35; break;
				}
				chars[k] = (char) (chars[k] ^ (xorBase ^ mask));
			}
			
			decoded[decodedIndex++] = new String(chars).intern();
			
			blockIndex += blockLength;
			// After each block, the character at the next position gives the length of the
			// following block.
			if (blockIndex < lengthTotal)
			{
				blockLength = encoded.charAt(blockIndex);
				continue;
			}
			
			// The second pass uses its own base and a starting length of 4, and the loop ends once
			// that pass is used up.
			if (secondBlock)
			{
				break;
			}
			
			encoded = "";
			lengthTotal = encoded.length();
			blockLength = 4;
			blockIndex = -1;
			xorBase = 13;
			secondBlock = true;
		}
		
		stringTable = decoded;
	}
	
	private static Exception unwrapException(Exception e)
	{
		// Returns the exception unchanged, so the output methods rethrow the original exception.
		return e;
	}

}
