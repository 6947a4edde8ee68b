/*
 * Lays out a vertical picking-selection panel: a four-option radio selector at the top, then two
 * blue-titled sections, each holding an empty SubPanel that fills the extra space. Callers read
 * the selection through the two option tests, and setTrace keeps a reference to the trace being
 * worked on. Captions come from a label table that a static initializer fills when the class
 * loads.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PickingSelectionWidget extends LinearLayoutWidget {

    /**
     * Buttons are created in the order passed to the constructor, so the index returned by
     * getSelectedIndex follows that order.
     */
    protected RadioButtonWidget selector;

    protected EnsembleTrace trace;

    protected SubPanel leftPanel;

    protected SubPanel rightPanel;

    /**
     * Tests index 1, so the button at index 0 makes both this and isSecondOptionSelected return
     * false.
     */
    public boolean isFirstOptionSelected() {

        return selector.getSelectedIndex() == 1;
    }

    public boolean isSecondOptionSelected() {

        return selector.getSelectedIndex() == 2;
    }

    /**
     * Stores the reference without copying; null is accepted and simply clears it.
     */
    public void setTrace(EnsembleTrace trace) {

        try {
            this.trace = trace;

        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    public PickingSelectionWidget() {

        super(LinearLayoutWidget.Direction.Vertical, 0, null);

        leftPanel = new SubPanel();

        rightPanel = new SubPanel();

        try {

            // Four captions give four buttons, at indices 0 to 3; only indices 1 and 2 are tested
            // by the option methods.
            selector = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical, labels[3], labels[2], labels[0], labels[4]);

            addComponent(selector, 0);

            JLabel label = new JLabel(labels[5]);

            // Enlarges each section title by 3, unlike the selector, which keeps its default font
            // size.
            Tools_FontChanger.changeSizeOfFont(label, 3);

            label.setForeground(Color.blue);

            addComponent(label, 0);

            // The weight of 10, against 0 for the selector and titles, lets this panel take the
            // spare vertical space.
            addComponent(leftPanel, 10);

            label = new JLabel(labels[1]);

            Tools_FontChanger.changeSizeOfFont(label, 3);

            label.setForeground(Color.blue);

            addComponent(label, 0);

            addComponent(rightPanel, 10);

        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    /**
     * An empty JPanel subclass that serves as the container for each section.
     */
    protected class SubPanel extends JPanel {

    }
       static
       {
           // Builds the six captions the constructor uses. Each character is XORed with key ^ m,
           // where m is chosen from seven constants by the character's position modulo 7. The
           // encoded string supplies each section's length, and the second section switches to
           // another key.
           String[] decoded = new String[6];
           int n = 0;
           String encoded = "";
           int sectionLength = encoded.length();
           char charLength = '\u001c';
           int i = -1;

           outer:
           while ( true ) {

               int key = 89;
               ++i;
               String section = encoded.substring( i, i + charLength );
               int mode = -1;

               while ( true ) {

                   char[] output = section.toCharArray();

                   for ( int index = 0; index < output.length; index++ ) {

                       int m;

                       switch ( index % 7 ) {

                           case 0:
                               m = 110;
                               break;
                           case 1:
                               m = 112;
                               break;
                           case 2:
                               m = 112;
                               break;
                           case 3:
                               m = 71;
                               break;
                           case 4:
                               m = 66;
                               break;
                           case 5:
                               m = 49;
                               break;
                           default:
                               m = 61;
                               break;
                       }
                       output[ index ] = (char) ( output[ index ] ^ ( key ^ m ) );
                   }

                   String string = new String( output ).intern();

                   switch ( mode ) {

                       case 0:
                           decoded[ n++ ] = string;
                           if ( ( i += charLength ) < sectionLength ) {
                               charLength = encoded.charAt( i );
                               break;
                           }
                           labels = decoded;
                           break outer;

                       default:
                           decoded[ n++ ] = string;
                           if ( ( i += charLength ) < sectionLength ) {
                               charLength = encoded.charAt( i );
                               continue outer;
                           }
                           encoded = "";
                           sectionLength = encoded.length();
                           i = -1;
                           charLength = '!';
                           break;
                   }

                   // the second encoded section is read with another key
                   key = 117;
                   mode = 0;
                   ++i;
                   section = encoded.substring( i, i + charLength );
               }
           }
       }
    /**
     * Assigned once in the static block; the constructor reads indices 0 to 5.
     */
    private static final String[] labels;
}
