/*
 * Reads the SEG-Y files named under "FileList" in the parameter tree and hands them out in chunks
 * of up to 1000 traces. The editor widget fills itself from the tree, and widget events copy the
 * selections back through getParametersFromWidget. prepareSource opens each readable file and
 * attaches a shared dictionary. Each hasMoreEnsembles call then refills the reused m_scanEnsemble
 * from a file cursor and a trace cursor, and nextEnsemble returns that object. work only stores
 * the ensemble it is given, and output 0 hands it back.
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

public class EnsembleWorker_SyntheticData extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener,
    GenericObjectListener.Listener
{
  public EnsembleWorker_SyntheticData()
  {
    try
    {
      // Marks the worker as an input that is an ensemble source, not allowed in interactive flows
      // and needing no refraction statics project.
      Abbreviation= "SynData";
      ShortDescription= "Synthetic generation";
      WorkerType= "Input";
      InteractiveFlowsOkay= false;
      RequiresRefractionStaticsProject= false;
      EnsembleSource= true;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public String uniqueID()
  {
    return "EnsembleWorker_ScanSegy";
  }

  public void appendSegyFile(String fileName)
  {
    try
    {
      // Appends to the list the tree returns for "FileList"; nothing here stores the list back
      // with stringList_put.
      ArrayList<String> list= m_parameterTree.stringList_get("FileList");
      list.add(fileName);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public void setDictionaryFileName(String fileName)
  {
    try
    {
      // prepareSource reads this key later and uses the file only if it exists on disk.
      m_parameterTree.string_put("DictionaryFile", fileName);
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public boolean isEnsembleSource= false;

  protected Ensemble m_inputEnsemble= null;

  protected float[] m_tempArray= null;

  public boolean prepareSource()
  {
    try
    {
      // The dictionary is optional: with no key, or a path that names no existing file, m_dict
      // stays a default Segy_Dictionary.
      if (m_parameterTree.string_exists("DictionaryFile"))
      {
        String dictFileName= m_parameterTree.string_get("DictionaryFile", "");
        if (Tools_FileSystem.exists_file(dictFileName))
          m_dict.setOpenFileName(dictFileName);
      }

      m_fileList= m_parameterTree.stringList_get("FileList");
      for (String fileName : m_fileList)
      {
        Segy segy= new Segy();
        segy.setFileName(fileName);
        // Files that fail isFileOK or hold zero traces are skipped and not counted, so positions
        // in m_segyList need not match positions in m_fileList.
        if (segy.isFileOK() && segy.traceCount() > 0)
        {
          m_traceCount+= segy.traceCount();
          m_segyList.add(segy);
          segy.setSegyDictionary(m_dict);
        }
      }
      // Resets the cursors so the first hasMoreEnsembles call starts at trace 0 of the first
      // readable file.
      m_currentFileIndex= 0;
      m_currentTraceIndex= 0;
      m_totalRead= 0;

      // Returns false when no listed file contributed any trace.
      return m_traceCount > 0;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return false;
  }

  public boolean hasMoreEnsembles()
  {
    try
    {
      // Cleared first, so every call that returns false leaves the shared ensemble empty.
      m_scanEnsemble.clearTraces(false);
      if (m_traceCount < 1)
        return false;

      // Both cursors must point at a valid file before it is read.
      if (m_currentFileIndex >= m_segyList.size())
        return false;
      Segy segy= m_segyList.get(m_currentFileIndex);
      // move on to the next file once all traces of the current one were read
      while (m_currentTraceIndex >= segy.traceCount())
      {
        m_currentFileIndex++;
        if (m_currentFileIndex >= m_segyList.size())
          return false;
        segy= m_segyList.get(m_currentFileIndex);
        m_currentTraceIndex= 0;
      }

      // Only the current file name is left in the shared Extra map, so later workers can tell
      // which file the chunk came from.
      SharedData.Extra.clear();
      SharedData.Extra.put("FileName", segy.fileName());
      // Requests consecutive trace numbers from the trace cursor; for example, with the cursor at
      // 2000 this asks for traces 2000 to 2999.
      for (int n= 0; n < m_indices.length; n++)
        m_indices[n]= n + m_currentTraceIndex;
      segy.populateEnsemble(m_scanEnsemble, m_indices, m_indices.length, true, true);
      // The progress counter adds the traces actually placed in the ensemble, while the cursor
      // always moves by the full chunk length. For a 2500-trace file the cursor goes 0, 1000,
      // 2000, 3000, and the loop above then moves to the next file.
      m_totalRead+= m_scanEnsemble.traceCount();
      m_currentTraceIndex+= m_indices.length;

      return true;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
    return false;
  }

  public double percentDone()
  {
    // For example, 1500 traces read out of 6000 gives 25 percent; with no traces counted it
    // reports 0.
    if (m_traceCount > 0)
      return (100.0 * m_totalRead) / m_traceCount;
    return 0;
  }

  public Ensemble nextEnsemble()
  {
    // Returns the same object on every call, and the next hasMoreEnsembles clears and refills it.
    return m_scanEnsemble;
  }

  protected long m_traceCount= 0;

  protected Segy_Dictionary m_dict= new Segy_Dictionary();

  protected ArrayList<String> m_fileList;

  protected ArrayList<Segy> m_segyList= new ArrayList<Segy>();

  protected int m_currentTraceIndex= 0;

  protected int m_currentFileIndex= 0;

  protected long m_totalRead= 0;

  /**
   * The array length sets the chunk size of each ensemble.
   */
  protected long[] m_indices= new long[1000];

  protected Ensemble m_scanEnsemble= new Ensemble();

  public void handleParameterWidgetChanged(Object sender)
  {
  }

  public void handleGenericObjectListener(Object sender, Object data)
  {
  }

  public void getParametersFromWidget()
  {
    try
    {
      // Nothing to copy until editorWidget has built the widgets.
      if (m_mainWidget == null)
        return;
      m_parameterTree.stringList_put("FileList", m_fileWidget.fileList());
      m_parameterTree.string_put("DictionaryFile", m_dictFileWidget.getText());
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public boolean hasEditorWidget()
  {
    return true;
  }

  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      // Any item change writes both widget values back into the parameter tree.
      getParametersFromWidget();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Button or text actions also write both widget values back into the tree.
      getParametersFromWidget();
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
    }
  }

  protected LinearLayoutWidget m_mainWidget;

  protected FileWidget m_dictFileWidget;

  protected MultipleFileSelectionWidget m_fileWidget;

  public JComponent editorWidget() throws Exception
  {
    try
    {
      // The widgets are built once and filled from the tree only at that first call; later calls
      // return the same component.
      if (m_mainWidget == null)
      {
        m_mainWidget= LinearLayoutWidget.vert(3, null);

        // This class is passed in as listener, so the dictionary widget's actions reach
        // actionPerformed.
        m_dictFileWidget= new FileWidget(false, 3, "Select SEG-Y dictionary", this);
        m_mainWidget.addComponent(m_dictFileWidget, 0);

        m_fileWidget= new MultipleFileSelectionWidget("SEG-Y files");
        m_mainWidget.addComponent(m_fileWidget, 10);

        ArrayList<String> list= m_parameterTree.stringList_get("FileList");
        m_fileWidget.setFileList(list, false);

        String fileName= m_parameterTree.string_get("DictionaryFile", "");
        m_dictFileWidget.setText(fileName);
      }

      return m_mainWidget;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      throw error;
    }
  }

  protected void work(Ensemble ensemble) throws Exception
  {
    try
    {
      // Keeps the given ensemble unchanged, so output 0 is exactly the input.
      m_inputEnsemble= ensemble;
    }
    catch (Exception error)
    {
      ExceptionMonitor.add(error);
      Success= false;
      Reason= error.getMessage();
    }
  }

  public int outputCount()
  {
    return 1;
  }

  public boolean outputValid(int outputIndex) throws Exception
  {
    // Valid only after work has stored a non-null ensemble.
    if (outputIndex == 0)
      return m_inputEnsemble != null;
    return false;
  }

  public String outputName(int outputIndex) throws Exception
  {
    if (outputIndex == 0)
      return "Default";
    return "ERROR";
  }

  public void reloadEditorWidgetFromParams()
  {
  }

  public Ensemble output(int outputIndex) throws Exception
  {
    if (outputIndex == 0)
      return m_inputEnsemble;
    return null;
  }
}
