/*
 * Shows a modal editor for the RefractionProject singleton's heading flag, start and end range and
 * angle settings, above a SequencePanel over the project's sequence worker. The constructor copies
 * current project values into the widgets, builds the layout, starts a one-second timer and makes
 * itself visible. Because that call blocks, creating an instance returns only once the dialog is
 * closed. Pressing OK parses the fields, writes them to the project around a reset() call and
 * disposes; closing the window otherwise writes none of the field values back. Timer events reach
 * actionPerformed but change nothing. Widget texts and layout placements come from the decoded
 * strings table.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.Sequence.SequencePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

/** The OptionsDialog is a modal dialog allowing the user to edit the project's
 * options and the sequence selection.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class OptionsDialog
    extends JDialog
    implements ActionListener
{
    /**
     * Decoded texts, read by position; filled by the static initializer before the field
     * initializers below use them.
     */
    private static final String[] strings;

    static
    {
        // Same packed layout as the other dialogs: a first part of known length, then
        // length-prefixed parts, with the two groups decoded under keys 68 and 3 into one array.
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 16;
        int pos = -1;
        do
        {
            pos++;
            String part = packed.substring(pos, pos + partLength);
            decoded[count++] = decode(part, 68);
            pos += partLength;
            if (pos < packedLength)
                partLength = packed.charAt(pos);
        }
        while (pos < packedLength);

        packed = "";
        packedLength = packed.length();
        partLength = 14;
        pos = -1;
        do
        {
            pos++;
            String part = packed.substring(pos, pos + partLength);
            decoded[count++] = decode(part, 3);
            pos += partLength;
            if (pos < packedLength)
                partLength = packed.charAt(pos);
        }
        while (pos < packedLength);

        strings = decoded;
    }

    /** Decodes an encoded string constant with the given key.
     */
    private static String decode(String encoded, int key)
    {
        // Same XOR scheme as the other dialogs' decode, with its own seven-entry mask cycle.
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 7)
            {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 56;
                    break;
                case 4:
                    mask = 2;
                    break;
                case 5:
                    mask = 33;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    protected SequencePanel sequencePanel;
    protected JCheckBox     enabledBox     = new JCheckBox(strings[13]);

    protected JTextField    startField     = new JTextField("");
    protected JTextField    endField       = new JTextField(strings[1]);

    protected JCheckBox     angleEnabledBox = new JCheckBox(strings[11]);

    protected JTextField    latitudeField = new JTextField(strings[10]);
    protected JTextField    longitudeField = new JTextField(strings[15]);

    protected JCheckBox     headingBox     = new JCheckBox(strings[2]);

    protected JButton       okButton;

    /**
     * Fires every 1000 ms with this dialog as listener, so actionPerformed also receives the
     * timer's events.
     */
    protected Timer         refreshTimer = new Timer(1000,this);

    /** Public constructor.
     */
    public OptionsDialog()
    {
        // No owner window is given; modality is set further down, before the dialog is shown.
        super();
        try
        {
            RefractionProject project = RefractionProject.getInstance();

            LinearLayoutWidget vbox = LinearLayoutWidget.vert(5,null);
            getContentPane().setLayout(new BorderLayout());

            EnsembleWorker_Sequence worker = RefractionProject.getInstance().getSequenceWorker();
            // Drops any listeners left on the shared worker before a new SequencePanel is built
            // over it, then selects the first entry.
            worker.removeAllListeners();
            sequencePanel = new SequencePanel(worker);
            worker.setSelectedIndex(0);

            headingBox.setSelected(project.isHeadingEnabled());
            vbox.addComponent(headingBox,0);

            GridLayoutWidget topGrid = vbox.createGridLayoutWidget(0,strings[8],0);
            topGrid.addSimple(0,new JLabel(""),enabledBox);
            topGrid.addSimple(1,new JLabel(strings[14]),startField);
            topGrid.addSimple(2,new JLabel(strings[4]),endField);
            enabledBox.setSelected(project.isEnabled());
            startField.setText(Double.toString(project.getStart()));
            endField.setText(Double.toString(project.getEnd()));

            topGrid = vbox.createGridLayoutWidget(0,strings[6],0);
            topGrid.addSimple(0,new JLabel(""),angleEnabledBox);
            topGrid.addSimple(1,new JLabel(strings[3]),latitudeField);
            topGrid.addSimple(2,new JLabel(strings[0]),longitudeField);
            angleEnabledBox.setSelected(project.isAngleEnabled());
            // The project holds angles in radians but the fields show degrees: for example, π/4
            // radians is shown as 45.0.
            latitudeField.setText(Double.toString(180.0*project.getLatitude()/Math.PI));
            longitudeField.setText(Double.toString(180.0*project.getLongitude()/Math.PI));

            vbox.addComponent(sequencePanel,10);
            sequencePanel.setBorder(BorderFactory.createLineBorder(Color.black));

            getContentPane().add(vbox,strings[12]);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
            buttonLayout.addStretch(10);
            okButton = buttonLayout.createButton(strings[5],this,0);
            buttonLayout.addStretch(10);
            getContentPane().add(buttonLayout,strings[7]);

            // APPLICATION_MODAL blocks input to every other window of the application while this
            // dialog is open.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            // Adds 190 pixels of width and 500 of height to the packed size, giving the sequence
            // panel room to grow, since it was added with weight 10.
            setSize(getSize().width+190,getSize().height+500);
            setTitle(strings[9]);
            setLocationRelativeTo(null);

            // The timer starts before setVisible because setVisible blocks until the dialog is
            // disposed.
            refreshTimer.start();
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** Called when a button is pressed.
     * @param e The ActionEvent describing the action performed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionProject project = RefractionProject.getInstance();
            if (e.getSource() == okButton)
            {
                project.setHeadingEnabled(headingBox.isSelected());

                project.reset();
                project.setEnabled(enabledBox.isSelected());
                // The arguments are default, min and max: start defaults to 0 within 0..30000. For
                // end, both the default and the lower bound are start+100, so a start of 500 gives
                // an end default of 600.
                double start = Tools_Widget.extractDouble(startField,0.0,0.0,30000.0);
                double end = Tools_Widget.extractDouble(endField,start+100.0,start+100.0,30000.0);
                project.setStart(start);
                project.setEnd(end);

                // Degrees go back to radians: 90 in a field becomes π/2. The first field's default
                // is 0 within -360..360, and the second's is 45 within 2..90.
                double lnglat = Math.PI*Tools_Widget.extractDouble(latitudeField,0.0,-360.0,360.0)/180.0;
                double latlng = Math.PI*Tools_Widget.extractDouble(longitudeField,45.0,2.0,90.0)/180.0;
                project.setAngleEnabled(angleEnabledBox.isSelected());
                project.setLatitude(lnglat);
                project.setLongitude(latlng);

                // Disposing ends the modal wait, so the constructor that showed the dialog
                // returns.
                dispose();
            }
            else if (e.getSource() == refreshTimer)
                ;
        }
        catch (Exception ex)
        {
            // Any parse or project error is logged; the dialog then stays open, since dispose was
            // not reached.
            ExceptionMonitor.add(ex);
        }
    }
}
