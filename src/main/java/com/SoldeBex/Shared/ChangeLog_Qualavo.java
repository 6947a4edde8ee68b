/*
 * Builds an in-memory release history once and serves it in three forms: the newest release's date
 * text, the newest release's version text, and a Swing list model with one line per header, change
 * and spacer. The protected constructor fills the public Changes list through repeated addRelease
 * calls. Each of those calls appends a ChangeLogRelease and returns it, so the constructor can
 * push change strings onto it. Callers reach the instance through singleton(), which creates it on
 * the first call and hands back that same object afterwards. currentDate and currentVersion both
 * read element zero, so they depend on the constructor adding the newest release first, and every
 * method passes any exception to ExceptionMonitor.add and returns a fallback instead of
 * rethrowing.
 */
package com.SoldeBex.Shared;

import java.util.ArrayList;

import javax.swing.DefaultListModel;

public class ChangeLog_Qualavo implements IChangeLog {
    
    /**
     * Holder for one release: a free-text date, a free-text version and the ordered change lines
     * listed under it. As a static nested class it needs no enclosing instance; in this class only
     * addRelease creates it. All fields are public and mutable, and nothing checks them after
     * construction.
     */
    public static class ChangeLogRelease {
        /**
         * Holds the date text exactly as passed in. It is never parsed, so its format, including
         * zero padding and year width, is whatever the caller wrote. The empty-string initializer
         * is overwritten by the only constructor, so the field stays empty only if an empty string
         * is passed.
         */
        public String Date = "";
        /**
         * Version text, also free-form. Entries in this class use both a two-digit-year dotted
         * scheme and an older three-part dotted scheme, and nothing compares or orders them.
         * currentVersion returns this field of the first release verbatim.
         */
        public String Version = "";
        /**
         * Change lines for this release, in insertion order; getListModel prints them in that
         * order, each indented under the release header. This field shares its name with the outer
         * class's Changes field but holds strings, not releases. It may stay empty, in which case
         * only the header and the spacer are shown.
         */
        public ArrayList<String> Changes = new ArrayList<>();
        /**
         * Stores both arguments as given, with no trimming or validation. The Changes list starts
         * empty and is filled afterwards by the caller, through the reference that addRelease
         * returns.
         */
        public ChangeLogRelease(String dt, String v) {
            // Plain reference assignment: a null argument leaves Date null, and the header in
            // getListModel would then print the word null for it.
            Date = dt;
            Version = v;
        }
    }
    
    /**
     * Ordered list of every release, newest first because of construction order. Index zero is
     * what currentDate and currentVersion report, so a release inserted anywhere but the top of
     * the constructor never reaches those methods. The list is public and mutable. Clearing it
     * makes both accessors fall into their catch blocks and return the fallback text, and makes
     * getListModel return an empty model.
     */
    public ArrayList<ChangeLogRelease> Changes = new ArrayList<>();
    
    /**
     * Filled on first use by singleton() and never reset in this class. Being static, one instance
     * is shared by the whole process; being protected, the field is also reachable from subclasses
     * and the same package.
     */
    protected static ChangeLog_Qualavo m_singleton = null;
    /**
     * Protected, so code outside this package and outside subclasses cannot call it and has to go
     * through singleton(). Each construction builds the whole history into its own new list. The
     * body is nothing but data entry: each addRelease call appends one release, and each following
     * add call attaches a line to it.
     */
    protected ChangeLog_Qualavo() {
        // newest release first; currentDate/currentVersion read the first entry
        try {
            // First call, so this release lands at index zero and becomes what currentDate and
            // currentVersion report. A newer release has to be added above this call. Appending it
            // at the bottom would put it last in the list model and leave both accessors
            // unchanged.
            ChangeLogRelease chg = addRelease("10/09/25", "25.10.09");
            // chg is the object just stored in the outer list, not a copy, so adding to
            // chg.Changes here changes the stored release directly.
            chg.Changes.add("Fixed error creating CSV files for Phoenix connection");

            // The local chg is reused for every release. Each reassignment only retargets the
            // local variable; the previous release stays in the outer list with the lines already
            // added to it. A change line written after the next addRelease call attaches to that
            // following release instead.
            chg = addRelease("09/21/25", "25.09.21");
            chg.Changes.add("Switched default database to SQLite from HyperSQL");
            chg.Changes.add("Several database modifications to help with large surveys");
            
            chg = addRelease("09/16/25", "25.09.16");
            chg.Changes.add("Added help to the SEGY dictionary editor ");
            
            chg = addRelease("09/05/25", "25.09.05");
            // Trailing spaces inside change strings are kept as written. getListModel adds its own
            // four-space indent in front and trims neither end.
            chg.Changes.add("Huge data modification: Changed import code to remove dependence on XML. ");
            chg.Changes.add("Huge data modification: Simplified trace table indexing scheme. ");
            
            chg = addRelease("06/10/25", "25.06.10");
            chg.Changes.add("Made a number of minor database mods to facilitate Phoenix interconnectivity");
            chg.Changes.add("Modified default inversion options in VNS tomo");

            chg = addRelease("12/20/24", "24.12.20");
            chg.Changes.add("Added ability to have negative increments when merging");

            chg = addRelease("11/25/24", "24.11.24");
            chg.Changes.add("Fixed a number of minor issues in the P-SV code");     
                
            chg = addRelease("07/14/24", "24.07.14");
            chg.Changes.add("Added ability to start MPI tomography inversions"); 
                
            chg = addRelease("05/17/24", "24.05.17");
            chg.Changes.add("Fixed and updated the delay time segy export code"); 
                
            chg = addRelease("02/15/24", "24.02.15");
            chg.Changes.add("Cleaned up database dependency code"); 
                
            chg = addRelease("01/28/24", "24.01.28");
            chg.Changes.add("Fixed major receiver sort creation bug "); 
                
            chg = addRelease("11/3/23", "23.11.03");
            chg.Changes.add("Added option to toggle unlocked processes in the picker window");
            
            // addRelease does not look for an existing entry with the same version or date. This
            // call therefore creates a second, separate release with the same header text, and
            // getListModel shows two blocks with identical headers one after the other.
            chg = addRelease("11/3/23", "23.11.03");
            chg.Changes.add("Added option to set database values using three point plane definition");
            chg.Changes.add("Potential memory leak fixed in SEGY import");
            
            chg = addRelease("9/25/23", "23.09.25");
            chg.Changes.add("Added option to remove geometry error analysis frrom delay time sequence");
            chg.Changes.add("Added a number of minor bug fixes and speed issues to ASCII import tools");
            
            chg = addRelease("8/09/23", "23.08.09");
            chg.Changes.add("Fixed polygon interpolation in VNS window");
            chg.Changes.add("Added polygon extrapolation in VNS window");

            chg = addRelease("5/31/23", "23.05.31");
            chg.Changes.add("Fixed a number of issues relating to very small grid sizes");
            chg.Changes.add("Fixed file copy code, can now handle any size file");
            chg.Changes.add("Added binary trace table backup code, much faster than CSV backup");
            
            chg = addRelease("5/08/23", "23.05.08");
            chg.Changes.add("New import decimation option attempts to ensure similar fold for all receivers");
                // The deeper indentation from here on is only layout; every call still appends to
                // the same outer list in the same sequence.
                chg.Changes.add("Select output pick name in the Pick Nearest Time picker");
                chg.Changes.add("Simple and fast dialog to add/subtract pick times");
                chg.Changes.add("Compute option for MinOffset/MaxOffset added");

                chg = addRelease("1/13/23", "23.01.13");
                chg.Changes.add("Additional FlexLM licensing updates");
                chg.Changes.add("Modified SEGY import to allow trace filtering based on receiver sensor number");
                chg.Changes.add("Minor bug fixes");
            
                chg = addRelease("12/09/22", "22.12.09");
                chg.Changes.add("Updated FlexLM licensing code");
                chg.Changes.add("Modified Trace Mixer to work with any group/sort");
                chg.Changes.add("Added new trend export format");

                chg = addRelease("5/24/22", "22.05.24");
                chg.Changes.add("New uphole survey framework");
                chg.Changes.add("Create a clone of the current VNS model");
                chg.Changes.add("Import the delay time velocity model into a VNS model");
                chg.Changes.add("Import the uphole survey model into a VNS model");
                chg.Changes.add("Smooth the VNS model");
                chg.Changes.add("Display delay time refractors on VNS profiles");
                chg.Changes.add("New way of constraining tomography inversion");

                chg = addRelease("4/7/22", "22.04.07");
                chg.Changes.add("Two new shortcuts have been added to delay time modeling");
                chg.Changes.add("Use database columns to define datums - delay time statics");
                chg.Changes.add("Option to use picks to generate a spatially smooth moveout trend");

                chg = addRelease("3/7/22", "22.03.07");
                chg.Changes.add("Significant improvement in VNS tomography algorithm - better, higher resolution velocity fields");

                chg = addRelease("2/25/22", "22.02.25");
                chg.Changes.add("Moveout trend display - export trends to CSV files");

                chg = addRelease("2/18/22", "22.02.18");
                chg.Changes.add("Picker window - scroll/zoom horizontally using the mouse wheel");
                chg.Changes.add("Picker window - added scrolling hot keys");
                chg.Changes.add("Picker window - added zoom in/out hot keys");
                chg.Changes.add("Color scales - Easy to share color scale ranges via global range");

                chg = addRelease("1/25/22", "22.01.25");
                chg.Changes.add("date time issue fixed");

                chg = addRelease("1/14/22", "22.01.14");
                chg.Changes.add("TomoVNS update extrapolation speed issue fixed");

                chg = addRelease("1/7/22", "22.01.07");
                chg.Changes.add("Fixed bug in 2D FFT filter");
                chg.Changes.add("Added hot key to picker - toggles selected process");
                chg.Changes.add("Save profile line options");

                chg = addRelease("12/27/21", "21.12.27");
                chg.Changes.add("Added 2D FFT filter to aid manual picking of very noisy data");
                chg.Changes.add("Removed SQLite dependencies");
                
                chg = addRelease("11/22/21", "21.11.22");
                chg.Changes.add("Added option to save predicted travel times during VNS tomo update"); 

                chg = addRelease("10/29/21", "21.10.29");
                chg.Changes.add("Added Gridded Velocity Analysis");
                chg.Changes.add("Added tools to simplify Phoenix connectivity");


                chg = addRelease("7/30/21", "21.07.30");
                chg.Changes.add("Added manual limits to Delay Time Velocity Analysis");
                chg.Changes.add("Added brute stack process to help pick noisy data");
                
                chg = addRelease("4/29/21", "21.04.29");

                // Asterisks around a change line are ordinary characters. getListModel copies the
                // string unchanged, so the markers show in the list exactly as typed, with no
                // special formatting.
                chg.Changes.add("* Added ability to run TomoVNS update in independent thread - allows use of rest of program while running *");

                chg = addRelease("2/23/21", "21.02.23");
                chg.Changes.add("Added ability to use shot gathers for branch assignment and moveout trends");
                chg.Changes.add("Added additional options for amplitude onset picker");
                chg.Changes.add("Added some VTI options to TomoVNS (constant delta/epsilon)");

                chg = addRelease("3/31/20", "20.03.31");
                chg.Changes.add("Delay time update now correctly ignores killed shots/receivers");
                chg.Changes.add("Version used to create project is now logged in ProjectDescription.xml");
                chg.Changes.add("Added hotkeys to linear moveout trend windows - use 'a' to add a point and 'f' to finish assigning trend");
                chg.Changes.add("Removed Elevation from spatial smoothing dialog - added separate elevation smoothing option");
                chg.Changes.add("Lowered minimum precomputed pick gather spacing and radius to 1");
                chg.Changes.add("Lowered minimum offset bin size to 1");
                chg.Changes.add("Fixed ProjectID numbering bug when merging merged projects");
                chg.Changes.add("Fixed branch assignment CSV import/export");
                chg.Changes.add("Added option to force traces to zero mean before stacking - to deal with biased traces");
                
                chg = addRelease("12/23/19", "19.12.23");
                chg.Changes.add("* TomoVNS and Eikonal models now save automatically after each iteration *");
                chg.Changes.add("Added an option to select interpolated LMO trend as user-defined trend at any given location");
                chg.Changes.add("Added screencapture button to LMO trend windows - must paste into drawing program after clicking button");
                // The two literals joined with + form a single change string. It appears as one
                // line in the list model even though it spans two source lines, and the same holds
                // for every split literal in this constructor.
                chg.Changes.add("Creating a TomoVNS or Eikonal model using the interactive model builder now correctly selects the "
                        + "new model in the respective tomo window");
                chg.Changes.add("Expanded the allowed range of some plot display options");
                chg.Changes.add("Pick copy dialog now provides a confirmation popup after successfully copying picks");
                chg.Changes.add("Fixed a bug causing incorrect gather display when importing the trace table from a csv backup");
                chg.Changes.add("Lowered the minimum refractor velocity smoothing radius in advanced delay time options");
                chg.Changes.add("Added a pick import/export option using separate Shot/Receiver Line/Point (4 column)");
                chg.Changes.add("Lowered minimum max/min offset difference in TomoVNS to 10 ft/m");
                chg.Changes.add("Statics and tomo datum columns no longer appear in merge - this was causing a lot of clutter "
                        + "in merged projects");
                chg.Changes.add("Eikonal/TomoVNS profiles now appear as white on minimap");
                chg.Changes.add("Recently added VNS velocity limits are no longer on by default - added a toggle switch that"
                        + " is off by default");
                
                chg = addRelease("9/25/19", "19.09.25");
                chg.Changes.add("Fixed a bug in the prior release which resulted in ControlPointAdd not working in the stack picker");
                chg.Changes.add("Added a custom combined Line/Point pick import");
                chg.Changes.add("Added intermediate and final datum columns to "
                        + "Eikonal when using velocity as intermediate datum");
                
                chg = addRelease("9/12/19", "19.09.12");
                chg.Changes.add("Fixed display bug in TomoVNS mouseover text");
                chg.Changes.add("Fixed a bug related to picking hidden traces not in selected branch");
                chg.Changes.add("Re-enabled receiver sort and bin sort");
                chg.Changes.add("Fixed a bug related to marine VNS model creation");
                chg.Changes.add("Fixes to shallow tomo velocity modeling");
                chg.Changes.add("* Fixed a major project merge bug *");
                chg.Changes.add("Added rubber band polarity flip functionality");
                chg.Changes.add("Fixed a marine import bug where Receiver PointDepth was not being imported");
                
                chg = addRelease("2/11/19", "19.02.11");
                chg.Changes.add("* Major Java-related performance fix for large surveys *");
                chg.Changes.add("* Enabled project tracecounts greater than 2.1 billion *");
                chg.Changes.add("* Allowed delay time and TomoVNS to run with more than 2.1 billion traces *");
                chg.Changes.add("* Added ability to import velocity SEG-Y into existing TomoVNS model *");
                chg.Changes.add("Fixed a bug related to using fixed velocity for intermediate datums in TomoVNS");
                chg.Changes.add("Added a reversed rainbow color scale default");
                chg.Changes.add("TomoVNS now stores initial parameters in history");
                
                chg = addRelease("8/15/18", "18.08.15");
                chg.Changes.add("Added optional dynamic range compression to delay time update - "
                        + "see advanced options");
                chg.Changes.add("Enabled use of a velocity as intermediate datum for TomoVNS");
                chg.Changes.add("Added optional minimum forced velocity increase to TomoVNS update");
                chg.Changes.add("Added option to highlight selected intermediate datum");
                
                chg = addRelease("5/14/18", "18.05.14");
                chg.Changes.add("Fixed a bug related to opening projects in the prior release");
                chg.Changes.add("Fixed a pick copy bug");
                chg.Changes.add("Fixed a bug in the stack picker causing picks < 0 to not be killed");
                chg.Changes.add("Changed TomoVNS and Eikonal3D code to handle memory errors on large surveys");
                chg.Changes.add("Allow polygon limits for GLI pick file export");
                chg.Changes.add("Added Velocity at Constant Elevation option to TomoVNS model Map View");
                chg.Changes.add("Fixed a critical TomoVNS model bug in 18.05.08 release - this release replaces that one");
                
                chg = addRelease("2/21/18", "18.02.21");
                chg.Changes.add("* Significant upgrade to TomoVNS interpolator *");
                chg.Changes.add("* Added support for uphole surveys *");
                chg.Changes.add("* Added ability to add SEG-Y files to existing projects (does not work with marine decimation yet) *");
                chg.Changes.add("Fixed/improved several other interpolators");
                chg.Changes.add("Added a picker hotkey to display trace header info");
                chg.Changes.add("Fixed some state-related database bugs");
                chg.Changes.add("Fixed a bug where ensemble workers did not reload properly");
                chg.Changes.add("Some changes to project handling logic");
                
                chg = addRelease("10/9/17", "17.10.09");
                chg.Changes.add("Fixed issues in TomoVNS interpolator");
                
                chg = addRelease("9/20/17", "17.09.20");
                chg.Changes.add("Added mouseover text data display to tomo profiles");
                chg.Changes.add("Added polygon pick kill option to delay time pick histogram");
                chg.Changes.add("Added greyscale option for profile QC stacks");
                
                chg = addRelease("8/8/17", "17.08.08");
                chg.Changes.add("Fixed bug in shot/receiver stack picker inline/crossline grouping");
                
                chg = addRelease("7/28/17", "17.07.28");
                chg.Changes.add("Allow grouping by inline/crossline in shot/receiver stack picker");
                chg.Changes.add("Added some zoom locking options");
                
                chg = addRelease("7/14/17", "17.07.14");
                chg.Changes.add("Fixed major autopicker bug");
                chg.Changes.add("Fixed marine import");
                
                chg = addRelease("6/9/17", "17.06.09");
                chg.Changes.add("Fixed a bug introduced in prior release that prevented receiver gathers from loading");
                
                chg = addRelease("6/1/17", "17.06.01");
                chg.Changes.add("Added ability to define custom node spacing for VNS");
                chg.Changes.add("Fixed a bug related to merging projects");
                chg.Changes.add("Lowered some minimum allowed values for spacing and sample interval");
                
                chg = addRelease("4/7/17", "17.04.07");
                chg.Changes.add("Fixed a small bug preventing certain projects from being built in compressed mode");
                
                chg = addRelease("4/4/17", "17.04.04");
                chg.Changes.add("Added a few things to tomo SEG-Y output");
                chg.Changes.add("Improvements made to VNS wavefront propagation");
                chg.Changes.add("Added some tomo profile options");
                chg.Changes.add("Added support for Paradigm 17");
                
                chg = addRelease("3/7/17", "17.03.07");
                chg.Changes.add("Added change to SEG-Y viewer");
                chg.Changes.add("Added CDP header to output tomo velocity SEG-Y files");
                chg.Changes.add("Added receiver display on mouse move to main Basemap");
                chg.Changes.add("Added Close functionality to SEG-Y/Dictionary Editor");
                chg.Changes.add("Added ability to display details of VNS model");
                chg.Changes.add("Fixed a bug in both eikonal and VNS tomography related to float/double accuracy");
                chg.Changes.add("Fixed a bug in both eikonal and VNS tomography related to threading");
                chg.Changes.add("Cleaned up some menu items");
                
                chg = addRelease("12/2/16", "16.12.02");
                chg.Changes.add("Added ability to kill picks outside time window in autopickers");
                chg.Changes.add("Fixed issue with Paradigm-15.5 connectivity");
                chg.Changes.add("Minor changes to VNS tomography");
                
                chg = addRelease("10/10/16", "16.10.10");
                chg.Changes.add("Added support for Paradigm 15.5");
                chg.Changes.add("Trace table now properly stores picks as floats");
                chg.Changes.add("Various minor bug fixes");
                chg.Changes.add("Minor changes to VNS tomography");
                chg.Changes.add("Significantly lowered minimum location separation limit in Tomo interactive model builder");
                
                chg = addRelease("8/11/16", "16.08.11");
                chg.Changes.add("Decreased minimum allowed tomo node spacing to 1 ft/m");
                chg.Changes.add("Fixed a bug that caused tomo to not ignore killed picks");
                chg.Changes.add("Fixed a localization bug related to decimal separators in slider");
                
                chg = addRelease("7/15/16", "16.07.15");
                chg.Changes.add("Fixed a localization bug related to decimal separators on import");
                chg.Changes.add("Small bug fixes to tomography");
                
                chg = addRelease("6/20/16", "16.06.20");
                chg.Changes.add("Water velocity in Tomo interactive model now set properly");
                chg.Changes.add("Various small bug fixes in Tomo");
                chg.Changes.add("Velocity smoothing change");
                
                chg = addRelease("3/30/16", "16.03.30");
                chg.Changes.add("Added option to display predicted picks for both Tomo and DT");
                chg.Changes.add("Allows user to set Epos username for Echos functions");
                
                chg = addRelease("3/17/16", "16.03.17");
                chg.Changes.add("Small bug fixes to tomography");
                chg.Changes.add("Increased max number of samples for SEG-Y output");
                chg.Changes.add("Fixed a bug related to Echos import");

                
                chg = addRelease("1/13/16", "16.01.13");
                chg.Changes.add("Added export picks using FFID/Receiver PointNumber");
                chg.Changes.add("Numerous bug fixes");
                
                chg = addRelease("12/3/15", "15.12.03");
                chg.Changes.add("Fixed a bug related to Echos spreadsheet import");
                
                chg = addRelease("11/24/15", "15.11.24");
                chg.Changes.add("Can now use uphole survey to constrain VNS velocity model");
                chg.Changes.add("Additional fixes to grid smoothing");
                chg.Changes.add("Fixed a bug releated to grid smoothing at very large radii");
                chg.Changes.add("TomoVNS add TOMOVNS_MAXDEPTH column to shot/rec tables when max depth viewed");
                chg.Changes.add("Exception logs now save the version number");
                chg.Changes.add("Now saves list of original SEG-Y files used to create project");
                chg.Changes.add("Basemap display now shows average value for selected column");
                chg.Changes.add("Added Echos integration");
                
                chg = addRelease("9/16/15", "15.09.16");
                chg.Changes.add("Fixed a bug related to tracking in the threshold auto picker");
                
                chg = addRelease("9/14/15", "15.09.14");
                chg.Changes.add("TomoVNS update - added ability to turn off smoothing (set to zero)");
                chg.Changes.add("TomoVNS - added ability to create model using interactive model builder");
                chg.Changes.add("TomoVNS - Travel times through water layer now computed for display purposes");
                
                chg = addRelease("7/21/15", "15.07.21");
                chg.Changes.add("Added ability to lock shallow velocity during TomoVNS update");
                chg.Changes.add("Added extra options for pick export");
                
                chg = addRelease("7/13/15", "15.07.13");
                chg.Changes.add("Fixed a critical stacking bug");
                
                chg = addRelease("7/7/15", "15.07.07");
                chg.Changes.add("Fixed a bug related to Tomography stacks not being displayed");
                
                chg = addRelease("7/6/15", "15.07.06");
                chg.Changes.add("Significant TomoVNS fix");
                chg.Changes.add("Added option to limit shot/receiver stacks to polygon");
                chg.Changes.add("Removed requirement that data be shot sorted when autopicking");
                
                chg = addRelease("6/19/15", "15.06.19");
                chg.Changes.add("Significant improvements made to all tomo methods");
                chg.Changes.add("Checking for duplicates in shot/rec table causes Duplicate flag to be set");
                
                chg = addRelease("6/15/15", "15.06.15");
                chg.Changes.add("VNS tomography algorithm updated, bugs fixed");
                chg.Changes.add("Removed an unused licensing function that could potentially cause issues with checkout");
                
                chg = addRelease("6/10/15", "15.06.10");
                chg.Changes.add("Shot/receiver delay time stacks now honor killed traces");
                chg.Changes.add("VNS tomo update optimized");
                
                // A release with no change lines is allowed. In getListModel it yields its header
                // line followed directly by the spacer line: two elements instead of the usual
                // header, changes and spacer.
                chg = addRelease("6/2/15", "15.06.02");
                
                chg = addRelease("5/22/15", "15.05.22");
                chg.Changes.add("Can now define grid using three corners");
                chg.Changes.add("Option to export Eikonal tomo model using project grid");
                chg.Changes.add("Added trace data value display to SEGY view dialog");
                chg.Changes.add("Added checks for valid SHOTID");
                chg.Changes.add("Temporarily disabled refraction database backup for files "
                        + "that are too large");
                
                chg = addRelease("4/23/15", "15.04.23");
                chg.Changes.add("Added automatic backup of refraction database whenever project is opened");
                chg.Changes.add("Added option to manually back up refraction database - second option under Database menu");
                chg.Changes.add("Added line color display when viewing receivers");
                chg.Changes.add("Basemap window - grid interpolation can now use shots and/or receivers");
                chg.Changes.add("Recompute total fold for shots and receivers (under Picking menu)");
                
                chg = addRelease("4/6/15", "15.04.06");
                chg.Changes.add("Fixed  bug model profile display window");
                chg.Changes.add("SEG-Y and dictionary editor is now a stand-alone window");
                chg.Changes.add("Added option display delay time model results as a grid");
                chg.Changes.add("Added reload all plots button in MultMap");
                chg.Changes.add("Added AGC option to put output sample at bottom of time window");
                
                chg = addRelease("3/27/15", "15.03.27");
                chg.Changes.add("Fixed minor geometry database display bug");
                
                chg = addRelease("3/26/15", "15.03.26");
                chg.Changes.add("Fixed major error handling bug related to logging of application exceptions");
                
                chg = addRelease("3/6/15", "15.03.06");
                chg.Changes.add("Fixed possible bug in pick copy dialog");
                chg.Changes.add("Added option to control velocity variation limits in delay time analysis");
                chg.Changes.add("Minor bug fixes");
                
                chg = addRelease("2/27/15", "15.02.27");
                chg.Changes.add("Added new tomography algorithm - node spacing varies on Z axis");
                chg.Changes.add("Improved code that creates shot/receiver stacks");
                chg.Changes.add("Modified delay time anisotropy code");
                chg.Changes.add("Added column filter option during project import");
                chg.Changes.add("Added offset limits for killing picks");
                chg.Changes.add("Added option to control anisotropic delay time grid size");
                chg.Changes.add("Added option to control max allowed delay time anisotropy");
                chg.Changes.add("Fixed bug when using hot key to copy auto picks to user picks");
                chg.Changes.add("Added creation options to tomo history");
                chg.Changes.add("Minor fix to boundary conditions for receivers in tomography");
                chg.Changes.add("Raised trace display limits in Shot/Receiver stacks");
                
                chg = addRelease("11/21/14", "14.11.21");
                chg.Changes.add("Fixed UNC Paths on windows for accessing data files across a mapped network drive.");
                chg.Changes.add("Changed Versioning numbers to: YEAR.MONTH.DAY");

                // From this call down, the version strings follow a three-part dotted pattern
                // instead of the two-digit-year one used above. No code compares versions, so the
                // two styles coexist in one list without affecting order; only position in this
                // constructor decides where each entry appears.
                chg = addRelease("11/7/14", "1.7.0");
                chg.Changes.add("Can now define polygon while zooming/unzooming");
                chg.Changes.add("Many changes to tomography, including:");
                chg.Changes.add("Ability to create new model by smoothing current model");
                chg.Changes.add("Ability to create new model by specifying new node spacings and depth");
                chg.Changes.add("Initialize tomo velocity field using delay time model");

                chg = addRelease("10/29/14", "1.6.3");
                chg.Changes.add("Fixed bug related to project name entry in previous release");
                
                chg = addRelease("10/23/14", "1.6.2");
                chg.Changes.add("Tomography can now handle much larger surveys (even larger than before)");
                chg.Changes.add("Added option to immediately unkill shots or receivers in Stack Picker");
                
                // Version strings may carry letters. The field is a plain String and is printed
                // as-is in the header, with no parsing that would reject a suffix.
                chg = addRelease("9/22/14", "1.6.2b");
                chg.Changes.add("Beta code for shear statics (converted wave)");
                
                chg = addRelease("9/19/14", "1.6.1");
                chg.Changes.add("Added code to import DT info from other projects");
                
                chg = addRelease("9/12/14", "1.6.0");
                chg.Changes.add("Bug fixes from previous two removed releases");
                
                chg = addRelease("8/23/14", "1.5.8");
                chg.Changes.add("Tomography test code changes");
                chg.Changes.add("Projects now have .xtref extension");
                
                chg = addRelease("8/12/14", "1.5.7");
                chg.Changes.add("Massive changes to tomography code - beta");
                
                chg = addRelease("6/18/14", "1.5.6");
                chg.Changes.add("Significant improvements to tomo statics computation options");
                
                chg = addRelease("6/16/14", "1.5.5");
                chg.Changes.add("Added KillPicksUsingDelayTimeSolution hot key - "
                        + "works with geometry correction display in upper-left picker window");
                chg.Changes.add("Fixed a bug related to profiles");
                chg.Changes.add("Added an 'Exit Qualavo' option to the 'Project' menu");
                
                chg = addRelease("5/27/14", "1.5.4");
                chg.Changes.add("Added axis locking icons to several map displays");
                chg.Changes.add("Added ability to create stacks for all profiles, "
                        + "versions, and statics fields automatically");
                chg.Changes.add("Added histogram displays to column difference window, "
                        + "basemap, and delay time model window");
                chg.Changes.add("Fixed some bugs in the Shot/Receiver stack picker");
                
                chg = addRelease("4/24/14", "1.5.3");
                chg.Changes.add("Added approximate node hit count to tomography analysis");
                chg.Changes.add("Tomography node hit counts may be displayed in profile and map views");
                chg.Changes.add("Tomography node hit counts may be exported to SEG-Y");
                
                chg = addRelease("4/14/14", "1.5.2");
                chg.Changes.add("Pick color in Shot/Receiver stacks can now be changed");
                chg.Changes.add("Users now have some control over font sizes - look under the Windows menu");
                chg.Changes.add("A new tomography update algorithm has been added. "
                        + "It can handle far larger surveys but is ~15% slower");
                
                chg = addRelease("3/31/14", "1.5.1");
                chg.Changes.add("Can now set license server location using environment variables");
                

                chg = addRelease("3/11/14", "1.5.0");
                chg.Changes.add("Picks persist in the Shot/Receiver stack picker");
                chg.Changes.add("Automated restack capability Shot/Receiver stack picker");
                chg.Changes.add("Fixed a bug related to 'ControlPointAdd' in Shot/Receiver stack picker");
                chg.Changes.add("Fixed internal bugs");
                
                chg = addRelease("2/5/14", "1.4.9");
                chg.Changes.add("Fixed some internal bugs");
                
                chg = addRelease("2/3/14", "1.4.8");
                chg.Changes.add("Fixed a bug in the interactive model builder");
                
                chg = addRelease("1/27/14", "1.4.7");
                chg.Changes.add("Minor bug fixes");
                
                chg = addRelease("12/28/13", "1.4.6");
                chg.Changes.add("Removed calendar event that terminates program after December 27");
                
                chg = addRelease("12/11/13", "1.4.5");
                chg.Changes.add("Added ability to import SPS files and populate SEG-Y headers");
                
                chg = addRelease("11/20/13", "1.4.4");
                chg.Changes.add("'Show shots/receivers' bug fixed in Multimap");
                chg.Changes.add("Can now interpolate to grid in Basemap");
                chg.Changes.add("Pen mode option added to picker");
                chg.Changes.add("Added model-building with user-defined LVL data");
                
                chg = addRelease("10/15/13", "1.4.3");
                chg.Changes.add("Added a 'no event' option to the 'Shift user picks' tool in the picker");
                
                chg = addRelease("10/02/13", "1.4.2");
                chg.Changes.add("Fixed a bug that was causing output tomo velocities to be truncated");
                
                chg = addRelease("10/01/13", "1.4.1");
                chg.Changes.add("Shared trace table code tweaks");
                chg.Changes.add("Added DTA_BadPickCount output to delay time analysis");
                chg.Changes.add("Worked on statics computation code");
                
                chg = addRelease("8/26/13", "1.4.0");
                chg.Changes.add("Updated the tomography code");
                chg.Changes.add("Customizable double click interval");
                
                chg = addRelease("8/6/13", "1.3.7");
                chg.Changes.add("Fixed trace table indexing bug on very large surveys");
                chg.Changes.add("Added ability to extrapolate outside smoothed polygon");
                
                chg = addRelease("8/5/22", "1.3.6");
                chg.Changes.add("New display added to compare different project data (Database --> Compare other project...)");
                chg.Changes.add("Processing sequence my be displayed on either side of picker window");
                chg.Changes.add("Optional pick time shift added to tomo analysis");
                
                chg = addRelease("7/22/13", "1.3.5");
                chg.Changes.add("Multiple basemap display");
                chg.Changes.add("Tomography statics computation - compute intermediate datum at velocity");
                chg.Changes.add("Segy  export - killed traces/shots/receivers marked as TraceCode 2");
                
                chg = addRelease("7/3/13", "1.3.4");
                chg.Changes.add("Export tomography velocity model to SEGY file'");
                chg.Changes.add("Modified picking to honor zoom viewport'");
                
                chg = addRelease("5/17/13", "1.3.3");
                chg.Changes.add("Project names may contain '-' and '_'");
                chg.Changes.add("Uphole information may be used to constrain tomographic velocities");
                chg.Changes.add("Single-trace polarity flip hot key fixed");
                
                chg = addRelease("4/25/13", "1.3.2");
                chg.Changes.add("ASCII export from trace table added");
                chg.Changes.add("User-selectable refractor velocity smoothing radius");
                
                chg = addRelease("3/25/13", "1.3.1");
                chg.Changes.add("Users may now select the minimum valid fold for delay time analysis");
                chg.Changes.add("Picker navigation display - up to three columns may be used for filtering");
                chg.Changes.add("Batch trace kill option bug fixed");
                
                chg = addRelease("3/12/13", "1.3.0");
                chg.Changes.add("Added new picker window to display multiple offset gathers");
                chg.Changes.add("Fixed bug in the tomo display code");
                chg.Changes.add("Application now saves list of open tabs when closed; 'Load saved tabs' option added.");
                
                chg = addRelease("1/18/13", "1.2.9");
                chg.Changes.add("Fixed minor issue with SQL string construction");
                
                chg = addRelease("1/7/13", "1.2.8");
                chg.Changes.add("All SQL query strings saved");
                
                chg = addRelease("12/31/12", "1.2.7");
                chg.Changes.add("Added predicted error vectors to the picker basemap display");
                chg.Changes.add("User can select to update branch during geom correction");
                
                chg = addRelease("12/28/12", "1.2.6");
                chg.Changes.add("Fixed shot polarity bug in shot/receiver stack window");
                chg.Changes.add("Fixed yet another issue with importing picks");
                
                chg = addRelease("12/10/12", "1.2.5");
                chg.Changes.add("Linear moveout trend using traces dialog has significant imporovements");
                chg.Changes.add("Added worker which can remove traces based on floating point header values");
                chg.Changes.add("Project units may be changed");
                
                chg = addRelease("12/6/12", "1.2.4");
                chg.Changes.add("Added option to open SEG-Y viewer/dictionary editor to application 'Project' menu.");
                chg.Changes.add("Closing SEG-Y viewer/dictionary editor no longer exits program.");
                
                chg = addRelease("12/4/12", "1.2.3");
                chg.Changes.add("Gray scale trace plotting in picker window");
                chg.Changes.add("Importing FBP_USER bug fixed");
                
                chg = addRelease("11/15/12", "1.2.2");
                chg.Changes.add("Added ability to smooth within polygon");
                
                chg = addRelease("11/14/12", "1.2.1");
                chg.Changes.add("Numerous bug fixes/updates");
                
                chg = addRelease("10/23/12", "1.2.0");
                chg.Changes.add("Beta version of 3D tomography - single cpu version");
                chg.Changes.add("Can now drag receivers in picker basemap window");
                chg.Changes.add("Hot key to kill current shot/receiver");
                
                // This version text is used by two consecutive releases. Each addRelease call
                // makes its own entry, so both blocks are listed, each with its own date and
                // lines.
                chg = addRelease("10/17/12", "1.1.32");
                chg.Changes.add("Can plot branch locations on basemap");

                chg = addRelease("10/15/12", "1.1.32");
                chg.Changes.add("Fixed bug which reset anisotropy data");
                chg.Changes.add("Added input data processing flow, used to tie dynamite/vibe surveys");
                chg.Changes.add("Added Flag column to shot/receiver table. Flags may be set in shot/receiver stack window");
                chg.Changes.add("Added new delay time model profile window, found under Delaytime menu");
                chg.Changes.add("Added fold plots to basemap");
                              
                chg = addRelease("9/27/12", "1.1.31");
                chg.Changes.add("Pick window spider plot modified, kill and select options added");
                
                chg = addRelease("9/24/12", "1.1.30");
                chg.Changes.add("Some branch assignment options saved, unzoom irritant fixed");
                
                chg = addRelease("9/20/12", "1.1.29");
                chg.Changes.add("Added rubber band trace kill");
                chg.Changes.add("Added batch process to kill traces with DC bias");
                
                chg = addRelease("9/18/12", "1.1.28");
                chg.Changes.add("Modified project merge logic to enamble line/point/ffid increments");
                
                chg = addRelease("9/11/12", "1.1.23");
                chg.Changes.add("Option to import multiple projects simultaneously");
                chg.Changes.add("Option to open project without having to shut program down first (BETA!!!!)");
                chg.Changes.add("Database display aimed at 2D surveys (beta)");
                
                chg = addRelease("8/29/12", "1.1.22");
                chg.Changes.add("New delay time shift options in branch window");
                chg.Changes.add("Added FFID/Channel pick IO");
                
                chg = addRelease("8/27/12", "1.1.21");
                chg.Changes.add("Added bulk time shift to statics wizard");
                chg.Changes.add("Fixed bug in color scale");
                chg.Changes.add("Fixed bug in 2D tomography");
                chg.Changes.add("Lots of changes to the segy import wizard");
                chg.Changes.add("Modified the column math dialog");
                chg.Changes.add("Modified shot/receiver database windows");
                chg.Changes.add("Sort the shot/receiver tables by clicking on a column header");
                chg.Changes.add("Fixed bug in 2D tomography");                
                chg.Changes.add("Added percent complete and ETA to progress bars");
                
                chg = addRelease("8/20/12", "1.1.20");
                chg.Changes.add("Added option to color trace background by receiver linenumber");
                chg.Changes.add("Beta version of multi shot pick window.");
                
                chg = addRelease("8/13/12", "1.1.19");        
                chg.Changes.add("Added rubberband picking modes");
                chg.Changes.add("Fixed bug in prior pick logic that prevented picks from being deleted");
                
                chg = addRelease("8/7/12", "1.1.18");
                chg.Changes.add("Confirm that app has read/write permissions in safe way");
                chg.Changes.add("Fixed off-by-one Fold count");
                chg.Changes.add("Fixed severe issue with very low fold receivers");
                
                chg = addRelease("8/3/12", "1.1.17");
                chg.Changes.add("Can now drag shots from within picker basemap window");
                chg.Changes.add("Pick version colors and sizes shared between windows");
                chg.Changes.add("Pick event selection now shared between windows");
                chg.Changes.add("Descending sort order option in picker window navigation tab");
                chg.Changes.add("New hot key - pick event nearest cursor time");
                chg.Changes.add("Most hot keys are now active when the cursor is over the basemap");
                
                chg = addRelease("7/16/12", "1.1.16");
                chg.Changes.add("New inline/crossline offset pick window");
                chg.Changes.add("Option to compute V0 from uphole information");
                
                chg = addRelease("7/3/12", "1.1.15");
                chg.Changes.add("2D tomography - beta version");
                chg.Changes.add("Delay time errors now updated when new picks made");
                
                chg = addRelease("6/28/12", "1.1.14");
                chg.Changes.add("Re-worked the theshold autopicker logic");
                chg.Changes.add("Grid definition now done automatically");
                chg.Changes.add("Dragger dialog now works with receivers");
                chg.Changes.add("Application can now be extended with user code...details to follow");
                
                chg = addRelease("6/6/12", "1.1.13");
                chg.Changes.add("ScreenCapture menu no longer visible when making screencapture");
                
                chg = addRelease("6/5/12", "1.1.12");
                chg.Changes.add("Added kill buttons to tabs");
                
                chg = addRelease("6/4/12", "1.1.11");
                chg.Changes.add("Traces may be displayed using wiggles in the stack comparison window");
                chg.Changes.add("Group navigation skips empty groups");
                chg.Changes.add("Fixed bug in picker causing multiple refeshes");
                chg.Changes.add("Modified the threshold auto picker, perhaps for the better");
                chg.Changes.add("Numerous minor bug fixes and enhancements");

                chg = addRelease("5/29/12", "1.1.10");
                chg.Changes.add("Modified the layout of several windows to make the program usable on small laptop screens");
                chg.Changes.add("New hot key option added - AddSinglePickNoSnap. Does not snap to nearest event");
                chg.Changes.add("Added restrictions to limit the number of columns which may be added to the trace table");
                chg.Changes.add("Numerous minor bug fixes and enhancements");
            
                chg = addRelease("5/23/12", "1.1.09");
                chg.Changes.add("Added shot/receiver pick counter - look under Picking ==> Compute shot/receiver pick count ");
                chg.Changes.add("Bug fixed in prior pick logic - picks naw saved in database");
                
                chg = addRelease("5/21/12", "1.1.08");
                chg.Changes.add("Added duplicate entry analysis to shot and receiver tables");
                chg.Changes.add("Added ability to select hidden shots and receivers in the picker window");
                
                chg = addRelease("5/18/12", "1.1.07");
                chg.Changes.add("Added hot keys to copy auto picks to user picks");
                chg.Changes.add("DATUM_FINAL now set to correct value when computing statics");
                chg.Changes.add("Some parameters saved in the model building window");
                chg.Changes.add("Fixed import bug - handles column names with spaces or special characters");
                chg.Changes.add("Fixed trace mixer bug - handles killed traces");
                chg.Changes.add("Improved prior-pick logic");
                
                chg = addRelease("5/16/12", "1.1.06");
                chg.Changes.add("Added option to recreate trace table indices - used for recovery");
                chg.Changes.add("Fixed table editing bug - database values may be directly edited in table now");
                
                chg = addRelease("5/15/12", "1.1.05");
                chg.Changes.add("Fixed bug in Apply Delay Time Shifts module");
                
                chg = addRelease("5/14/12", "1.1.04");
                chg.Changes.add("QC stack issue fixed(?) ");
                chg.Changes.add("Trend curve definition handles improper user input");
                chg.Changes.add("Semblance computation improved");
                
                chg = addRelease("5/4/12", "1.1.03");
                chg.Changes.add("Option to save screen captures as jpeg");
                chg.Changes.add("Bug fixed in profile QC stacks");

                chg = addRelease("4/30/12", "1.1.02");
                chg.Changes.add("Added SEG-Y viewing to the new SEG-Y import wizard");
                chg.Changes.add("Added an option to limit the number of traces scanned in the new SEG-Y import wizard");
                chg.Changes.add("Cleaned up the new profile-based offset picker window");
               
                chg = addRelease("4/27/12", "1.1.01");
                chg.Changes.add("Fixed a bug in the threshold autopicker");
                chg.Changes.add("Added fold to the shot/receiver tables (set on import)");
                chg.Changes.add("Picker window - select on any unique column (not just ID)");
                
                chg = addRelease("4/25/12", "1.1.0");
                chg.Changes.add("New picker window, picks offset plane gathers generated from 2D profiles (Beta!)");
                chg.Changes.add("Zero-mean option when applying linear moveout - surprisingly useful!");
                chg.Changes.add("Added optional database restrictions in the pick copy dialog");
                chg.Changes.add("Fixed problem killing picks in moveout trend dialog");
                
                chg = addRelease("4/20/12", "1.0.15");
                chg.Changes.add("Branch assignment dialog modified extensively");
                chg.Changes.add("Bug in SP1 import fixed");
                chg.Changes.add("Reworking profile manager code....");
                
                chg = addRelease("4/19/12", "1.0.14");
                chg.Changes.add("Shot/receiver stack window now has splitter-resize arrows. ");
                chg.Changes.add("Added scroll bars to delay time model window");
                chg.Changes.add("Fixed issue with polygon usage in model building window");
                chg.Changes.add("Modify model dialog defaults to editing column you are currently viewing in the map");
                chg.Changes.add("Movement vectors only drawn if shot/receiver moved");
                chg.Changes.add("Sorting by trace azimuth in the picker window fixed");
                chg.Changes.add("User selected shot/receiver symbols in model window");
                chg.Changes.add("Fixed receiver ID / shot ID confusion on geometry update");
                
                chg = addRelease("4/18/12", "1.0.13");
                chg.Changes.add("Shot/receiver stack window now has user-defined navigation order. ");
                chg.Changes.add("After killing a shot (or receiver) the picker moves to the next shot (or receiver) in the navigation order");
                chg.Changes.add("Wiggle display options added to shot/receiver stacks display");
                chg.Changes.add("Added DC Bias measure to Noise level worker");
                chg.Changes.add("The new SEG-Y project import wizard is a work in progress");
                
                chg = addRelease("4/16/12", "1.0.12");
                chg.Changes.add("Sparse CMP gathers may be used to pick stacking velocities (much faster for large 3D surveys)");
                chg.Changes.add("AzimuthMoved now computed, in addition to DistanceMoved");
                chg.Changes.add("Bug in statics computation fixed");
                chg.Changes.add("Must always use an intermediate datum");
                
                // Shares its date text with the release above. Dates play no part in identity or
                // ordering, so both stay as separate entries in call order.
                chg = addRelease("4/16/12", "1.0.11");
                chg.Changes.add("ASCII column-delimited import (Database ==> Import ==> Open ASCII import window) WORK IN PROGRESS!!");
                chg.Changes.add("Added boolean trace selection worker (used in batch-only mode for now)");
                
                chg = addRelease("4/13/12", "1.0.10");
                chg.Changes.add("Added change log");
                chg.Changes.add("Added scroll bars in main basemap display");
                chg.Changes.add("Branch interpolation method option - inverse square or inverse fourth");
                
                // Last call, so this release ends up at the highest index and prints at the bottom
                // of the list model, followed by the final spacer line.
                chg = addRelease("4/12/12", "1.0.09");
                chg.Changes.add("Use sparse CMP gathers in pick window");
                chg.Changes.add("Geometry error spider plot in pick window");
                chg.Changes.add("Added new hot keys");
                
                
                                
                
            
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    /**
     * Required by IChangeLog. Returns the date text of index zero, which is the newest release
     * only because the constructor adds releases newest first.
     */
    @Override
    public String currentDate() {
        // Any failure is passed to ExceptionMonitor.add, and the method then falls through to
        // return the literal Error instead of propagating. The plainest such failure is an empty
        // Changes list making get(0) throw IndexOutOfBoundsException.
        try {
            // Returns the stored reference. A null Date field would come back as null rather than
            // triggering the fallback, since no exception occurs.
            return Changes.get(0).Date;
        } catch (Exception ex) { ExceptionMonitor.add(ex); } return "Error";
    }
    /**
     * Same index-zero rule and same Error fallback as currentDate, but returning the Version field
     * instead of the Date field.
     */
    @Override
    public String currentVersion() {
        try {
            // An empty list throws here, and the catch then yields the Error text. Holding the
            // release in a local does not change the result compared with reading the field
            // directly.
            ChangeLogRelease rel = Changes.get(0);
            // A null Version field is returned as null, not as the fallback, because returning it
            // raises no exception.
            return rel.Version;
        } catch (Exception ex) { ExceptionMonitor.add(ex); } return "Error"; 
    }
    
    /**
     * Creates the instance on the first call and returns that same object on later calls, so the
     * history is normally built once per process. If anything inside the try throws, it goes to
     * ExceptionMonitor.add and null is returned. m_singleton then stays unset, so the next call
     * tries again.
     */
    public static ChangeLog_Qualavo singleton() {
        try {
            // This null check makes creation lazy: the constructor, and with it every addRelease
            // call, runs only while the field is still unset.
            if (m_singleton == null)
                m_singleton = new ChangeLog_Qualavo();
            // Returned unchanged once set, so all callers see, and can modify, the same Changes
            // list.
            return m_singleton;
        } catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
    }
    
    /**
     * Flattens the whole history into display strings for a Swing list model. For each release, in
     * list order, it emits a header, then each change indented by four spaces, then a four-space
     * spacer line. A release with two changes contributes four elements (header, two change lines,
     * spacer), and one with none contributes two. Three releases holding 2, 0 and 1 changes give 4
     * + 2 + 3 = 9 elements.
     */
    public DefaultListModel<String> getListModel() {
        try {
            // A new model is built on every call, so the result is a snapshot. Releases added to
            // Changes afterwards do not appear in a model already handed out, and edits to the
            // returned model do not touch Changes.
            DefaultListModel<String> out = new DefaultListModel<>();
            // Iterates in list order, which is newest first, so the most recent release sits at
            // the top of the model. If anything in the loop throws, the partly filled model is
            // dropped and the catch returns null.
            for (ChangeLogRelease cl:Changes) {
                // The header is the text "Version: ", the version, three spaces, "Date: ", then
                // the date. Both values are inserted verbatim, so a null field prints as the word
                // null.
                out.addElement("Version: " + cl.Version + "   Date: " + cl.Date);
                // This inner loop runs zero times for a release without change lines, which is how
                // such a release ends up as just header plus spacer.
                for (String chg:cl.Changes) {
                    // Four leading spaces set each change line apart from its header; the change
                    // text itself is not altered.
                    out.addElement("    " + chg);
                }
                // The spacer is four spaces rather than an empty string, and it separates one
                // release block from the next. One is added after every release, including the
                // last one and any release with no change lines.
                out.addElement("    ");
            }
            // On success the model is returned. On an exception the method reports it and returns
            // null, so callers that bind the result to a list must allow for null.
            return out;
        } catch (Exception ex) { ExceptionMonitor.add(ex); } return null;
    }
    
    /**
     * Creates a release, appends it to the end of Changes and returns that same object so the
     * caller can attach change lines. Appending at the end is why the constructor must call it
     * newest first. No duplicate check is made, so the same version or date can be added any
     * number of times. On an exception it reports to ExceptionMonitor.add and returns null, which
     * the constructor's next chg.Changes.add turns into a NullPointerException.
     */
    protected ChangeLogRelease addRelease(String dt, String v) {
        try {
            // The strings are stored without copying, trimming or checking, so whatever the caller
            // passes, including null, becomes the field value.
            ChangeLogRelease out = new ChangeLogRelease(dt, v);
            // The release is added before it is returned, so the caller's later additions to its
            // Changes list are already visible through the outer list with no second add.
            Changes.add(out);
            // Returning the same object that was stored is what lets the constructor fill change
            // lines through chg after the call.
            return out;
        } catch (Exception ex) { ExceptionMonitor.add(ex); } return null;
    }
}
