package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeFile;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.HybridGLI.HybridGLI;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.EnsembleSelectorWidget;
import com.BrasaLin.Windows.Shared.EventHub;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Widget for selecting traces of an ensemble: all traces, by index, by hybrid
 * shot or by a header value range.
 */
public class TracePickWidget extends LinearLayoutWidget
    implements
        ActionListener,
        GenericObjectListener.Listener,
        ItemListener,
        MouseListener
{

    /**
     * Radio button to select all traces
     */
    protected JRadioButton allTracesButton = new JRadioButton(STRINGS[1]);

    /**
     * Radio button to select range of traces
     */
    protected JRadioButton rangeButton = new JRadioButton(STRINGS[24]);

    /**
     * Radio button to select traces by index
     */
    protected JRadioButton indexButton = new JRadioButton(STRINGS[10]);

    /**
     * Radio button to select shots for hybrid
     */
    protected JRadioButton hybridButton = new JRadioButton(STRINGS[28]);

    /**
     * Button group for radio buttons
     */
    protected ButtonGroup buttonGroup = new ButtonGroup();

    /**
     * The pick plane
     */
    protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;

    /**
     * Row holding the index selector
     */
    protected LinearLayoutWidget indexRow;

    /**
     * Combo box to choose index
     */
    protected JComboBox<String> indexCombo = new JComboBox<>();

    /**
     * Row holding the hybrid shot selector
     */
    protected LinearLayoutWidget hybridRow;

    /**
     * Combo box to choose hybrid index
     */
    protected JComboBox<String> hybridCombo = new JComboBox<>();

    /**
     * Row for range mode selection
     */
    protected LinearLayoutWidget rangeRow;

    /**
     * Selector for the header field of the range
     */
    protected EnsembleSelectorWidget headerSelector;

    /**
     * Text boxes for the lower bound of the range
     */
    protected JTextField lowerBoundField = new JTextField("");

    /**
     * Text boxes for the upper bound of the range
     */
    protected JTextField upperBoundField = new JTextField(STRINGS[11]);

    /**
     * Helper the widgets are registered with
     */
    protected EventHub formLayout = new EventHub();

    /**
     * The helper object for notifying changes
     */
    protected GenericObjectListener changeNotifier = new GenericObjectListener();

    /**
     * Whether events are suppressed
     */
    protected boolean suppressEvents = false;

    private static final String[] STRINGS;

    // Decodes the string table
    static
    {
        String[] decoded = new String[30];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0010';
        int position = -1;
        outer:
        while (true)
        {
            int key = 116;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true)
                {
                    if (charCount <= charIndex)
                    {
                        String value = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = ',';
                                position = -1;
                                break;
                        }
                        key = 51;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (charIndex % 7)
                    {
                        case 0:
                            mask = 115;
                            break;
                        case 1:
                            mask = 17;
                            break;
                        case 2:
                            mask = 40;
                            break;
                        case 3:
                            mask = 13;
                            break;
                        case 4:
                            mask = 95;
                            break;
                        case 5:
                            mask = 19;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }

    /**
     * Creates a new trace pick widget
     *
     * @param label The label for this widget
     */
    public TracePickWidget(String label)
    {
        super(Direction.Vertical, 3, label);

        try
        {
            // Create components
            headerSelector = new EnsembleSelectorWidget(3, STRINGS[14]);
            headerSelector.getEventSource().addListener(this);

            // Add to button group
            buttonGroup.add(allTracesButton);
            buttonGroup.add(rangeButton);
            buttonGroup.add(indexButton);
            buttonGroup.add(hybridButton);

            // Register text field actions
            lowerBoundField.addActionListener(this);
            upperBoundField.addActionListener(this);

            // Register action listener
            allTracesButton.addActionListener(this);
            rangeButton.addActionListener(this);
            indexButton.addActionListener(this);
            hybridButton.addActionListener(this);

            // All traces button
            addComponent(allTracesButton, 0);
            allTracesButton.setSelected(true);

            // Add some space
            createGapLabel(20);

            // Index button
            addComponent(indexButton, 0);

            indexRow = createHorizontal(0, null, 0);

            indexRow.addComponent(new JLabel(STRINGS[13]), 0);
            indexRow.addComponent(indexCombo, 10);

            indexCombo.addItem(STRINGS[3]);

            for (int i = 1; i < 10; ++i)
                indexCombo.addItem(String.format(STRINGS[26], i));

            indexCombo.setSelectedIndex(0);

            indexCombo.addItemListener(this);

            // Add some space
            createGapLabel(20);

            // Hybrid button
            addComponent(hybridButton, 0);

            hybridRow = createHorizontal(0, null, 0);

            hybridRow.addComponent(new JLabel(STRINGS[9]), 0);
            hybridRow.addComponent(hybridCombo, 10);

            hybridCombo.addItem(STRINGS[22]);

            for (int i = 1; i < 10; ++i)
                hybridCombo.addItem(String.format(STRINGS[12], i));

            hybridCombo.setSelectedIndex(0);

            hybridCombo.addItemListener(this);

            // Add some space
            createGapLabel(20);

            // Range mode
            addComponent(rangeButton, 0);

            rangeRow = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
            rangeRow.addComponent(headerSelector, 0);

            // Header range row
            LinearLayoutWidget headerRangeRow01 = rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);

            headerRangeRow01.addComponent(new JLabel(STRINGS[2]), 0);
            headerRangeRow01.addComponent(lowerBoundField, 10);
            headerRangeRow01.addComponent(new JLabel(STRINGS[6]), 0);
            headerRangeRow01.addComponent(upperBoundField, 10);

            rangeRow.setEnabled(rangeButton.isSelected());

            addStretch(10);

            // Set font size
            com.SoldeBex.Tools.Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            formLayout.addEntry(STRINGS[16], indexCombo, 0);
            formLayout.addEntry(STRINGS[18], hybridCombo, 0);
            formLayout.addEntry(STRINGS[23], 0);
            formLayout.addEntry(STRINGS[29], allTracesButton);
            formLayout.addEntry(STRINGS[29], indexButton);
            formLayout.addEntry(STRINGS[29], hybridButton);
            formLayout.addEntry(STRINGS[29], rangeButton);
            formLayout.addEntry(STRINGS[7], headerSelector, STRINGS[21], STRINGS[5]);
            formLayout.addEntry(STRINGS[15], lowerBoundField, "");
            formLayout.addEntry(STRINGS[8], upperBoundField, STRINGS[17]);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Checks if index mode is selected
     *
     * @return Whether index mode is selected
     */
    public boolean isIndexSelected()
    {
        return indexButton.isSelected();
    }

    /**
     * Loads settings from parameter tree
     *
     * @param kvTree The parameter tree
     */
    public void loadSettings(ParameterTree kvTree)
    {
        try
        {
            formLayout.loadSettings(kvTree.ParameterTree_get(STRINGS[27]));
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Clears all settings
     */
    public void clearSettings()
    {
        try
        {
            formLayout.clear();
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Counts how many traces match the pick criteria
     *
     * @param ensemble The ensemble to check
     * @return The number of matching traces
     */
    public int countMatchingTraces(Ensemble ensemble)
    {
        try
        {
            if (ensemble == null) return 0;

            // If all traces mode is selected
            if (allTracesButton.isSelected()) return ensemble.traceCount();

            if (hybridButton.isSelected())
            {
                HybridGLI hybridGLI = RefractionProject.getProject().getHybridGLI();

                // Nothing to select without delay time entries
                if (hybridGLI.getDelayTimeFile().getEntryCount() < 1) return 0;

                DelayTimeFile delayTimeFile = hybridGLI.getDelayTimeFile();
                delayTimeFile.loadIntoEnsemble(ensemble, STRINGS[0]);

                if (!ensemble.dictionary().containsEntry(STRINGS[4], STRINGS[19])) return 0;

                int shotNumberToSelect = hybridCombo.getSelectedIndex();
                int shotNumberIndex = ensemble.dictionary().getEntryIndex(STRINGS[21], STRINGS[19]);

                int count = 0;

                for (int i = 0; i < ensemble.traceCount(); ++i)
                {
                    EnsembleTrace trace = ensemble.trace(i);
                    int hybrid = trace.header().getInt(shotNumberIndex);
                    trace.paintInfo.valid = false;
                    if (hybrid >= 1 && (hybrid == shotNumberToSelect || shotNumberToSelect == 0)) count++;
                }

                return count;
            }

            // If index mode is selected
            if (indexButton.isSelected())
            {
                DelayTimeSettings delayTimeSettings = com.BrasaLin.Refraction.RefractionProject.getDelayTimeSettings();

                // Nothing to select without delay time entries
                if (delayTimeSettings.getDelayTimeFile().getEntryCount() < 1) return 0;

                if (!ensemble.dictionary().containsEntry(STRINGS[21], STRINGS[20])) return 0;

                int indexField = indexCombo.getSelectedIndex();
                int dictionaryIndex = ensemble.dictionary().getEntryIndex(STRINGS[21], STRINGS[25]);

                int count = 0;

                for (int i = 0; i < ensemble.traceCount(); ++i)
                {
                    EnsembleTrace trace = ensemble.trace(i);
                    int headerField = trace.header().getInt(dictionaryIndex);
                    trace.paintInfo.valid = false;
                    trace.paintInfo.selected = false;

                    // Only traces with a positive index match; combo index 0 accepts every such index
                    if (headerField >= 1 && (headerField == indexField || indexField == 0))
                    {
                        count++;
                        trace.paintInfo.selected = true;
                    }
                }
                return count;
            }

            // If range mode is selected
            if (rangeButton.isSelected())
            {
                // Find trace header field
                String groupName = headerSelector.getSelectedName();
                String fieldName = headerSelector.getSelectedSecondaryName();

                if (!ensemble.dictionary().containsEntry(groupName, fieldName)) return 0;

                // Get dictionary index
                int dictionaryIndex = ensemble.dictionary().getEntryIndex(groupName, fieldName);

                // Parse values
                double minimumValue = Tools_Widget.extractDouble(lowerBoundField, 0.0, -1e30, 1e30);
                double maximumValue = Tools_Widget.extractDouble(upperBoundField, 0.0, -1e30, 1e30);

                // Loop through traces
                int count = 0;

                for (int i = 0; i < ensemble.traceCount(); ++i)
                {
                    // Get trace
                    EnsembleTrace trace = ensemble.trace(i);

                    // Get header value
                    double headerField = trace.header().getDouble(dictionaryIndex);

                    // Check if value is in range
                    if (!(headerField >= minimumValue && headerField <= maximumValue)) continue;

                    // Count the number of traces that match the criteria
                    count++;
                }

                return count;
            }

            // If no valid option is selected, return 0
            return 0;
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }

        return 0;
    }

    /**
     * Applies pick criteria to mark traces
     *
     * @param ensemble The ensemble to apply criteria to
     */
    public void applyPickToTraces(Ensemble ensemble)
    {
        try
        {
            if (ensemble == null) return;

            // Start with every trace valid and selected
            for (int i = 0; i < ensemble.traceCount(); ++i)
            {
                EnsembleTrace trace = ensemble.trace(i);
                trace.paintInfo.valid = true;
                trace.paintInfo.selected = true;
            }

            if (hybridButton.isSelected())
            {
                HybridGLI hybridGLI = RefractionProject.getProject().getHybridGLI();

                // Nothing to select without delay time entries
                if (hybridGLI.getDelayTimeFile().getEntryCount() < 1)
                {
                    allTracesButton.setSelected(true);
                    return;
                }

                DelayTimeFile delayTimeFile = hybridGLI.getDelayTimeFile();
                delayTimeFile.loadIntoEnsemble(ensemble, STRINGS[19]);

                if (!ensemble.dictionary().containsEntry(STRINGS[21], STRINGS[19]))
                    return;

                int shotNumberToSelect = hybridCombo.getSelectedIndex();
                int shotNumberIndex = ensemble.dictionary()
                                              .getEntryIndex(STRINGS[21], STRINGS[19]);

                for (int i = 0; i < ensemble.traceCount(); ++i)
                {
                    EnsembleTrace trace = ensemble.trace(i);
                    int hybrid = trace.header().getInt(shotNumberIndex);
                    trace.paintInfo.valid = false;
                    if (hybrid >= 1 && (hybrid == shotNumberToSelect || shotNumberToSelect == 0)) trace.paintInfo.valid = true;
                }
            } //end Hybrid
            else if (indexButton.isSelected())
            {
                DelayTimeSettings delayTimeSettings = com.BrasaLin.Refraction.RefractionProject.getDelayTimeSettings();

                // Nothing to select without delay time entries
                if (delayTimeSettings.getDelayTimeFile().getEntryCount() < 1)
                {
                    allTracesButton.setSelected(true);
                    return;
                }

                if (!ensemble.dictionary()
                             .containsEntry(STRINGS[21], STRINGS[25]))
                    return;

                int indexField = indexCombo.getSelectedIndex();
                int dictionaryIndex = ensemble.dictionary()
                                              .getEntryIndex(STRINGS[21], STRINGS[25]);

                for (int i = 0; i < ensemble.traceCount(); ++i)
                {
                    EnsembleTrace trace = ensemble.trace(i);
                    int headerField = trace.header().getInt(dictionaryIndex);
                    trace.paintInfo.valid = false;
                    trace.paintInfo.selected = false;

                    // Only traces with a positive index match; combo index 0 accepts every such index
                    if (headerField >= 1 && (headerField == indexField || indexField == 0))
                    {
                        trace.paintInfo.valid = true;
                        trace.paintInfo.selected = true;
                    }
                }
            }
            else if (rangeButton.isSelected())
            {
                // Find trace header field
                String groupName = headerSelector.getSelectedName();
                String fieldName = headerSelector.getSelectedSecondaryName();

                if (!ensemble.dictionary().containsEntry(groupName, fieldName)) return;

                // Get dictionary index
                int dictionaryIndex = ensemble.dictionary().getEntryIndex(groupName, fieldName);

                // Parse values
                double minimumValue = Tools_Widget.extractDouble(lowerBoundField, 0.0, -1e30, 1e30);
                double maximumValue = Tools_Widget.extractDouble(upperBoundField, 0.0, -1e30, 1e30);

                // Loop through traces
                for (int i = 0; i < ensemble.traceCount(); ++i)
                {
                    // Get trace
                    EnsembleTrace trace = ensemble.trace(i);

                    // Get header value
                    double headerField = trace.header().getDouble(dictionaryIndex);

                    // Check if value is in range
                    trace.paintInfo.valid = headerField >= minimumValue && headerField <= maximumValue;
                }
            }
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mouseEntered(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mouseExited(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent)
    {
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent)
    {
    }

    /**
     * Sets the header dictionary
     *
     * @param dictionary The header dictionary
     */
    public void setHeaderDictionary(EnsembleHeaderDictionary dictionary)
    {
        try
        {
            headerSelector.setDictionary(dictionary);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Gets the notifier that broadcasts changes
     *
     * @return The listener
     */
    public GenericObjectListener getListener()
    {
        return changeNotifier;
    }

    /**
     * Sets the selected index of the index and hybrid combo boxes
     *
     * @param index The index to select
     */
    public void setSelectedIndex(int index)
    {
        try
        {
            if (index < 0 || index >= indexCombo.getItemCount()) return;
            indexCombo.setSelectedIndex(index);
            hybridCombo.setSelectedIndex(index);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Sets the pick plane mode
     *
     * @param pickPlane The pick plane mode
     */
    public void setPickPlane(PickPlaneEnum pickPlane)
    {
        try
        {
            this.pickPlane = pickPlane;
            headerSelector.setPickPlane(pickPlane);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Sets the header range parameters
     *
     * @param groupName      The header group name
     * @param fieldName      The header field name
     * @param lowerLimit     The lower limit
     * @param upperLimit     The upper limit
     * @param dispatchEvents Whether to dispatch events
     */
    public void setHeaderRange(String groupName, String fieldName, double lowerLimit, double upperLimit, boolean dispatchEvents)
    {
        try
        {
            suppressEvents = true;

            headerSelector.setSelection(groupName, fieldName);
            lowerBoundField.setText(Double.toString(lowerLimit));
            upperBoundField.setText(Double.toString(upperLimit));
            rangeButton.setSelected(true);

            if (dispatchEvents) changeNotifier.broadcast(this, null);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
        finally
        {
            suppressEvents = false;
        }
    }

    /**
     * Selects all traces
     *
     * @param dispatchEvents Whether to dispatch events
     */
    public void selectAllTraces(boolean dispatchEvents)
    {
        try
        {
            suppressEvents = true;

            allTracesButton.setSelected(true);

            if (dispatchEvents) changeNotifier.broadcast(this, null);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
        finally
        {
            suppressEvents = false;
        }
    }

    /**
     * Selects index mode
     *
     * @param dispatchEvents Whether to dispatch events
     */
    public void selectIndexMode(boolean dispatchEvents)
    {
        try
        {
            suppressEvents = true;

            indexButton.setSelected(true);
            indexCombo.setSelectedIndex(0);

            if (dispatchEvents) changeNotifier.broadcast(this, null);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
        finally
        {
            suppressEvents = false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            rangeRow.setEnabled(rangeButton.isSelected());

            changeNotifier.broadcast(this, null);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            if (suppressEvents) return;

            changeNotifier.broadcast(this, null);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object param)
    {
        try
        {
            changeNotifier.broadcast(this, null);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }
}
