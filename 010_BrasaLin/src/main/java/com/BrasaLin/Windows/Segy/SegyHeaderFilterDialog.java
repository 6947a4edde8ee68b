package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyHeaderFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	public SegyHeaderFilterDialog()
	{
		try
		{
			inputFileChooser=new FileChooserWidget(false, 3, strings[11], this);
			outputFileChooser=new FileChooserWidget(false, 3, strings[12], this);
			outputFileChooser.setSaveMode();
            LinearLayoutWidget vertLayout=LinearLayoutWidget.vert(0, null);
            vertLayout.addComponent(inputFileChooser, 0);
            vertLayout.addComponent(outputFileChooser, 0);
            GridLayoutWidget gridLayout=vertLayout.createGridLayoutWidget(3, strings[3], 0);
            gridLayout.addSimple(0, new JLabel(strings[6]), headerIndexField);
            gridLayout.addSimple(1, new JLabel(strings[9]), firstValueField);
            gridLayout.addSimple(2, new JLabel(strings[2]), lastValueField);
            LinearLayoutWidget bottomLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okButton=bottomLayout.createButton(strings[5], this, 0);
            cancelButton=bottomLayout.createButton(strings[0], this, 0);
            bottomLayout.addComponent(statusLabel, 10);
            getContentPane().add(vertLayout, strings[1]);
			getContentPane().add(bottomLayout, strings[7]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(850, getSize().height);
            setTitle(strings[4]);
            setLocationRelativeTo(null);
			setVisible(true);
            requestFocus();
		}
        catch(Exception e)
        	{ExceptionMonitor.add(e);}
	}
    
    @Override
    public void handleGenericObjectListener(Object object, Object attachedMessage)
    {
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            if (ae.getSource()==okButton)
            {
                if (!applyFilter()) return;
                dispose();
            }
            if (ae.getSource()==cancelButton)
                dispose();
        }
        catch(Exception e)
            {ExceptionMonitor.add(e);}
    }
    
    public boolean applyFilter()
    {
        try
        {
            String inputFileLoc=inputFileChooser.getFileLocation(), outputFileLoc=outputFileChooser.getFileLocation();
            statusLabel.setForeground(Color.RED);
            if (!Tools_FileSystem.exists_file(inputFileLoc))
            {
                statusLabel.setText(strings[14]);
                return false;
            }
            Segy segy=new Segy();
            segy.setFileName(inputFileLoc);
            if (!segy.isFileOK())
            {
                statusLabel.setText(strings[15]);
                return false;
            }
            if (Tools_FileSystem.exists_file(outputFileLoc))
            {
                statusLabel.setText(strings[17]);
                return false;
            }
            if (inputFileLoc.equalsIgnoreCase(outputFileLoc))
            {
                statusLabel.setText(strings[13]);
                return false;
            }
            statusLabel.setForeground(Color.BLUE);
            statusLabel.setText("");
            statusLabel.paintImmediately(0,0,1000,30);
            int headerIndex=Tools_Widget.extractInteger(headerIndexField, 1, 1, 237);
            int firstValue=Tools_Widget.extractInteger(firstValueField, 1, -9999999, 999999999);
            int lastValue=Tools_Widget.extractInteger(lastValueField, 1, -9999999, 999999999);
            segy.outputHeaderFilteredVersion(outputFileLoc, headerIndex-1, firstValue, lastValue);
            return true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected FileChooserWidget inputFileChooser, outputFileChooser;
    protected JTextField headerIndexField=new JTextField(strings[8]), firstValueField=new JTextField(strings[16]), lastValueField=new JTextField(strings[10]);
    protected JLabel statusLabel=new JLabel("");
    protected JButton okButton, cancelButton;

    private static final String[] strings;

    static
    {
        // Decodes the XOR-encoded string table
        String[] decoded=new String[18];
        int count=0;
        String blob="";
        int blobLength=blob.length();
        char partLength='\u0006';
        int pos=-1;
        outer:
        while (true)
        {
            int key=32;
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
                        case 0: mask=25; break;
                        case 1: mask=1; break;
                        case 2: mask=97; break;
                        case 3: mask=53; break;
                        case 4: mask=107; break;
                        case 5: mask=104; break;
                        default: mask=75; break;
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
                        partLength='\u0003';
                        pos=-1;
                        break;
                }
                key=13;
                pos++;
                part=blob.substring(pos, pos+partLength);
                stage=0;
            }
        }
        strings=decoded;
    }
}
