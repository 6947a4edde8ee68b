package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class JdbcSelectionPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener{

	private static final String[] STRINGS;

	// decodes the packed string table: two packed sources, each split into length-prefixed segments
	static {
		String[] decoded = new String[22];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char segmentLength = '\u0004';
		int position = -1;
		int key = 127;
		boolean secondPass = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 76;
						break;
					case 1:
						mask = 30;
						break;
					case 2:
						mask = 120;
						break;
					case 3:
						mask = 99;
						break;
					case 4:
						mask = 76;
						break;
					case 5:
						mask = 47;
						break;
					default:
						mask = 45;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (secondPass) {
				break;
			}
			packed = "";
			packedLength = ""
					.length();
			segmentLength = '\u001a';
			position = -1;
			key = 60;
			secondPass = true;
		}
		STRINGS = decoded;
	}

	protected com.BrasaLin.JDBC.DatabaseAccess	dataSource;
	protected com.BrasaLin.Refraction.RefractionMode	refractionModel;
	protected ArrayList<String> tableNames = null;
	public String sourceName;
	protected boolean isSpatial  = false;

	protected Table_Abstract selectedTable = null;
	protected com.BrasaLin.Windows.Java2D.Paintables.PointLayer selectedPaintable;
	
	protected com.BrasaLin.Windows.Java2D.MapPanel mapPanel=new com.BrasaLin.Windows.Java2D.MapPanel(false);
	protected com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler selectionHandler=new com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler(MouseEvent.BUTTON1);

	protected com.BrasaLin.Windows.Shared.ControlPanel controlPanel=new com.BrasaLin.Windows.Shared.ControlPanel();
	protected ComboStringListWrapper	firstCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper	secondCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper	thirdCombo = new ComboStringListWrapper();
	protected JButton	refreshButton		= new JButton(STRINGS[12]);
	protected JButton	applyButton			= new JButton(STRINGS[10]);
	protected JCheckBox basemapCheckBox = new JCheckBox(STRINGS[3]);

	protected JCheckBox rangeCheckBox = new JCheckBox(STRINGS[1]);
	protected ComboStringListWrapper valueFieldCombo = new ComboStringListWrapper();
	protected JTextField minTextField = new JTextField(STRINGS[6]);
	protected JTextField maxTextField = new JTextField(STRINGS[14]);

	
//===========================================================================================================
//	constructors
//===========================================================================================================
	
	public JdbcSelectionPane(com.BrasaLin.JDBC.DatabaseAccess source,String name,com.BrasaLin.Refraction.RefractionMode refraction){
		super(JSplitPane.HORIZONTAL_SPLIT);
		try{
			dataSource		= source;
			refractionModel	= refraction;
			sourceName		= name;
			isSpatial = name.equalsIgnoreCase(STRINGS[17])||name.equalsIgnoreCase(STRINGS[18]);
			this.setRightComponent(mapPanel);
			this.setLeftComponent(controlPanel);
			
			controlPanel.addTab(STRINGS[21], createControlPanel());

			reloadTableNames();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createFilterPanel() {
		try {
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[20]);
			panel.addComponent(rangeCheckBox, 0);
			rangeCheckBox.setSelected(false);
			LinearLayoutWidget wrapper = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			wrapper.createLabel(STRINGS[2], 2, 0);
			wrapper.addComponent(valueFieldCombo, 10);
			panel.createLabel(STRINGS[9], 2, 0);
			wrapper = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			wrapper.addComponent(minTextField, 10);
			wrapper.createLabel(STRINGS[8], 2, 0);
			wrapper.addComponent(maxTextField, 10);
			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createControlPanel() {
		try {
			firstCombo.listener().addListener(this);
			secondCombo.listener().addListener(this);
			thirdCombo.listener().addListener(this);

			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			panel.addComponent(refreshButton, 0);
			refreshButton.addActionListener(this);

			GridLayoutWidget	grid = panel.createGridLayoutWidget(0, STRINGS[19], 0);
			int row=0;
			grid.addComponent(new JLabel(STRINGS[16]), row, 0, 1.0, 0.0);
			grid.addComponent(firstCombo, row, 1, 1.0, 10.0);
			++row;
			grid.addComponent(new JLabel(STRINGS[7]), row, 0, 1.0, 0.0);
			grid.addComponent(secondCombo, row, 1, 1.0, 10.0);
			++row;
			grid.addComponent(new JLabel(STRINGS[4]), row, 0, 1.0, 0.0);
			grid.addComponent(thirdCombo, row, 1, 1.0, 10.0);

			Tools_FontChanger.changeSizeOfFont(grid, -2, null, true);

			panel.addComponent(this.createFilterPanel(),0);
			panel.addComponent(basemapCheckBox, 0);

			panel.addComponent(applyButton, 0);
			this.applyButton.addActionListener(this);

			panel.addStretch(10);

			return panel;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == this.refreshButton){
				reloadTableNames();
				return;
			}
			if(event.getSource() != this.applyButton)return;
			runQuery();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
    //===========================================================================================================
    //    Object Listener methods
    //===========================================================================================================
    public void handleGenericObjectListener(Object info,Object status){
    	try{
    		if(info==this.selectionHandler){
    			if(this.selectedPaintable!=null){
    				int channel = this.selectedPaintable.findIndexAt(this.selectionHandler.pickX, this.selectionHandler.pickY);
        			if(this.sourceName.equalsIgnoreCase(STRINGS[0])){
        				Messenger.broadcastShotSelected(this, channel);	
        			}else{
        				Messenger.broadcastReceiverSelected(this, channel);
        			}
    			}
    		}
    	}catch(Exception ex){
    		ExceptionMonitor.add(ex);
    	}
	}

	protected void runQuery(){
		try{
			selectedPaintable = null;
			selectedTable = null;
			com.BrasaLin.Windows.Java2D.Chart chart=this.mapPanel.getChart();
			chart.clearPaintables();
			chart.clearEventHandlers();
			if(this.firstCombo.getItemCount()<1)return;
			String xName = this.firstCombo.getSelectedString();
			String yName = this.secondCombo.getSelectedString();
			String zName = this.thirdCombo.getSelectedString();
			mapPanel.setXColumnName(xName);
			mapPanel.setYColumnName(yName);
			mapPanel.setZColumnName(zName);
			if(rangeCheckBox.isSelected()) {
				String fieldName = this.valueFieldCombo.getSelectedString();
				double minValue = Tools_Widget.extractDouble(this.minTextField,-9998.,-1e50,1e50);
				double maxValue = Tools_Widget.extractDouble(this.maxTextField,100000.,minValue,1e50);
				String query = String.format(
						STRINGS[5],
						xName,
						yName,
						zName,
						sourceName + STRINGS[15],
						sourceName,
						fieldName,
						minValue,
						fieldName,
						maxValue);
				this.selectedTable = this.getDataSource().executeQuery(sourceName, query, Pecos.B);

			} else {		
				String query = String.format(STRINGS[13],xName,yName,zName,sourceName + STRINGS[11],sourceName);
				this.selectedTable = this.getDataSource().executeQuery(sourceName, query, Pecos.B);
			}
			if(this.basemapCheckBox.isSelected()){
				chart.getLayout().setRenderMode(com.BrasaLin.Windows.Java2D.ChartLayout.RenderMode.Basemap);
			}else{
				chart.getLayout().setRenderMode(com.BrasaLin.Windows.Java2D.ChartLayout.RenderMode.Normal);
			}
			this.selectedPaintable = new com.BrasaLin.Windows.Java2D.Paintables.PointLayer();
			selectedPaintable.active=true;
			this.selectedPaintable.setTable(this.selectedTable);
			this.selectedPaintable.setXColumn(xName);
			this.selectedPaintable.setYColumn(yName);
			this.selectedPaintable.setZColumn(zName);
			this.selectedPaintable.symbolSize = 5;
			this.selectedPaintable.symbol = Java2D_PointSymbol.FilledOval;
			chart.addPaintable(this.selectedPaintable, -9999);
			chart.resetView();
			chart.refresh();

			chart.addEventHandler(selectionHandler);
			selectionHandler.addListener(this);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			this.selectedTable = null;
		}
	}
	
//===========================================================================================================
//	reload the column names offered by the data source
//===========================================================================================================

	protected void reloadTableNames(){
		try{
			this.tableNames = this.getDataSource().getColumnNames(sourceName);
			this.firstCombo.setStringArray(this.tableNames);
			this.secondCombo.setStringArray(this.tableNames);
			this.thirdCombo.setStringArray(this.tableNames);
			this.valueFieldCombo.setStringArray(this.tableNames);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected com.BrasaLin.JDBC.DatabaseAccess getDataSource(){
		try{
			return this.dataSource;
		}catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return null;
	}
}
