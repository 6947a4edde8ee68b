package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Refraction.DelayTime.DelayCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayCalculator.ElevationMode;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DelayTimeSetupPanel extends LinearLayoutWidget 
implements ItemListener, ActionListener, WizardPage
	{																							// DelayTimeSetupPanel Class Definition
	protected DelayCalculator settings;
	protected JComboBox<String> modeCombo;
	protected JPanel cardPanel;
	protected CardLayout cardLayout;
	protected JTextField depthField;
	protected GridLayoutWidget columnPanel;
	protected JComboBox<String> modelCombo;
	protected JButton refreshButton;
	protected LinearLayoutWidget depthPanel;
	protected JTextField offsetField;
	protected JTextField sampleField;
	protected LinearLayoutWidget elevationPanel;
	protected JTextField shiftField;
	protected JTable depthTable;
	protected JTable elevationTable;

	
	public DelayTimeSetupPanel(DelayCalculator inSettings)
		{ // DelayTimeSetupPanel()
		super(LinearLayoutWidget.Direction.Vertical,0,null);
		
		// Instantiate fields
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		modelCombo = new JComboBox<String>();
		refreshButton = new JButton(_str[6]);
		offsetField = new JTextField(_str[10]);
		sampleField = new JTextField("");
		shiftField = new JTextField(_str[0]);
		depthTable = new JTable();
		elevationTable = new JTable();
		try	{ // try

			// Set fields
			this.settings = inSettings;

			// Assemble TOP sub panel
			addComponent(new JLabel(_str[3]),0);
			depthTable.setShowGrid(true);
			depthTable.setGridColor(java.awt.Color.LIGHT_GRAY);
			depthTable.setModel(new DataTableModel(settings.depthData));
			addComponent(new JScrollPane(depthTable),11);
			
			addComponent(new JLabel(_str[12]),0);
			elevationTable.setShowGrid(true);
			elevationTable.setGridColor(java.awt.Color.LIGHT_GRAY);
			elevationTable.setModel(new DataTableModel(settings.elevationData));
			addComponent(new JScrollPane(elevationTable),11);
			
			// Assemble Mode panels

			cardPanel.setLayout(cardLayout);

			// Model reselection panel 
			columnPanel = new GridLayoutWidget(0,null);
			int row = 0;
			columnPanel.addSimple(row++,new JLabel(_str[1]),modelCombo);
			refreshButton.addActionListener(this);
			columnPanel.addComponent(refreshButton,row++,1);
			columnPanel.addComponent(new JLabel(""),row,0,5.0,5.0);

			// Populate model combo box
			RefractionContext currContext = RefractionContext.getInstance();
			ArrayList<String> listofModels = currContext.listNames(currContext.getCurrentKey(),true);

			for (String currModel: listofModels)
				modelCombo.addItem(currModel);
				
			// Panel number 2: Fixed Elevation
			elevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			// Panel number 1: Fixed Depth
			depthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			offsetField = depthPanel.createSubTextField(_str[7],_str[11],null);
			sampleField = depthPanel.createSubTextField(_str[5],"",null);
			depthPanel.addStretch(10);

			// Fixed Elevation fields
			shiftField = elevationPanel.createSubTextField(_str[13],"",null);
			elevationPanel.addStretch(10);
			
			// NOW combo boxes
			createGapLabel(14);
			modeCombo = createSubComboBox(_str[8],this);
			
			// Populate modes combo box
			for (ElevationMode currMode: ElevationMode.values())
				modeCombo.addItem(currMode.Description);
			modeCombo.setSelectedIndex(0);
			cardPanel.add(elevationPanel,ElevationMode.FixedElevation.Description);
			cardPanel.add(depthPanel,ElevationMode.FixedDepth.Description);
			cardPanel.add(columnPanel,ElevationMode.DatabaseColumn.Description);
			
			// Assemble BOTTOM sub panel
			addComponent(cardPanel,10);
			
			// NOW fields
			depthField = createSubTextField(_str[9],_str[2],null);
			createGapLabel(14);
			
			// Show the card of the selected mode
			cardLayout.show(cardPanel,(String)modeCombo.getSelectedItem());
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // DelayTimeSetupPanel()

	@Override public void reloadDepthTable()
		{ // reloadDepthTable()
		try	{ depthTable.setModel(new DataTableModel(settings.depthData)); } catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // reloadDepthTable()
	
	@Override public void actionPerformed(ActionEvent arg0)
		{ // actionPerformed()
		try	{ if (arg0.getSource() == refreshButton)	
				{ modelCombo.removeAllItems();
				
				// Populate model combo box
				RefractionContext currContext = RefractionContext.getInstance();
				ArrayList<String> listofModels = currContext.listNames(currContext.getCurrentKey(),true);
				for (String currModel: listofModels)
					modelCombo.addItem(currModel);
				}										// ENDIF getSource() == refreshButton

		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // actionPerformed()

	protected void validateSettings()
		{ // validateSettings()
		try	{
			saveSettings();
			CheckState.checkRange(settings.elevationLimit,-888.0,888.0);
			
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // validateSettings()

	@Override public void itemStateChanged(ItemEvent arg0)
		{ // itemStateChanged()
		try	{ cardLayout.show(cardPanel,(String)modeCombo.getSelectedItem());
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // itemStateChanged()

	@Override public GenericObjectListener getListener() { return null; }

	@Override public boolean isComplete() { return true; }

	@Override public void saveSettings()
		{ // saveSettings()
		try	{
			int index = modeCombo.getSelectedIndex();
			settings.elevationMode = ElevationMode.values()[index];
			settings.modelName = modelCombo.getSelectedItem().toString();
			settings.depth = Tools_Widget.extractDouble(depthField,200.0,10.0,999999.0);
			settings.offset = Tools_Widget.extractDouble(offsetField,200.0,-999999.0,999999.0);
			settings.sample = Tools_Widget.extractDouble(sampleField,0.0,0.0,999999.0);
			settings.shift = Tools_Widget.extractDouble(shiftField,0.0,-999999.0,999999.0);

		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // saveSettings()

	@Override public void refreshTables()
		{ // refreshTables()
		try	{
			depthTable.setModel(new DataTableModel(settings.depthData));
			elevationTable.setModel(new DataTableModel(settings.elevationData));
			ArrayList<String> depthList = CheckState.loadList(_str[4]);
			java.util.Collections.sort(depthList);
		} catch (Exception ex) {ExceptionMonitor.add(ex);}
		} // refreshTables()




private static final String[] _str;

static
	{ // static
	String[] stringArray = new String[14];
	int stringCount = 0;
	String currString = "";
	int currLength = "".length();
	char delta = '\u0004';
	int lastPos = -1;

	decode: while (true)
		{ // next string
		int mask = 116;
		lastPos++;
		String workString = currString.substring(lastPos,lastPos+delta);
		int stage = -1;
		while (true)
			{ // process
			// Get next chunk
			char[] chars = workString.toCharArray(); int numChars = chars.length;
			// Mask chars
			for (int z=0; z < numChars; z++) chars[z]^=mask^((z%7==0) ? 51 :
				(z%7==1) ? 24 : (z%7==2) ? 31 : (z%7==3) ? 25 : (z%7==4) ? 47 : (z%7==5) ? 5 : 24);						// masking operation
			stringArray[stringCount++] = new String(chars).intern(); // add string
			if (stage == 0)
				{ // second table
				if ((lastPos+=delta) >= currLength) { _str = stringArray; break decode; }
				delta = currString.charAt(lastPos);
				} // second table
			else
				{ // first table
				if ((lastPos+=delta) < currLength)	// more strings?
					{ delta = currString.charAt(lastPos); continue decode; }
				// last string: switch to second table
				currString = ""; currLength = "".length(); delta = '\u0010'; lastPos = -1;
				} // first table
			mask = 42;
			lastPos++;
			workString = currString.substring(lastPos,lastPos+delta);
			stage = 0;
			} // process
		} // next string
	} // static
	}
