package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.Tomography.TomographyDelayData;
import com.BrasaLin.Refraction.Tomography.TomographyProfile;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.Java2D.ChartCanvas;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionEventSource;
import com.BrasaLin.Windows.Refraction.Tomography.EikonalModel;
import com.BrasaLin.Windows.Shared.OptionsBar;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
* This panel lets the user select a folder with an FWI model and view the model.
* <p>
* The panel also lets the user run the tomography, apply a weight to the model and export
* computed values as a new column of the shot and receiver tables.
*/

public class FwiRefractionPanel extends JSplitPane  implements ApplicationPanel,ActionListener,
															   GenericObjectListener.Listener,
															   ItemListener, 
															   Messenger.Listener,
																OptionsBar.Listener{
	// panel with the model view selection and the model plot
	protected class ModelSelectionPanel extends LinearLayoutWidget
	implements ActionListener,ItemListener
	{
		// public member variables
		public PlotPanel plot;
		
		// user controlled gui components related to model selection
		public JComboBox<String> sourceCombo = new JComboBox<String>();
		public JComboBox<String> indexCombo = new JComboBox<String>();
		public JTextField valueField = new JTextField("");
		public JCheckBox firstCheckBox = new JCheckBox(panelStrings[9]);
		public JCheckBox secondCheckBox = new JCheckBox(panelStrings[7]);
		public JButton actionButton;
		
		// a couple of items to keep track of widget state
		public boolean ignoreEvents = false;
		
		public ModelSelectionPanel(boolean includeItems)
		{
			super(Direction.Vertical, 0, null);
			
			try
			{
				LinearLayoutWidget horz = createHorizontal(0, null, 0);
				
				horz.addComponent(sourceCombo, 0);
				horz.addComponent(new JLabel(panelStrings[2]), 0);
				horz.addComponent(indexCombo, 2);
				horz.addComponent(new JLabel(panelStrings[10]), 0);
				horz.addComponent(valueField, 2);
				sourceCombo.addItem(panelStrings[4]);
				sourceCombo.addItem(panelStrings[8]);
				sourceCombo.addItem(panelStrings[5]);
				sourceCombo.addItem(panelStrings[0]);
				sourceCombo.setSelectedIndex(0);
				sourceCombo.addItemListener(this);
				indexCombo.addItemListener(this);
				valueField.addActionListener(this);
				valueField.setEnabled(sourceCombo.getSelectedIndex() == 3);
				indexCombo.setEnabled(sourceCombo.getSelectedIndex() == 1 || sourceCombo.getSelectedIndex() == 2);
				LinearLayoutWidget horz2 = createHorizontal(0, null, 0);
				horz2.addComponent(secondCheckBox, 0);
				secondCheckBox.addActionListener(this);
				horz2.addComponent(firstCheckBox, 0);
				firstCheckBox.addActionListener(this);
				actionButton = horz2.createButton(panelStrings[6], this, 0);
				horz2.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(horz,-2, null, true);
				Tools_FontChanger.changeSizeOfFont(horz2,-2, null, true);
				
				// now make the plot
				plot = new PlotPanel(true);
				plot.setZoomable(true,true);
				plot.setScrollable(true, true);
				addComponent(plot, 10);
			}
			catch (Exception e) 
			{
				// record the exception and show the message to the user
				ExceptionMonitor.add(e);
			}
		}
		
		/** This method refreshes the combo boxes from the current velocity model. */
		public void refreshValues()
		{
			try 
			{
				FwiModel model = RefractionContext.instance().fwiModel();
				indexCombo.removeAllItems();
				
				if(model == null) return;
				
				for(int item = 0; item < model.countZ(); item++)
				{
					double elevation = model.originZ() + item * model.spacingZ();
					String number = Double.toString(elevation);
					indexCombo.addItem(number);
				}
				
				indexCombo.setSelectedIndex(0);
			} catch (Exception e) 
			{
				// record the exception and show the message to the user
				ExceptionMonitor.add(e);
			}		
		}
		
		/** This method refreshes the plot panel using the items selected from the combo boxes.	*/
		public void updatePlot()
		{
			try 
			{
				FwiModel model = RefractionContext.instance().fwiModel();
				
				ChartCanvas canvas = plot.canvas(); 
				
				canvas.clear();  // clear the chart
				if(model == null)
				{
					canvas.refresh();			// make sure plot is updated
					return;
				}
				
				Geometry geom = null;
				
				// possibly extract a depth slice
				if(sourceCombo.getSelectedIndex() == 0)
				{
					geom = model.depthSlice();
				}
				
				// possibly extract a slice at the selected index
				if(sourceCombo.getSelectedIndex() == 1)
				{
					int total = indexCombo.getSelectedIndex();
					geom = model.sliceX(total);
				}
				
				if(sourceCombo.getSelectedIndex() == 2)
				{
					int total = indexCombo.getSelectedIndex();
					geom = model.sliceY(total);
				}
				
				// possibly extract an iso-surface
				if(sourceCombo.getSelectedIndex() == 3)
				{
					float value =  (float)Tools_Widget.extractDouble(valueField, 0.0, 0.0, 100000.0);
					geom = model.isoSurface(value);
				}
				
				// add the model geometry to the plot
				if(geom != null)
				{
					geom.visible = true;
					canvas.add(geom, 0);
				}
				
				try
				{
					// possibly add the first overlay to the plot
					if(firstCheckBox.isSelected()) canvas.add(DebugFlags.loadOverlay(panelStrings[3]), 0);
				} catch (Exception e1) 
				{
					e1.printStackTrace();
				}
								
				try 
				{
					// possibly add the second overlay to the plot
					if(secondCheckBox.isSelected()) canvas.add(DebugFlags.loadOverlay(panelStrings[1]), 0);
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				
				// update the plot
				canvas.settings().setDrawMode(DisplayMode.DrawMode.Basemap);
				canvas.refresh();			// make sure plot is updated
				
			} 
			catch (Exception e) 
			{
				// record the exception and show the message to the user
				ExceptionMonitor.add(e);
			}
		}
		
		/** This method responds to a selection change so it can update the enabled options and the plot. */
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			try 
			{
				if(ignoreEvents) return;
				
				valueField.setEnabled(sourceCombo.getSelectedIndex() == 3);
				indexCombo.setEnabled(sourceCombo.getSelectedIndex() == 1 || sourceCombo.getSelectedIndex() == 2);
				
				if(e.getSource() == sourceCombo) updatePlot();
				if(e.getSource() == indexCombo) updatePlot();
			} catch (Exception e2) 
			{
				// record the exception and show the message to the user
				ExceptionMonitor.add(e2);
			}

		}

		/** This method updates the plot when the user makes a change in the selection */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				updatePlot();
			} catch (Exception e1) 
			{
				// record the exception and show the message to the user
				ExceptionMonitor.add(e1);
			}
		}

		private static final String[] panelStrings;

		// decodes the string table of this panel
		static {
			String[] decoded = new String[11];
			int count = 0;
			String encoded = "";
			int encodedLength = ""
					.length();
			char partLength = '\u0017';
			int position = -1;
			outer: while (true) {
				int key = 22;
				position++;
				String part = encoded.substring(position, position + partLength);
				int stage = -1;
				while (true) {
					char[] chars = part.toCharArray();
					for (int index = 0; index < chars.length; index++) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 84;
								break;
							case 1:
								mask = 54;
								break;
							case 2:
								mask = 1;
								break;
							case 3:
								mask = 69;
								break;
							case 4:
								mask = 116;
								break;
							case 5:
								mask = 8;
								break;
							default:
								mask = 99;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
					}
					String value = new String(chars).intern();
					switch (stage) {
						case 0:
							decoded[count++] = value;
							if ((position += partLength) < encodedLength) {
								partLength = encoded.charAt(position);
								break;
							}
							panelStrings = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += partLength) < encodedLength) {
								partLength = encoded.charAt(position);
								continue outer;
							}
							encoded = "";
							encodedLength = "".length();
							partLength = '\n';
							position = -1;
							break;
					}
					key = 52;
					position++;
					part = encoded.substring(position, position + partLength);
					stage = 0;
				}
			}
		}
	}

	// model selection panels with their plots
	protected ModelSelectionPanel modelPanel = new ModelSelectionPanel(true);
	protected ModelSelectionPanel secondModelPanel = new ModelSelectionPanel(false);
	
	// time plots for tomography
	protected MultiPlotPanel multiPlot;

	// source of the selection events from the model plot
	protected SelectionEventSource selectionSource = new SelectionEventSource();
	
	// gui components related to tomography fwi
	protected JButton runButton;
	protected ComboStringListWrapper folderList = new ComboStringListWrapper();
	protected boolean updating = true;
	protected JLabel firstValueLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel secondValueLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel countXLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel countYLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel countZLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel totalLabel = new JLabel("", JLabel.RIGHT);
	protected JTextField gridXField;
	protected JTextField gridYField;
	protected JTextField gridZField;
	protected JTextField spacingField;
	protected JButton browseButton;
	protected JTextField threadCountField;
	protected JButton parallelButton;
	protected ComboStringListWrapper columnCombo;
	protected JTextField lowerField;
	protected JTextField upperField;
	protected JCheckBox skipCheckBox;
	
	// gui components related to viewing list
	protected DefaultListModel<String> listModel;
	protected JList<String> list;
	protected JButton clearButton;
	
	// gui components related to weight selection
	protected JTextField weightField;
	protected JButton applyButton;
	protected JCheckBox fixedCheckBox;
	
	// gui components related to exporting model to shot/receiver table
	protected JButton writeButton;
	protected ButtonGroup modeGroup;
	protected JRadioButton linearRadio;
	protected JRadioButton constantRadio;
	protected JLabel statusLabel;
	protected JTextField outputNameField;
	protected JTextField constantField;
	protected JTextField gradientField;
	protected JTextField offsetField;
	protected JTextField scaleField;
	protected JCheckBox exportCheckBox;
	protected JCheckBox withOffsetCheckBox;
	protected JTextField offsetFactorField;
	protected JCheckBox inverseCheckBox;
	protected JTextField inverseFactorField;
	
	// tomography run object, created on first use
	protected EikonalModel eikonalModel;
	
	// strings representing output column
	protected String outputName;
	
	/** Returns the name of the module. */
	@Override
	public String moduleName()
	{
		return strings[23];
	}
	
	/** Returns the description of the module. */
	@Override
	public String moduleDescription()
	{
		return strings[89];
	}

	/** Returns a short name of the module. */
	@Override
	public String moduleShortName()
	{
		return strings[93];
	}
	
	@Override
	public boolean isAvailable() { return true; }
	
	/** Constructor to make the primary grid editing panel. */
	public FwiRefractionPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		// just construct the in input components
		gridXField = new JTextField(strings[11]);
		gridYField = new JTextField(strings[48]);
		gridZField = new JTextField(strings[38]);
		spacingField = new JTextField(strings[31]);
		threadCountField = new JTextField("");
		lowerField = new JTextField(strings[95]);
		upperField = new JTextField(strings[42]);
		skipCheckBox = new JCheckBox(strings[63]);
		
		// construct the major gui components
		listModel = new DefaultListModel<String>();
		list = new JList<String>();
		
		weightField = new JTextField(strings[36]);
		fixedCheckBox = new JCheckBox(strings[73]);
		
		modeGroup = new ButtonGroup();
		linearRadio = new JRadioButton(strings[64]);
		constantRadio = new JRadioButton(strings[14]);
		
		statusLabel = new JLabel(" ");
		outputNameField = new JTextField(strings[56]);
		constantField = new JTextField(strings[28]);
		gradientField = new JTextField(strings[29]);
		offsetField = new JTextField(strings[49]);
		scaleField = new JTextField(strings[37]);
		
		exportCheckBox = new JCheckBox(strings[78]);
		withOffsetCheckBox = new JCheckBox(strings[58]);
		offsetFactorField = new JTextField("");
		inverseCheckBox = new JCheckBox(strings[1]);
		inverseFactorField = new JTextField(strings[0]);
		
		try 
		{
			// create the left and right components of the split panel
			setLeftComponent(createLeftPanel());
			setRightComponent(createRightPanel());
	
			// listen for application messages and load the models
			Messenger.singleton().addListener(this);
			loadFolders();
			loadSelectedModel();
			
		} catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}						
	}
	
	/** This method builds a string list wrapper with the column name options. */
	protected ComboStringListWrapper createColumnCombo()
	{
		try 
		{
			// fill the combo with the column names of the trace table
			ComboStringListWrapper combo = new ComboStringListWrapper(strings[81]);
			ITraceTable table = RefractionContext.instance().traceData().traceTable();
			ArrayList<String> columnNames = table.columns(strings[17]);
			combo.setStringArray(columnNames);
			combo.listener().addListener(this);
			return combo;
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/** This method creates the right panel, which allows the results to be viewed. */
	protected JComponent createRightPanel()
	{
		try 
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[9], secondModelPanel);

			// build the multi plot time depth panel
			multiPlot = new MultiPlotPanel(2);
			tabbedPane.addTab(strings[91], multiPlot);

			// all done - just return the tabbed pane
			return tabbedPane;
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	* This method creates the components on the left side of the panel, which is a
	* tabbed panel with the input, run, gradient, weight and list tabs.
	*/
	protected JComponent createLeftPanel()
	{
		try 
		{
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[51], createInputPanel());
			tabbedPane.addTab(strings[8], createRunPanel());
			tabbedPane.addTab(strings[86], createGradientPanel());
			tabbedPane.addTab(strings[59], createWeightPanel());
			tabbedPane.addTab(strings[85], createListPanel());
			return tabbedPane;
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/** This method creates the panel that manage the list model. */
	protected JComponent createListPanel()
	{
		try
		{
			LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(0, null);
			clearButton = leftPanel.createButton(strings[27], this, 0);
			leftPanel.addComponent(new JScrollPane(list), 10);
			return leftPanel;
		} catch (Exception e) 
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	protected void clearList()
	{
		try
		{
			listModel.clear();
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Create the widgets to change the gradient so it can be exported to the shot/receiver table. */
	protected JComponent createGradientPanel()
	{
		try
		{
			LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(0, null);

			modeGroup.add(linearRadio);
			modeGroup.add(constantRadio);
			linearRadio.setSelected(true);
			linearRadio.addActionListener(this);
			constantRadio.addActionListener(this);
			
			// build a grid with the linear and constant gradient options
			GridLayoutWidget gradGrid = leftPanel.createGridLayoutWidget(3, strings[72], 0);
			int col = 0;
			
			gradGrid.addSimple(col++, linearRadio, gradientField);
			gradGrid.addSimple(col++, constantRadio, constantField);
			
			gradientField.setEnabled(linearRadio.isSelected());
			constantField.setEnabled(constantRadio.isSelected());
			
			gradGrid = leftPanel.createGridLayoutWidget(0, strings[45], 0);
			col = 0;
			gradGrid.addSimple(col++, new JLabel(strings[20]), offsetField);
			gradGrid.addSimple(col++, new JLabel(strings[35]), scaleField);
			String text = strings[90];
			LinearLayoutWidget addGroup = leftPanel.createVertical(0, strings[69], 0);
			addGroup.addComponent(new JLabel(text, JLabel.CENTER), 0);
			addGroup.addComponent(withOffsetCheckBox, 0);
			withOffsetCheckBox.setSelected(true);
			addGroup.addHorzPair(new JLabel(strings[13]), 0, offsetFactorField, 10);
			
			text = strings[55];
			addGroup = leftPanel.createVertical(0, strings[60], 0);
			addGroup.addComponent(new JLabel(text, JLabel.CENTER), 0);
			addGroup.addComponent(inverseCheckBox, 0);
			inverseCheckBox.setSelected(false);
			addGroup.addHorzPair(new JLabel(strings[76]), 0, inverseFactorField, 10);
						
			// add components related to writing out files
			leftPanel.addHorzPair(new JLabel(strings[54]), 0, outputNameField, 10);
			leftPanel.addComponent(exportCheckBox, 0);
			writeButton = leftPanel.createButton(strings[19], this, 0);
			leftPanel.addComponent(statusLabel, 0);
			
			leftPanel.addStretch(10);
			return leftPanel;
		} catch (Exception e)
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/** This method creates the panel with the options to run. */
	protected JComponent createRunPanel()
	{
		try
		{
			LinearLayoutWidget tableRun = LinearLayoutWidget.vert(0, null);
			browseButton = new JButton(strings[33]);
			browseButton.addActionListener(this);
			
			parallelButton = new JButton(strings[75]);
			parallelButton.addActionListener(this);
			
			columnCombo = createColumnCombo();
			
			// build a grid layout on primary tab to hold the range options
			GridLayoutWidget gridLayout = tableRun.createGridLayoutWidget(3, strings[71], 0);
			int col = 0;
			gridLayout.addSimple(col++, new JLabel(" "), skipCheckBox);
			gridLayout.addSimple(col++, new JLabel(strings[65]), lowerField);
			gridLayout.addSimple(col++, new JLabel(strings[68]), upperField);
			
			// build a grid layout on primary tab to hold grid spacings
			gridLayout = tableRun.createGridLayoutWidget(3, strings[24], 0);
			col = 0;
			gridLayout.addSimple(col++, new JLabel(strings[94]), gridXField);
			gridLayout.addSimple(col++, new JLabel(strings[5]), gridYField);
			gridLayout.addSimple(col++, new JLabel(strings[34]), gridZField);
			gridLayout.addSimple(col++, new JLabel(strings[2]), spacingField);
			gridLayout.addSimple(col++, new JLabel(strings[30]), columnCombo);
			gridLayout.addSimple(col++, new JLabel(" "), browseButton);
			gridLayout.addSimple(col++, new JLabel(strings[77]), threadCountField);
			
			gridLayout.addSimple(col++, new JLabel(" "), parallelButton);

			// a little error message if this is not a multi-processor computer
			int n = Runtime.getRuntime().availableProcessors();
			if(n <= 2)
			{
				// deactivate this button
				parallelButton.setEnabled(false);
				threadCountField.setEnabled(false);
				
				// show a warning to the user
				JLabel label = new JLabel(strings[39]);
				label.setForeground(Color.red);
				gridLayout.addComponent(label, col++, 0, 1.0, 1.0, 1, 2);
			}
			
			tableRun.addStretch(10);
			return tableRun;				
		}
		catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/** This method creates the widget related to the weight tab. */
	protected JComponent createWeightPanel()
	{
		try 
		{
			LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(3, null);

			// make a group to manage weight selection
			LinearLayoutWidget topGroup = leftPanel.createVertical(0, strings[70], 0);

			JLabel label = new JLabel(strings[82], JLabel.CENTER);
			label.setForeground(Color.red);
			topGroup.addComponent(label, 0);

			topGroup.addHorzPair(new JLabel(strings[15]), 0, weightField , 10);
			topGroup.addComponent(fixedCheckBox, 0);
			fixedCheckBox.setSelected(true);
			applyButton = topGroup.createButton(strings[67], this, 0);

			// make the widgets smaller
			Tools_FontChanger.changeSizeOfFont(leftPanel,-2, null, true);
			leftPanel.addStretch(10);
			return leftPanel;
		} catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**	This method creates the input tab on the left side of the panel. */
	protected JComponent createInputPanel()
	{
		try 
		{	
			LinearLayoutWidget leftPanel = LinearLayoutWidget.vert(0, null);
			
			// create the horizontal line with the folder list
			LinearLayoutWidget inputLine = leftPanel.createHorizontal(0, strings[18], 0);
			inputLine.addComponent(folderList, 10);
			folderList.listener().addListener(this);
			runButton = inputLine.createButton(strings[43], this, 0);
			
			// add the grid of number of grid cells
			GridLayoutWidget gridLine = leftPanel.createGridLayoutWidget(0, strings[41], 0);
			int col = 0;
			gridLine.addSimple(col++, new JLabel(strings[25]), firstValueLabel);
			gridLine.addSimple(col++, new JLabel(strings[83]), secondValueLabel);
			gridLine.addSimple(col++, new JLabel(strings[7]), countXLabel);
			gridLine.addSimple(col++, new JLabel(strings[21]), countYLabel);
			gridLine.addSimple(col++, new JLabel(strings[87]), countZLabel);
			gridLine.addSimple(col++, new JLabel(strings[61]), totalLabel);
			
			// add a raised bevel border to set additional components apart
			JLabel modelLabel = new JLabel(strings[22], JLabel.CENTER);
			modelLabel.setForeground(Color.blue);
			modelLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			leftPanel.addComponent(modelLabel, 0);

			// add the velocity model panel to the bottom left
			leftPanel.addComponent(modelPanel, 11);
			modelPanel.plot.canvas().enableSelection();
			modelPanel.plot.canvas().setSelectionSource(selectionSource);
			selectionSource.addListener(this);
			return leftPanel;
		} catch (Exception e)
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
			return null;
		}
	}
		
	/**
	* This method loads the list of model folders.  All the sub-folders of the model folder are
	* presumed to be different velocity models that can be compared to select the best one.
	*/
	protected void loadFolders()
	{
		RefractionContext[] contexts = getContext();

		try
		{
			updating = true;
			String parentFolder = RefractionContext.instance().fwiFolder();
			ArrayList<String> folders = Tools_FileSystem.subdirectories(parentFolder, false);
			ArrayList<String> list = new ArrayList<String>();
			
			// loop over all the folders in this directory
			for(String nextFolder : folders)
			{
				if(contexts == null) return;
				
				// ignore one reserved folder
				if(!nextFolder.equalsIgnoreCase(strings[44])) list.add(nextFolder);
			}
			folderList.setStringArray(list);
			updating = false;
		} 
		catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}								
	}
	
	/** This method refreshes model and its component panels. */
	protected void refreshModel()
	{
		try 
		{
			FwiModel model = RefractionContext.instance().fwiModel();
			modelPanel.refreshValues();
			secondModelPanel.refreshValues();
			clearList();
			if(model == null)
			{
				firstValueLabel.setText("");
				secondValueLabel.setText("");
				countXLabel.setText("");
				countYLabel.setText("");
				countZLabel.setText("");
				totalLabel.setText("");
				return;
			}
			
			// update the text fields with the model values
			firstValueLabel.setText(Double.toString(model.spacingXY()));
			secondValueLabel.setText(Double.toString(model.spacingZ()));
			countXLabel.setText(Integer.toString(model.countX()));
			countYLabel.setText(Integer.toString(model.countY()));
			countZLabel.setText(Integer.toString(model.countZ()));
			
			// compute the number of bytes with 8 bytes per grid cell
			double countF = (double) model.countX() * model.countY() * model.countZ();
			countF = 8.0 * countF;
			countF *= 1.0e-6;
			
			// just compute the total megabytes
			int countMb = 1 + (int)countF;
			totalLabel.setText(Integer.toString(countMb));
			
			// refresh the plots
			modelPanel.updatePlot();
			secondModelPanel.updatePlot();
		} catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}		
	}
	
	/** This method loads the currently selected model. */
	protected void loadSelectedModel()
	{
		try 
		{
			// get the folder that was selected
			String folder = folderList.getSelectedString();
			
			// just return if nothing is selected
			if(folder == null) return;
			if(folder.length() < 1)
			{
				return;
			}
			
			// create a new model and set it on the context
			FwiModel model = new FwiModel(folder);
			RefractionContext.instance().setFwiModel(model);
			
			// update the display
			refreshModel();
		} 
		catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}				
	}
	
	/**
	* This method runs the tomography algorithm and reloads the models if the run succeeded.
	*/
	protected void runTomography() 
	{
		try 
		{
			// point to eikonal model
			try 
			{
				if(eikonalModel == null)
				{
					eikonalModel = new EikonalModel(EikonalModel.TomographyMethod.FWI3D, EikonalModel.TomographyInterpolation.Linear);
				}
			} catch (Exception e) {
				throw e; 

			}
			
			// that's all that is needed to run the model
			eikonalModel.run();
			
			// if successful, then load remaining components
			if(eikonalModel.succeeded)
			{
				// refresh the list of folder
				loadFolders();
				
				// select the folder of the current model
				FwiModel model = RefractionContext.instance().fwiModel();
				if(model != null)
				{
					updating = true;
					folderList.setPreferredSelected(model.folderName());
					updating = false;
				}
				
				refreshModel();
			}
		} catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}		
	}
		
	/**	This method applies a weight to the model. */
	protected void applyWeight()
	{
		try 
		{
			// get pointer to the study model and make sure it exists
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();
			if(model == null) 
			{
				// error message to the user
				JOptionPane.showMessageDialog(null, strings[88], strings[32], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// make sure shots and receivers still exist
			
			int shotCount = RefractionContext.survey().shots().count();
			if(shotCount < 1) 
			{
				JOptionPane.showMessageDialog(null, strings[79], strings[50], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// extract the weight value from the dialog
			double weight = Tools_Widget.extractDouble(weightField, 100.0, 1.0, 1000.0);
			
			//  get the fixed flag
			boolean fixedFlag = fixedCheckBox.isSelected();
			
			// apply the weight to the model
			model.applyWeight((float)weight, fixedFlag);
			
			// clear the list and return
			clearList();
			return;
		} 
		catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}		
	}
	
	/** This method exports the current model to the shot and receiver tables. */
	protected void exportModel()
	{
		try 
		{
			// get pointer to the study model and make sure it exists
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();
			if(model == null) return;
			
			// add the computed column to the shot and receiver tables
			addComputedColumn(model.shotSamples, context.shotTable(), strings[66], false);
			addComputedColumn(model.receiverSamples, context.receiverTable(), strings[6], true);
			
			// possibly export this model
			if(exportCheckBox.isSelected()) DebugFlags.export(outputName);
				
			// clear the list and return
			clearList();
			return;
		} 
		catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}						
	}

	/** This method adds a column computed from the current model to the given table. */
	protected void addComputedColumn(HashMap_Integers<FwiModel.FwiSample> map, Table_Abstract outTable, String columnName, boolean fillData)
	{
		RefractionContext[] contexts = getContext();
		try
		{
			// get the pointer to the model
			RefractionContext context = RefractionContext.instance();
			FwiModel model = context.fwiModel();
			if(model == null) return;
			
			// get the output name of the column we will create
			outputName = outputNameField.getText();
			outputName = Tools_Strings.removeCrap(outputName, true);
			if(outputName.length() < 2) return;
			outputName = strings[52] + outputName;
			
			// possibly use an inverse
			boolean useInverse = inverseCheckBox.isSelected();
			double inverseWeight = Tools_Widget.extractDouble(inverseFactorField, 1.0, -10.0, 10.0);
			double offsetFactor = Tools_Widget.extractDouble(offsetFactorField, 1.0, -10.0, 10.0);
			boolean flag = withOffsetCheckBox.isSelected();
			
			// get constant/linear gradient
			boolean linearFlag = linearRadio.isSelected();
			double gradient = Tools_Widget.extractDouble(gradientField, 0.0, -30000.0, 30000.0);
			double constant = 100.0;
			if(!linearFlag) constant = Tools_Widget.extractDouble(constantField, 100.0, 1.0, 30000.0);
			double shift = Tools_Widget.extractDouble(offsetField, 0.0, -30000.0, 30000.0);
			double scale = Tools_Widget.extractDouble(scaleField, 1000.0, 100.0, 30000.0);
			
			// add the column name to the output table and obtain index
			int outIndex = outTable.column_append(outputName, DataType.Double);
			int keyIndex = outTable.column_indexOfColumn(columnName);
			int inverseIndex = outTable.column_indexOfColumn(strings[62]);
			int xIndex = outTable.column_indexOfColumn(strings[84]);
			int yIndex = outTable.column_indexOfColumn(strings[57]);
			int zIndex = outTable.column_indexOfColumn(strings[47]);
			
			// possibly get the optional correction column
			int correctionIndex = -9999;
			if(outTable.column_exists(strings[92]))
			{
				correctionIndex = outTable.column_indexOfColumn(strings[12]);
			}
			
			// step over all the rows of the table
			for(int i=0; i<outTable.row_count(); i++)
			{
				// break out of loop and return if needed
				if(contexts == null) break;
				
				// get the coordinates of the current data point
				double x = outTable.getDouble(i, xIndex);
				double y = outTable.getDouble(i, yIndex);
				double z = outTable.getDouble(i, zIndex);
				
				double z2 = 0.0;
				if(correctionIndex >= 0)
				{
					z2 = outTable.getDouble(i, correctionIndex);
				}
				
				int index = outTable.getInt(i, keyIndex);
				
				// compute the model value at this point
				double tempGradient = gradient;
				if(!linearFlag) tempGradient = z - constant;  // compute constant
				model.compute(x, y, z - z2, tempGradient, shift, scale);
				
				double newValue = model.result;
				if(useInverse)
				{
					double inverse = inverseWeight * outTable.getDouble(i, inverseIndex);
					newValue = newValue + inverse;
				}
				
				// possibly add in the offset signal
				if( flag && map.containsKey(index))
				{
					FwiModel.FwiSample x1 = map.get(index);
					newValue = newValue + offsetFactor * x1.offset;
				}
				
				// finally append the value to the output table
				outTable.putDouble(i, outIndex, newValue);
			}
			
			// show the updated table
			context.displayContext().showTable(outTable, outputName);
			
			// record the settings in the model history
			if( fillData)
			{
				try 
				{
					// update and save the history of the model
					model.history().addWithTime(strings[4]);
					model.history().add(strings[3] + outputName);
					if(flag)
					{
						model.history().add(strings[40] + offsetFactor);
					}
					if(exportCheckBox.isSelected()) model.history().add(strings[10]);
					if(linearFlag)
					{
						model.history().add(strings[53] + gradient);
					}
					else
					{
						model.history().add(strings[74] + constant);
					}
					model.history().add(strings[80] + shift);
					model.history().add(strings[46] + scale);
					model.history().save();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
		} catch (Exception e)
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}			
	}
	
	/**
	* This method responds to the button presses on this panel.
	*/
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try 
		{
			// get the context
			RefractionContext.instance();
			
			if(event.getSource() == clearButton)
			{
				clearList();
				return;
			}
			
			// respond to apply button
			if(event.getSource() == applyButton)
			{
				applyWeight();
				return;
			}
			
			// respond to pressing the export button
			if(event.getSource() == writeButton)
			{
				exportModel();
				return;
			}
			
			// turn on and off constant versus linear gradient options
			if(event.getSource() == constantRadio)
			{
				gradientField.setEnabled(linearRadio.isSelected());
				constantField.setEnabled(constantRadio.isSelected());
				return;
			}
			
			// turn on and off constant versus linear gradient options
			if(event.getSource() == linearRadio)
			{
				gradientField.setEnabled(linearRadio.isSelected());
				constantField.setEnabled(constantRadio.isSelected());
				return;
			}
			
			// check for pressing of run button
			if(event.getSource() == runButton)
			{
				runTomography();
			}

		} 
		catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}			
	}
	
	@Override
	public void itemStateChanged(ItemEvent event) {}
	@Override
	public void optionsChanged(OptionsBar bar, String reason) {}
	public void handleMessenger(Messenger.Message message, Object caller, Object argument) {}
	
	/** This method updates the profile plots from the current selection on the model plot. */
	protected void updateTomography()
	{
		try
		{
			// make sure multi-plot is cleared
			multiPlot.clear();

			// get the tomography data
			RefractionContext context = RefractionContext.instance();
			TomographyDelayData delayData = context.tomographyDelayData();
			if(delayData == null) return;
			
			// get the current cursor position (start and end position)
			double x1 = selectionSource.startX;
			double y1 = selectionSource.startY;
			double x2 = selectionSource.endX;
			double y2 = selectionSource.endY;
			
			// interpolate the values at the start and end positions
			delayData.interpolate(x1, y1, true, true);
			double z1 = delayData.value;
			delayData.interpolate(x2, y2, true, true);
			double z2 = delayData.value;
			
			// build a profile along this section and add it to the right-side multi-plot panel
			TomographyProfile profile = delayData.createProfile();
			delayData.fillProfile(profile, x1, y1, x2, y2);
			profile.addLevel((float)z1);
			profile.addLevel((float)z2, 1000.0f);
			
			// fill the canvas on the first panel
			multiPlot.canvas(0).add(profile, 1000);
			
			// fill the canvas on the second panel
			multiPlot.canvas(1).add(profile, 1002);
			
			// repaint the multi-plot panel now
			multiPlot.setTitle(0, strings[26]);
			multiPlot.setTitle(1, strings[16]);
			multiPlot.setDrawMode(DisplayMode.DrawMode.Normal);
			multiPlot.refresh();
	
			// repaint the model plot
			modelPanel.plot.canvas().repaint();
		} catch (Exception e)
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}		
	}
	
	/** This method responds to the selection and combo box changes from this panel. */
	@Override
	public void handleGenericObjectListener(Object source, Object argument)
	{
		try 
		{
			if(source == selectionSource) updateTomography();
			
			// respond to playing with the dropdown list
			if(source != folderList) return;
			if(updating) return;
			loadSelectedModel();
		} catch (Exception e) 
		{
			// record the exception and show the message to the user
			ExceptionMonitor.add(e);
		}		
	}


	  private static RefractionContext[] context;
	    /*
	     * This method sets the context array
	     */
	    public static void setContext(RefractionContext[] a) {
	        context=a;
	    }

	    /*
	     * This method returns the context array
	     */
	    public static RefractionContext[] getContext() {
	        return context;
	    }      
	    
	    private static final String[] strings; 

	    // decodes the string table of this panel
	    static {
	        String[] decoded = new String[96];
	        int count = 0;
	        String encoded = "";
	        int encodedLength = ""
	                .length();
	        char partLength = '\u0003';
	        setContext(new RefractionContext[2]);
	        int position = -1;
	        outer: while (true) {
	            int key = 79;
	            position++;
	            String part = encoded.substring(position, position + partLength);
	            int stage = -1;
	            while (true) {
	                char[] chars = part.toCharArray();
	                for (int index = 0; index < chars.length; index++) {
	                    int mask;
	                    switch (index % 7) {
	                        case 0:
	                            mask = 35;
	                            break;
	                        case 1:
	                            mask = 84;
	                            break;
	                        case 2:
	                            mask = 3;
	                            break;
	                        case 3:
	                            mask = 58;
	                            break;
	                        case 4:
	                            mask = 127;
	                            break;
	                        case 5:
	                            mask = 10;
	                            break;
	                        default:
	                            mask = 51;
	                            break;
	                    }
	                    chars[index] = (char) (chars[index] ^ (key ^ mask));
	                }
	                String value = new String(chars).intern();
	                switch (stage) {
	                    case 0:
	                        decoded[count++] = value;
	                        if ((position += partLength) < encodedLength) {
	                            partLength = encoded.charAt(position);
	                            break;
	                        }
	                        strings = decoded;
	                        break outer;
	                    default:
	                        decoded[count++] = value;
	                        if ((position += partLength) < encodedLength) {
	                            partLength = encoded.charAt(position);
	                            continue outer;
	                        }
	                        encoded = "";
	                        encodedLength = "".length();
	                        partLength = '\u000e';
	                        position = -1;
	                        break;
	                }
	                key = 22;
	                position++;
	                part = encoded.substring(position, position + partLength);
	                stage = 0;
	            }
	        }
	    }
}
