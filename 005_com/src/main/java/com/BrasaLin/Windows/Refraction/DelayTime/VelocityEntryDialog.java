/*
 * A modal Swing dialog shows one row per layer, using the layer count from the session settings.
 * Each row has a label, a velocity field and an apply button. Pressing a row's button parses that
 * row's field and adds two formatted entries to the context log, naming the layer's velocity
 * column. It then refreshes the model and records the change in history, while the dialog stays
 * open for more rows. The constructor shows the dialog itself, and because it is modal, the
 * constructor does not return until OK or the window close button disposes it. rowButtons and
 * rowFields are parallel lists indexed by row.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class VelocityEntryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    public VelocityEntryDialog() {
        super();
    
        //
        //      (1) GUI
        //
        
        //  Initial values
        //
        rowButtons = new ArrayList<>();
        rowFields = new ArrayList<>();

        try {
            //  Layout
            //
            getContentPane().setLayout(new BorderLayout());
            // The returned instance is not kept; the layer count below is read through the static
            // getSession.
            com.BrasaLin.Refraction.RefractionContext.getInstance();
            int n = com.BrasaLin.Refraction.RefractionContext.getSession().getSettings().getLayerCount();

            GridLayoutWidget w = new GridLayoutWidget(3);

            // Layers are numbered from 1 to n while grid rows and list indexes start at 0; if n is
            // 0, only the OK row is shown.
            for(int i=1; i<=n; ++i){
                String layerName = String.format(strings[10], i);

                JTextField textField = new JTextField(strings[8]);
                JButton button = new JButton(strings[9]);
                button.addActionListener(this);
                rowButtons.add(button);
                rowFields.add(textField);

                // The field's column gets weight 2.0 while the label and button get 0.0, the only
                // difference between the three placements.
                w.addComponent(new JLabel(layerName),   i-1, 0, 1.0, 0.0);
                w.addComponent(textField,               i-1, 1, 1.0, 2.0);
                w.addComponent(button,                  i-1, 2, 1.0, 0.0);
            }

            LinearLayoutWidget okPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okPanel.addStretch(10);
            okPanel.addComponent(okButton, 0);
            okPanel.addStretch(10);

            okButton.addActionListener(this);

            getContentPane().add(w, strings[0]);
            getContentPane().add(okPanel, strings[6]);


            //  Frame properties
            //
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // After pack the dialog is widened by 100 pixels, keeping the packed height.
            int w3 = 100;
            setSize(getSize().width + w3, getSize().height);
            setTitle(strings[4]);
            setLocationRelativeTo(null);
            // The dialog is modal and visible here, so the constructor blocks at this point until
            // the dialog is disposed.
            setVisible(true);
             requestFocus();

        } catch (Exception e) { ExceptionMonitor.add(e); }

    }
    
    @Override
    public void handleGenericObjectListener(Object sender, Object obj) {}

    @Override
    public void actionPerformed(ActionEvent ae) {

        try {
            com.BrasaLin.Refraction.RefractionContext refractionModel = com.BrasaLin.Refraction.RefractionContext.getInstance();

            //  check row buttons
            for(int i=0; i<rowButtons.size(); ++i)
                if(ae.getSource() == rowButtons.get(i)) {
                    //  get velocity entered by user
                    JTextField textField = rowFields.get(i);
                    // The constants 2000.0, 10.0 and 50000.0 go to Tools_Widget.extractDouble
                    // together with this row's field.
                    double velocity = Tools_Widget.extractDouble(textField, 2000.0, 10.0, 50000.0);

                    // i+1 turns the 0-based row back into the 1-based layer number, so row 0 asks
                    // for column name 1.
                    String name = Pecos.getColNameVel(i+1);

                    //  pass the velocity commands and refresh
                    refractionModel.getLog().add(String.format(strings[2], name, velocity));
                    refractionModel.getLog().add(String.format(strings[7], name, velocity));
                    refractionModel.refresh();

                    // The history gets a timestamped entry, then a line made of the column name,
                    // strings[3] and the velocity.
                    History history = refractionModel.getHistoryHolder().getHistory();
                    history.addWithTime(strings[1]);
                    history.add(name + strings[3] + Double.toString(velocity));
                }

            //  check ok button
            if(ae.getSource() == okButton) {
                dispose();
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * This initialiser runs after super() and before the rest of the constructor body, so the
     * button exists when the constructor adds it to the panel.
     */
    protected JButton okButton = new JButton(strings[5]);
    /**
     * Entry i of this list and entry i of rowFields belong to the same layer row.
     */
    protected ArrayList<JButton> rowButtons;
    protected ArrayList<JTextField> rowFields;
    private static final String[] strings;

    //  strings are stored encoded, each chunk after the first preceded by its length
    static {
        // The eleven slots must hold the chunks from both calls, the second call continuing at the
        // returned count.
        String[] decoded = new String[11];
        int count = decodeStrings(decoded, 0, "", 6, 78);
        decodeStrings(decoded, count, "", 5, 39);
        strings = decoded;
    }

    /**
     * Chunks are read one after another; each char is XORed with key and with maskAt of its
     * position, and after each chunk the next char gives the following chunk's length.
     */
    private static int decodeStrings(String[] target, int index, String packed, int length, int key) {
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ (key ^ maskAt(i)));
            target[index++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length())
                return index;
            length = packed.charAt(pos);
        }
    }

    /**
     * The mask repeats with period seven across a chunk's positions.
     */
    private static int maskAt(int position) {
        switch (position % 7) {
            case 0: return 103;
            case 1: return 13;
            case 2: return 95;
            case 3: return 34;
            case 4: return 37;
            case 5: return 36;
            default: return 55;
        }
    }
}
