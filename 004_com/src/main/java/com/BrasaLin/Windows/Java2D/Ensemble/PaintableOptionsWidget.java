package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.PanelKind;
import com.BrasaLin.Windows.Java2D.Paintables.TracePaintable;
import com.BrasaLin.Windows.Shared.FrameHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * PaintableOptionsWidget presents the user with a set of
 * options that can be applied to a {@link TracePaintable} object.
 */
public class PaintableOptionsWidget extends LinearLayoutWidget
        implements ActionListener, GenericObjectListener.Listener {

    /**
     * Return the broadcaster so that calling methods may register a listener.
     */
    public GenericObjectListener getBroadcaster() {
        return broadcaster;
    }

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------
    protected JCheckBox fillCheckBox, outlineCheckBox, selectionCheckBox, scaleCheckBox;
    protected JButton    fillColorButton, outlineColorButton;
    protected JTextField  scaleMinField,  scaleMaxField,  countField;
    protected GenericObjectListener broadcaster;

    protected Color fillColor, outlineColor;

    // Data flag mutation sub-section widgets
    protected JCheckBox flagCheckBox;
    protected JRadioButton fixedRadioButton, countRadioButton;
    protected ButtonGroup radioGroup;

    /**
     * Set the width range options.
     */
    public void setWidthValues(double minWidth, double maxWidth) {

        try {
            scaleMinField.setText(Double.toString(minWidth));
            scaleMaxField.setText(Double.toString(maxWidth));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    protected FrameHelper preferences;

    /**
     * Constructor.
     *
     * @param fileName If null, a stretch is added at the end of the panel.
     */
    public PaintableOptionsWidget(String fileName) {
        super(Direction.Vertical, 0, strings[2]);
        fillCheckBox = new JCheckBox(strings[5]);
        fillColor = Color.BLACK;
        outlineCheckBox = new JCheckBox(strings[18]);
        outlineColor = Color.RED;
        selectionCheckBox = new JCheckBox(strings[24]);
        scaleCheckBox = new JCheckBox(strings[11]);
        scaleMinField = new JTextField("");
        scaleMaxField = new JTextField("");
        broadcaster = new GenericObjectListener();
        flagCheckBox = new JCheckBox(strings[8]);
        fixedRadioButton = new JRadioButton(strings[3]);
        countRadioButton = new JRadioButton(strings[22]);
        radioGroup = new ButtonGroup();
        countField = new JTextField("");
        preferences = new FrameHelper();

        try {
            // Color pane
            LinearLayoutWidget pane = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            pane.addComponent(fillCheckBox, 0);
            fillCheckBox.setSelected(true);
            fillCheckBox.addActionListener(this);
            fillColorButton = ButtonFactory.createButton(pane, PanelKind.Color, strings[4], this);
            pane.addStretch(10);
            pane.addComponent(outlineCheckBox, 0);
            outlineCheckBox.setSelected(false);
            outlineCheckBox.addActionListener(this);
            outlineColorButton = ButtonFactory.createButton(pane, PanelKind.Color, strings[26], this);

            // Create the scaling box.
            pane = createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
            pane.addComponent(new JLabel(strings[0]), 0);
            pane.addComponent(scaleMinField, 10);
            pane.addComponent(new JLabel(strings[23]), 0);
            pane.addComponent(scaleMaxField, 10);
            pane.addComponent(scaleCheckBox, 0);
            scaleMaxField.addActionListener(this);
            scaleMinField.addActionListener(this);
            scaleCheckBox.addActionListener(this);
            scaleCheckBox.setSelected(true);

            addComponent(selectionCheckBox, 0);
            selectionCheckBox.addActionListener(this);
            selectionCheckBox.setSelected(true);

            // Data flag mutation section
            addComponent(flagCheckBox, 0);
            flagCheckBox.addActionListener(this);
            flagCheckBox.setSelected(false);

            // Data flag mutation options
            LinearLayoutWidget pane2 = createVertical(0, strings[19], 0);
            pane2.addComponent(fixedRadioButton, 0);
            pane2.addComponent(countRadioButton, 0);
            fixedRadioButton.addActionListener(this);
            radioGroup.add(fixedRadioButton);
            countRadioButton.addActionListener(this);
            radioGroup.add(countRadioButton);
            fixedRadioButton.setSelected(true);
            pane2.addHorzPair(new JLabel(strings[9]), 0, countField, 10);
            countField.addActionListener(this);
            countField.setEnabled(countRadioButton.isSelected());

            if (fileName == null) {
                addStretch(10);
            }

            // Make the font smaller.
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // Set some preferences
            preferences.addCheckBox(strings[20], selectionCheckBox, true);
            preferences.addCheckBox(strings[17], outlineCheckBox, false);
            preferences.addCheckBox(strings[7], fillCheckBox, true);
            preferences.addCheckBox(strings[13], scaleCheckBox, true);
            preferences.addCheckBox(strings[16], flagCheckBox, false);
            preferences.addTextField(strings[1], countField, "");
            preferences.addTextField(strings[14], scaleMinField, strings[21]);
            preferences.addTextField(strings[6], scaleMaxField, strings[25]);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Apply the checkbox state for the selection checkbox in the viewer.
     *
     * @param selection The new state of the selection checkbox.
     */
    public void setSelectionCheckBox(boolean selection) {

        try {
            selectionCheckBox.setSelected(selection);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Load the panel settings from the parameter tree.
     */
    public void load(ParameterTree tree) {
        try {
            preferences.load(tree.ParameterTree_get(strings[10]));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Save the panel settings.
     */
    public void save() {
        try {
            preferences.save();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Configure widget to selecting Count for the flag trace mutation.
     */
    public void selectCount() {

        try {
            countRadioButton.setSelected(true);
            countField.setEnabled(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * This method sets the fill state of the "fill" and "outline" check boxes.
     * When the argument evaluates to <i>true</i> the box is checked.
     */
    public void setFillStates(boolean outline, boolean fill) {

        outlineCheckBox.setSelected(outline);
        fillCheckBox.setSelected(fill);
    }

    /**
     * Notifications are ignored.
     */
    @Override
    public void handleGenericObjectListener(Object sender, Object argument) {
    }

    /**
     * Apply the checkbox state for the scaling checkbox in the viewer.
     */
    public void setScaleCheckBox(boolean scale) {

        try {
            scaleCheckBox.setSelected(scale);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Apply the settings against a paintable.
     *
     * @param paintable Paintable for setting the appearance.
     */
    public void applySettings(TracePaintable paintable) {

        try {
            paintable.scaleEnabled = scaleCheckBox.isSelected();
            paintable.maxWidth = (float)
                    Tools_Widget.extractDouble(scaleMaxField, 1.2, 1.0, 20.0);
            paintable.minWidth = (float)
                    Tools_Widget.extractDouble(scaleMinField, 1.2, 0.5, 20.0);
            paintable.selectionEnabled = selectionCheckBox.isSelected();
            paintable.fillEnabled = fillCheckBox.isSelected();
            paintable.fillColor = fillColor;
            paintable.outlineEnabled = outlineCheckBox.isSelected();
            paintable.outlineColor = outlineColor;
            paintable.flagEnabled = flagCheckBox.isSelected();
            paintable.fixedMutation = fixedRadioButton.isSelected();
            paintable.mutationCount = Tools_Widget.extractInteger(countField, 5, 2, 20);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Set the colors of the widget.
     *
     * @param fillColor    The fill color of the paintable.
     * @param outlineColor The outline color of the paintable.
     */
    public void setColors(Color fillColor, Color outlineColor) {

        try {
            this.outlineColor = outlineColor;
            this.fillColor = fillColor;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Color selection;

            if (e.getSource() == outlineColorButton) {
                selection = JColorChooser.showDialog(this,
                        strings[12],
                        outlineColor);

                if (selection == null) {
                    return;
                }

                outlineColor = selection;
            }

            if (e.getSource() == fillColorButton) {
                selection = JColorChooser.showDialog(this,
                        strings[15],
                        fillColor);

                if (selection == null) {
                    return;
                }

                fillColor = selection;
            }

            // Fall through to here if the color selection went through.
            countField.setEnabled(countRadioButton.isSelected());
            broadcaster.broadcast(this, null);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    private static final String[] strings;

    static {
        // Decode the packed string table: two parts of length-prefixed chunks,
        // each character XORed with the part key and a position-dependent mask.
        String[] strs = new String[27];
        int strsIndex = 0;
        String whole = "";
        int wholeLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 87;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] encodedChars = whole.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < encodedChars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                encodedChars[index] = (char) (encodedChars[index] ^ (key ^ mask));
            }
            strs[strsIndex++] = new String(encodedChars).intern();

            if ((position += chunkLength) < wholeLength) {
                // Get the next chunk length.
                chunkLength = whole.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }

            // Switch to the second part.
            whole = "";
            wholeLength = "".length();
            chunkLength = '\u0003';
            position = -1;
            key = 35;
            secondPart = true;
        }
        strings = strs;
    }
}
