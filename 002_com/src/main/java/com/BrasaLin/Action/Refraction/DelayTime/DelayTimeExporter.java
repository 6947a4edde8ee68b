/*
 * Writes a SEG-Y file of synthetic velocity traces, one for each cell of the loaded grids. The
 * base surface, two elevation grids and two velocity grids are loaded at the same spacing. A first
 * pass finds the lowest second elevation and the highest base elevation, which fix the trace
 * length. The file is then written one ensemble per inline, with one trace per crossline cell.
 * Each trace steps down from the base elevation and holds the fill value above the first
 * elevation, the first velocity below it, and the second velocity below the second elevation;
 * position, indices, elevations and the first velocity go into its headers.
 */
package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;

public class DelayTimeExporter extends ActionBase
{
	/**
	 * Both spacings are passed to every loadGrid call, so all five grids share one layout.
	 */
	protected double crosslineSpacing = 100.0;
	protected double inlineSpacing = 100.0;
	protected int sampleCount = 100;
	/**
	 * This is both the vertical step between samples and the sample rate given to the exporter.
	 */
	protected float sampleInterval = 10.0f;
	/**
	 * Written into samples at or above the first elevation.
	 */
	protected double fillValue = 10000.0;
	
	/**
	 * Start at opposite extremes so the first cell scanned replaces both.
	 */
	protected double minElevation = Double.MAX_VALUE;
	protected double maxElevation = -Double.MAX_VALUE;
	protected double depthRange = 200.0;
	protected boolean validRange = true;
	protected int stepCount = 1;
	
	/**
	 * Allocated once per run with sampleCount entries and reused for every trace.
	 */
	protected float [] depthSamples;
	protected float [] traceSamples;
	
	protected ComputedField baseGrid;
	protected float [][] baseValues;
	protected ComputedField firstElevationGrid;
	protected float [][] firstElevationValues;
	protected ComputedField secondElevationGrid;
	protected float [][] secondElevationValues;
	protected ComputedField firstVelocityGrid;
	protected float [][] firstVelocityValues;
	protected ComputedField secondVelocityGrid;
	protected float [][] secondVelocityValues;
	
	private static final String[] TEXT;
	
	static
	{
		String[] strings = new String[21];
		int count = decodeStrings("", 6, 77, strings, 0);
		// The second call resumes at the index returned by the first, filling the 21-entry table
		// in order.
		decodeStrings("", 8, 12, strings, count);
		TEXT = strings;
	}
	
	// Unpacks length-prefixed, XOR-masked chunks into the string table.
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int count)
	{
		int length = firstLength;
		int position = 0;
		while (true)
		{
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++)
				chars[index] = (char)(chars[index] ^ (key ^ mask(index)));
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= packed.length())
				return count;
			length = packed.charAt(position);
			position++;
		}
	}
	
	private static int mask(int index)
	{
		switch (index % 7)
		{
			case 0:
				return 14;
			case 1:
				return 111;
			case 2:
				return 31;
			case 3:
				return 2;
			case 4:
				return 52;
			case 5:
				return 94;
			default:
				return 102;
		}
	}
	
	public DelayTimeExporter()
	{
		this.visible = true;
		this.title = TEXT[17];
		this.hasParameters = false;
		this.preferredWidth = 512;
	}
	@Override
	protected void initialize()
	{												
	}
	@Override
	public boolean execute(IProgressMonitor parent)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			
			// Reloading the project grids before the loadGrid calls makes them read the current
			// grids.
			session.project().grids().reload();
			
			this.baseGrid = LoopControl.loadGrid(this.inlineSpacing, this.crosslineSpacing, TEXT[2], false);
			this.baseValues = this.baseGrid.values();	
			
			this.firstElevationGrid = LoopControl.loadGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameElev(0), false);
			this.firstElevationValues = this.firstElevationGrid.values();
			
			this.secondElevationGrid = LoopControl.loadGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameElev(1), false);
			this.secondElevationValues = this.secondElevationGrid.values();
			
			this.firstVelocityGrid = LoopControl.loadGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameVel(0), false);
			this.firstVelocityValues = this.firstVelocityGrid.values();
			
			this.secondVelocityGrid = LoopControl.loadGrid(this.inlineSpacing, this.crosslineSpacing, Pecos.getColNameVel(1), false);
			this.secondVelocityValues = this.secondVelocityGrid.values();
			
			// The loops index every grid's values with the bounds of secondElevationGrid, so all
			// five must have at least its dimensions.
			for (int i = 0; i < this.secondElevationGrid.numInline(); i++)
			{
				for (int j = 0; j < this.secondElevationGrid.numCrossline(); j++)
				{
					float elevation1 = this.secondElevationValues[i][j];
					float elevation2 = this.baseValues[i][j];
					
					this.minElevation = Math.min(this.minElevation, (double)elevation1);
					this.maxElevation = Math.max(this.maxElevation, (double)elevation2);						
				}
			}
			
			// For example, a base maximum of 300, a minimum second elevation of 120 and an
			// interval of 10 give 5 + 18 = 23 samples.
			this.sampleCount = 5 + (int)((this.maxElevation - this.minElevation) / this.sampleInterval);
			
			this.stepCount = (int)(this.depthRange / (double)this.sampleInterval);
			this.stepCount = Math.max(1, this.stepCount);
			
			if (this.depthRange < 1)
				this.validRange = false;
			
			this.depthSamples = new float [this.sampleCount];
			this.traceSamples = new float [this.sampleCount];

			Segy_Exporter exporter = new Segy_Exporter();
			
			// The output file sits in the project path under a fixed name from the table.
			exporter.fileName = session.projectPath() + "" + TEXT[18];
			exporter.sampleRate = this.sampleInterval;
			exporter.sampleCount = this.sampleCount;
			exporter.dictionary = new Segy_Dictionary();
			// Each entry maps a header to an integer slot; slots are not added in ascending order,
			// as 228 comes before 216.
			exporter.dictionary.addEntry(TEXT[7], TEXT[1], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[19], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[0], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[9], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[3], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[12], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[5], DataType.Int, DataType.Int, 220, Segy_Dictionary.Modification.None, 1);
			exporter.dictionary.addEntry(TEXT[13], TEXT[14], DataType.Int, DataType.Int, 224, Segy_Dictionary.Modification.None, 1);

			// prepareFile is called once, before any ensemble is appended.
			exporter.prepareFile();
			
			for (int i = 0; i < this.secondElevationGrid.numInline(); i++)
			{
				// Each inline gets a new ensemble with its own dictionary, so the header indices
				// apple1..apple8 are obtained again for each one.
				Ensemble ensemble = new Ensemble();
				EnsembleHeaderDictionary headerD = ensemble.dictionary();
				
				int apple1 = headerD.addEntry(TEXT[13], TEXT[4], DataType.Int);
				int apple2 = ensemble.dictionary().addEntry(TEXT[13], TEXT[8], DataType.Int);
				int apple3 = ensemble.dictionary().addEntry(TEXT[13], TEXT[10], DataType.Int);
				int apple4 = ensemble.dictionary().addEntry(TEXT[13], TEXT[6], DataType.Int);
				int apple5 = ensemble.dictionary().addEntry(TEXT[13], TEXT[15], DataType.Int);
				int apple6 = ensemble.dictionary().addEntry(TEXT[13], TEXT[16], DataType.Int);
				int apple7 = ensemble.dictionary().addEntry(TEXT[13], TEXT[20], DataType.Int);
				int apple8 = ensemble.dictionary().addEntry(TEXT[13], TEXT[11], DataType.Int);
				
				for (int j = 0; j < this.secondElevationGrid.numCrossline(); j++)
				{
					double x = this.secondElevationGrid.xAt(i, j);
					double y = this.secondElevationGrid.yAt(i, j);
					
					double elevation2 = (double)this.secondElevationValues[i][j];
					double velocity1 = (double)this.firstVelocityValues[i][j];
					double velocity2 = (double)this.secondVelocityValues[i][j];
					double elevation1 = (double)this.firstElevationValues[i][j];
					double elevationBase = (double)this.baseValues[i][j];
					
					for (int k = 0; k < this.sampleCount; k++)
					{
						// For example, with base 300, first elevation 250, second elevation 180
						// and interval 10, depths 300..250 get the fill value, 240..180 get
						// velocity1, and 170 and below get velocity2.
						double depth = elevationBase - k * this.sampleInterval;
						
						// At or above the first refractor the fill value is used, below it the refractor velocities
						if (depth >= elevation1)
							this.depthSamples[k] = (float)this.fillValue;
						else
							this.depthSamples[k] = (float)velocity1;
						
						// This check runs after the first, so any depth below the second elevation
						// gets velocity2 whatever the first test chose.
						if (depth < elevation2)
							this.depthSamples[k] = (float)velocity2;
					}
					
					// The filled samples are copied into the shared trace buffer before being
					// inserted.
					for (int k = 0; k < this.sampleCount; k ++)
						this.traceSamples[k] = this.depthSamples[k];

					EnsembleTrace trace =  ensemble.addTrace();
					
					// Header values set here come from the same cell as the samples: elevations,
					// first velocity, indices, map position and base elevation.
					trace.header().putDouble(apple5, elevation1);
					trace.header().putDouble(apple6, elevation2);
					trace.header().putDouble(apple7, velocity1);
					trace.header().putInt(apple3, i);
					trace.header().putInt(apple4, j);
					trace.header().putDouble(apple1, x);
					trace.header().putDouble(apple2, y);
					trace.header().putDouble(apple8, elevationBase);
					trace.data().insertArray(this.traceSamples, this.sampleCount);
				}	
				
				// The finished inline is appended as one ensemble after all of its crossline
				// traces are built.
				exporter.appendEnsemble(ensemble, false);							
			}			
		}
		catch (Exception e)
		{
			// Any exception is recorded, its message becomes the error text, and the action
			// reports failure.
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			failed = true;
			return false;
		}
		return true;
	}
}
