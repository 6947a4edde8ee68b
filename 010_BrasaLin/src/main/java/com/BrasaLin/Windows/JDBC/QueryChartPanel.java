/*
 * Builds a split-pane window with query controls on the left and a stack of up to five graphs on
 * the right, each plotted from database query results. The constructor creates the graph panel,
 * builds the controls, then fills the group lists from the shared JDBC session. The load button
 * refreshes those lists, and the draw button queries and plots every visible row. The page combo
 * sets how many graph rows are shown and drawn, and each row's red and blue checkboxes choose
 * which of two query series it plots. Errors are passed to ExceptionMonitor instead of being
 * thrown to the caller.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.MultiGraphPanel;
import com.BrasaLin.Windows.Java2D.Paintables.HighlightStyle;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.StyleSelector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Acts as its own listener for the buttons, the page combo and the row widgets, and as an
 * ApplicationFrame whose name, description and group are entries of the string table.
 */
public class QueryChartPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, ApplicationFrame {
    /**
     * Holds one ChartRow per graph slot, in the same order as the MultiGraphPanel graphs, so
     * drawRow uses one index for both.
     */
    protected ArrayList<ChartRow> rows = new ArrayList<ChartRow>();
    protected StyleSelector blueStyle = new StyleSelector();
    protected StyleSelector redStyle = new StyleSelector();
    protected JTextField sizeField = new JTextField("");
    protected JComboBox<String> pageCombo = new JComboBox<String>();
    protected ComboStringListWrapper nameCombo = new ComboStringListWrapper();
    protected JButton loadButton;
    protected JButton drawButton;
    /**
     * Sets the number of ChartRows, of page choices (1 to maxRows) and of graph slots. Field
     * initializers run before the constructor body, so the value is already set when
     * MultiGraphPanel is created.
     */
    protected int maxRows = 5;
    protected MultiGraphPanel chartPanel;
    /**
     * Label and query text indexed by position throughout the class, filled by the static
     * initializer near the end.
     */
    private static final String[] strings;
    /// Creates the left panel for the control of the visual output.
    protected JComponent createControls() {
        try {
            LinearLayoutWidget vertPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            loadButton = vertPanel.createButton(strings[12], this, 0);
            drawButton = vertPanel.createButton(strings[18], this, 0);
            // Basic processing parameters
            GridLayoutWidget basicPanel = vertPanel.createGridLayoutWidget(0, strings[17], 0);
            int row = 0;
            basicPanel.addSimple(row++, new JLabel(strings[19]), pageCombo);
            basicPanel.addSimple(row++, new JLabel(strings[8]), nameCombo);
            basicPanel.addSimple(row++, new JLabel(strings[1]), sizeField);
            basicPanel.addSimple(row++, new JLabel(strings[0]), blueStyle);
            basicPanel.addSimple(row++, new JLabel(strings[20]), redStyle);
            nameCombo.setPreferredSelected(strings[6]);
            nameCombo.listener().addListener(this);
            // The item listener is attached before any page items exist, so it also sees the
            // selection events caused by filling the combo below.
            pageCombo.addItemListener(this);
            // Stack of output rows.
            GridLayoutWidget panel2 = vertPanel.createGridLayoutWidget(0, strings[2], 0);
            for (int i=0; i<maxRows; ++i) {
                // Adding the first item to the empty combo selects it and fires itemStateChanged,
                // which calls chartPanel.setGraphCount, so chartPanel must exist before
                // createControls runs.
                pageCombo.addItem(Integer.toString(i + 1));
                ChartRow newRow = new ChartRow(this, this);
                try {
                    panel2.addSimple(i, newRow.rowCombo, newRow.redCheck, newRow.blueCheck, 10, 0, 0);
                    newRow.blueCheck.setSelected(true);
                    newRow.redCheck.setSelected(true);
                    rows.add(newRow);
                } catch (Exception ex) {
                    throw ex;
                }
            }
            // Index 2 is page "3", so three graphs are shown, matching the constructor's
            // setGraphCount(3).
            pageCombo.setSelectedIndex(2);
            vertPanel.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(vertPanel, -2, null, true);
            return vertPanel;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // On failure the caller gets null, and the split pane's left side stays empty.
            return null;
        }
    }
    protected void drawCharts() {
        try {
            // The bound is inclusive, so selected index 2 draws rows 0, 1 and 2. That is the same
            // count itemStateChanged passes to setGraphCount.
            for (int i=0; i<=pageCombo.getSelectedIndex(); ++i) {
                try {
                    drawRow(i);
                } catch (Exception ex) {
                    throw ex;
                }
            }
            // The panel is refreshed once, after every row has been rebuilt.
            chartPanel.refresh();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    protected void drawRow(int rowIndex) {
        try {
            RefractionModel refraction = RefractionModel.getInstance();

            ChartRow row = rows.get(rowIndex);
            GraphView graph = chartPanel.getGraph(rowIndex);
            // Resets the plot layer type and clears the graph before new layers are added, so a
            // redraw reflects the current checkbox state.
            graph.getRenderMode().setPlotLayerType(RenderMode.PlotLayerType.Normal);
            graph.clear();

            // The site comes from the shared name combo and the group from this row's own combo;
            // both are fed into the query templates below.
            String siteName = nameCombo.getSelectedString();
            String groupName2 = row.rowCombo.getSelectedString();
            if (row.redCheck.isSelected()) {
                HighlightStyle style = new HighlightStyle();
                // A highlight layer is added only alongside the red series.
                graph.addPaintable(style, -9999);
                // The query text is a table template formatted with site, group and two fixed
                // table entries. The blue branch uses a different template and a different first
                // argument to executeQuery.
                String command = String.format(strings[11], siteName, groupName2, strings[7], strings[15]);
                JdbcSession session = refraction.getJdbcSession();
                Table_Abstract table = session.executeQuery(strings[3], command, Pecos.B);
                // A new layer replaces the old one on every draw. When a box is unchecked, the
                // previous layer stays in the field but is not added to the cleared graph.
                row.redSeries = new TableLayer();
                row.redSeries.enabled = true;
                row.redSeries.setTable(table);
                row.redSeries.setSiteName(siteName);
                row.redSeries.setGroupName(groupName2);
                // The same size field is read with different bounds for red (1 to 500) and blue (3
                // to 21), so one entry such as 100 can give the two series different sizes.
                row.redSeries.size = Tools_Widget.extractInteger(sizeField, 3, 1, 500);
                row.redSeries.style = redStyle.getSelectedStyle();
                row.redSeries.color = Color.RED;
                graph.addPaintable(row.redSeries, -9999);
            }
            if (row.blueCheck.isSelected()) {
                String command = String.format(strings[16], siteName, groupName2, strings[4], strings[9]);
                JdbcSession session = refraction.getJdbcSession();
                Table_Abstract table = session.executeQuery(strings[10], command, Pecos.B);
                row.blueSeries = new TableLayer();
                row.blueSeries.enabled = true;
                row.blueSeries.setTable(table);
                row.blueSeries.setSiteName(siteName);
                row.blueSeries.setGroupName(groupName2);
                row.blueSeries.size = Tools_Widget.extractInteger(sizeField, 3, 3, 21);
                row.blueSeries.style = blueStyle.getSelectedStyle();
                row.blueSeries.color = Color.BLUE;
                graph.addPaintable(row.blueSeries, -9999);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    protected void loadOptions() {
        try {
            RefractionModel refraction = RefractionModel.getInstance();
            JdbcSession session = refraction.getJdbcSession();
            // One list fills every row's group combo and also the site combo.
            ArrayList<String> groupList = session.listStrings(strings[10], strings[3]);
            for (ChartRow row : rows) {
                try {
                    row.rowCombo.setStringArray(groupList);
                } catch (Exception ex) {
                    throw ex;
                }
            }
            nameCombo.setStringArray(groupList);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    //===========================================================================

    @Override
    public String getFrameName() { return strings[13]; }
    @Override
    public String getFrameDescription() { return strings[14]; }
    @Override
    public String getFrameGroup() { return strings[5]; }
    @Override
    public boolean isSingleInstance() { return false; }
    //===========================================================================

    @Override
    public void handleGenericObjectListener(Object object, Object message) {
    }
    //===========================================================================
    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() == pageCombo) {
                // Selected index plus one is the graph count, so index 0 shows one graph and index
                // 4 shows all five.
                chartPanel.setGraphCount(pageCombo.getSelectedIndex() + 1);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    //===========================================================================
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            RefractionModel.getInstance();
            // The row checkboxes also send action events here, but they match neither button, so
            // ticking a box only takes effect on the next draw.
            if (e.getSource() == loadButton) {
                loadOptions();
            } else if (e.getSource() == drawButton) {
                drawCharts();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //===========================================================================
    /// Class that holds widgets and display objects for a single graphics row.
    protected class ChartRow {
        /**
         * Checkbox and combo are placed in the row grid by createControls, and drawRow reads their
         * state for this row's graph.
         */
        public JCheckBox redCheck;
        public JCheckBox blueCheck;
        public ComboStringListWrapper rowCombo;
        /**
         * Latest layers built by drawRow for this row, replaced on each draw while their checkbox
         * is selected.
         */
        protected TableLayer redSeries;
        protected TableLayer blueSeries;
        private static final String[] strings;

        //-----------------------------------------------------------------------
        public ChartRow(ActionListener actionListener, GenericObjectListener.Listener genericObjectListener) {
            // Checkbox action events and combo notifications are forwarded to the listeners passed
            // in, which in this class is the enclosing panel.
            redCheck = new JCheckBox(strings[0]);
            blueCheck = new JCheckBox(strings[1]);
            rowCombo = new ComboStringListWrapper();
            redCheck.addActionListener(actionListener);
            blueCheck.addActionListener(actionListener);
            rowCombo.listener().addListener(genericObjectListener);
        }

        static {
            // Builds the two checkbox labels with the same chunked scheme as the outer static
            // initializer, using its own key and mask cycle.
            String[] s = new String[2];
            int count = 0;
            String text = "";
            int length = text.length();
            char chunkLength = 3;
            int pos = -1;
            char key = 102;
            while (true) {
                pos++;
                // Each pass takes chunkLength characters and XORs each one with the key and a mask
                // chosen by its position modulo 7.
                char[] t = text.substring(pos, pos + chunkLength).toCharArray();
                for (int j = 0; j < t.length; ++j) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 113;
                            break;
                        case 1:
                            mask = 126;
                            break;
                        case 2:
                            mask = 5;
                            break;
                        case 3:
                            mask = 4;
                            break;
                        case 4:
                            mask = 29;
                            break;
                        case 5:
                            mask = 126;
                            break;
                        default:
                            mask = 36;
                            break;
                    }
                    t[j] ^= key ^ mask;
                }
                s[count++] = new String(t).intern();
                pos += chunkLength;
                if (pos < length) {
                    // The character right after a chunk gives the length of the next chunk, and
                    // the loop stops when no characters remain.
                    chunkLength = text.charAt(pos);
                } else {
                    break;
                }
            }
            strings = s;
        }

    }

    static {
        // Sized for entries 0 to 20, which is the range the methods above index.
        String[] s = new String[21];
        int count = 0;
        String text = "";
        int length = text.length();
        char chunkLength = 15;
        int pos = -1;
        char key = 7;
        boolean secondPart = false;
        while (true) {
            pos++;
            // Each entry is one chunk; every character is XORed with key XOR a mask cycled by
            // position modulo 7, and the character following the chunk sets the next chunk's
            // length.
            char[] t = text.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < t.length; ++j) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 124;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                t[j] ^= key ^ mask;
            }
            s[count++] = new String(t).intern();
            pos += chunkLength;
            if (pos < length) {
                chunkLength = text.charAt(pos);
            } else if (!secondPart) {
                // the table continues in a second block with its own key
                secondPart = true;
                text = "";
                length = text.length();
                // Resetting pos to -1 makes the next pass start at index 0 of the new block, while
                // count keeps growing so the new entries are appended after the first block's.
                chunkLength = 10;
                pos = -1;
                key = 32;
            } else {
                // Stops after the second block is used up.
                break;
            }
        }
        strings = s;
    }
    //===========================================================================
    public QueryChartPanel() {
        // Horizontal split places the controls on the left and the graphs on the right.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            // Created before createControls, because page combo events raised while the controls
            // are built call chartPanel.setGraphCount.
            chartPanel = new MultiGraphPanel(maxRows);
            chartPanel.setGraphCount(3);
            chartPanel.setLinked(false);
            setLeftComponent(createControls());
            setRightComponent(chartPanel);
            // Filling the combos at construction lets a chart be drawn without first pressing the
            // load button.
            loadOptions();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
