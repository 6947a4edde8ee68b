/*
 * Writes one ensemble of three constant 50-sample traces to a 2-byte integer SEG-Y file set for
 * 200 samples at interval 4. It then reads raw bytes to check the file length, one scaled sample
 * and the zero padding. The ensemble's header dictionary is prepared from the exporter's
 * dictionary before any trace is added.
 */
package com.SoldeBex.Seismic.Segy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;

/** SEG-Y export without resampling, as 2-byte integers. */
class SegyExporterTest {

	/** Traces shorter than the output sample count are all written, padded with zeros. */
	@Test
	void shortTracesAreAllWrittenAtTheOutputSampleCount(@TempDir Path dir) throws Exception {
		Segy_Dictionary dict = LauncherFixtures.writeDictionary(dir);
		Segy_Exporter ex = new Segy_Exporter();
		ex.FileName = dir.resolve("out.sgy").toString();
		ex.Dictionary = dict;
		ex.OutputSampleCount = 200;
		ex.OutputDigi = 4f;
		ex.TwoByteInt = true;
		ex.setUnits(false);
		ex.prepareFile();

		Ensemble ens = new Ensemble();
		dict.prepareSeismicHeaderDictionary(ens.dictionary());
		for (int n = 0; n < 3; n++) {
			EnsembleTrace t = ens.addTrace();
			float[] data = new float[50];
			java.util.Arrays.fill(data, 1f);
			t.data().insertArray(data, data.length);
			t.data().setSampleInterval(4f);
		}
		ex.appendEnsemble(ens, false);

		// Each trace is a 240-byte header plus 200 two-byte samples, so 640 bytes. After the
		// 3600-byte file header, three traces give 5520 bytes.
		int traceBytes = 240 + 2 * 200;
		try (RandomAccessFile f = new RandomAccessFile(ex.FileName, "r")) {
			assertEquals(3600 + 3 * traceBytes, f.length());
			// This is sample 10 of the third trace, at byte 5140. The assertion requires the input
			// value 1 to come out as 30000.
			f.seek(3600 + 2 * traceBytes + 240 + 2 * 10);
			assertEquals(30000, f.readShort());
			// Sample 100 lies past the 50 input samples, so it must be padding.
			f.seek(3600 + 2 * traceBytes + 240 + 2 * 100);
			assertEquals(0, f.readShort());
		}
	}
}
