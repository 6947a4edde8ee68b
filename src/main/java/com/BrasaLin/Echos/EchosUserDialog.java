/*
 * Shows a modal OK/Cancel prompt with a label and a text field prefilled with the stored Echos
 * user, and saves the edited text back to SharedApplicationData only when OK is chosen.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EchosUserDialog {
    public static void setEchosUserName() {
        try {

            final int widthUnit = 100;

            final JLabel l = new JLabel("Echos User : ");
            final String sExistingUser = SharedApplicationData.singleton().getEchosUser();

            // One row and two columns with 10-pixel gaps puts the label left of the field.
            final JPanel p = new JPanel(new GridLayout(1, 2, 10, 10));
            // Width is 4 * widthUnit = 400 pixels, height 50.
            p.setPreferredSize(new Dimension(4 * widthUnit, 50));
            final JTextField t = new JTextField(sExistingUser);

            p.add(l);
            p.add(t);

            final int option = JOptionPane.showConfirmDialog(null, p, "Set Echos User ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            // Cancel or closing the dialog leaves the stored user unchanged, while an empty field
            // on OK is saved as empty.
            if (option == JOptionPane.OK_OPTION) {
                final String sUser = t.getText();

                SharedApplicationData.singleton().setEchosUser(sUser);
            }
        } catch (final Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
