package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.ControlFlags;
import com.BrasaLin.Stack.InterpolatorSet;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class InlineCrosslineImportWorker extends EnsembleWorker_Base implements ItemListener {
    protected Ensemble currentEnsemble = null;
    protected long ensembleCount=0;
    protected long totalEnsembles=0;

    protected long[] rowBuffer=new long[1000];
    protected Ensemble outputEnsemble=new Ensemble();
    protected int minTraceValue=Integer.MAX_VALUE;
    protected int maxTraceValue=Integer.MIN_VALUE;
    protected int currentTraceIndex;


    protected  int minInline=Integer.MAX_VALUE;
    protected  int maxInline=Integer.MIN_VALUE;
    protected int minCrossline=Integer.MAX_VALUE;
    protected int maxCrossline=Integer.MIN_VALUE;
    protected int currentInline;
    protected int currentCrossline;
    protected RefractionProject dataSource;

    protected ControlFlags sampleInterpolator;
    protected float sampleInterval=4f;
    protected int sampleCount=500;

    protected LinearLayoutWidget editorPanel=null;

    protected JTextField intervalField, sampleCountField;

    private static final String[] strings;

    // decodes the packed string table
    static {
        String[] decoded = new String[23];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0005';
        int offset = -1;
        outer: while (true) {
            int key = 103;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 43;
                            break;
                        case 1:
                            mask = 113;
                            break;
                        case 2:
                            mask = 110;
                            break;
                        case 3:
                            mask = 37;
                            break;
                        case 4:
                            mask = 76;
                            break;
                        case 5:
                            mask = 112;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        chunkLength = '\u001b';
                        offset = -1;
                        break;
                }
                key = 14;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }


    public InlineCrosslineImportWorker() {
        super();
        try {
            workerName=strings[18];
            workerCategory=strings[7];
            launch=strings[5];
            inputRequired=false;
            producesOutput=true;
            configurable=true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[21];
    }

    protected boolean scanTraceRange() {
        try {
            minTraceValue=Integer.MAX_VALUE;
            maxTraceValue=Integer.MIN_VALUE;
            ITraceTable traceTable=dataSource.dataSet().traceTable();
            int traceColumn=traceTable.column_indexOfColumn(strings[12]);

            for (long row=0; row<traceTable.rowCount(); row++ ) {
                int currentValue=traceTable.getInt(row,traceColumn);
                maxTraceValue=Math.max(maxTraceValue,currentValue);
                minTraceValue=Math.min(minTraceValue,currentValue);
            }
            currentTraceIndex=minTraceValue;
            totalEnsembles=(maxTraceValue-minTraceValue)+1;

            return minTraceValue<maxTraceValue;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    protected boolean scanInlineCrosslineRange() {
        try {
            minInline=Integer.MAX_VALUE;
            maxInline=Integer.MIN_VALUE;
            minCrossline=Integer.MAX_VALUE;
            maxCrossline=Integer.MIN_VALUE;
            ITraceTable traceTable=dataSource.dataSet().traceTable();
            int inlineColumn=traceTable.column_indexOfColumn(strings[10]);
            int crosslineColumn=traceTable.column_indexOfColumn(strings[14]);

            for (long row=0; row<traceTable.rowCount(); row++ ) {
                int currentInline=traceTable.getInt(row,inlineColumn);
                int currentCrossline=traceTable.getInt(row,crosslineColumn);
                maxInline=Math.max(maxInline,currentInline);
                minInline=Math.min(minInline,currentInline);
                maxCrossline=Math.max(maxCrossline,currentCrossline);
                minCrossline=Math.min(minCrossline,currentCrossline);
            }
            currentInline=minInline-1;
            currentCrossline=minCrossline;
            totalEnsembles=(long)(maxInline-minInline+1)*(maxCrossline-minCrossline+1);

            return minInline<maxInline;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }


    @Override
    public boolean hasMoreEnsembles() {
        try {
            boolean traceMode=parameters.bool_get(strings[19], false);
            dataSource.setTraceMode(traceMode);
            outputEnsemble.clearTraces(false);

            RefractionProject currentCache=RefractionProject.instance();

            if (sampleInterpolator==null) {
                sampleCount=parameters.int_get(strings[0], 500);
                sampleInterval=(float)parameters.double_get(strings[4], 4.0);

                InterpolatorSet interpolators=currentCache.interpolators();
                String interpolatorMethod=(String)interpolators.names().get(0);
                sampleInterpolator=interpolators.get(interpolatorMethod);
                sampleInterpolator.configure(0,sampleInterval,sampleCount);
            }

            if (dataSource.usesInlineCrossline()) {
                // walk the grid inline by inline, moving to the next crossline at the end of each row
                if (currentInline>=maxInline) {
                    currentInline=minInline-1;
                    currentCrossline++;
                }
                if (currentCrossline>=maxCrossline)
                    return false;
                currentInline++;
                currentCache.geometry().setInlineCrossline(currentInline,currentCrossline);

                double coordinateX=currentCache.geometry().x;
                double coordinateY=currentCache.geometry().y;
                float sampledValues[]=sampleInterpolator.sample(coordinateX,coordinateY);

                outputEnsemble.clearTraces(false);

                EnsembleHeaderDictionary dictionary=outputEnsemble.dictionary();
                int inlineHeaderID=dictionary.addEntry(strings[11], strings[8], DataType.Int);
                int crosslineHeaderID=outputEnsemble.dictionary().addEntry(strings[9], strings[13], DataType.Int);
                int xHeaderID=outputEnsemble.dictionary().addEntry(strings[9], strings[17], DataType.Double);
                int yHeaderID=outputEnsemble.dictionary().addEntry(strings[9], strings[15], DataType.Double);


                EnsembleTrace trace=outputEnsemble.addTrace();
                trace.data().insertArray(sampledValues,sampleCount);
                trace.data().setFirstSampleCoord(0);
                trace.data().setSampleInterval(sampleInterval);
                trace.header().putInt(inlineHeaderID,currentInline);
                trace.header().putInt(crosslineHeaderID,currentCrossline);
                trace.header().putDouble(xHeaderID,coordinateX);
                trace.header().putDouble(yHeaderID,coordinateY);
            } else {
                if (currentTraceIndex>=maxTraceValue)
                    return false;
                currentTraceIndex++;
            }

            dataSource.setTraceMode(false);
            ensembleCount++;
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    public long getTotalEnsembles() {
        return totalEnsembles;
    }

    public long getEnsembleCount() {
        return ensembleCount;
    }

    @Override
    public double percentDone() {
        if (totalEnsembles>0)
            return 100*ensembleCount/(double)totalEnsembles;
        else
            return 0;
    }

    @Override
    public Ensemble nextEnsemble() {
        return outputEnsemble;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorPanel==null)
                return;
            double sampleInterval=Tools_Widget.extractDouble(intervalField,4.0,1,0);
            int sampleCount=Tools_Widget.extractInteger(sampleCountField,500,5,5000);
            parameters.double_put(strings[4], sampleInterval);
            parameters.int_put(strings[0], sampleCount);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorPanel==null) {
                editorPanel=LinearLayoutWidget.vert(3,null);

                sampleCountField=new JTextField(parameters.string_get(strings[6], strings[20]));
                intervalField=new JTextField(parameters.string_get(strings[1], ""));

                GridLayoutWidget grid=editorPanel.createGridLayoutWidget(0,0);
                grid.addSimple(0,new JLabel(strings[3]),intervalField);
                grid.addSimple(0,new JLabel(strings[16]),sampleCountField);

                editorPanel.addStretch(10);

                getParametersFromWidget();
            }
            return editorPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void itemStateChanged(ItemEvent e) {
        try {
            getParametersFromWidget();
        } catch (Exception e1) {
            ExceptionMonitor.add(e1);
        }
    }

    @Override
    protected void work(Ensemble currentEnsemble) throws Exception {
        try {
            this.currentEnsemble=currentEnsemble;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success=false;
            errorMessage=ex.getMessage();
        }
    }

    @Override
    public int outputCount()  {
        return 1;
    }

    @Override
    public boolean outputValid(int outputID) throws Exception {
        try {
            if (outputID != 0)
                return false;
            return (currentEnsemble!=null);
        } catch (Exception _wrappedException) {
            throw wrapException(_wrappedException);
        }
    }

    @Override
    public String outputName(int outputID) throws Exception {
        try {
            if (outputID==0)
                return strings[22];
        } catch (Exception _wrappedException) {
            throw wrapException(_wrappedException);
        }
        return strings[2];
    }

    @Override
    public Ensemble output(int outputID) throws Exception {
        try {
            if (outputID==0)
                return currentEnsemble;
        } catch (Exception _wrappedException) {
            throw wrapException(_wrappedException);
        }
        return null;
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(Exception e) {
        return e;
    }
}
