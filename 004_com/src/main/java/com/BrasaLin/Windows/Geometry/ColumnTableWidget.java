package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryDataLoader;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ASCII.AsciiDataFile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * GUI for adjusting the column table.
 */
public class ColumnTableWidget extends LinearLayoutWidget implements ItemListener, ActionListener
{
    protected GeometryDataLoader host;
    
    protected Color validColor = new Color(200, 255, 200);
    protected Color invalidColor = new Color(255, 255, 200);

    protected ArrayList<RowControls> primaryRows = new ArrayList<RowControls>();
    protected ArrayList<RowControls> secondaryRows = new ArrayList<RowControls>();

    protected JComboBox modeCombo = new JComboBox();
    protected JComboBox typeCombo = new JComboBox();
    
    protected JButton refreshButton;
    protected JButton closeButton;
    protected JButton saveButton;
    protected JButton loadButton;
    
    /**
     * Flag for when the window is initializing so actions are not triggered.
     */
    protected boolean initializing = false;
    
    /**
     * Flag for when the controls are being updated so actions are not triggered.
     */
    protected boolean updating = false;
    
    /**
     * Constructor.
     */
    public ColumnTableWidget(GeometryDataLoader host)
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);
        this.host = host;

        try
        {
            LinearLayoutWidget topBox = createHorizontal(2, null, 0);
            {
                LinearLayoutWidget vsubBox = topBox.createVertical(5, null, 0);
                refreshButton = vsubBox.createButton(strings[23], this, 0);
                closeButton = vsubBox.createButton(strings[5], this, 0);
                
                topBox.createGapLabel(20);
                
                vsubBox= topBox.createVertical(5, null, 0);
                saveButton = vsubBox.createButton(strings[19], this, 0);
                loadButton = vsubBox.createButton(strings[12], this, 0);
                
                
                topBox.createGapLabel(20);
                
                typeCombo.addItem(strings[2]);
                typeCombo.addItem(strings[26]);
                typeCombo.addItem(strings[27]);
                typeCombo.addItem(strings[17]);
                
                modeCombo.addItem(strings[21]);
                modeCombo.addItem(strings[13]);
                modeCombo.addItem(strings[24]);
                modeCombo.addItem(strings[10]);
                
                GridLayoutWidget whatever = topBox.createGridLayoutWidget(2, 2);
                whatever.addSimple(0, new JLabel(strings[14]), modeCombo);
                whatever.addSimple(1, new JLabel(strings[16]), typeCombo);
                
                modeCombo.addItemListener(this);
                typeCombo.addItemListener(this);
                
                initializing = true;
                {
                    // Select type.
                    int which = host.getParameters().int_get(strings[25], 1);
                    which = Math.max(which, 0);
                    which = Math.min(which, 3);
                    typeCombo.setSelectedIndex(which);

                    // Select mode.
                    which = host.getParameters().int_get(strings[0], 1);
                    which = Math.max(which, 0);
                    which = Math.min(which, 3);
                    modeCombo.setSelectedIndex(which);
                }
                
                topBox.addStretch(10);
            }
            LinearLayoutWidget mainBox = createHorizontal(0, null, 10);
            {
                LinearLayoutWidget vblock1 = vert(0, null);
                LinearLayoutWidget vblock2 = vert(0, null);
                
                GridLayoutWidget primaryGrid = vblock1.createGridLayoutWidget(0, strings[6], 0);
                GridLayoutWidget secondaryGrid = vblock2.createGridLayoutWidget(0, strings[15], 0);
                
                vblock1.addStretch(10);
                vblock2.addStretch(10);
                
                mainBox.addComponent(vblock1, 10);
                mainBox.addComponent(vblock2, 10);
                
                // Initialize primary controls.
                buildGrid(primaryGrid, primaryRows);
                
                // Initialize secondary controls.
                buildGrid(secondaryGrid, secondaryRows);
                
                loadRows();
                applySettings();
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        initializing = false;
    }

    /**
     * Pick up changes to a combobox.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if(initializing){ return; }

            applySettings();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Store the selected settings and apply the rows.
     */
    protected void applySettings()
    {
        try
        {
            if(updating){ return; }
            
            {
                host.getParameters().int_put(strings[18], modeCombo.getSelectedIndex());
                host.getParameters().int_put(strings[28], typeCombo.getSelectedIndex());
                
                for(RowControls ctrl: primaryRows)
                {
                    ctrl.apply();
                }
                for(RowControls ctrl: secondaryRows)
                {
                    ctrl.apply();
                }
            }
            host.updateColumns();
            host.refresh();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Process button and row control events.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            applySettings();

            if(e.getSource() == this.loadButton)
            {
                AsciiDataFile adf = host.getAsciiFile(strings[1]);
                adf.load();
                loadRows();
                applySettings();
            }
            else if(e.getSource() == this.saveButton)
            {
                AsciiDataFile adf = host.getAsciiFile(strings[3]);
                adf.save();
                loadRows();
                applySettings();
            }
            else if(e.getSource() == this.closeButton)
            {
                // Nothing.
            }
            else if(e.getSource() == this.refreshButton)
            {
                loadRows();
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reload the text fields.
     */
    protected void loadRows()
    {
        try
        {
            updating = true;
            {
                // Setup primary header columns.
                AsciiDataFile adf = host.getAsciiFile(strings[8]);
                fillRows(primaryRows, adf, strings[8]);

                // Setup secondary header columns.
                adf = host.getAsciiFile(strings[22]);
                fillRows(secondaryRows, adf, strings[22]);
            }
            updating = false;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
        updating = false;
    }
    
    /**
     * Fill in the cell values for this array of rows.
     */
    protected void fillRows(ArrayList<RowControls> list, AsciiDataFile adf, String axis)
    {
        try
        {
            int which = 0;
            for(AsciiDataFile.AsciiColumn col: adf.getColumns())
            {
                list.get(which).load(axis, col);
                which++;
            }
            while(which < list.size())
            {
                list.get(which).load(axis, null);
                list.get(which).setRowVisible(false);
                which++;                
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Build the grid for this list of row controls.
     */
    protected void buildGrid(GridLayoutWidget grid, ArrayList<RowControls> list)
    {
        try
        {
        	int who = 0;
            
            grid.addComponent(new JLabel(" "), who, 0, 0.0, 1.0);
            grid.addComponent(new JLabel(strings[20]), who, 1, 0.0, 1.0);
            grid.addComponent(new JLabel(strings[11]), who, 2, 0.0, 1.0);
            grid.addComponent(new JLabel(strings[9]), who, 3, 0.0, 2.0);
            grid.addComponent(new JLabel(strings[7]), who, 4, 0.0, 1.0);
            grid.addComponent(new JLabel(strings[4]), who, 5, 0.0, 1.0);
            who++;
            
            for(int xa = 0; xa < 40; xa++)
            {
                RowControls row = new RowControls();
                list.add(row);
                
                grid.addComponent(row.label, who, 0, 0.0, 1.0);
                grid.addComponent(row.selectBox, who, 1, 0.0, 1.0);
                grid.addComponent(row.typeCombo, who, 2, 0.0, 1.0);
                grid.addComponent(row.valueField, who, 3, 0.0, 2.0);
                grid.addComponent(row.flagBox, who, 4, 0.0, 1.0);
                grid.addComponent(row.lockBox, who, 5, 0.0, 1.0);
                
                row.valueField.addActionListener(this);
                row.selectBox.addActionListener(this);
                row.flagBox.addActionListener(this);
                row.lockBox.addActionListener(this);
                row.typeCombo.addItemListener(this);
            
                who++;
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected class RowControls
    {
        public JLabel label = new JLabel("", JLabel.LEFT);
        public JTextField valueField = new JTextField();
        public JComboBox typeCombo = new JComboBox();
        public JCheckBox selectBox = new JCheckBox(" ");
        public JCheckBox flagBox = new JCheckBox(" ");
        public JCheckBox lockBox = new JCheckBox(" ");

        public AsciiDataFile.AsciiColumn column = null;

        private static final String[] rowStrings;

        // Decode the string table of the row controls.
        static
        {
            String[] table = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\t';
            int pos = -1;
            while(true)
            {
                pos++;
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                for(int idx = 0; idx < chars.length; idx++)
                {
                    int mask;
                    switch(idx % 7)
                    {
                        case 0:
                            mask = 52;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 43;
                            break;
                        case 3:
                            mask = 98;
                            break;
                        case 4:
                            mask = 7;
                            break;
                        case 5:
                            mask = 81;
                            break;
                        default:
                            mask = 59;
                            break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (7 ^ mask));
                }
                table[count++] = new String(chars).intern();
                if((pos += chunkLength) < packedLength)
                {
                    chunkLength = packed.charAt(pos);
                    continue;
                }
                rowStrings = table;
                break;
            }
        }

        /**
         * Constructor.
         */
        public RowControls(){

            try
            {
                label.setOpaque(true);
                selectBox.setOpaque(true);

                typeCombo.addItem(rowStrings[2]);
                typeCombo.addItem(rowStrings[1]);
                typeCombo.addItem(rowStrings[0]);
                
                setRowVisible(false);
            }
            catch(Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }
        
        /**
         * Store the settings from this row in the file.
         */
        public void apply()
        {
            try
            {
                if(column == null){ return; }
                
                column.value = Tools_Widget.extractInteger(this.valueField, 1, 1, 239);
                column.selected = selectBox.isSelected();
                column.flagged = flagBox.isSelected();
                column.locked = lockBox.isSelected();
                column.type = DataType.Int;
                
                if(typeCombo.getSelectedIndex() == 0){ column.type = DataType.Int; }
                if(typeCombo.getSelectedIndex() == 1){ column.type = DataType.Short; }
                if(typeCombo.getSelectedIndex() == 2){ column.type = DataType.FloatIBM; }
                
                if(selectBox.isSelected())
                {
                    selectBox.setBackground(validColor);
                }
                else
                {
                    selectBox.setBackground(invalidColor);
                }
            }
            catch(Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        /**
         * Load this row with the specified column.
         */
        public void load(String axis, AsciiDataFile.AsciiColumn col)
        {
            try
            {
                column = col;
                
                if(column == null)
                {
                    label.setText("");
                    return;
                }
                
                setRowVisible(true);
                label.setText(column.name);
                valueField.setText(Integer.toString(col.value));
                selectBox.setSelected(col.selected);
                flagBox.setSelected(col.flagged);
                lockBox.setSelected(col.locked);
                typeCombo.setSelectedIndex(0);
                
                if(col.type == DataType.Int){ typeCombo.setSelectedIndex(0); }
                if(col.type == DataType.Short){ typeCombo.setSelectedIndex(1); }
                if(col.type == DataType.FloatIBM){ typeCombo.setSelectedIndex(2); }
            }
            catch(Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }

        /**
         * Hiding and showing for the row.
         */
        public void setRowVisible(boolean from)
        {
            try
            {
                label.setVisible(from);
                valueField.setVisible(from);
                typeCombo.setVisible(from);
                flagBox.setVisible(from);
                lockBox.setVisible(from);
                
                selectBox.setVisible(from);
                if(!from)
                {
                    column = null;
                }
            }
            catch(Exception e)
            {
                ExceptionMonitor.add(e);
            }
        }
    }

	/**
	 * The current active refraction context or null.
	 */
	private static RefractionContext[] activeContext = null;
	
	public static void setContext(RefractionContext[] con)
	{
		activeContext = con;
	}
	
	public static RefractionContext[] getContext()
	{
		return activeContext;
	}
	
	/**
	 * The string table of this widget.
	 */
	private static final String[] strings;

	// Decode the string table.
	static
	{
		String[] table = new String[29];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		setContext(null);
		char chunkLength = '\n';
		int pos = -1;
		outer: while(true)
		{
			int key = 27;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int stage = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int idx = 0; idx < chars.length; idx++)
				{
					int mask;
					switch(idx % 7)
					{
						case 0:
							mask = 76;
							break;
						case 1:
							mask = 116;
							break;
						case 2:
							mask = 90;
							break;
						case 3:
							mask = 47;
							break;
						case 4:
							mask = 113;
							break;
						case 5:
							mask = 105;
							break;
						default:
							mask = 65;
							break;
					}
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch(stage)
				{
					case 0:
						table[count++] = decoded;
						if((pos += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(pos);
							break;
						}
						strings = table;
						break outer;
					default:
						table[count++] = decoded;
						if((pos += chunkLength) < packedLength)
						{
							chunkLength = packed.charAt(pos);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u000f';
						pos = -1;
						break;
				}
				key = 78;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}
}
