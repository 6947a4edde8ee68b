/*
 * Labels the model's selected shot or receiver with its surface elevation and ID. The constructor
 * looks up the elevation and ID columns of both tables once, and toString reads the current
 * selection from the model on every call, so the label follows the selection without rebuilding
 * this object.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

public class ModelSurfaceElevation
{
    InteractiveModel _model;
    Table_Abstract   _recTable;
    Table_Abstract   _shotTable;

    String           _sColumnName;
    /**
     * Cached column indexes; -1 means the column was absent or a table was null, and the getters
     * then return 0 instead of reading the table.
     */
    int              _iSrcColumnIndex      = -1;
    int              _iRecColumnIndex      = -1;
    int              _iSrcColumnShotIndex  = -1;
    int              _iRecColumnRecIndex   = -1;

    public ModelSurfaceElevation(InteractiveModel model)
    {
        try
        {
            _model = model;
            _recTable = model.getReceiverTable();
            _shotTable = model.getSourceTable();
            _sColumnName = "Elevation";

            // Lookups run only when both tables exist, so one missing table leaves all four
            // indexes at -1.
            if (_shotTable != null && _recTable != null)
            {
                if (_shotTable.column_exists(_sColumnName))
                {
                    _iSrcColumnIndex = _shotTable.column_indexOfColumn(_sColumnName);
                }

                if (_recTable.column_exists(_sColumnName))
                {
                    _iRecColumnIndex = _recTable.column_indexOfColumn(_sColumnName);
                }

                if (_shotTable.column_exists("ShotID"))
                {
                    _iSrcColumnShotIndex = _shotTable.column_indexOfColumn("ShotID");
                }

                if (_recTable.column_exists("ReceiverID"))
                {
                    _iRecColumnRecIndex = _recTable.column_indexOfColumn("ReceiverID");
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Out-of-range selection indexes, negative ones included, give the plain label. A shot at
     * elevation 123.456 with ShotID 1004 gives "Surface: 123.46 S: 1004"; a read failure is logged
     * and gives "error".
     */
    @Override
    public String toString()
    {
        // ------------------------------------------------------------
        // Name: toString
        //
        // Description: to String override
        // ------------------------------------------------------------
        try
        {
            SelectedGeometryItem item = _model.getSelectedItem();
            if (item.IsSrc)
            {
                int nSrc = _model.getSourceCount();

                if (item.Index < 0 || item.Index >= nSrc)
                {
                    return "Surface Elevation";
                }
                else
                {
                    double dVal = getShotValue(item.Index);
                    int iShotID = getShotID(item.Index);
                    return "Surface: " + String.format("%.2f", dVal) + " S: " + Integer.toString(iShotID);
                }
            }
            else
            {
                int nRec = _model.getReceiverCount();

                if (item.Index < 0 || item.Index >= nRec)
                {
                    return "Surface Elevation";
                }
                else
                {
                    double dVal = getRecValue(item.Index);
                    int iRecID = getRecID(item.Index);
                    return "Surface : " + String.format("%.2f", dVal) + " R: " + Integer.toString(iRecID);
                }
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            return "error";
        }

    }

    /**
     * Returns the row's ShotID, or 0 when the column is absent; the row index is not range checked
     * here, so toString checks it against the source count first.
     */
    public int getShotID(int iShotIndex) throws Exception
    {
        int iVal = 0;

        if (_iSrcColumnShotIndex >= 0)
        {
            iVal = _shotTable.getInt(iShotIndex, _iSrcColumnShotIndex);
        }

        return iVal;
    }

    /**
     * Surface elevation of the shot row, or 0.0 when no Elevation column was found.
     */
    public double getShotValue(int iShotIndex) throws Exception
    {
        double dVal = 0.0;

        if (_iSrcColumnIndex >= 0)
        {
            dVal = _shotTable.getDouble(iShotIndex, _iSrcColumnIndex);
        }

        return dVal;
    }

    /**
     * Receiver counterparts of the shot getters read the ReceiverID and Elevation columns of the
     * receiver table, with the same 0 defaults.
     */
    public int getRecID(int iRecIndex) throws Exception
    {
        int iVal = 0;

        if (_iRecColumnRecIndex >= 0)
        {
            iVal = _recTable.getInt(iRecIndex, _iRecColumnRecIndex);
        }

        return iVal;
    }

    public double getRecValue(int iRecIndex) throws Exception
    {
        double dVal = 0.0;

        if (_iRecColumnIndex >= 0)
        {
            dVal = _recTable.getDouble(iRecIndex, _iRecColumnIndex);
        }

        return dVal;
    }
}
