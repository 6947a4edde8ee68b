/*
 * Builds a synthetic 2D model, shoots two shots into a SEG-Y file, then reads every trace back
 * with the model's dictionary and collects the distinct Shot FFID values. The test expects two
 * shots whose FFIDs are 20 apart.
 */
package com.BrasaLin.Windows.Synthetic;

import static org.junit.jupiter.api.Assertions.*;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;

import java.nio.file.Path;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Stack > 2D synthetics: the model shoots its line of shots into a SEG-Y file. */
@Timeout(120)
class Synthetic2DModelTest
{
    @TempDir Path dir;

    @Test
    void shootWritesTheAskedNumberOfShotsAtTheShotSpacing() throws Exception
    {
        SyntheticModel model = new SyntheticModel();
        model.createModel(3000.0, 600.0, 1500.0, 3000.0);
        String sgy = dir.resolve("shots.sgy").toString();
        // 25 m receivers (10 cells) and 50 m shots (20 cells), 50 ms, two shots
        model.shoot(sgy, 500.0, 0.05, 25.0, 50.0, 2);

        Segy segy = new Segy();
        segy.setFileName(sgy, false);
        segy.setSegyDictionary(model.dictionary());
        Ensemble e = new Ensemble();
        // All traces are loaded so that every shot's FFID is seen.
        segy.populateEnsemble(e, 0, (int) segy.traceCount(), true, false);
        int ffid = e.dictionary().getEntryIndex("Shot", "FFID");
        TreeSet<Integer> shots = new TreeSet<>();
        for (int n = 0; n < e.traceCount(); n++)
            shots.add(e.trace(n).header().getInt(ffid));
        assertEquals(2, shots.size(), shots.toString());
        // FFIDs differ by 20, the shot spacing counted in grid cells (50 m / 2.5 m).
        assertEquals(20, shots.last() - shots.first());
    }
}
