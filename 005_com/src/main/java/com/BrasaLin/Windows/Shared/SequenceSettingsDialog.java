/*
 * A settings dialog that is built, filled and shown entirely inside its constructor. It copies the
 * current values from the RefractionContext singleton into checkboxes and text fields, showing the
 * stored radian angles as degrees. It also embeds a SequenceWidget tied to the context's sequence
 * worker. Because the dialog is application-modal, the constructor does not return until the
 * dialog is disposed. Pressing OK writes every value back to the context, converting degrees to
 * radians and passing bounds to Tools_Widget.extractDouble. A one-second timer also delivers
 * events to actionPerformed.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;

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

public class SequenceSettingsDialog extends JDialog implements ActionListener
  {  
    protected SequenceWidget sequenceWidget;
    /**
     * These initializers read labelStrings, which the static initializer fills before any instance
     * exists. The constructor later replaces the start text on endField and the angle fields with
     * values from the context.
     */
    protected JCheckBox startCheck = new JCheckBox(labelStrings[7]);
    protected JTextField startField = new JTextField("");
    protected JTextField endField = new JTextField(labelStrings[13]);
    protected JCheckBox endCheck = new JCheckBox(labelStrings[8]);
    protected JTextField angleStartField = new JTextField(labelStrings[3]);
    protected JTextField angleEndField = new JTextField(labelStrings[0]);
    protected JCheckBox enabledCheck = new JCheckBox(labelStrings[12]);
    protected JButton okButton;
    /**
     * Uses a 1000 ms delay with this dialog as its listener, so its ticks reach actionPerformed
     * along with the OK button's events.
     */
    protected Timer refreshTimer = new Timer(1000, this);

    public SequenceSettingsDialog()
      {
        try
          {
            RefractionContext context = RefractionContext.instance();
            
            LinearLayoutWidget layout = LinearLayoutWidget.vert(5, null);
            getContentPane().setLayout(new BorderLayout());
                     
            EnsembleWorker_Sequence sequenceWorker = RefractionContext.instance().getSequenceWorker();
            // Clears the worker's existing listeners before a new SequenceWidget is built on it,
            // then selects entry 0.
            sequenceWorker.removeAllListeners();
            sequenceWidget = new SequenceWidget(sequenceWorker);
            sequenceWorker.setSelectedIndex(0);
                    
            enabledCheck.setSelected(context.isEnabled());
            layout.addComponent(enabledCheck, 0);
            
            GridLayoutWidget grid = layout.createGridLayoutWidget(0, labelStrings[6], 0);
            grid.addSimple(0, new JLabel(""), startCheck);
            grid.addSimple(1, new JLabel(labelStrings[14]), startField);
            grid.addSimple(2, new JLabel(labelStrings[1]), endField);
            
            startCheck.setSelected(context.isStart());
            startField.setText(Double.toString(context.getStartValue()));
            endField.setText(Double.toString(context.getEndValue()));
        
            grid = layout.createGridLayoutWidget(0, labelStrings[4], 0);
            grid.addSimple(0, new JLabel(""), endCheck);
            grid.addSimple(1, new JLabel(labelStrings[15]), angleStartField);
            grid.addSimple(2, new JLabel(labelStrings[5]), angleEndField);

            endCheck.setSelected(context.isEndEnabled());
            // Converts stored radians to degrees for display. For example, PI/4 is shown as 45.0.
            angleStartField.setText(Double.toString(180.0 * context.getAngleStart() / Math.PI));
            angleEndField.setText(Double.toString(180.0 * context.getAngleEnd() / Math.PI));

            layout.addComponent(sequenceWidget, 10);
            
            sequenceWidget.setBorder(BorderFactory.createLineBorder(Color.black));
            
            getContentPane().add(layout, labelStrings[9]);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonLayout.addStretch(10);
            okButton = buttonLayout.createButton(labelStrings[11], this, 0);
            buttonLayout.addStretch(10);
            
            getContentPane().add(buttonLayout, labelStrings[10]);

            // Application modality makes setVisible at the end block the constructor until
            // dispose.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            
            pack();
            // Enlarges the packed size by 190 pixels in width and 500 in height.
            setSize(getSize().width + 190, getSize().height + 500);
            setTitle(labelStrings[2]);
            setLocationRelativeTo(null);
            
            // Started before setVisible, which blocks, so the timer runs while the dialog is on
            // screen.
            refreshTimer.start();
                    
            setVisible(true);
            requestFocus();            
          }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }
      }


    @Override
    public void actionPerformed(ActionEvent e)
      {
        try
          {
            RefractionContext context = RefractionContext.instance();
            
            if (e.getSource() == okButton)
              {
                context.setEnabled(enabledCheck.isSelected());
                context.applyChanges();
                
                context.setStartEnabled(startCheck.isSelected());
                double startValue = Tools_Widget.extractDouble(startField, 0.0, 0.0, 30000.0);
                // The end value gets a default and minimum tied to the start just read. For
                // example, a start of 250 gives a default and minimum of 350, with a maximum of
                // 30000.
                double endValue = Tools_Widget.extractDouble(endField, startValue + 100.0, startValue + 100.0, 30000.0);
                context.setStartValue(startValue);
                context.setEndValue(endValue);
                
                // Angles are read in degrees and stored in radians. The start is bounded to
                // -360..360 with default 0, and the end to 2..90 with default 45. For example, 90
                // degrees becomes PI/2.
                double angleStart = Math.PI * Tools_Widget.extractDouble(angleStartField, 0.0, -360.0, 360.0) / 180.0;
                double angleEnd = Math.PI * Tools_Widget.extractDouble(angleEndField, 45.0, 2.0, 90.0) / 180.0;
                context.setEndEnabled(endCheck.isSelected());
                context.setAngleStart(angleStart);
                context.setAngleEnd(angleEnd);
                
                // Closing the window any other way disposes it without running these setters, so
                // the context keeps its old values.
                dispose();
              }
            else if (e.getSource() == refreshTimer)  
              {
              }
            }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }          
      }
    

private static final String[] labelStrings;

// Decodes the label strings from two length-prefixed, XOR-masked segments
static
  {
    // Holds sixteen entries used as check, label and section texts, layout constraints, the button
    // label and the title.
    String[] strings = new String[16];
    int index = 0;
    String obfuscated =  "";
    int packedLength = "".length();
    int step = 0x2;
    int offset = -1;
    int value = 0x61;
    // Uses the same two-pass scheme as the other dialogs. The first segment starts with a step of
    // 2 and base value 0x61, and the second with a step of 0xe and base value 0x35.
    while (true)
      {
        offset++;
        String fragment = obfuscated.substring(offset, offset + step);
        char[] chars = fragment.toCharArray();
        for (int ii = 0; ii < chars.length; ii++)
          {
            int arg;
            switch (ii % 0x7)
              {
                case 0:  arg = 0x76; 
                             break;
                case 1:  arg = 0x1e; 
                             break;
                case 2:  arg = 0x76; 
                             break;
                case 3:  arg = 0x4c; 
                             break;
                case 4:  arg = 0x4a; 
                             break;
                case 5:  arg = 0x1d; 
                             break;
                default: arg = 0x1f;
                             break;
              }
            chars[ii] = (char) (chars[ii] ^ (value ^ arg));
          }
        strings[index++] = new String(chars).intern();
        offset += step;
        // If text remains, the character at offset gives the length of the next piece. Otherwise
        // the loop switches to the second segment or stops.
        if (offset < packedLength)
          { step = obfuscated.charAt(offset);
            continue;
          }
        if (value == 0x35)
          break;
        obfuscated =  "";
        packedLength = "".length();
        step = 0xe;
        offset = -1;
        value = 0x35;
      }
    labelStrings = strings;
  }

  }
