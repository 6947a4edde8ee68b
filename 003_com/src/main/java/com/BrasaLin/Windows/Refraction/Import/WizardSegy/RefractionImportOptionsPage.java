/*
 * Wizard page that gathers naming and processing options for a SEG-Y refraction import and writes
 * them into a SegyImportSettings object. The constructor stacks a project-path widget, a label
 * widget and an option widget above a grid. The grid holds a sign checkbox, a gain text field, a
 * six-entry pick-mode combo box and a pick-count field. validatePage checks only the project path
 * widget. applySettings reads every control, so the settings reflect the controls as they were the
 * last time it ran. All visible text comes from the strings table filled by the static
 * initializer.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.ProjectPathWidget;
import com.BrasaLin.Windows.Shared.LabelWidget;
import com.BrasaLin.Windows.Shared.OptionWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RefractionImportOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener,
        GenericObjectListener.Listener {
    /**
     * Written only by applySettings. The constructor never reads from it, so the controls start
     * from their own defaults rather than from any values already in the settings.
     */
    protected SegyImportSettings settings;

    // options
    protected ProjectPathWidget refractionOptions = new ProjectPathWidget(3, ProjectPathWidget.SourceMode.Statics);
    protected LabelWidget labelWidget = new LabelWidget(3, strings[14]);
    protected OptionWidget valueWidget = new OptionWidget(3);
    protected JCheckBox checkBox = new JCheckBox(strings[7]);

    // options for data
    protected JTextField velocityField = new JTextField(strings[13]);
    protected JComboBox<String> sampleFormatBox = new JComboBox<>();
    protected JTextField sampleCountField = new JTextField(strings[6]);

    public RefractionImportOptionsPage(SegyImportSettings settings) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        // Any exception while building the page goes to ExceptionMonitor instead of being thrown,
        // so a failure can leave the page only partly built.
        try {
            this.settings = settings;

            addComponent(refractionOptions, 0);
            addComponent(labelWidget, 0);
            addComponent(valueWidget, 0);
            checkBox.setSelected(false);

            GridLayoutWidget p = createGridLayoutWidget(0, strings[3], 0);
            // row is incremented after each addSimple call, so the four rows land at grid indices
            // 0 to 3.
            int row = 0;
            p.addSimple(row++, new JLabel(" "), checkBox, new JLabel(" "));
            p.addSimple(row++, new JLabel(strings[15]), velocityField, new JLabel(" "));
            p.addSimple(row++, new JLabel(strings[5]), sampleFormatBox, new JLabel(strings[9]));
            p.addSimple(row++, new JLabel(strings[2]), sampleCountField, new JLabel(strings[4], JLabel.LEFT));
            // The order of these six entries defines pickMode in applySettings: the first entry
            // maps to 1 and the last to 6.
            sampleFormatBox.addItem(strings[1]);
            sampleFormatBox.addItem(strings[12]);
            sampleFormatBox.addItem(strings[8]);
            sampleFormatBox.addItem(strings[11]);
            sampleFormatBox.addItem(strings[0]);
            sampleFormatBox.addItem(strings[10]);

            // invisible widget to pad the bottom
            addStretch(10);

            // Change notifications from labelWidget are delivered to handleGenericObjectListener
            // on this page.
            labelWidget.getChangeListener().addListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object args) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Routes any action event to handleGenericObjectListener with a null sender and null
        // arguments, and logs failures instead of throwing them.
        try {
            handleGenericObjectListener(null, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    @Override
    public void activatePage() {
    }


    @Override
    public GenericObjectListener getChangeListener() {
        return null;
    }

    @Override
    public boolean validatePage() {
        // The page is valid exactly when the project path widget reports valid. On an exception
        // the error is logged and the method falls through to return false, so the page counts as
        // invalid.
        try {
            return refractionOptions.isValid();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        return false;
    }

    @Override
    public void applySettings() {
        try {
            // copy the info
            settings.label = labelWidget.getValue();
            settings.name = refractionOptions.getProjectName();
            settings.description = valueWidget.getValue();

            // gain
            settings.gainDb = (float) Tools_Widget.extractDouble(velocityField, 25.0, 10.0, 200.0);

            // sign
            settings.invertSign = checkBox.isSelected();

            // picks
            settings.pickMode = 1 + sampleFormatBox.getSelectedIndex();
            // The text is parsed by Tools_Widget.extractInteger together with the arguments 0, 0
            // and 100000.
            settings.pickCount = Tools_Widget.extractInteger(sampleCountField, 0, 0, 100000);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void refreshPage() {

        // nothing to do

    }


    /**
     * Filled once by the static initializer, which runs before any instance field initializer that
     * indexes into it.
     */
    private static final String[] strings;
    static{
        String[] strs = new String[16];
        int si = 0;
        String v = "";
        int vl = v.length();
        int cl = 30;
        int vi = -1;
        int ks = 92;
        boolean secondPart = false;
        // Each pass takes one chunk of the current source and XORs every character with ks ^ mask.
        // The mask cycles with period 7, so positions 0 and 7 both use ks ^ 45.
        while (true) {
            String s1 = v.substring(++vi, vi + cl);
            char[] c = s1.toCharArray();
            for (int i = 0; i < c.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 123;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 43;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                c[i] = (char) (c[i] ^ (ks ^ mask));
            }
            strs[si++] = new String(c).intern();
            // vi moves past the chunk just read. If source remains, the character there gives the
            // next chunk's length, and the ++vi at the top of the loop skips over it.
            if ((vi += cl) < vl) {
                // the next chunk length is stored in front of the chunk
                cl = v.charAt(vi);
                continue;
            }
            // When the first source runs out, the loop switches once to a second source with its
            // own key and first chunk length. When that one runs out it stops, so strs holds the
            // chunks of both sources in order.
            if (secondPart) {
                break;
            }
            v = "";
            vl = v.length();
            cl = '\u0011';
            vi = -1;
            ks = 13;
            secondPart = true;
        }
        strings = strs;
    }
}
