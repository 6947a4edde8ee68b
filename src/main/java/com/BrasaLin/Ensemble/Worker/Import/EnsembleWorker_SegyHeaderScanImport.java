/*
 * Reads SEG-Y files listed in the parameter tree and hands their traces downstream in fixed blocks
 * of 1000 consecutive trace indices, moving from one file to the next. prepareSource opens the
 * files, keeps those with traces, attaches an optional header dictionary and resets the cursors.
 * It must run before hasMoreEnsembles, which fills the reused m_scanEnsemble that nextEnsemble
 * returns. An editor widget offers two header byte-offset/type rows, and every change to them goes
 * through getAll. The work/output methods pass the incoming ensemble through on output 0.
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

public class EnsembleWorker_SegyHeaderScanImport extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * Pairs two header values with a trace index range. Every field starts at -9999 until it is
	 * assigned.
	 */
	protected class Entry
	{
		public int Header1 = -9999;
		public int Header2 = -9999;
		public int StartIndex = -9999;
		public int EndIndex = -9999;
	}
	
	/**
	 * Associates one opened SEG-Y file with its list of header entries.
	 */
	protected class SegyEntry
	{
		public Segy SegyFile = null;
		public ArrayList<Entry> List = new ArrayList<Entry>();
	}
	
	protected int m_currentHeader1 = -999999;
	protected int m_currentHeader2 = -999999;
	
	protected Ensemble m_inputEnsemble = null;  // This workers 'master' input, to pass on.
	protected float[] m_tempArray = null;
	
	protected LinearLayoutWidget m_mainWidget;
	protected JTextField m_textHeader1;
	protected JComboBox<String> m_comboType1;
	protected JCheckBox m_checkOn1;
	protected JTextField m_textHeader2;
	protected JComboBox<String> m_comboType2;
	protected JCheckBox m_checkOn2;
	
	protected ArrayList<String> m_fileList;
	protected ArrayList<Segy> m_segyList = new ArrayList<Segy>();
	protected long m_traceCount = 0;
	protected Segy_Dictionary m_dict = new Segy_Dictionary();
	
	protected int m_currentTraceIndex = 0;
	protected int m_currentFileIndex = 0;

	protected long m_totalRead = 0;
	
	/**
	 * Block size: each hasMoreEnsembles call requests exactly this many consecutive trace indices.
	 */
	protected long[] m_indices = new long[1000];   //Process in this chunk size.
	protected Ensemble m_scanEnsemble = new Ensemble();

	public EnsembleWorker_SegyHeaderScanImport()
	{
		try
		{
			Abbreviation = "SEGY";
			ShortDescription = "SEG-Y import: gathers based on header values";
			WorkerType = "Input";
			InteractiveFlowsOkay = true;
			EnsembleSource = true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public String uniqueID() 
	{
		return "EnsembleWorker_SegyHeaderScanImport";
	}	

	/**
	 * Appends to the "FileList" parameter that prepareSource reads, so files must be added before
	 * prepareSource runs.
	 */
	public void appendSegyFile(String fileName)
	{
		try
		{
			ArrayList<String> list = m_parameterTree.stringList_get("FileList");
			list.add(fileName);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * The dictionary is applied in prepareSource only if the named file exists at that time.
	 * Otherwise the default Segy_Dictionary stays in use.
	 */
	public void setDictionaryFileName(String fileName)
	{
		try
		{
			m_parameterTree.string_put("DictionaryFile", fileName);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	public boolean isEnsembleSource = true;

	@Override
	public boolean prepareSource()
	{
		try
		{
			if (m_parameterTree.string_exists("DictionaryFile"))
			{
				String dictFileName = m_parameterTree.string_get("DictionaryFile", "");
				if (Tools_FileSystem.exists_file(dictFileName))  m_dict.setOpenFileName(dictFileName);
			}
			
			m_fileList = m_parameterTree.stringList_get("FileList");

			Segy segy;
			// Files that fail isFileOK or have no traces are skipped silently. Only kept files
			// count toward m_traceCount and share the one dictionary.
			for (String fileName : m_fileList)
			{
				segy = new Segy();
				segy.setFileName(fileName);
				if (segy.isFileOK() && segy.traceCount() > 0)
				{
					m_traceCount += segy.traceCount();
					m_segyList.add(segy);
					segy.setSegyDictionary(m_dict);
				}
			}

			m_currentFileIndex = 0;
			m_currentTraceIndex = 0;
			m_totalRead = 0;
			
			// False when no listed file contributed any trace, which also makes hasMoreEnsembles
			// return false at once.
			return (m_traceCount > 0);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	@Override
	public boolean hasMoreEnsembles()
	{
		try
		{
			m_scanEnsemble.clearTraces(false);

			if (m_traceCount < 1) return false;

			//progress through the segy files and the traces
			
			if (m_currentFileIndex >= m_segyList.size()) return false;

			Segy segy = m_segyList.get(m_currentFileIndex);
			
			// Skips forward past every file whose traces have all been requested, so a fully read
			// file moves the cursor to trace 0 of the next one. Example: files of 2500 and 800
			// traces give blocks at 0, 1000 and 2000 of the first, then 0 of the second, and the
			// next call returns false.
			while(m_currentTraceIndex >= segy.traceCount())
			{
				m_currentFileIndex++;
				if (m_currentFileIndex >= m_segyList.size()) return false;
				segy = m_segyList.get(m_currentFileIndex);				
				m_currentTraceIndex = 0;
			}
			
			// Publishes the source file name of the current block through the shared data for
			// other workers.
			SharedData.Extra.clear();
			SharedData.Extra.put("FileName", segy.fileName());

			// Indices run from the cursor upward without being clipped to the file's trace count,
			// so the last block of a file can ask for indices past its end.
			for (int n=0; n<m_indices.length; n++)
			{
				m_indices[n] = n + m_currentTraceIndex;
			}

			segy.populateEnsemble(m_scanEnsemble, m_indices, m_indices.length, true, true);

			// Progress counts the traces actually placed in the ensemble, not the number of
			// indices requested.
			m_totalRead += m_scanEnsemble.traceCount();
			
			// Advances by the full block size regardless of how many traces were loaded.
			m_currentTraceIndex += m_indices.length;

			return true;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	@Override
	public double percentDone()
	{
		// Example: 3300 total traces with 1000 read gives about 30.3.
		if (m_traceCount > 0) return 100.0 * m_totalRead / m_traceCount;
		else return 0;
	}

	@Override
	public Ensemble nextEnsemble()
	{
		return m_scanEnsemble;
	}

	public void handleParameterWidgetChanged(Object sender)
	{
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (m_mainWidget == null) return;

			getAll(false);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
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
			if (m_mainWidget == null)
			{	
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				m_textHeader1 = new JTextField("1");
				m_textHeader1.addActionListener(this);

				m_comboType1 = new JComboBox<String>();
				m_comboType1.addItem(DataType.Int.Description);
				m_comboType1.addItem(DataType.Short.Description);
				m_comboType1.setSelectedIndex(0);
				m_comboType1.addItemListener(this);
				
				// Header #1 is fixed on and cannot be unchecked, while header #2 starts off and
				// can be switched on.
				m_checkOn1 = new JCheckBox("Header in use");
				m_checkOn1.setSelected(true);
				m_checkOn1.setEnabled(false);
				m_checkOn1.addActionListener(this);

				m_textHeader2 = new JTextField("1");
				m_textHeader2.addActionListener(this);

				m_comboType2 = new JComboBox<String>();
				m_comboType2.addItem(DataType.Int.Description);
				m_comboType2.addItem(DataType.Short.Description);
				m_comboType2.setSelectedIndex(0);
				m_comboType2.addItemListener(this);

				m_checkOn2 = new JCheckBox("Header in use");
				m_checkOn2.setSelected(false);
				m_checkOn2.setEnabled(true);
				m_checkOn2.addActionListener(this);
				
		        GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget( 0, "Headers", 0);
		        
		        int row = 0;
		        grid.addSimple(row++, new JLabel(""), new JLabel("In use:"), new JLabel("Byte offset"), new JLabel("Data type"));
			    grid.addSimple(row++, new JLabel("Header #1: "), m_checkOn1, m_textHeader1, m_comboType1);
		        grid.addSimple(row++, new JLabel("Header #2: "), m_checkOn2, m_textHeader2, m_comboType2);
			    
				Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);
 
		        m_mainWidget.addStretch(10);
			}

			return m_mainWidget;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	protected void getAll(boolean broadcast)
	{
	}
	 
	@Override  
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
    }

	@Override  
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll(true);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Stores the incoming ensemble so output(0) can pass it on. On error it marks the worker as
	 * failed and records the message.
	 */
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			m_inputEnsemble = ensemble;
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

    public boolean outputValid(int outputIndex) throws Exception
    {
    	// Output 0 is valid only after work has stored a non-null ensemble.
    	if (outputIndex == 0) return (m_inputEnsemble != null);
    	return false;
    }
    
    public String outputName(int outputIndex) throws Exception
    {
    	if (outputIndex == 0) return "Default";
    	return "ERROR";
    }
    
	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		if (outputIndex == 0) return m_inputEnsemble;
		return null;
	}

	public void reloadEditorWidgetFromParams() 
	{
	}
}
