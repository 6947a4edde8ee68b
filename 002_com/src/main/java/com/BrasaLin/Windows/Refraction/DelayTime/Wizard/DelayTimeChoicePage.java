/*
 * Wizard page that shows a delay-correction model's name and value in red and offers up to two
 * visible choices in a group of three radio buttons. refreshView reads the model's flags to decide
 * the choice texts and visibility, and it always preselects the first button. apply then turns the
 * selected button and the same flags into model.correctionType. Because apply depends on the
 * button texts that refreshView set, refreshView should run before apply. The model is shared: it
 * is read by refreshView and written by apply.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayCorrection;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class DelayTimeChoicePage extends LinearLayoutWidget implements WizardPage

{
    protected DelayCorrection model;

    protected JLabel nameLabel = new JLabel("");
    protected JLabel valueLabel = new JLabel("");

    protected JRadioButton radioFirst = new JRadioButton("");
    protected JRadioButton radioSecond = new JRadioButton("");
    protected JRadioButton radioThird = new JRadioButton("");

    public DelayTimeChoicePage(DelayCorrection model)

    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try
        {
            this.model = model;

            // Both value labels are drawn in red so they stand out from the captions in the grid.
            nameLabel.setForeground(Color.red);
            valueLabel.setForeground(Color.red);

            // Row 0 holds the name and row 1 holds the value text.
            GridLayoutWidget grid = createGridLayoutWidget(3, 0);
            grid.addSimple(0, new JLabel(labels[7]), nameLabel);
            grid.addSimple(1, new JLabel(labels[1]), valueLabel);

            createGapLabel(12);

            // The group ensures that at most one of the three buttons is selected at a time.
            ButtonGroup group = new ButtonGroup();
            LinearLayoutWidget radios = createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null, 10);
            radios.addComponent(radioFirst, 0);
            group.add(radioFirst);
            radios.addComponent(radioSecond, 0);
            group.add(radioSecond);
            radios.addComponent(radioThird, 0);
            group.add(radioThird);

            radios.addStretch(10);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Nothing is cleared on reset, so the page state only changes when refreshView runs.
     */
    @Override
    public void reset()

    {
    }

    @Override
    public GenericObjectListener getListener()

    {
        // The page supplies no listener to its caller.
        return null;
    }

    @Override
    public boolean canProceed()

    {
        // The page never blocks moving on, even when no choice is visible.
        return true;
    }

    @Override
    public void apply()

    {
        try
        {
            // Nothing is the default, and each block below may overwrite it, so when several flags
            // are set the last matching block wins. For example, if only missingWeathering is set
            // and the second button is selected, the result stays Nothing.
            model.correctionType = DelayCorrection.CorrectionType.Nothing;
                
            if (model.missingWeathering)
            {
                if (radioFirst.isSelected()) model.correctionType = DelayCorrection.CorrectionType.ModifyWeathering;
            }
            // elevationCount <= 0 and >= 1 are disjoint, so when elevations are missing exactly
            // one of these two blocks applies: the first button selects modification when there
            // are no elevations, and the second button selects it when there is at least one.
            if (model.missingElevations && model.elevationCount <= 0)
            {
                if (radioFirst.isSelected()) model.correctionType = DelayCorrection.CorrectionType.ModifyElevations;
            }
            if (model.missingElevations && model.elevationCount >= 1)
            {
                if (radioSecond.isSelected()) model.correctionType = DelayCorrection.CorrectionType.ModifyElevations;
            }
            if (model.alternateElevations) {
                // When alternateElevations is set, only the second button leads to
                // ModifyElevations; the first button keeps whatever an earlier block set.
                if (radioSecond.isSelected()) model.correctionType = DelayCorrection.CorrectionType.ModifyElevations;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void refreshView()

    {
        try
        {
            // STEP #1 - INITIALIZE ALL VIEWING PARAMETERS
            nameLabel.setText(model.name);
            valueLabel.setText(model.getValueText());

            // STEP #2 - DISPLAY CHOICES BASED ON CURRENT SETTINGS
            radioFirst.setVisible(false);
            radioSecond.setVisible(false);
            radioThird.setVisible(false);

            // Preselecting the first button on every refresh means apply sees the first choice
            // unless the user changes it.
            radioFirst.setSelected(true);

            // DISPLAY MISSING WEATHERING CORRECTIONS?
            if (model.missingWeathering)
            {
                radioFirst.setText(labels[3]);
                radioSecond.setText(labels[8]);

                radioFirst.setVisible(true);
                radioSecond.setVisible(true);
            }

            // DISPLAY MISSING ELEVATION CORRECTIONS
            if (model.missingElevations && model.elevationCount <= 0)
            {
                // If several flags are set, each matching block overwrites the texts from the
                // blocks before it, so the last one shown wins.
                radioFirst.setText(labels[9]);
                radioSecond.setText(labels[6]);

                radioFirst.setVisible(true);
                radioSecond.setVisible(true);
            }

            // DISPLAY MISSING ELEVATION CORRECTIONS
            if (model.missingElevations && model.elevationCount >= 1)
            {
                radioFirst.setText(labels[2]);
                radioSecond.setText(labels[4]);

                radioFirst.setVisible(true);
                radioSecond.setVisible(true);
            }

            // DISPLAY MISSING ELEVATION CORRECTIONS
            if (model.alternateElevations) {
                // The alternate-elevations texts are set last, so they replace any texts set above
                // when this flag is on.
                radioFirst.setText(labels[0]);
                radioSecond.setText(labels[5]);

                radioFirst.setVisible(true);
                radioSecond.setVisible(true);
            }
        }
        catch (Exception e)
        {
            // Errors while refreshing are only recorded, which can leave the labels and buttons
            // partly updated.
            ExceptionMonitor.add(e);
        }
    }

    private static final String[] labels;
    
    // decodes the label strings: the first table uses key 14, the second key 73
    static {
         String[] temp = new String[10];
         int tK=0;
         int tM=-1;
         String tH = "";
         int tE = tH.length();
         char tD = 127;
         int tA=-1;
         int tB=14;
         for(;;){
              tA++;
              String tG = tH.substring(tA,(tA+tD));
              char[] tC = tG.toCharArray();
              for (int tI=0; tI<tC.length; tI++)
                   tC[tI] = (char)(tC[tI] ^ (tB^mask(tI, tM)));
              temp[tK++] = new String(tC).intern();
              tA += tD;
              if (tA < tE){
                   tD = tH.charAt(tA);
                   continue;
              }
              if (tM == 0) break;
              tH = "";
              tE = tH.length();
              tD = 23;
              tA = -1;
              tB = 73;
              tM = 0;
         }
         labels = temp;
    }
    
     private static int mask(int tM,int i) {return tM%7 == 0?97:tM%7 == 1?91:tM%7 == 2?114:tM%7 == 3?112:tM%7 == 4?94:tM%7 == 5?31:70;}
}
