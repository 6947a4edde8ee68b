package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePickOperations;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PointPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	// OUTPUT(s)
	protected Ensemble				   outputEnsemble = null;
	protected float[]				   values = null;

	// EDITOR WIDGETS
	protected JTabbedPane			   tabs;
	protected SliderWidget			   sizeSlider;
	protected JTextField			   extraField;
	protected JComboBox<String>			   columnCombo;
	protected JComboBox<String>			   pickNameCombo;
	protected JButton                  actionButton;
	
	// ANALYSIS WIDGETS
	protected JCheckBox                enableCheckBox;
	protected JTextField	           minField;
	protected JTextField	           maxField;
	
	// CONFIGURATION DATA
	public boolean                      enabled = false;
	public double                       minValue = 0.0;
	public double                       maxValue = 0.0;

	// INTERNAL DATA
    protected String                   label = STRINGS[5];


	public PointPickerWorker()
	{
		try
		{
			active = true;
			title = STRINGS[48];
			category = STRINGS[7];
			description = STRINGS[43];
			configured = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public String uniqueID()
	{
		return STRINGS[25];
	}


	public void handleParameterWidgetChanged (Object o)
	{
		try
		{
			applyParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (tabs == null) return;

			applyParameters(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}


	@Override
	public JComponent editorWidget() throws Exception
	{
	    int count = UsageCounter.getCount();
		try
		{
		    if (tabs == null)
		    {
		        boolean safety = RefractionContext.getInstance().isRestricted();

		        // TABS
		        tabs = new JTabbedPane();
		        
		        // DATA TAB
		        LinearLayoutWidget dataTab = LinearLayoutWidget.vert(3, null);
		        tabs.addTab(STRINGS[10], dataTab);
	            JLabel topLabel = new JLabel(STRINGS[37]);
	            topLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	            dataTab.addComponent(topLabel, 0);
	            
	            // size
		        double initSize = params.double_get(STRINGS[39], 20.0);
	            sizeSlider = new SliderWidget(this, null, STRINGS[22], 0, initSize, 0.1, 100.0);
	            sizeSlider.setRangeLocked(true);
	            Tools_FontChanger.changeSizeOfFont(sizeSlider, -1, null, true);
	            dataTab.addComponent(sizeSlider, 0);
	            
	            // column combo
	            columnCombo = new JComboBox<String>();
	            pickNameCombo = new JComboBox<String>();
	            columnCombo.addItem(STRINGS[16]);
	            columnCombo.addItem(STRINGS[9]);
	            columnCombo.addItem(STRINGS[3]);
	            columnCombo.addItem(STRINGS[31]);
	            columnCombo.addItem(STRINGS[11]);
	            columnCombo.addItem(STRINGS[46]);
	            // pick combo
	            pickNameCombo.addItem(STRINGS[16]);
	            pickNameCombo.addItem(STRINGS[35]);
	            pickNameCombo.addItem(STRINGS[40]);
	            pickNameCombo.addItem(STRINGS[18]);
	            pickNameCombo.addItem(STRINGS[44]);
	            pickNameCombo.addItem(STRINGS[30]);

	            // make sure combo boxes are set correctly
	            String initColumn = params.string_get(STRINGS[23], STRINGS[40]);
	            String initPickName = params.string_get(STRINGS[27], STRINGS[16]);
	            columnCombo.setSelectedItem(initColumn);
	            pickNameCombo.setSelectedItem(initPickName);
	            columnCombo.addActionListener(this);
	            pickNameCombo.addActionListener(this);
	            
	            // layout combo grp
	            LinearLayoutWidget cgWid = dataTab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[4], 0);
	            LinearLayoutWidget row = cgWid.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
	            row.addComponent(new JLabel(STRINGS[36]), 0);
	            row.addComponent(columnCombo, 10);
	            row = cgWid.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
	            row.addComponent(new JLabel(STRINGS[0]), 0);
	            row.addComponent(pickNameCombo, 10);
	            
		        String lbl = (safety && count == 0)?(STRINGS[14]):(STRINGS[28]);
		        actionButton = dataTab.createButton(lbl, this, 0);

		        // ANALYSIS TAB
                LinearLayoutWidget anTab = LinearLayoutWidget.vert(3, null);
                tabs.addTab(STRINGS[42], anTab);

                // criteria
                GridLayoutWidget grid = anTab.createGridLayoutWidget(0, STRINGS[32], 0);
                int rw = 0;
                enableCheckBox = new JCheckBox(STRINGS[33]);
                enableCheckBox.setSelected(params.bool_get(STRINGS[6], false));
                grid.addComponent(enableCheckBox, rw, 1, 1.0, 10.0);
                rw++;
                
                minField = new JTextField(params.string_get(STRINGS[41], ""));
                maxField = new JTextField(params.string_get(STRINGS[17], STRINGS[1]));
                grid.addSimple(rw++, new JLabel(STRINGS[38]), minField);
                grid.addSimple(rw++, new JLabel(STRINGS[29]), maxField);
                
                anTab.addStretch(10);
		        
		        Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
		    }
			return tabs;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}


    public void reloadEditorWidgetFromParams()
    {
    }


    public void resetPlot()
    {
        try
        {
            params.bool_put(STRINGS[34], true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    protected void applyParameters(boolean broadcast)
    {
        try
        {
            // make sure gui elements exist and are initialized
            if (tabs == null) return;

            // prep picker
            params.double_put(STRINGS[15], sizeSlider.getDoubleValue());
            params.string_put(STRINGS[12], columnCombo.getSelectedItem().toString());
            params.string_put(STRINGS[27], pickNameCombo.getSelectedItem().toString());
            
            // analysis
            params.bool_put(STRINGS[21], enableCheckBox.isSelected());
            params.double_put(STRINGS[47], Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0));
            params.double_put(STRINGS[26], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0));
            
            // update configuration
            enabled = params.bool_get(STRINGS[21], false);
            minValue = params.double_get(STRINGS[47], 0.0);
            maxValue = params.double_get(STRINGS[26], 1000000.0);
            if (broadcast) broadcast(this, STRINGS[45]);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
	
	
	@Override
	public String getColumnName()
	{
	    try
	    {
	        return params.string_get(STRINGS[13], STRINGS[2]);
	    }
	    catch (Exception ex)
	    {
	        ExceptionMonitor.add(ex);
	        return "";
	    }
	}
	
	
	@Override
	public void itemStateChanged (ItemEvent e)
	{
	    try
	    {
	        applyParameters(true);
	    }
	    catch (Exception ex)
	    {
	        ExceptionMonitor.add(ex);
	    }
	}
	
	
    @Override
    public void actionPerformed (ActionEvent e)
    {
        try
        {
            if (actionButton == e.getSource()) broadcast(this, STRINGS[20]);
            else applyParameters(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    protected void work(Ensemble in) throws Exception
    {
        int count = UsageCounter.getCount();
    	try
    	{
            boolean safety = RefractionContext.getInstance().isRestricted();
    		outputEnsemble = in;
    		
    		// read picker settings
    		double initSize = params.double_get(STRINGS[15], 20.0);
    		initSize = Math.max(initSize, 0.1);
    		initSize = Math.min(initSize, 100.0);
            String initColumn = params.string_get(STRINGS[12], STRINGS[35]);
            String initPickName = params.string_get(STRINGS[27], STRINGS[16]);
    		params.bool_get(STRINGS[8], false);
    		
    		// SCALING
    		initSize *= 0.010f;
    		
    		// do picking
    		try
    		{
                EnsemblePickOperations.pick(in, initColumn, initPickName, (float)initSize);
                in.pickPlotData().addRequiredPick(initPickName);
                if (!safety) in.pickPlotData().add(initPickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
    		}
    		catch (Exception ex)
    		{
    			throw passThrough(ex);
    		}

    		// record the produced pick
    		pickProduced = true;
            producedPickName = initPickName;
    	}
    	catch (Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    		workSucceeded = false;
    		errorMessage = ex.getMessage();
    	}
    	
        // count this run when a session is present
        try
        {
            if (RefractionContext.getSession() != null) UsageCounter.setCount(count + 1);
        }
        catch (Exception ex)
        {
            throw passThrough(ex);
        }
    }

    
    // output related things
    public int outputCount()
    {
    	return 1;
    }

    public boolean outputValid(int x) throws Exception
    {
    	try
    	{
    		if (x != 0) return false;
    		return (outputEnsemble != null);
    	}
    	catch (Exception ex)
    	{
    		throw passThrough(ex);
    	}
    }
    
    
    public String outputName(int x) throws Exception
    {
    	try
    	{
    		if (x == 0) return STRINGS[19];
    	}
    	catch (Exception ex)
    	{
    		throw passThrough(ex);
    	}
    	return STRINGS[24];
    }
    
    
	@Override
	public Ensemble output(int x) throws Exception
	{
    	try
    	{
    		if (x == 0) return outputEnsemble;
    	}
    	catch (Exception ex)
    	{
    		throw passThrough(ex);
    	}
    	
    	return null;
	}
	
	
    private static Exception passThrough(Exception ex) {
        return ex;}
    
    
    // decodes the string table
    static {
        String[] decoded = new String[49];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0010';
        int pos = -1;
        outer:
        while (true)
        {
            int key = 98;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        switch (stage)
                        {
                        case 0:
                            decoded[count++] = value;
                            if ((pos += chunkLength) < dataLength)
                            {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((pos += chunkLength) < dataLength)
                            {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u000e';
                            pos = -1;
                            break;
                        }
                        key = 111;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 59;
                        break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
        STRINGS = decoded;
    }
	
	
	private static final String[] STRINGS;
}
