/*
 * Builds a modal dialog that collects a project name, length, width and height values and a mode
 * choice, then creates and saves a GeometryRangeIndex from them. The constructor lays out the
 * widgets and fills in default field text, and input callbacks all route to updateStatus, which
 * enables the OK button only when every input validates. showDialog blocks until a button handler
 * disposes the dialog, after which callers read confirmed and projectName. All displayed text
 * comes from a string table filled once by the static initializer, and exceptions are logged to
 * ExceptionMonitor instead of being propagated.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryRangeIndex;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.AppSession;
import com.BrasaLin.Windows.Shared.LabeledNumberField;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class NewProjectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
    protected AppSession nameInput = new AppSession(3, AppSession.DebugFlags.Geometry);
    protected JButton okButton;
    protected JButton cancelButton;
    protected LabeledNumberField lengthField;
    protected LabeledNumberField widthField;
    protected LabeledNumberField heightField;
    /**
     * Alignment 0 is SwingConstants.CENTER; reading strings here is fine because the static
     * initializer runs before any instance field initializer.
     */
    protected JLabel statusLabel = new JLabel(strings[21], 0);
    protected RadioButtonGroupWidget modeSelector;
    /**
     * Set true only by the OK handler; Cancel sets it false, and closing the window leaves it
     * unchanged.
     */
    public boolean confirmed = false;
    /**
     * Assigned only inside saveProject, so it stays null unless OK was pressed.
     */
    public String projectName;
    private static final String[] strings;

    // Decodes the string table
    static {
        // Has 22 slots, so every strings[...] index used in this class must be 0 to 21.
        String[] decoded = new String[22];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // Each chunk's length is a character value: this one comes from the initializer, later
        // ones from the data itself.
        char chunkLength = '\u0016';
        int position = -1;
        // Each pass over the outer loop decodes one chunk and stores it at the next free index;
        // the first data set is decoded with key 41 and the second with key 51.
        outer: while (true) {
            int key = 41;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int chunkKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = value;
                                // The character right after a chunk gives the next chunk's length;
                                // once the position passes the end, the second data set is
                                // complete and the table is published.
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                // After the first data set runs out, the state is reset for the
                                // second set, with a new first chunk length and position -1
                                // because it is incremented before use.
                                data = "";
                                dataLength = ""
                                        .length();
                                chunkLength = '\u001e';
                                position = -1;
                                break;
                        }
                        key = 51;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    // The mask repeats every 7 characters, so characters at positions 0 and 7 use
                    // the same mask.
                    switch (index % 7) {
                        case 0:
                            mask = 69;
                            break;
                        case 1:
                            mask = 39;
                            break;
                        case 2:
                            mask = 56;
                            break;
                        case 3:
                            mask = 77;
                            break;
                        case 4:
                            mask = 35;
                            break;
                        case 5:
                            mask = 81;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    // Each character is XORed with the pass key combined with the positional mask;
                    // applying the same XOR twice gives back the input.
                    chars[index] = (char) (current ^ (chunkKey ^ mask));
                    index++;
                }
            }
        }
    }

    public NewProjectDialog(Frame owner) {
        // The true argument makes the dialog modal, which makes setVisible(true) in showDialog
        // block until it is hidden or disposed.
        super(owner, strings[18], true);
        try {
            LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
            layout.addComponent(this.nameInput, 0);
            this.nameInput.debugFlags = AppSession.DebugFlags.Geometry;
            // Registering this dialog means any change to the name input calls
            // handleGenericObjectListener, which rechecks validity.
            this.nameInput.getListeners().addListener(this);
            GridLayoutWidget grid = layout.createGridLayoutWidget(3, strings[15], 0);
            this.lengthField = new LabeledNumberField(grid, 0, strings[1], this);
            this.widthField = new LabeledNumberField(grid, 1, strings[14], this);
            this.heightField = new LabeledNumberField(grid, 2, strings[6], this);
            this.modeSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal, strings[2], strings[11], strings[13]);
            layout.addComponent(this.modeSelector, 0);
            LinearLayoutWidget buttonRow = layout.createHorizontal(0, null, 0);
            this.okButton = buttonRow.createButton(strings[19], this, 0);
            this.cancelButton = buttonRow.createButton(strings[9], this, 0);
            buttonRow.addComponent(this.statusLabel, 10);
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(layout, strings[10]);
            // Value 1 is HIDE_ON_CLOSE: the close box hides the dialog without running either
            // button handler.
            this.setDefaultCloseOperation(1);
            this.pack();
            // The dialog is widened by 200 pixels after pack, and its packed height is kept.
            this.setSize(this.getSize().width + 200, this.getSize().height);
            this.setLocationRelativeTo(null);
            this.lengthField.textField.setText(strings[7]);
            this.widthField.textField.setText(strings[16]);
            this.heightField.textField.setText(strings[17]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void updateStatus() {
        try {
            // The dialog starts in the failure state, so any early return leaves OK disabled and
            // the message red.
            this.statusLabel.setForeground(Color.red);
            this.okButton.setEnabled(false);
            // Checks run in a fixed order (name, length, width, height), and only the first
            // failing input's message is shown.
            if (!this.nameInput.hasValidName()) {
                this.statusLabel.setText(strings[0]);
                return;
            }
            if (!this.lengthField.hasValidValue()) {
                this.statusLabel.setText(strings[5]);
                return;
            }
            if (!this.widthField.hasValidValue()) {
                this.statusLabel.setText(strings[12]);
                return;
            }
            if (!this.heightField.hasValidValue()) {
                this.statusLabel.setText(strings[20]);
                return;
            }
            // Reached only when all four checks pass.
            this.statusLabel.setText(strings[8]);
            this.statusLabel.setForeground(Color.blue);
            this.okButton.setEnabled(true);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void showDialog() {
        try {
            // Running the check before showing makes the OK button's state match the default field
            // values.
            this.updateStatus();
            this.setVisible(true);
            this.requestFocus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object source, Object value) {
        try {
            this.updateStatus();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void onItemChanged(ItemEvent e) {
        try {
            this.updateStatus();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    protected void saveProject() {
        // Fetched outside the try, so an exception here escapes saveProject instead of being
        // logged.
        RefractionContext[] shared = GeometryEditWidget.getSharedArgs();
        try {
            this.projectName = this.nameInput.getProjectName();
            GeometryRangeIndex geometry = new GeometryRangeIndex(this.projectName);
            applyRanges: {
                try {
                    // Both settings entries are written before the dimension values and ranges are
                    // applied.
                    geometry.getSettings().string_put(strings[4], Pecos.F);
                    geometry.getSettings().string_put(strings[3], new Date().toString());
                    geometry.setValue(GeometryRangeIndex.LENGTH, this.lengthField.textField.getText());
                    geometry.setValue(GeometryRangeIndex.WIDTH, this.widthField.textField.getText());
                    geometry.setValue(GeometryRangeIndex.HEIGHT, this.heightField.textField.getText());
                    // Mode index 0 applies the centered and low-anchored ranges. The break below
                    // then skips the origin and high-anchor calls only when shared is non-null,
                    // while every other mode goes straight to those calls.
                    if (this.modeSelector.getSelectedIndex() == 0) {
                        geometry.getRange(GeometryRangeIndex.LENGTH).centerRange();
                        geometry.getRange(GeometryRangeIndex.WIDTH).centerRange();
                        geometry.getRange(GeometryRangeIndex.HEIGHT).anchorRangeLow();
                        if (shared != null) break applyRanges;
                    }
                    geometry.getRange(GeometryRangeIndex.LENGTH).startRangeAtOrigin();
                    geometry.getRange(GeometryRangeIndex.WIDTH).startRangeAtOrigin();
                    geometry.getRange(GeometryRangeIndex.HEIGHT).anchorRangeHigh();
                }
                catch (Exception e) {
                    // Rethrows the same exception to the outer catch, so save and build are
                    // skipped and the error is only logged.
                    throw passThrough(e);
                }
            }
            geometry.save();
            geometry.build();
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Status is recomputed first, so a click on OK is acted on with current validation
            // state.
            this.updateStatus();
            if (e.getSource() == this.okButton) {
                this.saveProject();
                // Set after saveProject returns even when saving logged an exception internally,
                // because saveProject does not report failure.
                this.confirmed = true;
                this.dispose();
                return;
            }
            // Actions from sources other than the two buttons only refresh the status.
            if (e.getSource() != this.cancelButton) return;
            this.confirmed = false;
            this.dispose();
            return;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows the original exception
     * object.
     */
    private static Exception passThrough(Exception a) {
        return a;
    }
}
