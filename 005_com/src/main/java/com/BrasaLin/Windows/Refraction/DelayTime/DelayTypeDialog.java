/*
 * A modal Swing dialog lets the user choose one of three DelayTimeUtil.DelayTimeMode values and
 * stores the choice in the shared RefractionContext. The constructor builds a radio group and an
 * OK/Cancel row and caches the context. Each use goes through refreshAndShow, which selects the
 * model's current mode and then blocks while the dialog is shown. actionPerformed maps the chosen
 * index back to a mode on OK, sets the model's mode, marks confirmed and disposes; Cancel disposes
 * only. Exceptions go to ExceptionMonitor, and failures while loading the current mode are
 * ignored.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DelayTypeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    public DelayTypeDialog() {

        okButton = new JButton(strings[4]);
        cancelButton = new JButton(strings[0]);
        confirmed = false;
    
        //
        //      (1) GUI
        //
    
        //  Initial values
        try {
            // The reference is cached here; refreshAndShow and actionPerformed both depend on it.
            refractionModel = com.BrasaLin.Refraction.RefractionContext.getInstance();

            //  Layout
            //
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // The radio buttons take the first three modes in enum order, which is the index order
            // DelayTimeUtil.modeAt and indexOf use to convert in each direction.
            typeWidget = new com.BrasaLin.Windows.Shared.RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[3],
                    DelayTimeUtil.DelayTimeMode.values()[0].Description,
                    DelayTimeUtil.DelayTimeMode.values()[1].Description,
                    DelayTimeUtil.DelayTimeMode.values()[2].Description);
            w.addComponent(typeWidget, 0);


            LinearLayoutWidget okPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okPanel.addComponent(okButton, 0);
            okPanel.addComponent(cancelButton, 0);
            okPanel.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(w, strings[2]);
            getContentPane().add(okPanel, strings[5]);


            //  Frame properties
            setModalityType(ModalityType.APPLICATION_MODAL);
            // The window close button hides the dialog without touching the model or confirmed,
            // which behaves the same as Cancel.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();
            setTitle(strings[1]);
            setLocationRelativeTo(null);
            
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void refreshAndShow() {

        try {
            // The flag is reset on every showing so that callers see only the result of this
            // showing.
            confirmed = false;

            //  update widgets with model values
            try {
                // This is wrapped on its own so that a missing or unmatched mode just leaves the
                // previous selection and the dialog still opens.
                DelayTimeUtil.DelayTimeMode mode = refractionModel.getDelayTimeMode();
                int index = DelayTimeUtil.indexOf(mode);
                typeWidget.setSelectedIndex(index);
            } catch (Exception e) {}

            // The dialog is modal, so control returns here only once it has been closed.
            setVisible(true);
            requestFocus();
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object obj) { }


    /**
     * Handle events
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            //  got ok button, update model
            if(ae.getSource() == okButton) {
                //  get user's choice
                int index = typeWidget.getSelectedIndex();
                // The index from the radio group converts back to a mode through the same enum
                // order used to build the buttons.
                DelayTimeUtil.DelayTimeMode mode = DelayTimeUtil.modeAt(index);

                //  update model with user's choice
                refractionModel.setDelayTimeMode(mode);

                // confirmed is set after the model write, so an exception in modeAt or
                // setDelayTimeMode leaves it false and the dialog open.
                confirmed = true;
                dispose();
            }

            //  got cancel button, close dialog
            if(ae.getSource() == cancelButton)
                dispose();

        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected com.BrasaLin.Refraction.RefractionContext refractionModel;
    protected com.BrasaLin.Windows.Shared.RadioButtonGroupWidget typeWidget;
    protected JButton okButton;
    protected JButton cancelButton;

    /**
     * Callers read this after refreshAndShow returns to learn whether OK was pressed.
     */
    public boolean confirmed;
    private static final String[] strings;

    //  strings are stored encoded, each chunk after the first preceded by its length
    static {
        // There are six slots for the chunks written by the two calls below, the second starting
        // at the count the first returns.
        String[] decoded = new String[6];
        int count = decodeStrings(decoded, 0, "", 6, 4);
        decodeStrings(decoded, count, "", 4, 71);
        strings = decoded;
    }

    /**
     * The chunks are written consecutively into target; each char is XORed with key combined with
     * maskAt of its position inside the chunk, and after each chunk the next char gives the
     * following chunk's length.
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
     * The position is reduced modulo 7, so the table cycles for chunks longer than seven chars.
     */
    private static int maskAt(int position) {
        switch (position % 7) {
            case 0: return 73;
            case 1: return 8;
            case 2: return 2;
            case 3: return 95;
            case 4: return 56;
            case 5: return 108;
            default: return 84;
        }
    }
}
