package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class VelocityEntryDialog
        extends JDialog
        implements ActionListener, GenericObjectListener.Listener
{
    private static final String[] texts;

    // The texts are stored as two packed blocks of length-prefixed strings, each XOR-encoded with its own key
    static
    {
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int chunkLength = '\u0007';
        int key = 84;
        for(int pass = 0; pass < 2; pass++)
        {
            if(pass == 1)
            {
                packed = "";
                chunkLength = '"';
                key = 39;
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
                        case 0: mask = 60; break;
                        case 1: mask = 14; break;
                        case 2: mask = 42; break;
                        case 3: mask = 31; break;
                        case 4: mask = 83; break;
                        case 5: mask = 94; break;
                        default: mask = 13; break;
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


    protected JButton closeButton = new JButton(texts[10]);

    protected ArrayList<JButton> rowButtons = new ArrayList<>();
    protected ArrayList<JTextField> velocityFields = new ArrayList<>();


    public VelocityEntryDialog()
    {
        super();

        try
        {
            getContentPane().setLayout(new BorderLayout());

            RefractionContext.current();
            int layerCount = RefractionContext.getModel().getLayers().getCount();

            // Create the dialog contents

            GridLayoutWidget grid = new GridLayoutWidget(3);
            int rowIndex = 0;
            for(int layerIndex = 1; layerIndex <= layerCount; layerIndex++, rowIndex++)
            {
                String labelText = String.format(texts[5], layerIndex);
                JTextField velocityField = new JTextField(texts[0]);
                JButton rowButton = new JButton(texts[2]);
                rowButton.addActionListener(this);

                rowButtons.add(rowButton);
                velocityFields.add(velocityField);

                grid.addComponent(new JLabel(labelText), rowIndex, 0, 1.0, 0.0);
                grid.addComponent(velocityField, rowIndex, 1, 1.0, 2.0);
                grid.addComponent(rowButton, rowIndex, 2, 1.0, 0.0);
            }

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(closeButton, 0);
            buttonLayout.addStretch(10);

            closeButton.addActionListener(this);

            // Add the components and show the dialog

            getContentPane().add(grid, texts[4]);
            getContentPane().add(buttonLayout, texts[8]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setSize(getSize().width + 100, getSize().height); // Make the window 100 pixels wider
            setTitle(texts[6]);
            setLocationRelativeTo(null);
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
    public void  actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionContext session = RefractionContext.current();

            for(int index = 0; index < rowButtons.size(); index++)
                if(e.getSource() == rowButtons.get(index))
                {
                    // Get the velocity from the index'th field. The default is 2000. The lower limit is 10. The upper limit is 50000.
                    double velocity = Tools_Widget.extractDouble(velocityFields.get(index), 2000.0, 10.0, 50000.0);

                    String columnName = Pecos.getColNameVel(index + 1);

                    String comment = String.format(texts[3], columnName, velocity);
                    session.getLogger().add(comment);

                    comment = String.format(texts[7], columnName, velocity);
                    session.getLogger().add(comment);
                    session.refresh();

                    History history = session.getDataStore().getHistory();
                    history.addWithTime(texts[9]);
                    String valueText = Double.toString(velocity);
                    String message = columnName + texts[1] + valueText;
                    history.add(message);
                }


            if(e.getSource() == closeButton)
            {
                dispose();
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

}
