/*
 * Keeps a fixed table of named trace headers, each with a type label, a space-separated list of
 * module names and a description, plus string constants for the header names other code uses
 * directly. getEchosHeaders loads the table into one shared static list the first time it finds
 * that list empty, then returns that same list on every later call. getHeaderDescription reads the
 * table only through getEchosHeaders, so the first lookup also loads it.
 * requiredResidualStaticsHeaders builds its own list from the constants and never touches the
 * table. Loading depends on the list being empty, so any entry put in earlier through addHeader
 * stops the full table from loading.
 */
package com.BrasaLin.Seismic.Echos;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the class holds no instance state, so all callers share the one table
 * held in _headers.
 */
public class EchosHeaders {
    
    
    /**
     * Each constant's value is spelled exactly like its field name, and each of these 24 names is
     * passed to addHeader in getEchosHeaders, so looking up any constant finds a registered entry
     * rather than the empty string. The table holds many more names that have no constant; those
     * can be looked up only by their literal spelling.
     */
    public static final String xbias = "xbias";
    public static final String ybias = "ybias";
    public static final String wdepth = "wdepth";
    public static final String chan = "chan";
    public static final String shot = "shot";
    public static final String ffid = "ffid";
    public static final String shtstn = "shtstn";
    public static final String shtline = "shtline";
    public static final String shotx = "shotx";
    public static final String shoty = "shoty";
    public static final String selev = "selev";
    public static final String shtdpth = "shtdpth";
    public static final String uphole = "uphole";
    public static final String recstn = "recstn";
    public static final String recline = "recline";
    /**
     * recx, recy, shotx, shoty, cdpx and cdpy name the entries typed "Double precision". Each has
     * an underscore sibling typed "Floating point" with matching wording, such as rec_x for recx,
     * so using the constant selects the double-precision entry.
     */
    public static final String recx = "recx";
    public static final String recy = "recy";
    public static final String relev = "relev";
    /**
     * inline and xline are both registered as "Integer" under GEOMLD, and they open the list
     * returned by requiredResidualStaticsHeaders at indexes 0 and 1.
     */
    public static final String inline = "inline";
    public static final String xline = "xline";
    public static final String cdp = "cdp";
    public static final String cdpx = "cdpx";
    public static final String cdpy = "cdpy";
    public static final String offset = "offset";

    
    
    
    /**
     * Package-visible, mutable list behind the whole table. It starts empty and is filled in place
     * by the addHeader calls in getEchosHeaders. It is returned as the same object rather than a
     * copy, so a change any caller makes to the returned list shows up in every later lookup. If
     * the list becomes empty again, the next getEchosHeaders call reloads the full table.
     */
    static List<EchosHeader> _headers = new ArrayList<EchosHeader>();
    

    /**
     * Appends one entry with no check for an existing entry of the same name. Because
     * getHeaderDescription stops at the first match, a later entry with a repeated name could not
     * be reached by lookup. The four strings go to the EchosHeader constructor in the order name,
     * type, modules, description.
     */
    static void addHeader(String sName, String sType, String sModules, String sDescription) {
        
        EchosHeader header = new EchosHeader(sName, sType, sModules, sDescription);
        // The list keeps insertion order, so the order of the addHeader calls is the order
        // getEchosHeaders returns and the order getHeaderDescription searches.
        _headers.add(header);
        
    }
    
    
    /**
     * Returns the description of the first entry whose name equals sHeader, or the empty string
     * when none matches. String.equals makes the match exact and case-sensitive: "offset" matches,
     * while "OFFSET" and " offset" do not. A null argument also gives the empty string, because
     * equals(null) is false for each stored name.
     */
    public static String getHeaderDescription(String sHeader) {
        
        // Going through getEchosHeaders instead of reading _headers directly ensures the table is
        // loaded, so a lookup made before any other use still finds entries.
        List<EchosHeader> headers = getEchosHeaders();
        
        // Linear scan in insertion order with no index by name, so each call costs time in
        // proportion to the table size.
        for(int i = 0; i < headers.size(); i++) {
            EchosHeader eh = headers.get(i);
            
            // For example, getHeaderDescription(cdp) passes angmax through ccplblx and stops at
            // the entry registered through the cdp constant. "cdp_x" and "cdpx" do not match
            // because equals compares whole strings.
            if(eh.Name.equals(sHeader)) {
                // Returning at the first hit leaves any later entry with the same name unreachable
                // through this method.
                return eh.Description;
            }
        }
        
        // No match gives the empty string, not null, so the result can go straight into text
        // without a null check. A misspelled name gives the same result, which makes it look like
        // an unknown name.
        return "";
    }

    
    /**
     * Builds a new list of 13 header names on every call, so a caller may add to it, remove from
     * it or sort it without affecting other callers. It reads only the constants, so calling it
     * does not load the table. Each of its names is registered there, so each one resolves through
     * getHeaderDescription.
     */
    public static List<String> requiredResidualStaticsHeaders(){
    
        ArrayList<String> headerList = new ArrayList<String>();
        headerList.add(inline);
        headerList.add(xline);
        // The double-precision cdpx and cdpy are used here at indexes 2 and 3, not the
        // floating-point entries cdp_x and cdp_y.
        headerList.add(cdpx);
        headerList.add(cdpy);
        headerList.add(shot);
        // Shot station, line, x and y sit at indexes 5 to 8, after the shot sequence number at
        // index 4.
        headerList.add(shtstn);
        headerList.add(shtline);
        headerList.add(shotx);
        headerList.add(shoty);
        // Receiver station, line, x and y sit at indexes 9 to 12, in the same order as the shot
        // group. Position k in the shot group therefore pairs with position k + 4, for example
        // shtstn at 5 with recstn at 9.
        headerList.add(recstn);
        headerList.add(recline);
        headerList.add(recx);
        headerList.add(recy);
        // The declared return type is List<String>, and the list holds 13 names until the caller
        // changes it.
        return headerList;
    }


    /**
     * On the first call with an empty list, this runs one addHeader call for each entry below.
     * Later calls do nothing but return the same list. Each type label here is one of "Integer",
     * "Floating point" or "Double precision", and each modules field is a space-separated list of
     * module names.
     */
    public static List<EchosHeader> getEchosHeaders() {
        
        // The header table is filled on first use
        if(_headers.isEmpty() == true) {

            // Entries are grouped by first letter with blank lines between groups, but the order
            // is not strictly sorted. For example, "cdpx" sits between "cdp_x" and "cdp_y", so a
            // binary search by name over this list would miss entries.
            addHeader("angmax",
                    "Integer",
                    "ANGTR",
                    "Maximum angle in range used in muting");
            addHeader("angmin",
                    "Integer",
                    "ANGTR",
                    "Minimum angle of range used in muting");
            addHeader("angtr",
                    "Integer",
                    "ANGTR",
                    "Sequence number of ANGLE list card");
            addHeader("ant_x",
                    "Floating point",
                    "LANDXY NAVXY UKP2",
                    "X coordinate of antenna");
            addHeader("ant_y",
                    "Floating point",
                    "LANDXY NAVXY UKP2",
                    "Y coordinate of antenna");
            addHeader("avocang",
                    "Integer",
                    "ANGSTK",
                    "Central angle of stacked angle trace");
            addHeader("avomid",
                    "Floating point",
                    "ANGATTR ANGSTK",
                    " 	Sine squared of center angle");
            addHeader("avotype",
                    "Integer",
                    "ANGATTR ANGSTK ",
                    "	Type of AVO output trace");
            addHeader("azimuth",
                    "Floating point",
                    "GEOMLD INTRP5D UNIFORM ",
                    "	Azimuth, in degrees, of shot-receiver direction");
            
            
            // The bin coordinates come in two pairs: bin_x and bin_y typed "Floating point", and
            // binx and biny typed "Double precision". Both pairs have the same module and matching
            // wording, so only the name or the type label tells them apart.
            addHeader("bin_x",
                    "Floating point",
                    "GEOMLD ",
                    "	X coordinate of bin location (3D only) ");
            addHeader("binx",
                    "Double precision",
                    "GEOMLD ",
                    "	X coordinate of bin location (3D only) ");
            addHeader("bin_y",
                    "Floating point",
                    "GEOMLD ",
                    "	Y coordinate of bin location (3D only) ");
            addHeader("biny",
                    "Double precision",
                    "GEOMLD ",
                    "	Y coordinate of bin location (3D only) ");
            
            
            addHeader("cable",
                    "Integer",
                    "GEOMLD ",
                    "	Cable ID for multi-streamer case (Navigation only) ");
            addHeader("ccp",
                    "Integer",
                    "CCPBIN",
                    " 	Common conversion point bin number");
            addHeader("ccp_stat",
                    "Integer",
                    "CCPBIN ",
                    "	Station number at CCP location ");
            addHeader("ccp_x",
                    "Floating point",
                    "CCPBIN 	",
                    "X coordinate of CCP location ");
            addHeader("ccp_y",
                    "Floating point",
                    "CCPBIN 	",
                    "Y coordinate of CCP location ");
            // ccplbl is described as combining ccplbls and ccplblx, but all three are separate
            // Integer entries, and nothing here derives one value from the others.
            addHeader("ccplbl",
                    "Integer",
                    "CCPBIN ",
                    "	3D geometry CCP label (combination of ccplbls and ccplblx) ");
            addHeader("ccplbls",
                    "Integer",
                    "CCPBIN ",
                    "	3D geometry CCP subline (inline) label ");
            addHeader("ccplblx",
                    "Integer",
                    "CCPBIN ",
                    "	3D geometry CCP crossline label ");
            
            
            // Registered through the cdp constant, like every other entry that has a constant.
            // Changing a constant's value changes the stored name, and callers passing the old
            // literal would then stop matching.
            addHeader(cdp,
                    "Integer",
                    "EXTRACT GEOMLD ",
                    "	Common depth point number ");
            addHeader("cdp_shft",
                    "Floating point",
                    "QUIXTAT ",
                    "	Sum of all CDP statics applied to the trace ");
            addHeader("cdp_stat",
                    "Integer",
                    "GEOMLD ",
                    "	Station number nearest to the CDP location ");
            // cdp_x, cdpx, cdp_y and cdpy share one module list of eleven names. Only the two
            // double-precision entries are named by constants and returned by
            // requiredResidualStaticsHeaders.
            addHeader("cdp_x",
                    "Floating point",
                    "DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ",
                    "	X coordinate of CDP location ");
            addHeader(cdpx,
                    "Double precision",
                    "DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ",
                    "	X coordinate of CDP location ");
            addHeader("cdp_y",
                    "Floating point",
                    "DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ",
                    "	Y coordinate of CDP location ");
            addHeader(cdpy,
                    "Double precision",
                    "DM3DSTK EXTRACT GEOMLD GIN GOUT HXINT MBSTK RTM STACKNG UNIFORM XINT ",
                    "	Y coordinate of CDP location ");
            addHeader("cdpdev",
                    "Integer",
                    "GEOMLD ",
                    "	Distance between midpoint and bin center ");
            addHeader(chan,
                    "Integer",
                    "MKDATA FMTIN GENRATE GIN LANDXY NAVDSK SEGD UKP2 	",
                    "Channel number assigned to trace, dependent on user-supplied CHANNEL ");
            addHeader("chanfir",
                    "Integer",
                    "LANDXY NAVDSK NAVXY UKP2 	",
                    "First channel number in shot ensemble (navigation trace only) ");
            addHeader("chanlas",
                    "Integer",
                    "LANDXY NAVDSK NAVXY UKP2 ",
                    "	Last channel number in shot ensemble (navigation trace only) ");
            addHeader("chanxy",
                    "Floating point",
                    "FMTIN LANDXY NAVDSK NAVTR UKP2 ",
                    "	x,y coordinate of channel (navigation trace only) ");
            addHeader("chset",
                    "Integer",
                    "SEGD ",
                    "	Channel set from which trace originated ");
            addHeader("cplscl",
                    "Floating point",
                    "CPLANL 	CCP",
                    "scaling factors from APPLY option ");
            addHeader("csp",
                    "Integer",
                    "TRASEL",
                    " 	Common sequence point number ");
            addHeader("csp_x",
                    "Floating point",
                    "TRASEL 	X ",
                    "coordinate value for CSP ");
            addHeader("csp_y",
                    "Floating point",
                    "TRASEL 	Y ",
                    "coordinate value for CSP ");
            addHeader("cstat_x",
                    "Floating point",
                    "GEOMLD ",
                    "	X coordinate of CDP station location ");
            addHeader("cstat_y",
                    "Floating point",
                    "GEOMLD ",
                    "	Y coordinate of CDP station location ");
            
            
            addHeader("dataset",
                    "Integer",
                    "	GIN",
                    "Number of dataset to extract from archived tape ");
            addHeader("date",
                    "Integer",
                    "LANDXY NAVXY UKP2 ",
                    "	Julian date of shot (seismic acquisition system) ");
            addHeader("day",
                    "Integer",
                    "SEGD ",
                    "	Julian day on which recorded ");
            addHeader("descal",
                    "Floating point", 
                    "SEG2 ",
                    "	Descaling factor ");
            addHeader("dipno",
                    "Integer",
                    "VSTACK ",
                    "	Sequence number of the applied DIPVAL ");
            addHeader("dipval",
                    "Floating point",
                    "VSTACK ",
                    "	Applied dip value ");
            
            
            addHeader("edfl",
                    "Integer",
                    "AUTEDT ",
                    "	Edit flag identifying the traces to be edited ");
            addHeader("elev",
                    "Floating point",
                    "GEOMLD ",
                    "	Surface elevation at station location ");
            addHeader("ensno",
                    "Integer",
                    "DSIN ",
                    "	Ensemble number ");
            addHeader("envtrace",
                    "Floating point",
                    "TRATTR 	",
                    "Cosine of the phase");
            // The codes 1, 2 and 3 exist only inside this description text; the table has no
            // separate field for coded values. extbin, lasttr, signal and type store their codes
            // the same way.
            addHeader("envtype",
                    "Integer",
                    "COPY TRATTR ",
                    "	1 = original trace input 2 = envelope of input 3 = cosine of instantaneous phase ");
            addHeader("eprec",
                    "Floating point",
                    "EPSTX ",
                    "	Receiver static correction ");
            addHeader("epsht",
                    "Floating point",
                    "EPSTX ",
                    "	Shot static correction ");
            addHeader("etim",
                    "Integer",
                    "SEGD ",
                    "	End time from channel set header (milliseconds) ");
            addHeader("extbin",
                    "Integer",
                    "EBAPPLY ",
                    "	0 for original trace 1 for borrowed trace ");
           
            
            addHeader("fchan",
                    "Integer",
                    "SEGD 	",
                    "Input channel number assigned to trace ");
            addHeader(ffid,
                    "Integer",
                    "SEG2 SEGD ",
                    "	Field File IDentification number on tape ");
            addHeader("firlbls",
                    "Integer",
                    "WRITETS ",
                    "	First inline label in file (timeslice traces only) ");
            addHeader("firlblx",
                    "Integer",
                    "WRITETS",
                    " 	First crossline label in file (timeslice traces only) ");
            addHeader("fold",
                    "Integer",
                    "RADSTK STACK ",
                    "	CDP fold of stacked trace ");
            addHeader("ftime",
                    "Floating point", 
                    "SEGD ",
                    "	Timing word corresponding to first scan of record (floating point) ");
           
            
            addHeader("gates",
                    "Integer",
                    "PREPARE ",
                    "	CDP number, event time (ms), gate start time (ms), and gate end time (ms) (four 4-byte words per gate) ");
            addHeader("gun",
                    "Integer",
                    "GEOMLD ",
                    "	Gun flag or gun ID for multi-gun shooting (Navigation only) ");
            
            
            addHeader("hour",
                    "Integer",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY SEGD UKP2 ",
                    "	Hour within day of shot (seismic acquisition system) ");
            
            
            addHeader(inline,
                    "Integer",
                    "GEOMLD ",
                    "	3D inline number");
            addHeader("iray",
                    "Integer",
                    "RADFOR RADMUS RADNLIN ",
                    "Integer representation of ray parameter ");
            addHeader("isum",
                    "Integer",
                    "SMACTRM ",
                    "	Flag to indicate multiple removal ");
            addHeader("itflg",
                    "Integer",
                    "REGLO ",
                    "	Interpolation trace flag ");
            addHeader("ixcor",
                    "Integer",
                    "CORLAT ",
                    "	All correlations that have a value of one ");
            addHeader("ixtr1",
                    "Integer",
                    "CORLAT ",
                    "	Sequence number of original correlation, trace one");
            addHeader("ixtr2",
                    "Integer",
                    "CORLAT ",
                    "	Sequence number of original correlation, trace two ");
            addHeader("ixtyp",
                    "Integer",
                    "HXINT ",
                    "	Flag for fold less than PNLSIZ+1 ");
            
            
            addHeader("jrs",
                    "Integer",
                    "DM3DSTK ",
                    "	Number of samples in each scaling gate");
            addHeader("julday",
                    "Integer", 
                    "FMTIN GEOMLD LANDXY NAVDSK NAVTR NAVXY SEGD UKP2",
                    " 	Julian day of shot (seismic acquisition system) ");
            
            
            addHeader("kops",
                    "Floating point", 
                    "KOPS ",
                    "	Peak shift value computed ");
            
            
            addHeader("lasttr",
                    "Integer",
                    "DSIN MKDATA FMTIN GENRATE GIN LANDXY NAVDSK NAVXY SEG2 SEGD SPKCHK UKP2 ",
                    "	Last trace of an ensemble: 1 = last trace 0 = not last trace ");
            addHeader("lat",
                    "Floating point", 
                    "FMTIN LANDXY NAVDSK NAVXY UKP2 ",
                    "	Latitude of shot ");
            addHeader("lnsca",
                    "Integer",
                    "DM3DSTK ",
                    "	Number of scaling gates ");
            addHeader("lon",
                    "Floating point", 
                    "FMTIN LANDXY NAVDSK NAVXY UKP2 ",
                    "	Longitude of shot ");
            
            
            addHeader("maxval",
                    "Floating point",
                    "DSOUT ",
                    "	Maximum amplitude value in dataset ");
            addHeader("median",
                    "Floating point",
                    "BALANCE ",
                    "	Median value of scalars ");
            addHeader("midpt",
                    "Integer",
                    "GEOMLD ",
                    "	Station number closest to the midpoint ");
            addHeader("mid_x",
                    "Floating point",
                    "GEOMLD ",
                    "	X coordinate of source-receiver midpoint ");
            addHeader("mid_y",
                    "Floating point",
                    "GEOMLD",
                    " 	Y coordinate of source-receiver midpoint ");
            addHeader("minute",
                    "Integer",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY SEGD UKP2 	",
                    "Minute within the hour of shot (seismic acquisition system) ");
            addHeader("minval",
                    "Floating point",
                    "DSOUT ",
                    "	Minimum amplitude value in dataset ");
            addHeader("multno",
                    "Integer",
                    "SMACTRM ",
                    "	Multiple order number of output");
            
            
            addHeader("navshot",
                    "Integer", 
                    "FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 ",
                    "	Shot point number (navigation acquisition system) ");
            addHeader("ncomp",
                    "Integer",
                    "LANDXY NAVXY UKP2 ",
                    "	Number of compasses (navigation trace only) ");
            // nday, nhr, nmin and nsec each describe themselves as the same as an ALT-prefixed
            // value. No such ALT name is an entry in this table, so looking one up returns the
            // empty string.
            addHeader("nday",
                    "Integer",
                    "FMTIN LANDXY NAVDSK NAVXY UKP2 ",
                    "	Day of shot; same as ALTDAY (navigation trace only) ");
            addHeader("ndip",
                    "Integer",
                    "VSTACK ",
                    "	Total number of dips specified ");
            addHeader("nhr",
                    "Integer",
                    "FMTIN LANDXY NAVDSK NAVXY UKP2 ",
                    "	Hour shot occurred; same as ALTHOUR (navigation trace only) ");
            addHeader("nline",
                    "Integer",
                    "NAVLINE ",
                    "	Sail line sequence number ");
            addHeader("nlineid",
                    "Integer", 
                    "FMTIN GEOMLD GIN LANDXY NAVDSK NAVLINE NAVTR NAVXY UKP2 ",
                    "	Line ID of shot");
            addHeader("nlive",
                    "Integer",
                    "STACK ",
                    "	Number of live traces summed into the stacked trace ");
            addHeader("nlivo",
                    "Integer",
                    "DM3DSTK ",
                    "	Number of original stack traces ");
            addHeader("nmin",
                    "Integer", 
                    "FMTIN LANDXY NAVDSK NAVXY UKP2 	",
                    "Minute the shot occurred; same as ALTMIN (navigation trace only) ");
            addHeader("nsca",
                    "Integer",
                    "DM3DSTK ",
                    "	Scaling values at each scaling gate, number of words varies ");
            addHeader("nsec",
                    "Integer",
                    "FMTIN LANDXY NAVDSK NAVXY UKP2 ",
                    "	Second the shot occurred; same as ALTSEC (navigation trace only) ");
            addHeader("ntrx",
                    "Integer",
                    "RADNLIN ",
                    "	Maximum number of traces on input ");
            addHeader("numchan",
                    "Integer", 
                    "FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 	",
                    "Number of channels per shot (navigation trace only) ");
            addHeader("numfile",
                    "Integer",
                    "LANDXY NAVXY UKP2 ",
                    "	File number (navigation trace only - unreliable) ");
            addHeader("numreel",
                    "Integer",
                    "LANDXY NAVXY UKP2 ",
                    "	Reel number (navigation trace only - unreliable) ");
            
            
            addHeader("obliq",
                    "Integer",
                    "TRASEL 	",
                    "Line segment number for CSP ");
            // offset is the unsigned shot-receiver distance. The signed distance is the separate
            // entry "soffset", which has no constant, so code that needs it must pass that
            // literal.
            addHeader(offset,
                    "Integer",
                    "DNMO GENRATE GEOMLD GIN ",
                    "	Distance between the shot and receiver ");
            addHeader("offsx",
                    "Integer",
                    "RADFOR RADMUS ",
                    "	Used for proper inverse transform (no user input) ");
            addHeader("offtime",
                    "Integer",
                    "IEDIT MUTE STACK 	",
                    "Contains the sample number of the last full amplitude sample ");
            addHeader("onset",
                    "Integer",
                    "MBSTK ",
                    "	Sample number of the first non-zero sample ");
            addHeader("ontime",
                    "Integer",
                    "IEDIT MUTE STACK ",
                    "	Contains the sample number of the first full amplitude sample ");
            addHeader("otflg",
                    "Integer",
                    "REGLO SMACTRM ",
                    "	Original trace flag ");
            addHeader("oth_shft",
                    "Floating point", 
                    "QUIXTAT ",
                    "	Total static shift from other than shot, receiver, or CDP component ");
            
            
            addHeader("pamp",
                    "Floating point",
                    "SURFAMP ",
                    "	Primary analysis key scalar value ");
            addHeader("pilot",
                    "Integer",
                    "STATPIK STPK3D ",
                    "	Pilot trace value (starting from 1) ");
            addHeader("prjcode",
                    "Integer", 
                    "LANDXY NAVXY UKP2 ",
                    "	Navigation system projection code (navigation trace only) ");
            addHeader("proname",
                    "Integer", 
                    "LANDXY NAVXY UKP2 ",
                    "	Product of pamp and samp ");
            addHeader("psamp",
                    "Floating point",
                    "SURFAMP ",
                    "	Product of PAMP and SAMP ");
            addHeader("pvalue",
                    "Integer",
                    "RADNPAR ",
                    "	Parabola moveout time at reference offset ");
            addHeader("pwofset",
                    "Integer",
                    "CCPBIN ",
                    "	Distance between the source and CCP ");
            
            
            addHeader("rayp",
                    "Floating point",
                    "RADNPAR RADFOR RADMUS RADNLIN ",
                    "	Designation for ray parameter (floating point) ");
            addHeader("rdepth",
                    "Floating point",
                    "GEOMLD ",
                    "	Receiver depth per channel (Navigation only) ");
            addHeader("reclbls",
                    "Integer",
                    "GEOMLD ",
                    "	Receiver position inline label ");
            addHeader("reclblx",
                    "Integer",
                    "GEOMLD ",
                    "	Receiver position xline label ");
            addHeader(recline,
                    "Integer",
                    "GEOMLD ",
                    "	Receiver line ");
            addHeader("rec_shft",
                    "Floating point",
                    "QUIXTAT 	",
                    "Sum of all receiver statics applied to the trace");
            // rec_stat and recvr each describe themselves as the same as the other, yet they are
            // two entries with different module lists (COMPRES GEOMLD versus GEOMLD). A lookup of
            // either name returns only its own description.
            addHeader("rec_stat",
                    "Integer",
                    "COMPRES GEOMLD ",
                    "	Station number closest to the receiver (same as recvr) ");
            addHeader(recstn,
                    "Integer",
                    "GEOMLD ",
                    "	Station number within receiver line ");
            addHeader("rectim",
                    "Integer", 
                    "SEGD ",
                    "	Recording time of shot, in seconds ");
            addHeader("recvr",
                    "Integer",
                    "GEOMLD ",
                    "	Station number closest to the receiver (same as rec_stat) ");
            addHeader("rec_x",
                    "Floating point",
                    "GEOMLD ",
                    "	X coordinate of receiver location ");
            addHeader(recx,
                    "Double precision",
                    "GEOMLD ",
                    "	X coordinate of receiver location ");
            addHeader("rec_y",
                    "Floating point",
                    "GEOMLD ",
                    "	Y coordinate of receiver location ");
            addHeader(recy,
                    "Double precision",
                    "GEOMLD ",
                    "	Y coordinate of receiver location ");
            // relev, registered through its constant, has the same wording as the entry "elev".
            // selev, further down, is the counterpart at the shot location.
            addHeader(relev,
                    "Floating point",
                    "GEOMLD",
                    " 	Surface elevation at station location ");
            addHeader("repeat",
                    "Integer",
                    "REPEAT ",
                    "	Value is the copy number ");
            addHeader("rline",
                    "Integer",
                    "GEOMLD ",
                    "	Closest receiver line to receiver position (SHTGRID) ");
            addHeader("rlinstn",
                    "Integer",
                    "GEOMLD ",
                    "	Closest receiver station to receiver position (SHTGRID) ");
            // Entries described as not implemented, such as rotang, valid and zone, are still
            // registered, so looking them up returns that text rather than the empty string.
            addHeader("rotang",
                    "Floating point",
                    "LANDXY NAVXY UKP2 ",
                    "	Not implemented ");
            addHeader("rstat_x",
                    "Floating point",
                    "GEOMLD ",
                    "	X coordinate of receiver station location ");
            addHeader("rstat_y",
                    "Floating point",
                    "GEOMLD ",
                    "	Y coordinate of receiver station location ");
            addHeader("rvmo",
                    "Floating point",
                    "RVMO 	",
                    "Amount of NMO correction at offset ");
            
            
            addHeader("samp",
                    "Floating point",
                    "SURFAMP ",
                    "	Secondary analysis key scalar value ");
            addHeader("savetr",
                    "Floating point",
                    "COPY ",
                    "	Saves a copy of current trace ");
            addHeader("scalarc",
                    "Floating point",
                    "EBAPPLY ENSEQU ",
                    "	Offset equalization scaling factor ");
            addHeader("scntno",
                    "Integer",
                    "SEGD ",
                    "	Scan type number from which trace originated ");
            addHeader("second",
                    "Integer",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY SEGD UKP2 	",
                    "Second within the minute of shot (seismic acquisition system) ");
            addHeader(selev,
                    "Floating point",
                    "GEOMLD ",
                    "	Surface elevation at shot location ");
            addHeader("seqno",
                    "Integer",
                    "DSIN MKDATA FMTIN GENRATE GIN HXINT LANDXY NAVDSK NAVXY SEG2 SEGD UKP2 ",
                    "	Trace sequence number within a shot ");
            // shot is the shot sequence number at index 4 of the requiredResidualStaticsHeaders
            // list. The entries shtline through shoty that follow supply the rest of that shot
            // group.
            addHeader(shot,
                    "Integer",
                    "CVA MKDATA FMTIN GEOMLD LANDXY NAVDSK NAVXY SEG2 SEGD UKP2",
                    " 	Shot sequence number ");
            addHeader(shtline,
                    "Integer",
                    "GEOMLD ",
                    "	Shot line ");
            addHeader(shtstn,
                    "Integer",
                    "GEOMLD ",
                    "	Station number within shot line ");
            addHeader("sht_shft",
                    "Floating point", 
                    "QUIXTAT ",
                    "	Sum of all shot statics applied to the trace ");
            // This name is written with a hyphen while the entries around it use underscores, so a
            // lookup must pass "sht-stat" exactly; "sht_stat" returns the empty string.
            addHeader("sht-stat",
                    "Integer",
                    "GEOMLD ",
                    "	Number of station location nearest shot ");
            addHeader("sht_x",
                    "Floating point", 
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 	",
                    "X coordinate of shot location ");
            // The underscore sibling of shotx is sht_x, not shot_x, so the two names differ in
            // more than the underscore. Code that derives one name from the other by adding or
            // removing "_" would not find the match.
            addHeader(shotx,
                    "Double precision",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 	",
                    "X coordinate of shot location ");
            addHeader("sht_y",
                    "Floating point",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 	",
                    "Y coordinate of shot location ");
            addHeader(shoty,
                    "Double precision",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVXY UKP2 ",
                    "	Y coordinate of shot location ");
            addHeader(shtdpth,
                    "Floating point",
                    "GEOMLD ",
                    "	Depth of shot (feet or meters) ");
            addHeader("shtlbls",
                    "Integer",
                    "GEOMLD ",
                    "	Source position inline label");
            addHeader("shtlblx",
                    "Integer",
                    "GEOMLD ",
                    "	Source position xline label");
            addHeader("signal",
                    "Integer",
                    "SIGNAL ",
                    "	Indicates if input trace or signal trace: 1 = signal trace 0 = input trace ");
            addHeader("skew",
                    "Floating point", 
                    "SEGD ",
                    "	Multiplexer skew in floating point");
            addHeader("sline",
                    "Integer",
                    "GEOMLD ",
                    " Closest shot line to source position (SHTGRID) ");
            addHeader("slinesp",
                    "Integer", 
                    "GEOMLD 	",
                    "Source position crossline ");
            addHeader("soffset",
                    "Integer",
                    "COMPRES CVA GEOMLD ",
                    "	Signed distance between the shot and receiver ");
            addHeader("speq",
                    "Floating point", 
                    "SPEQ 	",
                    "Scalars from DESCALE option ");
            addHeader("sphin",
                    "Integer",
                    "LANDXY NAVXY UKP2 	",
                    "Input spheroid projection ");
            addHeader("sphout",
                    "Integer",
                    "LANDXY NAVXY UKP2 ",
                    "	Output spheroid projection ");
            // sptrzero describes itself as equal to SHOT, but it is a separate entry with its own
            // module list. Nothing here copies or links its value to the shot entry.
            addHeader("sptrzero",
                    "Integer",
                    "FMTIN GEOMLD LANDXY NAVDSK NAVTR NAVXY UKP2 ",
                    "	Shot sequence number = SHOT ");
            addHeader("sstat_x",
                    "Floating point",
                    "GEOMLD ",
                    "	X coordinate of shot station location ");
            addHeader("sstat_y",
                    "Floating point",
                    "GEOMLD ",
                    "	Y coordinate of shot station location ");
            addHeader("stack",
                    "Integer", 
                    "SEG2 ",
                    "	Number of stacks (from input file) ");
            addHeader("statics",
                    "Integer",
                    "SYNSHOT 	",
                    "Random static time shift ");
            addHeader("stim", 
                    "Integer", 
                    "SEGD ",
                    "	Start time from channel set header (milliseconds) ");
            addHeader("sweof",
                    "Integer",
                    "FMTIN LANDXY NAVXY UKP2 ",
                    "	Software EOF if = –1 ");
            addHeader("swofset",
                    "Integer",
                    "CCPBIN ",
                    "	Distance between the receiver and CCP ");
            
            
            // The description names JULDAY, HOUR, MINUTE and SECOND as inputs. Those entries are
            // stored in lowercase as julday, hour, minute and second, and because lookups are
            // case-sensitive, only the lowercase names resolve.
            addHeader("time",
                    "Integer",
                    "FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 ",
                    "	Time of shot in seconds (seismic acquisition system) JULDAY, HOUR, MINUTE, SECOND converted to integer seconds ");
            addHeader("tot_shft",
                    "Floating point", 
                    "QUIXTAT STATIC ",
                    "	Sum of all statics applied to the trace ");
            // type has the largest module list in the table, 17 names, and stores its codes (0
            // data trace, 1 aux trace) only in the description.
            addHeader("type", 
                    "Integer", 
                    "COLTBL MKDATA FMTIN GENRATE GEOM2D GEOM3D GEOMLD GIN LANDXY NAVDSK NAVXY PATN3D PATTERN REFSOL SEG2 SEGD UKP2 ",
                    "	Type of trace: 0 = data trace 1 = aux trace ");
            
            
            addHeader("unifold",
                    "Integer",
                    "UNIFORM 	",
                    "Number of live traces that were summed to produce the output trace ");
            addHeader(uphole,
                    "Floating point",
                    "GEOMLD 	",
                    "Uphole time (milliseconds) ");
            
            
            addHeader("valid",
                    "Integer",
                    "FMTIN LANDXY NAVDSK NAVTR NAVXY UKP2 ",
                    "	Not implemented ");
            addHeader("vel", 
                    "Integer", 
                    "CVA CVELDEF ETADEF RVMO VELDEF ",
                    "	Velocity applied to the trace ");
            addHeader("veli", 
                    "Integer", 
                    "DMOSG 	",
                    "Value of CDP within velocity location");
            addHeader("veln",
                    "Integer",
                    "DMOSG 	",
                    "Velocity location number ");
            addHeader("velseq",
                    "Integer",
                    "DMOSG 	",
                    "Output CDP location sequence number ");
            addHeader("vertsum",
                    "Integer",
                    "VSTACK ",
                    "	Number of traces contributing to the vertical stack ");
            addHeader("vessel",
                    "Integer",
                    "GEOMLD 	",
                    "Vessel ID for multi-boat shooting (Navigation only) ");
           
            
            // The depth entries carry different type labels: wdepth is "Integer", while shtdpth
            // and rdepth are "Floating point". The labels are stored as given and are not checked
            // against any value.
            addHeader(wdepth, 
                    "Integer", 
                    "FMTIN GEOMLD NAVDSK WDEPTH ",
                    "	Water depth (Navigation only) ");
            
            
            // xbias and ybias are the first constants declared but among the last entries loaded,
            // because the table order follows these addHeader calls, not the order of the
            // constants.
            addHeader(xbias,
                    "Integer",
                    "GEOMLD LANDXY ",
                    "	Bias computed for line’s original x coordinates ");
            addHeader("xkey",
                    "Integer",
                    "GIN ",
                    "	Duplicate record number ");
            addHeader(xline,
                    "Integer",
                    "GEOMLD 	",
                    "3D crossline number ");
            
            
            addHeader(ybias,
                    "Integer",
                    "GEOMLD LANDXY",
                    " 	Bias computed for line’s original y coordinates ");
            addHeader("year",
                    "Integer",
                    "SEGD ",
                    "	Year in which recorded ");
            addHeader("zone",
                    "Integer",
                    "LANDXY NAVXY UKP2 	",
                    "Not implemented");
            
        }
        
        // The same list object is returned whether this call loaded it or it was already filled;
        // when it was already filled, this return is the only work done.
        return _headers;
        
    }

}
