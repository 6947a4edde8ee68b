package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.QualityCheck;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.ParameterFieldWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class StackingWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener,
                                                        ItemListener, GenericObjectListener.Listener
{
    QualityCheck qualityControl = new QualityCheck();
    protected ArrayRenormalization renormalization = new ArrayRenormalization();

    /******
     * This structure stores all of the information that this object needs to know about each trace,
     * while shifting and stacking traces.
     */
    protected class TraceState
    {
        public boolean valid = false;
        public float sampleInterval;
        public float firstCoord;
        public float noiseLevel;
        public float gainFactor;
        public float headerWeight = 1;
        public float totalWeight = 1;
        public CubicTraceInterpolator interpolator = new CubicTraceInterpolator();
        public float[] alignedSamples; // Weighted trace samples, resampled around zero at sampleStep spacing.

        protected TraceState()
        {
            if (RefractionModel.getState() != 0)
                setTag("");
        }
    } // End class TraceState

    protected ArrayList<TraceState> traceStates = new ArrayList<>();
    protected Ensemble ensemble = null;
    protected float[] buffer = null;

    protected JTabbedPane tabbedPane;
    protected JTextField upperLimitField;
    protected JTextField lowerLimitField;
    protected JCheckBox shiftCheckBox;
    protected JComboBox<String> windowSizeBox;
    protected JCheckBox optionCheckBox;
    protected JTextField gridSizeField;
    protected JTextField noiseFractionField;
    protected JCheckBox normalizeCheckBox;

    /**
     * The spacing between the samples that are kept for each trace around zero.
     */
    protected float sampleStep = 4;
    protected float lagRange = 200; // Half-width of the correlation window.
    protected float shiftRange = 60;
    protected boolean shiftEnabled = false;
    protected float[] workBuffer = new float[20];

    @Override
    public String uniqueID()
    {
        return stringTable[54];
    }

    public StackingWorker()
    {
        try
        {
            m_SupportsFileIO = true;
            m_Label = stringTable[10];
            m_MenuName = stringTable[16];
            m_Description = stringTable[35];
            m_isInteractive = true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data)
    {
        try
        {
            broadcast(this, stringTable[14]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleParameterWidgetChanged(Object source)
    {
        try
        {
            writeParameters(true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (tabbedPane == null)
                return;
            writeParameters(false);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (tabbedPane == null)
            {
                tabbedPane = new JTabbedPane();

                // *************************************************************************
                // Shared Parameter Controls
                // *************************************************************************

                RefractionModel refractionModel = RefractionModel.getInstance();
                refractionModel.initialize();

                LinearLayoutWidget tab = LinearLayoutWidget.vert(0, null);

                ParameterFieldWidget inputFields = new ParameterFieldWidget(stringTable[45], 0, parameters, this,
                           stringTable[36], stringTable[19], stringTable[3], stringTable[4]);
                tab.addComponent(inputFields, 0);

                ParameterFieldWidget groupFields = new ParameterFieldWidget(stringTable[51], 0, parameters, this,
                           stringTable[57], stringTable[29], stringTable[42], stringTable[30]);
                tab.addComponent(groupFields, 0);

                LinearLayoutWidget grouped = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                                    0, stringTable[46], 0);

                int defaultSize = parameters.int_get(stringTable[28], 3);
                int defaultIndex = defaultSize / 2 - 1;
                windowSizeBox = new JComboBox<String>();
                for (int i = 1; i <= 10; ++i)
                {
                    String itemName = String.format(stringTable[21], 1 + (2 * i), i);
                    windowSizeBox.addItem(itemName);
                }
                windowSizeBox.setSelectedIndex(defaultIndex);
                windowSizeBox.addItemListener(this);
                grouped.addComponent(windowSizeBox, 0);

                tab.addStretch(10);

                tabbedPane.addTab(stringTable[24], tab);

                tab = LinearLayoutWidget.vert(0, null);

                grouped = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                                    0, stringTable[47], 0);
                double noiseFraction = parameters.double_get(stringTable[17], 0.03);
                noiseFraction = Math.max(0.01, noiseFraction);
                noiseFraction = Math.min(1.0, noiseFraction);
                noiseFractionField = new JTextField(Double.toString(noiseFraction));
                noiseFractionField.addActionListener(this);

                int gridSize = parameters.int_get(stringTable[37], 20);
                gridSize = Math.max(5, gridSize);
                gridSize = Math.min(500, gridSize);
                gridSizeField = new JTextField(Integer.toString(gridSize));
                gridSizeField.addActionListener(this);

                optionCheckBox = new JCheckBox(stringTable[38]);
                optionCheckBox.addActionListener(this);
                optionCheckBox.setSelected(parameters.bool_get(stringTable[56], false));
                grouped.addComponent(optionCheckBox, 0);
                grouped.createGapLabel(10);
                grouped.addComponent(new JLabel(stringTable[33]), 0);
                grouped.addComponent(gridSizeField, 0);
                grouped.createGapLabel(10);
                grouped.addComponent(new JLabel(stringTable[8]), 0);
                grouped.addComponent(noiseFractionField, 0);

                grouped = tab.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0,
                        stringTable[55], 0);
                normalizeCheckBox = new JCheckBox(stringTable[43]);
                normalizeCheckBox.addActionListener(this);
                normalizeCheckBox.setSelected(parameters.bool_get(stringTable[31], false));
                grouped.addComponent(normalizeCheckBox, 0);

                tab.addStretch(10);

                tabbedPane.addTab(stringTable[56], tab);

                // *************************************************************************
                // Shift-Stacking Tab
                // *************************************************************************

                double ll = parameters.double_get(stringTable[40], 60.0);
                double ul = parameters.double_get(stringTable[34], 300.0);

                lowerLimitField = new JTextField(Double.toString(ll));
                lowerLimitField.addActionListener(this);
                upperLimitField = new JTextField(Double.toString(ul));
                upperLimitField.addActionListener(this);

                tab = LinearLayoutWidget.vert(0, null);

                JLabel limitLabel = new JLabel(stringTable[25]);
                limitLabel.setForeground(Color.red);
                limitLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                tab.addComponent(limitLabel, 0);

                shiftCheckBox = new JCheckBox(stringTable[22]);
                shiftCheckBox.addActionListener(this);
                shiftCheckBox.setSelected(parameters.bool_get(stringTable[6], false));
                tab.addComponent(shiftCheckBox, 0);

                GridLayoutWidget grid = tab.createGridLayoutWidget(3, 0);
                grid.addSimple(0, new JLabel(stringTable[5]), upperLimitField);
                grid.addSimple(1, new JLabel(stringTable[44]), lowerLimitField);

                tab.addStretch(10);

                tabbedPane.addTab(stringTable[1], tab);

                Tools_FontChanger.changeSizeOfFont(tabbedPane, -2, null, true);
            }

            return tabbedPane;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void writeParameters(boolean topLevel)
    {
        try
        {
            int promptSize = 3 + (2 * windowSizeBox.getSelectedIndex());
            parameters.int_put(stringTable[28], promptSize);

            boolean discardNoisyTraces = optionCheckBox.isSelected();
            parameters.bool_put(stringTable[56], discardNoisyTraces);

            double noiseFraction = Tools_Widget.extractDouble(noiseFractionField, 0.03, 0.01, 1.0);
                parameters.double_put(stringTable[17], noiseFraction);

            int gridSize = Tools_Widget.extractInteger(gridSizeField, 20, 10, 1000);
            parameters.int_put(stringTable[37], gridSize);

            boolean normalizeFold = normalizeCheckBox.isSelected();
            parameters.bool_put(stringTable[31], normalizeFold);

            double maxSlowness = Tools_Widget.extractDouble(upperLimitField, 300.0, 50.0, 500.0);
            parameters.double_put(stringTable[15], maxSlowness);

            double minSlowness = Tools_Widget.extractDouble(lowerLimitField, 50.0, 20.0, 500.0);
            parameters.double_put(stringTable[32], minSlowness);

            parameters.bool_put(stringTable[52], shiftCheckBox.isSelected());

            if (topLevel)
                broadcast(this, stringTable[50]);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getColumnName() {
        try
        {
            String method = parameters.string_get(stringTable[41], "");
            String answer = stringTable[13] + method;
            return answer;
        } catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return "";
        }
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        try {
            writeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            writeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /************************************
     * This searches for the lag that produces the largest correlation score between two traces.
     * @param a The reference trace.
     * @param b The trace that is shifted against the reference trace.
     * @return The best lag that produced the greatest correlation between traces A and B.
     */
    protected float findBestLag(TraceState a, TraceState b)
    {
        try
        {
            if (! a.interpolator.inputValid())
                return 0;
            if (! b.interpolator.inputValid())
                return 0;

            float bestLag = 0;
            float bestScore = 0;

            for (float delta = -shiftRange; delta <= shiftRange; delta += 1)
            {
                float score = 0;

                for (float lag = -lagRange; lag < lagRange; lag += 4)
                {
                    float p = a.interpolator.interpolate(lag);
                    float q = b.interpolator.interpolate(lag + delta);

                    score += p*q;
                }
                if (score > bestScore)
                {
                    bestScore = score;
                    bestLag = delta;
                }
            }
            return bestLag;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return 0;
        }
    }

   protected void prepareTraces(Ensemble input)
   {
       try
       {
           for (int i = 0; i < input.traceCount(); i++)
           {
               EnsembleTrace trace = input.trace(i);
               TraceState state = traceStates.get(i);
           } // End of loop for i
       }
       catch (Exception e)
       {
           ExceptionMonitor.add(e);
       }
   }

   protected void computeWeights(Ensemble input)
   {
       try
       {
           boolean discardNoisyTraces = parameters.bool_get(stringTable[26], false);
           int startIndex = -9999;
           if (discardNoisyTraces)
           {
               qualityControl.performWork(input);
               startIndex = input.dictionary().getEntryIndex(stringTable[23], stringTable[58]);
           }

           boolean renormalizeTraces = parameters.bool_get(stringTable[20], false);
           double noiseFactor = parameters.double_get(stringTable[48], 0.03);
           noiseFactor = Math.max(0.01, noiseFactor);
           noiseFactor = Math.min(1.0, noiseFactor);
           int gridSize = parameters.int_get(stringTable[9], 20);
           gridSize = Math.max(5, gridSize);
           gridSize = Math.min(500, gridSize);

           int bufferSize = 1 + (2 * (int)(lagRange/sampleStep));

           // Make sure that the array of TraceState objects exists, and contains sufficient traces.

           while (traceStates.size() < input.traceCount())
               traceStates.add(new TraceState());

           for (int i = 0; i < input.traceCount(); i++)
           {
               EnsembleTrace trace = input.trace(i);
               TraceState state = traceStates.get(i);
               FloatArrayWrapper traceData = trace.data();

               state.valid = false;
               state.sampleInterval = traceData.getSampleInterval();
               state.firstCoord = traceData.getFirstSampleCoord_WithShifts();
               state.noiseLevel = 1;
               state.gainFactor = 1;
               state.headerWeight = 1;
               state.totalWeight = 1;

                if (state.alignedSamples == null)
                    state.alignedSamples = new float[bufferSize];
                else if (state.alignedSamples.length != bufferSize)
                    state.alignedSamples = new float[bufferSize];

               if (traceData.length() > 10)
               {
                   if (trace.traceOkay())
                   {
                       state.valid = true;
                       if (workBuffer.length <= traceData.length())
                           workBuffer = new float[100 + traceData.length()];

                       traceData.copyToArray(workBuffer);

                       state.noiseLevel = 100 * renormalization.computeNoiseLevel(workBuffer, gridSize);
                       state.gainFactor = 100 / ((float) noiseFactor + state.noiseLevel);
                       if (discardNoisyTraces)
                       {
                           float value = trace.header().getFloat(startIndex);
                           state.headerWeight = 1.0f / (0.0001f + value * value);
                           state.totalWeight *= state.headerWeight;
                       }
                       if (renormalizeTraces)
                           state.totalWeight *= state.gainFactor;

                       for (int s = 0; s < workBuffer.length; ++s)
                           workBuffer[s] = workBuffer[s] * state.totalWeight;

                       state.interpolator.prepareInput(workBuffer, state.firstCoord, state.sampleInterval);
                       for (int s = 0; s < bufferSize; ++s)
                       {
                           float coord = -lagRange + (s * sampleStep);
                           state.alignedSamples[s] = state.interpolator.interpolate(coord);
                       }
                   } // End of traceOkay() statement
               }
           } // End of loop for i
       }
       catch (Exception e)
       {
           ExceptionMonitor.add(e);
       }
   }

   protected void stackTraces(Ensemble input)
   {
       try
       {
           int promptSize = parameters.int_get(stringTable[2], 3);
           promptSize /= 2;
           promptSize = Math.max(1, promptSize);
           promptSize = Math.min(10, promptSize);

           float[] answer = new float[10];

           for (int i = 0; i < input.traceCount(); i++)
           {
               TraceState state = traceStates.get(i);
               EnsembleTrace trace = input.trace(i);
               FloatArrayWrapper traceData = trace.data();

               if (! state.interpolator.inputValid())
                   continue;
               if (traceData.length() <= 10)
                   continue;
               if (answer.length != traceData.length())
                   answer = new float[traceData.length()];
               for (int s = 0; s < answer.length; ++s)
                   answer[s] = 0;

               float firstCoord = traceData.getFirstSampleCoord_WithShifts();
               float sampleInterval = traceData.getSampleInterval();
               int stacks = 0;
               for (int j = i - promptSize; j <= (i + promptSize); ++j)
               {
                   if (j < 0 || j >= input.traceCount())
                       continue;
                   TraceState substate = traceStates.get(j);
                   if (substate.valid && substate.interpolator.inputValid())
                   {
                       stacks += 1;
                       float traceShift = 0;

                       if (shiftEnabled)
                           traceShift = findBestLag(state, substate);

                       float coord = firstCoord;
                       for (int s = 0; s < answer.length; ++s)
                       {
                           float value = substate.interpolator.interpolate(coord + traceShift);
                           answer[s] += value;
                           coord += sampleInterval;
                       }
                   }
               }
               if (stacks >= 2)
               {
                   float scalar = 1.0f/(float)stacks;
                   for (int s = 0; s < answer.length; ++s)
                       answer[s] *= scalar;

                   traceData.insertArray(answer, answer.length);
               }
           } // End of loop for i
       }
       catch (Exception e)
       {
           ExceptionMonitor.add(e);
       }
   }

    @Override
    protected void work(Ensemble input) throws Exception
    {
        try
        {
            ensemble = input;
            int sortSize = parameters.int_get(stringTable[28], 3);
            shiftEnabled = parameters.bool_get(stringTable[52], false);
            lagRange = (float) parameters.double_get(stringTable[15], 300.0);
            shiftRange = (float) parameters.double_get(stringTable[32], 50.0);

            String sortField = parameters.string_get(stringTable[27], stringTable[42]);
            String sortOption = parameters.string_get(stringTable[11], stringTable[18]);
            String groupField = parameters.string_get(stringTable[53], stringTable[42]);
            String groupOption = parameters.string_get(stringTable[12], stringTable[39]);

            EnsembleGroupManager engine = new EnsembleGroupManager();
            engine.setParentEnsemble(ensemble);
            engine.prepareGroupsBasedOnInteger(groupField, groupOption);

            for (int gr = 0; gr < engine.groups.size(); ++gr)
            {
                EnsembleGroupManager.GroupInfo group = (EnsembleGroupManager.GroupInfo) engine.groups.get(gr);

                group.ensemble.sortInt(0, sortField, sortOption, stringTable[42], stringTable[49]);

                if (group.ensemble.traceCount() < 5)
                    continue;

                computeWeights(group.ensemble);
                stackTraces(group.ensemble);
            } // End of loop for gr
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            success = false;
            msg = e.getMessage();
        }
    }

    @Override
    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if (index != 0)
                return false;
            return (ensemble != null);
        } catch (Exception e)
        {
            throw e;
        }
    }

    @Override
    public String outputName(int index) throws Exception
    {
        try
        {
            if (index == 0)
                return stringTable[0];
        } catch (Exception e)
        {
            throw e;
        }
        return stringTable[7];
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            if (index == 0)
                return ensemble;
            return null;
        } catch (Exception e)
        {
            throw e;
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() { }



    private static String currentTag;
    private static final String[] stringTable;

    static {
        String[] table = new String[59];
        int tableIndex = 0;
        setTag("");
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int key = 81;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 6;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 78;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 67;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                if (pass == 0) {
                    table[tableIndex++] = decoded;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                    } else {
                        stringTable = table;
                        break outer;
                    }
                } else {
                    table[tableIndex++] = decoded;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = ""
                            .length();
                    chunkLength = '\t';
                    position = -1;
                }
                key = 55;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

    public static void setTag(final String value) {
        StackingWorker.currentTag = value;
    }

    public static String getTag() {
        return StackingWorker.currentTag;
    }

} // End class StackingWorker
