package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SegyTextHeaderWidget extends LinearLayoutWidget implements ItemListener, GenericObjectListener.Listener 
{
    protected Segy segy;
    protected JComboBox<String> encodingBox;
    protected JList<String> lineList;
    
    protected void refreshLines()
    {
    	RefractionContext[] context;
    	context = SettingsRegistry.getContexts();
        try
        {
            DefaultListModel<String> model = new DefaultListModel<>();
            if (!segy.isFileOK())
            {
                lineList.setModel(model);
                return;
            }
            byte[] data = segy.ebcdicBytes();
            if (encodingBox.getSelectedIndex()==0)
            {
                for (int i=0;i<40;i++)
                {
                    model.addElement(new String(data,80*i,80));
                    // Without contexts only the first line is read and the list is left unchanged
                    if (context==null) return;
                }
            }
            else
            {
                String encodings = "";
                if ( encodingBox.getSelectedIndex()==1) 
                	encodings = strings[1];
                else if ( encodingBox.getSelectedIndex()==2) 
                	encodings = strings[5];
                else if ( encodingBox.getSelectedIndex()==3) 
                	encodings = strings[2];
				for (int i=0;i<40;i++)
				{
					model.addElement(new String(data,i*80,80,encodings));
					// Without contexts only the first line is read and the list is left unchanged
					if (context==null) return;
				}
            }
            lineList.setModel(model);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public SegyTextHeaderWidget(Segy s)
    {
    	super(LinearLayoutWidget.Direction.Vertical,3,null);

        // Initialize member variables
        encodingBox = new JComboBox<>();
        lineList = new JList<>();
        try
        {
            // Initialize other variables
            this.segy = s;
            segy.getListenerController().addListener(this);

            // Initialize the encoding combo box
            LinearLayoutWidget layoutWidget = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
            layoutWidget.addComponent(new JLabel(strings[0]),0);
            layoutWidget.addComponent(encodingBox,10);
            encodingBox.addItem(strings[3]);
            encodingBox.addItem(strings[4]);
            encodingBox.addItem(strings[8]);
            encodingBox.addItem(strings[6]);
            encodingBox.setSelectedIndex(3);
            encodingBox.addItemListener(this);

            // Add the list
            lineList.setFont(new Font(strings[7],Font.PLAIN,12));
            this.addComponent(new JScrollPane(lineList),10);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void handleGenericObjectListener(Object source, Object info)
    {
        try
        {
            if (source != segy) return;
            refreshLines();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void itemStateChanged(ItemEvent ie)
    {
        try
        {
            refreshLines();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    private static final String[] strings;
    static 
    {
        String[] decoded = new String[9];
        int count = 0;
        String source = "";
        int length = "".length();
        char chunkLength = '\u000f';
        int pos = -1;
        char[] mask = {'B','\b','X','.','<','Z','\u0001'};
        outer:
        while (true)
        {
            int key = 17;
            pos++;
            String chunk = source.substring(pos,pos+chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int k=0;k<chars.length;k++)
                {
                    chars[k] = (char)(chars[k]^(key^mask[k%7]));
                }
                String value = new String(chars).intern();
                if (mode==0)
                {
                    decoded[count++] = value;
                    if ((pos+=chunkLength)>=length)
                    {
                        break outer;
                    }
                    chunkLength = source.charAt(pos);
                }
                else
                {
                    decoded[count++] = value;
                    if ((pos+=chunkLength)<length)
                    {
                        chunkLength = source.charAt(pos);
                        continue outer;
                    }
                    source = "";
                    length = "".length();
                    chunkLength = '\n';
                    pos = -1;
                }
                key = 54;
                pos++;
                chunk = source.substring(pos,pos+chunkLength);
                mode = 0;
            }
        }
        strings = decoded;
    }
}
