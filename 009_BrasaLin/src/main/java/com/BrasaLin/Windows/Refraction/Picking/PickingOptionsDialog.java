/*
 * A modal Swing dialog that collects refraction picking options: a numeric value, an optional
 * range behind a check box, and an optional limit behind a second check box. The constructor
 * builds the layout. showDialog clears confirmed and shows the dialog. actionPerformed keeps each
 * text field enabled only while its check box is ticked, relabels OK, and sets confirmed when OK
 * closes the dialog. applySettings reads the current fields into a PickingOptions object and hands
 * it to the shared RefractionProject instance, so a caller typically checks confirmed first.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.PickingOptions;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * <p>Title: PICKING OPTIONS DIALOG</p>
 * <p>Description: Dialog for setting the refraction picking options.</p>
 */

public class PickingOptionsDialog
    extends JDialog
    implements ActionListener
{
  //**************************************************************************
  //** Member data
  //**************************************************************************
    protected  JButton          okButton             = new JButton(STRINGS[6]);
    /**
     * okButton and cancelButton are replaced in the constructor by the buttons the button widget
     * creates, so actionPerformed compares event sources against those replacements.
     */
    protected  JButton          cancelButton         = new JButton(STRINGS[2]);
    protected  JTextField       valueField           = new JTextField(STRINGS[14]);
    protected  JTextField       rangeField           = new JTextField("");
    protected  JCheckBox        rangeCheckBox        = new JCheckBox(STRINGS[19]);
    protected  JCheckBox        limitCheckBox        = new JCheckBox(STRINGS[20]);
    protected  JTextField       limitField           = new JTextField(STRINGS[16]);

  //public, so outside classes can see whether the dialog
    //was confirmed
    public      boolean         confirmed            = false;

    /**
     * Filled once by the static initializer below, before any instance exists, so the field
     * initializers and the constructor can index it.
     */
    private static final String[] STRINGS;

    //decode the string table
    static {
        String[] table = new String[22];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char partLength = '\u001e';
        int position = -1;
        outer:
        while (true) {
            int key = 48;
            position++;
            String part = data.substring(position, position + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 25;
                            break;
                        case 1:
                            mask = 44;
                            break;
                        case 2:
                            mask = 113;
                            break;
                        case 3:
                            mask = 73;
                            break;
                        case 4:
                            mask = 78;
                            break;
                        case 5:
                            mask = 46;
                            break;
                        default:
                            mask = 38;
                            break;
                    }
                    // Each character is XORed with the pass key combined with one of seven masks,
                    // picked by the character's position modulo 7.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((position += partLength) < dataLength) {
                            partLength = data.charAt(position);
                            break;
                        }
                        STRINGS = table;
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((position += partLength) < dataLength) {
                            partLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = ""
                                .length();
                        partLength = '\u0018';
                        position = -1;
                        break;
                }
                // The second pass uses a different key and switches to stage 0; that stage stores
                // its result and either reads the next part length or publishes the finished
                // table.
                key = 62;
                position++;
                part = data.substring(position, position + partLength);
                stage = 0;
            }
        }
    }

    //**************************************************************************
  //** constructor
  //**************************************************************************
    public PickingOptionsDialog(){
        // Any exception while building the layout goes to ExceptionMonitor and is not rethrown, so
        // the caller may get a partly built dialog.
        try
        {
            //set the layout (and add the components)
            getContentPane().setLayout(new BorderLayout());

            //create a vertical layout to hold components in the dialog:
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            /**
              * Summary label
              */

              //add summary to top of box layout:
              layout.createLabel(STRINGS[21], 0, 0);


            /**
             * Panel 1
             */
              //create a GridLayoutWidget with three rows:
              GridLayoutWidget gridLayout = layout.createGridLayoutWidget(
                  3, STRINGS[0], 0
              );

              //add a label/text field to the first row:
              gridLayout.addSimple(0,
                  new JLabel(STRINGS[8])
                  , valueField
              );

              //add an empty label/checkbox to the second row:
              gridLayout.addSimple(
                  1, new JLabel(""), rangeCheckBox
              );

              // The third row holds the range field that the check box in the second row controls.
              gridLayout.addSimple(
                  2, new JLabel(STRINGS[3]), rangeField
              );

              // The box starts unticked and this dialog listens to it, so the range field starts
              // disabled and actionPerformed re-syncs it on each toggle.
              rangeCheckBox.setSelected(false);
              rangeCheckBox.addActionListener(this);
              rangeField.setEnabled(rangeCheckBox.isSelected());


            /**
             * Panel 2
             */

              gridLayout = layout.createGridLayoutWidget(
                  3, STRINGS[7], 0
              );

              gridLayout.addSimple(
                  0, new JLabel(""), limitCheckBox
              );

              gridLayout.addSimple(
                  1, new JLabel(STRINGS[15]), limitField
              );

              // The limit box is not preset, so the limit field's initial enabled state follows
              // the check box default.
              limitCheckBox.addActionListener(this);
              limitField.setEnabled(limitCheckBox.isSelected());



          //add stretch to end of vertical layout:
          layout.addStretch(10);


          //create button layout manager:
          LinearLayoutWidget buttonWidget = new LinearLayoutWidget(
              LinearLayoutWidget.Direction.Horizontal, 3, null
          );

          //add buttons to horizontal layout:
          cancelButton = buttonWidget.createButton(STRINGS[9], this, 0);
          // Created after Cancel, so OK sits to the right of Cancel in the horizontal layout.
          okButton= buttonWidget.createButton(STRINGS[10], this, 0);

          //add stretch to the end of horizontal layout:
          buttonWidget.addStretch(10);


          //add components to layout panel, and add panel to dialog:
          getContentPane().add(layout,STRINGS[4]);
          getContentPane().add(buttonWidget,STRINGS[13]);


          //set dialog parameters:
          this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          // Closing from the window frame only hides the dialog and never sets confirmed, so it
          // reads the same as Cancel.
          this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
          this.pack();
          // Widens the packed size by 100 pixels while keeping the packed height.
          this.setSize(this.getSize().width + 100, this.getSize().height);
          this.setTitle(STRINGS[11]);
          this.setLocationRelativeTo(null);
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }


  //**************************************************************************
  //** showDialog
  //**************************************************************************
    public void showDialog(){
        // confirmed is reset here so a previous OK does not carry over between showings.
        try{
            confirmed = false;
            // Because the dialog is application-modal, setVisible blocks until the dialog is
            // hidden or disposed, so confirmed is final when this method returns.
            this.setVisible(true);
            this.requestFocus();
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * Returns true unconditionally; since it is protected, a subclass can override it.
     */
    protected boolean canConfirm(){
        return true;
    }
  //**************************************************************************
 //** Apply settings
  //**************************************************************************
    public void applySettings() {
        // Parse failures inside this block are reported to ExceptionMonitor, and no options are
        // applied if anything throws before the final call.
        try
        {
          double value = Tools_Widget.extractDouble(valueField, 100.0, 20.0, 1e3);
          // The range is parsed even when its check box is unticked; the box state is stored
          // separately below so the receiver can tell.
          double range = Tools_Widget.extractDouble(rangeField, 5.0, 1.0, 50.0);

          //pass the options on
          PickingOptions opt = new PickingOptions();
          // The limit travels as two plain fields, while value, range and the range flag go into
          // the named parameter map.
          opt.limitEnabled = limitCheckBox.isSelected();
          double limitRange = Tools_Widget.extractDouble(limitField, 150.0, 50.0, 2e3);
          opt.limitValue = limitRange;
          opt.parameters.double_put(STRINGS[17], value);
          opt.parameters.double_put(STRINGS[12], range);
          opt.parameters.bool_put(STRINGS[5], rangeCheckBox.isSelected());
          // Hands a fresh options object to the shared project instance on every call.
          RefractionProject.getInstance().applyPickingOptions(opt);
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

  //**************************************************************************
  //** actionPerformed
  //**************************************************************************
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Fetched before the try block, so an exception here is not routed to ExceptionMonitor.
        RefractionProject[] projects = PickController.getProjects();

        // Every action event, including button clicks, re-syncs both fields with their check
        // boxes.
        try {
            //enable the fields to match their check boxes
            rangeField.setEnabled(rangeCheckBox.isSelected());
            limitField.setEnabled(limitCheckBox.isSelected());

            // OK gets STRINGS[1] only when the range box is ticked and getProjects returned null;
            // when ticked with projects present, or when unticked, it gets STRINGS[18].
            if (evt.getSource() == rangeCheckBox) {
              if (rangeCheckBox.isSelected()) {
                okButton.setText(STRINGS[1]);
                if (projects != null) {
                  okButton.setText(STRINGS[18]);
                }
              }
              else {
                okButton.setText(STRINGS[18]);
              }
            }

            //clicked OK
            if (evt.getSource() == okButton)
            {
                // Set before dispose so that showDialog, once it returns, sees true.
                confirmed = true;

                this.dispose();
            }

             //clicked Cancel
            if (evt.getSource() == cancelButton)
            {
                // Cancel leaves confirmed at the false value that showDialog set.
                this.dispose();
            }

        }
        catch(Exception e) { ExceptionMonitor.add(e); }

    }

}
