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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.WidgetSettings;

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
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class AsciiImportPanel extends JSplitPane implements com.BrasaLin.Windows.ApplicationFrames.Tab, GenericObjectListener.Listener, ActionListener, com.BrasaLin.Windows.ApplicationFrames.FrameContent {
    protected AsciiPane source;
    protected JTabbedPane tabs=new JTabbedPane();
    protected Table_Abstract table=null;
    protected JTable grid=new JTable();
    protected JButton loadButton;
    protected JLabel statusLabel=new JLabel("",SwingConstants.CENTER);

    protected JButton addColumnButton;
    protected JTextField nameField=new JTextField(STRINGS[13]);
    protected ParameterTree settings=new ParameterTree();
    protected String settingsPath;
    protected WidgetSettings widgetState=new WidgetSettings();
    protected int pageIndex=1;
    protected boolean loaded=false;
    protected double tolerance=.001;
    private static final String[] STRINGS;

    // decodes the obfuscated string table
    static {
        String[] decoded=new String[25];
        int count=0;
        String packed="";
        int packedLength="".length();
        char chunkLength='\u001c';
        int position=-1;
        outer: while (true) {
            int key=8;
            position++;
            String chunk=packed.substring(position,position+chunkLength);
            int mode=-1;
            while (true) {
                char[] chars=chunk.toCharArray();
                int charCount=chars.length;
                int index=0;
                while (true) {
                    if (charCount<=index) {
                        String text=new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++]=text;
                                if ((position+=chunkLength)<packedLength) {
                                    chunkLength=packed.charAt(position);
                                    break;
                                }
                                break outer;
                            default:
                                decoded[count++]=text;
                                if ((position+=chunkLength)<packedLength) {
                                    chunkLength=packed.charAt(position);
                                    continue outer;
                                }
                                packed="";
                                packedLength="".length();
                                chunkLength='\u0005';
                                position=-1;
                                break;
                        }
                        key=93;
                        position++;
                        chunk=packed.substring(position,position+chunkLength);
                        mode=0;
                        break;
                    }
                    int mask;
                    switch (index%7) {
                        case 0:
                            mask=119;
                            break;
                        case 1:
                            mask=26;
                            break;
                        case 2:
                            mask=118;
                            break;
                        case 3:
                            mask=89;
                            break;
                        case 4:
                            mask=19;
                            break;
                        case 5:
                            mask=12;
                            break;
                        default:
                            mask=126;
                            break;
                    }
                    chars[index]=(char) (chars[index]^(key^mask));
                    index++;
                }
            }
        }
        STRINGS=decoded;
    }

    @Override
    public String getTitle(){
        return STRINGS[1];
    }
    @Override
    public String getDescription(){
        return STRINGS[11];
    }
    @Override
    public String getHelpText(){
        return STRINGS[5];
    }
    @Override
    public boolean isCloseable(){
        return false;
    }
    public AsciiImportPanel() {
        super(HORIZONTAL_SPLIT);
        try {
            source=new AsciiPane(true,true,null);
            source.getListener().addListener(this);
            setLeftComponent(createLeftPanel());
            setRightComponent(createRightPanel());
            Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
            source.getListener().addListener(this);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    //<editor-fold desc="Page index">
    @Override
    public int getPageIndex(){
        return pageIndex;
    }
    @Override
    public void setPageIndex(int index){
        pageIndex=index;
        try{
            RefractionProject project=RefractionProject.getInstance();
            String path=project.getDirectory()+STRINGS[23]+Integer.toString(pageIndex);
            settingsPath=path+STRINGS[21];
            settings.read(settingsPath);
            String text=settings.string_get(STRINGS[20],"");
            source.setText(text);
            source.getFormat().parse(text);
            int age=settings.int_get(STRINGS[19],1);
            source.setMode(age);            
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    //</editor-fold>
    //<editor-fold desc="Create GUI">
    protected JComponent createLeftPanel() {//Override if you don't want a source
        try {
return source.getSourcePanel();
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
        return null;
    }
    protected JComponent createRightPanel() {
        try {
            tabs.addTab(STRINGS[3],source.getTextPanel());
            tabs.addTab(STRINGS[18],createTablePanel());
            return tabs;
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return null;
    }
    protected JComponent createTablePanel() {
        try {
            LinearLayoutWidget result=LinearLayoutWidget.vert(3,null);
            LinearLayoutWidget row=result.createHorizontal(3,null,0);
            loadButton=row.createButton(STRINGS[17],this,0);
            row.addComponent(statusLabel,10);
            result.addComponent(new JScrollPane(grid),10);

            grid.setGridColor(Color.LIGHT_GRAY);
            grid.setShowGrid(true);

            row=result.createHorizontal(3,null,0);
            addColumnButton=row.createButton(STRINGS[2],this,0);
            row.addComponent(new JLabel(STRINGS[22]),0);
            row.addComponent(nameField,1);
            row.addStretch(8);
            clearTable();
            return result;
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return null;
    }
    //</editor-fold>
    //<editor-fold desc="Table">
    protected void loadTable(){//Override this
        RefractionProject[] projects=AsciiFieldMap.getProjects();
        try {
            clearTable();
            ArrayList<String> list=source.getFileList().getFiles();
            if (list.size()<1) {
                statusLabel.setText(STRINGS[10]);
                statusLabel.setForeground(Color.RED);
                return;
            }            
            list=source.getFileList().getFiles();
            if (source.getFormat().getFields().size()<1) {
                statusLabel.setText(STRINGS[7]);
                statusLabel.setForeground(Color.RED);
                return;
            }
            table=new Table_Memory();
            if (!source.getFormat().createColumns(table)) {
                table=null;
                statusLabel.setText(STRINGS[0]);
                statusLabel.setForeground(Color.RED);
                return;
            }
            int first=source.getFirstFileIndex()-1;
            first=Math.max(first, 0);
            for(int i=first;i<list.size();i=i+1){
                String fileName=list.get(i);
                if (projects!=null) break;
                if((fileName.isEmpty())){//avoid sending blank names
                    continue;
                }
                source.getFormat().readFile(table,fileName);
            }
            if (table.row_count()<1) {
                table=null;
                statusLabel.setText(STRINGS[15]);
                statusLabel.setForeground(Color.RED);
                return;
            }
            statusLabel.setText(STRINGS[9]+table.row_count()+STRINGS[12]);
            statusLabel.setForeground(Color.BLUE);
            grid.setModel(new TableModelAdapter(table));
            addColumnButton.setEnabled(true);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    protected void addColumn() {//Override this     
        RefractionProject[] projects=AsciiFieldMap.getProjects();
        try {
            if (table==null) {
                clearTable();
                return;
            }
            String name=nameField.getText();
            name=Tools_Strings.removeSpace(name);
            name=Tools_Strings.removeCrap(name);
            name=Tools_Strings.removeMostSpecialChars(name);
            nameField.setText(name);
            if (name.length()<2) {
                JOptionPane.showMessageDialog(null,STRINGS[14],STRINGS[8],JOptionPane.ERROR_MESSAGE);
                return;
            }
            DatabaseConnection con=RefractionProject.getInstance().getDatabase();
            if (con.hasTable(name)) {
                JOptionPane.showMessageDialog(null,STRINGS[4],STRINGS[6],JOptionPane.ERROR_MESSAGE);
                return;
            }
            table.setName(name);
            int column=table.column_append(name+STRINGS[16],DataType.Int);
            for(int i=0;i<table.row_count();i=i+1){
                    table.putInt(i,column,i+1000);//give every row a distinct value
                    if(projects!=null)
                        return;
                }
            con.createTable(table);
            con.insertRows(table,0);
            loadTable();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    protected void clearTable() {
        try {
            statusLabel.setText(" ");
            grid.setModel(new DefaultTableModel());
            table=null;
            addColumnButton.setEnabled(false);
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    protected void appendInput() {
        try {
            String name=source.getText();
            if (name.isEmpty()) return;
            source.getFormat().append(name);
            source.getFileList().refresh();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    //</editor-fold>
    //<editor-fold desc="Implement GUI Listeners">
    @Override
    public void actionPerformed(ActionEvent event){
        try {
            if (event.getSource()==addColumnButton) {
                addColumn();
                return;
            }
            if (event.getSource()!=loadButton) return;
            loadTable();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    //</editor-fold>   
    //<editor-fold desc="Tab Interface">
    public void onStateChanged(AsciiFrame frame, int oldState, int newState) {}
    //</editor-fold>
    //<editor-fold desc="GenericObjectListener">
    protected void saveSettings(){
        try {        
            settings.string_put(STRINGS[24],source.getText());
            settings.save(settingsPath);
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }
    @Override
    public void handleGenericObjectListener(Object obj1,Object obj2){
        try {
            if(obj1!=source) return;//only react to the source pane
            saveSettings();
        } catch (Exception e) {ExceptionMonitor.add(e);}
    }
    //</editor-fold>
}
