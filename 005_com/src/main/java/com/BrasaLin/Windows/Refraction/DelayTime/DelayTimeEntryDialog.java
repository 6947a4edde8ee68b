/*
 * A modal Swing dialog lets the user pick one of three DelayType.Kind values and enter a velocity,
 * then writes both into the shared RefractionContext. The constructor builds the widgets once and
 * caches the context in refractionModel. Callers then call refreshAndShow each time, which copies
 * the model's current kind and velocity into the widgets and shows the dialog. Because the dialog
 * is application-modal, that call blocks until OK or Cancel closes it, so callers can read
 * confirmed afterwards. OK writes both values to the model and sets confirmed; Cancel and the
 * window close button leave the model and confirmed untouched.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayType;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayTimeEntryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    public DelayTimeEntryDialog() {
        
        // These are created before the try, so the fields are never null even if the layout code
        // throws; the buttons only get listeners inside the try.
        valueField = new JTextField(strings[6]);
        okButton = new JButton(strings[5]);
        cancelButton = new JButton(strings[0]);
        confirmed = false;
    
        //
        //      (1) GUI
        //
    
        //  Initial values
        try {
            // The context is fetched once and kept; every later read and write goes through this
            // reference, so if this throws, later model calls fail into their own catch blocks.
            refractionModel = com.BrasaLin.Refraction.RefractionContext.getInstance();

            //  Layout
            //
            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // The radio entries follow enum order 0, 1, 2, so a selected index maps straight back
            // to a kind through DelayType.kindAt and DelayType.indexOf; Kind needs at least three
            // constants or this line throws.
            typeWidget = new com.BrasaLin.Windows.Shared.RadioButtonGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[4],
                    DelayType.Kind.values()[0].Description,
                    DelayType.Kind.values()[1].Description,
                    DelayType.Kind.values()[2].Description);
            w.addComponent(typeWidget, 0);


            w.addHorzPair(new JLabel(strings[2]), 0, valueField, 11);


            LinearLayoutWidget okPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            okPanel.addComponent(okButton, 0);
            okPanel.addComponent(cancelButton, 0);
            okPanel.addStretch(10);

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(w, strings[7]);
            getContentPane().add(okPanel, strings[3]);


            //  Frame properties
            setModalityType(ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it, so confirmed keeps the false value set in
            // refreshAndShow.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            // pack runs before setLocationRelativeTo so the centring uses the final size.
            pack();
            setTitle(strings[1]);
            setLocationRelativeTo(null);
            
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void refreshAndShow() {

        try {
            // Clearing the flag first stops an OK from an earlier showing from counting for this
            // one.
            confirmed = false;

            //  update widgets with model values
            try {
                // Each model read has its own try, so a failure here keeps the field's old text
                // but still lets the kind below be loaded.
                double velocity = refractionModel.getVelocity();
                valueField.setText(Double.toString(velocity));
            } catch (Exception e) {}

            try {
                DelayType.Kind kind = refractionModel.getDelayTypeKind();
                int index = DelayType.indexOf(kind);
                typeWidget.setSelectedIndex(index);
            } catch (Exception e) {}

            // With application modality this call returns only after dispose or hide, so
            // requestFocus runs after the dialog has closed.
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
                // The kind is stored before the velocity is parsed, so if the parse throws, the
                // new kind stays in the model while confirmed stays false and the dialog stays
                // open.
                DelayType.Kind kind = DelayType.kindAt(index);

                //  update model with user's choice
                refractionModel.setDelayTypeKind(kind);
                // The field and the constants 5000.0, 100.0 and 12000.0 are passed to
                // Tools_Widget.extractDouble, and its result goes straight to the model.
                double velocity = Tools_Widget.extractDouble(valueField, 5000.0, 100.0, 12000.0);
                refractionModel.setVelocity(velocity);

                // The flag is set before dispose, so it is already true when the blocked
                // refreshAndShow call returns to the caller.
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
    protected JTextField valueField;
    protected JButton okButton;
    protected JButton cancelButton;

    /**
     * This is true only after an OK press that got through both model writes; refreshAndShow
     * resets it.
     */
    public boolean confirmed;
    private static final String[] strings;

    //  strings are stored encoded, each chunk after the first preceded by its length
    static {
        // The array has to hold every chunk from both calls; the second call starts writing at the
        // count the first returns.
        String[] decoded = new String[8];
        int count = decodeStrings(decoded, 0, "", 6, 74);
        decodeStrings(decoded, count, "", 2, 104);
        strings = decoded;
    }

    /**
     * The method fills target from index onward and returns the next free index. Each char of a
     * chunk is XORed with key and the mask for its position. The first chunk's length comes from
     * the argument, and each later length is the char just after the previous chunk. For example,
     * with length 6, pos goes from -1 to 0, chars 0 to 5 are read, and pos becomes 6. If 6 is not
     * past the end, char 6 gives the next length and reading resumes at 7.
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
     * The mask repeats every seven positions, so position 7 uses the same value as position 0.
     */
    private static int maskAt(int position) {
        switch (position % 7) {
            case 0: return 55;
            case 1: return 25;
            case 2: return 126;
            case 3: return 75;
            case 4: return 25;
            case 5: return 46;
            default: return 118;
        }
    }
}
