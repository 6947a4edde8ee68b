/*
 * JUnit check that StackGizmo.stack averages the traces rather than summing them. Two identical
 * traces of 100 samples, all 1.0 at zero offset and 4 ms sampling, are stacked with a constant
 * 2000 m/s velocity. Sample 50 must be 1.0, where a sum would give 2.0.
 */
package com.BrasaLin.Stack;

import static org.junit.jupiter.api.Assertions.*;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;

import org.junit.jupiter.api.Test;

/** The stack that the stack comparison screen draws: an average over the live traces. */
class StackGizmoTest
{
    @Test
    void stackOfTwoEqualTracesIsTheirAverage() throws Exception
    {
        Ensemble e = new Ensemble();
        int indexOffset = e.dictionary().addEntry("Trace", "Offset", DataType.Double);
        float[] data = new float[100];
        java.util.Arrays.fill(data, 1.0f);
        for (int n = 0; n < 2; n++)
        {
            EnsembleTrace t = e.addTrace();
            // Zero offset means hyperbolic moveout shifts no sample, so sample 50 comes straight
            // from both inputs.
            t.header().putDouble(indexOffset, 0.0);
            t.data().insertArray(data, data.length);
            t.data().setSampleInterval(4.0f);
        }
        float[] velocity = new float[100];
        java.util.Arrays.fill(velocity, 2000.0f);
        float[] stack = new StackGizmo().stack(e, velocity, 0.0f, 4.0f, 30.0, 0.0, 1000.0);
        assertEquals(1.0f, stack[50], 1e-3f);
    }
}
