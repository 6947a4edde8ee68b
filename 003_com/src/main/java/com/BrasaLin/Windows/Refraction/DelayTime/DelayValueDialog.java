package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.EnsemblePreparer;
import com.BrasaLin.Refraction.DelayTime.EnsemblePreparer.EnsembleOption;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayValueDialog
        extends JDialog
        implements ActionListener, GenericObjectListener.Listener
{
    private static final String[] texts;

    // The texts are stored as two packed blocks of length-prefixed strings, each XOR-encoded with its own key
    static
    {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int chunkLength = '$';
        int key = 82;
        for(int pass = 0; pass < 2; pass++)
        {
            if(pass == 1)
            {
                packed = "";
                chunkLength = '\u0004';
                key = 5;
            }
            int total = packed.length();
            int position = -1;
            while(true)
            {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for(int i = 0; i < chars.length; i++)
                {
                    int mask;
                    switch(i % 7)
                    {
                        case 0: mask = 116; break;
                        case 1: mask = 119; break;
                        case 2: mask = 14; break;
                        case 3: mask = 84; break;
                        case 4: mask = 31; break;
                        case 5: mask = 26; break;
                        default: mask = 62; break;
                    }
                    chars[i] = (char)(chars[i] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if(position >= total)
                    break;
                chunkLength = packed.charAt(position);
            }
        }
        texts = decoded;
    }


    protected RefractionContext session;

    protected ChoiceWidget2 modeChooser;
    protected JTextField valueField = new JTextField(texts[3]);

    protected JButton okButton = new JButton(texts[6]);
    protected JButton cancelButton = new JButton(texts[4]);

    public boolean confirmed = false;


    public DelayValueDialog()
    {
        super();

        try
        {
            this.session = RefractionContext.current();
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            modeChooser = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical,
                    texts[2],
                    EnsembleOption.values()[0].Description,
                    EnsembleOption.values()[1].Description,
                    EnsembleOption.values()[2].Description);

            mainLayout.addComponent(modeChooser, 0);
            mainLayout.addHorzPair(new JLabel(texts[7]), 0, valueField, 11);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(mainLayout, texts[1]);
            getContentPane().add(buttonLayout, texts[5]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setTitle(texts[0]);
            setLocationRelativeTo(null);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    public void open()
    {
        try
        {
            confirmed = false;

            try
            {
                double delayValue = session.getDelayValue();
                String delayText = Double.toString(delayValue);
                valueField.setText(delayText);
            }
            catch(Exception ex) { }

            try
            {
                EnsembleOption option = session.getEnsembleOption();
                int index = EnsemblePreparer.toIndex(option);
                modeChooser.setSelectedIndex(index);
            }
            catch(Exception ex) { }

            setVisible(true);
            requestFocus();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    @Override
    public void handleGenericObjectListener(Object source, Object o1)
    {
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource() == okButton)
            {
                int index = modeChooser.getSelectedIndex();
                EnsembleOption option = EnsemblePreparer.fromIndex(index);
                session.setEnsembleOption(option);

                double value = Tools_Widget.extractDouble(valueField, 5000.0, 100.0, 12000.0);
                session.setDelayValue(value);

                confirmed = true;
                dispose();
            }

            if(e.getSource() == cancelButton)
                dispose();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

}
