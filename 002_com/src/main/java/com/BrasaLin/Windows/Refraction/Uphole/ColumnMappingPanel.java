/*
 * Lets a wizard page choose which of the settings' column names feed the x, y and z slots, and
 * shows a small numeric preview of the choice. The three combos share the list from
 * settings.columnNames. Any change in a combo calls rebuildTable, which builds a source table from
 * the settings through SettingsTableFactory and copies up to five rows of the chosen columns into
 * a fresh in-memory table shown in the JTable. validate refuses any two equal selections, and
 * relabelColumns can overwrite the chosen names inside the settings list. Every exception is
 * passed to ExceptionMonitor and not rethrown.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.HeaderTableModel;
import com.BrasaLin.Refraction.Uphole.ColumnSettings;
import com.BrasaLin.Refraction.Uphole.SettingsTableFactory;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ColumnMappingPanel extends LinearLayoutWidget implements 
	WizardPage, ActionListener, GenericObjectListener.Listener  
{
    
    /**
     * Builds a grid of three label and combo rows, then a vertical section holding the scrolling
     * preview table. Listeners are attached only after populateCombos, so any events raised while
     * the combos are first filled never reach actionPerformed.
     */
    public ColumnMappingPanel(ColumnSettings i_settings)
    {
        super(Direction.Vertical, 3, null);
        
        try
        {
            settings = i_settings;
            GridLayoutWidget g_layout = createGridLayoutWidget(3,
            	strings[12], 0);
            // r advances after each addSimple, so the x, y and z pairs land on grid rows 0, 1 and
            // 2.
            int r = 0;
            JLabel l_label;
            l_label = new JLabel(strings[8]);
            g_layout.addSimple(r++, l_label, xCombo);
            l_label = new JLabel(strings[1]);
            g_layout.addSimple(r++, l_label, yCombo);
            l_label = new JLabel(strings[0]);
            g_layout.addSimple(r++, l_label, zCombo);
            populateCombos();
            xCombo.addActionListener(this);
            yCombo.addActionListener(this);
            zCombo.addActionListener(this);
            
            LinearLayoutWidget l_layout = createVertical(3, strings[10], 0);
            table.setGridColor(Color.BLACK);
            table.setShowGrid(true);
            JScrollPane scroll = new JScrollPane(table);
            l_layout.addComponent(scroll, 0);
            // Fills the preview once at construction; later fills come from combo events or
            // refresh.
            rebuildTable();
        }
        catch (Exception e)
        {
            // A failure here is only recorded, so the page may be left partly built.
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * All three combos get the same list, so one name can be picked in more than one slot;
     * validate is what rejects that.
     */
    protected void populateCombos()
    {
        try
        {
            xCombo.setStringArray(settings.columnNames);
            yCombo.setStringArray(settings.columnNames);
            zCombo.setStringArray(settings.columnNames);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * The three-column Double table is created before the guards, but every early return leaves
     * the JTable on its previous model. So with no file name or an empty selection, the last
     * preview stays on screen.
     */
    protected void rebuildTable()
    {
        try
        {
            Table_Memory data = new Table_Memory();
            data.setName(strings[3]);
            int xcol = data.column_append(strings[7], DataType.Double);
            int ycol = data.column_append(strings[11], DataType.Double);
            int zcol = data.column_append(strings[2], DataType.Double);
            
            if (settings.fileName.length() < 1)
            {
                return;
            }
            
            if (xCombo.getSelectedString().length() < 1)
            {
                return;
            }
            
            if (yCombo.getSelectedString().length() < 1)
            {
                return;
            }
            
            if (zCombo.getSelectedString().length() < 1)
            {
                return;
            }
            
            // The source is rebuilt from the settings on every call, so each combo change re-reads
            // the data behind the settings.
            Table_Abstract source = SettingsTableFactory.createTable(settings);
            int x = source.column_indexOfColumn(xCombo.getSelectedString());
            int y = source.column_indexOfColumn(yCombo.getSelectedString());
            int z = source.column_indexOfColumn(zCombo.getSelectedString());
            // Preview only the first few rows
            for (int r=0; r<5; ++r)
            {
                // The loop bound 5 and this check together cap the preview: a source with 3 rows
                // gives 3 preview rows, one with 100 rows gives 5.
                if (r < source.row_count())
                {
                    // A row is added on every pass before any put, so preview row r always exists
                    // when the cells of source row r are written.
                    data.row_increment();
                    // Cells that cannot be converted to double are skipped, leaving that preview
                    // cell unset while the rest of the row is still filled.
                    if (source.canConvertToDouble(r, x))
                    {
                        double v = source.getDouble(r, x);
                        data.putDouble(r, xcol, v);
                    }
                    
                    if (source.canConvertToDouble(r, y))
                    {
                        double v = source.getDouble(r, y);
                        data.putDouble(r, ycol, v);
                    }
                    
                    if (source.canConvertToDouble(r, z))
                    {
                        double v = source.getDouble(r, z);
                        data.putDouble(r, zcol, v);
                    }
                }
            }
        
            // setModel makes the JTable rebuild its columns from the new model, which drops custom
            // header renderers, so the renderer must be reapplied to each column after it.
            tableModel = new HeaderTableModel(data);
            table.setModel(tableModel);
            HeaderTableModel.ColumnHeaderRenderer
            	renderer = tableModel.getHeaderRenderer();
            for (int c=0; c<table.getColumnCount(); ++c)
            {
                table.getColumnModel().getColumn(c). 
                setHeaderRenderer(renderer);                
            }
            table.repaint();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Each name in the list is compared, ignoring case, with the three selections; a match is
     * overwritten with the fixed label for that slot, at the position indexOf returns for the
     * first entry equal to it.
     */
    protected void relabelColumns()
    {
        try
        {
            Iterator<String> it = settings.columnNames.iterator();
            while (it.hasNext())
            {
                String s = it.next();
                if (s.equalsIgnoreCase(xCombo.getSelectedString()))
                {
                    settings.columnNames.set(settings.columnNames.indexOf(s), strings[5]);
                }
                
                if (s.equalsIgnoreCase(yCombo.getSelectedString()))
                {
                    settings.columnNames.set(settings.columnNames.indexOf(s), strings[4]);
                }
                
                if (s.equalsIgnoreCase(zCombo.getSelectedString()))
                {
                    settings.columnNames.set(settings.columnNames.indexOf(s), strings[13]);
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Nothing is stored when the page is left; the selections stay only in the combos.
     */
    @Override
    public void onLeave()
    {
        
    }
    
    @Override
    public void onExit()
    {
        
    }
    
    /**
     * Supplies fileName and columnNames and is handed to SettingsTableFactory; relabelColumns
     * writes back into its columnNames list.
     */
    protected ColumnSettings settings;
    protected ComboStringListWrapper xCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper yCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper zCombo = new ComboStringListWrapper();
    /**
     * Created once and kept; rebuildTable only swaps its model.
     */
    protected JTable table = new JTable();
    /**
     * Stays null until the first rebuild that gets past all the guards.
     */
    protected HeaderTableModel tableModel;

    /**
     * All three combos lead to the same rebuild; events from any other source are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == xCombo)
            {
                rebuildTable();
            }
            else if (event.getSource() == yCombo)
            {
                rebuildTable();
            }
            else if (event.getSource() == zCombo)
            {
                rebuildTable();
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Combos are refilled first so the rebuild reads the new selections.
     */
    @Override
    public void refresh()
    {
        populateCombos();
        rebuildTable();
    }
    
    @Override
    public void handleGenericObjectListener(Object source, Object object)
    {
        
    }
    
    /**
     * No listener is provided, and handleGenericObjectListener ignores its calls.
     */
    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }
    
    /**
     * Compares the three selections in pairs, ignoring case, so "Depth" and "depth" clash; two
     * empty selections also count as equal. Any clash shows the same error dialog and returns
     * false, as does an exception.
     */
    @Override
    public boolean validate()
    {
        try
        {
            if (xCombo.getSelectedString().equalsIgnoreCase(
            	yCombo.getSelectedString()))
            {
                String title = strings[9];
                JOptionPane.showMessageDialog(null, strings[6], 
                	title, JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            if (xCombo.getSelectedString().equalsIgnoreCase(
            	zCombo.getSelectedString()))
            {
                String title = strings[9];
                JOptionPane.showMessageDialog(null, strings[6], 
                	title, JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            if (zCombo.getSelectedString().equalsIgnoreCase(
            	yCombo.getSelectedString()))
            {
                String title = strings[9];
                JOptionPane.showMessageDialog(null, strings[6], 
                	title, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
        
        return true;
    }
    
    
    
    /**
     * Holds the 14 display strings that the rest of the class reads by index; it is filled once by
     * the static block below.
     */
    private static final String[] strings;
    // Decodes the string table from two length-prefixed encoded blocks
    static 
    {
        // count moves forward by one for each decoded part, across both blocks.
        String[] strings_temp = new String[14];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        // The first part of each block has a fixed length; each later part's length is read from
        // the char just after the part before it.
        char partLength = '\u0010';
        // pos starts at -1 because the loop increments it before each substring; after pos +=
        // partLength it points at the length char, and the next increment steps past it.
        int pos = -1;
        int seed = 67;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            String part = source.substring(pos, pos + partLength);
            char[] chars = part.toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                // The key for each char is seed XOR one of seven masks chosen by k % 7, so the key
                // pattern repeats every seven characters within a part.
                switch (k % 7)
                {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 75;
                    break;
                case 4:
                    mask = 52;
                    break;
                case 5:
                    mask = 121;
                    break;
                default:
                    mask = 59;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            strings_temp[count++] = new String(chars).intern();
            // While data remains in the current block, the char at pos gives the next part's
            // length.
            if ((pos += partLength) < sourceLength)
            {
                partLength = source.charAt(pos);
                continue;
            }
            // Reaching the end of the second block ends the loop; the end of the first block
            // switches to the second.
            if (secondBlock)
            {
                break;
            }
            // The second block uses its own first-part length and seed, and pos is reset to -1 for
            // the same pre-increment reason.
            source = "";
            sourceLength = "".length();
            partLength = '\u0019';
            pos = -1;
            seed = 111;
            secondBlock = true;
        }
        strings = strings_temp;
    }
    
}
