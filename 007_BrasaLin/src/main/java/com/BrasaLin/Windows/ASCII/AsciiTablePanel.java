package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Shared.EventHub;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class AsciiTablePanel extends JSplitPane
    implements 
        ApplicationFrame,
        GenericObjectListener.Listener,
        ActionListener,
        TabDescriptor {

    protected DataSourcePanel dataSourcePanel;
    
    protected JTabbedPane tabs = new JTabbedPane();
    protected Table_Abstract table =null;
    protected JTable dataTable = new JTable();
    protected JButton loadButton;
    protected JLabel statusLabel = new JLabel("", JLabel.CENTER);
    protected JButton addColumnButton;
    protected JTextField columnNameField = new JTextField(labels[13]);
    
    @Override
    public String getTitle()
    {
        return labels[23];
    }
    
    @Override
    public String getSubtitle()
    {
        return labels[0];
    }
    
    @Override
    public String getTooltip()
    {
        return labels[20];
    }
    
    @Override
    public boolean isCloseable()
    {
        return false;
    }

    protected ParameterTree settings = new ParameterTree();
    protected String settingsPath;
    protected EventHub eventHub = new EventHub();
    protected int pageNumber = 1;
    protected boolean active=false;
    protected double tolerance = 0.001;
    
    private static final String[] labels;

    // Decodes the label strings from two encoded blocks of length-prefixed segments.
    static
    {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int segmentLength = '\u0005';
        int position = -1;
        int key = 2;
        boolean secondBlock = false;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 29;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 15;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength)
            {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondBlock)
                break;
            secondBlock = true;
            data = "";
            dataLength = ""
                    .length();
            segmentLength = ' ';
            position = -1;
            key = 126;
        }
        labels = decoded;
    }
    
    public AsciiTablePanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            dataSourcePanel = new DataSourcePanel(true, true, null);
            dataSourcePanel.getListeners().addListener(this);
            setLeftComponent(createLeftPanel());
            setRightComponent(createRightPanel());
            
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
        
            dataSourcePanel.getListeners().addListener(this);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public int getPageNumber()
    {
        return pageNumber;
    }

    @Override
    public void loadPage(int pageNumber)
    {
        this.pageNumber = pageNumber;
        try
        {
            RefractionProject refractionProject = RefractionProject.getInstance();
            
            settingsPath = refractionProject.getProjectDirectory() + labels[4] + Integer.toString(pageNumber) + labels[24];
            
            settings.read(settingsPath);
            
            String filepath = settings.string_get(labels[2], "");
            dataSourcePanel.setFilePath(filepath);
            dataSourcePanel.getFormat().setSourceFile(filepath);
            int sheetIndex = settings.int_get(labels[5], 1);
            dataSourcePanel.setStartIndex(sheetIndex);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent createLeftPanel()
    {
        try
        {
            return dataSourcePanel.getFileComponent();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }
    
    protected JComponent createRightPanel()
    {
        try
        {
            tabs.addTab(labels[1], dataSourcePanel.getFormatComponent());
            tabs.addTab(labels[16], createActionPanel());
            return tabs;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }
    
    protected JComponent createActionPanel()
    {
        try
        {
            LinearLayoutWidget panel = LinearLayoutWidget.vert(3, null);
            
            LinearLayoutWidget row = panel.createHorizontal(3, null, 0);
            loadButton = row.createButton(labels[8], this, 0);
            row.addComponent(statusLabel, 10);

            panel.addComponent(new JScrollPane(dataTable), 10);
            dataTable.setGridColor(Color.LIGHT_GRAY);
            dataTable.setShowGrid(true);
            
            row = panel.createHorizontal(3, null, 0);
            addColumnButton = row.createButton(labels[3], this, 0);
            row.addComponent(new JLabel(labels[22]), 0);
            row.addComponent(columnNameField, 1);
            row.addStretch(8);
            
            clearTable();
        
            return panel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    }
    
    protected void populateTable()
    {
        try
        {
            clearTable();
            if (dataSourcePanel.getFilePreview().getLines().size() < 1)
            {
                statusLabel.setText(labels[11]);
                statusLabel.setForeground(Color.red);
                return;
            }
            
            ArrayList<String> strings = dataSourcePanel.getFilePreview().getLines();
            if (dataSourcePanel.getFormat().getColumns().size() < 1)
            {
                statusLabel.setText(labels[18]);
                statusLabel.setForeground(Color.red);
                return;
            }
            
            table = new Table_Memory();
            if (!dataSourcePanel.getFormat().prepareTable(table))
            {
                table = null;
                statusLabel.setText(labels[6]);
                statusLabel.setForeground(Color.red);
                return;
            }
            
            int first = dataSourcePanel.getStartIndex() - 1;
            first = Math.max(first, 0);
            
            for(int i=first; i<strings.size(); i++)
            {
                String line = strings.get(i);
                boolean willIgnore = line.isEmpty();
                
                if (!willIgnore)
                    dataSourcePanel.getFormat().parseLine(table, line);
            }
            
            if (table.row_count() < 1)
            {
                table = null;
                statusLabel.setText(labels[19]);
                statusLabel.setForeground(Color.red);
                return;
            }
            
            statusLabel.setText(labels[7] + table.row_count() + labels[9]);
            statusLabel.setForeground(Color.blue);
            dataTable.setModel(new TableModelAdapter(table));
            addColumnButton.setEnabled(true);
    }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void addColumn()
    {
        try
        {
            if (table == null)
            {
                clearTable();
                return;
            }
            
            String name = columnNameField.getText();
            name = Tools_Strings.removeSpace(name);
            name = Tools_Strings.removeCrap(name);
            name = Tools_Strings.removeMostSpecialChars(name);
            columnNameField.setText(name);
            if(name.length() < 2)
                 {
                     JOptionPane.showMessageDialog(null, labels[15], labels[21], JOptionPane.ERROR_MESSAGE);
                     return;
                 }
            
            Database database = RefractionProject.getInstance().getDatabase();
        
            if (database.tableExists(name))
            {
                JOptionPane.showMessageDialog(null, labels[12], labels[17], JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            table.setName(name);
            
            int colIndex = table.column_append(name + labels[14], DataType.Int);
            
            for(int i=0; i<table.row_count(); i++)
            {
                int number = 1000 + i;
                table.putInt(i, colIndex, number);
            }
            
            database.addTable(table);
            database.writeTable(table, 0);
            populateTable();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void clearTable()
    {
        try
        {
            statusLabel.setText(" ");
            dataTable.setModel(new DefaultTableModel());
            table = null;
            addColumnButton.setEnabled(false);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }

    protected void addEntry()
    {
        try
        {
            String text = dataSourcePanel.getDefinition();
            if (text.isEmpty())
                return;
            dataSourcePanel.getFormat().applyDefinition(text);
            dataSourcePanel.getFilePreview().refresh();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            if (ev.getSource() == addColumnButton)
                addColumn();
            else if (ev.getSource() == loadButton)
                populateTable();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void onItemChanged(RowEntry item, int columnIndex, int row)
    {
    }

    protected void saveSettings()
    {
        try
        {
            settings.string_put(labels[10], dataSourcePanel.getDefinition());
            settings.save(settingsPath);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object value)
    {
        try
        {
            if (source == dataSourcePanel)
            saveSettings();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
