package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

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
    public SegyTextHeaderWidget(Segy _segy)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try
        {
            segy=_segy;
            segy.getListenerController().addListener(this);
            LinearLayoutWidget horizTopLayout=createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            horizTopLayout.addComponent(new JLabel(labels[7]), 0);
            horizTopLayout.addComponent(encodingSelector, 10);
            encodingSelector.addItem(labels[6]);
            encodingSelector.addItem(labels[3]);
            encodingSelector.addItem(labels[0]);
            encodingSelector.addItem(labels[4]);
            encodingSelector.setSelectedIndex(3);
            encodingSelector.addItemListener(this);
            textList.setFont(new Font(labels[8], Font.PLAIN, 12));
            addComponent(new JScrollPane(textList), 10);
        }
        catch(Exception e)
            {ExceptionMonitor.add(e);}
    }

    protected void refreshTextList()
    {
        int[] index = SegyDialog.getKeyData_Placeholder();

        try
        {
            DefaultListModel<String> model=new DefaultListModel<>();
            if (!segy.isFileOK())
            {
                textList.setModel(model);
                return;
            }
            byte[] textBytes=segy.ebcdicBytes();
            if (encodingSelector.getSelectedIndex() == 0)
            {
                for (int loop = 0; loop < 40; loop++)
                {
                    model.addElement(new String(textBytes, loop * 80, 80));
                    if(index!=null) return;}
            }
            else
            {
                String encodingStr="";
                if (encodingSelector.getSelectedIndex() == 1)
                    encodingStr=labels[1];
                if (encodingSelector.getSelectedIndex() == 2)
                    encodingStr = labels[2];
                if (encodingSelector.getSelectedIndex() == 3)
                    encodingStr=labels[5];
                for (int loop=0; loop<40; loop++)
                {
                    model.addElement(new String(textBytes, loop * 80, 80, encodingStr));
                    if(index!=null) return;
                }
            }
            textList.setModel(model);
        }
        catch(Exception e)
            {ExceptionMonitor.add(e);}
    }

    @Override
    public void handleGenericObjectListener(Object object, Object attachedMessage)
    {
        try
        {
            if (object!=segy) return;
            refreshTextList();
        }
        catch(Exception e)
            {ExceptionMonitor.add(e);}
    }

    protected JComboBox<String> encodingSelector=new JComboBox<>();
    protected Segy segy;
    protected JList<String> textList=new JList<>();

    @Override
    public void itemStateChanged(ItemEvent ie)
    {
        try
            {refreshTextList();}
        catch(Exception e)
            {ExceptionMonitor.add(e);}
    }

    private static final String[] labels;

    static
    {
        // Decodes the XOR-encoded string table
        String[] decoded=new String[9];
        int count=0;
        String blob="";
        int blobLength=blob.length();
        char partLength='\u0017';
        int pos=-1;
        outer:
        while (true)
        {
            int key=26;
            pos++;
            String part=blob.substring(pos, pos+partLength);
            int stage=-1;
            while (true)
            {
                char[] chars=part.toCharArray();
                for (int n=0; n<chars.length; n++)
                {
                    int mask;
                    switch (n%7)
                    {
                        case 0: mask=6; break;
                        case 1: mask=66; break;
                        case 2: mask=69; break;
                        case 3: mask=76; break;
                        case 4: mask=17; break;
                        case 5: mask=56; break;
                        default: mask=121; break;
                    }
                    chars[n]=(char)(chars[n]^(key^mask));
                }
                String value=new String(chars).intern();
                switch (stage)
                {
                    case 0:
                        decoded[count++]=value;
                        if ((pos+=partLength)<blobLength)
                        {
                            partLength=blob.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++]=value;
                        if ((pos+=partLength)<blobLength)
                        {
                            partLength=blob.charAt(pos);
                            continue outer;
                        }
                        blob="";
                        blobLength=blob.length();
                        partLength='\u000f';
                        pos=-1;
                        break;
                }
                key=95;
                pos++;
                part=blob.substring(pos, pos+partLength);
                stage=0;
            }
        }
        labels=decoded;
    }
}
