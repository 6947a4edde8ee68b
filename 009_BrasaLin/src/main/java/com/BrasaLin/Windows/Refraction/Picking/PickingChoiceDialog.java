package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * <p>Title: PICKING CHOICE DIALOG</p>
 * <p>Description: Dialog with optional radio choices and three check boxes
 * for refraction picking.</p>
 */

public class PickingChoiceDialog
    extends JDialog
    implements ActionListener
{
  //**************************************************************************
  //** Member data
  //**************************************************************************
    protected  JButton          okButton             = new JButton(STRINGS[13]);
    public JCheckBox optionOneBox = new JCheckBox(STRINGS[11]);
    public JCheckBox optionTwoBox = new JCheckBox(STRINGS[3]);
    public JCheckBox optionThreeBox = new JCheckBox(STRINGS[6]);
    public JRadioButton radioOne = new JRadioButton(STRINGS[10]);
    public JRadioButton radioTwo = new JRadioButton(STRINGS[4]);
    protected ButtonGroup radioGroup     = new ButtonGroup();

    //public, so outside classes can see whether the dialog
    //was confirmed
    public boolean confirmed = false;

    private static final String[] STRINGS;

    //decode the string table
    static {
        String[] table = new String[14];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char partLength = '\u0018';
        int position = -1;
        outer:
        while (true) {
            int key = 127;
            position++;
            String part = data.substring(position, position + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 4;
                            break;
                        case 2:
                            mask = 36;
                            break;
                        case 3:
                            mask = 18;
                            break;
                        case 4:
                            mask = 37;
                            break;
                        case 5:
                            mask = 43;
                            break;
                        default:
                            mask = 105;
                            break;
                    }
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
                        dataLength = "".length();
                        partLength = '\u0005';
                        position = -1;
                        break;
                }
                key = 89;
                position++;
                part = data.substring(position, position + partLength);
                stage = 0;
            }
        }
    }

    //**************************************************************************
  //** constructor
  //**************************************************************************
    public PickingChoiceDialog(boolean allowRadios){
        try
        {
            //set the layout (and add the components)
            getContentPane().setLayout(new BorderLayout());

            //create a vertical layout to hold components in the dialog:
            LinearLayoutWidget layout = null;
            if (allowRadios){
              layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
              layout.addComponent(radioOne, 0);
              layout.addComponent(radioTwo, 0);
              layout.addComponent(new JLabel(" "), 0);

              radioGroup.add(radioOne);
              radioGroup.add(radioTwo);

              radioOne.setSelected(true);

              optionOneBox = new JCheckBox(STRINGS[0]);
              optionTwoBox = new JCheckBox(STRINGS[5]);
              optionThreeBox = new JCheckBox(STRINGS[1]);

              getContentPane().add(layout, STRINGS[12]);
            }


            /**
             * Panel 2
             */

            layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            layout.addComponent(optionOneBox, 0);
            layout.addComponent(optionTwoBox, 0);
            layout.addComponent(optionThreeBox, 0);


          //create button layout manager:
          LinearLayoutWidget buttonWidget = new LinearLayoutWidget(
              LinearLayoutWidget.Direction.Horizontal, 3, null
          );

          //add buttons to horizontal layout:
          okButton= buttonWidget.createButton(STRINGS[8], this, 0);

          //add stretch to the end of horizontal layout:
          buttonWidget.addStretch(10);


          //add components to layout panel, and add panel to dialog:
          getContentPane().add(layout,STRINGS[2]);
          getContentPane().add(buttonWidget,STRINGS[9]);


          //set dialog parameters:
          this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
          this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
          this.pack();
          this.setTitle(STRINGS[7]);
          this.setLocationRelativeTo(null);
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }


  //**************************************************************************
  //** showDialog
  //**************************************************************************
    public void showDialog(){
        try{
            confirmed = false;
            this.setVisible(true);
            this.requestFocus();
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }


  //**************************************************************************
  //** actionPerformed
  //**************************************************************************
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try {

            //clicked OK
            if (evt.getSource() == okButton)
            {
                confirmed = true;

                this.dispose();
            }

        }
        catch(Exception e) { ExceptionMonitor.add(e); }

    }

}
