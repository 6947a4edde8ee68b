package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.ActionHelper;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeStation;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.Java2D.ChartPanel;
import com.BrasaLin.Windows.Java2D.ChartPlot;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.Paintables.MarkerPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.Paintables.RangePaintable;
import com.BrasaLin.Windows.Java2D.Paintables.RectanglePaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventBroadcaster;
import com.BrasaLin.Windows.Java2D.UserEventHandler.RangeHandler;
import com.BrasaLin.Windows.Shared.ListWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UpholePanel extends JSplitPane
implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, ListWidget.Listener, ApplicationFrame2, ChangeListener
	{
	@Override public String getTitle()		    { return strings[3]; }
	@Override public String getSubtitle()	    { return strings[19]; }
	@Override public String getMenuLabel()	    { return strings[4]; }
	@Override public boolean allowsClose()	    { return true; }
	
	protected JButton loadButton= new JButton(strings[25]);
	protected JButton saveButton= new JButton(strings[38]);
	protected JButton importButton= new JButton(strings[21]);

	protected JCheckBox shotsCheckBox= new JCheckBox(strings[2]);
	protected JCheckBox receiversCheckBox= new JCheckBox(strings[8]);
	protected JButton redrawButton= new JButton(strings[33]);
	
	protected JComboBox modeComboBox= new JComboBox();
	protected UpholeModel model; 
	protected CanvasPanel shotView;
	
	protected ClickHandler pointTool;
	protected RangeHandler rangeTool;
	protected EventBroadcaster dragTool;
	
	protected JTextField smoothingField= new JTextField(strings[36]);
	protected CanvasPanel receiverView;
	protected JTextField maxOffsetField= new JTextField(strings[42]);
	protected JTextField binSizeField= new JTextField(strings[34]);
	protected JComboBox fillModeBox= new JComboBox();
	protected JButton computeButton= new JButton(strings[26]);
	
	protected CanvasPanel rightView;
	protected CanvasPanel leftView;
	protected ChartPanel displayPanel;
	public RangePaintable pickMarker= new RangePaintable();
	
	public UpholePanel()
		{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try	{
			// grab the model
		   model= RefractionModel2.instance().getUphole();
			
			// initialize the mouse tools
			pointTool= new ClickHandler(1);
			pointTool.addListener(this);
			rangeTool= new RangeHandler();
			rangeTool.addListener(this);
			dragTool= new EventBroadcaster();
			dragTool.addListener(this);
			
			// assemble the GUI
			setLeftComponent(buildMainPane());
			setRightComponent(buildTabs());

			//
			// set initial state
			//
			
			RefractionModel2 refraction= RefractionModel2.instance();
			ParameterTree parameters= refraction.getParameters().ParameterTree_get(strings[28]);
	      double smoothing= parameters.double_get(strings[15], 20.0);
			String text= Double.toString(smoothing);
			smoothingField.setText(text);
			text= smoothingField.getText();

			applySmoothing();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected JComponent buildControls()
		{
		try	{
			LinearLayoutWidget panel= LinearLayoutWidget.vert(0, null);
			
			panel.addComponent(loadButton, 0);
			panel.addComponent(saveButton, 0);
			panel.addComponent(importButton, 0);
			importButton.addActionListener(this);
			loadButton.addActionListener(this);
			saveButton.addActionListener(this);
			panel.addHorzPair(new JLabel(strings[37]), 1, smoothingField, 8);
			smoothingField.addActionListener(this);
			panel.addStretch(10);
			
			LinearLayoutWidget buttonPanel= LinearLayoutWidget.horz(0, null);
			buttonPanel.addComponent(shotsCheckBox, 0);
			buttonPanel.addComponent(receiversCheckBox, 0);
			buttonPanel.addComponent(redrawButton, 0);
			buttonPanel.addStretch(10);
			panel.addComponent(buttonPanel, 0);
			shotsCheckBox.addActionListener(this);
			receiversCheckBox.addActionListener(this);
			redrawButton.addActionListener(this);
			
			buttonPanel= LinearLayoutWidget.horz(0, null);
			buttonPanel.addComponent(new JLabel(strings[32]), 0);
			buttonPanel.addComponent(modeComboBox, 0);
			modeComboBox.addItem(strings[43]);
			modeComboBox.addItem(strings[10]);
			modeComboBox.addActionListener(this);
			buttonPanel.addStretch(10);
			panel.addComponent(buttonPanel, 0);

			return panel;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
	
	protected JComponent buildShotPanel()
		{
		try	{
			shotView= new CanvasPanel(true);
			shotView.setScrollable(true, true);
			shotView.setZoomable(true, true);
			shotView.getMap().fitView();
			
			return shotView;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}

	protected void rebuildModel()
		{
		try	{
			MapView map= shotView.getMap();
			map.lock();
			map= receiverView.getMap();
			map.lock();

			if (model.stations.size() < 1)
				return;
			
			if (modeComboBox.getSelectedIndex() == 0)
				{
				shotView.getMap().add(pointTool);
				shotView.getMap().add(rangeTool);
				receiverView.getMap().add(pointTool);
				receiverView.getMap().add(rangeTool);
				}
			else
				{
				shotView.getMap().add(dragTool);
				receiverView.getMap().add(dragTool);
				}
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}
	
	protected void redrawShots()
		{
		try	{
			MapView map= shotView.getMap();
			map.clear();
			map.lock();

			if (shotsCheckBox.isSelected())
				map.add(createLayer(strings[12]), 0);

			if (receiversCheckBox.isSelected())
				map.add(createLayer(strings[9]), 0);

			map.add(model, 0);
			
			map.add(pickMarker, 1000);
			
			map.getPlot().setDirection(ChartPlot.AxisDirection.Basemap);
			map.unlock();

			rebuildModel();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}
	
	protected Paintable createLayer(String layer)
		{
		try	{
			Paintable paint= new Paintable();
			String title= layer + strings[27];
			paint.reset();
			paint.visible= false;

			RefractionModel2 refraction= RefractionModel2.instance();
			if (layer == strings[39] )
				{
				paint.setTable(refraction.receiverTable());
				paint.symbol= Java2D_PointSymbol.Plus;
				}
			
			if (layer == strings[6])
				{
				paint.setTable(refraction.shotTable());
				paint.symbol= Java2D_PointSymbol.HollowSquare;
				}
			
			paint.showLine= false;
			paint.color= Color.LIGHT_GRAY;
			paint.filled= false;
			paint.setTitle(strings[1]);
			paint.setSubtitle(strings[30]);
			
			return paint;
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			return null;
			}
		}
	
	protected JComponent buildMainPane()
		{
		try	{
			JSplitPane panel= new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			panel.setTopComponent(buildControls());
			panel.setBottomComponent(buildShotPanel());
			
			return panel;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected void computeRefraction()
		{
		try	{
			MapView map= receiverView.getMap();
			map.clear();
			map.lock();

			if (model.stations.size() >= 1)
				{
				double maxOffset= Tools_Widget.extractDouble(maxOffsetField, 0.0, 0.0, 2000.0);
				double binSize= Tools_Widget.extractDouble(binSizeField, 100.0, 5.0, 1000.0);
				boolean fillMode= fillModeBox.getSelectedIndex() == 0? true: false;

				ActionHelper helper= new ActionHelper(model, binSize, fillMode, maxOffset);
				map.add(helper, 0);
				map.add(pickMarker, 1000);
				}
			
			map.add(model, 2000);
			
			map.getPlot().setDirection(ChartPlot.AxisDirection.Basemap);
			map.unlock();

			rebuildModel();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}
	
	protected void refreshViews()
		{
		try	{
			MapView map= rightView.getMap();
			map.clear();
			map.lock();
			
			map= leftView.getMap();
			map.clear();
			map.lock();
			
			if (model.results == null)
				return;
			
			leftView.getMap().add(model, 4001);
			rightView.getMap().add(model, 4000);

			leftView.getMap().add(model.results, 1000);
			rightView.getMap().add(model.results, 2000);

			MarkerPaintable markers= new MarkerPaintable();
			markers.showMarkers= true;
			markers.showLabels= true;
			leftView.getMap().add(markers, 1000);
			leftView.getMap().add(model.results, 1000);

			markers= new MarkerPaintable();
			markers.showMarkers= true;
			markers.showLabels= true;
			rightView.getMap().add(markers, 1000);
			rightView.getMap().add(model.results, 2000);

			leftView.getMap().getPlot().setDirection(ChartPlot.AxisDirection.Inverted);
			rightView.getMap().getPlot().setDirection(ChartPlot.AxisDirection.Inverted);

			leftView.setXLabel(strings[7]);
			leftView.setYLabel(strings[41]);
			rightView.setXLabel(strings[16]);
			rightView.setYLabel(strings[17]);

			leftView.getMap().unlock();
			rightView.getMap().unlock();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}
	
	protected JComponent buildDisplayPanel()
		{
		try	{
			LinearLayoutWidget panel= LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget subpanel= LinearLayoutWidget.horz(0, null);
			
			displayPanel= new ChartPanel(2);
			
			subpanel.addStretch(10);
			panel.addComponent(subpanel, 0);
			panel.addComponent(displayPanel, 10);

			return panel;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
	
	protected JComponent buildReceiverPanel()
		{
		try	{
			LinearLayoutWidget panel= LinearLayoutWidget.vert(0, null);

			receiverView= new CanvasPanel(false);
			receiverView.setScrollable(true, true);
			receiverView.setZoomable(true, true);
			receiverView.getMap().fitView();
			
			LinearLayoutWidget buttonPanel= LinearLayoutWidget.horz(0, null);
			
			fillModeBox.addItem(strings[24]);
			fillModeBox.addItem(strings[29]);
			buttonPanel.addComponent(fillModeBox, 1);
			buttonPanel.addComponent(new JLabel(strings[14]), 0);
			buttonPanel.addComponent(maxOffsetField, 1);
			fillModeBox.addActionListener(this);
			maxOffsetField.addActionListener(this);
			
			buttonPanel.addComponent(new JLabel(strings[5]), 0);
			buttonPanel.addComponent(binSizeField, 1);
			binSizeField.addActionListener(this);
			
			buttonPanel.addComponent(computeButton, 1);
			computeButton.addActionListener(this);
			buttonPanel.addStretch(10);
			
			panel.addComponent(buttonPanel, 0);
			panel.addComponent(receiverView, 10);
			
			return panel;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
	
	protected JComponent buildTabs()
		{
		try	{
			JTabbedPane panel= new JTabbedPane();
			JSplitPane subpanel= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			rightView= new CanvasPanel(false);
			rightView.setScrollable(true, true);
			rightView.setLegendVisible(false);
			rightView.setZoomable(true, true);
			rightView.getMap().fitView();

			leftView= new CanvasPanel(false);
			leftView.setScrollable(true, true);
			leftView.setLegendVisible(false);
			leftView.setZoomable(true, true);
			leftView.getMap().fitView();

			rightView.setMinimumSize(new Dimension(300, 300));
			leftView.setMinimumSize(new Dimension(300, 300));
			
			subpanel.setLeftComponent(leftView);
			subpanel.setRightComponent(rightView);

			panel.add(strings[23], subpanel);
			panel.add(strings[18], buildReceiverPanel());
			panel.add(strings[13], buildDisplayPanel());
			
			return panel;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override public void stateChanged(ChangeEvent e)
		{
		}
	@Override public void onEvent(ListWidget widget, String event)
	   {
	   }
	public void handleMessenger(Messenger.Message flag, Object source, Object payload)
		{
		}
	@Override public void itemStateChanged(ItemEvent arg0)
		{
		}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// CALLBACKS /////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	
	protected void updatePickMarker()
	   {
	   try {
	      displayPanel.clearCharts();
	      
	      if (pickMarker.minX < -9999.0)
	         return;
	         
	      pickMarker.showLabel= false;
	      pickMarker.drawOutline= true;
	      pickMarker.lineWidth= 0;
	      pickMarker.color= Color.BLACK;
	      
	      RefractionModel2 refraction= RefractionModel2.instance();
	      if (model.stations.size() < 1)
	         return;
	      
	      RectanglePaintable range= new RectanglePaintable(strings[35], pickMarker.minX, pickMarker.minY, pickMarker.maxX, pickMarker.maxY, 200);
	      range.setModel(model);
	      
	      displayPanel.getChart(0).add(range, 2000);
	      displayPanel.getChart(1).add(range, 2001);
	      
	      MarkerPaintable markers= new MarkerPaintable();
	      markers.showMarkers= true;
	      markers.showLabels= false;
	      displayPanel.getChart(0).add(markers, 1000);
	      displayPanel.getChart(1).add(markers, 1000);
	      
	      displayPanel.setDirection(ChartPlot.AxisDirection.Normal);
	      displayPanel.refresh();
	      
	      shotView.getMap().unlock();
	      receiverView.getMap().unlock();
	      }
	   catch(Exception e)
	      {
	      ExceptionMonitor.add(e);
	      }
	   }

	public void handleGenericObjectListener(Object sender, Object reason)
		{
		try {
			if (sender == dragTool)
			   {
			   if (dragTool.ignored)
			      return;
			   
			   if (model.stations.size() < 1)
	            return;

				pickMarker.minX= dragTool.startX;
				pickMarker.minY= dragTool.startY;
				pickMarker.maxX= dragTool.endX;
				pickMarker.maxY= dragTool.endY;
				updatePickMarker();
				
				return;
			   }
			
			if (sender == rangeTool)
				{
				if (model.stations.size() < 1)
					return;
				
				model.applyRange(rangeTool.rangeStart, rangeTool.rangeEnd);
				rightView.getMap().unlock();
				leftView.getMap().unlock();
				
				return;
				}
			
			if (sender == pointTool)
				{
				model.applyPoint(pointTool.x, pointTool.y);
				receiverView.getMap().unlock();
				shotView.getMap().unlock();
				refreshViews();
				return;
				}
			
			} 
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	@Override public void actionPerformed(ActionEvent ev)
		{
		try {
			if (ev.getSource() == computeButton
			||  ev.getSource() == binSizeField
			||  ev.getSource() == maxOffsetField
			||  ev.getSource() == fillModeBox)
				computeRefraction();
			
			if (ev.getSource() == modeComboBox)
				rebuildModel();
					
			if (ev.getSource() == smoothingField)
				{
				applySmoothing();
				updatePickMarker();
				}
			
			if (ev.getSource() == redrawButton
			||  ev.getSource() == receiversCheckBox
			||  ev.getSource() == shotsCheckBox)
				redrawShots();
			
			if (ev.getSource() == importButton)
				importFile();

			if (ev.getSource() == loadButton)
				loadFile();
			
			if (ev.getSource() == saveButton)
				saveFile();
			}
		catch(Exception e)
		   {
		   ExceptionMonitor.add(e);
		   }
		}
	
	protected void loadFile()
   	{
   	try	{
   		String filename= Tools_Chooser.getFileName();
   		RefractionModel2 refraction= RefractionModel2.instance();
   		refraction.getUphole().load(filename);
   		
   		//
   		// recompute for the new model
   		//
   		
   		computeCorrections();
   		refraction.refresh();
   		applySmoothing();
   		}
   	catch(Exception e)
   		{
   		ExceptionMonitor.add(e);
   		}
  		}
	
	protected void saveFile()
		{
		try	{
			String filename= Tools_Chooser.getFileName();
			RefractionModel2 refraction= RefractionModel2.instance();
			refraction.getUphole().save(filename);
			
			refraction.refresh();
			applySmoothing();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	protected void importFile()
	   {
	   try {
	      String filename= Tools_Chooser.getFileName();
	      RefractionModel2 refraction= RefractionModel2.instance();
	      refraction.getUphole().importFrom(filename);
	      
	      //
	      // recompute for the new model
	      //
	      
	      computeCorrections();
	      refraction.refresh();
	      applySmoothing();
	      }
	   catch(Exception e)
	      {
	      ExceptionMonitor.add(e);
	      }
	   }
	
	public void computeCorrections()
		{
		try	{
			RefractionModel2 refraction= RefractionModel2.instance();
			UpholeModel upholeModel= refraction.getUphole();
			Table_Abstract data;
			for (UpholeStation station: upholeModel.stations)
				{
				double value= 0.0;
				double weight= 1e-20;
				
				// pass 0 uses the shot table, pass 1 the receiver table
				for (int pass= 0; pass <= 1; pass++)
					{
					data= refraction.shotTable();
					if (pass == 1)
						data= refraction.receiverTable();

					int xsx= data.column_indexOfColumn(strings[11]);
					int xsy= data.column_indexOfColumn(strings[40]);
					int xsv= data.column_indexOfColumn(strings[0]);
					int xsp= data.column_indexOfColumn(strings[31]);
					
					for (int row= 0; row < data.row_count(); row++)
						{
						boolean pick= data.getBool(row, xsp);
						if (pick)
							continue;
						
						double sx= data.getDouble(row, xsx);
						double sy= data.getDouble(row, xsy);
						double sv= data.getDouble(row, xsv);
						
						double dx= sx - station.x;
						double dy= sy - station.y;
						double d2= dx * dx + dy * dy;
						double s= 1000.0 * 1000.0 / (d2 * d2 + 1000.0 * 1000.0);
						
						value+= sv * s;
						weight+= s;
						}
					}
					
				station.correction= value / weight;
				}
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	protected void applySmoothing()
		{
		try	{
			String alpha= smoothingField.getText();
			double dx= Tools_Widget.extractDouble(smoothingField, 10.0, 3.0, 100.0);
			
			model.reset();
			model.smooth(150, dx);

			redrawShots();
			refreshViews();

			RefractionModel2 refraction= RefractionModel2.instance();
			ParameterTree parameters= refraction.getParameters();
			ParameterTree ptSmoothing= parameters.ParameterTree_get(strings[20]);
			ptSmoothing.double_put(strings[22], dx);
			refraction.saveParameters();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String[] strings;

	// decodes the packed string table, first pass with key 9, second pass with key 99
	static
		{
		String[] decoded= new String[44];
		int count= 0;
		String packed= "";
		int packedLength= "".length();
		char partLength= '\t';
		int position= -1;
		int key= 9;
		boolean secondPass= false;
		while (true)
			{
			position++;
			char[] chars= packed.substring(position, position + partLength).toCharArray();
			for (int index= 0; index < chars.length; index++)
				{
				int mask;
				switch (index % 7)
					{
					case 0: mask= 106; break;
					case 1: mask= 72; break;
					case 2: mask= 53; break;
					case 3: mask= 108; break;
					case 4: mask= 48; break;
					case 5: mask= 49; break;
					default: mask= 85; break;
					}
				chars[index]= (char) (chars[index] ^ (key ^ mask));
				}
			decoded[count++]= new String(chars).intern();
			if ((position += partLength) < packedLength)
				{
				partLength= packed.charAt(position);
				continue;
				}
			if (secondPass)
				break;
			packed= "";
			packedLength= "".length();
			partLength= '\u0002';
			position= -1;
			key= 99;
			secondPass= true;
			}
		strings= decoded;
		}
	}
