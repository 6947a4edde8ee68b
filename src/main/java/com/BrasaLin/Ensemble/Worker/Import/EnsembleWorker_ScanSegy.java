/*
 * Reads traces from a list of SEG-Y files and hands them on as consecutive ensembles of up to 1000
 * traces. prepareSource opens each listed file, keeps those that report OK with at least one
 * trace, and attaches one shared header dictionary to them. hasMoreEnsembles then walks the kept
 * files in order, moving to the next file once the trace cursor passes the current file's count,
 * and refills the single reused m_scanEnsemble that nextEnsemble returns. The editor widget stores
 * the file list and dictionary path in the parameter tree that prepareSource reads.
 */
package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class EnsembleWorker_ScanSegy extends
	EnsembleWorker_Base implements
	IParameterWidgetListener,
	ActionListener,
	ItemListener,
	GenericObjectListener.Listener
	{
	
	protected Ensemble m_inputEnsemble = null;
	protected float[] m_tempArray = null;	
	
	protected ArrayList<String> m_fileList;
	protected ArrayList<Segy> m_segyList = new ArrayList<Segy>();
	protected long m_traceCount = 0;
	protected Segy_Dictionary m_dict = new Segy_Dictionary();
	
	protected int m_currentTraceIndex = 0;
	protected int m_currentFileIndex = 0;
	protected long m_totalRead = 0;	
	
	protected long[] m_indices = new long[1000];	
	protected Ensemble m_scanEnsemble = new Ensemble();
	
	public EnsembleWorker_ScanSegy()
		{
		try
			{
			Abbreviation = "SEGY";
			ShortDescription = "SEG-Y import";
			WorkerType = "Input";
			InteractiveFlowsOkay = false;
			RequiresRefractionStaticsProject = false;
			EnsembleSource = true;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	@Override
	public String uniqueID()
		{
		return "EnsembleWorker_ScanSegy";
		}
	
	/**
	 * Adds to the FileList entry of the parameter tree, the key prepareSource reads.
	 */
	public void appendSegyFile(String fileName)
		{
		try
			{
			ArrayList<String> list = m_parameterTree.stringList_get("FileList");
			list.add(fileName);
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	public void setDictionaryFileName(String fileName)
		{
		try
			{
			m_parameterTree.string_put("DictionaryFile", fileName);
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	/**
	 * A dictionary file is opened only when the DictionaryFile key exists and names an existing
	 * file; otherwise m_dict is attached as constructed.
	 */
	public boolean prepareSource()
		{
		try 
			{			
			if(m_parameterTree.string_exists("DictionaryFile"))
				{
				String dictFileName = m_parameterTree.string_get("DictionaryFile", "");
				if(Tools_FileSystem.exists_file(dictFileName))
					m_dict.setOpenFileName(dictFileName);
				}
			
			m_fileList = m_parameterTree.stringList_get("FileList");
			for(String fileName : m_fileList)
				{
				Segy segy = new Segy();
				segy.setFileName(fileName);
				// Files that fail isFileOK or hold no traces are skipped without notice, so the
				// trace total covers only the kept files.
				if(segy.isFileOK() && segy.traceCount() > 0)
					{
					m_traceCount += segy.traceCount();
					m_segyList.add(segy);
					segy.setSegyDictionary(m_dict);
					}
				}
			
			m_currentFileIndex = 0;
			m_currentTraceIndex = 0;
			m_totalRead = 0;
			
			// Returns false when no listed file contributed a trace.
			return m_traceCount > 0;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		
		return false;
		}
	
	public boolean hasMoreEnsembles()
		{
		try
			{
			m_scanEnsemble.clearTraces(false);
			if(m_traceCount < 1)
				return false;
			
			if(m_currentFileIndex >= m_segyList.size())
				return false;
			
			// Advance to the next file once the current one is exhausted
			Segy segy = m_segyList.get(m_currentFileIndex);
			// Example: files of 2500 and 800 traces give blocks at 0, 1000 and 2000 in the first;
			// the next call finds 3000 >= 2500 and moves to the second at index 0, and after its
			// one block the cursor at 1000 passes 800 and the loop runs out of files.
			while(m_currentTraceIndex >= segy.traceCount())
				{
				m_currentFileIndex++;
				if(m_currentFileIndex >= m_segyList.size())
					return false;
				segy = m_segyList.get(m_currentFileIndex);
				m_currentTraceIndex = 0;
				}
			
			// Records which file this block comes from in the shared extra data, replacing any
			// earlier entries.
			SharedData.Extra.clear();
			SharedData.Extra.put("FileName", segy.fileName());
			
			int n;
			// Fills the index array with the next m_indices.length consecutive trace numbers,
			// starting at the cursor.
			for(n=0;n<m_indices.length;n++)
				m_indices[n] = n + m_currentTraceIndex;
			
			segy.populateEnsemble(m_scanEnsemble, m_indices, m_indices.length, true, true);
			// The total counts traces actually loaded, while the cursor moves by the full block
			// size.
			m_totalRead += m_scanEnsemble.traceCount();
			m_currentTraceIndex += m_indices.length;
			
			return true;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		
		return false;
		}
			
	/**
	 * Measured against the trace total of the kept files only.
	 */
	public double percentDone()
		{
		if(m_traceCount > 0)
			return (100.0 * m_totalRead) / m_traceCount;
		else
			return 0;
		}
	
	public Ensemble nextEnsemble()
		{
		return m_scanEnsemble;
		}
	
	public boolean isEnsembleSource = false;	
	protected LinearLayoutWidget m_mainWidget;	
	protected FileWidget m_dictFileWidget;
	protected MultipleFileSelectionWidget m_fileWidget;

	public void handleParameterWidgetChanged(Object sender)
		{
		}
	
	public void handleGenericObjectListener(Object sender, Object data)
		{
		
		}
	
	/**
	 * Copies the file list and dictionary path from the controls into the parameter tree; does
	 * nothing before editorWidget has built them.
	 */
	public void getParametersFromWidget()
		{
		try
			{
			if(m_mainWidget == null)
				return;
			
			m_parameterTree.stringList_put("FileList", m_fileWidget.fileList());
			m_parameterTree.string_put("DictionaryFile", m_dictFileWidget.getText());
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	public boolean hasEditorWidget()
		{
		return true;
		}
	
	/**
	 * Built once and reused; the first build fills the controls from the stored file list and
	 * dictionary path.
	 */
	public JComponent editorWidget()
			throws Exception
		{
		try
			{
			if(m_mainWidget == null)
				{
				m_mainWidget = LinearLayoutWidget.vert(3, null);
				
				m_dictFileWidget = new FileWidget(false, 3, "Select SEG-Y dictionary", this);
				m_mainWidget.addComponent(m_dictFileWidget, 0);
				
				m_fileWidget = new MultipleFileSelectionWidget("SEG-Y files");
				m_mainWidget.addComponent(m_fileWidget, 10);				
				
				ArrayList<String> list = m_parameterTree.stringList_get("FileList");
				m_fileWidget.setFileList(list, false);
				
				String fileName = m_parameterTree.string_get("DictionaryFile", "");
				m_dictFileWidget.setText(fileName);
				}
			
			return m_mainWidget;
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			throw error;
			}
		}
	
	public void itemStateChanged(ItemEvent e)
		{
		try
			{
			getParametersFromWidget();			
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}	
	
	/**
	 * Action events are routed here so the current control values are saved to the parameter tree.
	 */
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			getParametersFromWidget();
			}
		catch(Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}
	
	public void reloadEditorWidgetFromParams()
		{
		
		}
	
	/**
	 * Stores the ensemble handed in; output 0 returns it and is reported valid once a non-null one
	 * has arrived.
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
		return(1);
		}
	
	public boolean outputValid(int outputIndex)
		throws Exception
		{
		if(outputIndex == 0)
			return m_inputEnsemble != null;
		
		return false;
		}
	
	public String outputName(int outputIndex)
		throws Exception
		{
		if(outputIndex == 0)
			return "Default";
		
		return "ERROR";
		}
	
	public Ensemble output(int outputIndex)
		throws Exception
		{
		if(outputIndex == 0)
			return m_inputEnsemble;
		
		return null;
		}

	}
