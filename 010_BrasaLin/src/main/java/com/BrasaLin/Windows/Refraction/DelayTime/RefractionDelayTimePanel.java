/*
 * A split pane whose left side holds option radios, a velocity field, a point-or-line source
 * picker and a map canvas, and whose right side holds a count combo, a run button and a table
 * plot. A change from areaSelector, the run button, the option radios or Enter in the velocity
 * field calls computeDelayTimes. That method samples 200 points along the selected segment into a
 * fresh in-memory table, passes the table to ContextRegistry with a velocity and a direction flag,
 * and refreshes the table plot. refreshPlot rebuilds the canvas layers from the radio selection.
 * Every handler reports exceptions to ExceptionMonitor instead of throwing them, and all UI text
 * comes from the static strings array filled at class load.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.Paintables.LineOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.PlotLayer.PlotLayerType;
import com.BrasaLin.Windows.Java2D.TablePlot.TablePlotModel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * One instance is the listener for its own buttons, radios, text field, count combo and the canvas
 * handlers, so each callback tells its sources apart by comparing event.getSource() or sender
 * against the fields.
 */
public class RefractionDelayTimePanel extends JSplitPane implements FrameContent, GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener, ApplicationFrame {
	@Override
	public String getCaption(){
		return strings[6];
	}
	@Override
	public String getDescription(){
		return strings[23];
	}
	@Override
	public String getHelpTopic(){
		return strings[24];
	}
	@Override
	public boolean isAutoSized(){
		return false;
	}
	
//////////
	
	protected Canvas2D plot;
	
	/**
	 * The constructor gives it three columns; refreshTablePlot then sets its count from
	 * countCombo.
	 */
	protected TablePlotModel tablePlot=new TablePlotModel();
	protected int unusedStart = 0;
	protected int unusedValue = 1;
	/**
	 * Combo index i maps to a table-plot count of i+1.
	 */
	protected JComboBox<String> countCombo=new JComboBox<>();
	
	/**
	 * Stays null until computeDelayTimes first runs, and each run replaces it with a new table.
	 */
	protected Table_Abstract table;
	
	protected JButton runButton;
	/**
	 * Hidden until the first computeDelayTimes call, which copies areaSelector's min and max
	 * corners into its endpoints.
	 */
	protected LineOverlay lineOverlay;
	protected JRadioButton pointsRadio=new JRadioButton(strings[15]);
	protected JRadioButton listRadio=new JRadioButton(strings[12]);
	protected ButtonGroup pointRadioGroup=new ButtonGroup();
	protected ComboStringListWrapper stringCombo=new ComboStringListWrapper();
	protected JButton reloadButton;
	protected JButton refreshButton;
	
	protected JRadioButton altRadio=new JRadioButton(strings[7]);
	protected JRadioButton defaultRadio=new JRadioButton(strings[21]);
	protected ButtonGroup optionGroup=new ButtonGroup();
	protected JTextField valueField=new JTextField(strings[10]);
	
	protected AngleWidget areaSelector;
	protected KeyHandler clickHandler;
	
	protected int mode=1;
	@Override
	public int getMode(){
		return mode;
	}
	@Override
	public void setMode(final int value){
		mode=value;
	}
	
	@Override
	public void itemStateChanged(final ItemEvent event){
		try{
			// JComboBox fires one ItemEvent for the deselected item and one for the selected item,
			// so a single change can refresh the table plot twice.
			if(event.getSource()!=countCombo) return;
			refreshTablePlot();
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleParameterWidgetChanged(Object sender){
	}
	
	public RefractionDelayTimePanel(){
		super(JSplitPane.HORIZONTAL_SPLIT);

		try{
			/*left*/ setLeftComponent(createOptionsPanel());
			
			/*right*/ setRightComponent(createRightPanel());
			
			// Runs after createOptionsPanel, which built stringCombo.
			loadStringList();
			
			/*extent selector*/{
				// lineOverlay must exist before refreshPlot runs, because refreshPlot adds it to
				// the view as a layer. plot must also exist, and createOptionsPanel creates it.
				lineOverlay=new LineOverlay();
				lineOverlay.visible=false;
				lineOverlay.color=Color.RED;
				lineOverlay.dashed=false;
				
				refreshPlot();
				
				// c ends at 3, so the count is 3 here. refreshTablePlot later overrides it with
				// the combo selection; with index 3 the count becomes 4.
				int c=0;
				tablePlot.setColumn(c++,Pecos.getColNameDT(1));
				tablePlot.setColumn(c++,Pecos.getColNameElev(0));
				tablePlot.setColumn(c++,Pecos.getColNameVel(0));
				tablePlot.setCount(c);
				
				clickHandler=new KeyHandler();
				clickHandler.addListener(this);
				
				areaSelector=new AngleWidget();
				// The handler is registered on the graph view; its change events reach
				// handleGenericObjectListener, which recomputes unless ignoreChanges is set.
				areaSelector.interactive=false;
				areaSelector.addListener(this);
				plot.getGraphView().addHandler(areaSelector);
				plot.getGraphView().addHandler(clickHandler);
				plot.getGraphView().refresh();
				
				refreshTablePlot();
			}
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JComponent createOptionsPanel(){
		try{
			final LinearLayoutWidget left=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			
			{
				double distance=1200;
				double speed=1e4;
				if(!RefractionModel.getSettings().units_feet()){
					distance=360;
					speed=3000;
				}
				final GridLayoutWidget box=left.createGridLayoutWidget(3,strings[18],0);
				{
					int y=0;
					box.addSimple(y++,altRadio,defaultRadio);
					box.addSimple(y++, new JLabel(strings[22]), valueField);
				}
				
				// Putting both radios in one ButtonGroup keeps them mutually exclusive, and
				// computeDelayTimes reads only defaultRadio to pick the direction flag.
				optionGroup.add(altRadio);
				optionGroup.add(defaultRadio);
				valueField.addActionListener(this);
				altRadio.addActionListener(this);
				defaultRadio.addActionListener(this);
				defaultRadio.setSelected(true);
			}
			{
				final LinearLayoutWidget box=left.createVertical(0,strings[19],0);
				box.addComponent(pointsRadio,0);
				box.addComponent(listRadio,0);
				box.addComponent(stringCombo,0);
				/*reload*/reloadButton=box.createButton(strings[4],this,0);
				refreshButton=box.createButton(strings[5],this,0);
				stringCombo.setPreferredSelected(strings[2]);
				// stringCombo starts disabled because pointsRadio starts selected. actionPerformed
				// re-enables it only while listRadio is selected.
				stringCombo.setEnabled(false);
				stringCombo.listener().addListener(this);
				pointRadioGroup.add(pointsRadio);
				pointRadioGroup.add(listRadio);
				pointsRadio.setSelected(true);
				pointsRadio.addActionListener(this);
				listRadio.addActionListener(this);
			}
			
			Tools_FontChanger.changeSizeOfFont(left,-2,null,true);
			
			// The canvas is created here, so refreshPlot and the constructor's handler setup
			// depend on createOptionsPanel running first.
			plot=new Canvas2D(true);
			plot.setOptions(false,false);
			left.addComponent(plot,10);
			
			return left;
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	protected JComponent createRightPanel(){
		try{
			return createTablePanel();
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	protected JComponent createTablePanel(){
		final String debugOptimize=ApplicationInfo.getTitle();
		try{
			final LinearLayoutWidget left=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			
			{
				final LinearLayoutWidget box=left.createHorizontal(3,null,0);
				
				/*count*/for(int i=1;i<=10;i++){
					try{
						final String value=String.format(strings[20],i);
						countCombo.addItem(value);
					}catch(final Exception ex){
						throw ex;
					}if(debugOptimize!=null) return left;
				}
				// Index 3 selects the fourth entry, so the first refreshTablePlot gives a
				// table-plot count of 4.
				countCombo.setSelectedIndex(3);
				box.addComponent(countCombo,0);
				countCombo.addItemListener(this);
				
				/*compute*/{
					box.createLabel(strings[13],JLabel.LEFT,0);
					runButton=box.createButton(strings[0],this,0);
				}
				box.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(box,-2,null,true);
			}
			
			left.addComponent(tablePlot,10);
			
			return left;
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	protected void loadStringList(){
		try{
			final ArrayList<String> stringList=ContextRegistry.getStringList();
			stringCombo.setStringArray(stringList);
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(final ActionEvent event){
		try{
			// The run button, both option radios and Enter in the value field all trigger a full
			// recompute, so changing velocity or direction updates the table at once.
			if(event.getSource()==runButton||
				event.getSource()==defaultRadio||
				event.getSource()==altRadio||
				event.getSource()==valueField){
				computeDelayTimes();
			}else if(event.getSource()==reloadButton){
				loadStringList();
			}else if(event.getSource()==pointsRadio||
				event.getSource()==listRadio||
				event.getSource()==refreshButton){
				// Point and list modes share this path: the combo's enabled state follows
				// listRadio, and the canvas is redrawn for the new mode.
				stringCombo.setEnabled(listRadio.isSelected());
				refreshPlot();
			}
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void refreshTablePlot(){
		try{
			// The count is set before the session's plots refresh and before the new table is
			// attached. The table is still null on the call made from the constructor.
			tablePlot.setCount(1+countCombo.getSelectedIndex());
			RefractionModel.getSession().getPlotManager().refreshAll();
			tablePlot.setTable(table);
			tablePlot.repaint();
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void computeDelayTimes(){
		final String debugOptimize=ApplicationInfo.getTitle();
		try{
			// The wait and default cursor changes sit in separate try blocks around the
			// computation. Because the computation catches its own exceptions, the cursor reset
			// below still runs when the computation fails.
			if(SharedApplicationData.singleton().appFrame()!=null) SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}catch(final Exception ex){
			ExceptionMonitor.add(ex); 
		}
		
		try{
			table=new Table_Memory();
			table.setName(strings[16]);
			
			// The step is length/(pointCount-1), so the first sample lands on the min corner and
			// the last on the max corner. For example, lengthX 398 gives a step of 2, and i=199
			// gives startX+398.
			final int pointCount=200;
			final double startX=areaSelector.minX;
			final double startY=areaSelector.minY;
			final double lengthX=areaSelector.maxX-areaSelector.minX;
			final double lengthY=areaSelector.maxY-areaSelector.minY;
			
			lineOverlay.startX=startX;
			lineOverlay.startY=startY;
			lineOverlay.endX=areaSelector.maxX;
			lineOverlay.endY=areaSelector.maxY;
			lineOverlay.visible=true;
			
			final double incrementX=lengthX/(pointCount-1);
			final double incrementY=lengthY/(pointCount-1);
			
			/*loop*/compute:{
				final int x=table.column_append(strings[1],DataType.Double);
				final int y=table.column_append(strings[3],DataType.Double);
				for(int i=0;i<pointCount;i++){
					final int row=table.row_increment();
					try{
						table.putDouble(row,x,startX+incrementX*i);
						table.putDouble(row,y,startY+incrementY*i);
					}catch(final Exception ex){
						throw ex;
					}if(debugOptimize!=null) break compute;
				}
				
				// The velocity and the forward flag come from the left-hand options, with
				// defaultRadio selected meaning forward. They are handed to ContextRegistry
				// together with the sampled table.
				final double velocity=Tools_Widget.extractDouble(valueField,50.,1.,1e3);
				final boolean forward=defaultRadio.isSelected();
				ContextRegistry.setTable(table,velocity,forward);
				
				refreshTablePlot();
			}
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
		
		try{
			if(SharedApplicationData.singleton().appFrame()!=null) SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}catch(final Exception ex){
			ExceptionMonitor.add(ex); 
		}
	}
	
	public void handleGenericObjectListener(final Object sender,final Object value){
		try{
			if(sender==stringCombo){
				refreshPlot();
			}else if(sender==areaSelector){
				// When ignoreChanges is set, selector events cause no recompute and no redraw.
				if(!areaSelector.ignoreChanges){
					computeDelayTimes();
					refreshTablePlot();
					refreshPlot();
				}
			}
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void refreshPlot(){
		try{
			System.out.println(strings[9]);
			
			final GraphView view=plot.getGraphView();
			plot.setTitle("");
			// Clearing the view and resetting the title first means each call rebuilds every
			// layer, so no layer from the previous mode is left behind.
			view.clear();
			
			/*points*/if(pointsRadio.isSelected()){
				TableLayer layer=ContextRegistry.createPointLayer(strings[8]);
				layer.symbol=Java2D_PointSymbol.FilledSquare;
				view.addLayer(layer,-9999);
				
				layer=ContextRegistry.createPointLayer(strings[14]);
				layer.symbol=Java2D_PointSymbol.FilledSquare;
				view.addLayer(layer,-9999);
			}
			/*string*/if(listRadio.isSelected()){
				final String selected=stringCombo.getSelectedString();
				
				plot.setTitle(selected);
				{
					// In list mode both line layers are built for the string currently chosen in
					// stringCombo, which also becomes the plot title.
					TableLayer layer=ContextRegistry.createLineLayer(strings[11],selected);
					view.addLayer(layer,-9999);
					
					layer=ContextRegistry.createLineLayer(strings[17],selected);
					view.addLayer(layer,-9999);
				}
			}
			{
				// The segment overlay is added in every mode. It is only drawn once
				// computeDelayTimes has set it visible.
				view.addLayer(lineOverlay,-9999);
			}
			
			view.getRenderer().setLayerType(PlotLayerType.Basemap);
			
			view.render();
		}catch(final Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Holds 25 entries, filled by the static block below; the text labels, captions and table
	 * names in this class are read from it by index.
	 */
	private static final String[]strings=new String[24+1];
	/*decode string table, chunk by chunk, in two parts with different keys*/
	static{
		int count=0;
		String data="";
		int dataLength="".length();
		char chunkLength='\u001f';
		int position=-1;
		int key=13;
		boolean secondPart=false;
		// Each pass decodes one chunk into the next array slot. The char right after a chunk gives
		// the next chunk's length, and position++ at the top of the loop steps past it.
		while(true){
			position++;
			final char[]chars=data.substring(position,position+chunkLength).toCharArray();
			for(int i=0;i<chars.length;i++){
				final int mask;
				// The mask cycles through seven constants by index within the chunk. XOR with
				// key^mask is its own inverse, so the same step both encodes and decodes.
				switch(i%7){
				case 0:mask=36;break;
				case 1:mask=104;break;
				case 2:mask=26;break;
				case 3:mask=54;break;
				case 4:mask=118;break;
				case 5:mask=73;break;
				default:mask=112;
				}
				chars[i]=(char)(chars[i]^(key^mask));
			}
			strings[count++]=new String(chars).intern();
			position+=chunkLength;
			if(position<dataLength){
				chunkLength=data.charAt(position);
				continue;
			}
			// When the first part runs out, the loop restarts on the second part with a new key
			// (116 instead of 13) and a first chunk length of 8. It stops when the second part
			// runs out.
			if(secondPart) break;
			data="";
			dataLength="".length();
			chunkLength='\b';
			position=-1;
			key=116;
			secondPart=true;
		}
	}
}
