package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Refraction.BranchAssignmentEntry;
import com.SoldeBex.Refraction.BranchAssignmentLocation;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_FontLibrary;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchColors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds branch assignments per map location: offset ranges, each with a time line. It interpolates
 * them to any point and applies them to ensembles. Listeners hear through broadcast when locations
 * are added, removed or set.
 */
public class BranchAssignment extends GenericObjectListener implements Java2D_PaintableInterface, Serializable
{
        /**
         * Chooses how fast the distance weight falls off in interpolateBranchAtLocation and
         * interpolateCurrentLocation; InverseFourth squares whatever weight the other choice would
         * give, so near locations dominate far more strongly.
         */
        public enum InterpolationMethod
        {
                InverseSquare, // default
                InverseFourth
        }


        /**
         * Read afresh by every interpolation call, so a change takes effect on the next
         * interpolation; readFromNode overwrites it and writeToNode stores it as the InterpMethod
         * attribute.
         */
        protected InterpolationMethod m_interpolationMethod            = InterpolationMethod.InverseSquare;
        public    InterpolationMethod interpolationMethod()            { return m_interpolationMethod; }
        /**
         * The setter stores the value as given; readFromNode sets the field directly from the XML
         * text instead of going through here.
         */
        public             void       setInterpolationMethod(InterpolationMethod im) { m_interpolationMethod = im; }

        
        /**
         * Java2D_Paint compares supplementalData with these ordinals, so reordering the constants
         * changes which plot a caller gets.
         */
        public enum PlotType
        {
                /**
                 * Ordinal 0: Java2D_Paint compares the paint request against Map and Branch only,
                 * so this value draws nothing.
                 */
                None,
                /**
                 * Ordinal 1 selects mapPaint, which draws every location as a dot and records its
                 * pixel position.
                 */
                Map,
                /**
                 * Ordinal 2 selects branchPaint, the offset-time view of the current location.
                 */
                Branch
        };
        
        /**
         * Each entry is a straight segment from (MinimumOffset, TimeAtMinimumOffset) to
         * (MaximumOffset, TimeAtMaximumOffset); velocity is taken from its slope and delay time
         * from its intercept wherever the code needs them.
         */
        public static class Entry implements Serializable // an assignment range
        {
                /**
                 * -9999 marks a field that was never set.
                 */
                public int    Refractor             = -9999;
                /**
                 * Offsets and times keep -9999 only until something assigns them; every
                 * constructor path in this class sets all four.
                 */
                public double MinimumOffset         = -9999;
                public double MaximumOffset         = -9999;
                public double TimeAtMinimumOffset   = -9999;
                public double TimeAtMaximumOffset   = -9999;
                
                public int    PixelMinX, PixelMinY, PixelMaxX, PixelMaxY;
                
                /**
                 * Copies only the assignment values; the pixel fields of the copy stay 0.
                 */
                public Entry duplicate()
                {
                        // The copy is a fresh object, so editing it never changes the entry it
                        // came from.
                        Entry e = new Entry();
                        e.Refractor           = Refractor           ;
                        e.MinimumOffset       = MinimumOffset       ;
                        e.MaximumOffset       = MaximumOffset       ;
                        e.TimeAtMinimumOffset = TimeAtMinimumOffset ;
                        e.TimeAtMaximumOffset = TimeAtMaximumOffset ;
                        return e;
                }
                
                /**
                 * Moves both ends along the line through the two (offset, time) points, so the
                 * slope is kept. min must be at least 1 below max, otherwise nothing changes.
                 */
                public void resetOffsets(double min, double max)
                {
                        try
                        {
                                // The offsets must differ by more than 1: with max 500, a min of
                                // 499 returns here just as 500 or 600 would.
                                if (min >= max - 1.0) return;
                                
                                // Both differences are taken from the old endpoints, before any
                                // field is overwritten, because they define the line the new ends
                                // are placed on.
                                double dx    = MaximumOffset       - MinimumOffset       ;
                                double dt    = TimeAtMaximumOffset - TimeAtMinimumOffset ;

                                // With a flat or falling time range the times stay as they are and
                                // only the offsets change.
                                if (dt > 0.0)
                                {
                                        // alpha is offset per unit time and beta the offset at
                                        // time 0. Points 100 at 50 and 600 at 150 give alpha 5 and
                                        // beta -150, so a new minimum of 200 gets time (200 + 150)
                                        // / 5 = 70.
                                        double alpha = dx / dt;
                                        double beta  = MinimumOffset - alpha * TimeAtMinimumOffset;

                                        // Inverts offset = alpha * time + beta for each new end,
                                        // so the new points stay on the old line.
                                        TimeAtMinimumOffset = (min - beta) / alpha;
                                        TimeAtMaximumOffset = (max - beta) / alpha;
                                }
                                
                                // Offsets are assigned last because beta above was derived from
                                // the old MinimumOffset.
                                MinimumOffset       = min;
                                MaximumOffset       = max;
                        }
                        catch (Exception error) { ExceptionMonitor.add(error); }
                }
                
                /**
                 * Moves only the lower end along the entry's line; the maximum offset and its time
                 * stay. With points 100 at 50 and 600 at 150 (alpha 5, beta -150), a new minimum
                 * of 300 gets time (300 + 150) / 5 = 90.
                 */
                public void resetMinimumOffset(double v)
                {
                        try
                        {
                                // Clamped to stay at least 1 below the maximum. dx and dt still
                                // use the old offsets, which define the line.
                                v = Math.min(v, MaximumOffset - 1.0);
                                
                                // Old endpoints again, so the line is the one before this call,
                                // not one built from the clamped value.
                                double dx    = MaximumOffset       - MinimumOffset       ;
                                double dt    = TimeAtMaximumOffset - TimeAtMinimumOffset ;

                                if (dt > 0.0)
                                {
                                        double alpha = dx / dt;
                                        double beta  = MinimumOffset - alpha * TimeAtMinimumOffset;

                                        // Only the lower time changes; when dt is not positive the
                                        // old time is kept next to the new offset.
                                        TimeAtMinimumOffset = (v - beta) / alpha;
                                }

                                MinimumOffset = v;
                        }
                        catch (Exception error) { ExceptionMonitor.add(error); }
                }
                /**
                 * Moves only the upper end along the entry's line. With points 100 at 50 and 600
                 * at 150, a new maximum of 800 gets time (800 + 150) / 5 = 190; asking for 50 is
                 * first raised to 101.
                 */
                public void resetMaximumOffset(double v)
                {
                        try
                        {
                                // Clamped to stay at least 1 above the minimum, then placed on the
                                // line through the old endpoints.
                                v = Math.max(v, MinimumOffset + 1.0);
                                
                                double dx    = MaximumOffset       - MinimumOffset       ;
                                double dt    = TimeAtMaximumOffset - TimeAtMinimumOffset ;

                                if (dt > 0.0)
                                {
                                        double alpha = dx / dt;
                                        double beta  = MinimumOffset - alpha * TimeAtMinimumOffset;

                                        // Only the upper time moves; with a flat or falling time
                                        // range it keeps its old value.
                                        TimeAtMaximumOffset = (v - beta) / alpha;
                                }

                                MaximumOffset = v;
                        }
                        catch (Exception error) { ExceptionMonitor.add(error); }
                }

                
        }
        /**
         * Used by Location.sort, and through it by checkOffsetRanges and writeToNode, to put each
         * location's entries in ascending refractor order.
         */
        public static class Sorter_Refractor implements Comparator<Entry> // sorts offset ranges at a given location
        {
                @Override public int compare(Entry e1, Entry e2)
                {
                        // A failure during comparison is logged and counted as equal, so sorting
                        // carries on rather than stopping.
                        try
                        {
                                // Order depends only on Refractor, never on offsets; equal
                                // refractors compare as 0.
                                if      (e1.Refractor == e2.Refractor) return 0;
                                else if (e1.Refractor >= e2.Refractor) return 1;
                                else                                   return -1;
                        }
                        catch (Exception error) { ExceptionMonitor.add(error); return 0; }
                }
        }
        
        /**
         * EntryList holds what was set by the user or read from file; InterpList holds values
         * averaged from the other locations and is rebuilt whenever this location becomes current.
         */
        public static class Location implements Serializable // an XY location and collection of above, one location contains all branch assignments
        {
                /**
                 * World coordinates; the interpolation weights and selectLocation_Coords both
                 * measure distance from these.
                 */
                public double                    X, Y;
                /**
                 * Nothing here stops two entries with the same refractor; hasBranch finds either
                 * and setBranch updates the later one.
                 */
                public ArrayList<Entry>          EntryList  = new ArrayList<Entry>();
                public int                       PixelX, PixelY; // to prep for paint
                /**
                 * Copies X, Y and every entry; the copy's pixel position is 0 and its InterpList
                 * empty.
                 */
                public Location duplicate()
                {
                        // Any exception is logged and null is returned instead of a copy.
                        try
                        {
                                Location loc = new Location();
                                loc.X    = X;
                                loc.Y    = Y;
                                // Each entry is duplicated, so the copy's entries can be edited
                                // without touching this location.
                                for (Entry entry : EntryList) loc.EntryList.add(   entry.duplicate() );
                                
                                return loc;
                        }
                        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
                }
                
                /**
                 * Drops the existing <to> entries, then relabels every <from> entry as <to>, so
                 * <from> has no entries afterwards. Branch numbers below 1, and from == to, are
                 * ignored.
                 */
                public void copy(int from, int to)
                {
                        try
                        {
                                if ( from == to ) return;
                                if ( from < 1 || to < 1 ) return;
                                
                                Entry entry;
                                
                                // Walks backward so removing element n does not shift the ones
                                // still to be checked.
                                for (int n=EntryList.size()-1; n>=0; n--) // remove any current assignments for <to>
                                {
                                        entry = EntryList.get(n);
                                        
                                        if ( entry.Refractor == to ) EntryList.remove(n);
                                }
                                
                                // Entries are relabelled in place, not duplicated: entries for 1,
                                // 2, 1 with copy(1, 3) become 3, 2, 3.
                                for ( Entry eez: EntryList ) // copy all assignments for <from> to <to>
                                {
                                        if ( eez.Refractor == from ) eez.Refractor = to;
                                }
                        }
                        catch (Exception ex) { ExceptionMonitor.add(ex); }
                }
                
                /**
                 * Checks only this location's stored entries, not InterpList; branchPaint relies
                 * on that to pick which interpolated branches to draw dashed.
                 */
                public boolean hasBranch(int b)
                {
                        try { for (Entry entry: EntryList) if (b == entry.Refractor) return true; return false; }
                        catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
                }
                
                /**
                 * Ascending refractor. Collections.sort is stable, so entries with the same
                 * refractor keep their order.
                 */
                public void sort()
                {
                        try
                        {
                                // A list of zero or one entries is already in order.
                                if (EntryList.size() < 2) return;
                                
                                // Reorders EntryList itself, so anything holding an index into the
                                // list sees different entries afterwards.
                                Collections.sort(EntryList, new Sorter_Refractor() );
                        }
                        catch (Exception ex) { ExceptionMonitor.add(ex); }
                }
                
                /**
                 * Not copied by duplicate and not written by writeToNode, so it exists only while
                 * the location is current and is rebuilt by interpolateCurrentLocation.
                 */
                public ArrayList<Entry>          InterpList = new ArrayList<Entry>();  // these is the current interpolated ranges

        }
        
        /**
         * Public and mutable; importCSV replaces the list object itself, so code holding the old
         * reference afterwards sees the old list.
         */
        public ArrayList<Location>           LocationList = new ArrayList<Location>();

        /**
         * Adds copies, so later edits here do not reach the Location objects of the given list.
         */
        public void mergeOtherLocationList(ArrayList<Location> list)
        {
                // Each location is duplicated, so entries added here are independent objects.
                try { for (Location loc : list) LocationList.add(loc.duplicate() ); }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * The one location the user is editing: set by the select methods, cleared by
         * removeClosest, clearLocation and printMouseMoveStuff, spared by removeEmpty and left out
         * of its own interpolation.
         */
        protected Location       m_currentLocation;     public Location            currentLocation() { return m_currentLocation;   }
        /**
         * Only used to number and colour the last help line in branchPaint.
         */
        public    int            DefiningBranch = 1;

        public static final String PlotTypeMap    = "PlotTypeMap";
        public static final String PlotTypeBranch = "PlotTypeBranch";
        
        protected PlotType  m_plotType       = PlotType.None;
        /**
         * Fill for locations that have entries; alpha 100 of 255 lets overlapping dots show
         * through.
         */
        protected Color     m_dotColor       = new Color( 110, 110, 255, 100 );
        /**
         * Background of the help box drawn at the top right of the branch view.
         */
        protected Color     m_boxColor       = new Color( 255, 255, 222);
        /**
         * First help line; the box width is measured from this text alone.
         */
        protected String    m_branchMessage  = "Press \"1\" to define branch 1, \"2\" to define branch 2, etc.";
        /**
         * Second help line, drawn left-aligned with the first.
         */
        protected String    m_interpMessage  = "Dashed lines show interpolated values";
       
        /**
         * When true, branchPaint draws a translucent band around each stored entry; saved and read
         * as ShowKill.
         */
        protected boolean m_showKillRadius  = true;             public boolean   getShowKillRadius()                { return m_showKillRadius;     }
                                                                public void      setShowKillRadius(boolean show) {        m_showKillRadius = show; }
                        
        /**
         * Half-height of the band in time units; the setter keeps it non-negative, while
         * readFromNode assigns the XML value directly.
         */
        protected double  m_killRadius      = 40.0;             public void   setKillRadius(double radius) { m_killRadius = Math.max(0.0, radius); } 
                                                                public double getKillRadius() { return m_killRadius; }
        
        /**
         * Alpha 50 keeps the band faint enough for the lines to show through.
         */
        protected Color   m_killColor       = new Color(200, 200, 200, 50);

        /**
         * Four corners of one band; shared by every entry drawn, so each paint overwrites them.
         */
        protected int[] m_polyX = new int[4]; // kill radius polygon
        protected int[] m_polyY = new int[4];

        /**
         * Only branchPaint reads these two; with ApplyLMO the drawn times are reduced by 1000 *
         * offset / VelLMO.
         */
        public boolean ApplyLMO  = false;
        public double  VelLMO    = 100.0;
        /**
         * Only branchPaint reads this; when true every drawn line sits at time 0.
         */
        public boolean ModelApplied = false;
        
        /**
         * Element and attribute names shared by readFromNode and writeToNode, so a saved file
         * reads back with the same keys.
         */
        protected static final String KeyLocation             = "Location";
        protected static final String KeyX                    = "X";
        protected static final String KeyY                    = "Y";
        protected static final String KeyEntry                = "Entry";
        protected static final String KeyRefractor            = "Refractor";
        protected static final String KeyMinimumOffset        = "MinimumOffset";
        protected static final String KeyMaximumOffset        = "MaximumOffset";
        protected static final String KeyTimeAtMinimumOffset  = "TimeAtMinimumOffset";
        protected static final String KeyTimeAtMaximumOffset  = "TimeAtMaximumOffset";
         
        /**
         * Starts with no locations, no selection and the field defaults above.
         */
        public BranchAssignment()
        {
        }
        
        /**
         * Copies the values of each BranchAssignmentLocation; interpolation method and kill
         * settings keep their defaults.
         */
        public BranchAssignment(BranchAssignmentLocation[] branchAssignmentLocation)
        {
        	// One Location per input location and one Entry per input entry; the input objects are
        	// read, not kept.
        	for (BranchAssignmentLocation branchLocation : branchAssignmentLocation)
        	{
        		Location location = new Location();
                location.X = branchLocation.getX();
                location.Y = branchLocation.getY();
        		// Pixel fields stay 0 until the first map paint sets them.
        		for(BranchAssignmentEntry branchEntry : branchLocation.getEntries())
        		{
        			Entry entry = new Entry();
        			entry.MinimumOffset       = branchEntry.getMinOffset();
                    entry.MaximumOffset       = branchEntry.getMaxOffset();
                    entry.TimeAtMinimumOffset = branchEntry.getTimeAtMinOffset();
                    entry.TimeAtMaximumOffset = branchEntry.getTimeAtMaxOffset();
                    entry.Refractor           = branchEntry.getRefractor();
                    location.EntryList.add(entry);
        		}
        		LocationList.add(location);
        	}
        }
        /**
         * Writes one summary line per branch 1..maxBranch(). A branch number with no entries
         * reports as not valid, since minOff stays at Double.MAX_VALUE.
         */
        public void prepHistory(History h)
        {
                try
                {
                        // Counts locations, not entries; a list holding only empty locations gets
                        // past this test and reports by branch below.
                        int num = LocationList.size();
                        
                        // The header line is added even when nothing is assigned.
                        h.addWithTime("Branch assignment modified");
                        if (num == 0)
                        {
                                h.add("No branches assigned");
                                return;
                        }

                        // Branch numbers are walked from 1 to the highest refractor present, so a
                        // gap such as branches 1 and 3 reports 2 as not valid.
                        int max = maxBranch();
                        
			h.add("Maximum branch = " + Integer.toString(max) );
			for(int b=1; b<=max; b++)
			{
				// Double.MIN_VALUE is the smallest positive double, so maxOff starts just above 0
				// and any branch entry with a larger maximum replaces it.
				double minOff = Double.MAX_VALUE;
				double maxOff = Double.MIN_VALUE;
				
				// Scans every location, so the reported range is the widest across the map, not at
				// one point.
				for (Location location : LocationList) for (Entry entry : location.EntryList)
				{
					if (entry.Refractor == b)
					{
						minOff = Math.min(minOff, entry.MinimumOffset);
						maxOff = Math.max(maxOff, entry.MaximumOffset);
					}
				}
				
				if (minOff > maxOff) h.add(String.format("Branch for refractor %d not valid", b) );
				else                 h.add(String.format("Branch %d offset range: %d - %d", b, (int)minOff, (int)maxOff));
			}

                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Runs Location.copy at every location, so <from> is relabelled <to> everywhere.
         */
        public void copy(int from, int to)
        {
                try
                {
                        // Each location drops its own <to> entries first, so a location without
                        // <from> entries loses its <to> entries as well.
                        for (Location location : LocationList) location.copy(from, to);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Uses the shot–receiver midpoint and the geometry offset; Offset is read after
         * prepOffAz(), so keep that call first.
         */
        public void assignBranch_UsingGeomErrorData(Ensemble ensemble) // writes the branch into EnsembleTrace.GeometryError.Branch
        {
                try
                {
                        // One getBranch call per trace, and each runs one interpolation per
                        // branch, so the cost grows with traces times branches times entries.
                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                        	EnsembleTrace.GeometryError geomError = ensemble.trace(n).geometryErrorData();

                                geomError.prepOffAz();

                                // Halfway between shot and receiver: shot at (0, 0) and receiver
                                // at (800, 600) give (400, 300).
                                double mx  = 0.5 * ( geomError.ShotX  +  geomError.ReceiverX);
                                double my  = 0.5 * ( geomError.ShotY  +  geomError.ReceiverY);
                                double off = geomError.Offset;
                                
                                // Receives -9999 when no branch covers the offset at that
                                // midpoint.
                                geomError.Branch = getBranch(mx, my, off);
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Finds or adds the Int column <branchName> in the Trace table and fills it from CdpX,
         * CdpY and Offset. -9999 marks a trace with no matching branch, the same value getBranch
         * returns.
         */
        public void assignBranch(Ensemble ensemble, String branchName)
        {
                try
                {
                        // An empty ensemble returns before the column is added, so the dictionary
                        // is not touched.
                        if (ensemble.traceCount() < 1) return;
                        
                        int headerIndex_BranchUser =           ensemble.dictionary().addEntry("Trace", branchName, DataType.Int);
                        // Offset, CdpX and CdpY are looked up, not added, so they must already be
                        // present.
                        int headerIndex_Offset     =           ensemble.dictionary().getEntryIndex("Trace", "Offset");
                        int headerIndex_MidX       =           ensemble.dictionary().getEntryIndex("Trace", "CdpX");
                        int headerIndex_MidY       =           ensemble.dictionary().getEntryIndex("Trace", "CdpY");

                        
                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                                Column_Abstract header = ensemble.trace(n).header();

                                // Every trace first gets -9999, and that value stays when
                                // getBranch matches no branch.
                                header.putInt(headerIndex_BranchUser, -9999);
                                
                                // The stored CDP coordinates stand in for the midpoint here,
                                // unlike assignBranch_UsingGeomErrorData, which computes it.
                                double mx  = header.getDouble(headerIndex_MidX );
                                double my  = header.getDouble(headerIndex_MidY );
                                double off = header.getDouble(headerIndex_Offset);
                                
                                int    b   = getBranch(mx, my, off);
                                
                                header.putInt(headerIndex_BranchUser, b);
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * For each branch, adds -(shot DT + receiver DT), less that branch's mean, to the float
         * column <shiftName>. Sums of 10, 20 and 30 give a mean of -20 and shifts of +10, 0 and
         * -10.
         */
        public void shiftPicksUsingDelayTime_ZeroMean(Ensemble ensemble, String shiftName, String branchName)
        {
                try
                {
                        // maxBranch() is evaluated on every loop test; branches with no DT column
                        // in the ensemble are skipped below.
                        for (int branch=1; branch<=maxBranch(); branch++)
                        {
                                // Pecos.getColNameDT gives the per-branch delay-time column name
                                // that interpolateDelayTimeInfo creates.
                                String dtName = Pecos.getColNameDT(branch);

                                // A branch is skipped unless its DT column exists in both Shot and
                                // Receiver and both trace columns exist.
                                if (ensemble.dictionary().containsEntry("Shot"    , dtName      ) == false) continue;
                                if (ensemble.dictionary().containsEntry("Receiver", dtName      ) == false) continue;
                                if (ensemble.dictionary().containsEntry("Trace"   , branchName) == false) continue;
                                if (ensemble.dictionary().containsEntry("Trace"   , shiftName ) == false) continue;
                                
                                // Shot and Receiver delay times are read through the trace header,
                                // so each trace sees its own shot's and receiver's values.
                                int indexShotDT         = ensemble.dictionary().getEntryIndex("Shot"   , dtName      );
                                int indexRecDT          = ensemble.dictionary().getEntryIndex("Receiver", dtName      );
                                int indexBranch         = ensemble.dictionary().getEntryIndex("Trace"   , branchName );
                                int indexShift          = ensemble.dictionary().getEntryIndex("Trace"   , shiftName  );

                                // Starting just above 0 keeps the division finite: with no
                                // qualifying trace the sum is 0 and so is the mean.
                                double count            = 1.0e-30;
                                double sum              = 0.0;

                                for (int n=0; n<ensemble.traceCount(); n++)
                                {
                                        Column_Abstract header  = ensemble.trace(n).header();
                                        
                                        // Only traces labelled with this branch count; -9999 from
                                        // assignBranch never matches a branch number, since the
                                        // loop starts at 1.
                                        if ( header.getInt(indexBranch) != branch ) continue;
                                        

                                        double shotDT = header.getDouble(indexShotDT);
                                        double recDT  = header.getDouble(indexRecDT );

                                        // Non-positive delay times, such as the -9999 written by
                                        // interpolateDelayTimeInfo, stay out of the mean. The
                                        // second pass must use the same filter, or the shifts no
                                        // longer average to zero.
                                        if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                        // The negated sum of the two delay times; removing the
                                        // mean below leaves only the variation around it.
                                        double shift = 0.0 - ( shotDT + recDT );

                                        sum  += shift;
                                        count++;
                                }

                                // With no qualifying trace, 0 / 1e-30 gives a mean of 0 and the
                                // second pass changes nothing.
                                double averageShift = sum / count;

                                for (int n=0; n<ensemble.traceCount(); n++)
                                {
                                        Column_Abstract header  = ensemble.trace(n).header();

                                        // Must match the first pass's branch and delay-time
                                        // filters exactly for the applied shifts to average to
                                        // zero.
                                        if ( header.getInt(indexBranch) != branch ) continue;
                                        

                                        double shotDT = header.getDouble(indexShotDT);
                                        double recDT  = header.getDouble(indexRecDT );

                                        if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                        double shift  = 0.0 - ( shotDT + recDT );

                                        shift   -= averageShift;

                                        // Adds to what is already in the column, so repeated
                                        // calls, or calls for several branches, accumulate.
                                        float currentShift = header.getFloat(indexShift);
                                        // The double shift is narrowed to float before being
                                        // added, so very small differences may be lost.
                                        currentShift += (float)shift;
                                        header.putFloat(indexShift, currentShift);
                                }

                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        /**
         * One branch's delay times, zero-meaned over every trace, ignoring any branch column.
         */
        public void shiftAllPicksUsingDelayTime_ZeroMean(Ensemble ensemble, String shiftName, int branch)
        {
                try
                {
                        // Every trace takes part, whatever its branch label; only the delay-time
                        // filter below decides.
                        String dtName = Pecos.getColNameDT(branch);

                        if (ensemble.dictionary().containsEntry("Shot"    , dtName      ) == false) return;
                        if (ensemble.dictionary().containsEntry("Receiver", dtName      ) == false) return;
                        // No branch column is needed here, unlike the per-branch form.
                        if (ensemble.dictionary().containsEntry("Trace"   , shiftName ) == false) return;
                                
                        int indexShotDT         = ensemble.dictionary().getEntryIndex("Shot"   , dtName      );
                        int indexRecDT          = ensemble.dictionary().getEntryIndex("Receiver", dtName      );
                        int indexShift          = ensemble.dictionary().getEntryIndex("Trace"   , shiftName  );

                        // Same tiny seed as the per-branch form: no qualifying trace gives a mean
                        // of 0.
                        double count            = 1.0e-30;
                        double sum              = 0.0;

                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                                Column_Abstract header  = ensemble.trace(n).header();

                                double shotDT = header.getDouble(indexShotDT);
                                double recDT  = header.getDouble(indexRecDT );

                                // Same positive-delay filter in both passes, so the shifts of the
                                // traces used average to zero.
                                if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                double shift = 0.0 - ( shotDT + recDT );

                                sum  += shift;
                                count++;
                        }

                        // For example, two traces with delay sums 10 and 30 give shifts -10 and
                        // -30, a mean of -20, and applied shifts of +10 and -10.
                        double averageShift = sum / count;

                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                                Column_Abstract header  = ensemble.trace(n).header();

                                double shotDT = header.getDouble(indexShotDT);
                                double recDT  = header.getDouble(indexRecDT );

                                if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                double shift  = 0.0 - ( shotDT + recDT );

                                shift   -= averageShift;

                                // Accumulates into the existing float value, like the per-branch
                                // form.
                                float currentShift = header.getFloat(indexShift);
                                currentShift += (float)shift;
                                header.putFloat(indexShift, currentShift);
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        /**
         * Same per-branch zero-mean shift, applied to each trace's first-sample coordinate instead
         * of a header value.
         */
        public void shiftTracesUsingDelayTime_ZeroMean(Ensemble ensemble, String branchName)
        {
                // Loops over branches like shiftPicksUsingDelayTime_ZeroMean but needs no shift
                // column, because the result goes into the trace data.
                try
                {
                        for (int branch=1; branch<=maxBranch(); branch++)
                        {
                                String dtName = Pecos.getColNameDT(branch);

                                if (ensemble.dictionary().containsEntry("Shot"    , dtName      ) == false) continue;
                                if (ensemble.dictionary().containsEntry("Receiver", dtName      ) == false) continue;
                                if (ensemble.dictionary().containsEntry("Trace"   , branchName) == false) continue;

                                int indexShotDT         = ensemble.dictionary().getEntryIndex("Shot"   , dtName      );
                                int indexRecDT          = ensemble.dictionary().getEntryIndex("Receiver", dtName      );
                                int indexBranch         = ensemble.dictionary().getEntryIndex("Trace"   , branchName );

                                // Reset per branch, so each branch's shifts average to zero on
                                // their own.
                                double count            = 1.0e-30;
                                double sum              = 0.0;

                                for (int n=0; n<ensemble.traceCount(); n++)
                                {
                                        Column_Abstract header  = ensemble.trace(n).header();
                                        
                                        // Traces of other branches are left for their own
                                        // iteration.
                                        if ( header.getInt(indexBranch) != branch ) continue;
                                        

                                        double shotDT = header.getDouble(indexShotDT);
                                        double recDT  = header.getDouble(indexRecDT );

                                        if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                        double shift = 0.0 - ( shotDT + recDT );

                                        sum  += shift;
                                        count++;
                                }

                                // The mean over this branch's qualifying traces only.
                                double averageShift = sum / count;

                                for (int n=0; n<ensemble.traceCount(); n++)
                                {
                                        Column_Abstract header  = ensemble.trace(n).header();

                                        if ( header.getInt(indexBranch) != branch ) continue;
                                        

                                        double shotDT = header.getDouble(indexShotDT);
                                        double recDT  = header.getDouble(indexRecDT );

                                        if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                        double shift  = 0.0 - ( shotDT + recDT );

                                        shift   -= averageShift;


                                        // The shift goes to the trace's data wrapper, not a
                                        // header, so nothing records it in the headers.
                                        FloatArrayWrapper wrapper = ensemble.trace(n).data();
                                        // Called once per qualifying trace per call, so repeated
                                        // calls add up.
                                        wrapper.addShiftToFirstSampleCoord((float)shift);
                                }

                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        /**
         * Single-branch form of the trace shift, over every trace.
         */
        public void shiftAllTracesUsingDelayTime_ZeroMean(Ensemble ensemble, int branch)
        {
                try
                {
                        // Works on all traces; a missing delay-time column in either table makes
                        // the call do nothing.
                        String dtName = Pecos.getColNameDT(branch);

                        if (ensemble.dictionary().containsEntry("Shot"    , dtName      ) == false) return;
                        if (ensemble.dictionary().containsEntry("Receiver", dtName      ) == false) return;
                        
                        int indexShotDT         = ensemble.dictionary().getEntryIndex("Shot"   , dtName      );
                        int indexRecDT          = ensemble.dictionary().getEntryIndex("Receiver", dtName      );

                        // The same seed and two-pass pattern as the other zero-mean methods.
                        double count            = 1.0e-30;
                        double sum              = 0.0;

                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                                Column_Abstract header  = ensemble.trace(n).header();
                                
                                double shotDT = header.getDouble(indexShotDT);
                                double recDT  = header.getDouble(indexRecDT );

                                // Traces lacking a positive delay time on either side are skipped
                                // in both passes and keep their data unshifted.
                                if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                double shift = 0.0 - ( shotDT + recDT );

                                sum  += shift;
                                count++;
                        }

                        // Mean of the negated delay sums over the qualifying traces.
                        double averageShift = sum / count;

                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                                Column_Abstract header  = ensemble.trace(n).header();
                                

                                double shotDT = header.getDouble(indexShotDT);
                                double recDT  = header.getDouble(indexRecDT );

                                if ( shotDT <= 0.0 || recDT <= 0.0 ) continue;

                                double shift  = 0.0 - ( shotDT + recDT );

                                shift   -= averageShift;


                                // Every qualifying trace moves by its own delay sum less the mean.
                                FloatArrayWrapper wrapper = ensemble.trace(n).data();
                                wrapper.addShiftToFirstSampleCoord((float)shift);
                        }

                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        public void interpolateDelayTimeInfo(Ensemble ensemble)
        {
                try
                {
                        // Shot positions first, then receiver positions; each writes its own
                        // table's columns and the calls do not depend on each other.
                        interpolateDelayTimeInfo(ensemble, "Shot"    );
                        interpolateDelayTimeInfo(ensemble, "Receiver");
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        
        /**
         * Writes the interpolated delay time and velocity of every branch at each trace's
         * Easting/Northing in <table>.
         */
        public void interpolateDelayTimeInfo(Ensemble ensemble, String table)
        {
                try
                {
                        // Nothing is cleared or added when there are no traces.
                        if (ensemble.traceCount() < 1) return;


                        // Existing DT and velocity columns for branches 1 to 5 are set to -9999
                        // first, so values from a former, larger branch count do not survive.
                        // Branches above 5 are not cleared.
                        for (int branch=1; branch<=5; branch++)
                        {
                              if ( ensemble.dictionary().containsEntry(table, Pecos.getColNameDT(branch))  )
                              {
                                      int index = ensemble.dictionary().getEntryIndex(table, Pecos.getColNameDT(branch));
                                      for (int n=0; n<ensemble.traceCount(); n++) ensemble.trace(n).header().putDouble(index, -9999.0);
                              }
                              if ( ensemble.dictionary().containsEntry(table, Pecos.getColNameVel(branch)) )
                              {
                                      int index = ensemble.dictionary().getEntryIndex(table, Pecos.getColNameVel(branch));
                                      for (int n=0; n<ensemble.traceCount(); n++) ensemble.trace(n).header().putDouble(index, -9999.0);
                              }
                        }

                        // Zero iterations when there are no entries, so the columns stay as
                        // cleared above.
                        for (int branch=1; branch<=maxBranch(); branch++)
                        {
                                // Easting and Northing are looked up, not added, so the table must
                                // already have them; the same index comes back on every branch.
                                int indexX   =         ensemble.dictionary().getEntryIndex(table, "Easting"      );
                                int indexY   =         ensemble.dictionary().getEntryIndex(table, "Northing"     );

                                // addEntry gives the column index, creating the Double column if
                                // needed, for this table and branch.
                                int indexDT  = ensemble.dictionary().addEntry(table, Pecos.getColNameDT (branch), DataType.Double);
                                int indexVel = ensemble.dictionary().addEntry(table, Pecos.getColNameVel(branch), DataType.Double);


                                for (int n=0; n<ensemble.traceCount(); n++)
                                {
                                        Column_Abstract header  = ensemble.trace(n).header();
                                        
                                        double x     = header.getDouble(indexX );
                                        double y     = header.getDouble(indexY );

                                        // A branch with no entries leaves InterpolatedDt and
                                        // InterpolatedVel at 0.0, and that is what gets written.
                                        interpolateBranchAtLocation(branch, x, y);

                                        // Written for every trace, including shot or receiver rows
                                        // shared by several traces, which simply get the same
                                        // value again.
                                        header.putDouble(indexDT , InterpolatedDt );
                                        header.putDouble(indexVel, InterpolatedVel);
                                }

                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        
        /**
         * Branches are tried from 1 upward with inclusive bounds, so an offset on a shared
         * boundary goes to the lower branch. -9999 means no branch covers the offset.
         */
        public int getBranch(double x, double y, double offset)
        {
                try
                {
                        // Each call to interpolateBranchAtLocation overwrites the Interpolated*
                        // fields, so after a match they hold the matched branch's values and after
                        // a miss the last branch tried.
                        for (int branch=1; branch<=maxBranch(); branch++)
                        {
                                // Numbers with no entries anywhere are skipped instead of being
                                // tested against zero ranges.
                                if ( hasBranch(branch) == false ) continue;

                                interpolateBranchAtLocation(branch, x, y);

                                if (offset >= InterpolatedMinOff && offset <= InterpolatedMaxOff) return branch;
                        }
                        return -9999;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return -9999; }
        }
        
        /**
         * 0 means no branch range contains the offset; interpolateAtLocation sets a branch number
         * on a match.
         */
        public int    Location_ExactBranch  = 0;
        /**
         * True when the offset lies below branch 1's interpolated minimum.
         */
        public boolean Location_OffsetLessThanFirst;
        /**
         * True when the offset lies above the highest branch's interpolated maximum.
         */
        public boolean Location_OffsetMoreThanLast;
        /**
         * Branch numbers whose values were blended: equal at an end, consecutive in a gap, -9999
         * on an exact match.
         */
        public int     Location_BranchMinIndex;
        public int     Location_BranchMaxIndex;
        /**
         * Share taken from the higher branch: 1.0 means entirely that branch.
         */
        public double  Location_BranchFraction;
        /**
         * Blended or exact velocity at the point, in the same units as the stored entries imply.
         */
        public double  Location_Velocity;
        /**
         * Blended or exact delay time at the point.
         */
        public double  Location_DelayTime;
        /**
         * Modelled pick time for the offset: two delay times plus offset over velocity.
         */
        public double  Location_PickTime;
        
        /**
         * Fills the Location_* fields. A match sets Location_ExactBranch. An offset below branch
         * 1, or past the last branch, flags the end it fell off. An offset in a gap blends the two
         * neighbouring branches. Location_BranchFraction is not reset, so it keeps its old value
         * on an exact match.
         */
        public void interpolateAtLocation(double x, double y, double offset)
        {
                try
                {
                        // Flags and indexes are reset on each call, so the caller can read them
                        // after any return.
                        Location_OffsetLessThanFirst   = false;
                        Location_OffsetMoreThanLast    = false;
                        Location_ExactBranch           = 0;
                        Location_BranchMinIndex        = -9999;
                        Location_BranchMaxIndex        = -9999;
                        
                        // Values from the most recent branch wholly below the offset; they start
                        // at 0 before any branch has been passed.
                        double oldMaxOff = 0.0;
                        double priorVel  = 0.0;
                        double priorDT   = 0.0;

                        // maxBranch() is evaluated on every loop test, as in getBranch.
                        for (int branch=1; branch<=maxBranch(); branch++)
                        {
                                // Skipped numbers leave the carried prior values untouched.
                                if ( hasBranch(branch) == false ) continue;

                                interpolateBranchAtLocation(branch, x, y);
                                
                                // Set before the range tests, so the exact match and both end
                                // cases keep this branch's values.
                                Location_Velocity = InterpolatedVel;
                                Location_DelayTime= InterpolatedDt;
                                // Same travel-time form as the stored entries: dt 15, vel 5000 and
                                // offset 600 give 2 * 15 + 1000 * 600 / 5000 = 150.
                                Location_PickTime = 2.00 * Location_DelayTime + 1000.0 * offset / Location_Velocity;

                                if (offset >= InterpolatedMinOff && offset <= InterpolatedMaxOff) 
                                {
                                        Location_ExactBranch   = branch;
                                        return;
                                }

                                // Equality with the minimum was already an exact match above, so
                                // this catches offsets strictly below branch 1.
                                if (branch == 1      && offset <= InterpolatedMinOff)
                                {
                                        Location_OffsetLessThanFirst   = true;
                                        Location_BranchMinIndex        = 1;
                                        Location_BranchMaxIndex        = 1;
                                        Location_BranchFraction       = 1.0;
                                        return;
                                }
                                // Beyond the highest branch the values stay those of that branch,
                                // extrapolated along its line.
                                if (branch == maxBranch() && offset > InterpolatedMaxOff)
                                {
                                        Location_OffsetMoreThanLast    = true;
                                        Location_BranchMinIndex        = branch;
                                        Location_BranchMaxIndex        = branch;
                                        Location_BranchFraction       = 1.0;
                                        return;
                                }

                                // Reached only for a branch whose range starts above the offset
                                // while an earlier branch ended below it, so the offset sits in
                                // the gap between them.
                                if (offset <= InterpolatedMinOff)
                                {
                                        // The lower index is the branch number just below,
                                        // whatever branch the prior values came from.
                                        Location_BranchMinIndex        = branch - 1; 
                                        Location_BranchMaxIndex        = branch;

                                        // Linear blend across the gap: previous maximum 500, this
                                        // minimum 700 and offset 550 give a fraction of 50 / 200 =
                                        // 0.25. The values are then 75% the previous branch and
                                        // 25% this one.
                                        double r1 = offset             - oldMaxOff;
                                        double r2 = InterpolatedMinOff - oldMaxOff;

                                        Location_BranchFraction       = 1.0;
                                        // A gap of 0.1 or less is not divided by; it takes this
                                        // branch's values in full.
                                        if (r2 > 0.1) Location_BranchFraction = r1 / r2;

                                        // Velocity and delay time are blended separately and the
                                        // pick time is rebuilt from the blend.
                                        Location_Velocity = ( 1.0 -  Location_BranchFraction) * priorVel + Location_BranchFraction * InterpolatedVel;
                                        Location_DelayTime= ( 1.0 -  Location_BranchFraction) * priorDT  + Location_BranchFraction * InterpolatedDt;
                                        Location_PickTime = 2.00 * Location_DelayTime + 1000.0 * offset / Location_Velocity;

                                        return;
                                }


                                // Carried forward only from branches whose range lies wholly below
                                // the offset.
                                priorVel  = InterpolatedVel;
                                priorDT   = InterpolatedDt;
                                oldMaxOff = InterpolatedMaxOff;
                        }

                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Lowest |1000 * dx / dt| over all entries of the branch; logs and throws when the branch
         * has no entries.
         */
        public double getMinimumBranchVelocity(int branch) throws Exception
        {
                try
                {
                        // Left at MAX_VALUE when no entry matches, which the check below turns
                        // into an exception.
                        double min = Double.MAX_VALUE;

                        for (Location location : LocationList) for (Entry entry : location.EntryList)
                        {
                                if (branch == entry.Refractor)
                                {
                                        double dx    = entry.MaximumOffset       - entry.MinimumOffset       ;
                                        double dt    = entry.TimeAtMaximumOffset - entry.TimeAtMinimumOffset ;

                                        // The absolute value makes a falling line count by its
                                        // magnitude: entries with dx 500, dt 100 and dx 400, dt
                                        // -100 give 5000 and 4000, so 4000 is returned.
                                        double v = Math.abs( 1000.0 * dx / dt );

                                        min = Math.min(min, v);
                                }
                        }

                        // 1e20 is far above any real velocity, so this fires only when no entry of
                        // the branch was found.
                        if (min > 1.0e+20) throw new Exception("Branch not valid");

                        return min;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        /**
         * Smallest MinimumOffset of the branch; logs and throws when the branch has no entries.
         */
        public double getMinimumBranchOffset(int branch) throws Exception
        {
                try
                {
                        // Stays at MAX_VALUE when the branch has no entries.
                        double min = Double.MAX_VALUE;

                        for (Location location : LocationList) for (Entry entry : location.EntryList)
                        {
                                if (branch == entry.Refractor)
                                {
                                        // The smallest minimum over every location, not at any one
                                        // point.
                                        min = Math.min(min, entry.MinimumOffset);
                                }
                        }

                        if (min > 1.0e+20) throw new Exception("Branch not valid");

                        return min;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        /**
         * Largest MaximumOffset over all entries of the branch, across every location; an
         * exception is logged and rethrown to the caller.
         */
        public double getMaximumBranchOffset(int branch) throws Exception
        {
                try
                {
                        // Double.MIN_VALUE is the smallest positive double, the starting point for
                        // the maximum search.
                        double max = Double.MIN_VALUE;

                        for (Location location : LocationList) for (Entry entry : location.EntryList)
                        {
                                if (branch == entry.Refractor)
                                {
                                        max = Math.max(max, entry.MaximumOffset);
                                }
                        }

                        if (max > 1.0e+20) throw new Exception("Branch not valid");

                        return max;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        /**
         * Returns false and changes nothing when the branch has no entries or the ensemble is
         * empty. Needs Easting and Northing in Shot and Receiver and Offset in Trace.
         */
        public boolean apply_interactive_model(Ensemble ensemble, int branch)
        {
                try
                {
                        // The ensemble is left unshifted if the branch has no entries anywhere.
                        if ( hasBranch(branch) == false ) return false;
                        
                        if (ensemble.traceCount() < 1)    return false;

                        // Looked up once; the same indexes are used for every trace's header.
                        int indexShotX   =         ensemble.dictionary().getEntryIndex("Shot"   , "Easting"       );
                        int indexShotY   =         ensemble.dictionary().getEntryIndex("Shot"   , "Northing"      );
                        int indexRecX    =         ensemble.dictionary().getEntryIndex("Receiver", "Easting"       );
                        int indexRecY    =         ensemble.dictionary().getEntryIndex("Receiver", "Northing"      );
                        int indexOff     =         ensemble.dictionary().getEntryIndex("Trace"    , "Offset"       );

                        for (int n=0; n<ensemble.traceCount(); n++)
                        {
                                EnsembleTrace trace = ensemble.trace(n);
                                
                                // Offset and both positions come from the trace header, which
                                // exposes the trace's shot and receiver columns by index.
                                double off = trace.header().getDouble(indexOff );
                                double sx  = trace.header().getDouble(indexShotX);
                                double sy  = trace.header().getDouble(indexShotY);
                                double rx  = trace.header().getDouble(indexRecX);
                                double ry  = trace.header().getDouble(indexRecY);

                                // Both interpolations write the same Interpolated* fields, so the
                                // shot values must be copied out before the receiver call.
                                interpolateBranchAtLocation(branch, sx, sy);
                                double vels = InterpolatedVel;
                                double dts  = InterpolatedDt;

                                interpolateBranchAtLocation(branch, rx, ry);
                                double velr = InterpolatedVel;
                                double dtr  =InterpolatedDt;

                                // Delay times add per side while velocity is averaged: dts 15, dtr
                                // 20 and velocities 5000 and 3000 give vel 4000; offset 800 then
                                // gives t = 35 + 1000 * 800 / 4000 = 235.
                                double vel = 0.5 * ( velr + vels );

                                // Each side contributes one delay time here, unlike the 2 * dt
                                // used for a single location elsewhere.
                                double t   = dts + dtr + 1000.0 * off / vel;

                                // The modelled time is subtracted from each trace's first-sample
                                // coordinate; running this twice shifts twice.
                                trace.data().addShiftToFirstSampleCoord( -(float)t );
                        }

                        return true;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
        }
        
        /**
         * Picks which interpolated value createPointArray uses as each point's colour value.
         */
        public static enum MapPlotType
        {
               Velocity,
               DelayTime,
               MinOffset,
               MaxOffset,
               OffsetRange,
               InterpolatedV0
        };
        
        /**
         * One point per unkilled shot row, then per unkilled receiver row, coloured by the chosen
         * value of the branch interpolated there. Returns null if the branch has no entries or
         * every row is killed.
         */
        public Java2D_PaintablePointArray createPointArray(MapPlotType pt, int branch)
        {
                try
                {
                        // Returns null before touching either table when the branch has no
                        // entries.
                        if ( hasBranch(branch) == false ) return null;
                        
                        Java2D_PaintablePointArray ppa = null;

                        // Counts unkilled rows in both tables together, so one array holds shots
                        // followed by receivers.
                        int   numValid = 0;

                        // The first pass only counts, to size the array. The fill pass must use
                        // the same Killed filter in the same table order, or counter runs past the
                        // length.
                        for (int t=0; t<=1; t++)
                        {
                                // Both tables come from the project singleton, so the points
                                // follow whatever project is loaded.
                                Table_Abstract table = RefractionStaticsProject.singleton().shotTable();;

                                if (t == 1) table =  RefractionStaticsProject.singleton().receiverTable();

                                // Killed rows are left out of both the count and the fill.
                                int indexKilled     = table.column_indexOfColumn("Killed");

                                for (int r=0; r<table.row_count(); r++)
                                {
                                        if ( table.getBool(r, indexKilled) == false ) numValid++;
                                }
                        }

                        // No unkilled rows means no array.
                        if (numValid < 1) return null;
                        
                        ppa = new Java2D_PaintablePointArray();
                        // Sized to the exact count from the first pass.
                        ppa.setLength(numValid);

                        // Runs across both tables, so receiver points follow the last shot point.
                        int   counter = 0;

                        for (int t=0; t<=1; t++)
                        {
                                Table_Abstract table = RefractionStaticsProject.singleton().shotTable();;

                                if (t == 1) table =  RefractionStaticsProject.singleton().receiverTable();

                                int indexKilled     = table.column_indexOfColumn("Killed");
                                // Easting and Northing are found by column name in each table.
                                int indexX          = table.column_indexOfColumn("Easting"    );
                                int indexY          = table.column_indexOfColumn("Northing"   );

                                for (int r=0; r<table.row_count(); r++)
                                {
                                        if ( table.getBool(r, indexKilled) == false )
                                        {
                                                double x = table.getDouble(r, indexX);
                                                double y = table.getDouble(r, indexY);

                                                // One interpolation per unkilled row; the fields
                                                // read just below belong to this point.
                                                interpolateBranchAtLocation(branch, x, y);
                                                
                                                ppa.setX(counter, x);
                                                ppa.setY(counter, y);
                                                
                                                // A MapPlotType with no line here leaves the point's
                                                // colour value unset.
                                                if (pt == MapPlotType.InterpolatedV0) ppa.setC(counter, InterpolatedV0);
                                                if (pt == MapPlotType.DelayTime)      ppa.setC(counter, InterpolatedDt);
                                                if (pt == MapPlotType.Velocity)       ppa.setC(counter, InterpolatedVel);
                                                if (pt == MapPlotType.MinOffset)      ppa.setC(counter, InterpolatedMinOff);
                                                if (pt == MapPlotType.MaxOffset)      ppa.setC(counter, InterpolatedMaxOff);
                                                if (pt == MapPlotType.OffsetRange)    ppa.setC(counter, InterpolatedMaxOff - InterpolatedMinOff);

                                                // Advanced only for unkilled rows, keeping the fill
                                                // in step with the first pass's count.
                                                counter++;
                                        }
                                }

                        }

                        
                        return ppa;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
        }
        
        /**
         * Scratch results of interpolateBranchAtLocation. Every call overwrites all of them, so
         * copy what is needed before the next call.
         */
        public boolean InterpolatedValid = false;
        /**
         * The branch asked for in the last call, set whether or not that branch was found.
         */
        public int    InterpolatedBranch = 0;
        /**
         * Weighted average of MinimumOffset over the branch's entries.
         */
        public double InterpolatedMinOff = 0.0;
        /**
         * Weighted average of MaximumOffset over the branch's entries.
         */
        public double InterpolatedMaxOff = 0.0;
        /**
         * Weighted average of each entry's own slope velocity, not a velocity from averaged
         * points.
         */
        public double InterpolatedVel    = 0.0;
        /**
         * Weighted average of each entry's own delay time.
         */
        public double InterpolatedDt     = 0.0;
        public double InterpolatedV0     = 0.0; // V0 is the delay velocity, the averaged apparent velocity of the weathering layer

        /**
         * Averages the stored entries of one branch at (x, y), weighting by distance, and leaves
         * the result in the Interpolated* fields. It returns false when the branch has no entries
         * anywhere; InterpolatedValid is then false and every value is 0.0.
         */
        public boolean interpolateBranchAtLocation(int branch, double x, double y)
        {
                try
                {
                        // Valid is cleared first and set true only at the end, so any early return
                        // or exception leaves it false.
                        InterpolatedValid  = false;
                        InterpolatedBranch = branch;

                        double w;
                        
                        double dx, dy, rsq;
                        // Seeding the sums with 1e-80 keeps the divisions finite when nothing
                        // contributes; with no refractor 1 entries V0 comes out 0.0.
                        double sumWeightV0 = 1.0e-80;
                        double sumWeight   = 1.0e-80;
                        
                        // Cleared before summing, so nothing from the previous call leaks into
                        // this one.
                        InterpolatedMinOff = 0.0;
                        InterpolatedMaxOff = 0.0;
                        InterpolatedVel    = 0.0;
                        InterpolatedDt     = 0.0;
                        InterpolatedV0     = 0.0;

                        // Every entry at every location is visited; the two blocks below can both
                        // run for one entry when branch is 1.
                        for (Location location : LocationList) for (Entry entry : location.EntryList)
                        {
                                if ( entry.Refractor == 1 )
                                {
                                        // Squared world distance from the point to the entry's
                                        // location.
                                        dx  = x - location.X;
                                        dy  = y - location.Y;
                                        rsq = dx * dx + dy * dy;
                                        // The weight is 1e10 / (1 + r²). The 1 keeps a point that
                                        // sits on a location finite, giving it 1e10; a location
                                        // 100 units away gets about 999,900. InverseFourth squares
                                        // this, to 1e20 and about 1e12.
                                        w   = 1.0e+10 / ( 1.0 + rsq );

                                        if (m_interpolationMethod == InterpolationMethod.InverseFourth) w = w * w;
                                        
                                        // V0 always comes from refractor 1 entries, whatever
                                        // branch is asked for. It keeps its own weight sum, so it
                                        // has a value even when the requested branch is not 1.
                                        sumWeightV0  += w;

                                        // Apparent velocity from the origin to the first point:
                                        // MinimumOffset 100 at time 50 gives 1000 * 100 / 50 =
                                        // 2000.
                                        double v0 = 1000.0 * entry.MinimumOffset / entry.TimeAtMinimumOffset;
                                        
                                        // Weighted sum, divided by sumWeightV0 after the loop.
                                        InterpolatedV0  += v0*w;
                                }


                                // Independent of the block above, so branch 1 entries add to both
                                // sums.
                                if ( branch == entry.Refractor )
                                {
                                        dx  = x - location.X;
                                        dy  = y - location.Y;
                                        rsq = dx * dx + dy * dy;
                                        // The same weight as for V0, so both averages use one
                                        // distance rule.
                                        w   = 1.0e+10 / ( 1.0 + rsq );

                                        if (m_interpolationMethod == InterpolationMethod.InverseFourth) w = w*w;
                                        
                                        // sumWeight grows only from entries of the requested
                                        // branch.
                                        sumWeight += w;

                                        // Offsets are averaged directly, so the result lies
                                        // between the nearest locations' offsets.
                                        InterpolatedMinOff += w*entry.MinimumOffset;
                                        InterpolatedMaxOff += w*entry.MaximumOffset;
                                        
                                        // Same two-point line as exportCSV: offsets 100 and 600 at
                                        // times 50 and 150 give vel = 1000 * 500 / 100 = 5000 and
                                        // dt = 0.5 * (50 - 1000 * 100 / 5000) = 15. This inverts T
                                        // = 2 * dt + 1000 * offset / vel, which the importers use.
                                        double vel = 1000.0 * (entry.MaximumOffset       - entry.MinimumOffset      ) / (entry.TimeAtMaximumOffset - entry.TimeAtMinimumOffset);
                                        double dt  = 0.5    * (entry.TimeAtMinimumOffset - 1000.0*entry.MinimumOffset/ vel);

                                       
                                        // Weighted sums of the per-entry velocities and delay
                                        // times.
                                        InterpolatedVel    += w*vel;
                                        InterpolatedDt     += w*dt;
                                        

                                }
                        }

                        // Real weights stay far above 1e-19 (a location a million units away still
                        // weighs about 0.01), so this only catches a branch with no entries.
                        if ( sumWeight < 1.0e-19 ) return false;

                        // Each sum becomes a weighted mean; the weights add to sumWeight, so one
                        // location alone returns its own values exactly.
                        InterpolatedMinOff /= sumWeight;
                        InterpolatedMaxOff /= sumWeight;
                        InterpolatedVel    /= sumWeight;
                        InterpolatedDt     /= sumWeight;
                        
                        // Divided by its own weight sum, which holds refractor 1 entries only.
                        InterpolatedV0 /= sumWeightV0;     

                        // Valid only after every value has been divided.
                        InterpolatedValid  = true;

                        return true;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
        }
        
        
        /**
         * Drops every location without entries except the current one, so a location just created
         * by a click survives until its first branch is set. Listeners are told only when
         * something was removed.
         */
        public void removeEmpty()
        {
                try
                {
                        // Tracks whether anything went, so listeners hear nothing when the list is
                        // unchanged.
                        boolean changed = false;
                        // Walks backward so a removal does not shift the elements still to be
                        // visited.
                        for (int n=LocationList.size()-1; n>=0; n--)
                        {
                                Location location = LocationList.get(n);

                                // Compared by reference: an empty location equal in value to the
                                // current one is still dropped.
                                if (location != m_currentLocation && location.EntryList.size() < 1)
                                {
                                        LocationList.remove(n);
                                        changed = true;
                                }
                        }

                        // One broadcast for any number of removals.
                        if (changed) broadcast(this, null);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Rebuilds InterpList for the current location from all other locations: one entry per
         * branch that has entries elsewhere. The current location's own entries never take part.
         */
        public void interpolateCurrentLocation()
        {
                try
                {
                        // With nothing selected there is nothing to rebuild.
                        if (m_currentLocation == null ) return;
                        
                        // Cleared first, so branches that have since lost all their entries
                        // disappear from the dashed lines.
                        m_currentLocation.InterpList.clear();

                        double x = m_currentLocation.X;
                        double y = m_currentLocation.Y;

                        // Computed once; every branch number up to it is tried, and numbers with
                        // no entries elsewhere produce no entry.
                        int max = maxBranch();
                        
                        double dx, dy, off, weight;
                        int    count;
                        
                        for (int b=1; b<=max; b++)
                        {
                                // Counts contributing entries, so the result can tell no data from
                                // a zero weighted sum.
                                count = 0;
                                
                                double sumMinTime = 0.0;
                                double sumMaxTime = 0.0;
                                double sumMinOff  = 0.0; 
                                double sumMaxOff  = 0.0; 
                                // A tiny seed keeps the divisions finite; with count at least 1
                                // the real weights far outweigh it.
                                double sumWeight  = 1.0e-80;

                                // Reference comparison skips the current location itself.
                                for (Location location : LocationList) if (location != m_currentLocation)
                                {
                                        dx  = x - location.X;
                                        dy  = y - location.Y;
                                        // The 1 under the root keeps the distance at least 1, so a
                                        // location at the same spot gets 1e10 rather than
                                        // infinity.
                                        off = Math.sqrt( 1.0 + dx*dx + dy*dy );

                                        // This weight falls off as 1 / distance (1e10 at distance
                                        // 0, about 1e7 at 1000), and as 1 / distance² under
                                        // InverseFourth.
                                        weight = 1.0e+10    / off;

                                        // Squared here, giving 1 / distance² under InverseFourth,
                                        // unlike interpolateBranchAtLocation, which squares 1 / (1
                                        // + r²).
                                        if (m_interpolationMethod == InterpolationMethod.InverseFourth) weight = weight * weight;
                                        
                                        // A location with two entries for one branch adds its
                                        // weight twice.
                                        for (Entry entry : location.EntryList)
                                        {
                                                if (entry.Refractor == b)
                                                {
                                                        count++;
                                                        sumWeight  += weight;

                                                        sumMinOff  += weight*entry.MinimumOffset;
                                                        sumMaxOff  += weight*entry.MaximumOffset;
                                                        
                                                        sumMinTime += weight*entry.TimeAtMinimumOffset;
                                                        sumMaxTime += weight*entry.TimeAtMaximumOffset;
                                                }
                                        }
                                }
                                
                                // A branch found only at the current location gets no interpolated
                                // entry.
                                if ( count >= 1 )
                                {

                                        // The averaged points form a new entry that exists only in
                                        // InterpList.
                                        Entry e = new Entry();
                                        e.Refractor           = b;
                                        e.MinimumOffset       = sumMinOff / sumWeight;
                                        e.MaximumOffset       = sumMaxOff / sumWeight;
                                        
                                        // Times are averaged directly, not through velocity and
                                        // delay time.
                                        e.TimeAtMinimumOffset = sumMinTime / sumWeight;
                                        e.TimeAtMaximumOffset = sumMaxTime / sumWeight;

                                        // Appended in branch order, since b rises from 1.
                                        m_currentLocation.InterpList.add( e );
                                }
                                
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * True if any location holds an entry with this refractor, stopping at the first found.
         */
        public boolean hasBranch(int branch)
        {
                try
                {
                        for (Location location : LocationList) for (Entry entry: location.EntryList) if (branch == entry.Refractor) return true;

                        return false;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
        }
        
        /**
         * 0 when there are no entries, so the 1..maxBranch() loops elsewhere then run no
         * iterations.
         */
        public int maxBranch()
        {
                try
                {
                        // Starts at 0, so refractors of 0 or below never raise the result.
                        int max = 0;
                        for (Location location : LocationList) for (Entry entry: location.EntryList)
                        {
                                // The highest refractor anywhere, which may exceed the number of
                                // distinct branches when numbers are skipped.
                                max = Math.max(max, entry.Refractor);
                        }

                        return max;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return 0; }
        }
        
        /**
         * Moves the offset range of branch b at every location; each entry keeps its own time line
         * through resetOffsets.
         */
        public void setBranchOffset(int b, double minOff, double maxOff)
        {
                try
                {
                        // Each entry is moved along its own line, so the times differ between
                        // locations even though the offsets are now equal.
                        for (Location location : LocationList) for (Entry entry : location.EntryList)
                        {
                                if (entry.Refractor == b)
                                {
                                        // Entries where minOff is not more than 1 below maxOff
                                        // keep their old offsets, through resetOffsets's early
                                        // return.
                                        entry.resetOffsets(minOff, maxOff);
                                }
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        
        /**
         * Creates or overwrites the entry for branch b at the current location only. Ignored when
         * nothing is selected or b is below 1.
         */
        public void setBranch(int b, double minOff, double maxOff, double minT, double maxT)
        {
                try
                {
                        // Edits go to the current location only; nothing is stored without a
                        // selection.
                        if (m_currentLocation == null) return;
                        if (b < 1)                     return;
                        
                        Entry entry = null;
                        
                        // No break: if b has duplicate entries, the last one is updated.
                        for (Entry e : m_currentLocation.EntryList) if (e.Refractor == b) entry = e;
                        
                        // A new entry is created only when the location has none for this branch.
                        if (entry == null)
                        {
                                entry = new Entry();
                                m_currentLocation.EntryList.add(entry);
                        }
                        
                        // All five values are replaced, with no check that minOff is below maxOff.
                        entry.Refractor           = b;
                        entry.MinimumOffset       = minOff;
                        entry.MaximumOffset       = maxOff;
                        entry.TimeAtMinimumOffset = minT;
                        entry.TimeAtMaximumOffset = maxT;
                        
                        // Listeners are notified on every call, even if the values were already
                        // the same.
                        broadcast(this, null);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        
        /**
         * Removes the location nearest the pixel by |dx| + |dy|, using pixel positions from the
         * last mapPaint; on a tie the earlier one goes. The selection is cleared either way.
         */
        public void removeClosest(int pixelX, int pixelY)
        {
                try
                {
                        // The selection is dropped before searching, whatever is found.
                        m_currentLocation = null;
                        
                        // Locations 3000 or more pixels away by |dx| + |dy| are never removed.
                        int minPixelDist = 3000;
                        int nearest      = -1;
                        
                        for (int n=0; n< LocationList.size(); n++)
                        {
                                Location location = LocationList.get(n);
                                
                                // Pixel positions are those written by the last mapPaint; before
                                // any paint they are all 0.
                                int dist = Math.abs(pixelX - location.PixelX) + Math.abs(pixelY - location.PixelY);
                                
                                // Strict comparison, so on a tie the earlier location in the list
                                // is kept as nearest.
                                if (dist < minPixelDist)
                                {
                                        minPixelDist = dist;
                                        nearest      = n;
                                }
                        }
                        
                        if (nearest >= 0)
                        {
                        	LocationList.remove(nearest);
                                // This broadcast and the one below both fire after a removal, so
                                // listeners hear twice; after a miss they hear once.
                                broadcast(this, null);
                        }
                        broadcast(this, null);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        public void removeAll()
        {
                // Empties the list and notifies listeners once.
                try { LocationList.clear(); broadcast(this, null); }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Clears the selection without telling listeners.
         */
        public void clearLocation()
        {
                // No broadcast and no removeEmpty, so an empty location that was selected stays in
                // the list until another call prunes it.
                m_currentLocation = null;
        }
        
        /**
         * Selects the location whose |dx| + |dy| in world units is smallest and under minDist. If
         * none qualifies, an empty location is added at the point and selected.
         */
        public void selectLocation_Coords(double worldX, double worldY, double minDist)
        {
                try
                {
                        // Cleared first, so a miss always ends with a new location being selected.
                        m_currentLocation = null;
                        
                        for (Location location : LocationList)
                        {
                                // Manhattan distance in world units: a point 30 east and 40 north
                                // of a location is 70 away.
                                double dist = Math.abs(worldX - location.X) + Math.abs(worldY - location.Y);
                                
                                // minDist shrinks to each better match, so the closest qualifying
                                // location wins and a tie keeps the earlier one.
                                if (dist < minDist)
                                {
                                        minDist           = dist;
                                        m_currentLocation = location;
                                }
                        }
                        
                        // Only reached when nothing was closer than the given minDist.
                        if (m_currentLocation == null)
                        {
                                m_currentLocation  = new Location();
                                m_currentLocation.X = worldX;
                                m_currentLocation.Y = worldY;
                                LocationList.add(m_currentLocation);
                                // Prints to standard output each time a location is created.
                                System.out.println("selectLocation_Coords, added location");
                                // Told before the pruning below, which may broadcast again if it
                                // removes anything.
                                broadcast(this, null);
                        }
                        
                        // Must run after the new selection is set. removeEmpty spares only the
                        // current location, so an empty location selected before is dropped here.
                        removeEmpty();
                        interpolateCurrentLocation();
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Prints the pixel and world distance to every location; as a side effect it clears the
         * current selection.
         */
        public void printMouseMoveStuff(int pixelX, int pixelY, double worldX, double worldY)
        {
                try
                {
                        // The selection is lost whenever this runs, so call it only when that is
                        // wanted.
                        m_currentLocation = null;
                        
                        for (Location location : LocationList)
                        {
                        	// The same pixel and world measures that selectLocation and
                        	// selectLocation_Coords use.
                        	int    dist  = Math.abs(pixelX - location.PixelX) + Math.abs(pixelY - location.PixelY);
                        	double world = Math.abs(worldX - location.X      ) + Math.abs(worldY - location.Y      );
                        	
                        	  String s = "";
                        	           System.out.println(" ");
                        	  
                        	   s = String.format("Mouse = %d, %d  Location = %d, %d", pixelX, pixelY, location.PixelX, location.PixelY);
        				  System.out.println(s);
        				  
        				   // World distance is narrowed to float for printing.
        				   s = String.format("Pixel dist = %d   World dist = %f", dist, (float)world);
        				  System.out.println(s);
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Like selectLocation_Coords but by pixel distance, under 25, against positions from the
         * last mapPaint. With resetCoords the chosen location moves to the mouse.
         */
        public void selectLocation(int pixelX, int pixelY, double worldX, double worldY, boolean resetCoords)
        {
                try
                {
                        // The selection is cleared before the search, as in the other select
                        // methods.
                        m_currentLocation = null;
                        
                        // Only locations closer than 25 pixels by |dx| + |dy| can be selected.
                        int minPixelDist = 25;
                        
                        for (Location location : LocationList)
                        {
                                // Compared with pixel positions from the last map paint, so the
                                // screen and the stored positions must be in step.
                                int dist = Math.abs(pixelX - location.PixelX) + Math.abs(pixelY - location.PixelY);
                                
                                if (dist < minPixelDist)
                                {
                                        minPixelDist      = dist;
                                        m_currentLocation = location;
                                }
                        }
                        
                        // Moving a location in world coordinates changes every interpolation that
                        // uses it, including the one run at the end here.
                        if (m_currentLocation != null && resetCoords )
                        {
                                // Pixel fields are updated too, so a later pixel search finds the
                                // location at its new spot before the next paint.
                                m_currentLocation.PixelX = pixelX;
                                m_currentLocation.PixelY = pixelY;
                                m_currentLocation.X      = worldX;
                                m_currentLocation.Y      = worldY;
                        }
                        // A click with no location within 25 pixels creates one at the click, with
                        // no entries yet.
                        if (m_currentLocation == null)
                        {
                                m_currentLocation  = new Location();
                                m_currentLocation.PixelX = pixelX;
                                m_currentLocation.PixelY = pixelY;
                                m_currentLocation.X      = worldX;
                                m_currentLocation.Y      = worldY;
                                // Appended, so a new location is last in the list and loses ties
                                // against older ones.
                                LocationList.add(m_currentLocation);
                                System.out.println("selectLocation, added location");
                                broadcast(this, null);
                        }
                        
                        // The new selection is in place, so only the earlier empty location, if
                        // any, is removed.
                        removeEmpty();
                        // Rebuilds the dashed branches for the location now selected.
                        interpolateCurrentLocation();
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        
        /**
         * Replaces LocationList. Any InterpMethod other than InverseFourth, in any case, reads as
         * InverseSquare. A parse error is logged and rethrown, and the locations read so far stay
         * in the list.
         */
        public void readFromNode(Element node) throws Exception
        {
                try
                {
                        String ims = Tools_XML.getString(node, "InterpMethod", "InverseSquare");
                        // Matching ignores letter case: inversefourth also selects InverseFourth.
                        if (ims .equalsIgnoreCase("InverseFourth") ) m_interpolationMethod = InterpolationMethod.InverseFourth;
                        else                                         m_interpolationMethod = InterpolationMethod.InverseSquare;

                        
                        // The kill settings are read before the locations, so they are kept even
                        // if parsing a location later fails.
                        m_showKillRadius  = Tools_XML.getBoolean(node, "ShowKill", true);
                        m_killRadius      = Tools_XML.getDouble(node, "KillRadius", 40.0);

                        // The old locations are gone from here on, even if parsing fails later.
                        LocationList.clear();

                        Element       locationElement;
                        ArrayList<Element> locationNodes = Tools_XML.getChildListWithTagName(node, KeyLocation);

                        for (          Element       locationNode : locationNodes    )
                        {
                                locationElement = locationNode;

                                Location location = new Location();

                                // Added before its coordinates are parsed, so a parse failure
                                // leaves this partly filled location in the list as well.
                                LocationList.add(location);

                                // getAttribute gives an empty string for a missing attribute,
                                // which parseDouble rejects, so a location without X or Y throws.
                                location.X = Double.parseDouble(locationElement.getAttribute(KeyX));
                                location.Y = Double.parseDouble(locationElement.getAttribute(KeyY));

                                Element       entryElement;
                                ArrayList<Element> entryNodes = Tools_XML.getChildListWithTagName(locationElement, KeyEntry);

                                for (          Element       entryNode : entryNodes    )
                                {
                                        entryElement = entryNode;

                                        Entry entry = new Entry();

                                        // Likewise added before its values are parsed.
                                        location.EntryList.add(entry);

                                        // A Refractor that is not a whole number makes parseInt
                                        // throw.
                                        entry.Refractor           =   Integer.parseInt(entryElement.getAttribute(KeyRefractor          ));
                                        entry.MinimumOffset       = Double.parseDouble(entryElement.getAttribute(KeyMinimumOffset      ));
                                        entry.MaximumOffset       = Double.parseDouble(entryElement.getAttribute(KeyMaximumOffset      ));
                                        entry.TimeAtMinimumOffset = Double.parseDouble(entryElement.getAttribute(KeyTimeAtMinimumOffset));
                                        entry.TimeAtMaximumOffset = Double.parseDouble(entryElement.getAttribute(KeyTimeAtMaximumOffset));
                                }
                        }
                        

                        // Removes locations with no Entry children; listeners are told only if
                        // something went.
                        removeEmpty();
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        

        
        /**
         * Result of the last checkOffsetRanges call; true until a check finds an overlap.
         */
        public boolean     OffsetRangesOK           = true;
        /**
         * Holds the last failure text; empty until the first failure.
         */
        public String      OffsetRangeErrorMessage  = "";
        
        public boolean checkOffsetRanges() // function writes summary string to OffsetRangeErrorMessage
        {
                try
                {
                        // Reset per call, so a passing check clears an earlier failure flag.
                        OffsetRangesOK = true;

                        for (Location loc : LocationList)
                        {
                                // Sorting reorders EntryList in place, and the overlap test relies
                                // on that order. Each branch's maximum must not exceed the next
                                // branch's minimum; ranges that touch pass.
                                loc.sort();
                                // Each entry is compared only with the next one; after sorting
                                // that is the next refractor, or a second entry for the same
                                // refractor.
                                for (int n=1; n<loc.EntryList.size(); n++)
                                {
                                        Entry e1 = loc.EntryList.get(n-1);
                                        Entry e2 = loc.EntryList.get(n);
                                        // Strict comparison: branch 1 ending at 600 and branch 2
                                        // starting at 600 pass, while branch 2 starting at 550
                                        // fails.
                                        if (e1.MaximumOffset > e2.MinimumOffset)
                                        {
                                                OffsetRangesOK          = false;
                                                // Written only on failure; a later successful check
                                                // leaves the old text, so read it only when the
                                                // result is false.
                                                OffsetRangeErrorMessage = "Overlapping branch offset ranges";
                                        }
                                }
                        }

                        // All locations are checked even after a failure, though the message stays
                        // the same.
                        return OffsetRangesOK;
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
        }



        /**
         * Attribute names match readFromNode, so a written node reads back. Each location's
         * entries are sorted by refractor before writing.
         */
        public void writeToNode(Element node) throws Exception
        {
                try
                {
                        // Any method other than InverseFourth is stored as InverseSquare, matching
                        // how readFromNode reads it back.
                        if (m_interpolationMethod == InterpolationMethod.InverseFourth) node.setAttribute("InterpMethod", "InverseFourth");
                        else                                                            node.setAttribute("InterpMethod", "InverseSquare" );

                        Tools_XML.putBoolean(node, "ShowKill"    , m_showKillRadius      );
                        // The kill radius is written with Double.toString, so it keeps full
                        // precision.
                        node.setAttribute(         "KillRadius"  , Double.toString(m_killRadius) );

                        for (Location location : LocationList)
                        {
                                // Saving reorders the in-memory list too, not only the written
                                // order.
                                location.sort();
                                
                                // Elements are created through the node's own document, as DOM
                                // requires before appending.
                                Element       locationNode = node.getOwnerDocument().createElement(KeyLocation);

                                locationNode.setAttribute(KeyX , Tools_Strings.getString(location.X, 1));
                                locationNode.setAttribute(KeyY , Tools_Strings.getString(location.Y, 1));
                                // The location element is appended before its entries are filled
                                // in; the entries go under it below.
                                node.appendChild(locationNode);

                                for (Entry entry : location.EntryList)
                                {
                                        Element       entryNode = node.getOwnerDocument().createElement(KeyEntry);

                                        // Refractor is written as a whole number, the form
                                        // readFromNode parses with parseInt.
                                        entryNode.setAttribute(KeyRefractor           ,   Integer.toString(entry.Refractor                   ));
                                        // Offsets and times go through Tools_Strings.getString
                                        // with the argument 1, the same call used for X and Y.
                                        entryNode.setAttribute(KeyMinimumOffset       ,               (Tools_Strings.getString(entry.MinimumOffset      , 1   )));
                                        entryNode.setAttribute(KeyMaximumOffset       ,               (Tools_Strings.getString(entry.MaximumOffset      , 1   )));
                                        entryNode.setAttribute(KeyTimeAtMinimumOffset ,               (Tools_Strings.getString(entry.TimeAtMinimumOffset, 1 )));
                                        entryNode.setAttribute(KeyTimeAtMaximumOffset ,               (Tools_Strings.getString(entry.TimeAtMaximumOffset, 1 )));

                                        locationNode.appendChild(entryNode);
                                }
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        
        /**
         * Reads Layer, MinOffset, MaxOffset, DelayTime and Velocity and turns each branch into two
         * (offset, time) points.
         */
        public void readFromNodeSS(Element node) throws Exception
        {
                try
                {
                        // The old locations are gone before parsing begins, as in readFromNode.
                        LocationList.clear();

                        Element       locationElement;
                        // This format names its elements BranchPosition and Branch, not Location
                        // and Entry.
                        ArrayList<Element> locationNodes = Tools_XML.getChildListWithTagName(node, "BranchPosition");

                        for (          Element       locationNode : locationNodes    )
                        {
                                locationElement = locationNode;

                                Location location = new Location();

                                LocationList.add(location);

                                location.X = Double.parseDouble(locationElement.getAttribute(KeyX));
                                location.Y = Double.parseDouble(locationElement.getAttribute(KeyY));

                                Element       entryElement;
                                ArrayList<Element> entryNodes = Tools_XML.getChildListWithTagName(locationElement, "Branch");

                                for (          Element       entryNode : entryNodes    )
                                {
                                        entryElement = entryNode;

                                        Entry entry = new Entry();

                                        location.EntryList.add(entry);

                                        // Layer becomes the refractor number.
                                        entry.Refractor           =   Integer.parseInt(entryElement.getAttribute("Layer"    ));
                                        
                                        double minOff =             Double.parseDouble(entryElement.getAttribute("MinOffset"));
                                        double maxOff =             Double.parseDouble(entryElement.getAttribute("MaxOffset"));
                                        double dt     =             Double.parseDouble(entryElement.getAttribute("DelayTime"));
                                        // A velocity of 0 gives infinite times for both ends
                                        // instead of an exception, since this is double division.
                                        double vel    =             Double.parseDouble(entryElement.getAttribute("Velocity" ));


                                        // Offsets are stored as given; only the times are derived.
                                        entry.MinimumOffset       = minOff;
                                        entry.MaximumOffset       = maxOff;
                                        // T = 2 * dt + 1000 * offset / vel: dt 15, vel 5000 and
                                        // offsets 100 and 600 give times 50 and 150.
                                        // interpolateBranchAtLocation turns these back into 5000
                                        // and 15.
                                        entry.TimeAtMinimumOffset = 2.0*dt + 1000.0 * minOff / vel;
                                        entry.TimeAtMaximumOffset = 2.0*dt + 1000.0 * maxOff / vel;
                                }
                        }


                        // Removes locations without Branch children, sparing the current one.
                        removeEmpty();
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        /**
         * Every line, the first included, must hold eight comma-separated values: id, x, y,
         * branch, minimum offset, maximum offset, velocity, delay time. The id is parsed but plays
         * no part in grouping.
         */
        public void importCSV(String fileName)
        {
                try
                {
                        // A missing file leaves the current locations untouched.
                        if ( Tools_FileSystem.exists_file(fileName) == false ) return;
                        
                        BufferedReader br = new BufferedReader( new FileReader(fileName) );
                        String         line;
                        Location       currLoc;

                        // The first line is parsed like any other, so a header row fails the
                        // number parsing.
                        line = br.readLine();
                        
                        // Keyed by the two rounded coordinates, so rows landing in the same cell
                        // join one location.
                        HashMap_Integers<Location> map = new HashMap_Integers<Location>();

                        while ( line != null )
                        {                               
                                // Split on commas; values are trimmed before integer parsing,
                                // while parseDouble itself ignores surrounding spaces.
                                ArrayList<String>  tokens = Tools_Strings.tokenizer_comma(line, false);

                                // The exception is caught at the end and only logged; LocationList
                                // is replaced only after the whole file is read, so a bad row
                                // leaves the old locations as they were.
                                if ( tokens.size() != 8 ) throw new Exception("Branch assignment CSV must have 8 columns");

                                // Parsed, so a non-numeric id still fails the row, but never used
                                // after this.
                                int branchID  = Integer.parseInt( tokens.get(0).trim()  );
                                
                                double x      = Double.parseDouble( tokens.get(1)  );
                                double y      = Double.parseDouble( tokens.get(2)  );
                                int    branch = Integer.parseInt( tokens.get(3).trim()  );
                                double min    = Double.parseDouble( tokens.get(4)  );
                                double max    = Double.parseDouble( tokens.get(5)  );
                                double v      = Double.parseDouble( tokens.get(6)  );
                                double dt     = Double.parseDouble( tokens.get(7)  );
                                
                                // locations within about 3 units of each other share one Location
                                int roundX = (int)(x / 3.0);
                                int roundY = (int)(y / 3.0);

                                // (int) truncates toward zero: x of 7.5 and 8.9 both give cell 2,
                                // while 9.0 gives 3, and everything from -2.9 to 2.9 shares cell
                                // 0. A cell's location keeps the coordinates of its first row.
                                if ( map.containsKey(roundX, roundY) )
                                {
                                        // Rows in an existing cell add an entry to the location
                                        // made by that cell's first row.
                                        currLoc = map.get(roundX, roundY);
                                        
                                        Entry e = new Entry();
                                        e.Refractor = branch;
                                        e.MinimumOffset  = min;
                                        e.MaximumOffset  = max;
                                        // Velocity and delay time become two points on T = 2 * dt
                                        // + 1000 * offset / v, the same form readFromNodeSS uses.
                                        e.TimeAtMinimumOffset = 2.0*dt + 1000.0 * min / v;
                                        e.TimeAtMaximumOffset = 2.0*dt + 1000.0 * max / v;
                                        
                                        currLoc.EntryList.add(e);
                                }
                                else
                                {
                                        // The first row of a cell sets the location's coordinates;
                                        // later rows in the cell do not move it.
                                        currLoc = new Location();

                                        currLoc.X = x;
                                        currLoc.Y = y;
                                        
                                        Entry e = new Entry();
                                        e.Refractor = branch;
                                        e.MinimumOffset  = min;
                                        e.MaximumOffset  = max;
                                        e.TimeAtMinimumOffset = 2.0*dt + 1000.0 * min / v;
                                        e.TimeAtMaximumOffset = 2.0*dt + 1000.0 * max / v;
                                        
                                        currLoc.EntryList.add(e);
                                        
                                        // Stored under the rounded key so later rows in the same
                                        // cell find it.
                                        map.put(currLoc, roundX, roundY);

                                }
                                
                                line = br.readLine();
                        }
                        
                        // The list is replaced by the map's values instead of being filled as rows
                        // are read.
                        LocationList.clear();
                        // The new list comes from the map, so locations follow whatever order
                        // getValues gives, not the file's order.
                        LocationList = map.getValues();

                        // Every location built here has at least one entry, so only an empty
                        // current location that was dropped with the old list could matter.
                        removeEmpty();
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Writes the eight columns importCSV reads, with velocity and delay time derived from each
         * entry's two points. Every entry of one location gets the same id, starting at 1000.
         */
        public void exportCSV(String fileName)
        {
                try
                {
                        // FileWriter replaces any existing file of this name.
                        BufferedWriter writer = new BufferedWriter( new FileWriter(fileName) );


                        // Incremented before each location is written, so the first id is 1000.
                        int    index = 999;
                        double vel, dt;
                        
                        for (Location location : LocationList)
                        {
                                index++;
                                
                                for (Entry entry : location.EntryList)
                                {
                                        // One row per entry, in EntryList order, with the
                                        // location's coordinates repeated on each row.
                                        writer.write( Integer.toString (index)                 );
                                        writer.write(                    ", "                  );
                                        // Double.toString writes full precision, so importCSV
                                        // reads back the same coordinates.
                                        writer.write( Double .toString (location.X)            );
                                        writer.write(                    ", "                  );
                                        writer.write( Double .toString (location.Y)            );
                                        writer.write(                    ", "                  );
                                        writer.write( Integer.toString (entry.Refractor   )    );
                                        writer.write(                    ", "                  );
                                        writer.write( Double .toString (entry.MinimumOffset)   );
                                        writer.write(                    ", "                  );
                                        writer.write( Double .toString (entry.MaximumOffset)   );
                                        writer.write(                    ", "                  );

                                        // Importing a row with offsets 100 and 600, v 5000 and dt
                                        // 15 stores times 50 and 150, which these two lines turn
                                        // back into 5000 and 15.
                                        vel = 1000.0 * (entry.MaximumOffset       - entry.MinimumOffset      ) / (entry.TimeAtMaximumOffset - entry.TimeAtMinimumOffset);
                                        dt  = 0.5    * (entry.TimeAtMinimumOffset - 1000.0*entry.MinimumOffset/ vel);
                                        
                                        writer.write( Double .toString (vel)    );
                                        writer.write(                    ", "                  );
                                        writer.write( Double .toString (dt)     );
                                        
                                        writer.newLine();

                                }
                        }


                        // Flushed and closed only when every row was written; an exception skips
                        // both and is only logged.
                        writer.flush();
                        writer.close();
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Consecutive rows with the same id share one location, placed at the first of them; the
         * same id coming back after a different one starts a new location.
         */
        public void importBrazos(String fileName)
        {
                try
                {
                        // A missing file leaves the current locations untouched.
                        if ( Tools_FileSystem.exists_file(fileName) == false ) return;
                        
                        // Cleared before parsing, so a failure partway through keeps only the rows
                        // read so far.
                        LocationList.clear();
                        
                        BufferedReader br = new BufferedReader( new FileReader(fileName) );
                        String line;

                        // The first line is treated as data, so the file must have no header row.
                        line = br.readLine();

                        // The first row opens a location as long as its id differs from this
                        // starting value.
                        int      currentID = -9999;
                        Location currLoc   = null;
                        
                        while ( line != null )
                        {
                                ArrayList<String>  tokens = Tools_Strings.tokenizer_comma(line, false);

                                // Ids are compared as whole numbers, so the id column must not
                                // hold decimals.
                                int    id     = Integer.valueOf( tokens.get(0) );
                                double x      = Double.valueOf( tokens.get(1) );
                                double y      = Double.valueOf( tokens.get(2) );
                                // The branch column may hold a decimal; adding 0.01 before
                                // truncating makes 2.995 and 3.0 both give 3.
                                int    b      =   (int)(0.01+Double.valueOf( tokens.get(3) ));
                                double off1   = Double.valueOf( tokens.get(4) );
                                double off2   = Double.valueOf( tokens.get(5) );
                                double v      = Double.valueOf( tokens.get(6) );
                                double dt     = Double.valueOf( tokens.get(7) );
                                
                                // Only a change from the previous row's id opens a location; rows
                                // are grouped by order, not by value.
                                if (id != currentID)
                                {
                                        currentID = id;
                                        currLoc   = new Location();
                                        currLoc.X = x;
                                        currLoc.Y = y;
                                        LocationList.add(currLoc);
                                }
                                // Each row becomes one entry, with its two times from T = 2 * dt +
                                // 1000 * offset / v.
                                Entry e = new Entry();
                                e.Refractor = b;
                                e.MinimumOffset       = off1;
                                e.MaximumOffset       = off2;
                                e.TimeAtMinimumOffset = 2.0*dt + 1000.0 * off1 / v;
                                e.TimeAtMaximumOffset = 2.0*dt + 1000.0 * off2 / v;
                                // No removeEmpty pass follows, and none is needed: each location
                                // gets an entry on the row that creates it.
                                currLoc.EntryList.add(e);
                                
                                line = br.readLine();
                        }

                        
                                
                        
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * The root element must be the document's first child, since a node before it makes the
         * cast fail. Errors here are only logged.
         */
        public void importSS(String fileName)
        {
                try
                {
                        if ( Tools_FileSystem.exists_file(fileName) == false ) return;
                        
                        // An unreadable file throws here and is logged; LocationList is only
                        // cleared once readFromNodeSS runs.
                        Document doc = Tools_XML.readDocument(fileName);
                        Element  root =       (Element)      doc.getFirstChild();
                        
                        // readFromNodeSS rethrows its errors, which are caught and logged just
                        // below.
                        readFromNodeSS(root);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        
        /**
         * Same root rule as importSS. A missing file is ignored, and read errors are logged, not
         * thrown.
         */
        public void read(String fileName)
        {
                try
                {
                        if ( Tools_FileSystem.exists_file(fileName) == false ) return;
                        
                        // Parse errors, like a missing file, leave LocationList as it was, since
                        // readFromNode only clears it once it starts.
                        Document doc = Tools_XML.readDocument(fileName);
                        Element  root =       (Element)      doc.getFirstChild();
                        
                        // Replaces the locations and the interpolation and kill settings with the
                        // file's values.
                        readFromNode(root);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Root element is RefractorBranch; unlike read, errors are rethrown.
         */
        public void save(String fileName) throws Exception
        {
                try
                {
                        Document document   = Tools_XML.createDocument();

                        // The same root element name read expects only in position, as the
                        // document's first child.
                        Element root     = document.createElement("RefractorBranch");
                        document.appendChild(root);

                        // writeToNode sorts each location's entries as it writes them.
                        writeToNode(root);

                        // Any write error is logged and rethrown, so the caller learns the file
                        // was not saved.
                        Tools_XML.writeDocumentToFile(document, fileName );
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
        }
        
        
        //------------------------------------------------
        // Java2D_PaintableInterface members
        //------------------------------------------------
        @Override public boolean Java2D_ImageContentsDirty(int supplementalData) { return false; }
        /**
         * Only level 1 is reported, and mapPaint draws only at that level.
         */
        @Override public int     Java2D_MaximumPaintLevel(int supplementalData) { return 1; }

        /**
         * Draws the current location's branches as offset-time lines with vertical lines at both
         * offsets. Branches it lacks are drawn dashed from InterpList. The help box comes last.
         */
        protected void branchPaint(Java2D_PaintParameter paintParameter, Object supplementalData)
        {
                try
                {
                        // The transform maps world offset and time to pixels for this view.
                        Java2D_Transform transform = paintParameter.Transform;
                        Graphics2D       g2d       = paintParameter.G2D      ;

                        double scaleX = transform.scaleX();
                        double shiftX = transform.shiftX();
                        double scaleY = transform.scaleY();
                        double shiftY = transform.shiftY();

                        // Full view width and height, used to draw the vertical offset lines and
                        // to right-align the help box.
                        int w = transform.sizeX();
                        int h = transform.sizeY();

                        
                        int y1, y2, x1, x2;

                        double t1, t2;
                        
                       // With nothing selected, only the help box is drawn.
                       if ( m_currentLocation != null)
                       {

                                for (Entry entry : m_currentLocation.EntryList)
                                {

                                        // Times are copied so that the LMO and model adjustments
                                        // change only the drawing, never the entry.
                                        t1 = entry.TimeAtMinimumOffset;
                                        t2 = entry.TimeAtMaximumOffset;


                                        // Applied to both ends, so a line whose velocity equals
                                        // VelLMO is drawn flat.
                                        if (ApplyLMO)
                                        {
                                                // Subtracts 1000 * offset / VelLMO at each end: with
                                                // VelLMO 100, an end at offset 600 drops by 6000.
                                                t1 -= 1000.0*entry.MinimumOffset / VelLMO;
                                                t2 -= 1000.0*entry.MaximumOffset / VelLMO;
                                        }

                                        // ModelApplied puts every line at time 0 and overrides
                                        // ApplyLMO.
                                        if ( ModelApplied ) { t1 = 0.0; t2 = 0.0; }

                                        // Drawn before the line so the line shows on top of the
                                        // band.
                                        if (m_showKillRadius)
                                        {
                                              g2d.setColor(m_killColor);

                                              // Corners of a band m_killRadius above and below the
                                              // line, in time units; the arrays are reused on
                                              // every paint.
                                              m_polyX[0] = transform.getPixelFromWorld_X(entry.MinimumOffset);
                                              m_polyY[0] = transform.getPixelFromWorld_Y(t1 + m_killRadius  );

                                              m_polyX[1] = transform.getPixelFromWorld_X(entry.MinimumOffset);
                                              m_polyY[1] = transform.getPixelFromWorld_Y(t1 - m_killRadius  );

                                              m_polyX[2] = transform.getPixelFromWorld_X(entry.MaximumOffset);
                                              m_polyY[2] = transform.getPixelFromWorld_Y(t2 - m_killRadius  );

                                              m_polyX[3] = transform.getPixelFromWorld_X(entry.MaximumOffset);
                                              m_polyY[3] = transform.getPixelFromWorld_Y(t2 + m_killRadius  );

                                              g2d.setColor(m_killColor);
                                              g2d.fillPolygon(m_polyX, m_polyY, 4);
                                        }

                                        // The colour depends only on the refractor number, so the
                                        // same branch matches at every location.
                                        g2d.setColor(BranchColors.solidColor(entry.Refractor));
                                        g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);

                                        // Time is converted with the transform's scale and shift,
                                        // the same mapping getPixelFromWorld_Y is given above.
                                        y1 = (int) ( scaleY * t1 + shiftY );
                                        y2 = (int) ( scaleY * t2 + shiftY );

                                        x1 = (int) ( scaleX * entry.MinimumOffset + shiftX );
                                        x2 = (int) ( scaleX * entry.MaximumOffset + shiftX );

                                        // Full-height lines mark both offset limits of the range.
                                        g2d.drawLine(x1, 0, x1, h);
                                        g2d.drawLine(x2, 0, x2, h);

                                        g2d.drawLine(x1, y1, x2, y2);
                                }

                                
                                // InterpList was filled from the other locations when this
                                // location became current.
                                for (Entry entry : m_currentLocation.InterpList)
                                {
                                        
                                        // Only branches the location lacks are drawn dashed, so no
                                        // branch is drawn twice.
                                        if ( m_currentLocation.hasBranch( entry.Refractor ) == false )
                                        {
                                                // Same branch colour as the solid lines, with a
                                                // dashed stroke for interpolated values.
                                                g2d.setColor( BranchColors.solidColor(entry.Refractor) );
                                                g2d.setStroke(Tools_GraphicalObjectLibrary.DashStroke_5);

                                                // Copied like the solid lines, so adjustments never
                                                // reach InterpList.
                                                t1 = entry.TimeAtMinimumOffset;
                                                t2 = entry.TimeAtMaximumOffset;


                                                if (ApplyLMO)
                                                {
                                                        t1 -= 1000.0*entry.MinimumOffset / VelLMO;
                                                        t2 -= 1000.0*entry.MaximumOffset / VelLMO;
                                                }

                                                if ( ModelApplied ) { t1 = 0.0; t2 = 0.0; }


                                                y1 = (int) ( scaleY * t1 + shiftY );
                                                y2 = (int) ( scaleY * t2 + shiftY );

                                                x1 = (int) ( scaleX * entry.MinimumOffset + shiftX );
                                                x2 = (int) ( scaleX * entry.MaximumOffset + shiftX );

                                                // Interpolated offset limits get full-height dashed
                                                // lines too.
                                                g2d.drawLine(x1, 0, x1, h);
                                                g2d.drawLine(x2, 0, x2, h);

                                                g2d.drawLine(x1, y1, x2, y2);
                                        }

                                }

                        }

                        // Font is set before measuring, so the metrics below match what is drawn.
                        g2d.setFont(Tools_FontLibrary.Font14);

                        // One line height, used for each baseline and for the box height.
                        int stringHeight = g2d.getFontMetrics().getHeight();

                        String s = m_branchMessage;

                        int stringWidth = g2d.getFontMetrics().stringWidth(s);

                        // The box is right-aligned: w 800 and text width 400 give left edge 390
                        // and width 420, so 10 pixels fall past the right edge. The text starts at
                        // 392.
                        int boxLeft   = w - stringWidth - 10;
                        // Room for three lines of text.
                        int boxHeight = 3*stringHeight + 8;

                        g2d.setColor(m_boxColor);
                        g2d.fillRect(boxLeft, 0, stringWidth+10+10, boxHeight);

                        // First baseline one line height below the top of the view.
                        int strY = stringHeight;
                        // Two pixels inside the box's left edge.
                        int strX = w - stringWidth - (10-2);

                        g2d.setColor(Color.BLACK);
                        g2d.drawString(s, strX, strY);


                        // Each following baseline is one line height plus 2 pixels lower.
                        strY = strY + 2 + stringHeight;
                        s    = m_interpMessage;
                        g2d.setColor(Color.BLACK);
                        g2d.drawString(s, strX, strY);


                        strY = strY + 2 + stringHeight;
                        // Names the branch in DefiningBranch, drawn in that branch's colour.
                        s    = String.format("Left-click and drag to define branch %d", DefiningBranch);
                        g2d.setColor(BranchColors.solidColor(DefiningBranch));
                        g2d.drawString(s, strX, strY);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }

        /**
         * Draws only at paint level 1, the only level Java2D_MaximumPaintLevel reports. It also
         * stores each location's pixel position, which selectLocation and removeClosest compare
         * against.
         */
        protected void mapPaint(Java2D_PaintParameter paintParameter, Object supplementalData)
        {
                try
                {
                        // Any other paint level returns without drawing or updating pixel
                        // positions.
                        if (paintParameter.PaintLevel != 1) return;
                        
                        Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
                        Java2D_Transform         transform    = paintParameter.Transform      ;
                        Graphics2D               g2d          = paintParameter.G2D            ;

                        g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
                        g2d.setColor(Color.green);

                        // Circle diameter in pixels, used for both the dots and the outline of the
                        // current location.
                        int   size = 19;
                        // Half of the 19-pixel circle, 9 after integer division, centres it on the
                        // location.
                        int   h    =  size / 2;
                        double scaleX = transform.scaleX();
                        double shiftX = transform.shiftX();
                        double scaleY = transform.scaleY();
                        double shiftY = transform.shiftY();
                        
                        // Reset per location below, so each dot gets the colour for its own entry
                        // count.
                        g2d.setColor(m_dotColor);
                        for (Location location : LocationList)
                        {
                                // Stored on the location, for selectLocation, removeClosest and
                                // printMouseMoveStuff to compare mouse positions against.
                                location.PixelX = (int) ( scaleX * location.X + shiftX );
                                location.PixelY = (int) ( scaleY * location.Y + shiftY );


                                // Locations with no entries are drawn yellow.
                                if (location.EntryList.size() >= 1) g2d.setColor(m_dotColor);
                                else                                g2d.setColor(Color.YELLOW);

                                g2d.fillOval(location.PixelX-h, location.PixelY-h, size, size);
                        }

                        // The current location gets a red outline on top of its dot.
                        g2d.setColor(Color.red);
                        if (m_currentLocation != null)
                        {
                                // Recomputed here so the outline is placed even if the current
                                // location is not in LocationList.
                                m_currentLocation.PixelX = (int) ( scaleX * m_currentLocation.X + shiftX );
                                m_currentLocation.PixelY = (int) ( scaleY * m_currentLocation.Y + shiftY );
                                
                                // Outline only, so the fill colour drawn above still shows.
                                g2d.drawOval(m_currentLocation.PixelX-h, m_currentLocation.PixelY-h, size, size);
                        }
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        @Override public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
        {
                try // supplementalData selects the plot by PlotType ordinal
                {
                        // Both tests run, but only one ordinal can match, so each call draws at
                        // most one view.
                        if (supplementalData == PlotType.Map   .ordinal()) mapPaint   (paintParameter, supplementalData);
                        if (supplementalData == PlotType.Branch.ordinal()) branchPaint(paintParameter, supplementalData);
                }
                catch (Exception ex) { ExceptionMonitor.add(ex); }
        }
        /**
         * Leaves the given ranges unchanged, so this object adds nothing to the world extent.
         */
        @Override public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) { }
        /**
         * Leaves the colour range unchanged.
         */
        @Override public void Java2D_RangeColor(Range_Double rangeC, int             supplementalData) { }
        /**
         * Draws nothing per datum; all drawing happens in Java2D_Paint.
         */
        @Override public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) { }
        
        
}
