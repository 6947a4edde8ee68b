package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableImporter;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ColumnMappingDialog extends JDialog implements GenericObjectListener.Listener,ActionListener,ITraceTableScannerMonitor
{
    public ArrayList<ColumnSpec> mappings=new ArrayList<ColumnSpec>();

    protected ArrayList<MappingRow> rows=new ArrayList<MappingRow>();

    protected JTextField filePathField=new JTextField("");

    protected JButton openButton;
    protected JButton importButton;
    protected JButton saveAsButton;

    protected JButton addRowButton;

    protected FileChooserWidget pathChooser;

    protected JButton okButton;
    protected JButton cancelButton;

    protected RefractionProject database;

    protected ArrayList<String> numericColumnNames;
    protected ArrayList<String> textColumnNames;
    protected ArrayList<String> allColumnNames;

    private static final String[] strings;

    // Decodes the packed string table, read in two blocks with their own keys.
    static
    {
        String[] decoded=new String[34];
        int count=0;
        String packed="";
        int key=89;
        char chunkLength='\u0011';
        int position=-1;
        boolean lastBlock=false;

        while(true)
        {
            position++;
            char[] chars=packed.substring(position,position+chunkLength).toCharArray();

            for(int index=0;index<chars.length;index++)
            {
                int mask;
                switch(index%7)
                {
                    case 0:
                        mask=26;
                        break;
                    case 1:
                        mask=26;
                        break;
                    case 2:
                        mask=114;
                        break;
                    case 3:
                        mask=40;
                        break;
                    case 4:
                        mask=72;
                        break;
                    case 5:
                        mask=41;
                        break;
                    default:
                        mask=28;
                        break;
                }
                chars[index]=(char)(chars[index]^(key^mask));
            }

            decoded[count++]=new String(chars).intern();
            position+=chunkLength;

            if(position<packed.length())
            {
                chunkLength=packed.charAt(position);
            }
            else if(lastBlock)
            {
                break;
            }
            else
            {
                packed="";
                key=62;
                chunkLength='\u0003';
                position=-1;
                lastBlock=true;
            }
        }
        strings=decoded;
    }

    public ColumnMappingDialog()
    {
        super();

        addRowButton=new JButton(strings[32]);
        cancelButton=new JButton(strings[8]);
        importButton=new JButton(strings[20]);

        try
        {
            database=RefractionProject.current();

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);

            pathChooser=new FileChooserWidget(true,false,0,strings[31],this);
            layout.addComponent(pathChooser,0);

            LinearLayoutWidget line=layout.createHorizontal(0,strings[28],0);
            line.addComponent(filePathField,10);
            filePathField.setEditable(false);

            okButton=line.createButton(strings[15],this,0);
            saveAsButton=line.createButton(strings[9],this,0);
            openButton=line.createButton(strings[19],this,0);

            String filePath=SharedApplicationData.singleton().homeDirectory()+""+strings[0];
            filePath=SharedApplicationData.singleton().getParameterTree().string_get(strings[29],filePath);
            filePathField.setText(filePath);

            String sourcePath="";
            sourcePath=SharedApplicationData.singleton().getParameterTree().string_get(strings[13],sourcePath);
            pathChooser.setPath(sourcePath);

            line=layout.createHorizontal(3,null,0);
            addRowButton=line.createButton(strings[12],this,0);
            line.addStretch(10);
            cancelButton=line.createButton(strings[18],this,0);
            importButton=line.createButton(strings[24],this,0);

            GridLayoutWidget grid=layout.createGridLayoutWidget(0,"",0);

            ArrayList<String> typeNames=new ArrayList<String>();
            typeNames.add(DataType.Int.Description);
            typeNames.add(DataType.Short.Description);
            typeNames.add(DataType.Float.Description);

            ArrayList<String> sourceNames=new ArrayList<String>();
            sourceNames.add(strings[7]);
            sourceNames.add(strings[4]);
            sourceNames.add(strings[5]);

            int gridRow=0;
            double nameWeight=1.0;
            double valueWeight=3.0;
            double lengthWeight=1.0;
            double typeWeight=1.0;

            grid.addComponent(new JLabel(" "),gridRow,0,0.0,0.0);
            grid.addComponent(new JLabel(strings[21]),gridRow,1,0.0,nameWeight);
            grid.addComponent(new JLabel(strings[17]),gridRow,2,0.0,valueWeight);
            grid.addComponent(new JLabel(strings[11]),gridRow,3,0.0,lengthWeight);
            grid.addComponent(new JLabel(strings[26]),gridRow,4,0.0,typeWeight);
            gridRow++;

            for(int i=0;i<25;i++)
            {
                MappingRow row=new MappingRow();
                rows.add(row);

                grid.addComponent(row.removeButton,gridRow,0,0.0,0.0);
                grid.addComponent(row.nameCombo,gridRow,1,0.0,nameWeight);
                grid.addComponent(row.valueCombo,gridRow,2,0.0,valueWeight);
                grid.addComponent(row.lengthField,gridRow,3,0.0,lengthWeight);
                grid.addComponent(row.typeCombo,gridRow,4,0.0,typeWeight);

                row.lengthField.addActionListener(this);
                row.removeButton.addActionListener(this);
                row.nameCombo.listener().addListener(this);
                row.valueCombo.listener().addListener(this);
                row.typeCombo.listener().addListener(this);

                row.nameCombo.setStringArray(sourceNames);
                row.typeCombo.setStringArray(typeNames);

                gridRow++;
            }

            line=layout.createVertical(3,null,10);

            Container contentPane=getContentPane();
            contentPane.add(layout,strings[1]);

            Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();
            setSize(getWidth()+300,600);
            setTitle(strings[27]);
            setLocationRelativeTo(null);

            loadMappingFile();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void showDialog()
    {
        try
        {
            database=RefractionProject.current();

            if(!database.isEnabled(strings[2]))
            {
                JOptionPane.showMessageDialog(null,strings[23],"",JOptionPane.ERROR_MESSAGE);

                return;
            }

            Database connection=getConnection();
            textColumnNames=connection.getColumnNames(strings[22]);
            numericColumnNames=getConnection().getColumnNames(strings[33]);
            allColumnNames=database.getData().traceTable().columns();

            refreshRowCombos();
            populateRows();

            setVisible(true);

            requestFocus();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    protected class MappingRow
    {
        public JButton removeButton;
        public ComboStringListWrapper nameCombo;
        public ComboStringListWrapper valueCombo;
        public JTextField lengthField;
        public ComboStringListWrapper typeCombo;

        private static final String[] strings;

        // Decodes the packed string table.
        static
        {
            String[] decoded=new String[2];
            int count=0;
            String packed="";
            char chunkLength='\u0006';
            int position=-1;

            while(true)
            {
                position++;
                char[] chars=packed.substring(position,position+chunkLength).toCharArray();

                for(int index=0;index<chars.length;index++)
                {
                    int mask;
                    switch(index%7)
                    {
                        case 0:
                            mask=106;
                            break;
                        case 1:
                            mask=125;
                            break;
                        case 2:
                            mask=25;
                            break;
                        case 3:
                            mask=28;
                            break;
                        case 4:
                            mask=122;
                            break;
                        case 5:
                            mask=54;
                            break;
                        default:
                            mask=52;
                            break;
                    }
                    chars[index]=(char)(chars[index]^(102^mask));
                }

                decoded[count++]=new String(chars).intern();
                position+=chunkLength;

                if(position>=packed.length())
                {
                    break;
                }
                chunkLength=packed.charAt(position);
            }
            strings=decoded;
        }

        protected MappingRow()
        {
            removeButton=new JButton(strings[0]);
            nameCombo=new ComboStringListWrapper(strings[1]);
            valueCombo=new ComboStringListWrapper();
            lengthField=new JTextField("");
            typeCombo=new ComboStringListWrapper();
            if(RefractionProject.getSlots()==null)
            {
                ColumnSpec.setDatabase(new RefractionProject[1]);
            }
        }

        public void setRowVisible(boolean visible)
        {
            removeButton.setVisible(visible);
            nameCombo.setVisible(visible);
            valueCombo.setVisible(visible);
            lengthField.setVisible(visible);
            typeCombo.setVisible(visible);
        }
    }

    @Override
    public void setPercentDone(double percentDone)
    {
        try
        {
            System.out.println(strings[6]+String.valueOf(percentDone));
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void setMessage(String value)
    {
       
    }

    public void updateRowVisibility()
    {
        try
        {
            int count=mappings.size();

            for(MappingRow row : rows)
            {
                row.setRowVisible(rows.indexOf(row)<count);
            }
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
    }

    protected void refreshRowCombos()
    {
        try
        {
            for(MappingRow row : rows)
            {
                updateValueCombo(row.nameCombo,row.valueCombo);
            }
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
    }

    protected void updateValueCombo(ComboStringListWrapper nameCombo,ComboStringListWrapper valueCombo)
    {
        try
        {
            String name=nameCombo.getSelectedString();

            if(name.equalsIgnoreCase(strings[7]))
            {
                valueCombo.setStringArray(numericColumnNames);
            }
            else if(name.equalsIgnoreCase(strings[4]))
            {
                valueCombo.setStringArray(textColumnNames);
            }
            else
            {
                valueCombo.setStringArray(allColumnNames);
            }
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
    }

    protected Database getConnection()
    {
        try
        {
            return(RefractionProject.current().getDatabase());
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
            return(null);
        }
    }

    protected void collectMappings()
    {
        try
        {
            for(int i=0;i<mappings.size();i++)
            {
                MappingRow row=rows.get(i);
                ColumnSpec map=mappings.get(i);
                map.columnName=row.nameCombo.getSelectedString();
                map.targetName=row.valueCombo.getSelectedString();

                try
                {
                    map.length=Integer.parseInt(row.lengthField.getText());
                }
                catch(Exception e)
                {
                    map.length=-9999;
                }

                map.dataType=DataType.typeFromDescription(row.typeCombo.getSelectedString());
            }
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
    }

    protected void populateRows()
    {
        try
        {
            for(int i=0;i<mappings.size();i++)
            {
                MappingRow row=rows.get(i);
                row.nameCombo.setPreferredSelected(mappings.get(i).columnName);
                updateValueCombo(row.nameCombo,row.valueCombo);
                row.valueCombo.setPreferredSelected(mappings.get(i).targetName);
                row.typeCombo.setPreferredSelected(mappings.get(i).dataType.Description);
                row.lengthField.setText(String.valueOf(mappings.get(i).length));
            }
            updateRowVisibility();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    protected void saveMappingFile()
    {
        try
        {
            BufferedWriter w=new BufferedWriter(new FileWriter(filePathField.getText()));

            String value=String.format(strings[3],mappings.size(),4);

            w.write(value);
            w.newLine();

            for(int i=0;i<mappings.size();i++)
            {
                ColumnSpec mapping=mappings.get(i);
                value=String.format(strings[14],mapping.columnName,mapping.targetName,mapping.length,mapping.dataType.Description);
                w.write(value);
                w.newLine();
            }
            w.close();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    protected void loadMappingFile()
    {
        try
        {
            mappings.clear();
            if(!Tools_FileSystem.exists_file(filePathField.getText()))
            {
                populateRows();
                saveMappingFile();

                return;
            }

            BufferedReader r=new BufferedReader(new FileReader(filePathField.getText()));
            String line=r.readLine();

            ArrayList<String> values=Tools_Strings.tokenizer_improved(line,',');

            int count=Integer.parseInt(values.get(0));
            Integer.parseInt(values.get(1));

            for(int i=0;i<count;i++)
            {
                line=r.readLine();
                values=Tools_Strings.tokenizer_improved(line,',');

                ColumnSpec mapping=new ColumnSpec();
                mapping.columnName=values.get(0);
                mapping.targetName=values.get(1);
                mapping.length=Integer.parseInt(values.get(2));
                mapping.dataType=DataType.typeFromDescription(values.get(3));

                mappings.add(mapping);
            }
            r.close();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }

        try
        {
            populateRows();
            saveMappingFile();
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    protected void importTraceTable()
    {
        try
        {
            String path=pathChooser.getPath();

            if(!Tools_FileSystem.exists_path(path))
            {
                JOptionPane.showMessageDialog(null,strings[25],"",JOptionPane.ERROR_MESSAGE);
                return;
            }

            SharedApplicationData.singleton().getParameterTree().string_put(strings[30],path);
            SharedApplicationData.singleton().saveParameterTree();

            TraceTableImporter importer=new TraceTableImporter(path,mappings);

            importer.importTable(database.getData().traceTable(),this);
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object sender,Object target)
    {
        try
        {
            for(int i=0;i<rows.size();i++)
            {
                MappingRow row=rows.get(i);

                if(sender==row.nameCombo)
                {
                    updateValueCombo(row.nameCombo,row.valueCombo);
                    mappings.get(i).columnName=row.nameCombo.getSelectedString();
                    mappings.get(i).targetName=row.valueCombo.getSelectedString();
                }
                if(sender==row.valueCombo)
                {
                    mappings.get(i).targetName=row.valueCombo.getSelectedString();
                }
                if(sender==row.typeCombo)
                {
                    mappings.get(i).dataType=DataType.typeFromDescription(row.typeCombo.getSelectedString());
                }
            }

            saveMappingFile();
        }
        catch(Exception e)
        {
        ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource()==okButton)
            {
                saveMappingFile();

                return;
            }

            if(e.getSource()==saveAsButton)
            {
                String filePath=Tools_Chooser.getSaveFileName(strings[10]);

                if(filePath==null)
                {
                    return;
                }

                filePathField.setText(filePath);
                saveMappingFile();
                SharedApplicationData.singleton().getParameterTree().string_put(strings[16],filePath);
                SharedApplicationData.singleton().saveParameterTree();
            }

            if(e.getSource()==openButton)
            {
                String filePath=Tools_Chooser.getFileName();

                if(filePath==null)
                {
                    return;
                }

                filePathField.setText(filePath);
                loadMappingFile();
                SharedApplicationData.singleton().getParameterTree().string_put(strings[29],filePath);
                SharedApplicationData.singleton().saveParameterTree();
            }

            for(int i=0;i<rows.size();i++)
            {
                MappingRow row=rows.get(i);

                if(e.getSource()==row.removeButton)
                {
                    mappings.remove(i);
                    saveMappingFile();
                    populateRows();
                }

                if(e.getSource()==row.lengthField)
                {
                    mappings.get(i).length=Integer.parseInt(row.lengthField.getText());
                    saveMappingFile();
                    return;
                }
            }

            if(e.getSource()==addRowButton)
            {
                ColumnSpec mapping=new ColumnSpec();
                mappings.add(mapping);
                saveMappingFile();
                populateRows();
            }

            if(e.getSource()==importButton)
            {
                importTraceTable();
                dispose();
            }

            if(e.getSource()==cancelButton)
            {
                dispose();
                return;
            }
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public static class ColumnSpec
    {
        private static com.BrasaLin.Refraction.RefractionProject[] database={null};

        public static void setDatabase(com.BrasaLin.Refraction.RefractionProject[] value)
        {
            database=value;
        }

        public static com.BrasaLin.Refraction.RefractionProject[] getDatabase()
        {
            return(database);
        }

        public String columnName;
        public String targetName;
        public int length;
        public DataType dataType;
        public boolean nullable;
        public boolean unique;
        public boolean indexed;
        public boolean primaryKey;
        public int precision;
        public DataType originalType;
        public boolean ignored;
        public boolean hidden;

        private static final String[] strings;

        // Decodes the packed string table.
        static
        {
            String[] decoded=new String[2];
            int count=0;
            String packed="";
            char chunkLength='\u0004';
            int position=-1;

            while(true)
            {
                position++;
                char[] chars=packed.substring(position,position+chunkLength).toCharArray();

                for(int index=0;index<chars.length;index++)
                {
                    int mask;
                    switch(index%7)
                    {
                        case 0:
                            mask=67;
                            break;
                        case 1:
                            mask=93;
                            break;
                        case 2:
                            mask=69;
                            break;
                        case 3:
                            mask=52;
                            break;
                        case 4:
                            mask=6;
                            break;
                        case 5:
                            mask=47;
                            break;
                        default:
                            mask=101;
                            break;
                    }
                    chars[index]=(char)(chars[index]^(40^mask));
                }

                decoded[count++]=new String(chars).intern();
                position+=chunkLength;

                if(position>=packed.length())
                {
                    break;
                }
                chunkLength=packed.charAt(position);
            }
            strings=decoded;
        }

        public ColumnSpec()
        {
            com.BrasaLin.Refraction.RefractionProject[] db=getDatabase();

            columnName=strings[0];
            targetName=strings[1];
            length=73;
            dataType=DataType.Int;
            nullable=false;
            unique=false;
            indexed=false;
            primaryKey=false;
            originalType=DataType.Int;
            ignored=false;
            hidden=false;
            if(db==null)
            {
                RefractionProject.setSlots(new String[5]);
            }
        }
   }
}
