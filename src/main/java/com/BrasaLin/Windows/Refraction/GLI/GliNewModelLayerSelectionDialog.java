/*
 * Asks the user, in a modal dialog, how many refractors the GLI model should have, offering one to
 * ten. The constructor fills the combo and preselects the count stored in the
 * RefractionStaticsProject singleton. OK writes the chosen count back to that singleton and first
 * clears the project's interactive-model pick collection when the count changed. Cancel just
 * disposes. The OK flag is reset in showDialog and set only on the OK path.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class GliNewModelLayerSelectionDialog extends JDialog implements ActionListener,
                                                                           GenericObjectListener.Listener,
                                                                           IParameterWidgetListener,
                                                                           ItemListener
{
/**
 * Stays false unless the last showing ended through the OK button, so closing the window or
 * pressing Cancel leaves it false.
 */
protected boolean OK = false;
protected JButton m_btnOK = new JButton("OK");
protected JButton m_btnCancel = new JButton("Cancel");
protected JComboBox m_layerCombo = new JComboBox();


//====================================================================================================
// Ctor
//====================================================================================================
public GliNewModelLayerSelectionDialog()
{
    try {
        getContentPane().setLayout(new BorderLayout());

        // Item i sits at index i-1, so the combo index and the layer count differ by exactly one
        // throughout the dialog.
        for (int i = 1; i <= 10; i++)
        {
            String indexString = Integer.toString(i);
            m_layerCombo.addItem(indexString);
        }

        int initialLayerCount = RefractionStaticsProject.singleton().gliNewModelLayerCount();
        // A stored count of 3 selects index 2, which is the item "3". The count must lie within
        // 1..10 here, because setSelectedIndex throws for an index past the list; the catch below
        // logs that and skips the remaining setup.
        m_layerCombo.setSelectedIndex(initialLayerCount-1);

        LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
        LinearLayoutWidget grid = middle.createVertical(3, "Please select the number of refractors in your GLI model", 0);
        grid.add(m_layerCombo);

        LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        bottom.addComponent(m_btnOK, 0);
        bottom.addComponent(m_btnCancel, 0);
        m_btnOK     .addActionListener(this);
        m_btnCancel.addActionListener(this);
        bottom.addStretch(10);

        getContentPane().add(middle, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        // Application modality makes setVisible(true) in showDialog block until the dialog is
        // disposed or hidden.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing through the window frame only hides the dialog and does not go through
        // actionPerformed, so OK stays false.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setSize(350, 150);
        setTitle("GLI New Model Layer Selection");
        setLocationRelativeTo(null);
    }
    catch (Exception ex)   { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
public void showDialog()
{
    try {
        // Reset before showing, so an OK from a previous showing does not carry over into this
        // one.
        OK = false;
        setVisible(true);
        this.requestFocus();
    }
    catch (Exception ex)   { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
@Override
public void itemStateChanged(ItemEvent e)
{
    // NOP
}

//====================================================================================================
//====================================================================================================
@Override
public void actionPerformed(ActionEvent e)
{
    try {
        if (e.getSource() == m_btnOK)
        {
            // Converts the index back to a count: selecting "4" gives index 3, so layers is 4.
            int layers = m_layerCombo.getSelectedIndex()+1;

            int oldLayerCount = RefractionStaticsProject.singleton().gliNewModelLayerCount();
            // Existing picks were made for the old number of refractors, so they are cleared only
            // when the count actually changes. Confirming the same count keeps them.
            if (oldLayerCount != layers)
                RefractionStaticsProject.singleton().gliInteractiveModel_PickCollection().clear();

            RefractionStaticsProject.singleton().setGliNewModelLayerCount(layers);

            // Set before dispose, so the flag is already true when the blocked showDialog call
            // returns.
            OK = true;
            this.dispose();
        }

        if (e.getSource() == m_btnCancel) this.dispose();

    } catch (Exception ex) { ExceptionMonitor.add(ex); }
}

//====================================================================================================
//====================================================================================================
public void handleGenericObjectListener(Object sender, Object data)
{
    try {
        if (sender == m_layerCombo)
        {
        }
    }
    catch (Exception ex) { ExceptionMonitor.add(ex); }
}

public void handleParameterWidgetChanged(Object sender) {}

}
