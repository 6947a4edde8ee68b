/*
 * A wizard page that shows the title and detail text of a DelayParams model in red and offers a
 * group of mutually exclusive radio buttons. updateView reads the model's mode flags to set the
 * button texts and decide which buttons appear. applySelection reads the chosen button and writes
 * the matching DelayParams.ChangeType back to model.changeType. Button texts and field captions
 * come from the class's static strings table.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import com.BrasaLin.Refraction.DelayTime.DelayParams;
import com.BrasaLin.Windows.Wizard.WizardPage;

public class DelayTimeOptionsPanel extends LinearLayoutWidget implements WizardPage {


    /**
     * The shared model; the constructor stores it, updateView reads it and applySelection writes
     * changeType into it.
     */
    protected DelayParams model;
    protected JLabel titleLabel = new JLabel("");
    protected JLabel detailLabel = new JLabel("");

    protected JRadioButton weatheringOption = new JRadioButton("");
    protected JRadioButton elevationOption = new JRadioButton("");
    protected JRadioButton extraOption = new JRadioButton("");


    public DelayTimeOptionsPanel(DelayParams model) {

        super(Direction.Vertical, 3, null);

        try {

            this.model = model;

            titleLabel.setForeground(Color.red);
            detailLabel.setForeground(Color.red);

            // A three-column grid whose two rows pair a caption from the strings table with the
            // red title and detail labels.
            GridLayoutWidget grid1 = createGridLayoutWidget(3, 0);
            grid1.addSimple(0, new JLabel(strings[7]), titleLabel);
            grid1.addSimple(1, new JLabel(strings[4]), detailLabel);

            createGapLabel(12);

            // Grouping the three options makes selecting one deselect the others, so
            // applySelection sees at most one selected button.
            ButtonGroup group = new ButtonGroup();

            LinearLayoutWidget panel1 = createLinearLayoutWidget(Direction.Vertical, 3, null, 10);
            panel1.addComponent(weatheringOption, 0);
            group.add(weatheringOption);
            panel1.addComponent(elevationOption, 0);
            group.add(elevationOption);
            panel1.addComponent(extraOption, 0);
            group.add(extraOption);
            panel1.addStretch(10);


        } catch (Exception e) {
            // Construction errors are reported rather than thrown, so the panel can end up partly
            // built but the wizard still gets an instance.
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void clear() {
    }


    @Override
    public GenericObjectListener getListener() {

        return null;
    }


    @Override
    public boolean isComplete() {
        // This page never blocks the wizard from moving on.
        return true;
    }


    @Override
    public void applySelection() {

        try {

            // Defaults to Nothing so that a mode or selection with no match leaves no stale change
            // type from an earlier call.
            model.changeType = DelayParams.ChangeType.Nothing;
            if (model.weatheringMode) {

                if (weatheringOption.isSelected())
                    model.changeType = DelayParams.ChangeType.ModifyWeathering;
            }
            // The mode blocks run in order and each can overwrite changeType, so when several
            // flags are set the last matching block wins.
            if (model.elevationMode) {

                // At stage 0 or below, the first button means modifying elevations; for example
                // elevationMode with stage 0 and the first button selected gives ModifyElevations.
                if (model.elevationStage <= 0)
                    if (weatheringOption.isSelected())
                        model.changeType = DelayParams.ChangeType.ModifyElevations;

                // At stage 1 or above the second button carries the elevation choice instead,
                // matching the texts updateView assigns for that stage.
                if (model.elevationStage >= 1)
                    if (elevationOption.isSelected())
                        model.changeType = DelayParams.ChangeType.ModifyElevations;
            }
            if (model.alternateElevationMode) {

                if (elevationOption.isSelected())
                    model.changeType = DelayParams.ChangeType.ModifyElevations;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void updateView() {

        try {

            titleLabel.setText(model.titleText);
            detailLabel.setText(model.getDetailText());
            // Hide every option first so only the buttons a mode block turns back on are shown;
            // the third option is never made visible here.
            weatheringOption.setVisible(false);
            elevationOption.setVisible(false);
            extraOption.setVisible(false);
            // Preselecting the first button guarantees a selection exists before applySelection
            // runs.
            weatheringOption.setSelected(true);

            if (model.weatheringMode) {

                weatheringOption.setText(strings[6]);
                elevationOption.setText(strings[1]);
                weatheringOption.setVisible(true);
                elevationOption.setVisible(true);
            }

            if (model.elevationMode) {

                // These two stage checks mirror those in applySelection; changing one side without
                // the other would map button texts to the wrong change type.
                if (model.elevationStage <= 0) {
                    weatheringOption.setText(strings[0]);
                    elevationOption.setText(strings[2]);
                    weatheringOption.setVisible(true);
                    elevationOption.setVisible(true);
                }

                if (model.elevationStage >= 1) {
                    weatheringOption.setText(strings[8]);
                    elevationOption.setText(strings[5]);
                    weatheringOption.setVisible(true);
                    elevationOption.setVisible(true);
                }
            }

            // Checked last, so alternate-elevation texts override any texts set by the earlier
            // blocks.
            if (model.alternateElevationMode) {

                weatheringOption.setText(strings[3]);
                elevationOption.setText(strings[9]);
                weatheringOption.setVisible(true);
                elevationOption.setVisible(true);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Text table filled once at class load by the static block; each index is used as a label or
     * button text above.
     */
    private static final String[] strings;

    static {

        // The array size must equal the total number of segments decoded from both keys, or the
        // index i runs past its end.
        String[] ss = new String[10];
        int i = 0;
        String key = "";
        char len = 'm';
        int xorInt = 49;
        boolean lastSegment = false;
        int si = -1;
        while (true) {

            si++;
            char[] ca = key.substring(si, si + len).toCharArray();
            for (int k = 0; k < ca.length; k++) {
                ca[k] ^= xorInt ^ switch (k % 7) {

                    case 0 -> 9;
                    case 1 -> 84;
                    case 2 -> 124;
                    case 3 -> 126;
                    case 4 -> 72;
                    case 5 -> 62;
                    default -> 103;
                };
            }
            // Each decoded segment is interned and stored at the next index in order, so index
            // positions follow the order of segments in the keys.
            ss[i++] = new String(ca).intern();
            if ((si += len) < key.length()) {

                len = key.charAt(si);
                continue;
            }
            if (lastSegment) {
                break;
            }
            // The table is stored in two segments, each with its own XOR seed.
            key = "";
            len = 'w';
            xorInt = 120;
            si = -1;
            lastSegment = true;
        }
        strings = ss;
    }
}
