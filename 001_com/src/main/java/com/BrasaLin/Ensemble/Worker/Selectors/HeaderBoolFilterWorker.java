package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HeaderBoolFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
    //**********************************************************************************************************
    static
    {
        // Decodes the packed string table.
        String[] strings = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '-';
        int position = -1;
        int key = 105;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0: mask = 34; break;
                    case 1: mask = 120; break;
                    case 2: mask = 14; break;
                    case 3: mask = 10; break;
                    case 4: mask = 31; break;
                    case 5: mask = 64; break;
                    default: mask = 41; break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) break;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0006';
            position = -1;
            key = 51;
            secondPart = true;
        }
        lookupTable = strings;
    }

    private static final String[] lookupTable;
    //**********************************************************************************************************

    protected Ensemble filteredEnsemble = null;
    protected LinearLayoutWidget layoutWidget;
    protected JTextField keyField, valueField;
    protected JComboBox<String> modeComboBox;

    public HeaderBoolFilterWorker()
    {
        try
        {
            title = lookupTable[12];
            description = lookupTable[16];
            group = lookupTable[3];
            showInList = false;
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    public String uniqueID() {return lookupTable[9];}

    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    protected void saveParameters(boolean doBroadcast)
    {
        try
        {
            try
            {
                parameters.string_put(lookupTable[4], keyField.getText());
                parameters.string_put(lookupTable[18], valueField.getText());
                parameters.bool_put(lookupTable[10], modeComboBox.getSelectedIndex()==0);
                if (doBroadcast)
                    broadcast(this, lookupTable[1]);
            }
            catch (Exception ex) {throw wrapException(ex);}
        }
        catch (Exception ex){ExceptionMonitor.add(ex);}
    }

    public void handleGenericObjectListener(Object sender, Object payload) { }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            saveParameters(true);
        }
        catch (Exception ex){ExceptionMonitor.add(ex);}
    }

    public void getParametersFromWidget()
    {
        try
        {
            if (layoutWidget==null) return;
            saveParameters(false);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    public boolean hasEditorWidget(){return true;}
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (layoutWidget==null)
            {
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                JLabel infoLabel = new JLabel(lookupTable[11]);
                infoLabel.setForeground(Color.red);
                infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                layoutWidget.addComponent(infoLabel, 0);

                String key = parameters.string_get(lookupTable[6],"");
                String value = parameters.string_get(lookupTable[8],"");
                boolean filterMatches = parameters.bool_get(lookupTable[5],true);

                keyField = new JTextField(key);
                valueField = new JTextField(value);

                keyField.addActionListener(this);
                valueField.addActionListener(this);

                GridLayoutWidget grid = layoutWidget.createGridLayoutWidget(3, 0);
                grid.addSimple(0, new JLabel(lookupTable[7]), keyField);
                grid.addSimple(1, new JLabel(lookupTable[19]), valueField);


                modeComboBox = new JComboBox<>();
                modeComboBox.addItem(lookupTable[13]);
                modeComboBox.addItem(lookupTable[17]);
                if (filterMatches)
                    modeComboBox.setSelectedIndex(0);
                else
                    modeComboBox.setSelectedIndex(1);

                modeComboBox.addItemListener(this);
                JLabel modeLabel = new JLabel(lookupTable[0]);
                layoutWidget.addHorzPair(modeLabel,0, modeComboBox, 10);

                layoutWidget.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(layoutWidget,-2,null,true);
            }
            return layoutWidget;
        }
        catch (Exception ex){ExceptionMonitor.add(ex); throw ex;}
    }

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
            filteredEnsemble = ensemble;

            String key = parameters.string_get(lookupTable[6],"");
            String value = parameters.string_get(lookupTable[8],"");
            boolean filterMatches = parameters.bool_get(lookupTable[5],true);

            if (!filteredEnsemble.dictionary().containsEntry(key,value))
            {
                this.succeeded = false;
                this.errorMessage = lookupTable[2];
                return;
            }

            int entryIndex = filteredEnsemble.dictionary().getEntryIndex(key,value);
            for (int index=filteredEnsemble.traceCount()-1;index>=0;index--)
            {
                boolean isMatch = filteredEnsemble.trace(index).header().getBool(entryIndex);

                //If we are filtering the matches then need to cut matches if they exist.
                if ((filterMatches==isMatch))
                    filteredEnsemble.removeTrace(index);

            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            succeeded = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {return 1;}
    public boolean outputValid(int index) throws Exception
    {
        try {if (index!=0) return false;return filteredEnsemble!=null;}
        catch (Exception ex) {throw wrapException(ex);}
    }
    public String outputName(int index) throws Exception
    {
        try {if (index==0) return lookupTable[15];}catch (Exception ex) {throw wrapException(ex);}
        return lookupTable[14];
    }
    public Ensemble output(int index) throws Exception
    {
        try {if (index==0) return filteredEnsemble;return null;}catch (Exception ex) {throw wrapException(ex);}
    }
    public void reloadEditorWidgetFromParams() { }

    private static Exception wrapException(Exception ex) {return ex;}
}
