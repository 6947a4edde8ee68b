/*
 * Writes incoming ensembles to a SEG-Y file, laid out by a chosen dictionary, and passes each
 * ensemble on unchanged as the single output. The editor widget is built once and filled from the
 * parameter tree. getParametersFromWidget copies the widget values back into the tree. On the
 * first ensemble of a Processing sequence, the exporter is configured from the tree and the file
 * is prepared. Each ensemble after that is appended. m_parameterTree, m_exporter and
 * m_inputEnsemble carry state between calls.
 */
package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_ExportSegy_NoProjectRequired extends EnsembleWorker_Base implements GenericObjectListener.Listener
	{
	/**
	 * Set by work before the sequence-type check, so output(0) returns the ensemble even when
	 * nothing is exported.
	 */
	protected Ensemble m_inputEnsemble;

	public EnsembleWorker_ExportSegy_NoProjectRequired()
		{
		try
			{
			m_inputEnsemble = null;
			Abbreviation = "SEGYEXP";
			ShortDescription = "SEG-Y file export (project not required)";
			WorkerType = "Output";
			RequiresRefractionStaticsProject = false;
			InteractiveFlowsOkay = false;
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}
		}

	/**
	 * Events from the two file widgets, which get this object as listener, are ignored.
	 */
	@Override
	public void handleGenericObjectListener(Object object, Object reason)
		{

		}

	@Override
	public String uniqueID()
		{
		return "EnsembleWorker_ExportSegy_NoProjectRequired";
		}

	protected LinearLayoutWidget m_editor;
	protected FileWidget m_dictFileWidget;
	protected FileWidget m_outFileWidget;
	protected JTextField m_txtSampleCount;
	protected JTextField m_txtDigi;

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
			// The editor is built only once, so the parameter tree is read into the fields only on
			// this first call. Later calls return the existing widget.
			if (m_editor == null)
				{
				m_editor = LinearLayoutWidget.vert(3, null);

				m_dictFileWidget = new FileWidget(false, 3, "Select SEG-Y dictionary", this);
				m_outFileWidget = new FileWidget(false, 3, "Select output SEG-Y file name", this);
				// The dictionary widget keeps its default mode. Only the output widget is switched
				// away from opening an existing file.
				m_outFileWidget.OpenFile = false; // output file: not an open-file dialog.

				m_editor.addComponent(m_dictFileWidget, 0);
				m_editor.addComponent(m_outFileWidget, 0);

				GridLayoutWidget grid = new GridLayoutWidget(3, null);
				m_txtSampleCount = new JTextField();
				m_txtDigi = new JTextField();
				int row = 0;
				grid.addSimple(row++, new JLabel("Output sample count"), m_txtSampleCount);
				grid.addSimple(row++, new JLabel("Sample interval (ms)"), m_txtDigi);
				m_editor.addComponent(grid, 0);
				m_editor.addStretch(10);

				//read parameters.
				String dictName;
				String outName;
				int numSamp;
				double digi;

				// Keys missing from the tree fall back to empty file names, 500 samples and 4.0
				// ms.
				dictName = m_parameterTree.string_get("DictFile", "");
				outName = m_parameterTree.string_get("OutFile", "");
				numSamp = m_parameterTree.int_get("NumSamp", 500);
				digi = m_parameterTree.double_get("Digi", 4.0d);
				// Only the displayed interval is clamped to 0.25 to 10 ms, so a stored 20.0 shows as
				// 10.0 while the tree still holds 20.0.
				digi = Math.max(digi, 0.25d);
				digi = Math.min(digi, 10.0d);
				m_txtDigi.setText(Double.toString(digi));

				m_dictFileWidget.setText(dictName);
				m_outFileWidget.setText(outName);
				m_txtSampleCount.setText(Integer.toString(numSamp));

				}
			return m_editor;
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			return null;
			}
		}

	@Override
	public void getParametersFromWidget()
		{
		try
			{
			// Without a built editor the widget fields are null, so the tree keeps its stored
			// values.
			if (m_editor == null)
				return;

			m_parameterTree.string_put("DictFile", m_dictFileWidget.getText());
			m_parameterTree.string_put("OutFile", m_outFileWidget.getText());
			int numSamp = Tools_Widget.extractInteger(m_txtSampleCount, 100, 0, 2000);
			m_parameterTree.int_put("NumSamp", numSamp);
			double digi = Tools_Widget.extractDouble(m_txtDigi, 4.0d, 0.25, 10.0d);
			m_parameterTree.double_put("Digi", digi);
			}
		catch (Exception error)
			{
			ExceptionMonitor.add(error);
			}

		}

	protected Segy_Exporter m_exporter;

	protected void work(Ensemble ensemble) throws Exception
		{
		try
			{
			m_inputEnsemble = ensemble;
			// In other sequence types the ensemble is still recorded for output, but nothing is
			// written.
			if (SharedData.Type != EnsembleWorker_Sequence.SequenceType.Processing)
				return;
			// Setup runs on the first ensemble only. getParametersFromWidget runs first so that
			// edits in an open editor reach the tree before it is read.
			if (m_exporter == null)
				{
				getParametersFromWidget();
				m_exporter = new Segy_Exporter();
				String dictFile = m_parameterTree.string_get("DictFile", "");

				m_exporter.Dictionary = new Segy_Dictionary();
				m_exporter.Dictionary.setOpenFileName(dictFile);
				m_exporter.FileName = m_parameterTree.string_get("OutFile", "");
				m_exporter.OutputSampleCount = m_parameterTree.int_get("NumSamp", 500);
				// The tree stores a double and the exporter takes a float, so 4.0 becomes 4.0f.
				m_exporter.OutputDigi = (float) m_parameterTree.double_get("Digi", 4.0d);
				// The file is prepared once here, and every later call only appends, so ensembles
				// land in the file in the order they arrive.
				m_exporter.prepareFile();
				}
			m_exporter.appendEnsemble(ensemble);
			// the input ensemble is passed on untouched as the output.
			}
		catch (Exception error)
			{
			// Errors are not rethrown. They are reported by setting Success to false and putting
			// the message in Reason.
			ExceptionMonitor.add(error);
			Success = false;
			Reason = error.getMessage();
			}
		}

	public int outputCount()
		{
		return 1;
		}

	/**
	 * Index 0 is the only output. It is valid once any ensemble has reached work.
	 */
	public boolean outputValid(int outputIndex) throws Exception
		{
		if (outputIndex == 0)
			return m_inputEnsemble != null;
		return false;
		}

	/**
	 * Any index other than 0 gets the name "ERROR". In output, any other index returns null.
	 */
	public String outputName(int outputIndex) throws Exception
		{
		if (outputIndex == 0)
			return "Default";
		return "ERROR";
		}

	@Override
	public Ensemble output(int outputIndex) throws Exception
		{
		if (outputIndex == 0)
			return m_inputEnsemble;
		return null;
		}

	public void reloadEditorWidgetFromParams()
		{
		}

	}
