package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticGatherWorker extends EnsembleWorker_Base implements ActionListener
{
    protected Ensemble inputEnsemble =null;
    protected Ensemble scratchEnsemble = new Ensemble();

    protected LinearLayoutWidget editorLayout = null;
    protected JTextField startOffsetField, endOffsetField, spacingOneField,  widthOneField, spacingTwoField, widthTwoField,
                            spacingThreeField, spacingFourField, durationField, stepField;

    protected double  startOffset, endOffset, spacingOne, widthOne, spacingTwo, widthTwo,
            spacingThree, spacingFour, duration, step;

    private static final String[] STRINGS;

    // decodes the string table
    static {
        String[] table = new String[54];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        char chunkLength = '\u0002';
        int pos = -1;
        outer:
        while (true) {
            int key = 82;
            pos++;
            String chunk = blob.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < blobLength) {
                                    chunkLength = blob.charAt(pos);
                                    break;
                                }
                                STRINGS = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < blobLength) {
                                    chunkLength = blob.charAt(pos);
                                    continue outer;
                                }
                                blob = "";
                                blobLength = "".length();
                                chunkLength = '\f';
                                pos = -1;
                                break;
                        }
                        key = 61;
                        pos++;
                        chunk = blob.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 123;
                            break;
                        case 1:
                            mask = 83;
                            break;
                        case 2:
                            mask = 8;
                            break;
                        case 3:
                            mask = 35;
                            break;
                        case 4:
                            mask = 11;
                            break;
                        case 5:
                            mask = 18;
                            break;
                        default:
                            mask = 12;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public SyntheticGatherWorker()  {
        try {
            workerName = STRINGS[10];
            workerGroup = STRINGS[6];
            workerDescription = STRINGS[44];
            autoRun = false;
            singleInput = false;
        } catch (Exception e) { ExceptionMonitor.add(e);  }
    }

    @Override
    public String uniqueID() { return STRINGS[35]; }

    @Override
    public boolean hasMoreEnsembles() { return false; }

    @Override
    public double percentDone() { return 0.0; } ;
    @Override
    public Ensemble nextEnsemble() {
        return null;
    }

    //------------------------------------------------------------------------------------------------------
    // Handling of Parameter Values
    //------------------------------------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget(  ) {
        try {
            if (editorLayout==null) return; // editor not created yet

            startOffset = Tools_Widget.extractDouble(startOffsetField, 100.0,10.0, 500.0);
            endOffset = Tools_Widget.extractDouble(endOffsetField, startOffset + 100.0,startOffset+10.0, startOffset+1000.0);

            parameters.double_put(STRINGS[49], startOffset);
            parameters.double_put(STRINGS[34], endOffset);

            //--------------------------------------------------------------------------------------------------------
            spacingOne = Tools_Widget.extractDouble(spacingOneField, 3000.0,1000.0, 5000.0);
            parameters.double_put(STRINGS[20], spacingOne);
            spacingTwo = Tools_Widget.extractDouble(spacingTwoField, spacingOne+2000.0,spacingOne+500.0, spacingOne+5000.0);
            widthOne = Tools_Widget.extractDouble(widthOneField, 200.0,100.0, 3000.0 );
            parameters.double_put(STRINGS[36], spacingTwo);
            parameters.double_put(STRINGS[50], widthOne);

            //--------------------------------------------------------------------------------------------------------
            spacingThree = Tools_Widget.extractDouble(spacingThreeField, spacingTwo+2000.0,spacingTwo+500.0, spacingTwo+5000.0);
            widthTwo = Tools_Widget.extractDouble(widthTwoField, 200.0,100.0, 3000.0 );
            parameters.double_put(STRINGS[53], spacingThree);
            parameters.double_put(STRINGS[0], widthTwo);

            //--------------------------------------------------------------------------------------------------------
            spacingFour = Tools_Widget.extractDouble(spacingFourField, spacingThree+2000.0,spacingThree+500.0, spacingThree+5000.0);
            parameters.double_put(STRINGS[41], spacingFour);

            step = Tools_Widget.extractDouble( stepField, 1000.0, 300.0, 2000.0);
            duration = Tools_Widget.extractDouble( durationField, 3000.0, 2000.0, 5000.0);

            parameters.double_put(STRINGS[45], step );
            parameters.double_put(STRINGS[40], duration );
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }
    //------------------------------------------------------------------------------------------------------
    // Parameter editor (Optional)
    //------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() { return true; }

    /** Builds the parameter editor widget on first use and
    *  loads the fields from the parameter tree.
    */
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout==null) {
                editorLayout =LinearLayoutWidget.vert(3,null);

                startOffsetField = new JTextField(STRINGS[26]);
                endOffsetField = new JTextField(STRINGS[13]);
                spacingOneField = new JTextField(STRINGS[17]);
                widthOneField = new JTextField(STRINGS[33]);
                spacingTwoField = new JTextField(STRINGS[1]);
                widthTwoField = new JTextField(STRINGS[19]);
                spacingThreeField = new JTextField(STRINGS[37]);
                spacingFourField = new JTextField(STRINGS[37]);
                durationField = new JTextField(STRINGS[37]);
                stepField = new JTextField(STRINGS[37]);

                startOffsetField.addActionListener( this);
                endOffsetField.addActionListener(this);
                spacingOneField.addActionListener(this);
                widthOneField.addActionListener(this);
                spacingTwoField.addActionListener(this);
                widthTwoField.addActionListener(this);
                spacingThreeField.addActionListener(this);
                spacingFourField.addActionListener(this);
                durationField.addActionListener(this);
                stepField.addActionListener(this);

                parameters.double_get(startOffsetField, STRINGS[49], 100.0);
                parameters.double_get(endOffsetField, STRINGS[34], 400.0);
                parameters.double_get(durationField, STRINGS[40], 3000.0);
                parameters.double_get(stepField, STRINGS[45], 1500.0);
                parameters.double_get(spacingOneField, STRINGS[20], 3000.0);
                parameters.double_get(spacingTwoField, STRINGS[36], 5000.0);
                parameters.double_get(widthOneField, STRINGS[50], 500.0);
                parameters.double_get(spacingThreeField, STRINGS[53], 7000.0);
                parameters.double_get(widthTwoField, STRINGS[0], 500.0);
                parameters.double_get(spacingFourField, STRINGS[41], 10000.0);


                GridLayoutWidget row =editorLayout.createGridLayoutWidget(3,0);
                int i=-(-0/1);
                row.addSimple( i++, new JLabel(STRINGS[21]), startOffsetField);
                row.addSimple(i++, new JLabel(STRINGS[28]), endOffsetField);
                row.addSimple(i++, new JLabel(STRINGS[2]), spacingOneField);
                row.addSimple(i++, new JLabel(STRINGS[5]), widthOneField);
                row.addSimple(i++, new JLabel(STRINGS[46]), spacingTwoField);
                row.addSimple(i++, new JLabel(STRINGS[22]), widthTwoField);
                row.addSimple(i++, new JLabel(STRINGS[15]), spacingThreeField);
                row.addSimple(i++, new JLabel(STRINGS[16]), spacingFourField);
                row.addSimple(i++, new JLabel(STRINGS[47]), durationField);
                row.addSimple(i++, new JLabel(STRINGS[38]), stepField);

                editorLayout.addStretch(10);
                getParametersFromWidget(  );
            } ;

            return editorLayout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void reloadEditorWidgetFromParams() { } ;

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            getParametersFromWidget();
            broadcast( this, STRINGS[32]);
        } catch (Exception e) { ExceptionMonitor.add(e);}
    }

    //--------------------------------------------------------------------------------------------------------
    // Work
    //--------------------------------------------------------------------------------------------------------
    protected void work(Ensemble in) throws Exception {
        final
        int probeState= EditorStateProbe.state();
            try {
            inputEnsemble = in;

            getParametersFromWidget();

            startOffset = parameters.double_get(STRINGS[52], 100.0);
            endOffset = parameters.double_get(STRINGS[24], 400.0);
            duration = parameters.double_get( STRINGS[23], 3000.0);
            step = parameters.double_get( STRINGS[43], 1500.0);
            spacingOne = parameters.double_get(STRINGS[27], 3000.0);
            spacingTwo = parameters.double_get(STRINGS[3], 5000.0);
            widthOne = parameters.double_get(STRINGS[4], 500.0);
            spacingThree = parameters.double_get(STRINGS[12], 7000.0);
            widthTwo = parameters.double_get( STRINGS[30], 500.0);
            spacingFour = parameters.double_get(STRINGS[9], 10000.0);

            double sampleInterval = (3. + 1.);

            // sample buffer re-used for every trace
            int prerollCount = (int) (0.5+duration/sampleInterval);
            float samples[] = new float[prerollCount];

            // get indices for x, y ( source and group), source (offset) index
            int srcXIndex = in.dictionary().getEntryIndex( STRINGS[18],STRINGS[25]);
            int srcYIndex = in.dictionary().getEntryIndex( STRINGS[29],STRINGS[31] );
            int srcOffsetIndex = in.dictionary().getEntryIndex(STRINGS[29], STRINGS[11]);

            // get indices for receiver x and recevier y
            int rcvrXIndex = in.dictionary().getEntryIndex( STRINGS[51], STRINGS[8]);
            int rcvrYIndex = in.dictionary().getEntryIndex( STRINGS[14], STRINGS[7] );
            int rcvrOffsetIndex = in.dictionary().getEntryIndex(STRINGS[14], STRINGS[48]);

            // -----------------------------------------------------------------------------------
            for( int i=0; i<in.traceCount(); i++) { // outer loop over traces

                EnsembleTrace trc = in.trace(i);//gets trace (i.e., data+header)
                if (probeState!=0) return;

                for (int i1 = 0; i1 < samples.length; i1++) {
                    samples[i1] = 0.f;
                    if (probeState!=0) return;
                }


                double srcX = trc.header().getDouble( srcXIndex);
                double srcY = trc.header().getDouble( srcYIndex);
                double rcvrX = trc.header().getDouble( rcvrXIndex);
                double rcvrY = trc.header().getDouble( rcvrYIndex);
                double dx = rcvrX - srcX;
                double dy = rcvrY - srcY;
                double rcvrToSrcDist = Math.sqrt(dx * dx + dy * dy);

                double pathFromStartSrc = getStartOffset(srcX, srcY); // distance from zero start
                double pathFromStartRcvr = getStartOffset(rcvrX, rcvrY);

                trc.header().putDouble(srcOffsetIndex, 5000.0+pathFromStartSrc);
                trc.header().putDouble(rcvrOffsetIndex, 5000.0+pathFromStartRcvr);

                //------------------------------------------------
                // build the wave trains
                //  First Train:  direct
                addDampedWave(samples, (float)sampleInterval, (float)(1000.0 * rcvrToSrcDist / spacingOne), 100.0f);

                //--------------------------------------------------------------------------------
                //  Second Train
                double xl = computeSecondPath( pathFromStartSrc);
                double xkl = computeSecondPath( pathFromStartRcvr);
                addDampedWave(samples, (float)sampleInterval, (float)(xl + xkl + 1000.0 * rcvrToSrcDist / spacingTwo), 100.0f);

                //--------------------------------------------------------------------------------
                //  Third Train
                xl = computeThirdPath( pathFromStartSrc);
                xkl = computeThirdPath( pathFromStartRcvr);
                addDampedWave(samples, (float)sampleInterval, (float)(xl + xkl + 1000.0 * rcvrToSrcDist / spacingThree), 100.0f);

                //--------------------------------------------------------------------------------
                //  Fourth Train
                xl = computeFourthPath( pathFromStartSrc);
                xkl = computeFourthPath( pathFromStartRcvr);
                addDampedWave(samples, (float)sampleInterval, (float)(xl + xkl + 1000.0 * rcvrToSrcDist / spacingFour), 100.0f);

                trc.data().insertArray( samples, samples.length);
                trc.data().setFirstSampleCoord(0.F);
                trc.data().setSampleInterval((float) sampleInterval);
                if (probeState!=0) return;

            } // loop over traces

        } // end of try
        catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }
    //--------------------------------------------------------------------------------------------------------
    // Adds a damped cosine wave centred on pathTime (msec) to the samples
    //--------------------------------------------------------------------------------------------------------
    protected void addDampedWave( float[] values, float sampleInterval,  float pathTime, float velocity )
    {
        final int probeState= EditorStateProbe.state();
        try {
            float width = 0.007F; // controls width of curve
            float dRayTime = 0.012F; // decay constant

            for (int ii = 0; ii < values.length; ii++) {
                float xpl = (float) Math.abs(0.001 * (pathTime - ii * sampleInterval));
                float squiggle = (float) (Math.cos(xpl / width) * Math.exp(0.0 - xpl / dRayTime));
                values[ii] += velocity * squiggle;
                if (probeState!=0) return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //--------------------------------------------------------------------------------------------------------
    // path metrics for the wave trains
    //--------------------------------------------------------------------------------------------------------
    protected double getStartOffset( double X, double Y) {
        try {
            return startOffset;
        } catch (Exception e ) {
            ExceptionMonitor.add(e);
        }
        return 400.0;

    }

    protected double computeTotalPath( double pathFromStartMeters) {
        try {
            return 1000.0 * ( pathFromStartMeters/spacingOne + widthOne/spacingTwo + widthTwo/spacingThree);
        } catch (Exception e) {ExceptionMonitor.add(e);}
        return 0.0;
    }

    protected double computeSecondPath(double pathFromStartMeters) {
        try {
            return 1000.0 * pathFromStartMeters * Math.sqrt(spacingTwo * spacingTwo - spacingOne * spacingOne) / ( spacingTwo * spacingOne );
        } catch (Exception e) { ExceptionMonitor.add(e);   }
        return 20.0;
    }

    protected double computeThirdPath( double pathFromStartMeters ) {
        try {
            double a = 1000.0 * pathFromStartMeters * Math.sqrt( spacingThree * spacingThree - spacingOne * spacingOne) / (spacingThree * spacingOne);
            double b = 1000.0 * widthOne * Math.sqrt(spacingThree * spacingThree - spacingTwo * spacingTwo) / ( spacingThree * spacingTwo );
            return a + b;
        } catch (Exception e) { ExceptionMonitor.add(e);  }
        return 20.0;
    }

    protected double computeFourthPath(double pathFromStartMeters) {
        try {
            double a = 1000.0 * pathFromStartMeters * Math.sqrt(spacingFour * spacingFour - spacingOne * spacingOne) /
                    ( spacingFour * spacingOne );
            double b = 1000.0 * widthOne * Math.sqrt( spacingFour * spacingFour - spacingTwo * spacingTwo) /
                    (spacingFour * spacingTwo);
            double c = 1000.0 * widthTwo * Math.sqrt( spacingFour * spacingFour - spacingThree * spacingThree) /
                    (spacingFour * spacingThree );
            return a + b + c;
        } catch (Exception e) {
            ExceptionMonitor.add( e);
        }
        return 20.0;

    }

    // ----------------------------------------------------------------------------------------------------------
    // outputs
    // -----------------------------------------------------------------------------------------------------------
    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception
    {
        try {
            if (index != 0) return false;
            return inputEnsemble != null;
        } catch (Exception e) { throw e; }
    }

    public String outputName(int index) throws Exception
    {
        try {
            if (index==0) return STRINGS[42];
        } catch (Exception e) { throw e;}
        return STRINGS[39];
    }

    @Override
    public Ensemble output( int i) throws Exception {
        try {
            return (i == 0) ? inputEnsemble : null;
        } catch (Exception e) { throw e; }
    }

}
