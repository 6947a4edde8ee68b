/*
 * Builds a wizard page of Swing controls for SEG-Y import options (compression, offset and sensor
 * ranges, trace decimation, header-based trace limits, sparse CMP gathers and noisy-trace killing)
 * and copies the chosen values into the shared SegyWizardSharedData when the page is left. Every
 * checkbox on the page registers this page as its ActionListener, so each click runs prep, which
 * recomputes which controls are enabled from the checkbox states and the shared Dimension value.
 * activatePage also runs prep, so the enable state is refreshed each time the page is shown. Text
 * fields are read only in leavingPage, not as they are typed.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Also acts as a GenericObjectListener.Listener; its handler just reruns prep, the same as a
 * checkbox click.
 */
public class Page_SegyWiz_Compression extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
{
	
	/**
	 * Shared wizard state: Dimension is read in prep, and every option is written here in
	 * leavingPage.
	 */
	protected SegyWizardSharedData m_data;

	/**
	 * Master switch: most other options are enabled only while this is selected, and header limits
	 * are collected only when it is.
	 */
	protected JCheckBox m_chkCreateCompressedData = new JCheckBox("Create compressed seismic file");
	protected JTextField m_txtMaxTime = new JTextField("2000");
	protected JTextField m_txtSampleInterval = new JTextField("4");
	
	protected JCheckBox m_chkCreateLimitOffset = new JCheckBox("Limit trace offset range");
	protected JTextField m_txtMinOffset = new JTextField("0");
	protected JTextField m_txtMaxOffset = new JTextField("50000");

	protected JCheckBox m_chkCreateLimitSensor = new JCheckBox("Limit (Receiver,Sensor) range, if defined");
	protected JTextField m_txtMinSensor = new JTextField("6");
	protected JTextField m_txtMaxSensor = new JTextField("6");

	protected JCheckBox m_chkTraceDecimation = new JCheckBox("Decimate input traces");
	protected JCheckBox m_chkTraceDecimation_ReceiverFold = new JCheckBox("Decimate using receiver fold counts");
	protected JTextField m_txtDecimation = new JTextField("5");
	
	protected JCheckBox m_chkCreateSparseCMP = new JCheckBox("Create CMP gathers");
	protected JTextField m_txtSparseSpacing = new JTextField("5280");
	protected JTextField m_txtSparseRadius = new JTextField("400");
	
	protected JCheckBox m_chkKillNoisyTraces = new JCheckBox("Kill noisy traces");
	protected JTextField m_txtNoiseWindowLength = new JTextField("100");
	protected JTextField m_txtNoiseCutoff = new JTextField("10");
	
	/**
	 * Parallel arrays sized m_numLimits in createCompressed; index n in each array belongs to the
	 * same header-limit grid row.
	 */
	protected JCheckBox[] m_chkLimitTracesUsingHeader;
	protected JComboBox[] m_comboHeaderType;
	protected JTextField[] m_txtHeaderOffset;
	protected JTextField[] m_txtHeaderMinValue;
	protected JTextField[] m_txtHeaderMaxValue;
	protected GridLayoutWidget m_limitGrid;

	
	public Page_SegyWiz_Compression(SegyWizardSharedData data)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try {
			m_data = data;
			// Sections are stacked top to bottom in this order; each create method returns null if
			// building its panel throws.
			addComponent(createCompressed(), 0);
			addComponent(createSparse(), 0);
			addComponent(createKillNoisy(), 0);

			addStretch(10);
			} // end of try
		catch(Exception error) {
			ExceptionMonitor.add(error);
		} // end of catch
	} // end of constructor
	
	@Override public void handleGenericObjectListener(Object sender, Object data)
	{
		try {
			prep();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	protected void prep()
	{
		try {			
			// The comparison ignores case, so "3d" also counts; a null Dimension throws here and
			// the catch logs it before any control has changed.
			boolean is3D = m_data.Dimension.equalsIgnoreCase("3D");
			boolean isCompressed = m_chkCreateCompressedData.isSelected();
			
			for(int n=0; n<m_numLimits; n++) {
				m_chkLimitTracesUsingHeader[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_comboHeaderType[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderOffset[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMinValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMaxValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
			}
			
			m_txtMaxTime.setEnabled(m_chkCreateCompressedData.isSelected());
			m_txtSampleInterval.setEnabled(m_chkCreateCompressedData.isSelected());
			
			// Decimation is not tied to compression, only to its own checkbox.
			m_txtDecimation.setEnabled(m_chkTraceDecimation.isSelected());
			m_chkTraceDecimation_ReceiverFold.setEnabled(m_chkTraceDecimation.isSelected());

			// Sensor and offset ranges need both their own checkbox and compression, so with
			// compression off they stay disabled even if their checkbox is ticked.
			m_txtMinSensor.setEnabled(m_chkCreateLimitSensor.isSelected() && m_chkCreateCompressedData.isSelected());
			m_txtMaxSensor.setEnabled(m_chkCreateLimitSensor.isSelected() && m_chkCreateCompressedData.isSelected());
			
			m_txtMinOffset.setEnabled(m_chkCreateLimitOffset.isSelected() && m_chkCreateCompressedData.isSelected());
			m_txtMaxOffset.setEnabled(m_chkCreateLimitOffset.isSelected() && m_chkCreateCompressedData.isSelected());
			
			// Sparse CMP gathers need a 3D survey and compression; otherwise the box is also
			// cleared, so leavingPage cannot store CreateSparse as true from an earlier selection.
			if(is3D && isCompressed) {
				m_chkCreateSparseCMP.setEnabled(true);
				}
			else {
				m_chkCreateSparseCMP.setSelected(false);
				m_chkCreateSparseCMP.setEnabled(false);
				}
			// Checked after the box may have been cleared above, so spacing and diameter switch
			// off together with it.
			m_txtSparseSpacing.setEnabled(is3D && m_chkCreateSparseCMP.isSelected());
			m_txtSparseRadius.setEnabled(is3D && m_chkCreateSparseCMP.isSelected());

			m_chkKillNoisyTraces.setEnabled(isCompressed);
			// Unticking compression also clears this box, for the same reason as the sparse CMP
			// box.
			if( ! isCompressed) m_chkKillNoisyTraces.setSelected(false);
			m_txtNoiseCutoff.setEnabled(m_chkKillNoisyTraces.isSelected());
			m_txtNoiseWindowLength.setEnabled(m_chkKillNoisyTraces.isSelected());
			
			ArrayList<float[]> arrays = new ArrayList<float[]>(); 
			for(int n=0; n<arrays.size(); n++) {
				float[] ii = arrays.get(n); 
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	@Override public void actionPerformed(ActionEvent e)
	{
		try {
			// Every checkbox click goes through the shared handler, which reruns prep; the event
			// source is not examined.
			handleGenericObjectListener(null, null);
			}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Builds the noisy-trace panel; its checkbox and both fields start disabled and are enabled
	 * only through prep once compression is selected.
	 */
	protected JComponent createKillNoisy() {
		try {
			JLabel label = new JLabel("Compression must be used. Traces may be un-killed after the project is opened");
			label.setForeground(Color.red);
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Kill noisy traces");
			main.addComponent(label, 0);
			main.addComponent(m_chkKillNoisyTraces, 0);
			main.addHorzPair(new JLabel("Noise computation window length (ms)"),  0, m_txtNoiseWindowLength,   10);
			main.addHorzPair(new JLabel("Cutoff threshhold (between 1 and 99)"),  0, m_txtNoiseCutoff, 10);
			
			m_txtNoiseWindowLength.setEnabled(false);
			m_txtNoiseCutoff.setEnabled(false);
			m_chkKillNoisyTraces.addActionListener(this);
			m_chkKillNoisyTraces.setEnabled(false);
			return main;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * Builds the sparse CMP panel; like the noisy-trace panel, all its inputs start disabled until
	 * prep sees a 3D survey with compression selected.
	 */
	protected JComponent createSparse() {
		try {
			JLabel label = new JLabel("Only works for 3D surveys. Compression must be used");
			label.setForeground(Color.red);
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Sparse CMP gather options");

			String lbl = "<html>Note - sparse CMP gathers can speed up a number of processes, "
					   + "including moveout trend definition and branch assignment using traces</html>";
			
			main.addComponent(label, 0);
			main.addComponent(new JLabel(lbl), 0);
			main.addComponent(m_chkCreateSparseCMP, 0);
			main.addHorzPair(new JLabel("CMP midpoint spacing (ft/m)"),  0, m_txtSparseSpacing,   10);
			main.addHorzPair(new JLabel("CMP diameter (ft/m)"),  0, m_txtSparseRadius, 10);
			
			m_txtSparseSpacing.setEnabled(false);
			m_txtSparseRadius.setEnabled(false);
			m_chkCreateSparseCMP.addActionListener(this);
			m_chkCreateSparseCMP.setEnabled(false);
			return main;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	/**
	 * Number of header-limit rows; as a field initializer it already holds 3 when the constructor
	 * calls createCompressed.
	 */
	protected int m_numLimits = 3;

	/**
	 * Builds the compression panel from two grids, the main option grid and the header-limit rows,
	 * and registers this page on the compression, offset, sensor and decimation checkboxes.
	 */
	protected JComponent createCompressed() {
		try {
			LinearLayoutWidget main = LinearLayoutWidget.vert(3, "Compressed option");
			
			main.addComponent(new JLabel("Note - compression ratio is approximately a factor of 3"), 0);
			main.addComponent(m_chkCreateCompressedData, 0);
			GridLayoutWidget grid = main.createGridLayoutWidget(0,0);
			
			int row = 0;
			grid.addSimple(row++, new JLabel("Maximum output time"),  m_txtMaxTime);
			grid.addSimple(row++, new JLabel("Sample interval"),  m_txtSampleInterval);

			grid.addSimple(row++, new JLabel(" "),  m_chkCreateLimitOffset);
			grid.addSimple(row++, new JLabel("Minimum offset"),  m_txtMinOffset);
			grid.addSimple(row++, new JLabel("Maximum offset"),  m_txtMaxOffset);

			grid.addSimple(row++, new JLabel(" "),  m_chkCreateLimitSensor);
			grid.addSimple(row++, new JLabel("Minimum sensor"),  m_txtMinSensor);
			grid.addSimple(row++, new JLabel("Maximum sensor"),  m_txtMaxSensor);

			grid.addSimple(row++, new JLabel(" "),  m_chkTraceDecimation);
			grid.addSimple(row++, new JLabel("Decimation ( >= 2)"),  m_txtDecimation);
			grid.addSimple(row++, new JLabel(" "),  m_chkTraceDecimation_ReceiverFold);
			// Receiver-fold decimation is preselected but starts disabled, because the decimation
			// box starts unchecked.
			m_chkTraceDecimation_ReceiverFold.setSelected(true);
			
			m_txtDecimation.setEnabled(m_chkTraceDecimation.isSelected());
			m_chkTraceDecimation_ReceiverFold.setEnabled(m_chkTraceDecimation.isSelected());

			// The sensor fields are left enabled here; the first prep call disables them.
			m_txtMaxTime.setEnabled(false);
			m_txtSampleInterval.setEnabled(false);
			m_txtMinOffset.setEnabled(false);
			m_txtMaxOffset.setEnabled(false);
			m_chkTraceDecimation.addActionListener(this);
			
			m_chkCreateCompressedData.addActionListener(this);
			
			m_chkCreateLimitOffset.addActionListener(this);
			m_chkCreateLimitSensor.addActionListener(this);
			
			m_chkLimitTracesUsingHeader = new JCheckBox[m_numLimits];
			m_comboHeaderType = new JComboBox[m_numLimits];
			m_txtHeaderOffset = new JTextField[m_numLimits];
			m_txtHeaderMinValue = new JTextField[m_numLimits];
			m_txtHeaderMaxValue = new JTextField[m_numLimits];			
			m_limitGrid = main.createGridLayoutWidget(0, "Options to limit imported traces " ,0);
			
			row = 0;
			m_limitGrid.addSimple(row++, new JLabel(""), new JLabel("Byte offset"), new JLabel("Header type"), 
					new JLabel("Minimum"), 
					new JLabel("Maximum"),
					0,1,2,2,2);
			// Each row gets a checkbox, byte offset, header type and min/max fields, all
			// defaulting to 1; the combo's item order fixes the Type index stored later, 0 for
			// 4-byte and 1 for 2-byte.
			for(int n=0; n<m_numLimits; n++){
				m_chkLimitTracesUsingHeader[n] = new JCheckBox("Apply limit");
				m_comboHeaderType[n] = new JComboBox();
				m_comboHeaderType[n].addItem("4-byte int");
				m_comboHeaderType[n].addItem("2-byte int");
				m_txtHeaderOffset[n] = new JTextField("1");
				m_txtHeaderMinValue[n] = new JTextField("1");
				m_txtHeaderMaxValue[n] = new JTextField("1");
				
				m_limitGrid.addSimple(row++, m_chkLimitTracesUsingHeader[n], m_txtHeaderOffset[n], m_comboHeaderType[n], 
											 m_txtHeaderMinValue[n], 
											 m_txtHeaderMaxValue[n],
											 0,1,2,2,2);
				}
			// Compression starts unchecked, so every row starts disabled.
			for(int n=0; n<m_numLimits; n++) {
				m_chkLimitTracesUsingHeader[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_comboHeaderType[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderOffset[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMinValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
				m_txtHeaderMaxValue[n].setEnabled(m_chkCreateCompressedData.isSelected());
			}
			return main;
			}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}

	
	@Override public void dialogJustOpened() 
	{
	}

	@Override public GenericObjectListener listener()
	{
		return null;
	}

	@Override public boolean okayToGoToNextPage()
	{
		return true; 
	}
	
	/**
	 * Stores every option whether or not its control is enabled, so a disabled field still
	 * supplies its current text.
	 */
	@Override public void leavingPage()
	{
		try {
			// Header limits get their own try, so a failure here is only printed and the options
			// below are still stored.
			try {
				// Cleared first so leaving the page again rebuilds the list instead of appending
				// duplicates; if a parse throws partway, entries added before it remain.
				m_data.ImportLimitList.clear();
				if(m_chkCreateCompressedData.isSelected()) {
					for(int n=0; n<m_numLimits; n++) {
						if(m_chkLimitTracesUsingHeader[n].isSelected()) {
							SegyWizardSharedData.CompressedImportLimit lim = new SegyWizardSharedData.CompressedImportLimit();
							// Stores the combo index, e.g. choosing "2-byte int" gives 1.
							lim.Type = m_comboHeaderType[n].getSelectedIndex();
							lim.Header = Tools_Widget.extractInteger(m_txtHeaderOffset[n], 1, 1, 237);
							lim.Min = Tools_Widget.extractInteger(m_txtHeaderMinValue[n], 1,-999999999, 999999999);
							lim.Max = Tools_Widget.extractInteger(m_txtHeaderMaxValue[n], 1,-999999999, 999999999);
							m_data.ImportLimitList.add(lim);
						}
					}
				}
			}
			catch(Exception limex) {
				limex.printStackTrace();
			}
			
			// Decimation settings are stored whether or not compression is selected.
			m_data.DecimateInput = m_chkTraceDecimation.isSelected();
			m_data.DecimateInput_ReceiverFold = m_chkTraceDecimation_ReceiverFold.isSelected();
			m_data.Decimation = Tools_Widget.extractInteger(m_txtDecimation, 2, 2, 50);

			m_data.CreateCompressed = m_chkCreateCompressedData.isSelected();
			m_data.MaxTime = (float)Tools_Widget.extractDouble(m_txtMaxTime, 2000, 200, 10000);
			m_data.OutputSampleInterval = (float)Tools_Widget.extractDouble(m_txtSampleInterval, 4, 2, 8);
			
			m_data.KillSensor = m_chkCreateLimitSensor.isSelected();
			m_data.MinSensor = Tools_Widget.extractInteger(m_txtMinSensor, 0, 0, 50000);
			m_data.MaxSensor = Tools_Widget.extractInteger(m_txtMaxSensor, 0, 0, 510000);

			m_data.KillOffsets = m_chkCreateLimitOffset.isSelected();
			m_data.MinOffset = (float)Tools_Widget.extractDouble(m_txtMinOffset, 0, 0, 50000);
			m_data.MaxOffset = (float)Tools_Widget.extractDouble(m_txtMaxOffset, 20000, 0, 510000);
			
		 	m_data.CreateSparse = m_chkCreateSparseCMP.isSelected();
			// The field is labelled as a diameter, so the stored radius is half the parsed value;
			// entering 400 stores 200.
			m_data.SparseRadius = 0.5f * (float)Tools_Widget.extractDouble(m_txtSparseRadius, 200, 40, 1000);
			m_data.SparseSpacing = (float)Tools_Widget.extractDouble(m_txtSparseSpacing, 5000, 800, 10000);

			m_data.KillNoisy = m_chkKillNoisyTraces.isSelected();
			m_data.NoiseWindow = (float)Tools_Widget.extractDouble(m_txtNoiseWindowLength, 100, 40, 1000);
			m_data.NoiseCutoff = (float)Tools_Widget.extractDouble(m_txtNoiseCutoff, 10, 1, 99);
			
 		} // end of try
		catch(Exception error) {
			ExceptionMonitor.add(error);
		} // end of catch

	}

	/**
	 * Runs prep each time the page is shown, so enable states match the current shared Dimension.
	 */
	@Override public void activatePage()
	{
		try {
			prep();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
}
