package com.BrasaLin.Windows.Extra;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.OffsetDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

@SuppressWarnings("javadoc")
public class ExtraMenu
    implements ActionListener
{
    protected JMenu       menu;
    protected JMenuItem   menuItem;

    protected OffsetDialog dialog;
    
    private static String[] stringCache;
    private static final String[] strings;
    
    // Decodes the class's string table in two segments with different keys.
    static
    {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0010';
        int position = -1;
        setStringCache(new String[4]);
        outer: while(true)
        {
            int key = 2;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int pass = -1;
            while(true)
            {
                char[] chars = chunk.toCharArray();
                for(int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch(index % 7)
                    {
                        case 0:
                            mask = 102;
                            break;
                        case 1:
                            mask = 80;
                            break;
                        case 2:
                            mask = 74;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        case 4:
                            mask = 85;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 10;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                }
                
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if(pass == 0)
                {
                    if(position < packedLength)
                    {
                        chunkLength = packed.charAt(position);
                    }
                    else
                    {
                        strings = decoded;
                        break outer;
                    }
                }
                else
                {
                    if(position < packedLength)
                    {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0004';
                    position = -1;
                }
                
                key = 124;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }
    
    public ExtraMenu(
        JMenuBar  menuBar_in)
    {
        menu = new JMenu(strings[1]);
        try
        {
            RefractionContext.getInstance();
            menuBar_in.add(menu);
            menuItem = createMenuItem(menu, strings[8]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    protected JMenuItem createMenuItem(
        JMenu    menu_in,
        String   caption_in)
    {
        try
        {
            JMenuItem result = new JMenuItem(caption_in);
            menu_in.add(result);
            result.addActionListener(this);
            
            return result;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            
            return null;
        }
    }
    
    @Override
    public void actionPerformed(
        ActionEvent  event_in)
    {
        try
        {
            SharedApplicationData.singleton().getComponentManager();
            if(event_in.getSource() == menuItem)
            {
                computeRefraction();
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    public Table_Abstract createTable(
        DatabaseConnection  db_in,
        String              tableName_in,
        String              fieldName_in,
        double              deadValue_in)
    {
        try
        {
            String valueFieldName = tableName_in + strings[7];
            String sql = String.format(strings[9],
                fieldName_in,
                valueFieldName,
                tableName_in,
                fieldName_in,
                Double.toString(deadValue_in));
            
            return db_in.queryTable(tableName_in, sql, Pecos.B);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            
            return null;
        }
    }
    
    protected void computeRefraction()
    {
        try
        {
            if(dialog == null)
            {
                dialog = new OffsetDialog(null, strings[2], strings[6], strings[0], strings[13]);
            }
            
            dialog.showDialog();
            if(!dialog.accepted)
            {
                return;
            }
            
            double outputBinSize = dialog.getValue(1, 500.0, 100.0, 10000.0);
            dialog.getValue(0, 5000.0, 600.0, 10000.0);
            
            DatabaseConnection db = RefractionContext.getInstance().getDatabase();
            
            Table_Abstract shotTable = createTable(db, strings[14], strings[15], -1000.0);
            Table_Abstract receiverTable = createTable(db, strings[10], strings[5], -1000.0);
            
            Grid3D_Conversion grid = new Grid3D_Conversion();
            grid.setBinSize(outputBinSize, outputBinSize);
            
            RefractionContext context = RefractionContext.getInstance();
            double inlineAngle = ExecutionFlags.computeInlineAngle(context.shotTable(), context.receiverTable());
            grid.setInlineAngle(inlineAngle);
            
            ExecutionFlags.configureGrid(grid, 2.0 * outputBinSize);
            
            ContourGrid contourGrid = new ContourGrid(grid);
            contourGrid.allocateBuffers(0);
            
            splatTable(shotTable, contourGrid, strings[5]);
            splatTable(receiverTable, contourGrid, strings[5]);
            
            contourGrid.fitSurfaceWithGaps(1, false);
            contourGrid.smooth(1);
            
            subtractModel(shotTable, contourGrid, strings[5]);
            subtractModel(receiverTable, contourGrid, strings[5]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void subtractModel(
        Table_Abstract  table_in,
        ContourGrid     grid_in,
        String          fieldName_in)
    {
        String[] stringCache = getStringCache();
        
        try
        {
            int index_x = table_in.column_indexOfColumn(strings[11]);
            int index_y = table_in.column_indexOfColumn(strings[12]);
            int index_z = table_in.column_indexOfColumn(fieldName_in);
            
            for(int row = 0; row < table_in.row_count(); row++)
            {
                double x = table_in.getDouble(row, index_x);
                double y = table_in.getDouble(row, index_y);
                
                double rawValue = table_in.getDouble(row, index_z);
                double modelValue = grid_in.valueAtWorld(x, y);
                
                double deltaValue = rawValue - modelValue;
                
                table_in.putDouble(row, index_z, deltaValue);
                if(stringCache == null)
                {
                    return;
                }
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    protected void splatTable(
        Table_Abstract  table_in,
        ContourGrid     grid_in,
        String          fieldName_in)
    {
        String[] stringCache = getStringCache();
        
        try
        {
            int index_x = table_in.column_indexOfColumn(strings[4]);
            int index_y = table_in.column_indexOfColumn(strings[3]);
            int index_z = table_in.column_indexOfColumn(fieldName_in);
            
            for(int row = 0; row < table_in.row_count(); row++)
            {
                double x = table_in.getDouble(row, index_x);
                double y = table_in.getDouble(row, index_y);
                
                double z = table_in.getDouble(row, index_z);
                
                grid_in.splatAtWorld(x, y, (float)z, 1.0F);
                if(stringCache == null)
                {
                    return;
                }
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public static void setStringCache(String[] cache) { stringCache = cache; }

    public static String[] getStringCache() { return stringCache; }
}
