/*
 * Contract for loading an external dataset, located by a path, into an Ensemble within a seismic
 * project, either at X/Y coordinates with a sample rate or over a crossline, inline and depth
 * window.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Project.ISeismicProject;

public interface IExternalProjectData {

	public void setDatasetPath(String _path);

	public void ensembleCDP(Ensemble _ensemble, double _Xcord,
			double _Ycord, int _sampleRate, ISeismicProject _project) throws Exception;

	public void populateEnsemble(Ensemble _ensemble, int _currentCrossLine,
			int _currentInLine, int _depthStart, int _depthEnd,
			ISeismicProject _project) throws Exception;
	
}
