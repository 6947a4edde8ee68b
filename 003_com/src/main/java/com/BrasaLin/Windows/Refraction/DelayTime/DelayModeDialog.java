package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMode;
import com.BrasaLin.Refraction.DelayTime.DelayTimeMode.DelayTimeOption;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DelayModeDialog
        extends JDialog
        implements ActionListener, GenericObjectListener.Listener
{
    private static final String[] texts;

    // The texts are stored as two packed blocks of length-prefixed strings, each XOR-encoded with its own key
    static
    {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int chunkLength = '\u0006';
        int key = 36;
        for(int pass = 0; pass < 2; pass++)
        {
            if(pass == 1)
            {
                packed = "";
                chunkLength = '$';
                key = 95;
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
                        case 0: mask = 10; break;
                        case 1: mask = 44; break;
                        case 2: mask = 25; break;
                        case 3: mask = 25; break;
                        case 4: mask = 87; break;
                        case 5: mask = 70; break;
                        default: mask = 20; break;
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

    protected ChoiceWidget2 modeChooser; // Specifies the delay mode

    protected JButton okButton = new JButton(texts[1]);
    protected JButton cancelButton = new JButton(texts[2]);

    public boolean confirmed = false;


    public DelayModeDialog()
    {
        super();

        try
        {
            this.session = RefractionContext.current();
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            modeChooser = new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical,
                    texts[3],
                    DelayTimeOption.values()[0].Description,
                    DelayTimeOption.values()[1].Description,
                    DelayTimeOption.values()[2].Description);

            mainLayout.addComponent(modeChooser, 0);


            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(mainLayout, texts[0]);
            getContentPane().add(buttonLayout, texts[5]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setTitle(texts[4]);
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
                DelayTimeOption option = session.getDelayTimeOption();
                int index = DelayTimeMode.toIndex(option);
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
                DelayTimeOption option = DelayTimeMode.fromIndex(index);
                session.setDelayTimeOption(option);

                confirmed = true;
                dispose();
            }

            if(e.getSource() == cancelButton)
                dispose();
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

}
