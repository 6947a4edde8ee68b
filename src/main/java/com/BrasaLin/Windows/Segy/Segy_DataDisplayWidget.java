/*
 * Shows a window of traces read from a SEG-Y file in a split pane: a stacked wiggle display with
 * trace-selection controls on the left and an interactive processing sequence on the right. Trace
 * selection (first trace, count, slider, reload) drives loadEnsemble, which reads the traces into
 * m_inputEnsemble, adds amplitude attributes, runs the sequence on a copy held in
 * m_processedEnsemble and shows the result. The widget listens to the Segy, its dictionary and the
 * sequence: file or dictionary changes reset the controls and reload, and sequence edits rerun
 * processing on the cached input without rereading. A message from a threshold picker worker
 * builds a separate batch sequence (scan file, enabled workers up to the picker, pick file output)
 * and launches it in an action dialog.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.TextFieldInt;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Sequence.Action_RunSequence;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanSegy;
import com.BrasaLin.Ensemble.Worker.Output.EnsembleWorker_PickFileOutput;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.Windows.Action.Dialog_ActionSequence;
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
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// uses the main widget to display segy traces
public class Segy_DataDisplayWidget extends JSplitPane implements ItemListener,ChangeListener,ActionListener,GenericObjectListener.Listener
{
    // main display panel
    protected CardWidget                              m_cardWidget=new CardWidget();
    protected Java2D_VertStackedEnsembleDisplayWidget m_mainWidget=new Java2D_VertStackedEnsembleDisplayWidget(1);

    // the sequenceWidget
    protected Sequence_MainWidget m_sequenceWidget;

    // trace selection controls
    protected TextFieldInt  m_firstTraceText=new TextFieldInt();
    protected TextFieldInt  m_traceCountText=new TextFieldInt();
    protected JSlider       m_firstTraceSlider=new JSlider();
    /**
     * Starts true so slider events fired while the slider is being configured are ignored;
     * handleSegyChanged clears it only after range and value are set.
     */
    protected boolean       m_bIgnoreSlider=true;
    protected JButton       m_reloadButton;

    // Segy data
    protected Segy            m_segy;
    protected Segy_Dictionary m_dict;
    /**
     * Holds zero-based trace indices for one read; its length matches the upper bound of the count
     * range set in handleSegyChanged.
     */
    protected long[]          m_indices  =new long   [400];

    // ensembles
    protected Ensemble m_inputEnsemble     =new Ensemble();
    protected Ensemble m_processedEnsemble =new Ensemble();

    // constructor
    public Segy_DataDisplayWidget(Segy s,Segy_Dictionary dict)
    {
        // Registers as a listener on both the dictionary and the Segy before building the child
        // widgets, so their later change events reach handleGenericObjectListener.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            m_dict=dict;
            m_dict.getListenerController().addListener(this);

            m_segy=s;
            m_segy.getListenerController().addListener(this);
            setLeftComponent (createDisplayWidget());
            setRightComponent(createOptionsWidget());
            // A weight of 1.0 gives all extra width to the left display side when the split pane
            // is resized.
            setResizeWeight(1.0);

            m_mainWidget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
            m_mainWidget.setVisibleCount(1);
            m_mainWidget.addZoomer();
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }

    // create widgets
    protected JComponent createDisplayWidget()
    {
        try
        {
            // master panel
            JPanel panel=new JPanel();
            panel.setLayout(new BorderLayout());

            // and main display widget
            panel.add(m_mainWidget,BorderLayout.CENTER);
            panel.add(createIOWidget(),BorderLayout.NORTH);

            // and return it
            return panel;
        }
        catch(Exception error){ExceptionMonitor.add(error);}
        return null;
    }
    protected JComponent createIOWidget()
    {
        try
        {
            LinearLayoutWidget w=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);

            w.createLabel("Count",0,0);
            m_traceCountText.setPreferredSize(new Dimension(75,15));
            w.addComponent(m_traceCountText,0);

            w.createLabel("First",0,0);
            m_firstTraceText.setPreferredSize(new Dimension(75,15));
            w.addComponent(m_firstTraceText,0);
            m_firstTraceText.addActionListener(this);
            m_traceCountText.addActionListener(this);

            w.addComponent(m_firstTraceSlider,10);
            m_firstTraceSlider.addChangeListener(this);

            // The returned button is kept so actionPerformed can recognise it as an event source.
            m_reloadButton=w.createButton("Reload",this,0);

            return w;
        }
        catch(Exception error){ExceptionMonitor.add(error);}
        return null;
    }
    protected JComponent createOptionsWidget()
    {
        try
        {
            // create, register and return
            m_sequenceWidget=new Sequence_MainWidget("Segy", EnsembleWorker_Sequence.SequenceType.Interactive);
            // Registering on the sequence routes edits and worker messages back through
            // handleGenericObjectListener.
            m_sequenceWidget.sequence().addListener(this);
            return m_sequenceWidget;
        }
        catch(Exception error){ExceptionMonitor.add(error);}
        return null;
    }

    public void setSegy(Segy s)
    {
        try
        {
            // A null argument is ignored and the current Segy is kept.
            if(s==null) return;
            m_segy=s;
            m_segy.getListenerController().addListener(this);
            handleSegyChanged();
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }

    // compute and perform work etc
    protected void performWorkOnInputEnsemble()
    {
        try
        {
            // Traces from the previous run are cleared and the input copied in, so the sequence
            // always starts from the traces as read; m_inputEnsemble itself is kept for reruns
            // when the sequence is edited.
            m_processedEnsemble.clearTraces(true);
            m_inputEnsemble.copyToOtherEnsemble(m_processedEnsemble);
            // The sequence may return a different ensemble object, so the field is reassigned
            // rather than relying on in-place changes.
            m_processedEnsemble=m_sequenceWidget.sequence().work(m_processedEnsemble);
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }

    // load and display
    protected void loadEnsemble()
    {
        try
        {
            // With an unreadable file, handleSegyChanged disables the controls and nothing is
            // read.
            if(!m_segy.isFileOK())
            {
                handleSegyChanged();
                return;
            }

            int first  = m_firstTraceText.getInt(1);
            int count  = m_traceCountText.getInt(100);
            // Count is cut so the read does not run past the last trace; e.g. 250 traces, first
            // 200, count 100 gives min(100, 250-200+1) = 51.
            count=Math.min(count,(int)m_segy.traceCount()-first+1);

            clear();
            // The first-trace field is one-based while indices are zero-based, so first 1 maps to
            // index 0.
            for(int n=0;n<count;n++) m_indices[n]=first+n-1;

            m_inputEnsemble.clearDictionary();
            m_inputEnsemble.clearTraces(false);
            // The dictionary is attached before populating so the traces are read using the
            // current m_dict.
            m_segy.setSegyDictionary(m_dict);
            m_segy.populateEnsemble(m_inputEnsemble, m_indices, count, true, true);
            float readTime = (float)(1.0e-6*m_segy.ReadTime);

            // Attributes are computed on the input ensemble before processing, so they describe
            // the amplitudes as read from the file.
            Tools_Ensemble.computeAverageAmplitude(m_inputEnsemble, "AVGAMP");
            Tools_Ensemble.computeMaximumAmplitude(m_inputEnsemble, "MAXAMP");

            performWorkOnInputEnsemble();
            m_mainWidget.setEnsemble(0,m_processedEnsemble);
            m_mainWidget.clearAndLoadWigglePaintables();
            // A fresh load resets any zoom, unlike a sequence rerun in
            // handleGenericObjectListener, which only repaints.
            m_mainWidget.unzoom();
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }

    // interaction
    public void stateChanged(ChangeEvent e)
    {
        try
        {
            if(e.getSource()!=m_firstTraceSlider) return;
            // Drops events while the slider is being set up by handleSegyChanged, so programmatic
            // changes do not trigger loads.
            if(m_bIgnoreSlider) return;
            int v=m_firstTraceSlider.getValue();
            m_firstTraceText.setText(Integer.toString(v));
            loadEnsemble();
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource()==m_firstTraceText)
            {
                // The parsed first trace is pushed into the slider so both controls show the same
                // position before reloading.
                int n=Tools_Widget.extractInteger(m_firstTraceText,1,1,(int)m_segy.traceCount()-2);
                m_firstTraceSlider.setValue(n);
                loadEnsemble();
                return;
            }
            if(e.getSource()==m_firstTraceText)
            {
                loadEnsemble();
                return;
            }
            if(e.getSource()==m_traceCountText)
            {
                loadEnsemble();
                return;
            }
            if(e.getSource()==m_reloadButton)
            {
                loadEnsemble();
                return;
            }
            if(e.getSource()!=m_traceCountText) return;
            loadEnsemble();
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }
    public void itemStateChanged(ItemEvent e)
    {
    }

    // clear the display
    protected void clear()
    {
    }

    // called when m_segy changes state
    public void handleSegyChanged()
    {
        try
        {
            // Raised for the whole setup, because setting the slider value and maximum fires
            // change events that would otherwise start reads mid-configuration.
            m_bIgnoreSlider=true;
            clear();

            // Every input control follows the file state, so the user cannot request traces from a
            // file that failed to open.
            m_traceCountText .setEnabled(m_segy.isFileOK());
            m_firstTraceText .setEnabled(m_segy.isFileOK());
            m_firstTraceSlider.setEnabled(m_segy.isFileOK());
            m_reloadButton   .setEnabled(m_segy.isFileOK());

            if(!m_segy.isFileOK()) return;
            int nt=(int)m_segy.traceCount();

            m_firstTraceText.setRange(1,nt);
            // Count is limited to 10..400, matching the size of m_indices.
            m_traceCountText.setRange(10, 400);

            m_firstTraceText.setText("1");
            // The minimum and value are set while slider events are still ignored; the maximum
            // then matches the trace count so slider positions map directly to one-based first
            // trace numbers.
            m_firstTraceSlider.setMinimum(1);
            m_firstTraceSlider.setValue(1);
            m_firstTraceSlider.setMaximum(nt);
            m_bIgnoreSlider=false;

            loadEnsemble();
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }


    protected void tryToLaunchBatchPicker(Object data)
    {
        try
        {
            // retrieve useful data
            EnsembleWorker_Sequence sequence=m_sequenceWidget.sequence();
            // Only a message whose extra data is a threshold picker launches a batch run; any
            // other message data returns here.
            Object md=sequence.MessageData.ExtraData;
            if(md==null) return;
            boolean isPicker=(md instanceof EnsembleWorker_ThresholdPicker);
            if(!isPicker) return;
            EnsembleWorker_Base picker = (EnsembleWorker_Base) md;
            System.out.println("tryToLaunchBatchPicker");

            // create a job based on this picker

            // create the sequence
            EnsembleWorker_Sequence runSequence=new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);

            // reader
            EnsembleWorker_ScanSegy scanner=new EnsembleWorker_ScanSegy();
            // The batch run rereads the whole file through a scanner with the same file and
            // dictionary file as this viewer, instead of using the traces loaded here.
            scanner.appendSegyFile(m_segy.fileName());
            scanner.setDictionaryFileName(m_dict.getFileName());
            runSequence.add(scanner);

            // add workers that are on to the working sequence, stopping after the picker
            for(int n=0;n<sequence.size();n++)
            {
                EnsembleWorker_Base worker=sequence.worker(n);
                // Only enabled workers are copied, keeping their order, so the batch applies the
                // same processing as the interactive display.
                if(worker.WorkerTurnedOn) runSequence.add(worker);
                // Forcing n past any size ends the loop once the picker is reached, so workers
                // after it are left out; the picker itself is added only if turned on.
                if(worker==picker) n=10000000;
            }

            // add a pick file output
            EnsembleWorker_PickFileOutput pfo=new EnsembleWorker_PickFileOutput();
            String column="";
            // md is already known to be a threshold picker, so the column is always taken from it;
            // the output writes picks under that column name.
            if(md instanceof EnsembleWorker_ThresholdPicker p) column=p.getColumnName();
            pfo.setColumnName(column);
            runSequence.add(pfo);

            // set up the action
            Action_RunSequence action=new Action_RunSequence();
            action.Sequence=runSequence;
            // These entries label the job and mark that it needs neither delay time data nor a
            // refraction statics project.
            action.Hasher.string_put("Description",    "Batch auto picker");
            action.Hasher.bool_put  ("RequiresDelayTimeData",        false);
            action.Hasher.bool_put  ("RequiresRefractionStaticsProject", false);
            // Run in its own dialog, as the launcher does, so it runs whichever window opened the viewer
            Action_Sequence actions=new Action_Sequence();
            actions.addAction(action);
            new Dialog_ActionSequence(actions);
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }

    // respond to (m_segy or dictionary) and m_sequenceWidget
    public void handleGenericObjectListener(Object sender,Object data)
    {
        try
        {
            // File or dictionary changes take the full reset path, returning the first trace to 1
            // and rereading.
            if(sender==m_segy||sender==m_dict)
            {
                handleSegyChanged();
                return;
            }

            if(sender!=m_sequenceWidget.sequence()) return;
            // Sequence edits rerun processing on the cached input ensemble without reading the
            // file again, and repaint while keeping the current zoom.
            if(m_sequenceWidget.sequence().MessageData.SequenceModified)
            {
                performWorkOnInputEnsemble();
                m_mainWidget.setEnsemble(0,m_processedEnsemble);
                m_mainWidget.clearAndLoadWigglePaintables();
                m_mainWidget.forcePaintAll();
            }

            // Worker messages are handled independently of SequenceModified, so one event can both
            // rerun processing and launch a batch picker.
            if(m_sequenceWidget.sequence().MessageData.MessageFromWorker) tryToLaunchBatchPicker(data);
        }
        catch(Exception error){ExceptionMonitor.add(error);}
    }
}
