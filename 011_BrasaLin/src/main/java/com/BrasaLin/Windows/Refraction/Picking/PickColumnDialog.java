package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Data.TraceTable.LinearVelocityModel;
import com.BrasaLin.Data.TraceTable.PickColumnScan;
import com.BrasaLin.Refraction.PicksRefraction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.InputDialogWidget;
import com.BrasaLin.Windows.Shared.RangeWidget;

import java.awt.BorderLayout;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

//===================================================================================================================================
public class PickColumnDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{

    private static final String[] STRINGS;

    // Decodes the string table used by this dialog.
    static
    {
        String[] decoded=new String[58];
        int count=0;
        String data="";
        int chunkLength='\b';
        int key=73;
        boolean lastPart=false;
        int position=-1;
        while(true)
        {
            position++;
            char[] chars=data.substring(position, position+chunkLength).toCharArray();
            for(int i=0; i<chars.length; i++)
            {
                int mask;
                switch(i%7)
                {
                    case 0: mask=24; break;
                    case 1: mask=35; break;
                    case 2: mask=60; break;
                    case 3: mask=4; break;
                    case 4: mask=109; break;
                    case 5: mask=18; break;
                    default: mask=126; break;
                }
                chars[i]=(char)(chars[i]^(key^mask));
            }
            decoded[count++]=new String(chars).intern();
            position+=chunkLength;
            if(position<data.length())
            {
                chunkLength=data.charAt(position);
                continue;
            }
            if(lastPart) break;
            data="";
            chunkLength='\u0005';
            key=104;
            position=-1;
            lastPart=true;
        }
        STRINGS=decoded;
    }

    protected JButton addButton=new JButton(STRINGS[19]);
    protected JButton configureButton; 

    protected JButton executeButton=new JButton(STRINGS[30]);
    protected JButton cancelButton=new JButton(STRINGS[50]);
    protected JRadioButton selectedColumnsRadio=new JRadioButton(STRINGS[42]);
    protected JRadioButton allColumnsRadio=new JRadioButton(STRINGS[51]);
    protected ButtonGroup optionGroup=new ButtonGroup();
    
    protected JCheckBox clampZeroCheck=new JCheckBox(STRINGS[12]);
    protected JCheckBox reverseOrderCheck=new JCheckBox(STRINGS[41]);
    protected RangeWidget rangeWidget=new RangeWidget();
    
    protected JCheckBox normalizeCheck=new JCheckBox(STRINGS[16]);
    protected JTextField offsetField=new JTextField("");
    
    protected JCheckBox limitCheck=new JCheckBox(STRINGS[22]);
    protected JComboBox<String> limitCombo=new JComboBox<>();
    protected ComboStringListWrapper primaryColumnList=new ComboStringListWrapper();
    protected ComboStringListWrapper secondaryColumnList=new ComboStringListWrapper();
    
    protected JProgressBar  progressBar=new JProgressBar();
    public boolean  finished=false;
    protected ArrayList<FilterRow> filterRows=new ArrayList<FilterRow>();
    
    protected static PickColumnDialog instance=null;
    
    ///////////////////////////////////////////////////////////////////////////
    static public PickColumnDialog getInstance()
    {
        try
        {
            if(instance==null) instance=new PickColumnDialog();
            return instance;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////                                                         
    protected PickColumnDialog()
    {
        super(); 
        try
        { 
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget gradientLayout=layout.createGridLayoutWidget(3,STRINGS[47],0);
            gradientLayout.addSimple(0, new JLabel(STRINGS[4]), primaryColumnList);
            gradientLayout.addSimple(1, new JLabel(STRINGS[5]), secondaryColumnList);
            primaryColumnList.setPreferredSelected(STRINGS[0]);
            secondaryColumnList.setPreferredSelected(STRINGS[0]);
            
            LinearLayoutWidget hlayout=layout.createVertical(3,STRINGS[17],0);
            optionGroup.add(allColumnsRadio); optionGroup.add(selectedColumnsRadio);
            allColumnsRadio  .addActionListener(this);
            selectedColumnsRadio.addActionListener(this);
            hlayout.addComponent(allColumnsRadio,0);
            hlayout.addComponent(selectedColumnsRadio,0);
            allColumnsRadio.setSelected(true);
            
            hlayout=layout.createVertical(3,STRINGS[27],0);
            hlayout.addComponent(normalizeCheck,0);
            hlayout.addHorzPair(new JLabel(STRINGS[29]),0, offsetField,9);
            
            hlayout=layout.createVertical(3,STRINGS[44],0); 
            hlayout.addComponent(clampZeroCheck,0);
            reverseOrderCheck.setSelected(true);
            hlayout.addComponent(reverseOrderCheck,0);
            limitCombo.addItem(STRINGS[1]);
            for(int i=1; i<10; i++) limitCombo.addItem(String.format(STRINGS[18],i));
            limitCombo.setSelectedIndex(0);
            limitCombo.setEnabled(limitCheck.isSelected());
            hlayout.addHorzPair(limitCheck,0, limitCombo,10);
            limitCheck.addActionListener(this);
            
            JComponent filterWidget=createFilterPanel();
            layout.addComponent(filterWidget,0);
            layout.addComponent(rangeWidget, 0);
            progressBar.setMaximum(1000);
            layout.addComponent(progressBar,0);
            layout.addStretch(10);

            hlayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            hlayout.addComponent(executeButton,0); 
            hlayout.addComponent(cancelButton,0);
            executeButton.addActionListener(this);
            cancelButton.addActionListener(this);
            
            hlayout.addStretch(10);
            hlayout.addComponent(addButton,0);
            addButton.addActionListener(this);
            
            getContentPane().add(layout, STRINGS[20]);
            getContentPane().add(hlayout, STRINGS[56]);
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack(); setSize(getSize().width+100, getSize().height);
            setTitle(STRINGS[54]);
            setLocationRelativeTo(null);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////                 
    protected class FilterRow implements ItemListener
    {
        public JComboBox<String>    operatorCombo=new JComboBox<String>();
        public ComboStringListWrapper    columnList=new ComboStringListWrapper();
        public JTextField              lowerField=new JTextField("");
        public JTextField              upperField=new JTextField("");

        private static final String[] ITEM_STRINGS;

        // Decodes the operator items of a filter row.
        static
        {
            String[] decoded=new String[4];
            int count=0;
            String data="";
            int chunkLength='\u0005';
            int key=120;
            boolean lastPart=false;
            int position=-1;
            while(true)
            {
                position++;
                char[] chars=data.substring(position, position+chunkLength).toCharArray();
                for(int i=0; i<chars.length; i++)
                {
                    int mask;
                    switch(i%7)
                    {
                        case 0: mask=5; break;
                        case 1: mask=67; break;
                        case 2: mask=68; break;
                        case 3: mask=29; break;
                        case 4: mask=2; break;
                        case 5: mask=78; break;
                        default: mask=107; break;
                    }
                    chars[i]=(char)(chars[i]^(key^mask));
                }
                decoded[count++]=new String(chars).intern();
                position+=chunkLength;
                if(position<data.length())
                {
                    chunkLength=data.charAt(position);
                    continue;
                }
                if(lastPart) break;
                data="";
                chunkLength='\u0004';
                key=44;
                position=-1;
                lastPart=true;
            }
            ITEM_STRINGS=decoded;
        }
        ///////////////////////////////////////////////////////////////////////  
        public FilterRow() 
        {
            try
            {
                operatorCombo.addItem(ITEM_STRINGS[1]);
                operatorCombo.addItem(ITEM_STRINGS[0]);
                operatorCombo.addItem(ITEM_STRINGS[2]);
                operatorCombo.addItem(ITEM_STRINGS[3]);
                operatorCombo.addItemListener(this);
            }
            catch(Exception e) {e.printStackTrace();}
        }
        ///////////////////////////////////////////////////////////////////////
        @Override
        public void itemStateChanged(ItemEvent arg0) 
        {
            try
            {
                updateColumnList();
            }
            catch(Exception e) {ExceptionMonitor.add(e);}
        }
        ///////////////////////////////////////////////////////////////////////
        public void updateColumnList()
        {
            try
            {
                if(operatorCombo.getSelectedIndex()==0) columnList.setStringArray(PickColumnDialog.this.noneColumns);
                if(operatorCombo.getSelectedIndex()==1) columnList.setStringArray(PickColumnDialog.this.columnsWithNone);
                if(operatorCombo.getSelectedIndex()==2) columnList.setStringArray(PickColumnDialog.this.stringColumns);
                if(operatorCombo.getSelectedIndex()==3) columnList.setStringArray(PickColumnDialog.this.numericColumns);
            }
            catch(Exception e) {ExceptionMonitor.add(e);}
        }
        ///////////////////////////////////////////////////////////////////////
    }
    
    /******************************************************************************/
    public JComponent createFilterPanel()
    {/*-l----------------------------------------------------------------------------*/
        try
        {
            GridLayoutWidget box=new GridLayoutWidget(0,STRINGS[49]);
            box.addSimple(0,new JLabel(STRINGS[26]),new JLabel(STRINGS[32]),new JLabel(STRINGS[25]),new JLabel(STRINGS[21]));
            for(int i=0;  i<4; i++)
            {
                FilterRow row=new FilterRow(); filterRows.add(row);
                box.addSimple(i+1,row.operatorCombo,row.columnList,row.lowerField,row.upperField); 
            }
            return box;
        }
        catch(Exception e) {ExceptionMonitor.add(e);return null;}
    }
    
    /******************************************************************************/                       
    @Override
    public void setPercentDone(double percentDone)
    {/*--------------------------------------------------------------------------*/
        try
        {
            percentDone=Math.max(percentDone,0);
            percentDone=Math.min(percentDone,99.99);
            progressBar.setValue((int)(10*percentDone));
            progressBar.paintImmediately(0,0,500,30);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }
    
    /******************************************************************************/                       
    public void setMessage(String message)
    {/*-l----------------------------------------------------------------------------*/
    }     
    
    ///////////////////////////////////////////////////////////////////////////
    protected ArrayList<String> stringColumns;
    protected ArrayList<String> numericColumns;
    protected ArrayList<String> columnsWithNone;
        
    ///////////////////////////////////////////////////////////////////////////
    protected void refreshColumns()
    {
        try
        {
            ITraceTable traceTable=RefractionContext.getInstance().getTraces().traceTable();
            ArrayList<String> columns=null; 
            if(allColumnsRadio.isSelected()) columns=traceTable.columns(STRINGS[10]);
            else                             columns=traceTable.columns();
            this.primaryColumnList.setStringArray(columns);
            this.secondaryColumnList.setStringArray(columns);
            DatabaseConnection database=RefractionContext.getInstance().sqlDatabase();
            stringColumns=database.numberOfStringColumnsInAllTables(STRINGS[15]);
            numericColumns=RefractionContext.getInstance().sqlDatabase().numberOfStringColumnsInAllTables(STRINGS[36]);
            
            columnsWithNone=traceTable.columns();
            columnsWithNone.add(0, STRINGS[7]);
            for(FilterRow row: filterRows) row.updateColumnList();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }
    
    ///////////////////////////////////////////////////////////////////////////                            
    public  boolean      editing=false;   // Set by a scan; when true, cancelling refreshes the picks.
    protected ArrayList<String> noneColumns=new ArrayList<String>();
    protected PickColumnWindow pickHelper=new PickColumnWindow();
    InputDialogWidget parameterDialog;
    
    ///////////////////////////////////////////////////////////////////////////     
    public void showDialog(String preferred)
    {
        try
        {
            editing=false; finished=false; refreshColumns(); 
            try
            {
                if(preferred!=null && preferred.length()>=1) primaryColumnList.setPreferredSelected(preferred);
            }
            catch(Exception e) {e.printStackTrace();}
            progressBar.setValue(0);
            rangeWidget.setDefaults();
            setVisible(true); // This is a modal dialog,  so the scan will be initiated
            // by an event.
            requestFocus();
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }
    
    /******************************************************************************/ 
    protected boolean canProceed()
    {/*--------------------------------------------------------------------------*/
        return true;
    }
    
    /******************************************************************************/
    protected void runPreview()
    {/*--------------------------------------------------------------------------*/
        try
        {
            if(JOptionPane.OK_OPTION!=JOptionPane.showConfirmDialog(this,STRINGS[43],STRINGS[9],JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null))
            {
                return;
            }
            if(parameterDialog==null) parameterDialog=new InputDialogWidget
            (
                null,STRINGS[57]
               ,STRINGS[33]
               ,STRINGS[52]
               ,STRINGS[37]
            );
            parameterDialog.showDialog();
            if(!parameterDialog.accepted) return;
            double defaultIntercept=parameterDialog.getValue(0,3000.0, 500.0, 10000.0);
            double defaultScale=parameterDialog.getValue(1,500.0, 100.0, 2000.0);
            double defaultMidpoint=parameterDialog.getValue(2,defaultIntercept+100, defaultIntercept+50.0, 30000.0);
            double numberOfScaledPoints=(defaultMidpoint-defaultIntercept)/defaultScale;
            LinearVelocityModel model=new LinearVelocityModel();
            model.scaledPointCount=numberOfScaledPoints;
            model.intercept=defaultIntercept;
            ITraceTable traceTable=RefractionContext.getInstance().getTraces().traceTable();
            model.scan(traceTable, this); // Reports its progress to this dialog.
            setCursor(Cursor.getDefaultCursor());
            progressBar.setValue(0);
        }
        catch(Exception e) {ExceptionMonitor.add(e);}
    }
    
    /******************************************************************************/  
    @Override
    public void actionPerformed(ActionEvent e)
    {/*--------------------------------------------------------------------------*/
        try
        {
            RefractionContext refractionContext=RefractionContext.getInstance();
            if(e.getSource()==selectedColumnsRadio || e.getSource()==allColumnsRadio)
            {
                refreshColumns();
                return;
            }
            if(e.getSource()==configureButton)
            {
                runPreview();
                return;
            }
            if(e.getSource()==addButton)
            {
                
                ITraceTable traceTable=refractionContext.getTraces().traceTable();
                if(traceTable.needToExpandTableMemory(DataType.Float))
                {
                    JOptionPane.showMessageDialog(null, 
                       STRINGS[55],
                       STRINGS[8],JOptionPane.ERROR_MESSAGE);                       
                    return;
                }
                pickHelper.showDialog();
                if(pickHelper.columnAdded)
                {
                    refreshColumns();
                    Messenger.broadcast(Messenger.Message.PickColumnAdded,null,null);
                }
                return;
            }
            if(e.getSource()==limitCheck)
            {
                limitCombo.setEnabled(limitCheck.isSelected());
                return;
            }
            if(e.getSource()==executeButton)
            {
                ITraceTable traceTable=RefractionContext.getInstance().getTraces().traceTable(); // This is the actual trace table
                // that will be scanned.
                String primaryColumn=primaryColumnList.getSelectedString();
                String secondaryString=secondaryColumnList.getSelectedString();
                boolean cancel=(secondaryString.equalsIgnoreCase(STRINGS[38]) 
                   || secondaryString.equalsIgnoreCase(STRINGS[3])
                   || secondaryString.equalsIgnoreCase(STRINGS[14])
                   || secondaryString.equalsIgnoreCase(STRINGS[34])
                   || secondaryString.equalsIgnoreCase(STRINGS[23]) 
                   || secondaryString.equalsIgnoreCase(STRINGS[35])   );
                if(cancel)
                {
                    JOptionPane.showMessageDialog(null, 
                        STRINGS[28],
                        STRINGS[2],JOptionPane.ERROR_MESSAGE);                      
                    return;
                }
                
                if(JOptionPane.OK_OPTION!=JOptionPane.showConfirmDialog(this,
                   STRINGS[39]+secondaryString+"",
                   STRINGS[45],JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,null)) return;
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                int maxColumns=limitCombo.getSelectedIndex();
                float clampValue=-1e30f;
                if(clampZeroCheck.isSelected()) clampValue=0;
                PickColumnScan scan=new PickColumnScan                                                                
                   (  traceTable,primaryColumn,secondaryString
                     ,limitCheck.isSelected(),maxColumns,reverseOrderCheck.isSelected()
                     ,-1f,clampValue );
                scan.normalize=normalizeCheck.isSelected();
                scan.offset=(float)Tools_Widget.extractDouble(offsetField,0.0,-20000.0, 20000.0);
                scan.rangeStart=rangeWidget.getRangeStart();
                scan.rangeEnd=rangeWidget.getRangeEnd();
                scan.rangeStep=rangeWidget.getRangeStep();
                
                for(FilterRow row: this.filterRows)
                {
                    double lowerValue=Tools_Widget.extractDouble(row.lowerField,0.0,-1e20,1e20);
                    double upperValue=Tools_Widget.extractDouble(row.upperField,0.0,-1e20,1e20);
                    final double epsilon=1e-08;
                    if(row.operatorCombo.getSelectedIndex()==1) scan.addFilter(STRINGS[40],row.columnList.getSelectedString(),lowerValue-epsilon,upperValue+epsilon);
                    if(row.operatorCombo.getSelectedIndex()==2) scan.addFilter(STRINGS[24],row.columnList.getSelectedString(),lowerValue-epsilon,upperValue+epsilon);
                    if(row.operatorCombo.getSelectedIndex()==3) scan.addFilter(STRINGS[53],row.columnList.getSelectedString(),lowerValue-epsilon,upperValue+epsilon);
                }
                long time1=System.currentTimeMillis(); 
                scan.scan(traceTable,this); // Reports its progress to this dialog.
                long time2=System.currentTimeMillis();
                long elapsedTime=time2-time1;
                double seconds=elapsedTime*0.001;
                double minutes=seconds/60.0;
                double tracesPerMinute=traceTable.rowCount()/(1e-05+minutes);
                double tracesPerMillion=tracesPerMinute*1.0e-06;
                System.out.println(STRINGS[13]+Double.toString(tracesPerMillion)+STRINGS[48]);
                editing=secondaryString.equalsIgnoreCase(STRINGS[46]);
                setCursor(Cursor.getDefaultCursor());
                progressBar.setValue(0);
                JOptionPane.showMessageDialog(null, 
                   STRINGS[11]+primaryColumn+STRINGS[31]+secondaryString,STRINGS[6],JOptionPane.ERROR_MESSAGE);                      
                finished=true;
                return;
            }
            if(e.getSource()==cancelButton)
            {
                if(editing)
                {
                    PicksRefraction.getInstance().refreshAll();
                }
                editing=false;
                dispose(); 
                return;
            }
        }
        catch(Exception e2)
        {
            setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(e2);
        }
    }
}
/*******************************************************************************/
