package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticDialog extends JDialog implements ActionListener,
        GenericObjectListener.Listener
{
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static
    {
        String[] decoded = new String[58];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        int key = 11;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:  mask = 91;  break;
                    case 1:  mask = 16;  break;
                    case 2:  mask = 77;  break;
                    case 3:  mask = 50;  break;
                    case 4:  mask = 101; break;
                    case 5:  mask = 76;  break;
                    default: mask = 8;   break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) break;
            data = "";
            dataLength = "".length();
            chunkLength = '\u0014';
            position = -1;
            key = 48;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    protected JButton okButton         = new JButton(STRINGS[38]);
    protected JButton cancelButton     = new JButton(STRINGS[33]);
    protected JButton browseButton     = new JButton(STRINGS[28]);

    protected JLabel label1Label       = new JLabel(STRINGS[44]); 
    protected JLabel label2Label       = new JLabel(STRINGS[34]); 
    protected JLabel label3Label       = new JLabel(STRINGS[13]); 
    protected JLabel label4Label       = new JLabel(STRINGS[51]); 
    protected JLabel label5Label       = new JLabel(STRINGS[20]); 
    protected JLabel label6Label       = new JLabel(STRINGS[39]); 
    protected JLabel label7Label       = new JLabel(STRINGS[5]); 
    protected JLabel label8Label       = new JLabel(STRINGS[1]); 
    protected JLabel label9Label       = new JLabel(STRINGS[11]); 
    protected JLabel label10Label      = new JLabel(STRINGS[2]);
    protected JLabel label11Label      = new JLabel(STRINGS[14]);
    protected JLabel label12Label      = new JLabel(STRINGS[10]);
    protected JLabel label13Label      = new JLabel(STRINGS[41]);
    protected JLabel label14Label      = new JLabel(STRINGS[56]);
    protected JLabel label15Label      = new JLabel(STRINGS[12]);
    protected JLabel label16Label      = new JLabel(STRINGS[43]);
    protected JLabel spacerLabel       = new JLabel(" ");
              
    protected JTextField intField1     = new JTextField(Integer.toString(1000));
    protected JTextField intField2     = new JTextField(Integer.toString(2000));
    protected JTextField intField3     = new JTextField(Integer.toString(500));
    protected JTextField doubleField1  = new JTextField(Double.toString(100));
    protected JTextField doubleField2  = new JTextField(Double.toString(800));
    protected JTextField doubleField3  = new JTextField(Double.toString(100));
    protected JTextField doubleField4  = new JTextField(Double.toString(800));
    protected JTextField doubleField5  = new JTextField(Double.toString(100000));
    protected JTextField doubleField6  = new JTextField(Double.toString(100000));
    protected JTextField doubleField7  = new JTextField(Double.toString(300));
    protected JTextField doubleField8  = new JTextField(Double.toString(300));
    protected JTextField doubleField9  = new JTextField(Double.toString(300));
    protected JTextField doubleField10 = new JTextField(Double.toString(3000));
    protected JTextField doubleField11 = new JTextField(Double.toString(5000));
    protected JTextField doubleField12 = new JTextField(Double.toString(7000));
    protected JTextField doubleField13 = new JTextField(Double.toString(9000));
    protected JTextField doubleField14 = new JTextField(Double.toString(2000));
    protected JLabel pathLabel         = new JLabel("");
    
    protected String         directory     = "";
    protected ParameterTree  parameters    = new ParameterTree();
    public boolean           confirmed     = false;
    
    public SyntheticDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget topLayout = 
                new LinearLayoutWidget
                (LinearLayoutWidget.Direction.Vertical,3,null);
            topLayout.addComponent(pathLabel,30);
            pathLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            pathLabel.setText(directory);
            browseButton = topLayout.createButton(STRINGS[47],this,0);
            
            parameters.int_get
            (intField1,STRINGS[15],1000);
            parameters.int_get
            (intField2,STRINGS[25],2000);
            parameters.int_get
            (intField3,STRINGS[57],500);
            parameters.double_get
            (doubleField1,STRINGS[24],100);
            parameters.double_get
            (doubleField2,STRINGS[40],800);
            parameters.double_get
            (doubleField3,STRINGS[54],100);
            parameters.double_get
            (doubleField4,STRINGS[53],800);
            parameters.double_get
            (doubleField5,STRINGS[3],100000);
            parameters.double_get
            (doubleField6,STRINGS[8],100000);
            parameters.double_get
            (doubleField7,STRINGS[21],300);
            parameters.double_get
            (doubleField8,STRINGS[29],300);
            parameters.double_get
            (doubleField9,STRINGS[35],300);
            parameters.double_get
            (doubleField10,STRINGS[26],3000);
            parameters.double_get
            (doubleField11,STRINGS[48],5000);
            parameters.double_get
            (doubleField12,STRINGS[52],7000);
            parameters.double_get
            (doubleField13,STRINGS[16],9000);
            
            GridLayoutWidget grid = new GridLayoutWidget(3,null);   
            int row = 0;
            grid.addSimple(row++,label1Label,intField1);
            grid.addSimple(row++,label2Label,intField2);
            grid.addSimple(row++,label3Label,intField3);
            grid.addSimple(row++,label4Label,doubleField1);
            grid.addSimple(row++,label5Label,doubleField2);
            grid.addSimple(row++,label6Label,doubleField3);
            grid.addSimple(row++,label7Label,doubleField4);
            grid.addSimple(row++,spacerLabel,spacerLabel);
            grid.addSimple(row++,label8Label,doubleField5);
            grid.addSimple(row++,label9Label,doubleField6);
            grid.addSimple(row++,spacerLabel,spacerLabel);
            grid.addSimple(row++,label10Label,doubleField7);
            grid.addSimple(row++,label11Label,doubleField8);
            grid.addSimple(row++,label12Label,doubleField9);
            grid.addSimple(row++,spacerLabel,spacerLabel);
            grid.addSimple(row++,label13Label,doubleField10);
            grid.addSimple(row++,label14Label,doubleField11);
            grid.addSimple(row++,label15Label,doubleField12);
            grid.addSimple(row++,label16Label,doubleField13);
            
            LinearLayoutWidget bottomLayout = 
                new LinearLayoutWidget
                 (LinearLayoutWidget.Direction.Horizontal,3,null);
            bottomLayout.addComponent(okButton,0);
            bottomLayout.addComponent(cancelButton,0);
            bottomLayout.addStretch(10);
                        
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
             
            getContentPane().add(topLayout, STRINGS[22]);
            getContentPane().add(grid,STRINGS[49]);
            getContentPane().add(bottomLayout,STRINGS[0]);
            
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            pack();
            Dimension dimension = new Dimension(350,600);
            setSize(dimension);       
            setTitle(STRINGS[30]);
            setLocationRelativeTo(null);
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
    }

    public void open()
    {
        try
        {
            confirmed = false;
            setVisible(true);
            requestFocus();
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
    }

    public void saveParameters()
    {
        try
        {
            int int1 = Tools_Widget.extractInteger(intField1,1000,1,1000000);
            int int2 = Tools_Widget.extractInteger(intField2,2000,1,3000000);
            int int3 = Tools_Widget.extractInteger(intField3,500,1,10000000);
            double double1 = Tools_Widget.extractDouble(doubleField1,100,1,1000);
            double double2 = Tools_Widget.extractDouble(doubleField2,800,1,10000);
            double double3 = Tools_Widget.extractDouble(doubleField3,100,1,1000);
            double double4 = Tools_Widget.extractDouble(doubleField4,800,1,10000);
            double double5 = Tools_Widget.extractDouble(doubleField5,100000,0,Double.MAX_VALUE);
            double double6 = Tools_Widget.extractDouble(doubleField6,100000,0,Double.MAX_VALUE);
            double double7 = Tools_Widget.extractDouble(doubleField7,300,1,1e8);
            double double8 = Tools_Widget.extractDouble(doubleField8,300,1,1e8);
            double double9 = Tools_Widget.extractDouble(doubleField9,300,1,1e8);
            double double10 = Tools_Widget.extractDouble(doubleField10,3000,50,1e6); 
            double double11 = Tools_Widget.extractDouble(doubleField11,5000,double10+1,1e6);
            double double12 = Tools_Widget.extractDouble(doubleField12,7000,double11+1,1e6);
            double double13 = Tools_Widget.extractDouble(doubleField13,9000,double12+1,1e6);
            
            parameters.int_put(STRINGS[31],int1);
            parameters.int_put(STRINGS[46],int2);
            parameters.int_put(STRINGS[9],int3);
            parameters.double_put(STRINGS[27],double1);
            parameters.double_put(STRINGS[23],double2);
            parameters.double_put(STRINGS[4],double3);
            parameters.double_put(STRINGS[17],double4);
            parameters.double_put(STRINGS[45],double5);
            parameters.double_put(STRINGS[50],double6);
            parameters.double_put(STRINGS[32],double7);
            parameters.double_put(STRINGS[55],double8);
            parameters.double_put(STRINGS[37],double9);
            parameters.double_put(STRINGS[6],double10);
            parameters.double_put(STRINGS[42],double11);
            parameters.double_put(STRINGS[36],double12);
            parameters.double_put(STRINGS[7],double13);
            
            double doubleField14Extracted = 
                Tools_Widget.extractDouble(doubleField14,2000,0,20000);
            parameters.double_put(STRINGS[19],doubleField14Extracted);
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
    }
    
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == okButton)
            {    
                saveParameters();
                if (directory == null || directory.isEmpty())
                    { confirmed = false; return; }
                confirmed = true;
                dispose();
            }
            else if (event.getSource() == cancelButton) dispose();
            else if (event.getSource() == browseButton)
            {
                directory = Tools_Chooser.getDirectory(STRINGS[18]);
                if (Tools_FileSystem.exists_path(directory))
                    pathLabel.setText(directory);
            }
                
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object parameters)
    {
        try
        {
            saveParameters();
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
    }
    
    public String       getDirectory()  { return directory;    }  
    public ParameterTree getParameters() { return parameters;   }
}
