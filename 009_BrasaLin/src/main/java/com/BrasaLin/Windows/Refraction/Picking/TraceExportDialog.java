package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Data.TraceTable.TraceExportOptions;
import com.BrasaLin.Windows.Shared.RangeOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TraceExportDialog extends JDialog implements ActionListener,ItemListener,ITraceTableScannerMonitor{
    protected ArrayList<ColumnFilterRow> rows=new ArrayList<ColumnFilterRow>();
    protected JButton runButton=new JButton(labels[35]);
    protected JButton cancelButton=new JButton(labels[12]);
    protected JRadioButton secondRadio=new JRadioButton(labels[19]);
    protected JRadioButton firstRadio=new JRadioButton(labels[27]);
    protected ButtonGroup radioGroup=new ButtonGroup();
    protected ComboStringListWrapper columnCombo=new ComboStringListWrapper();
    
    protected RangeOptionsPanel optionsPanel=new RangeOptionsPanel();   
    protected JCheckBox filterCheck=new JCheckBox(labels[22]);
    protected JTextField minField=new JTextField("");
    protected JTextField maxField=new JTextField(labels[16]);
    protected JProgressBar progressBar=new JProgressBar();
    
    public boolean exported=false;
    protected boolean rangeMode;

    @Override
    public void setPercentDone(double v) {
        try{
            v=Math.max(v,0.0);
            v=Math.min(v,99.99);
            this.progressBar.setValue((int)(10.0*v));
            this.progressBar.paintImmediately(0,0,500,30);
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    
    

    public void setMessage(String s) {
    }
    

    public TraceExportDialog(boolean rangeMode){
        try{
            this.rangeMode=rangeMode;
            this.getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget main=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);

            
            //COLUMN SELECTION
            GridLayoutWidget g=main.createGridLayoutWidget(3,labels[31],0);
            g.addSimple(0,new JLabel(labels[0]),this.columnCombo);
            this.columnCombo.setPreferredSelected(labels[6]);
            
            //COLUMN SOURCE
            if(!this.rangeMode){
                LinearLayoutWidget v=main.createVertical(3,labels[17],0);
                this.radioGroup.add(this.firstRadio);
                this.radioGroup.add(this.secondRadio);
                this.firstRadio.addActionListener(this);
                this.secondRadio.addActionListener(this);
                v.addComponent(this.firstRadio,0);
                v.addComponent(this.secondRadio,0);
                this.firstRadio.setSelected(true);
            }
            
                
            
            //RANGE BOTTOM/TOP
            if(this.rangeMode){
                g=main.createGridLayoutWidget(3,labels[15],0);
                g.addSimple(0,new JLabel(labels[28]),this.minField);
                g.addSimple(1,new JLabel(labels[21]),this.maxField);
            }
            
            if(!this.rangeMode){
                //FILTER ENABLE
                LinearLayoutWidget v=main.createVertical(3,labels[20],0);
                v.addComponent(this.filterCheck,0);
            
                //START, END, STEP
                main.addComponent(this.optionsPanel,0);
            
                //FILTER ROWS
                g=main.createGridLayoutWidget(2,labels[11],0);

                int row=0;
                int col=0;
                JLabel l=new JLabel(labels[25]);
                l.setForeground(Color.blue);
                g.addComponent(l,row,col,1.0,1.0,1,5);
                row++;
                col=0;
                g.addComponent(new JLabel(labels[13]),row,col++,1.0,1.0);
                g.addComponent(new JLabel(labels[34]),row,col++,1.0,1.0);
                g.addComponent(new JLabel(labels[10]),row,col++,1.0,21.0);
                g.addComponent(new JLabel(labels[1]),row,col++,1.0,1.0);
                g.addComponent(new JLabel(labels[14]),row,col++,1.0,1.0);
                row++;
            
                for(int k=0;k<4;k++){
                    ColumnFilterRow r=new ColumnFilterRow();
                    col=0;
                    g.addComponent(r.enabledCheck,row,col++,1.0,1.0);
                    g.addComponent(r.operatorCombo,row,col++,1.0,1.0);
                    g.addComponent(r.columnCombo,row,col++,1.0,21.0);
                    g.addComponent(r.lowerField,row,col++,1.0,1.0);
                    g.addComponent(r.upperField,row,col++,1.0,1.0);
                    r.operatorCombo.addItemListener(this);
                    this.rows.add(r);
                    row++;
                }
            }
            
            //PROGRESS BAR
            this.progressBar.setMaximum(1000);
            main.addComponent(this.progressBar,0);
            main.addStretch(10);
        
            //RUN/CLOSE BUTTON
            LinearLayoutWidget buttonRow=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            buttonRow.addComponent(this.runButton,0);
            buttonRow.addComponent(this.cancelButton,0);
            this.runButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            buttonRow.addStretch(10);

            //CONTENT
            this.getContentPane().add(main,labels[4]);
            this.getContentPane().add(buttonRow,labels[24]);
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            this.pack();

            int oldWidth=this.getSize().width;
            int newWidth=300 + oldWidth;
            this.setSize(newWidth,this.getSize().height);

            this.setTitle(labels[2]);
            this.setLocationRelativeTo(null);
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    //<editor-fold defaultstate="collapsed" desc="getDatabase">
    
    
    protected DatabaseConnection getDatabase(){
        try{
            return RefractionProject.getInstance().getDatabaseConnection();
        }catch(Exception e){
            ExceptionMonitor.add(e);
            return null;
        }     
    }
    
    
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="refreshColumnLists">
    
    
    protected void refreshColumnLists(){
        try{
            
            ArrayList<String> floats=getDatabase().getColumnNames(labels[32]);
            ArrayList<String> strings=getDatabase().getColumnNames(labels[33]);
            ArrayList<String> empty=new ArrayList<String>();
            empty.add(labels[37]);

            
            

            for(ColumnFilterRow r:this.rows){        
                //GET ALLOWED LIST
                if(r.operatorCombo.getSelectedIndex()==0){
                    r.columnCombo.setStringArray(strings);
                }else if(r.operatorCombo.getSelectedIndex()==1){
                    r.columnCombo.setStringArray(floats);    
                }else{
                    r.columnCombo.setStringArray(empty);
                }
            }
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    //</editor-fold>
    
    @Override
    public void itemStateChanged(ItemEvent e){        
        try{
            this.refreshColumnLists();
            
        }catch(Exception e2){
            ExceptionMonitor.add(e2);
        }
    }

    protected void loadColumns(){
        try{
            ITraceTable table=RefractionProject.getInstance().getTableProvider().traceTable();
            ArrayList<String> columns=null;

            if(firstRadio.isSelected()){
                columns=table.columns(labels[9]);
            }else{
                columns=table.columns();
            }
            columnCombo.setStringArray(columns);

            
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
        
    }


    public void showDialog(){
        try{
            this.exported=false;
            this.loadColumns();
            this.optionsPanel.reset();
            this.refreshColumnLists();
            this.progressBar.setValue(0);
            this.setVisible(true);
            this.requestFocus();
        }catch(Exception e){ExceptionMonitor.add(e);}
    
    }

    protected boolean allowsExport(){
        return true;
    }
    

    @Override
    public void actionPerformed(ActionEvent e) {
        try{
            if(e.getSource()==this.secondRadio || e.getSource()==this.firstRadio){
                this.loadColumns();
                
            }else if (e.getSource()==this.runButton) {
                ITraceTable table=RefractionProject.getInstance().getTableProvider().traceTable();
            
                String columnName=this.columnCombo.getSelectedString();
                
                
                boolean invalid=columnName.equalsIgnoreCase(labels[23])||
                    columnName.equalsIgnoreCase(labels[29])||
                    columnName.equalsIgnoreCase(labels[7])||
                    columnName.equalsIgnoreCase(labels[8])||
                    columnName.equalsIgnoreCase(labels[30])||
                    columnName.equalsIgnoreCase(labels[3]);
                if(invalid){
                    JOptionPane.showMessageDialog(null, labels[26], labels[36], JOptionPane.ERROR_MESSAGE);
                    return;
                }


                boolean ret=(JOptionPane.OK_OPTION==JOptionPane.showConfirmDialog(this,labels[18] + columnName + "",labels[5],JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null));
                if(!ret){
                    return;
                }
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                TraceExportOptions options=new TraceExportOptions();
                options.missingValue=-9999;
                options.columnIndex=table.column_indexOfColumn(columnName);
                
                options.rangeMode=this.rangeMode;
                options.minValue=Tools_Widget.extractDouble(this.minField,0.0,0.0,40000.0);
                options.maxValue=Tools_Widget.extractDouble(this.maxField,20000.0,0.0,40000.0);
                
                options.startValue=this.optionsPanel.getStart();
                options.endValue=this.optionsPanel.getEnd();
                options.stepValue=this.optionsPanel.getStep();
                
                options.filterEnabled=this.filterCheck.isSelected();
                for(ColumnFilterRow r:this.rows){
                    if(r.enabledCheck.isSelected()){
                        options.addFilter(r.getOperator(),r.getColumnName(),r.getLowerBound(),r.getUpperBound());
                    }
                }
                
                options.export(table,this);
                
                this.setCursor(Cursor.getDefaultCursor());
                this.progressBar.setValue(0);
                
                
                
                this.exported=true;
            }else if(e.getSource()==this.cancelButton){
                this.dispose();
            }
        }catch(Exception e2){
            this.setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(e2);
        }
    }
    //<editor-fold defaultstate="collapsed" desc="ColumnFilterRow">
    
    
    protected class ColumnFilterRow{
    
        public JCheckBox enabledCheck;
        public JComboBox<String> operatorCombo;
        public ComboStringListWrapper columnCombo;
        public JTextField lowerField;
        public JTextField upperField;

        private static final String[] rowLabels;

        //decodes the packed label texts: two blocks, each part prefixed by its length
        static{
            String[] decoded=new String[8];
            int count=0;
            String data="";
            int dataLength=data.length();
            char partLength='\u0004';
            int pos=-1;
            int key=32;
            boolean secondBlock=false;
            while(true){
                pos++;
                char[] chars=data.substring(pos,pos + partLength).toCharArray();
                for(int index=0;index<chars.length;index++){
                    int mask;
                    switch(index % 7){
                        case 0:
                            mask=33;
                            break;
                        case 1:
                            mask=105;
                            break;
                        case 2:
                            mask=109;
                            break;
                        case 3:
                            mask=18;
                            break;
                        case 4:
                            mask=38;
                            break;
                        case 5:
                            mask=52;
                            break;
                        default:
                            mask=68;
                            break;
                    }
                    chars[index]=(char)(chars[index] ^ (key ^ mask));
                }
                decoded[count++]=new String(chars).intern();
                pos+=partLength;
                if(pos<dataLength){
                    partLength=data.charAt(pos);
                    continue;
                }
                if(secondBlock){
                    break;
                }
                data="";
                dataLength=data.length();
                partLength='\u0004';
                pos=-1;
                key=64;
                secondBlock=true;
            }
            rowLabels=decoded;
        }
        
        public ColumnFilterRow(){
            
            this.enabledCheck=new JCheckBox(rowLabels[5]);
            this.operatorCombo=new JComboBox<String>();
            this.columnCombo=new ComboStringListWrapper();
            this.lowerField=new JTextField("");
            this.upperField=new JTextField(rowLabels[7]);
            this.operatorCombo.addItem(rowLabels[6]);
            this.operatorCombo.addItem(rowLabels[1]);
            this.operatorCombo.addItem(rowLabels[2]);
            
            this.operatorCombo.setSelectedIndex(0);
            
        }
        
        
        
        public double getLowerBound(){
            return Tools_Widget.extractDouble(this.lowerField,0.0,-1.0e30,1.0e30);
        }
        public double getUpperBound(){
            return Tools_Widget.extractDouble(this.upperField,0.0,-1.0e30,1.0e30);
        }                
        public String getColumnName(){
            try{
                return this.columnCombo.getSelectedString();
            }catch(Exception e){ExceptionMonitor.add(e);}
            return null;
        }
    
        public String getOperator(){
            
            if(this.operatorCombo.getSelectedIndex()==0){
                return rowLabels[0];
            }else if(this.operatorCombo.getSelectedIndex()==1){
                return rowLabels[4];
            }else{
                return rowLabels[3];
            }            
        }
    }
    //</editor-fold>


    private final static String[] labels;

    //decodes the packed label texts: two blocks, each part prefixed by its length
    static{
        String[] decoded=new String[38];
        int count=0;
        String data="";
        int dataLength=data.length();
        char partLength='\u0007';
        int pos=-1;
        int key=9;
        boolean secondBlock=false;
        while(true){
            pos++;
            char[] chars=data.substring(pos,pos + partLength).toCharArray();
            for(int index=0;index<chars.length;index++){
                int mask;
                switch(index % 7){
                    case 0:
                        mask=83;
                        break;
                    case 1:
                        mask=34;
                        break;
                    case 2:
                        mask=50;
                        break;
                    case 3:
                        mask=116;
                        break;
                    case 4:
                        mask=109;
                        break;
                    case 5:
                        mask=23;
                        break;
                    default:
                        mask=11;
                        break;
                }
                chars[index]=(char)(chars[index] ^ (key ^ mask));
            }
            decoded[count++]=new String(chars).intern();
            pos+=partLength;
            if(pos<dataLength){
                partLength=data.charAt(pos);
                continue;
            }
            if(secondBlock){
                break;
            }
            data="";
            dataLength=data.length();
            partLength='\u0012';
            pos=-1;
            key=38;
            secondBlock=true;
        }
        labels=decoded;
    }
    
}
