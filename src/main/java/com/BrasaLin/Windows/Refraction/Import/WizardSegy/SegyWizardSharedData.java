/*
 * Holds the settings chosen in a SEG-Y import wizard as public fields with defaults, and copies
 * some of them to and from a ParameterTree. readFromParameterTree and writeToParameterTree use the
 * same key strings and the same conversions, so a tree written by one can be read back by the
 * other. Several fields, including ImportLimitList, Decimation, the sensor kill range and the
 * marine settings, are read and written by neither method and keep only what callers assign. Both
 * methods pass any exception to ExceptionMonitor without rethrowing, so a failure partway through
 * leaves the fields or keys before it updated and the rest untouched.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class SegyWizardSharedData {
    /**
     * One import limit entry; every numeric field starts at 1 and every text field starts empty,
     * and nothing in this class reads or writes these values.
     */
    public static class CompressedImportLimit {
        public int Header = 1;
        public int Min = 1;
        public int Max = 1;
        public int Type = 1;
        public String Table = "";
        public String Column = "";
        public String HeaderName = "";
    }
    /**
     * Starts empty and is left out of both parameter tree methods.
     */
    public ArrayList<CompressedImportLimit> ImportLimitList = new ArrayList<>();

    public String ProjectName;
    public String Units = "Meters";
    public String Dimension = "3D";
    /**
     * Stays null until read from a tree or set by a caller; writeToParameterTree checks for this.
     */
    public ArrayList<String> Files = null;
    /**
     * Only the dictionary's file name goes into the tree; reading hands that name to
     * setOpenFileName on this same instance rather than creating a new dictionary.
     */
    public Segy_Dictionary Dictionary = new Segy_Dictionary();

    public boolean DecimateInput_ReceiverFold = false;
    public boolean DecimateInput = false;
    public int Decimation = 2;
    public boolean CreateCompressed = false;
    public boolean Resample = false;
    public float MaxTime = 2000;
    public float OutputSampleInterval = 4;

    public boolean CreateSparse = false;
    public float SparseSpacing = 5000;
    public float SparseRadius = 200;

    public boolean KillNoisy = false;
    public float NoiseWindow = 100;
    public float NoiseCutoff = 10;

    public boolean KillSensor = false;
    public int MinSensor = 0;
    public int MaxSensor = 50000;

    public boolean KillOffsets = false;
    public float MinOffset = 0;
    public float MaxOffset = 50000;

    public boolean IsMarine = false;
    public float RecBinSize = 25;

    public int MarineDecimation = 0;
    public int MarineShotLineIncrement = 0;

    public SegyWizardSharedData() {
    }
    /**
     * Overwrites the persisted fields in the order listed, taking the second argument of each
     * getter as its default, and leaves all other fields as they are.
     */
    public void readFromParameterTree(ParameterTree tree) {
        try {
            this.ProjectName = tree.string_get("ProjectName", "ERROR");
            this.Units = tree.string_get("Units", "ERROR");
            this.Dimension = tree.string_get("Dimension", "ERROR");
            this.Files = tree.stringList_get("Files");
            String dict = tree.string_get("Dictionary", "ERROR");
            this.Dictionary.setOpenFileName(dict);
            // The tree stores doubles, so each float is narrowed here. A float widened to double
            // on write comes back unchanged, so 25.0f written by writeToParameterTree reads back
            // as 25.0f.
            this.RecBinSize = (float)tree.double_get("RecBinSize", 25);
            this.MaxTime = (float)tree.double_get("MaxTime", 1000);
            this.OutputSampleInterval = (float)tree.double_get("OutputSampleInterval", 4);
            this.SparseSpacing = (float)tree.double_get("SparseSpacing", 5000);
            this.SparseRadius = (float)tree.double_get("SparseRadius", 300);
            this.NoiseWindow = (float)tree.double_get("NoiseWindow", 10);
            this.NoiseCutoff = (float)tree.double_get("NoiseCutoff", 10);
            this.MinOffset = (float)tree.double_get("MinOffset", 0);
            this.MaxOffset = (float)tree.double_get("MaxOffset", 10000);
            this.IsMarine = tree.bool_get("IsMarine", false);
            this.CreateCompressed = tree.bool_get("CreateCompressed", true);
            this.Resample = tree.bool_get("Resample", false);
            this.CreateSparse = tree.bool_get("CreateSparse", false);
            this.KillNoisy = tree.bool_get("KillNoisy", false);
            this.KillOffsets = tree.bool_get("KillOffsets", false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    public void writeToParameterTree(ParameterTree tree) {
        try {
            tree.string_put("ProjectName", this.ProjectName);
            tree.string_put("Units", this.Units);
            tree.string_put("Dimension", this.Dimension);
            // A null list is left out rather than stored, so a tree written before any files were
            // chosen has no Files key.
            if (this.Files != null)
                tree.stringList_put("Files", this.Files);
            tree.string_put("Dictionary", this.Dictionary.getFileName());
            tree.double_put("RecBinSize", this.RecBinSize);
            tree.double_put("MaxTime", this.MaxTime);
            tree.double_put("OutputSampleInterval", this.OutputSampleInterval);
            tree.double_put("SparseSpacing", this.SparseSpacing);
            tree.double_put("SparseRadius", this.SparseRadius);
            tree.double_put("NoiseWindow", this.NoiseWindow);
            tree.double_put("NoiseCutoff", this.NoiseCutoff);
            tree.double_put("MinOffset", this.MinOffset);
            tree.double_put("MaxOffset", this.MaxOffset);
            tree.bool_put("IsMarine", this.IsMarine);
            tree.bool_put("CreateCompressed", this.CreateCompressed);
            tree.bool_put("Resample", this.Resample);
            tree.bool_put("CreateSparse", this.CreateSparse);
            tree.bool_put("KillNoisy", this.KillNoisy);
            tree.bool_put("KillOffsets", this.KillOffsets);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
