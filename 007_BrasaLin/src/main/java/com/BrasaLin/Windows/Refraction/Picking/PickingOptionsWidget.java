/*
 * Builds a horizontal strip of picking options (a highlight check box, a select check box and a
 * colour button) and pushes their state onto an ensemble. The two check boxes are bound to
 * parameter keys through an EventHub, so load must run first to give the hub its parameter
 * subtree; save then writes the box states and the colour back to it. Any toggle, or a confirmed
 * colour change, is announced through changeListener with this widget as the sender.
 * applyToEnsemble copies the current choices into every trace and into the ensemble's own colour,
 * selection flag and label.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.EventHub;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;

public class PickingOptionsWidget extends LinearLayoutWidget implements ActionListener {

    protected JCheckBox highlightCheckBox;

    protected JCheckBox selectCheckBox;

    protected JButton colorButton;

    /**
     * Holds the check-box bindings and the parameter subtree set by load; it has no parameters
     * until load succeeds, which is why save checks for null.
     */
    protected EventHub settings;

    /**
     * Listeners registered here hear of every check-box toggle and of each colour change that was
     * not cancelled; the extra argument is always null.
     */
    protected GenericObjectListener changeListener;

    /**
     * Colour given to the ensemble and shown as the button's background; only a non-null result
     * from the colour dialog replaces it.
     */
    protected Color color;

    public PickingOptionsWidget(String title) {

        super(LinearLayoutWidget.Direction.Horizontal, 0, title);

        highlightCheckBox = new JCheckBox(labels[6]);

        selectCheckBox = new JCheckBox(labels[1]);

        color = new Color(255, 255, 210);

        settings = new EventHub();

        changeListener = new GenericObjectListener();

        try {

            addComponent(highlightCheckBox, 1);

            highlightCheckBox.addActionListener(this);

            addComponent(selectCheckBox, 1);

            selectCheckBox.addActionListener(this);

            // The button uses this widget as its ActionListener, so clicks reach actionPerformed,
            // where the event source decides what happens.
            colorButton = createButton(labels[8], this, 10);

            colorButton.setBackground(color);

            colorButton.setBorderPainted(false);

            // Shrinks the font by 2 for this widget and, through the final flag, presumably for
            // its children too, so it comes after all components are added.
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // Both boxes default to unchecked when their key is absent from the parameters.
            settings.bindCheckBox(labels[0], selectCheckBox, false);

            settings.bindCheckBox(labels[7], highlightCheckBox, false);

        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    public void load(ParameterTree parameters) {

        try {

            // Moves the hub onto a named subtree of the given parameters. If parameters is null,
            // the exception is logged and the previous settings and colour stay unchanged.
            settings.setParameters(parameters.ParameterTree_get(labels[5]));

            // The colour stored in the subtree replaces the current one; a light yellow default is
            // used when the key is missing.
            color = settings.getParameters().color_get(labels[2], new Color(255, 255, 200));
        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }

    }

    public void save() {
        try {

            // Writes the check-box states through the bindings before the null check, so the
            // colour is saved only when load has supplied a parameter subtree.
            settings.storeValues();

            if (settings.getParameters() == null) {
                return;
            }
            settings.getParameters().color_put(labels[4], color);
        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    public void applyToEnsemble(Ensemble ensemble) {

        try {

            if (ensemble == null) {
                return;
            }

            // Every trace gets the same highlighted flag, so unchecking the box clears the
            // highlight on all traces, not just on those set earlier.
            for (int i = 0; i < ensemble.traceCount(); i++) {

                EnsembleTrace trace = ensemble.trace(i);

                trace.state.highlighted = highlightCheckBox.isSelected();

            }

            // The ensemble-type tests return a non-negative value on a match; any negative result
            // counts as no match.
            boolean isShot = Tools_Ensemble.isShotEnsemble(ensemble) >= 0;

            boolean isReceiver = Tools_Ensemble.isReceiverEnsemble(ensemble) >= 0;

            ensemble.color = color;

            // Selection needs both a shot or receiver ensemble and a ticked box, so another kind
            // of ensemble is always left unselected.
            ensemble.selected = (isShot || isReceiver) && selectCheckBox.isSelected();

            if (isReceiver) {
                ensemble.label = labels[3];
            }
            // This check comes after the receiver one, so an ensemble that passes both tests ends
            // up with the shot label.
            if (isShot) {
                ensemble.label = labels[10];
            }

        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    public GenericObjectListener getListener() {
        return changeListener;
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        try {

            if (event.getSource() == colorButton) {

                // The dialog starts on the current colour and returns null on cancel, in which
                // case the colour, the button and the listeners are left unchanged.
                Color newColor = JColorChooser.showDialog(this, labels[9], color);

                if (newColor != null) {

                    color = newColor;

                    colorButton.setBackground(color);

                    changeListener.broadcast(this, null);

                }
            }

            if (event.getSource() == selectCheckBox) {

                changeListener.broadcast(this, null);
            }

            if (event.getSource() == highlightCheckBox) {

                changeListener.broadcast(this, null);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

   static
   {
       // Fills the shared label table at class load. Each section's characters are XORed with key
       // ^ m, where m cycles through seven constants by character position; section lengths are
       // read from the encoded string itself, and the second pass uses a different key.
       String[] decoded = new String[11];
       int index = 0;
       String encoded = "";
       int sectionLength = encoded.length();
       char charLength = 4;
       int i = -1;

       outer:
       while ( true ) {

           int key = 64;
           i++;
           String section = encoded.substring(i, i + charLength);
           int mode = -1;

           while ( true ) {

               char[] output = section.toCharArray();

               for ( int index2 = 0; index2 < output.length; index2++ ) {

                   int m;

                   switch ( index2 % 7 ) {

                       case 0:
                           m = 25;
                           break;
                       case 1:
                           m = 78;
                           break;
                       case 2:
                           m = 118;
                           break;
                       case 3:
                           m = 117;
                           break;
                       case 4:
                           m = 99;
                           break;
                       case 5:
                           m = 17;
                           break;
                       default:
                           m = 44;
                           break;
                   }

                   output[index2] = (char) (output[index2] ^ (key ^ m));
               }

               String string = new String(output).intern();

               switch ( mode ) {

                   case 0:
                       decoded[index++] = string;
                       if ( (i += charLength) < sectionLength ) {
                           charLength = encoded.charAt(i);
                           break;
                       }
                       labels = decoded;
                       break outer;

                   default:
                       decoded[index++] = string;
                       if ( (i += charLength) < sectionLength ) {
                           charLength = encoded.charAt(i);
                           continue outer;
                       }
                       encoded = "";
                       sectionLength = encoded.length();
                       i = -1;
                       charLength = 23;
                       break;
               }

               // the second encoded section is read with another key
               key = 35;
               mode = 0;
               i++;
               section = encoded.substring(i, i + charLength);
           }
       }
   }

   /**
    * Filled only by the static block; the constructor and other methods index it up to 10, so it
    * needs eleven entries.
    */
   private static final String[] labels;

}
