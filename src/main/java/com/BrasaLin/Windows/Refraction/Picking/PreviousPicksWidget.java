/*
 * Predicts first-break times on the ensemble being shown from user picks made on the previously
 * shown ensemble, and can turn those predictions into user picks. setPriorEnsemble collects the
 * prior ensemble's valid picks into a reusable pool, a receiver hash and a line fit. It also folds
 * their apparent velocities into offset-bin statistics that persist between ensembles.
 * setCurrentEnsemble then writes predictions into the FBP_PriorPick header using whichever logic
 * the check box selects. In pick mode it then snaps each prediction to the nearest event and
 * stores the result in FBP_User and in the project trace table. The radio buttons decide how far
 * that chain runs.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Tools_Picking;
import com.BrasaLin.Math.LineFit;
import com.BrasaLin.Refraction.MoveoutTrendData;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class PreviousPicksWidget extends LinearLayoutWidget implements ActionListener
{
	/**
	 * Runs on a copy of the ensemble before picking; it must be set with setSequence before pick
	 * mode is used, otherwise makeUserPicks throws a NullPointerException that its catch block
	 * hands to ExceptionMonitor.
	 */
	protected EnsembleWorker_Sequence m_sequence;
	protected JRadioButton m_offButton = new JRadioButton("Off");
	protected JRadioButton m_pickButton = new JRadioButton("Pick next ensemble based on current picks");
	protected JRadioButton m_tickButton = new JRadioButton("Just add a tick mark based on current picks");
	protected JCheckBox m_overwriteCheck = new JCheckBox("Overwrite existing picks");
	protected JCheckBox m_newLogicCheck = new JCheckBox("Use new logic (shot plane only!)");
	protected ButtonGroup m_group = new ButtonGroup();
	protected JButton m_clearStatisticsButton = new JButton("Clear internal statistics");
	/**
	 * Reused sample buffer for the nearest-event search; makeUserPicks replaces it with a larger
	 * array when a trace has more samples.
	 */
	protected float[] m_traceData = new float[1000]; // for user picking later on.	
	protected Ensemble m_tempEnsemble = new Ensemble(); // for copying
	protected EnsembleGroupManager m_groupManager = new EnsembleGroupManager();
	
	/**
	 * Running velocity statistics for one offset range; the ranges are m_offsetBinSize wide,
	 * starting at offset zero.
	 */
	protected class OffsetBin
	{
		public double SumVelocity = 0;
		/**
		 * A tiny nonzero start keeps SumVelocity/Count defined, while the Count > 0.5 tests still
		 * treat the bin as holding no picks.
		 */
		public double Count = 0.0000001;
		public double Velocity = 3000;
	}

	/**
	 * Replaced in the constructor by 250 or 1000 depending on project units.
	 */
	protected double m_offsetBinSize = 500;
	protected ArrayList<OffsetBin> m_offsetBinList = new ArrayList<OffsetBin>();
	/**
	 * Highest valid index into m_offsetBinList, used to clip the five-bin spread in
	 * updateMoveoutCurves.
	 */
	protected int m_maxOffsetBinIndex = 0;
	protected boolean m_feet = false;
	
	/**
	 * Pick-weighted mean of all bin velocities, clamped to a unit-dependent range; used as the
	 * prediction velocity wherever no moveout trend exists.
	 */
	protected double m_averageVel = 3000;
	
	/**
	 * One valid prior pick plus the geometry needed to move it to another offset.
	 */
	protected class PriorPickData
	{
		public int ShotID, ReceiverID;
		public double ShotX, ShotY, ReceiverX, ReceiverY, Pick, Offset;
	}
	
	/**
	 * Pool of entries reused across prior ensembles; only the first m_numValidPicks entries are
	 * current, and later ones hold stale data.
	 */
	protected ArrayList<PriorPickData> m_pickData = new ArrayList<PriorPickData>();
	protected int m_numValidPicks = 0;
	
	public PreviousPicksWidget()
	{
		super(Direction.Vertical,3, null);
		
		try
		{
			String s = "<HTML>Picks made on the current ensemble may be used to predict picks on the next. \n</HTML>";
			JLabel lbl = new JLabel(s);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(lbl,0);
			
			LinearLayoutWidget sub = this.createVertical(0,null,0);
			sub.setBorder(BorderFactory.createRaisedBevelBorder());
			
			sub.addComponent(m_offButton,0);
			m_offButton.addActionListener(this);
			m_group.add(m_offButton);
						
			sub.createGapLabel(12);
			sub.addComponent(m_tickButton,0);
			m_tickButton.addActionListener(this);
			m_group.add(m_tickButton);
			s = "<HTML>This option adds a magenta X at the predicted time. It does not snap to the nearest event</HTML>";
			sub.addComponent(new JLabel(s),0);

			sub.createGapLabel(12);
			sub.addComponent(m_pickButton,0);
			
			LinearLayoutWidget sub2 = sub.createHorizontal(3, null, 0);
			sub2.createGapLabel(20);
			sub2.addComponent(m_overwriteCheck,10);
			m_overwriteCheck.setSelected(false);
			// Overwrite only matters when picks are actually made, so actionPerformed enables it
			// only while the pick mode is selected.
			m_overwriteCheck.setEnabled(false);
			
			m_pickButton.addActionListener(this);
			m_group.add(m_pickButton);
			
			s = "<HTML>This option also adds a magenta X at the predicted time. It then uses this time to make a user pick.</HTML>";
			sub.addComponent(new JLabel(s),0);
			
			this.createGapLabel(10);
			this.addComponent(m_clearStatisticsButton,0);
			m_clearStatisticsButton.addActionListener(this);
			
			this.createGapLabel(20);
			this.addComponent(m_newLogicCheck,0);
			
			m_offButton.setSelected(true);
			
			this.addStretch(10);
			
			// Unit choice decides both the bin width and how many bins exist; the initial maxOff
			// value is always overwritten below.
			m_feet = RefractionStaticsProject.singleton().units_feet();			
			
			// set up offset bins at 1000 (feet) or 250.
			double maxOff = 1000;
			if (m_feet)
			{
				m_offsetBinSize = 1000;
				maxOff = 30000;
			}
			else
			{
				m_offsetBinSize = 250;
				maxOff = 10000;
			}
			
			// Bins cover half of maxOff: metres give 0.5*10000/250 = 20 bins spanning 0–5000, feet
			// give 0.5*30000/1000 = 15 bins spanning 0–15000.
			int num = (int)(0.5*maxOff/m_offsetBinSize);
			for (int n=0;n<num; n++)
				m_offsetBinList.add(new OffsetBin());
			
			m_maxOffsetBinIndex = m_offsetBinList.size()-1;
			
			
			Tools_FontChanger.changeSizeOfFont(this,-2, null, true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Clearing resets the bins only; m_averageVel keeps its last value until the next
			// updateMoveoutCurves call.
			if (e.getSource() == m_clearStatisticsButton)
			{
				for (OffsetBin bin : m_offsetBinList)
				{
					bin.SumVelocity = 0;
					bin.Count = 0.00001;
					bin.Velocity = 3000;
				}
			}
			
			// Runs for every button event, so switching modes keeps the overwrite box in step with
			// the pick mode.
			m_overwriteCheck.setEnabled(m_pickButton.isSelected());			
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void setSequence(EnsembleWorker_Sequence sequence)
	{
		m_sequence = sequence;
	}
	
	/**
	 * Maps a receiver ID to a prior pick; the new-logic shot path looks up the current trace's
	 * receiver here.
	 */
	protected HashMap_Integers<PriorPickData> m_recHash = new HashMap_Integers<PriorPickData>();
	/**
	 * Records whether the prior ensemble was a shot gather; the new logic predicts only when this
	 * is true.
	 */
	protected boolean m_priorShotGather = false;
	
	/**
	 * Rebuilds all prior-pick state from scratch. The line fit, the hash and the valid count are
	 * cleared first, so nothing from an earlier prior ensemble leaks in, although the pooled
	 * objects are reused.
	 */
	protected void prepPriorPicks(Ensemble ensemble)
	{
		try
		{
			m_lineFit.clear();
			m_recHash.clear();
			m_numValidPicks = 0;
			
			int shotID = Tools_Ensemble.isShotEnsemble(ensemble);
			// The prior ensemble counts as a shot gather only for a shot ID of 1 or more.
			m_priorShotGather = shotID>=1;
			
			int indexOff = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "Offset");
			int indexPick = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "FBP_User");
			int indexShotID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ShotID");
			int indexRecID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ReceiverID");
			
			int indexShotX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Easting");
			int indexShotY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Northing");
			int indexRecX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Easting");
			int indexRecY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Northing");
			
			for (int n=0;n<ensemble.traceCount();n++)
			{
				Column_Abstract header = ensemble.trace(n).header();
				double pick = header.getDouble(indexPick);
				double off = header.getDouble(indexOff);
				
				// The negated comparisons also reject NaN headers, as well as offsets or picks of
				// 1 or less.
				if (!(off > 1))
					continue;
				if (!(pick > 1))
					continue;
				
				// Grows the pool only when this ensemble has more valid picks than any earlier
				// one.
				while (m_numValidPicks >= m_pickData.size())
					m_pickData.add(new PriorPickData());
				
				PriorPickData ppd = m_pickData.get(m_numValidPicks);
				
				ppd.Offset = off;
				ppd.Pick = pick;
				ppd.ReceiverX = header.getDouble(indexRecX);
				ppd.ReceiverY = header.getDouble(indexRecY);
				ppd.ShotX = header.getDouble(indexShotX);
				ppd.ShotY = header.getDouble(indexShotY);
				ppd.ReceiverID = header.getInt(indexRecID);
				ppd.ShotID = header.getInt(indexShotID);
				
				m_recHash.put(ppd, ppd.ReceiverID);
				// The fit takes offset as x and pick time as y; only makeShotTicks uses its
				// result.
				m_lineFit.add(off, pick);
				++m_numValidPicks;
			}
			
			m_lineFit.compute();
			m_lineVelocity = 5000;
			// Without a valid fit the velocity falls back to 5000; otherwise it is 1000 divided by
			// the fit's A, so A = 0.4 gives 2500.
			if (m_lineFit.valid())
				m_lineVelocity = 1000/m_lineFit.A;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Adds the current prior picks to the bin sums without resetting them, so statistics
	 * accumulate across every ensemble until the clear button is pressed.
	 */
	protected void updateMoveoutCurves()
	{
		try
		{
			for (int n=0;n<m_numValidPicks; n++)
			{
				PriorPickData ppd = m_pickData.get(n);

				double pick = ppd.Pick;
				double off = ppd.Offset;
				// Apparent velocity from time in milliseconds: offset 1500 and pick 600 give
				// 1000*1500/600 = 2500.
				double vel = 1000*off/pick;

				int binIndex = (int)(off/m_offsetBinSize);
				// Each pick also feeds the two bins on each side, smoothing the curve. With bin
				// size 250 and offset 1500, bin 6 and bins 4 through 8 each receive 2500; indexes
				// outside 0..m_maxOffsetBinIndex are skipped.
				for (int b=binIndex-2;b<=binIndex+2;b++)
				{
					if (b<0 || b>m_maxOffsetBinIndex)
						continue;

					OffsetBin bin = m_offsetBinList.get(b);
					bin.SumVelocity += vel;
					bin.Count += 1;
				}
			}

			// The small start for count keeps the average finite when no bin has data, which then
			// gives 0 before the clamp raises it.
			double sum = 0, count = 0.000001;

			for (OffsetBin bin : m_offsetBinList)
			{
				if (bin.Count > 0.5)
				{
					bin.Velocity = bin.SumVelocity/bin.Count;
					sum += bin.Velocity*bin.Count;
					count += bin.Count;
				}
			}
			
			// Weighting each bin velocity by its count makes this total SumVelocity over total
			// Count across the populated bins.
			m_averageVel = sum/count;
			if (m_feet)
			{
				m_averageVel = Math.max(m_averageVel, 2000);
				m_averageVel = Math.min(m_averageVel, 20000);
			}
			else
			{
				m_averageVel = Math.max(m_averageVel, 700);
				m_averageVel = Math.min(m_averageVel, 7000);
			}
			
			// replace bin vels that were not updated.
			for (OffsetBin bin : m_offsetBinList)
				if (bin.Count < 0.5)
					bin.Velocity = m_averageVel;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Must be called with the ensemble whose picks were just made, before setCurrentEnsemble is
	 * called for the next one; the order inside matters because updateMoveoutCurves reads the pool
	 * that prepPriorPicks fills.
	 */
	public void setPriorEnsemble(Ensemble ensemble)
	{
		try
		{
			this.prepPriorPicks(ensemble);
			this.updateMoveoutCurves();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Apparent velocity from the prior line fit, reset in prepPriorPicks to 5000 or the fitted
	 * value.
	 */
	protected double m_lineVelocity = 2000;
	protected LineFit m_lineFit = new LineFit();
	
	/**
	 * Predicts each trace from the first prior pick that shares its shot or its receiver, moving
	 * the prior time along the offset difference.
	 */
	protected void makePreliminaryTicks(Ensemble ensemble)
	{
		try
		{
			MoveoutTrendData trend = RefractionStaticsProject.singleton().moveoutTrendData();
			// Any valid location in the project moveout trend makes the trend, evaluated at each
			// trace's shot–receiver midpoint and offset, replace m_averageVel.
			boolean trendOkay = trend.numValidLocations(true)>0;
			
			int indexOff = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "Offset");
			int indexPick = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "FBP_User");
			int indexShotID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ShotID");
			int indexRecID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ReceiverID");

			int indexShotX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Easting");
			int indexShotY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Northing");
			int indexRecX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Easting");
			int indexRecY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Northing");
			
			// addEntry is used rather than a lookup so the output column exists even on a fresh
			// ensemble.
			int indexPPP = ensemble.dictionary().addEntry("Trace", "FBP_PriorPick", DataType.Double);
			
			for (int n=0;n<ensemble.traceCount();n++)
			{
				Column_Abstract header = ensemble.trace(n).header();
				
				int shotID = header.getInt(indexShotID);
				int recID = header.getInt(indexRecID);
				
				double off = header.getDouble(indexOff);
				
				double sx = header.getDouble(indexShotX);
				double sy = header.getDouble(indexShotY);
				double rx = header.getDouble(indexRecX);
				double ry = header.getDouble(indexRecY);

				double mx = 0.5*(sx+rx);
				double my = 0.5*(sy+ry);
				
				double vel = m_averageVel;
				if (trendOkay)
					vel = trend.getVelocity(mx, my, (float)off); // this replaces line fit
				
				// use the first prior pick with either shot or receiver match.
				double predicted = -9999;
				// The loop stops at the first non-negative prediction; a match that yields a
				// negative time lets a later match try. With no match the trace keeps -9999.
				for (int k=0;k<m_numValidPicks && predicted<0; k++)
				{
					PriorPickData ppd = m_pickData.get(k);
					
					if (ppd.ShotID != shotID && ppd.ReceiverID != recID)
						continue;

					// Prior pick 600 at offset 1500, current offset 2000 and velocity 2500 give
					// 600 + 1000*500/2500 = 800.
					predicted = ppd.Pick + 1000*(off-ppd.Offset)/vel;					
				}
				
				header.putDouble(indexPPP, predicted);
			}			
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * New-logic prediction used only between two shot gathers. Each trace is tied to the prior
	 * pick at its own receiver and shifted by the line-fit velocity. Traces whose receiver had no
	 * prior pick get -9999.
	 */
	protected void makeShotTicks(Ensemble ensemble)
	{
		try
		{
			MoveoutTrendData trend = RefractionStaticsProject.singleton().moveoutTrendData();
			boolean trendOkay = trend.numValidLocations(true)>0;
			
			int indexOff = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "Offset");
			int indexPick = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "FBP_User");
			int indexShotID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ShotID");
			int indexRecID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ReceiverID");

			int indexShotX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Easting");
			int indexShotY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Northing");
			int indexRecX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Easting");
			int indexRecY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Northing");
			
			int indexPPP = ensemble.dictionary().addEntry("Trace", "FBP_PriorPick", DataType.Double);
			
			for (int n=0;n<ensemble.traceCount();n++)
			{
				Column_Abstract header = ensemble.trace(n).header();
				
				int shotID = header.getInt(indexShotID);
				int recID = header.getInt(indexRecID);
				
				double off = header.getDouble(indexOff);
				
				// use the prior pick at the same receiver.
				double predicted = -9999;
				if (m_recHash.containsKey(recID))
				{
					PriorPickData ppd = m_recHash.get(recID);

					double offsetDiff = off - ppd.Offset;
					// Prior pick 500 at offset 1200, current offset 1500 and m_lineVelocity 2500
					// give 500 + 1000*300/2500 = 620.
					double timeDiff = 1000*offsetDiff/m_lineVelocity;
					predicted = ppd.Pick + timeDiff;
				}
				
				header.putDouble(indexPPP, predicted);
			}			
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Fills traces still lacking a positive prediction from the predicted traces within the same
	 * shot line. Ticks are taken as left by makePreliminaryTicks.
	 */
	protected void makeSecondaryTicks_ShotPlane(Ensemble ensemble)
	{
		try
		{
			m_groupManager.setParentEnsemble(ensemble);
			// Splits the ensemble into groups sharing the Shot LineNumber header, so predictions
			// never cross line boundaries.
			m_groupManager.prepareGroupsBasedOnInteger("Shot", "LineNumber");

			MoveoutTrendData trend = RefractionStaticsProject.singleton().moveoutTrendData();
			boolean trendOkay = trend.numValidLocations(true)>0;
			
			int indexOff = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "Offset");
			int indexPick = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "FBP_User");
			int indexShotID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ShotID");
			int indexRecID = ensemble.dictionary().getEntryIndex_ReturnInvalid("Trace", "ReceiverID");

			int indexShotLine = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "LineNumber");
			int indexShotPoint = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "PointNumber");
			int indexShotX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Easting");
			int indexShotY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Shot", "Northing");
			int indexRecX = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Easting");
			int indexRecY = ensemble.dictionary().getEntryIndex_ReturnInvalid("Receiver", "Northing");
			
			int indexPPP = ensemble.dictionary().addEntry("Trace", "FBP_PriorPick", DataType.Double);

			// skip groups that are complete or have no ticks.
			
			for (int group=0;group<m_groupManager.GroupList.size();group++)
			{
				Ensemble groupEnsemble = m_groupManager.GroupList.get(group).GroupEnsemble;
				int numValid = 0;
				for (int n=0;n<groupEnsemble.traceCount();n++)
				{
					EnsembleTrace trace = groupEnsemble.trace(n);
					Column_Abstract header = trace.header();
					
					double tick = header.getDouble(indexPPP);
					// Marker is fixed here, before any prediction is written, so values filled in
					// below never act as sources for other traces in the same group.
					trace.Marker = tick > 0;
					if (trace.Marker)
						++numValid;
				}
				
				// A group with no ticks has nothing to predict from, and a fully ticked group has
				// nothing to fill.
				if (numValid==0 || numValid>=groupEnsemble.traceCount())
					continue;
				
				// predict the non-ticked traces from the ticked ones in the group.
				for (int n=0;n<groupEnsemble.traceCount();n++)
				{
					Column_Abstract header = groupEnsemble.trace(n).header();
					EnsembleTrace trace = groupEnsemble.trace(n);
					if (trace.Marker) // only do non-ticked traces.
						continue;
					
					// Every group reaching here has at least one ticked trace; the tiny start only
					// keeps the division defined.
					double sum = 0, sumWeight = 1e-70;
					
					double off = header.getDouble(indexOff);
					
					double sx = header.getDouble(indexShotX);
					double sy = header.getDouble(indexShotY);
					double rx = header.getDouble(indexRecX);
					double ry = header.getDouble(indexRecY);

					double mx = 0.5*(sx+rx);
					double my = 0.5*(sy+ry);
					
					double vel = m_averageVel;
					if (trendOkay)
						vel = trend.getVelocity(mx, my, (float)off); // this replaces line fit
					
					// go through ticked traces, now making predictions
					for (int k=0;k<groupEnsemble.traceCount();k++)
					{
						EnsembleTrace tt = groupEnsemble.trace(k);
						Column_Abstract ht = tt.header();
						
						double tick = ht .getDouble(indexPPP);
						if (!tt.Marker)
							continue;
						
						double off1 = ht.getDouble(indexOff);
						double dx = rx - ht.getDouble(indexRecX);
						double dy = ry - ht.getDouble(indexRecY);
						// Inverse squared receiver distance plus one, so a coincident receiver
						// weighs 1 and one at distance 3 weighs 0.1.
						double w = 1.0/(1.0 + dx*dx + dy*dy);
						double p = tick + 1000*(off-off1)/vel;

						sum += p*w;
						sumWeight += w;
					}
					
					// Ticked predictions of 800 and 900 with weights 1 and 0.1 give (800 + 90)/1.1
					// ≈ 809.
					double pred = sum/sumWeight;
					header.putDouble(indexPPP, pred);
				}
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Picking runs on a processed copy, so the sequence's changes never reach the caller's
	 * ensemble; only the resulting FBP_User values are copied back at the end.
	 */
	public void makeUserPicks(Ensemble e)
	{
		try
		{
			e.copyToOtherEnsemble(m_tempEnsemble);
			m_sequence.work(m_tempEnsemble);
			
			int indexPPP = m_tempEnsemble.dictionary().addEntry("Trace", "FBP_PriorPick", DataType.Double);
			int indexUser =  m_tempEnsemble.dictionary().addEntry("Trace", "FBP_User", DataType.Double);
		
			boolean overwrite = m_overwriteCheck.isSelected();
			PickEvent pickEvent = PickerGizmo.singleton().pickEvent();
			
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			// An invalid project or a copy without TraceIndex ends the method before any pick is
			// made or copied back.
			if (!project.valid())
				return;
			ITraceTable table = project.traceTableWrapper().traceTable();
		
			if (!m_tempEnsemble.dictionary().containsEntry("Trace","TraceIndex"))
				return;
						
			int tablePickIndex = table.column_indexOfColumn("FBP_User");			
			int headerIndex = m_tempEnsemble.dictionary().getEntryIndex("Trace","TraceIndex");
			
			for (int n=0;n<m_tempEnsemble.traceCount();n++)
			{
				EnsembleTrace trace = m_tempEnsemble.trace(n);
				Column_Abstract header = trace.header();
				FloatArrayWrapper data = trace.data();
				
				float userPick = header.getFloat(indexUser);
				float priorPick = header.getFloat(indexPPP);
				
				// Picks only where a prediction exists, and only where no user pick exists unless
				// overwrite is ticked. Traces of 10 samples or fewer are skipped.
				boolean ok = priorPick > 0;
				ok = ok && (userPick <= 0 || overwrite);
				if (!ok || data.length() <= 10)
					continue;
				
				// once here, all indicators point to a need for user picking.
				if (m_traceData.length < data.length())
					m_traceData = new float[data.length()];
				data.copyToArray(m_traceData);
				
				double time0 = data.getFirstSampleCoord_Initial();

				// Converts the predicted time into a starting sample: prediction 800, first sample
				// time 0 and interval 2 give sample 400.
				int startSample = (int)((priorPick-time0)/data.getSampleInterval());			
				double nearestSample = Tools_Picking.getNearestEvent(m_traceData, data.length(), pickEvent, startSample, false);
						
				// A non-positive result means no event was accepted, and the trace keeps its
				// previous pick.
				if (nearestSample > 0)
				{
					double pickTime = nearestSample*data.getSampleInterval() + data.getFirstSampleCoord_Initial();
					trace.header().putDouble(indexUser, pickTime);
					// The TraceIndex header gives the row in the project trace table, so the new
					// pick is stored there as well as in the copy.
					long rowInTable = trace.header().getLong(headerIndex);
					table.putFloat(rowInTable, tablePickIndex, (float)pickTime);
				}
			}
			
			table.saveCurrentSection();
			
			// copy changes back to ensemble
			int indexInputUser = e.dictionary().addEntry("Trace", "FBP_User", DataType.Double);
			// Matching by position relies on the copy holding the same traces in the same order as
			// e; every trace's FBP_User is written, changed or not.
			for (int n=0;n<m_tempEnsemble.traceCount();n++)
			{
				float pick = m_tempEnsemble.trace(n).header().getFloat(indexUser);
				e.trace(n).header().putFloat(indexInputUser, pick);
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Entry point for each newly shown ensemble. It always clears old predictions, then goes as
	 * far as the selected mode allows: none when Off, ticks only, or ticks followed by user picks.
	 */
	public void setCurrentEnsemble(Ensemble ensemble)
	{
		try
		{	
			int indexPPP = ensemble.dictionary().addEntry("Trace", "FBP_PriorPick", DataType.Double);
			for (int n=0;n<ensemble.traceCount();n++)
			{
				Column_Abstract header = ensemble.trace(n).header();
				// Resetting to -9999 first ensures predictions from an earlier ensemble never
				// remain, even when the widget is Off or no prior picks exist.
				header.putDouble(indexPPP, -9999);
			}
			
			if (m_offButton.isSelected())
				return;
			
			if (m_numValidPicks<1)
				return;
			
			int shotID = Tools_Ensemble.isShotEnsemble(ensemble);
			if (m_newLogicCheck.isSelected()) 
			{
				// A current shot ID of 0 passes this test, but m_priorShotGather needs 1 or more
				// for the prior ensemble.
				if (shotID>=0 && m_priorShotGather)
					this.makeShotTicks(ensemble); // only when both the current and the prior ensemble are shot gathers
			}
			else
			{
				this.makePreliminaryTicks(ensemble);
				if (shotID>=0)
					this.makeSecondaryTicks_ShotPlane(ensemble);
			}			
			
			// Tick mode stops after writing FBP_PriorPick; only the pick mode reaches
			// makeUserPicks.
			if (m_tickButton.isSelected())
				return;

			this.makeUserPicks(ensemble);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
}
