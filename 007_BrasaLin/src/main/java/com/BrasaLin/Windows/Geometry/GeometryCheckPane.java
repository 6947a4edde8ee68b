/*
 * Builds a two-sided split pane whose left side holds an action button, two radio selectors and
 * three grids of check rows, each row tied to one setup field of the supplied geometry. Every
 * check row reports whether its item name is present in its field, colouring its status cell
 * green, red or grey. A selector's chosen index decides which rows apply: the first index makes
 * every row apply, the second drops the rows gated on it, and any later index leaves only the rows
 * passed true. Selector changes and button clicks both rerun the two validation passes, which look
 * rows up by group and item name.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.AsciiField;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * The pane listens to its own selectors through the generic listener and to its button as an
 * action listener, so both input paths end in the same pair of validation calls.
 */
public class GeometryCheckPane extends JSplitPane implements GenericObjectListener.Listener, ActionListener {

    // instance attributes

    protected GeometryIndex geometry;
    /**
     * Button created in createControls; clicking it only re-validates, it changes no settings.
     */
    protected JButton button;
    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;
    /**
     * Each selector drives a separate set of rows; their selected index is read on every
     * validation pass.
     */
    protected RadioButtonWidget firstSelector, secondSelector;
    /**
     * Pale green background for an applicable row whose item exists in its setup field.
     */
    protected java.awt.Color okColor = new java.awt.Color(200, 255, 200);
    /**
     * Pale red background for an applicable row whose item is absent.
     */
    protected java.awt.Color failColor = new java.awt.Color(255, 200, 200);
    /**
     * Background for rows that do not apply under the current selection.
     */
    protected java.awt.Color neutralColor = java.awt.Color.LIGHT_GRAY;
    /**
     * Every CheckRow adds itself here from its constructor, and findRow searches this list in
     * insertion order.
     */
    protected ArrayList<CheckRow> rows = new ArrayList<CheckRow>();

    // encoded texts, decoded once when the class loads
    private static final String[] TEXTS;

    static {
        // Fixed capacity for all decoded texts; the second call continues from the slot count
        // returned by the first, so the two batches fill one array back to back.
        String[] texts = new String[48];
        int count = decodeTexts(texts, 0, "", 16, 76);
        decodeTexts(texts, count, "", 8, 85);
        TEXTS = texts;
    }

    // constructors

    public GeometryCheckPane(GeometryIndex argGeometry) {
        // Both panels must exist before createControls, and the controls and rows must exist
        // before the two validation calls, because the validators dereference the selectors and
        // look up rows.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            geometry = argGeometry;
            leftPanel = LinearLayoutWidget.vert(3, null);
            rightPanel = LinearLayoutWidget.vert(3, null);
            createControls();
            setLeftComponent(leftPanel);
            setRightComponent(rightPanel);
            // Running the validators here paints the initial status of every row before any user
            // input.
            validateFirstSelector();
            validateSecondSelector();
        } catch (Exception e) {
            // Any construction failure is reported to the monitor instead of propagating, so the
            // pane may be returned partly built.
            ExceptionMonitor.add(e);
        }
    }

    // protected methods
    
    protected JComponent createSpacer(LinearLayoutWidget panel) {
        // Builds a vertical layout holding only a stretch, so it fills leftover space when added
        // to a panel; returns null if construction fails.
        try {
            LinearLayoutWidget spacer = LinearLayoutWidget.vert(0, null);
            spacer.addStretch(10);
            return spacer;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    /**
     * Matching is case-insensitive on both names and returns the first match, so duplicate name
     * pairs would hide all rows after the first; null means no row matched.
     */
    protected CheckRow findRow(String argGroupName, String argItemName) {
        RefractionProject[] context = GeometryEditor.getContext();
        try {
            for (CheckRow item : rows) {
                try {
                    if (item.groupName.equalsIgnoreCase(argGroupName)) {
                        if (item.itemName.equalsIgnoreCase(argItemName)) {
                            return item;
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
                if (context == null)
                    break;
            }
            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }
    
    /**
     * The four texts become the selector's options; only index 0 and index 1 have meaning in
     * validateFirstSelector, any other index makes the gated rows not applicable.
     */
    protected void createFirstSelector() {
        try {
            firstSelector = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical, TEXTS[2], TEXTS[15], TEXTS[37], TEXTS[23]);
            // Registering the pane means every selection change calls handleGenericObjectListener
            // and re-validates.
            firstSelector.getListeners().addListener(this);
            leftPanel.addComponent(firstSelector, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Same layout as the first selector but with its own option texts; it gates the rows checked
     * in validateSecondSelector.
     */
    protected void createSecondSelector() {
        try {
            secondSelector = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical, TEXTS[35], TEXTS[39], TEXTS[20], TEXTS[23]);
            secondSelector.getListeners().addListener(this);
            leftPanel.addComponent(secondSelector, 0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Creates three titled grids on the left panel, each starting with a header line at row 0 so
     * check rows begin at row 1, and each bound to one setup field.
     */
    protected void createRowGrids() {
        try {
            // Each field is fetched once and shared by every row of its grid, so all rows in a
            // grid test membership in the same field.
            AsciiField passedMaskSetup = geometry.getSetupField(GeometryIndex.PASSED_MASK);
            AsciiField geometryAirLineSetup = geometry.getSetupField(GeometryIndex.GEOMETRY_AIR_LINE);
            AsciiField mppxLineSetup = geometry.getSetupField(GeometryIndex.MPPX_LINE);
            GridLayoutWidget grid;
            int col = 0;
            int row;

            grid = leftPanel.createGridLayoutWidget(0, TEXTS[28], col);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), new JLabel(TEXTS[13], SwingConstants.CENTER), new JLabel(TEXTS[22], SwingConstants.CENTER));
            // The constructor both places the row in the grid and registers it in rows, which is
            // why the returned reference is not needed afterwards.
            CheckRow checkRow = new CheckRow(geometryAirLineSetup, TEXTS[14], TEXTS[21], grid, row++, rows);
            checkRow = new CheckRow(geometryAirLineSetup, TEXTS[14], TEXTS[23], grid, row++, rows);
            checkRow = new CheckRow(geometryAirLineSetup, TEXTS[14], TEXTS[26], grid, row++, rows);

            grid = leftPanel.createGridLayoutWidget(0, TEXTS[11], col);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), new JLabel(TEXTS[16], SwingConstants.CENTER), new JLabel(TEXTS[8], SwingConstants.CENTER));
            // In this grid the first row uses a different group text from the next two, and the
            // validators must pass exactly these pairs for findRow to find them.
            checkRow = new CheckRow(mppxLineSetup, TEXTS[6], TEXTS[21], grid, row++, rows);
            checkRow = new CheckRow(mppxLineSetup, TEXTS[3], TEXTS[23], grid, row++, rows);
            checkRow = new CheckRow(mppxLineSetup, TEXTS[3], TEXTS[26], grid, row++, rows);

            grid = leftPanel.createGridLayoutWidget(0, TEXTS[30], col);
            row = 0;
            grid.addSimple(row++, new JLabel(" "), new JLabel(TEXTS[16], SwingConstants.CENTER), new JLabel(TEXTS[8], SwingConstants.CENTER));
            // All rows of this grid share one group text and differ only by item name, so each
            // item name must be unique within the group for findRow to tell them apart.
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[27], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[44], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[19], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[29], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[24], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[42], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[1], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[12], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[33], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[31], grid, row++, rows);
            checkRow = new CheckRow(passedMaskSetup, TEXTS[10], TEXTS[18], grid, row++, rows);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }
    
    /**
     * Counts applicable rows whose item is missing and returns true only when none are. Example:
     * selected index 1 gives isMppx false and isPixelCoordinates true, so the rows gated on isMppx
     * turn grey and count as passing, while the rest are checked.
     */
    protected boolean validateSecondSelector() {
        int count = 0;
        try {
            // Index 0 sets both flags, index 1 sets only isPixelCoordinates, and any other index
            // clears both, leaving only the rows passed true.
            boolean isMppx = secondSelector.getSelectedIndex() == 0;
            boolean isPixelCoordinates = (secondSelector.getSelectedIndex() == 0 ||
                    secondSelector.getSelectedIndex() == 1);
            // If findRow returns null the dereference throws, the catch below returns false, and
            // rows after that point keep their previous status.
            if (!findRow(TEXTS[3], TEXTS[23]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[6], TEXTS[21]).updateStatus(isPixelCoordinates))
                ++count;
            if (!findRow(TEXTS[3], TEXTS[26]).updateStatus(isMppx))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[24]).updateStatus(isPixelCoordinates))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[12]).updateStatus(isMppx))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[42]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[1]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[33]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[31]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[18]).updateStatus(true))
                ++count;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return count == 0;
    }
    
    /**
     * Mirrors validateSecondSelector for the first selector's rows; a row checked by both passes
     * would end with the status set by the later pass.
     */
    protected boolean validateFirstSelector() {
        int count = 0;
        try {
            // Same index mapping as the second selector: 0 enables all gated rows, 1 only the
            // pixel-coordinate ones, others none.
            boolean isMppx = firstSelector.getSelectedIndex() == 0;
            boolean isPixelCoordinates = (firstSelector.getSelectedIndex() == 0 ||
                    firstSelector.getSelectedIndex() == 1);
            if (!findRow(TEXTS[14], TEXTS[23]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[14], TEXTS[21]).updateStatus(isPixelCoordinates))
                ++count;
            if (!findRow(TEXTS[14], TEXTS[26]).updateStatus(isMppx))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[19]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[27]).updateStatus(true))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[44]).updateStatus(isPixelCoordinates))
                ++count;
            if (!findRow(TEXTS[10], TEXTS[29]).updateStatus(isMppx))
                ++count;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return count == 0;
    }

    /**
     * Order sets the build sequence: button, first selector, second selector, then the grids that
     * the selectors validate, followed by a stretch to absorb spare height.
     */
    protected void createControls() {
        try {
            button = leftPanel.createButton(TEXTS[5], this, 0);
            createFirstSelector();
            createSecondSelector();
            createRowGrids();
            leftPanel.addStretch(11);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns a new empty vertical split pane, or null if construction fails.
     */
    protected JComponent createSplitPane() {
        try {
            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            return splitPane;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    // public methods

    // Listener implementation

    @Override
    public void handleGenericObjectListener(Object sender, Object parameters) {
        // Called for selection changes on either selector; both passes are rerun because the pane
        // does not track which selector fired.
        try {
            validateFirstSelector();
            validateSecondSelector();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A button click performs the same full re-validation as a selection change.
        try {
            validateFirstSelector();
            validateSecondSelector();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    // each segment is prefixed by its length; returns the next free slot in target
    private static int decodeTexts(String[] target, int count, String data, int length, int seed) {
        // The first segment's length comes from the argument; each later length is the character
        // value just before its segment, read after pos has advanced past the previous segment.
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven characters, so index 8 uses the same mask as index
                // 1; the value combined with each character is seed XOR mask.
                switch (index % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 74;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // Each decoded string is interned, and count advances once per segment so the returned
            // value is the next free slot.
            target[count++] = new String(chars).intern();
            pos += length;
            // Decoding stops only when pos reaches or passes the end of data, so the length
            // characters must exactly tile the string.
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    // protected classes

    protected class CheckRow {

        public AsciiField setting;
        public JLabel valueLabel;
        public JLabel statusLabel;
        /**
         * Matched case-insensitively with itemName by findRow; the same itemName is also the key
         * tested with hasEntry.
         */
        public String groupName;
        public String itemName;

        // encoded texts, decoded once when the class loads
        private static final String[] LABEL_TEXTS;

        static {
            // Four label texts: index 0 fills the value cell for applicable rows, 1 for rows that
            // do not apply, 2 the status for a present item and 3 for a missing one.
            String[] texts = new String[4];
            int count = decodeLabelTexts(texts, 0, "", 3, 41);
            decodeLabelTexts(texts, count, "", 2, 34);
            LABEL_TEXTS = texts;
        }

        public CheckRow(AsciiField setupFile, String argGroupName, String argItemName, GridLayoutWidget grid, int row, ArrayList<CheckRow> rows) {
            RefractionProject[] context = GeometryEditor.getContext();
            setting = setupFile;
            groupName = argGroupName;
            itemName = argItemName;
            valueLabel = new JLabel("", SwingConstants.CENTER);
            statusLabel = new JLabel("", SwingConstants.CENTER);
            // Status labels are opaque so their background colour becomes visible; a default
            // JLabel paints no background.
            statusLabel.setOpaque(true);
            JLabel nameLabel = new JLabel(itemName, JLabel.RIGHT);
            grid.addSimple(row, nameLabel, valueLabel, statusLabel);
            rows.add(this);
            if (context == null) {
                RefractionProject.setArguments(new String[4]);
            }
        }

        /**
         * Returns false only for an applicable row whose item is missing or when an exception
         * occurs, so the validators count exactly those cases as failures.
         */
        public boolean updateStatus(boolean applicable) {
            try {
                if (applicable) {
                    valueLabel.setText(LABEL_TEXTS[0]);
                    // Presence of the item name in the shared setup field alone decides pass or
                    // fail; the field's value is not inspected.
                    if (setting.hasEntry(itemName)) {
                        statusLabel.setText(LABEL_TEXTS[2]);
                        statusLabel.setBackground(okColor);
                        return true;
                    } else {
                        statusLabel.setText(LABEL_TEXTS[3]);
                        statusLabel.setBackground(failColor);
                        return false;
                    }
                } else {
                    // A row that does not apply shows the grey background with an empty status and
                    // reports true, so it never adds to a failure count.
                    valueLabel.setText(LABEL_TEXTS[1]);
                    statusLabel.setText("");
                    statusLabel.setBackground(neutralColor);
                    return true;
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                return false;
            }
        }

        // each segment is prefixed by its length; returns the next free slot in target
        private static int decodeLabelTexts(String[] target, int count, String data, int length, int seed) {
            // Same length-prefixed format as decodeTexts but with its own seven-step mask cycle,
            // so texts encoded for one decoder cannot be read by the other.
            int pos = 0;
            while (true) {
                char[] chars = data.substring(pos, pos + length).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 111;
                            break;
                        case 1:
                            mask = 77;
                            break;
                        case 2:
                            mask = 63;
                            break;
                        case 3:
                            mask = 71;
                            break;
                        case 4:
                            mask = 108;
                            break;
                        case 5:
                            mask = 117;
                            break;
                        default:
                            mask = 88;
                            break;
                    }
                    // Each character is combined with seed XOR the mask chosen by index modulo 7,
                    // the same scheme as the outer decoder.
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                target[count++] = new String(chars).intern();
                pos += length;
                if (pos >= data.length()) {
                    return count;
                }
                length = data.charAt(pos);
                pos++;
            }
        }

    }

}
