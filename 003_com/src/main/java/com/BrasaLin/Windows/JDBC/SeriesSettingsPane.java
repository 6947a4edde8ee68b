/*
 * Builds a split pane whose left side holds drawing controls and whose right side holds a
 * multi-chart panel, one chart per series row. The load button fills every row's source combo and
 * the name combo from one database list. The draw button queries the database for each shown row
 * and adds red and/or blue series paintables to that row's chart. The count combo sets how many
 * charts are shown, and drawing covers the same range. The chart panel must exist before the
 * controls are built, and the rows must be built before data is reloaded, which the constructor's
 * order ensures.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionApp;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.ChartArea;
import com.BrasaLin.Windows.Java2D.ChartView;
import com.BrasaLin.Windows.Java2D.LineStyleChooser;
import com.BrasaLin.Windows.Java2D.MultiChartPanel;
import com.BrasaLin.Windows.Java2D.Paintables.GridPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.SeriesPaintable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class SeriesSettingsPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener,ItemListener,FrameContent{
	/**
	 * Holds the 21 strings built by the static block; the code indexes them for button and label
	 * captions, SQL templates, query arguments and frame texts.
	 */
	private static final String[] texts;
	// Decodes the string table from two encoded blocks
	static{
		String[]strings=new String[21];
		int stringIndex=0;
		
		String data="";
		int	dataLength=data.length();
		char chunkLength=6;
		int position=-1;
		int xorBase=85;
		boolean lastBlock=false;

		while(true){
			try{
				// Position starts at -1, so the first pass reads from 0; on later passes the
				// increment skips the length character that follows each chunk.
				position++;
				String chunk=data.substring(position,position+chunkLength);
			
				char[]chars=chunk.toCharArray();
				
				for(int i=0;i<chars.length;i++){
					char current=chars[i];
					int key=0;
					
					switch(i%7){
					case 0:key=65;break;
					case 1:key=123;break;
					case 2:key=63;break;
					case 3:key=23; break;
					case 4:key=121; break;
					case 5:key=78; break;
					default:key=83; break;
					}
					
					// Each character is XORed with the block's base XORed with a key picked by
					// i%7, so the key pattern repeats every seven characters.
					chars[i]=(char) (current^(xorBase ^key));
				}
				chunk=new String(chars).intern();
				
				strings[stringIndex++]=chunk;

				position+=chunkLength;
				
				// The character right after a chunk gives the next chunk's length, so chunks can
				// differ in size.
				if(position<dataLength){
					chunkLength=data.charAt(position);
					continue;
				}
				// When the first block runs out, the loop restarts on a second block with its own
				// base and starting length; only when that block also runs out is the array
				// published to texts.
				if(lastBlock){
					texts=strings;
					break;
				}
				data="";
				dataLength=data.length();
				chunkLength=8;
				position=-1;
				xorBase=16;
				lastBlock=true;
			}
			catch(Exception ex){
				throw ex;
			}
		}
	}
	
     /**
      * One row per chart; list index i pairs with chart index i in drawSeries.
      */
     protected ArrayList<SeriesRow> rows=new ArrayList<SeriesRow>();
     protected LineStyleChooser blueStyles=new LineStyleChooser();
     protected LineStyleChooser redStyles=new LineStyleChooser();
    protected JTextField thicknessField = new JTextField("");
    protected JComboBox<String> countCombo = new JComboBox<String>();
    protected ComboStringListWrapper nameCombo = new ComboStringListWrapper();
    protected JButton loadButton;
    protected JButton drawButton;
    
	/**
	 * Sets both the chart panel's capacity and the number of rows and count choices built.
	 */
	protected int rowCount=5;
	protected MultiChartPanel chartPanel;
    
    public SeriesSettingsPane(){
    	super(JSplitPane.HORIZONTAL_SPLIT);
    	try{
			 // Created before buildControls, because selecting a count there fires
			 // itemStateChanged, which uses chartPanel.
			 this.chartPanel = new MultiChartPanel(this.rowCount);

	        chartPanel.setChartCount(3);
	        chartPanel.setInteractive(false);

	        setLeftComponent(buildControls());
	        setRightComponent(chartPanel);

	        reloadData();
    		
    	}catch(Exception _ex){
    		ExceptionMonitor.add(_ex);
    	}
    } 

	/**
	 * Returns the control column; on failure the error goes to ExceptionMonitor and null is
	 * returned, which the constructor passes to setLeftComponent.
	 */
	protected JComponent buildControls()
	{
		boolean restricted=AppFlags.isRestricted();
		try
		{
			LinearLayoutWidget linearLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			

			this.loadButton = linearLayout.createButton(texts[6],this,0);
			this.drawButton = linearLayout.createButton(texts[2],this,0);
			
			GridLayoutWidget gridLayout = linearLayout.createGridLayoutWidget( 0, texts[9], 0);

			int rowIndex = 0;
			gridLayout.addSimple(rowIndex++, new JLabel(texts[17]), this.countCombo);
			gridLayout.addSimple(rowIndex++, new JLabel(texts[13]), this.nameCombo);
			gridLayout.addSimple(rowIndex++, new JLabel(texts[16]), this.thicknessField);
			gridLayout.addSimple(rowIndex++, new JLabel(texts[1]), this.blueStyles);
			gridLayout.addSimple(rowIndex++, new JLabel(texts[14]), this.redStyles);
			
			this.nameCombo.setPreferredSelected(texts[10]);
			this.nameCombo.listener().addListener(this);
			
			// Added before the items, so adding items and the later setSelectedIndex reach
			// itemStateChanged.
			this.countCombo.addItemListener(this);
			
			gridLayout = linearLayout.createGridLayoutWidget( 0, texts[15], 0);
			// With rowCount 5, the count combo gets the choices "1" through "5".
			for (int i=0;i<this.rowCount;i++){
				//Counts shown to the user start at 1
				this.countCombo.addItem(Integer.toString(i+1));
				SeriesRow row = new SeriesRow(this,this);
				try{
					gridLayout.addSimple(i, row.sourceCombo, row.redCheck, row.blueCheck, 10, 0, 0);
		
					//Default selections
					row.blueCheck.setSelected(true);
					row.redCheck.setSelected(true);
		
					this.rows.add(row);
		
					if(restricted)return linearLayout;
				}catch(Exception _ex){
					throw _ex;
				}
			}
			// Index 2 is the choice "3", so itemStateChanged sets the chart count to 3, matching
			// the constructor's setChartCount(3).
			this.countCombo.setSelectedIndex(2);
			
			linearLayout.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(linearLayout,-2,null,true);

			return linearLayout;
		}catch(Exception _ex){
			ExceptionMonitor.add(_ex);
			return null;
		}
	}
	
	/**
	 * Draws charts 0 through the selected count index and refreshes the panel once at the end;
	 * with "3" selected, index 2, charts 0, 1 and 2 are drawn.
	 */
	protected void redrawCharts()
	{
		boolean enabled=AppFlags.isEnabled();
		try{
			for(int i=0;i<=this.countCombo.getSelectedIndex();i++)
			{
				try{
					drawSeries(i);
					if(!enabled)return;
				}catch(Exception _ex){
					// Rethrown to the outer catch, so a failure skips the remaining rows and the
					// refresh.
					throw _ex;
				}
			}

			this.chartPanel.refresh();
			
			return;
		}catch(Exception _ex){
			ExceptionMonitor.add(_ex);
		}
	}

	/**
	 * Rebuilds one chart from its row: the chart is cleared, then each checked series is queried
	 * and added as a new paintable that replaces the row's earlier one; errors are caught here, so
	 * the loop in redrawCharts carries on.
	 */
	protected void drawSeries(int index)
	{
		try{
			RefractionApp context = RefractionApp.getInstance();
			
			SeriesRow row=this.rows.get(index);
			ChartArea panel=this.chartPanel.getChart(index);
			panel.getView().setMode(ChartView.Mode.Normal);
			
			panel.clear();
			
			//Get bits from series row
			String interfaceName=this.nameCombo.getSelectedString();
			String sourceName=row.sourceCombo.getSelectedString();
			
			// The grid is added only with the red series, so a row with only blue checked is drawn
			// without it.
			if(row.redCheck.isSelected())
			{
				//Add grid to the panel
				panel.addPaintable(new GridPaintable(),-9999);
			
				// The SQL template is filled with the interface name, the row's source name and
				// two fixed strings, in that order.
				String sql=String.format(
						texts[12],
						interfaceName,
						sourceName,
						texts[0],
						texts[20]
				);
				
				Table_Abstract table=context.getConnection().query(texts[8], sql, Pecos.C);
				
				row.redSeries=new SeriesPaintable();
				row.redSeries.visible=true;
				row.redSeries.setTable(table);
				row.redSeries.setInterfaceName(interfaceName);
				row.redSeries.setSourceName(sourceName);
				// The same thickness field is read for both series, but with different argument
				// sets to extractInteger.
				row.redSeries.thickness=Tools_Widget.extractInteger(thicknessField, 3, 1, 500);
				row.redSeries.style=redStyles.getSelectedStyle();
				row.redSeries.color=Color.RED;
			
				// Grid and both series share layer -9999.
				panel.addPaintable(row.redSeries, -9999);
			}
			
			if(row.blueCheck.isSelected()){
				String sql=String.format(
						texts[7],
						interfaceName,
						sourceName,
						texts[5],
						texts[19]
				);
				
				Table_Abstract table=context.getConnection().query(texts[3], sql, Pecos.C);
			
				row.blueSeries=new SeriesPaintable();
				row.blueSeries.visible=true;
				row.blueSeries.setTable(table);
				row.blueSeries.setInterfaceName(interfaceName);
				row.blueSeries.setSourceName(sourceName);
				row.blueSeries.thickness=Tools_Widget.extractInteger(thicknessField, 3, 3, 21);
				row.blueSeries.style=blueStyles.getSelectedStyle();
				row.blueSeries.color=Color.BLUE;

				panel.addPaintable(row.blueSeries, -9999);
			}
		}catch(Exception _ex){
			ExceptionMonitor.add(_ex);
		}
	}
	/**
	 * Fetches one list of values and gives it to every row's source combo and then to the name
	 * combo; errors go to ExceptionMonitor.
	 */
	protected void reloadData(){
		boolean restricted=AppFlags.isRestricted();
		try{
			RefractionApp context = RefractionApp.getInstance();
			DatabaseConnection connection=context.getConnection();
		
			//The same list feeds every row's source combo and the name combo
			ArrayList<String> sourceList=connection.listValues(texts[3], texts[8]);
			
			for(SeriesRow row:this.rows){
				try{
					row.sourceCombo.setStringArray(sourceList);
				
					if(restricted)return;
				}catch(Exception _ex){
					throw _ex;
				}
			}
			
			this.nameCombo.setStringArray(sourceList);
		}catch(Exception _ex){
			ExceptionMonitor.add(_ex);
		}
	}

	/**
	 * Left empty, so changing a combo selection redraws nothing until the draw button is pressed.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
	{
		
	}
	@Override
	public void itemStateChanged(ItemEvent event) {
		try{
			if((event.getSource() == this.countCombo))
			{
				// Index plus one because choice "1" sits at index 0.
				this.chartPanel.setChartCount(this.countCombo.getSelectedIndex() + 1);
			}
		}catch(Exception _ex){
			ExceptionMonitor.add(_ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
    	try{
    		RefractionApp.getInstance();

    		if(event.getSource()==loadButton)reloadData();
    		else if(event.getSource()==drawButton)redrawCharts();
    		
    	}catch(Exception _ex){
    		ExceptionMonitor.add(_ex);
    	}
	}
	  
	@Override
	public String getFrameTitle() {
		return texts[4];
	}
	@Override
	public String getFrameGroup() {
		return texts[18];
	}
	@Override
	public String getFrameDescription() {
		return texts[11];
	}
	@Override
	public boolean isFrameUnique() {
		// Returns false to the frame host.
		return false;
	}

    /**
     * Holds one chart's controls (source combo and two check boxes) and the paintables last drawn
     * for it.
     */
    protected class SeriesRow
    {
    	private static final String[] labels;
    	// Decodes the check box labels
    	static{
    		String[] strings=new String[2];
    		int stringIndex=0;

    		String data="";
    		int	dataLength=data.length();
    		char chunkLength=3;
    		int position=-1;

    		// Uses the same chunk scheme as the outer table but with a single block and a fixed
    		// base of 16, filling two labels.
    		while(true){
    			try{
    				position++;
    				String chunk=data.substring(position,position+chunkLength);

    				char[]chars=chunk.toCharArray();
    				int xorBase=16;

    				for(int i=0;i<chars.length;i++){
    					char current=chars[i];
    					int key=0;

    					switch(i%7){
    					case 0:key=76; break;
    					case 1:key=63; break;
    					case 2:key=90; break;
    					case 3:key=61; break;
    					case 4:key=25; break;
    					case 5:key=61; break;
    					default:key=73; break;
    					}

    					chars[i]=(char) (current^(xorBase ^key));
    				}
    				chunk=new String(chars).intern();

    				strings[stringIndex++]=chunk;

    				position+=chunkLength;

    				if(position<dataLength)chunkLength=data.charAt(position);
    				else{
    					labels=strings;
    					break;
    				}
    			}
    			catch(Exception ex){
    				throw ex;
    			}
    		}
    	}
    	
        /**
         * labels[1] is used for red and labels[0] for blue.
         */
        public JCheckBox redCheck = new JCheckBox(labels[1]);
        public JCheckBox blueCheck = new JCheckBox(labels[0]);
        public ComboStringListWrapper sourceCombo = new ComboStringListWrapper();
        
        protected SeriesPaintable redSeries;
        protected SeriesPaintable blueSeries;
        
        /**
         * Sends check box clicks to the action listener and source changes to the changed
         * listener; in the outer pane both are the pane itself.
         */
        public SeriesRow(ActionListener actionListener,GenericObjectListener.Listener changedListener)
        {
        	boolean enabled=AppFlags.isEnabled();
            this.redCheck.addActionListener(actionListener);
            this.blueCheck.addActionListener(actionListener);
            this.sourceCombo.listener().addListener(changedListener);
            if(!enabled)RefractionApp.verify(new RefractionApp[3]);
        }
    }
}
