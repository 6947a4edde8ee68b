/*
 * A form, also usable as a wizard page, that collects the settings for a layer statics
 * computation. These are a name for the output statics column, an intermediate datum, a final
 * datum with a replacement velocity, and a residual raypath option. Each datum choice is a combo
 * box whose item strings are the enum Description texts; the same strings name the cards of a
 * CardLayout panel, so a selection change shows the matching parameter panel directly. checkName
 * validates the name whenever it changes and whenever the overwrite box toggles, records
 * m_columnName and enables the compute button only for a usable name. getFinalDatumGrid and
 * getIntDatumGrid turn the fixed-elevation choices into constant grids.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TomoLayerStaticsWidget extends LinearLayoutWidget implements ItemListener, ActionListener, ISimpleWizardPage, DocumentListener, GenericObjectListener.Listener
{
	/**
	 * Description is both the combo item text and the card name, so the texts must stay distinct,
	 * and editing one changes both uses.
	 */
	protected enum IntermediateDatumEnum
	{
		FixedElevation("Intermediate datum at a constant elevation"),
		FixedDepth    ("Intermediate datum at a fixed depth below the surface"),
		RefractorSurface("Intermediate datum at a refractor surface"),
		NotUsed       ("Intermediate datum not used");

		IntermediateDatumEnum(String description)
		{
			Description = description;
		}

		public final String Description;
	}

	/**
	 * Same pattern as the intermediate enum, but without a refractor-surface choice.
	 */
	protected enum FinalDatumEnum
	{
		FixedElevation("Final datum at a constant elevation"),
		FixedDepth    ("Final datum at a fixed depth below the surface"),
		NotUsed       ("Final datum not used");

		FinalDatumEnum(String description)
		{
			Description = description;
		}

		public final String Description;
	}

	/**
	 * This default name is validated by the checkName call at the end of the constructor, so the
	 * message and button match it from the start.
	 */
	protected JTextField m_txtName      = new JTextField("HybridVersion1");
	protected JLabel m_messageLabel     = new JLabel("");
	protected JCheckBox m_checkName     = new JCheckBox("Overwrite existing statics values");
	protected Color m_darkYellow        = new Color(150, 150, 0);
	/**
	 * Holds "STATICS_" plus the name only after checkName accepts the name, and is empty
	 * otherwise.
	 */
	protected String m_columnName       = "";

	protected IntermediateDatumEnum m_intDatum = IntermediateDatumEnum.FixedElevation;

	protected JComboBox<String> m_comboIntMethod = new JComboBox<String>();
	protected JPanel m_intMainPanel = new JPanel();
	protected CardLayout m_intCardLayout = new CardLayout();
		protected GridLayoutWidget m_intRefractorGrid;
		protected JCheckBox m_intRefractorSmoothCheck = new JCheckBox("Smooth refractor surface");
		protected JTextField m_intRefractorSmoothRadiusText = new JTextField("Only used if smoothing");
		protected JTextField m_intRefractorMoveDistanceText = new JTextField("Only used if smoothing");
		/**
		 * True while the smoothing fields show numbers rather than placeholder text, so their
		 * values are parsed back only when they are numeric.
		 */
		protected boolean m_hasNumbers = false;
		protected LinearLayoutWidget m_intFixedDepthWidget;
			protected JTextField m_intFixedDepthText = new JTextField("200");
		protected LinearLayoutWidget m_intFixedElevWidget;
			protected JTextField m_fintFxedElevText = new JTextField("1000");

	/**
	 * These keep the last smoothing values across toggles; 500 and 100 are shown the first time
	 * smoothing is switched on.
	 */
	protected double Intermediate_SmoothRadius = 500.0;
	protected double Intermediate_DownwardDistance = 100.0;

	protected FinalDatumEnum m_finalDatum      = FinalDatumEnum.FixedElevation;
	protected JComboBox<String> m_combo;
	protected JPanel m_mainPanel               = new JPanel();
	protected CardLayout m_cardLayout = new CardLayout();
	protected JCheckBox m_zeroMeanCheck = new JCheckBox("Force final static field to be zero-mean");
	protected JTextField m_repVelText;
		protected LinearLayoutWidget m_fixedDepthWidget;
			protected JTextField m_fixedDepthText  = new JTextField("200");
		protected LinearLayoutWidget m_fixedElevWidget;
			protected JTextField m_fixedElevText   = new JTextField("1000");
	protected JTable m_rangeTable               = new JTable();
	protected Table_SimpleModel m_rangeTableModel;
	protected JCheckBox m_chkResid = new JCheckBox("Add residual raypath correction");
	protected JButton m_btnStatics;


	//-------------------------------------------------------
	public TomoLayerStaticsWidget()
	{
	    super(Direction.Vertical, 3, null);

	    try
	    {
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			LinearLayoutWidget sub;

			//------------------------// model range table
			sub = createVertical(4, "Model ranges", 0);
			m_rangeTable.setShowGrid(true);
			m_rangeTable.setGridColor(Color.LIGHT_GRAY);
			// The table view wraps the model range table taken from the project's hybridGliData.
			m_rangeTableModel = new Table_SimpleModel(project.hybridGliData().getModelRangeTable());
			m_rangeTable.setModel(m_rangeTableModel);
			sub.addComponent(new JScrollPane(m_rangeTable), 11);
			sub.setMinimumSize(new Dimension(200, 170));

			//------------------------// statics name
			sub = createVertical(0, "Name of the statics field", 0);
			sub.addComponent(m_txtName,      0);
			sub.addComponent(m_messageLabel, 0);
			sub.addComponent(m_checkName,    0);
			// With this listener, every insert or removal in the name field reruns checkName
			// through the document callbacks.
			m_txtName.getDocument().addDocumentListener(this);
			m_checkName.setSelected(false);
			m_checkName.addActionListener(this);

			//-------------------------// intermediate datum
			sub = createVertical(0, "Intermediate datum", 0);

			// The card layout is set before any card is added to the panel.
			m_intMainPanel.setLayout(m_intCardLayout);

			//-------------------------------------// intermediate refractor parameters
			m_intRefractorGrid = new GridLayoutWidget(0, null);

			//-------------------------------------// intermediate datum fixed depth and elevation parameters
			m_intFixedDepthWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_intFixedElevWidget  = new LinearLayoutWidget(Direction.Vertical, 0, null);

			m_intFixedDepthText = m_intFixedDepthWidget.createSubTextField("Fixed depth (ft/m)", "200", null);
			m_intFixedDepthWidget.addStretch(10);

			// The field returned here replaces the one from the initialiser, so the elevation
			// field starts at "0", not "1000".
			m_fintFxedElevText = m_intFixedElevWidget.createSubTextField("Fixed Elevation (ft/m)", "0", null);
			m_intFixedElevWidget.addStretch(10);

			//-------------------------------------// intermediate refractor parameters
			int row = 0;
			m_intRefractorGrid.addSimple(row++, new JLabel(" "),         m_intRefractorSmoothCheck);
			m_intRefractorGrid.addSimple(row++, new JLabel("Smooth radius"), m_intRefractorSmoothRadiusText);
			m_intRefractorGrid.addSimple(row++, new JLabel("Downward shift"), m_intRefractorMoveDistanceText);
			m_intRefractorGrid.addComponent(new JLabel(""), row, 0, 5.0, 5.0);

			m_intRefractorSmoothCheck.setSelected(false);
			m_intRefractorSmoothCheck.addActionListener(this);
			// Both fields start disabled because the smoothing box starts unticked.
			m_intRefractorSmoothRadiusText.setEnabled(m_intRefractorSmoothCheck.isSelected());
			m_intRefractorMoveDistanceText.setEnabled(m_intRefractorSmoothCheck.isSelected());

			//-------------------------------------// intermediate datum widget
			sub.addComponent(m_comboIntMethod, 10);
			// Items follow the enum's declaration order, so index 0 selects FixedElevation.
			for(IntermediateDatumEnum ide : IntermediateDatumEnum.values())
				m_comboIntMethod.addItem(ide.Description);
			m_comboIntMethod.setSelectedIndex(0);
			// The listener is added after the initial selection, so that selection fires no event;
			// the card is shown explicitly below instead.
			m_comboIntMethod.addItemListener(this);

			// The NotUsed card is an empty panel, and it is added first.
			m_intMainPanel.add(new JPanel(), IntermediateDatumEnum.NotUsed.Description);
			m_intMainPanel.add(m_intFixedElevWidget, IntermediateDatumEnum.FixedElevation.Description);
			m_intMainPanel.add(m_intFixedDepthWidget, IntermediateDatumEnum.FixedDepth.Description);
			m_intMainPanel.add(m_intRefractorGrid, IntermediateDatumEnum.RefractorSurface.Description);
			sub.addComponent(m_intMainPanel, 10);
			// CardLayout initially shows the first card added (NotUsed), so the card must be shown
			// explicitly to match the combo's FixedElevation selection.
			m_intCardLayout.show(m_intMainPanel, (String) m_comboIntMethod.getSelectedItem());
			sub.setMinimumSize(new Dimension(200, 180));

			//-------------------------------------// final datum
			sub = createVertical(0, "Final datum", 0);

			m_mainPanel.setLayout(m_cardLayout);

			//-------------------------------------// fixed depth and elevation widgets
			m_fixedDepthWidget = new LinearLayoutWidget(Direction.Vertical, 0, null);
			m_fixedElevWidget  = new LinearLayoutWidget(Direction.Vertical, 0, null);

			m_fixedDepthText  = m_fixedDepthWidget.createSubTextField("Fixed depth (ft/m)",   "200",  null);
			m_fixedDepthWidget.addStretch(10);

			m_fixedElevText  = m_fixedElevWidget.createSubTextField("Fixed Elevation (ft/m)",   "0",  null);
			m_fixedElevWidget.addStretch(10);

			//-------------------------------------// add combo box
			m_repVelText = sub.createSubTextField("Replacement velocity", "1000", null);
			sub.addComponent(m_zeroMeanCheck, 0);
			m_combo = sub.createSubComboBox("Datum specification:", this);
			for(FinalDatumEnum ide : FinalDatumEnum.values())
				m_combo.addItem(ide.Description);
			m_combo.setSelectedIndex(0);

			m_mainPanel.add(new JPanel(),                 FinalDatumEnum.NotUsed.Description);
			m_mainPanel.add(m_fixedElevWidget,      FinalDatumEnum.FixedElevation.Description);
			m_mainPanel.add(m_fixedDepthWidget, FinalDatumEnum.FixedDepth.Description);
			sub.addComponent(m_mainPanel, 10);
			// As with the intermediate panel, the first card added is the empty NotUsed one, so
			// the selected card is shown explicitly.
			m_cardLayout.show(m_mainPanel, (String) m_combo.getSelectedItem());

			//--------------------------------------// functions to execute
			createGapLabel(20);
			addComponent(m_chkResid, 0);

			createGapLabel(20);
			m_btnStatics = createButton("Compute static", this, 0);

			addStretch(10);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// This runs last because checkName's first step disables m_btnStatics, which exists
			// only after the button is created above.
			checkName();
	    }
	    catch (Exception error)
	    {
	    	ExceptionMonitor.add(error);
	    }
	}
	//-------------------------------------------------------
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			String msg = null;
			if(data != null && data instanceof String)
				msg = (String) data;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//-------------------------------------------------------
	@Override public void dialogJustOpened()
	{

	}
	//-------------------------------------------------------
	protected Grid3D getFinalDatumGrid()
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			// The selected text is compared with the description case-insensitively. FixedDepth
			// and NotUsed both return null, as does an error, so callers must treat null as "no
			// grid".
			String method = m_combo.getSelectedItem().toString();

			//---------------------------
			if(!method.equalsIgnoreCase(FinalDatumEnum.FixedElevation.Description))
				return null;

			// Both datum methods request the grid from the project with the same three arguments.
			Grid3D grid = project.getEmptyGrid3D(200.0, 300.0, 300.0);

			// The text is read through extractDouble with 0.0 and the bounds -100000 to 100000,
			// then narrowed to float for setValue.
			float v = (float) Tools_Widget.extractDouble(m_fixedElevText, 0.0, -100000.0, 100000.0);
			grid.setValue(v);

			return grid;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}
	//-------------------------------------------------------
	protected Grid3D getIntDatumGrid()
	{
		try
		{
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			String method = m_comboIntMethod.getSelectedItem().toString();

			//---------------------------
			if(!method.equalsIgnoreCase(IntermediateDatumEnum.FixedElevation.Description))
				return null;

			Grid3D grid = project.getEmptyGrid3D(200.0, 300.0, 300.0);

			// This reads the intermediate panel's own elevation field, not m_fixedElevText.
			float v = (float) Tools_Widget.extractDouble(m_fintFxedElevText, 0.0, -100000.0, 100000.0);
			grid.setValue(v);

			return grid;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}
	//-------------------------------------------------------
	public void computeStatics()
	{
	}
	//-------------------------------------------------------
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The compute button is tested first and returns, so a click never reaches the other
			// branches.
			if(e.getSource() == m_btnStatics)
			{
				computeStatics();
				return;
			}

			if(e.getSource() == m_checkName)
			{
				checkName();
			}


			if(e.getSource() == m_intRefractorSmoothCheck)
			{
				// When the fields still hold numbers, the typed values are saved before being
				// replaced by placeholders. For example, typing 750 as the radius and unticking
				// stores 750, and ticking again shows "750.0".
				if(m_hasNumbers)
				{
					Intermediate_SmoothRadius = Tools_Widget.extractDouble(m_intRefractorSmoothRadiusText, 100.0, 1.0, 999999.0);
					Intermediate_DownwardDistance = Tools_Widget.extractDouble(m_intRefractorMoveDistanceText, 0.0, -9999.0, 999999.0);
				}

				// Unticking puts the placeholder text back and clears m_hasNumbers, so the next
				// toggle does not try to parse that text.
				if(!m_intRefractorSmoothCheck.isSelected())
				{
					m_intRefractorSmoothRadiusText.setText("Only used if smoothing");
					m_intRefractorMoveDistanceText.setText("Only used if smoothing");
					m_hasNumbers = false;
				}
				else
				{
					m_intRefractorSmoothRadiusText.setText(Double.toString(Intermediate_SmoothRadius));
					m_intRefractorMoveDistanceText.setText(Double.toString(Intermediate_DownwardDistance));
					m_hasNumbers = true;
				}

				// The enabled state is updated after the text, and it follows the box.
				m_intRefractorSmoothRadiusText.setEnabled(m_intRefractorSmoothCheck.isSelected());
				m_intRefractorMoveDistanceText.setEnabled(m_intRefractorSmoothCheck.isSelected());
			}
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	//-------------------------------------------------------
	@Override public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// The selected item string is used directly as the card name, which works only because
			// the cards were added under the same descriptions.
			if(e.getSource() == m_combo)
				m_cardLayout.show(m_mainPanel, (String) m_combo.getSelectedItem());

			if(e.getSource() == m_comboIntMethod)
				m_intCardLayout.show(m_intMainPanel, (String) m_comboIntMethod.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	//-------------------------------------------------------
	@Override public GenericObjectListener listener()
	{
		return null;
	}
	//-------------------------------------------------------
	@Override public boolean okayToGoToNextPage()
	{
		// The wizard can move on only when the name is accepted.
		return checkName();
	}
	//-------------------------------------------------------
	@Override  public void leavingPage(){}
	@Override  public void activatePage(){}
	//-------------------------------------------------------
	protected boolean checkName()
	{
		try
		{
			// The button is disabled and the column cleared up front, so every rejecting return
			// leaves them that way; only the two accepting paths enable the button.
			m_btnStatics.setEnabled(false);
			m_columnName = "";

			String name = m_txtName.getText();

			m_messageLabel.setText("");

			// For example, "ab" is rejected here and "abc" passes.
			if(name.length() < 3)
			{
				m_messageLabel.setForeground(Color.red);
				m_messageLabel.setText("Name must have at least 3 characters");
				return false;
			}

			if(!Tools_Strings.isAlphaNumeric(name, true, false))
			{
				m_messageLabel.setForeground(Color.red);
				m_messageLabel.setText("Spaces and special characters not allowed");
				return false;
			}

			//------------------------------------------------- check whether the column already exists
			String column = "STATICS_" + name;
			boolean exists = Tools_RefractionStaticsProject.columnExists(column, true, true);
			if(exists)
			{
				// An existing column is accepted only when the overwrite box is ticked, which is
				// why toggling that box reruns this check through actionPerformed.
				if(m_checkName.isSelected())
				{
					m_columnName = column;
					m_messageLabel.setForeground(m_darkYellow);
					m_messageLabel.setText(String.format("Statics values in %s will be overwritten", column));
					m_btnStatics.setEnabled(true);
					return true;
				}

				m_messageLabel.setForeground(Color.red);
				m_messageLabel.setText(String.format("Statics column %s already exists", column));
				return false;
			}

			// A new column gets a blue confirmation message, while an overwrite gets the dark
			// yellow warning.
			m_columnName = column;
			m_messageLabel.setForeground(Color.blue);
			m_messageLabel.setText(String.format("Statics written to column %s", column));
			m_btnStatics.setEnabled(true);

			return true;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}
	//-------------------------------------------------------
	@Override public void insertUpdate(DocumentEvent e)
	{
		try
		{
			// All three document callbacks rerun checkName, so the message and button follow each
			// edit of the name.
			checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	//-------------------------------------------------------
	@Override public void removeUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	//-------------------------------------------------------
	@Override public void changedUpdate(DocumentEvent e)
	{
		try
		{
			checkName();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
