/*
 * Builds a wizard page where the user picks one of three delay-time modes with exclusive radio
 * buttons. When the tie option is chosen, the user also picks a name from a sorted list. The
 * constructor lays out the controls and starts the shared DelayTimeWizardState at mode None.
 * onEnter refills the name list, actionPerformed keeps model.mode and the list's visibility in
 * step with the buttons, and commit writes the final mode and target into the state. All on-screen
 * text and the lookup key come from the labels array, which the static block fills when the class
 * loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeOptions;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelChoicePage extends LinearLayoutWidget
                               implements ItemListener,
                                          ActionListener,
                                          WizardPage,
                                          DocumentListener
{
    // Decodes the label strings when the class is loaded.
    static
    {
        // Holds the five strings this block produces; the constructor and refreshTargetList read
        // indices 0 to 4 of the resulting labels array.
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = ""
            .length();
        // Length of the first chunk. After each chunk, the character that follows it in data gives
        // the next chunk's length, so data alternates length characters and payload.
        char chunkLength = '\b';
        int position = -1;
      outer:
        while ( true ) {
            // The first data string is processed with seed 127; the second pass below switches to
            // seed 69.
            int seed = 127;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while ( true ) {
                char[] chars = chunk
                    .toCharArray();
                int charCount = chars
                    .length;
                int index = 0;
                while ( true ) {
                    if(
                         charCount <= index
                    ) {
                        // Once every character of the chunk has been transformed, the result is
                        // interned and stored in the next slot.
                        String value = (new String(chars)).intern();
                        // Stage -1 reads the first data string, then resets data, position and
                        // chunk length and moves to stage 0. Stage 0 reads the second string and,
                        // when it runs out, publishes the array as labels and leaves the outer
                        // loop.
                        switch ( stage ) {
                            case 0:
                                decoded[ count++ ] = value;
                                if ( (position += chunkLength) < dataLength ) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                labels = decoded;
                                break outer;
                            default:
                                decoded[ count++ ] = value;
                                if ( (position += chunkLength) < dataLength ) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = ""
                                    .length();
                                chunkLength = '%';
                                position = -1;
                                break;
                        }
                        seed = 69;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    // The mask cycles through seven fixed values by character position, so
                    // characters 0 and 7 use the same mask.
                    switch ( index%7 ) {
                        case 0:
                            mask = 25;
                            break;
                        case 1:
                            mask = 14;
                            break;
                        case 2:
                            mask = 50;
                            break;
                        case 3:
                            mask = 61;
                            break;
                        case 4:
                            mask = 7;
                            break;
                        case 5:
                            mask = 68;
                            break;
                        default:
                            mask = 64;
                            break;
                    }
                    // Each character is XORed with seed XOR mask, so the same operation reverses
                    // itself.
                    chars[index] = (char) (chars[index] ^ (seed^mask));
                    ++ index;
                }
            }
        }
    }

    public ModelChoicePage(DelayTimeWizardState state)

    {
        super(LinearLayoutWidget.Direction.Vertical,
              3, null);

        noneOption = new JRadioButton(labels[2]);
        zeroMeanOption = new JRadioButton(labels[3]);
        tieToAnotherOption = new JRadioButton(labels[4]);
        // The ButtonGroup keeps the three options mutually exclusive, so at most one is selected
        // at a time.
        optionGroup = new ButtonGroup();
        try {
            model = state;

            addComponent(noneOption,0);
            addComponent(zeroMeanOption,0);
            addComponent(tieToAnotherOption,0);

            optionGroup.add(noneOption);
            optionGroup.add(zeroMeanOption);
            optionGroup.add(tieToAnotherOption);

            // Preselects None and sets the matching mode, so the state agrees with the screen even
            // if the user never clicks.
            noneOption.setSelected(true);
            model.mode = DelayTimeOptions.DelayTimeMode.None;
            noneOption.addActionListener(this);
            zeroMeanOption.addActionListener(this);
            tieToAnotherOption.addActionListener(this);

            tieTargetList = new ComboStringListWrapper();
            tieTargetPanel = createHorizontal(3,null,0);
            tieTargetPanel.addComponent(new JLabel(labels[1]),0);
            tieTargetPanel.addComponent(tieTargetList,10);
            // Stays hidden until the tie option is chosen; actionPerformed toggles it.
            tieTargetPanel.setVisible(false);

            addStretch(10);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    protected void refreshTargetList()
    {
        try {
            // Prepares the project before it is asked for names.
            RefractionProject.initialize();
            ArrayList<String> names = MarkerFactory.listNames(labels[0]);
            // Sorts in natural String order, which is case-sensitive, so uppercase names come
            // before lowercase ones.
            Collections.sort(names);
            tieTargetList.setStringArray(names);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shared wizard state; actionPerformed and commit both write mode, and commit also writes
     * tieTarget.
     */
    protected DelayTimeWizardState model;

    protected JRadioButton noneOption;
    protected JRadioButton zeroMeanOption;
    protected JRadioButton tieToAnotherOption;
    protected ButtonGroup optionGroup;

    protected LinearLayoutWidget tieTargetPanel;
    protected ComboStringListWrapper tieTargetList;
    private static final String[] labels;

      /**
       * Does nothing, so any mode already written by actionPerformed stays in the state after
       * cancelling.
       */
      @Override
      public void onCancel()
             {

      }
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        try {
            // Because only one button can be selected, at most one of these three assignments
            // takes effect.
            if ( noneOption.isSelected() ) model.mode = DelayTimeOptions.DelayTimeMode.None;
            if ( zeroMeanOption.isSelected() ) model.mode = DelayTimeOptions.DelayTimeMode.ZeroMean;
            if ( tieToAnotherOption.isSelected() ) model.mode = DelayTimeOptions.DelayTimeMode.TieToAnother;
            // Shows the target chooser only while the tie option is selected.
            tieTargetPanel.setVisible( tieToAnotherOption.isSelected() );
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void itemStateChanged(ItemEvent evt)
    {
    }

    /**
     * Returns null, so this page supplies no listener.
     */
    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }

    /**
     * Always true, so any choice passes, including the tie option with no target selected.
     */
    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public void commit()
    {
        try {
            // Re-reads the buttons so the committed mode matches the screen, whatever events fired
            // before.
            if ( noneOption.isSelected() ) model.mode = DelayTimeOptions.DelayTimeMode.None;
            if ( zeroMeanOption.isSelected() ) model.mode = DelayTimeOptions.DelayTimeMode.ZeroMean;
            if ( tieToAnotherOption.isSelected() ) model.mode = DelayTimeOptions.DelayTimeMode.TieToAnother;
            // Copies the selected name even when the mode is not the tie option.
            model.tieTarget = tieTargetList.getSelectedString();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void onEnter()
    {
        try {
            // Refills the list on every entry, so names that appeared after construction are
            // offered.
            refreshTargetList();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void insertUpdate(DocumentEvent evt)
    {
    }
    @Override
    public void removeUpdate(DocumentEvent evt)
    {
    }
    @Override
    public void changedUpdate(DocumentEvent evt)
    {
    }



}
