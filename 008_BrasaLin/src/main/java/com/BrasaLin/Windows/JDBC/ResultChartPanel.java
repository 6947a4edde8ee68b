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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.ScaleSelector;
import com.BrasaLin.Windows.Java2D.Paintables.CanvasOptions;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableMarkers;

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

public class ResultChartPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, ApplicationFrame
    {
    protected ArrayList<RowControls> rows = new ArrayList<>();
    
    protected ScaleSelector blueScale = new ScaleSelector();
    protected ScaleSelector redScale = new ScaleSelector();
    
    protected JTextField cycleField = new JTextField("");
    
    protected JComboBox<String> countCombo = new JComboBox<>();
    protected ComboStringListWrapper seriesCombo = new ComboStringListWrapper(); 
    
    protected JButton loadButton;
    protected JButton runButton;
    
    protected int rowCount = 5;
    
    protected MultiPlotPanel chartPanel;
    
    protected static class RowControls
        {
        public JCheckBox redCheck;
        public JCheckBox blueCheck;
        
        public ComboStringListWrapper seriesCombo;
        
        protected PaintableMarkers redPaintable;
        protected PaintableMarkers bluePaintable;
        
        public RowControls(ActionListener listener, GenericObjectListener.Listener resultListener)
            {
            redCheck = new JCheckBox(strings[1]);
            blueCheck = new JCheckBox(strings[0]);
            seriesCombo = new ComboStringListWrapper();
            
            redCheck.addActionListener(listener);
            blueCheck.addActionListener(listener);
            
            seriesCombo.listener().addListener(resultListener);                        
            }
        
        
private static final String[] strings;

static {
	String[] s = new String[2];
	int i = 0;
	// encoded string table, decoded chunk by chunk
	String es = "";
	int esLength = "".length();
	int chunkLength = '\u0003';
	int pos = -1;
	
	while (true) {
		pos++;
		char[] currCh = es.substring(pos, pos + chunkLength).toCharArray();
		
		for (int j = 0; j < currCh.length; j++) {
			int mask;
			switch (j % 7) {
			case 0:
				mask = 116;
				break;
			case 1:
				mask = 4;
				break;
			case 2:
				mask = 32;
				break;
			case 3:
				mask = 5;
				break;
			case 4:
				mask = 23;
				break;
			case 5:
				mask = 20;
				break;
			default:
				mask = 123;
				break;
			}
			currCh[j] = (char)(currCh[j] ^ (71 ^ mask));
		}
		
		s[i++] = new String(currCh).intern();
		pos += chunkLength;
		
		if (pos < esLength) {
			chunkLength = es.charAt(pos);
		} else {
			break;
		}
	}
	strings = s;
}
        }
    
    
    /**
     * Retrieves this frame's title for the tab.
     */
    @Override
    public String getTabName() {
        return strings[3];
    }
    
    /**
     * Retrieves a string to display on the status bar when this frame is selected.
     */
    @Override
    public String getHelpText() {
        return strings[18];
    }

    /**
     * Gets a string that is the icon corresponding with this frame.
     * 
     * @return The name of the icon resource.
     */
    @Override
    public String getIconName() {
        return strings[14];
    }
    
    @Override
    public boolean isClosable() {
        return false;
    }
    
    public ResultChartPanel()
        {
        super(JSplitPane.HORIZONTAL_SPLIT);
        
        try {                
        	
            chartPanel = new MultiPlotPanel(rowCount);
            chartPanel.setPlotCount(3);
            chartPanel.setShowLegend(false);
            
            setLeftComponent(createControlPanel());
            setRightComponent(chartPanel);
            
            reloadData();
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
    
    protected JComponent createControlPanel()
        {
        try {
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        
            loadButton = layout.createButton(strings[20], this, 0);
            runButton = layout.createButton(strings[12], this, 0);
            
            GridLayoutWidget gridLayout = layout.createGridLayoutWidget(0, strings[5], 0);
            
            int row = 0;
                        
            gridLayout.addSimple(row++, new JLabel(strings[4]), countCombo);
            gridLayout.addSimple(row++, new JLabel(strings[8]), seriesCombo);
            
            gridLayout.addSimple(row++, new JLabel(strings[6]), cycleField);
            
            gridLayout.addSimple(row++, new JLabel(strings[11]), blueScale);
            gridLayout.addSimple(row++, new JLabel(strings[15]), redScale);
            
            seriesCombo.setPreferredSelected(strings[13]);
            seriesCombo.listener().addListener(this);    
            
            countCombo.addItemListener(this);
            
            gridLayout = layout.createGridLayoutWidget(0, strings[7], 0);
            
            for (row = 0; row < rowCount; row++)
                {                
                countCombo.addItem(Integer.toString(row + 1));
                
                RowControls rowControls = new RowControls(this, this);
                
                gridLayout.addSimple(row, rowControls.seriesCombo, rowControls.redCheck, rowControls.blueCheck, 10, 0, 0);
                
                rowControls.blueCheck.setSelected(true);
                rowControls.redCheck.setSelected(true);
                rows.add(rowControls);
                }
            
            countCombo.setSelectedIndex(2);            
            layout.addStretch(10);
            
            Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
                                        
            return layout;
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        
        return null;
        }
        
    protected void renderCharts()
        {
        try {
            for (int index = 0; index <= countCombo.getSelectedIndex(); index++)
                drawRow(index);
            
            chartPanel.repaintAll();            
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
    
    protected void drawRow(int index)
        {
        try {
            RefractionProject project = RefractionProject.getInstance();
            
            ResultChartPanel.RowControls rowControls = rows.get(index);
            PaintCanvas chart = chartPanel.getCanvas(index);
            
            chart.getOptions().setLayerType(RenderMode.LayerType.Normal);
            chart.clear();
            
            String series = seriesCombo.getSelectedString();
            String label = rowControls.seriesCombo.getSelectedString();
                        
            if (rowControls.redCheck.isSelected())
                {
                chart.addPaintable(new CanvasOptions(), -9999);
                
                String query = String.format(strings[19], series, label, strings[2], strings[10]);
                Table_Abstract result = project.getDatabaseConnection().query(strings[9], query, Pecos.B);
                                                            
                rowControls.redPaintable = new PaintableMarkers();
                rowControls.redPaintable.visible = true;
                rowControls.redPaintable.setData(result);
                rowControls.redPaintable.setSeriesName(series);
                rowControls.redPaintable.setLabel(label);
                rowControls.redPaintable.size = Tools_Widget.extractInteger(cycleField, 3, 1, 500);
                rowControls.redPaintable.scale = redScale.getValue();
                rowControls.redPaintable.color = Color.RED;
                                                            
                chart.addPaintable(rowControls.redPaintable, -9999);                
                }     
            
            if (rowControls.blueCheck.isSelected())
                {
                String query = String.format(strings[0], series, label, strings[1], strings[16]);
                Table_Abstract result = project.getDatabaseConnection().query(strings[17], query, Pecos.B);
                                                            
                rowControls.bluePaintable = new PaintableMarkers();
                rowControls.bluePaintable.visible = true;
                rowControls.bluePaintable.setData(result);
                rowControls.bluePaintable.setSeriesName(series);
                rowControls.bluePaintable.setLabel(label);
                rowControls.bluePaintable.size = Tools_Widget.extractInteger(cycleField, 3, 3, 21);
                rowControls.bluePaintable.scale = blueScale.getValue();
                rowControls.bluePaintable.color = Color.BLUE;
                                                            
                chart.addPaintable(rowControls.bluePaintable, -9999);                                                            
                }  
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
    
    protected void reloadData()
        {
        try {
            RefractionProject project = RefractionProject.getInstance();
            DatabaseConnection database = project.getDatabaseConnection();
            
            ArrayList<String> list = database.queryColumn(strings[17], strings[9]);
            
            for (ResultChartPanel.RowControls rowControls : rows)
                rowControls.seriesCombo.setStringArray(list);
            
            seriesCombo.setStringArray(list);                        
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
    
    @Override
    public void handleGenericObjectListener(Object sender, Object e)
        {
        
        }
    
    @Override
    public void itemStateChanged(ItemEvent e)
        {
        try {
            if (e.getSource() == countCombo)
                chartPanel.setPlotCount(countCombo.getSelectedIndex() + 1);
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
    
    @Override
    public void actionPerformed(ActionEvent e)
        {
        try {
            RefractionProject project = RefractionProject.getInstance();
            
            if (e.getSource() == loadButton)
                {
                reloadData();
                }
                
            else if (e.getSource() == runButton)
                {
                renderCharts();
                } 
            }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
    
private static final String[] strings;

static {
	String[] s = new String[21];
	int i = 0;
	// encoded string table, decoded chunk by chunk; the second part uses another key
	String es = "";
	int esLength = "".length();
	int chunkLength = '\u0019';
	int pos = -1;
	int key = 18;
	boolean secondPart = false;
	
	while (true) {
		pos++;
		char[] currCh = es.substring(pos, pos + chunkLength).toCharArray();
		
		for (int j = 0; j < currCh.length; j++) {
			int mask;
			switch (j % 7) {
			case 0:
				mask = 60;
				break;
			case 1:
				mask = 67;
				break;
			case 2:
				mask = 39;
				break;
			case 3:
				mask = 18;
				break;
			case 4:
				mask = 11;
				break;
			case 5:
				mask = 54;
				break;
			default:
				mask = 66;
				break;
			}
			currCh[j] = (char)(currCh[j] ^ (key ^ mask));
		}
		
		s[i++] = new String(currCh).intern();
		pos += chunkLength;
		
		if (pos < esLength) {
			chunkLength = es.charAt(pos);
		} else if (secondPart) {
			break;
		} else {
			es = "";
			esLength = "".length();
			chunkLength = '\u0019';
			pos = -1;
			key = 69;
			secondPart = true;
		}
	}
	strings = s;
}
}
