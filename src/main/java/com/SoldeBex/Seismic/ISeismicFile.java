/*
 * Headers and samples can be read together or apart: the populate methods take a flag for each,
 * and the first also takes an array with a count of its entries to use. Import limits are added
 * one at a time and cleared all at once.
 */
package com.SoldeBex.Seismic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.GenericObjectListener;

/**
 * A seismic data file that ensembles are read from by trace index. CompressedSeismicFile, Segy and
 * the Echos trace file implement it.
 */
public interface ISeismicFile {

	public GenericObjectListener getListenerController();
	public SeismicFileType getFileType();
	public boolean isFileOK();

	public String getName();
	public String getDirectory();
	public void setDictionary(Object dictionary);

	public long traceCount();
	public int samplesPerTrace();
	public float sampleInterval();

	public void openPecosRAF();
	public void closePecosRAF();

	public void populateEnsemble(Ensemble ensemble, long[] indices, int indexCount, boolean bGetHeaders, boolean bGetData) throws Exception;
	public void populateEnsembleWithData(Ensemble ensemble, int fileID) throws Exception;
	public void populateEnsembleWithData(Ensemble ensemble, int fileID, boolean bReadHeaders, boolean bReadSamples) throws Exception;

	public void addImportLimit(ImportLimit il);
	public void clearImportLimitList();
}
