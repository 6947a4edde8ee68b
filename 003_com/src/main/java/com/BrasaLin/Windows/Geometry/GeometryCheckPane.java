/*
 * Builds a horizontal split pane whose left side holds an action button, two choice selectors and
 * three grids of check rows, each row tied to one of the source, receiver or bin AsciiLayout
 * objects from the GeometryIndexLoader. Each validation method reads one selector's index, turns
 * it into two flags, and asks specific rows whether their field must be present. A row then shows
 * its state and a colored result based on whether its layout has that field. Validation runs once
 * at construction, again on each selector change and on each button press. The rows must be built
 * before any validation, because rows are found only by their group and item names.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndexLoader;
import com.BrasaLin.Windows.ASCII.AsciiLayout;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

/**
 * Both listener roles lead to the same work: revalidate both groups.
 */
public class GeometryCheckPane extends JSplitPane implements GenericObjectListener.Listener, ActionListener {
    /**
     * Filled by the static block at the end of the class; every caption, group name and item name
     * is an index into this array, and findRow only matches when addCheckRows and the validate
     * methods use the same indices.
     */
    private static final String[] texts;

    protected GeometryIndexLoader geometry;
    protected JButton actionButton;
    protected LinearLayoutWidget leftPanel;
    protected LinearLayoutWidget rightPanel;

    protected ChoiceWidget2 firstSelector;
    protected ChoiceWidget2 secondSelector;

    /**
     * Read by CheckRow.applyResult: green-tinted for a present field, red-tinted for a missing
     * one, gray for a row that is not required.
     */
    protected Color okColor = new Color(200, 255, 200);
    protected Color failColor = new Color(255, 200, 200);
    protected Color neutralColor = Color.LIGHT_GRAY;

    /**
     * Filled as a side effect of each CheckRow constructor and searched by findRow.
     */
    protected ArrayList<CheckRow> rows = new ArrayList<CheckRow>();

    /**
     * Steps run in this order because buildLayout creates the selectors and rows that the two
     * validate calls read; any exception is passed to ExceptionMonitor, leaving a partly built
     * pane.
     */
    public GeometryCheckPane(GeometryIndexLoader geometry_) 
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try 
        {
            geometry = geometry_;

            leftPanel = LinearLayoutWidget.vert(3, null);
            rightPanel = LinearLayoutWidget.vert(3, null);

            buildLayout();

            setLeftComponent(leftPanel);
            setRightComponent(rightPanel);

            validateFirstGroup();
            validateSecondGroup();
        } 
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns a vertical layout with only a stretch in it, or null if creating it throws.
     */
    protected JComponent createSpacer(LinearLayoutWidget layout) 
    {
        try 
        {
            LinearLayoutWidget spacer = LinearLayoutWidget.vert(0, null);
            spacer.addStretch(10);
            return spacer;
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }

        return null;
    }

    /**
     * Linear search over rows that matches both names ignoring case and returns the first match,
     * or null when no row has that pair.
     */
    protected CheckRow findRow(String group, String item) 
    {

        try 
        {
            for (CheckRow row : rows) 
            {
                if (row.groupName.equalsIgnoreCase(group) && row.itemName.equalsIgnoreCase(item)) return row;
            }
        }
        catch (Exception e) 
        {
                ExceptionMonitor.add(e);
        }

        return null;
    }

    protected void addFirstSelector() 
    {
        try 
        {
            firstSelector = new ChoiceWidget2(
            LinearLayoutWidget.Direction.Vertical,
            texts[11],
            texts[47],
            texts[36],
            texts[10]
            );

            // Registering here makes each selection change call handleGenericObjectListener, which
            // revalidates both groups.
            firstSelector.getSelectionListener().addListener(this);
            leftPanel.addComponent(firstSelector, 0);
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }

    }

    protected void addSecondSelector() 
    {
        try 
        {
            secondSelector = new ChoiceWidget2(
            LinearLayoutWidget.Direction.Vertical,
            texts[39],
            texts[19],
            texts[5],
            texts[10]
            );

            secondSelector.getSelectionListener().addListener(this);
            leftPanel.addComponent(secondSelector, 0);
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Fetches the three layouts by key, then adds three titled grids, each with a header row at
     * index 0 and check rows below it.
     */
    protected void addCheckRows() 
    {
        try 
        {
            AsciiLayout binLayout = geometry.getAsciiFile(GeometryIndexLoader.binFileKey);
            AsciiLayout sourceLayout = geometry.getAsciiFile(GeometryIndexLoader.sourceFileKey);
            AsciiLayout receiverLayout = geometry.getAsciiFile(GeometryIndexLoader.receiverFileKey);

            GridLayoutWidget grid = leftPanel.createGridLayoutWidget(0, texts[14], 0);

            int gridrow = 0;
            // gridrow++ gives the header grid row 0, so the first check row lands on row 1, the
            // next on 2, and so on.
            grid.addSimple(gridrow++, new JLabel(" "), new JLabel(texts[1], JLabel.CENTER), new JLabel(texts[43], JLabel.CENTER));
            CheckRow row;
            // The constructor registers the row in rows and places its labels in the grid, so the
            // local variable is only a holder.
            row = new CheckRow(sourceLayout, texts[8], texts[28], grid, gridrow++, rows);
            row = new CheckRow(sourceLayout, texts[8], texts[10], grid, gridrow++, rows);
            row = new CheckRow(sourceLayout, texts[8], texts[41], grid, gridrow++, rows);

            grid = leftPanel.createGridLayoutWidget(0, texts[44], 0);
            gridrow = 0;
            grid.addSimple(gridrow++, new JLabel(" "), new JLabel(texts[15], JLabel.CENTER), new JLabel(texts[30], JLabel.CENTER));
            row = new CheckRow(receiverLayout, texts[29], texts[28], grid, gridrow++, rows);
            row = new CheckRow(receiverLayout, texts[29], texts[10], grid, gridrow++, rows);
            row = new CheckRow(receiverLayout, texts[29], texts[41], grid, gridrow++, rows);

            grid = leftPanel.createGridLayoutWidget(0, texts[32], 0);
            gridrow = 0;
            grid.addSimple(gridrow++, new JLabel(" "), new JLabel(texts[15], JLabel.CENTER), new JLabel(texts[30], JLabel.CENTER));
            // The bin grid holds eleven rows; validateFirstGroup checks four of them and
            // validateSecondGroup checks the other seven.
            row = new CheckRow(binLayout, texts[21], texts[22], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[2], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[4], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[6], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[31], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[16], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[45], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[37], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[35], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[38], grid, gridrow++, rows);
            row = new CheckRow(binLayout, texts[21], texts[20], grid, gridrow++, rows);
        } 
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Checks the receiver rows and seven bin rows against secondSelector and returns true only if
     * every row that is required has its field. An exception, including one from a name pair with
     * no row, is logged and gives false.
     */
    protected boolean validateSecondGroup() 
    {
        int notrequired = 0;
        try 
        {
            boolean flatZ = false;
            try 
            {
                // Index 0 sets flatZ and require3D; index 1 sets only require3D; any other index
                // sets neither, so those rows turn neutral.
                flatZ = secondSelector.getSelectedIndex() == 0;
            }
            catch (Exception e) 
            {
                throw e;
            }

            boolean require3D = false;
            try 
            {
                require3D = secondSelector.getSelectedIndex() == 0 || secondSelector.getSelectedIndex() == 1;
            }
            catch (Exception e) 
            {
                throw e;
            }

            // applyResult returns false only when a required field is missing or the update
            // throws, so notrequired counts missing fields, not rows that are not required.
            if (!findRow(texts[29], texts[10]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[29], texts[28]).applyResult(require3D)) {
                notrequired++;
            }

            if (!findRow(texts[29], texts[41]).applyResult(flatZ)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[31]).applyResult(require3D)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[37]).applyResult(flatZ)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[16]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[45]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[35]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[38]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[20]).applyResult(true)) {
                notrequired++;
            }
        } 
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
            return false;
        }

        // For example, with index 2 and every field present, the three flag-driven rows go
        // neutral, the other seven pass, and the count stays 0.
        return notrequired == 0;
    }

    /**
     * Same scheme as validateSecondGroup, but driven by firstSelector, covering the source rows
     * and the other four bin rows.
     */
    protected boolean validateFirstGroup() {
        int notrequired = 0;
        try 
        {
            boolean flatZ = false;
            try 
            {
                flatZ = firstSelector.getSelectedIndex() == 0;
            }
            catch (Exception e) 
            {
                throw e;
            }

            boolean require3D = false;
            try 
            {
                require3D = firstSelector.getSelectedIndex() == 0 || firstSelector.getSelectedIndex() == 1;
            }
            catch (Exception e) 
            {
                throw e;
            }

            if (!findRow(texts[8], texts[10]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[8], texts[28]).applyResult(require3D)) {
                notrequired++;
            }

            if (!findRow(texts[8], texts[41]).applyResult(flatZ)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[4]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[22]).applyResult(true)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[2]).applyResult(require3D)) {
                notrequired++;
            }

            if (!findRow(texts[21], texts[6]).applyResult(flatZ)) {
                notrequired++;
            }
        } 
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
            return false;
        }

        return notrequired == 0;
    }

    /**
     * The button, selectors and grids are added in this order, before the closing stretch; the
     * selectors must exist before the validate methods read them.
     */
    protected void buildLayout() 
    {
        try 
        {
            // Passing this as the listener routes clicks to actionPerformed.
            actionButton = leftPanel.createButton(texts[40], this, 0);
            addFirstSelector();
            addSecondSelector();
            addCheckRows();
            leftPanel.addStretch(11);
       }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Returns a new empty vertical split, or null if creating it throws.
     */
    protected JComponent createSplitPane() 
    {
        try 
        {
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            return split;
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }

        return null;
    }

    /**
     * Called for selector changes; both groups are rechecked because the bin grid holds rows from
     * both.
     */
    @Override
    public void handleGenericObjectListener(Object source, Object data) 
    {
        try 
        {
            validateFirstGroup();
            validateSecondGroup();
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * Button handler; reruns both validations so the labels reflect the current state of the
     * layouts.
     */
    @Override
    public void actionPerformed(ActionEvent arg0) 
    {
        try 
        {
            validateFirstGroup();
            validateSecondGroup();
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }

    }

    /**
     * One labelled grid line for a field check. As an inner class, it uses the outer pane's
     * colors.
     */
    protected class CheckRow 
    {
        public AsciiLayout checker;

        public JLabel statusLabel;
        public JLabel resultLabel;
        public String groupName;
        public String itemName;

        /**
         * Status and result words, filled by this class's own static block.
         */
        private static final String[] stateTexts;

        public CheckRow(
            AsciiLayout checker_,
            String groupName_,
            String itemName_,
            GridLayoutWidget grid,
            int row,
            ArrayList<CheckRow> rows) 
        {
            checker = checker_;

            groupName = groupName_;
            itemName = itemName_;

            statusLabel = new JLabel("", JLabel.CENTER);
            resultLabel = new JLabel("", JLabel.CENTER);
            // A JLabel is not opaque by default, and without opacity the background colors set by
            // applyResult would not show.
            resultLabel.setOpaque(true);

            JLabel label = new JLabel(itemName, JLabel.RIGHT);
            grid.addSimple(row, label, statusLabel, resultLabel);
            // Self-registration is how findRow later finds this row.
            rows.add(this);
        }

        /**
         * When required, marks the row as required and colors the result by whether the layout has
         * a field named itemName; when not, marks it as not required, clears the result and uses
         * the neutral color. It returns false only for a missing required field or an exception.
         */
        public boolean applyResult(boolean required) 
        {
            try 
            {
                if (required) 
                {
                    statusLabel.setText(stateTexts[3]);
                    // The check goes to the layout, using the displayed item name as the field
                    // name.
                    if (checker.hasField(itemName)) 
                    {
                        resultLabel.setText(stateTexts[2]);
                        resultLabel.setBackground(okColor);
                    } 
                    else 
                    {
                        resultLabel.setText(stateTexts[0]);
                        resultLabel.setBackground(failColor);
                        return false;
                    }
                } 
                else 
                {
                    statusLabel.setText(stateTexts[1]);
                    resultLabel.setText("");
                    resultLabel.setBackground(neutralColor);
                }
            } 
            catch (Exception e) 
            {
                ExceptionMonitor.add(e);
                return false;
            }

            return true;
        }

        // decodes the packed label texts: two packed strings, each a sequence of length-prefixed chunks
        static 
        {
            // Each chunk is XORed with the seed combined with one of seven constants picked by
            // position mod 7, then stored in order; decoded has room for four texts in all.
            String[] decoded = new String[4];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = 9;
            // pos starts at -1 so the first increment lands on 0 and the first chunk uses the
            // given starting length with no prefix character read.
            int pos = -1;
            int seed = 125;
            boolean secondPart = false;

            while (true) 
            {
                pos++;
                // Worked case: with length 9, the chunk is characters 0 to 8; pos then moves to 9,
                // the character there becomes the next length L, and the next chunk starts at 10.
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();

                for (int n = 0; n < chars.length; n++) 
                {
                    chars[n] ^= (char) (seed ^ (n % 7 == 0 ? 110 : n % 7 == 1 ? 126 : n % 7 == 2 ? 34 : n % 7 == 3 ? 51 : n % 7 == 4 ? 72 : n % 7 == 5 ? 117 : 99));
                }

                decoded[count++] = new String(chars).intern();

                // After a chunk, pos points at the next length character, or past the end when
                // this string is used up.
                pos += chunkLength;
                if (pos < packedLength) {
                    chunkLength = packed.charAt(pos);
                    continue;
                }

                if (secondPart) {
                    break;
                }

                // Switches to the second packed string with its own starting length and seed; the
                // loop ends after that string is used up.
                packed = "";
                packedLength = packed.length();
                chunkLength = 2;
                pos = -1;
                seed = 43;
                secondPart = true;
            }

            stateTexts = decoded;
        }
    }

    // decodes the packed texts: two packed strings, each a sequence of length-prefixed chunks
    static 
    {
        // Same chunk-and-XOR scheme as the CheckRow block, with its own lengths, seeds and seven
        // constants; the two strings together fill up to 48 entries.
        String[] decoded = new String[48];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = 21;
        int pos = -1;
        int seed = 72;
        boolean secondPart = false;

        while (true) 
        {
            // Skips the length character just read, or moves from -1 to 0 at the start of a
            // string.
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();

            for (int n = 0; n < chars.length; n++) 
            {
                chars[n] ^= (char) (seed ^ (n % 7 == 0 ? 9 : n % 7 == 1 ? 8 : n % 7 == 2 ? 77 : n % 7 == 3 ? 85 : n % 7 == 4 ? 48 : n % 7 == 5 ? 123 : 103));
            }

            // count gives each chunk its index, and the rest of the class relies on those indices.
            decoded[count++] = new String(chars).intern();

            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }

            if (secondPart) {
                break;
            }

            // Resets pos, length and seed so the second string is read from its own start.
            packed = "";
            packedLength = packed.length();
            chunkLength = 11;
            pos = -1;
            seed = 110;
            secondPart = true;
        }

        // Assigned once here, after both strings are read, so texts is ready before any
        // constructor runs.
        texts = decoded;
    }
}
