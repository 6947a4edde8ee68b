package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.JDBC.DatabaseConnection;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionTimePanel extends LinearLayoutWidget implements ActionListener
{
    protected CanvasWidget mapWidget = new CanvasWidget(false);
    
    protected JTextField timeField;
    protected JButton runButton;
    
    private static final String[] STRINGS;
    
    // Decodes the string table.
    static
    {
        String[] decoded = new String[5];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        decode: while (true)
        {
            int key = 104;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true)
                {
                    if (chars.length <= index)
                    {
                        String value = new String(chars).intern();
                        switch (pass)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength)
                                {
                                    chunkLength = source.charAt(position);
                                    continue decode;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 95;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 39;
                            break;
                        case 1:
                            mask = 62;
                            break;
                        case 2:
                            mask = 96;
                            break;
                        case 3:
                            mask = 10;
                            break;
                        case 4:
                            mask = 12;
                            break;
                        case 5:
                            mask = 90;
                            break;
                        default:
                            mask = 87;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
        STRINGS = decoded;
    }
    
    public RefractionTimePanel()
    {
        super(LinearLayoutWidget.Direction.Vertical, 0, null);
        
        timeField = new JTextField(STRINGS[0]);
        
        try
        {
            LinearLayoutWidget layout = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);

            layout.addComponent(new JLabel(STRINGS[1]), 0);
            
            timeField.setMinimumSize(new Dimension(200, 20));
            timeField.setPreferredSize(new Dimension(200, 20));
            layout.addComponent(timeField, 0);
            
            runButton = layout.createButton(STRINGS[4], this, 0);
            layout.addStretch(10);
            
            addComponent(mapWidget, 10);
            mapWidget.getRenderer().initialize();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    protected DatabaseConnection getSource()
    {
        try
        {
            RefractionContext context = RefractionContext.getInstance();

            DatabaseConnection source = context.getConnection();
            return source;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        
        return null;
    }
    
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        String[] kindNames = SourceSelector.SourceKind.names();
        
        try
        {
            double time = Tools_Widget.extractDouble(timeField, 1000, 1, 30000);
            
            RefractionContext context = RefractionContext.getInstance();
            GridData grid = context.getGrid();
            float[][] timeData = grid.getValues();
            
            for (int inline = 0; inline < grid.numInline(); inline++)
            {
                if (kindNames == null) return;
                for (int crossline = 0; crossline < grid.numCrossline(); crossline++)
                {
                    double x = grid.getX(inline, crossline);
                    double y = grid.getY(inline, crossline);
                    
                    float value;
                    
                    try
                    {
                        value = context.getTimeModel().getTime(x, y, (float)time, true);
                    }
                    catch (Exception ex) { throw ex; }
                    
                    timeData[inline][crossline] = value;
                    if (kindNames == null) break;
                }
                if (kindNames == null) break;
            }
            
            mapWidget.getRenderer().clearLayers();
            mapWidget.getRenderer().addLayer(grid, -9999);
            mapWidget.getRenderer().addLayer(GraphicsUtils.loadLayer(STRINGS[2]), -9999);
            mapWidget.getRenderer().addLayer(GraphicsUtils.loadLayer(STRINGS[3]), -9999);
            mapWidget.getRenderer().getAxisSettings().setDisplayMode(AxisSettings.MapDisplayMode.Basemap);
            mapWidget.getRenderer().refresh();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
}
