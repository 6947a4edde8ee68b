/*
 * Builds the wizard page that sets how imported traces are compressed, thinned and filtered, and
 * saves the choices into the shared EchosWizardSharedData. The constructor stacks three sections
 * whose inputs mostly start disabled. prep then enables or clears controls from the checkbox
 * states and the survey's Dimension, and refills the header-name combos from the seismic file's
 * trace headers. Five of the checkboxes route through actionPerformed to prep, and activatePage
 * runs prep too, so enabled states track each toggle. leavingPage reads the controls into the
 * shared data, including the limit rows only when compression is on.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSharedData;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Page_EchosWiz_Compression extends LinearLayoutWidget
	implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
{
	/**
	 * Read by prep for Dimension and the seismic file, and written by leavingPage.
	 */
	protected EchosWizardSharedData m_data;
	protected JCheckBox m_chkCreateCompressedData = new JCheckBox("Create compressed seismic file");
	protected JTextField m_txtMaxTime = new JTextField("2000");
	protected JTextField m_txtSampleInterval = new JTextField("4");
	protected JCheckBox m_chkCreateLimitOffset = new JCheckBox("Limit trace offset range");
	protected JTextField m_txtMinOffset = new JTextField("0");
	protected JTextField m_txtMaxOffset = new JTextField("50000");
	
	protected JCheckBox m_chkTraceDecimation = new JCheckBox("Decimate input traces");
	protected JTextField m_txtDecimation = new JTextField("5");

	protected JCheckBox m_chkCreateSparseCMP = new JCheckBox("Create CMP gathers");
	protected JTextField m_txtSparseSpacing = new JTextField("5280");
	protected JTextField m_txtSparseRadius = new JTextField("400");
	
	protected JCheckBox m_chkKillNoisyTraces = new JCheckBox("Kill noisy traces");
	protected JTextField m_txtNoiseWindowLength = new JTextField("100");
	protected JTextField m_txtNoiseCutoff = new JTextField("10");

	/**
	 * Parallel arrays, one entry per limit row, allocated by createCompressed with m_numLimits
	 * entries; index n in each array belongs to the same row.
	 */
	protected JCheckBox[] m_chkLimitTracesUsingHeader;
	protected JComboBox[] m_comboEchosHeaderName;
	protected JTextField[] m_txtHeaderMinValue;
	protected JTextField[] m_txtHeaderMaxValue;

	public Page_EchosWiz_Compression(EchosWizardSharedData data)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			m_data = data;

			// createCompressed allocates the limit-row arrays that prep later loops over, so prep
			// fails if this call did not complete.
			addComponent(createCompressed(),0);
			addComponent(createSparse(),0);
			addComponent(createKillNoisy(),0);

			addStretch(10);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			prep();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Recomputes which inputs are enabled from the current checkbox states and the survey
	 * Dimension, unticking options whose prerequisites are off, then reloads the header combos.
	 */
	protected void prep()
	{
		try
		{
			// Dimension comes from the inherited shared data and is compared ignoring case, so
			// "3d" also counts; a null Dimension throws here and, caught below, leaves every
			// control as it was.
			final boolean is3D = m_data.Dimension.equalsIgnoreCase("3D");
			final boolean isCompressed = m_chkCreateCompressedData.isSelected();
			// Header limits apply only to compressed output, so all four controls of each row
			// follow the compression checkbox.
			for (int n = 0; n < m_numLimits; n++)
			{
				m_chkLimitTracesUsingHeader[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_comboEchosHeaderName[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMinValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMaxValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
			}
			
			m_txtMaxTime.setEnabled(m_chkCreateCompressedData.isSelected());
			m_txtSampleInterval.setEnabled(m_chkCreateCompressedData.isSelected());

			// Decimation depends only on its own checkbox, not on compression, while the offset
			// bounds below need both the offset checkbox and compression.
			m_txtDecimation.setEnabled(m_chkTraceDecimation.isSelected());
			m_txtMinOffset.setEnabled(m_chkCreateLimitOffset.isSelected() && m_chkCreateCompressedData.isSelected());
			m_txtMaxOffset.setEnabled(m_chkCreateLimitOffset.isSelected() && m_chkCreateCompressedData.isSelected());

			// Sparse CMP needs a 3D survey and compression; otherwise the box is unticked as well
			// as disabled, so an earlier choice does not reach leavingPage once either
			// prerequisite goes away.
			if (is3D && isCompressed)
				m_chkCreateSparseCMP.setEnabled(true);
			else
			{
				m_chkCreateSparseCMP.setSelected(false);
				m_chkCreateSparseCMP.setEnabled(false);
			}
			
			// Read after the possible unticking above, so the spacing and radius fields are
			// disabled in the same pass; e.g. unticking compression on a 3D survey clears the CMP
			// box and both fields go grey.
			m_txtSparseSpacing.setEnabled(is3D && m_chkCreateSparseCMP.isSelected());
			m_txtSparseRadius.setEnabled(is3D && m_chkCreateSparseCMP.isSelected());

			// Same pattern as sparse CMP: without compression the kill-noisy box is disabled and
			// unticked, which then disables its two fields below.
			m_chkKillNoisyTraces.setEnabled(isCompressed);
			if (!isCompressed)
				m_chkKillNoisyTraces.setSelected(false);
			
			m_txtNoiseCutoff.setEnabled(m_chkKillNoisyTraces.isSelected());
			m_txtNoiseWindowLength.setEnabled(m_chkKillNoisyTraces.isSelected());
			
			
			ArrayList<float[]> arrays = new ArrayList<float[]>();
			
			for (int n = 0; n < arrays.size(); n++)
			{
				float[] f = arrays.get(n);
			}
			
			// Refilling on every prep keeps the lists in step with whichever seismic file the
			// shared data holds now, while each combo's selection is kept by name.
			for (int n = 0; n < m_numLimits; n++)
			{
				fillEchosHeaderNameCombo(m_comboEchosHeaderName[n]);
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void dialogJustOpened()
	{}

	/**
	 * Goes through handleGenericObjectListener so a checkbox toggle and a listener notification
	 * run the same prep.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			handleGenericObjectListener(null,null);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Builds the kill-noisy section with its box and fields disabled; only prep enables them, and
	 * the box's listener reruns prep so its two fields follow it.
	 */
	protected JComponent createKillNoisy()
	{
		try
		{
			JLabel label = new JLabel("Compression must be used. Traces may be un-killed after the project is opened");
			label.setForeground(Color.red);
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Kill noisy traces");
			main.addComponent(label,0);
			main.addComponent(m_chkKillNoisyTraces,0);
			main.addHorzPair(new JLabel("Noise computation window length (ms)"),0,m_txtNoiseWindowLength,10);
			main.addHorzPair(new JLabel("Cutoff threshhold (between 1 and 99)"),0,m_txtNoiseCutoff,10);
			
			m_txtNoiseWindowLength.setEnabled(false);
			m_txtNoiseCutoff.setEnabled(false);

			m_chkKillNoisyTraces.addActionListener(this);
			m_chkKillNoisyTraces.setEnabled(false);
			
			return main;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * Builds the sparse-CMP section with everything disabled; prep enables the box only for
	 * compressed 3D surveys.
	 */
	protected JComponent createSparse()
	{
		try
		{
			JLabel label = new JLabel("Only works for 3D surveys. Compression must be used");
			label.setForeground(Color.red);
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Sparse CMP gather options");
			String lbl = "<html>Note - sparse CMP gathers can speed up a number of processes, including "
				+ "moveout trend definition and branch assignment using traces</html>";
			main.addComponent(label,0);
			main.addComponent(new JLabel(lbl),0);
			main.addComponent(m_chkCreateSparseCMP,0);
			main.addHorzPair(new JLabel("CMP midpoint spacing (ft/m)"),0,m_txtSparseSpacing,10);
			main.addHorzPair(new JLabel("CMP diameter (ft/m)"),0,m_txtSparseRadius,10);

			m_txtSparseSpacing.setEnabled(false);
			m_txtSparseRadius.setEnabled(false);

			m_chkCreateSparseCMP.addActionListener(this);
			m_chkCreateSparseCMP.setEnabled(false);
			
			return main;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}

	/**
	 * Number of header-limit rows; it is set before createCompressed sizes the arrays because
	 * field initializers run before the constructor body.
	 */
	protected int m_numLimits = 3;
	/**
	 * Builds the compression section: one grid of time, sample interval, offset and decimation
	 * inputs, then a second grid with a header row followed by m_numLimits limit rows.
	 */
	protected JComponent createCompressed()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Compressed option");
			main.addComponent(new JLabel("Note - compression ratio is approximately a factor of 3"),0);

			main.addComponent(m_chkCreateCompressedData,0);
			GridLayoutWidget grid = main.createGridLayoutWidget(0,0);
			int row = 0;

			grid.addSimple(row++,new JLabel("Maximum output time"),m_txtMaxTime);
			grid.addSimple(row++,new JLabel("Sample interval"),m_txtSampleInterval);
			grid.addSimple(row++,new JLabel(" "),m_chkCreateLimitOffset);

			grid.addSimple(row++,new JLabel("Minimum offset"),m_txtMinOffset);
			grid.addSimple(row++,new JLabel("Maximum offset"),m_txtMaxOffset);
			grid.addSimple(row++,new JLabel(" "),m_chkTraceDecimation);

			grid.addSimple(row++,new JLabel("Decimation ( >= 2)"),m_txtDecimation);

			m_txtDecimation.setEnabled(m_chkTraceDecimation.isSelected());

			m_txtMaxTime.setEnabled(false);
			m_txtSampleInterval.setEnabled(false);

			m_txtMinOffset.setEnabled(false);
			m_txtMaxOffset.setEnabled(false);

			m_chkTraceDecimation.addActionListener(this);
			m_chkCreateCompressedData.addActionListener(this);
			m_chkCreateLimitOffset.addActionListener(this);
			
			m_chkLimitTracesUsingHeader = new JCheckBox[m_numLimits];
			m_comboEchosHeaderName = new JComboBox[m_numLimits];
			m_txtHeaderMinValue = new JTextField[m_numLimits];
			m_txtHeaderMaxValue = new JTextField[m_numLimits];
			m_limitGrid = main.createGridLayoutWidget(0,"Options to limit imported traces ",0);

			row = 0;
			m_limitGrid.addSimple(row++, new JLabel(""),
						  new JLabel("Header Name"),  new JLabel("Minimum"), new JLabel("Maximum"), 1,2,2,2);
			
			for (int n = 0; n < m_numLimits; n++)
			{
				m_chkLimitTracesUsingHeader[n] = new JCheckBox("Apply limit");
				m_comboEchosHeaderName[n] = new JComboBox();
				m_txtHeaderMinValue[n] = new JTextField("1");
				m_txtHeaderMaxValue[n] = new JTextField("1");
				m_limitGrid.addSimple(row++, m_chkLimitTracesUsingHeader[n],
									  m_comboEchosHeaderName[n], m_txtHeaderMinValue[n], m_txtHeaderMaxValue[n], 0, 2,2,2);

			}

			for (int n = 0; n < m_numLimits; n++) // don't allow limits to be used with uncompressed data
			{
				m_chkLimitTracesUsingHeader[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_comboEchosHeaderName[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMinValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMaxValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
			}
						
			return main;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}
	protected GridLayoutWidget m_limitGrid;
	
	/**
	 * Replaces the combo's items with the seismic file's trace header names, sorted and without
	 * any named "invalid" in any letter case, then restores the previous selection when a name
	 * matches, else picks the first; with no seismic file the combo is left empty.
	 */
	void fillEchosHeaderNameCombo(JComboBox cb)
	{
		try
		{
			// Captured before removeAllItems, which clears the selection.
			Object objSelectedItem = cb.getSelectedItem();

			cb.removeAllItems();

			if (m_data.Echos_SeismicFile != null)
			{
				// The file is opened only to read header names and is closed again at the end of
				// this block.
				m_data.Echos_SeismicFile.openPecosRAF();
				int nHeaders = m_data.Echos_SeismicFile.getXtParadigmTraceFile().getHdrFields();

				ArrayList<String> headers = new ArrayList<String>();
				for (int iHeader = 0; iHeader < nHeaders; iHeader++)
				{
					String sHeader = m_data.Echos_SeismicFile.getXtParadigmTraceFile().getHdrName(iHeader);
					headers.add(sHeader);
				}

				// Plain String order puts uppercase before lowercase, e.g. "Z" sorts ahead of "a".
				Collections.sort(headers);

				nHeaders = headers.size();
				for (int i = 0; i < nHeaders; i++)
				{
					String sHeader = headers.get(i);
					if (!sHeader.equalsIgnoreCase("invalid"))
						cb.addItem(sHeader);
				}

				int iSelectedIndex = -1;
				if (objSelectedItem != null)
				{
					int nItems = cb.getItemCount();
					// No break, so if names repeat the last equal item is the one selected.
					for (int i = 0; i < nItems; i++)
					{
						String sItem = cb.getItemAt(i).toString();
						if (sItem.equals(objSelectedItem))
							iSelectedIndex = i;
					}
				}

				// Falling back to index 0 means a filled combo shows a header, so a ticked row has
				// a name to save in leavingPage.
				if (cb.getItemCount() > 0)
				{
					if (iSelectedIndex >= 0)
						cb.setSelectedIndex(iSelectedIndex);
					else
						cb.setSelectedIndex(0);
				}
				
				m_data.Echos_SeismicFile.closePecosRAF();
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public GenericObjectListener listener()
	{
		return null;
	}

	@Override
	public boolean okayToGoToNextPage()
	{
		return true;
	}

	/**
	 * Copies the controls into the shared data; values are read even from disabled inputs, so
	 * fields such as MaxTime are stored every time, while the boolean flags record whether each
	 * option is on.
	 */
	@Override
	public void leavingPage()
	{
		try
		{
			// A separate try so that a bad limit row, such as a ticked row whose combo is empty
			// (getSelectedItem returns null and toString throws), only prints the stack trace;
			// rows added before it stay and the settings below are still saved.
			try
			{
				// Clearing first means leaving the page twice does not add the same limits again.
				m_data.ImportLimitList.clear();
				if (m_chkCreateCompressedData.isSelected())
				{
					for (int n = 0; n < m_numLimits; n++)
					{
						if (m_chkLimitTracesUsingHeader[n].isSelected())
						{
							SegyWizardSharedData.CompressedImportLimit lim = new SegyWizardSharedData.CompressedImportLimit();
							lim.HeaderName = m_comboEchosHeaderName[n].getSelectedItem().toString();
							lim.Min = Tools_Widget.extractInteger(m_txtHeaderMinValue[n], 1, -999999999, 999999999);
							lim.Max = Tools_Widget.extractInteger(m_txtHeaderMaxValue[n], 1, -999999999, 999999999);
							m_data.ImportLimitList.add(lim);
						}
					}
				}
			}
			catch(Exception limex)
			{
				limex.printStackTrace();
			}
			m_data.DecimateInput = m_chkTraceDecimation.isSelected();
			m_data.Decimation = Tools_Widget.extractInteger(m_txtDecimation, 2, 2, 50);
			m_data.CreateCompressed = m_chkCreateCompressedData.isSelected();
			
			m_data.MaxTime = (float)Tools_Widget.extractDouble(m_txtMaxTime, 2000, 200, 10000);
			m_data.OutputSampleInterval = (float)Tools_Widget.extractDouble(m_txtSampleInterval, 4, 2, 8);

			m_data.KillOffsets = m_chkCreateLimitOffset.isSelected();
			m_data.MinOffset = (float)Tools_Widget.extractDouble(m_txtMinOffset, 0, 0, 50000);
			m_data.MaxOffset = (float)Tools_Widget.extractDouble(m_txtMaxOffset, 20000, 0, 510000);

			// CreateSparse and KillNoisy below are false whenever prep last saw their
			// prerequisites missing, because prep unticks those boxes.
			m_data.CreateSparse = m_chkCreateSparseCMP.isSelected();
			// the field holds the CMP diameter
			m_data.SparseRadius = 0.5f*(float)Tools_Widget.extractDouble(m_txtSparseRadius, 200, 40, 1000);
			m_data.SparseSpacing = (float)Tools_Widget.extractDouble(m_txtSparseSpacing, 5000, 800, 10000);

			m_data.KillNoisy = m_chkKillNoisyTraces.isSelected();
			m_data.NoiseWindow = (float)Tools_Widget.extractDouble(m_txtNoiseWindowLength, 100, 40, 1000);
			m_data.NoiseCutoff = (float)Tools_Widget.extractDouble(m_txtNoiseCutoff, 10, 1, 99);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Reruns prep on each visit so a Dimension or seismic file chosen on an earlier page shows in
	 * the enabled controls and header lists.
	 */
	@Override
	public void activatePage()
	{
		try
		{
			prep();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
