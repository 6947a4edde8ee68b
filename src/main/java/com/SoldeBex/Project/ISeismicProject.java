/*
 * Contract for a seismic project: its path, name and ProjectType, access to the shot, receiver or
 * named tables, and methods that fill a caller-supplied Ensemble selected by 2D or 3D bin, trace
 * index list, receiver, one or more shots, or file sequence.
 */
package com.SoldeBex.Project;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;

public interface ISeismicProject {

    public enum ProjectType
    {
        Refraction,
        Residual;
    }

    String projectPath();
    String projectName();
    Table_Abstract shotTable();
    Table_Abstract receiverTable();
    ProjectType projectType();

    /**
     * Only this loader declares a checked exception, so callers must catch it or pass it on.
     */
    void ensemble_Bin2D(Ensemble oEnsemble, int inlineLine, int offset, boolean bFileTraceSequenceOnly) throws Exception;
    void ensemble_Bin3D(Ensemble oEnsemble, int inlineLine, int crossline, int offset, boolean bFileTraceSequenceOnly);
    void ensemble_Indices(Ensemble oEnsemble, long[] plTraceIndexList, int iOffset, boolean bFileTraceSequenceOnly);
    void ensemble_Receiver(Ensemble oEnsemble, int iReceiverIndex, boolean bFileTraceSequenceOnly);
    void ensemble_Shot(Ensemble oEnsemble, int iShotIndex, boolean bFileTraceSequenceOnly);
    void ensemble_Shots(Ensemble oEnsemble, int iShotIndex, boolean bFileTraceSequenceOnly, int iShotCount);
    void ensemble_Sequence(Ensemble oEnsemble, long lFileSequence, int iLoadCount, boolean bFileSequenceIsSource, boolean bStaticsOnly);
    Table_Abstract getTable(String sTableName);




}
