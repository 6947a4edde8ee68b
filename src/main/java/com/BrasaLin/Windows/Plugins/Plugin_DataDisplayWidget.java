/*
 * Shows a window of traces from a seismic file next to an interactive processing sequence, and
 * redraws when the file, the trace window or the sequence changes. The count field, the
 * first-trace field and the slider choose the window. Every reload passes through loadEnsemble: it
 * reads the traces into an input ensemble, stamps amplitude attributes on them, and runs the
 * sequence on a copy held in the processed ensemble, which the display shows. Notifications from
 * the file and from the sequence both arrive through handleGenericObjectListener. A file change
 * resets the controls. A sequence change reprocesses the loaded input without reading the file
 * again.
 */
package com.BrasaLin.Windows.Plugins;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.ISeismicFile;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.TextFieldInt;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Shared.CardWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Plugin_DataDisplayWidget extends JSplitPane implements ItemListener, ChangeListener, ActionListener, GenericObjectListener.Listener

{
    protected CardWidget m_cardWidget = new CardWidget();
    protected Java2D_VertStackedEnsembleDisplayWidget m_mainWidget = new Java2D_VertStackedEnsembleDisplayWidget(1);
    protected Sequence_MainWidget m_sequenceWidget;
    protected ISeismicFile m_seismic;
    protected TextFieldInt m_firstTraceText = new TextFieldInt();
    protected TextFieldInt m_traceCountText = new TextFieldInt();
    protected JSlider m_firstTraceSlider = new JSlider();
    /**
     * Starts true so that slider events fired before a file is set up do not trigger a load;
     * handleSeismicChanged clears it only after the slider's value and maximum are in place.
     */
    protected boolean m_bIgnoreSlider = true;
    protected JButton m_reloadButton;
    /**
     * Holds the zero-based trace numbers passed to populateEnsemble; only the first count entries
     * are filled on each load, and its length of 400 matches the upper bound given to the count
     * field's range.
     */
    protected long[] m_indices = new long[400];
    protected Ensemble m_inputEnsemble;
    /**
     * Receives a fresh copy of the input traces on each run and is then replaced by whatever the
     * sequence returns, so the input ensemble stays as read from the file and can be reprocessed.
     */
    protected Ensemble m_processedEnsemble;
    protected long m_traceCount;

    public Plugin_DataDisplayWidget(ISeismicFile a_seismic)
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            m_seismic = a_seismic;
            // Registering here routes file notifications into handleGenericObjectListener, which
            // passes them to handleSeismicChanged.
            m_seismic.getListenerController().addListener(this);

            setLeftComponent(createDisplayWidget());
            setRightComponent(createOptionsWidget());
            // A resize weight of 1.0 gives all extra width to the left-hand trace display, leaving
            // the sequence panel on the right at its own size.
            setResizeWeight(1.0);

            m_mainWidget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
            m_mainWidget.setVisibleCount(1);
            m_mainWidget.addZoomer();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected JComponent createDisplayWidget()
    {
        try
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(m_mainWidget, BorderLayout.CENTER);
            panel.add(createIOWidget(), BorderLayout.NORTH);
            return panel;
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createIOWidget()
    {
        try
        {
            LinearLayoutWidget widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            widget.createLabel("Count", 0, 0);
            m_traceCountText.setPreferredSize(new Dimension(75, 15));
            widget.addComponent(m_traceCountText, 0);
            widget.createLabel("First", 0, 0);
            m_firstTraceText.setPreferredSize(new Dimension(75, 15));
            widget.addComponent(m_firstTraceText, 0);
            // Pressing Enter in either text field, like clicking Reload, reaches actionPerformed,
            // which reloads; slider moves reach stateChanged instead.
            m_traceCountText.addActionListener(this);
            m_firstTraceText.addActionListener(this);
            widget.addComponent(m_firstTraceSlider, 10);
            m_firstTraceSlider.addChangeListener(this);
            m_reloadButton = widget.createButton("Reload", this, 0);
            return widget;
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected JComponent createOptionsWidget()
    {
        try
        {
            m_sequenceWidget = new Sequence_MainWidget("Data", EnsembleWorker_Sequence.SequenceType.Interactive);
            m_sequenceWidget.sequence().addListener(this);
            return m_sequenceWidget;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return null;
    }

    protected void loadEnsemble()
    {
        try
        {
            // When the file is unusable, handleSeismicChanged disables the controls and returns
            // before its own call back into this method, so the two do not recurse.
            if (!m_seismic.isFileOK())
            {
                handleSeismicChanged();
                return;
            }

            // Field values are one-based and indices zero-based, e.g. First 5 and Count 3 fill
            // m_indices with 4, 5, 6.
            int first = m_firstTraceText.getInt(1);
            int count = m_traceCountText.getInt(100);

            // trace indices are zero based, the text field is one based
            for (int n = 0; n < count; n++)
                m_indices[n] = (first + n - 1);

            // Dictionary and traces are cleared before repopulating so nothing from the previous
            // window carries into the new one.
            m_inputEnsemble.clearDictionary();
            m_inputEnsemble.clearTraces(false);
            m_seismic.populateEnsemble(m_inputEnsemble, m_indices, count, true, true);
            // AVGAMP and MAXAMP are computed on the raw input, before the sequence runs, so they
            // describe the traces as read.
            Tools_Ensemble.computeAverageAmplitude(m_inputEnsemble, "AVGAMP");
            Tools_Ensemble.computeMaximumAmplitude(m_inputEnsemble, "MAXAMP");
            performWorkOnInputEnsemble();

            // Slot 0 is the only ensemble shown, matching setVisibleCount(1); unzoom drops any
            // zoom left from the previous window.
            m_mainWidget.setEnsemble(0, m_processedEnsemble);
            m_mainWidget.clearAndLoadWigglePaintables();
            m_mainWidget.unzoom();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void performWorkOnInputEnsemble()
    {
        try
        {
            // Clearing and then copying makes every run start from the raw input, so rerunning
            // after a sequence edit does not apply the steps on top of earlier output.
            m_processedEnsemble.clearTraces(true);
            m_inputEnsemble.copyToOtherEnsemble(m_processedEnsemble);
            // The sequence's return value replaces the field, so callers must read
            // m_processedEnsemble after this method, not before.
            m_processedEnsemble = m_sequenceWidget.sequence().work(m_processedEnsemble);
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleSeismicChanged()
    {
        try
        {
            // The flag is raised before the slider's value and maximum change so the events those
            // setters fire do not each reload; a single explicit loadEnsemble runs at the end
            // instead.
            m_bIgnoreSlider = true;
            clear();
            m_traceCountText.setEnabled(m_seismic.isFileOK());
            m_firstTraceText.setEnabled(m_seismic.isFileOK());
            m_firstTraceSlider.setEnabled(m_seismic.isFileOK());
            m_reloadButton.setEnabled(m_seismic.isFileOK());

            if (!m_seismic.isFileOK())
                return;

            // The trace count is kept as an int for the Swing ranges and as a long field for the
            // bound used in actionPerformed.
            int traceCount = (int) m_seismic.traceCount();
            m_traceCount = m_seismic.traceCount();
            m_firstTraceText.setRange(1, traceCount);
            m_traceCountText.setRange(10, 400);
            m_firstTraceText.setText("1");
            m_firstTraceSlider.setValue(1);
            m_firstTraceSlider.setMaximum(traceCount);
            m_bIgnoreSlider = false;
            loadEnsemble();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent a_e)
    {

    }

    /**
     * Empty here; because handleSeismicChanged calls it first, a subclass can override it to reset
     * its own state on a file change.
     */
    protected void clear()
    {

    }

    /**
     * Ignores a_data and always shows an error dialog; it is reached when the sequence reports a
     * message from a worker.
     */
    protected void tryToLaunchBatchPicker(Object a_data)
    {
        try
        {
            JOptionPane.showMessageDialog(null, "This feature is not supported for plugin data files.", "Feature not supported", JOptionPane.ERROR_MESSAGE);
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent a_e)
    {
        try
        {
            // A value typed into First is clamped to between 1 and traceCount minus 2 and mirrored
            // onto the slider; after that, every source (either field or Reload) triggers a
            // reload.
            if (a_e.getSource() == m_firstTraceText)
            {
                int index = Tools_Widget.extractInteger(m_firstTraceText, 1, 1, (int) m_traceCount - 2);
                m_firstTraceSlider.setValue(index);
            }

            loadEnsemble();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void stateChanged(ChangeEvent a_e)
    {
        try
        {
            // Only slider events outside the reset window count; the slider value is copied into
            // the First field to keep the two in step before reloading.
            if (a_e.getSource() != m_firstTraceSlider)
                return;

            if (m_bIgnoreSlider)
                return;

            int value = m_firstTraceSlider.getValue();
            m_firstTraceText.setText(Integer.toString(value));
            loadEnsemble();
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object a_sender, Object a_data)
    {
        try
        {
            if (a_sender == m_seismic)
            {
                handleSeismicChanged();
                return;
            }

            // For a sequence edit, only the processing step reruns on the traces already loaded,
            // followed by a full repaint; no file read happens.
            if (a_sender == m_sequenceWidget.sequence())
            {
                if (m_sequenceWidget.sequence().MessageData.SequenceModified)
                {
                    performWorkOnInputEnsemble();
                    m_mainWidget.forcePaintAll();
                }

                if (m_sequenceWidget.sequence().MessageData.MessageFromWorker)
                    tryToLaunchBatchPicker(a_data);

            }
        }

        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
