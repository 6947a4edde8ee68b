package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class NumberPickerDialog
extends JDialog
implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener
{
    protected boolean confirmed = false;
    protected JButton okButton;
    protected JButton cancelButton;
    protected JComboBox valueBox;
    
    
    public NumberPickerDialog()
    {
        int parse2ListPos;
        
        okButton     = new JButton(texts[2]);
        parse2ListPos = GliCounter.getFlowFlag();
        cancelButton = new JButton(texts[5]);
        valueBox     = new JComboBox();
        
        try
        {
            getContentPane().setLayout(new BorderLayout());
            
            for(int i=1; i<=10; i++)
            {
                String text = Integer.toString(i);
                
                valueBox.addItem(text);
                
                if( parse2ListPos == 0 ) break;
                else if( parse2ListPos != 0 ) continue;
            }
            
            // leaving the loop early also skips the preselection
            if( parse2ListPos != 0 )
            {
                int selection = RefractionSession.getInstance().getGliCount();
                
                valueBox.setSelectedIndex(selection - 1);
            }
            
            LinearLayoutWidget vContent = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            LinearLayoutWidget vLabel   = vContent.createVertical(3, texts[4], 0);
            vLabel.add(valueBox);
            
            
            LinearLayoutWidget hbuttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            
            hbuttons.addComponent(okButton,     0);
            hbuttons.addComponent(cancelButton, 0);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            hbuttons.addStretch(10);
            
            getContentPane().add(vContent,  texts[3]);
            getContentPane().add(hbuttons,  texts[0]);
            
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            setSize(350,150);
            setTitle(texts[1]);
            setLocationRelativeTo(null);
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    public void showDialog()
    {
        try
        {
            confirmed = false;
            setVisible(true);
            requestFocus();
        }catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    
    
    // ItemListener and IParameterWidgetListener contract
    // -----------------------------------------------------------------------
    
    @Override
    public void itemStateChanged(ItemEvent e) {}
    
    
    @Override
    public void handleParameterWidgetChanged(Object widget) {}
    
    
    
    // ActionListener contract
    // -----------------------------------------------------------------------
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if( e.getSource() == okButton )
            {
                int selection_new = valueBox.getSelectedIndex() + 1;
                int selection_old = RefractionSession.getInstance().getGliCount();
                
                RefractionSession session = RefractionSession.getInstance();
                
                if( selection_old != selection_new )
                {
                    session.getGliInstances().update();
                }
                
                session.setGliCount(selection_new);
                
                confirmed = true;
                dispose();
            }
            
            if( e.getSource() == cancelButton )
            {
                // confirmed still false
                dispose();
            }
        }catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    // GenericObjectListener.Listener contract
    // -----------------------------------------------------------------------
    
    @Override
    public void handleGenericObjectListener(Object sender, Object reserved)
    {
        try
        {
            if( sender == valueBox ) {}
        }catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    
    // ---- static ---
    // ---------------------------------------------------------------------
    
    private static final String[] texts;
    
    static
    {
        String[] decoded = new String[6];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkLength = '\u0005';
        int pos = -1;
        int seed = 114;
        boolean lastBlob = false;
        
        // each blob holds length-prefixed chunks, every chunk is XOR-scrambled
        while (true)
        {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0:  mask = 88; break;
                    case 1:  mask = 106; break;
                    case 2:  mask = 73; break;
                    case 3:  mask = 55; break;
                    case 4:  mask = 45; break;
                    case 5:  mask = 54; break;
                    default: mask = 51; break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            
            pos += chunkLength;
            if (pos < blobLength)
            {
                chunkLength = blob.charAt(pos);
                continue;
            }
            
            if (lastBlob) break;
            
            blob = "";
            blobLength = blob.length();
            chunkLength = '8';
            pos = -1;
            seed = 73;
            lastBlob = true;
        }
        
        texts = decoded;
    }
}
