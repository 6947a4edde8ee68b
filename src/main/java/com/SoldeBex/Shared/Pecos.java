/*
 * Holds the program's shared string keys, file names and numeric constants, plus a lazily created
 * single instance that precomputes indexed column names. The constructor fills parallel lists of
 * names such as DTA_DelayTime_0 through DTA_DelayTime_19 from the prefix constants. Each public
 * static getter fetches singleton() and reads one of those lists by position. Two helpers build
 * names directly instead: getHybridGridFileName maps a grid type and layer to a file name, and
 * getLayeredTomoTravelTime appends a layer number. create_logger attaches a timestamped log file
 * to a named java.util.logging logger, and gridSize picks a grid spacing by unit name.
 * singleton(), the constructor, create_logger and getHybridGridFileName hand exceptions to
 * ExceptionMonitor.add and carry on, while the list getters and gridSize let exceptions reach the
 * caller.
 */
package com.SoldeBex.Shared;

import com.SoldeBex.Tools.Tools_FileSystem;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 *
 * This is a collection of miscellaneous constants and static methods.
 */
public class Pecos 
{
  /**
   * Created on the first call to singleton() and reused afterwards; within this class only
   * singleton() assigns it.
   */
  protected static Pecos  m_singleton = null;

  /**
   * Returns the shared instance, building it on the first call, so the name lists are filled once
   * and then only read. Every static column-name getter below goes through here. If construction
   * throws, the exception is recorded and null is returned instead of an instance.
   */
  public static Pecos singleton()
  {
    try
    {
      // Check then assign: the first caller constructs the object and every later caller receives
      // the stored one.
      if (m_singleton == null)
        m_singleton = new Pecos();

      return m_singleton;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add( e );
    }

    return null;
  }
  
  /**
   * Fills every indexed name list once. Field initializers run before this body, so the lists
   * already exist when the loops add to them. The prefix constants are compile-time constants, so
   * they hold their values here too. Each list ends with one entry per index, so position k of any
   * list is read with get(k).
   */
  protected Pecos()
  {
      try
      {
          // Column names for up to 20 delay time layers
          for (int pick = 0; pick < 20; ++pick )
          {
              // Index k yields the prefix followed by k, so k = 3 gives DTA_DtAnisMag_3. Every
              // list in this loop grows in step, ending with 20 entries at indices 0 to 19.
              m_colNameDelayTimeDtAnisMag.add( DelayTimeAnisMagPrefix + Integer.toString( pick ) );
              m_colNameDelayTimeDtAnisAz.add( DelayTimeAnisAzPrefix + Integer.toString( pick ) );
              m_colNameDelayTime.add( DelayTimePrefix + Integer.toString( pick ) );
              m_colNameDelayTimeError.add( DelayTimeErrorPrefix + Integer.toString( pick ) );
              m_colNameDelayTimeVelocity.add( DelayTimeVelocityPrefix + Integer.toString( pick ) );
              m_colNameDelayTimeCount.add( DelayTimeCountPrefix + Integer.toString( pick ) );
              m_colNameDelayTimeMaxOff.add( DelayTimeMaxOffPrefix + Integer.toString( pick ) );
              // The horizon prefix is written inline rather than held in a constant, so index 2
              // gives Horizon_2.
              m_colNameDelayTimeHorizon.add( "Horizon_" + Integer.toString( pick ) );
              m_colNameConvertedWaveDT.add( ConvWave_DelayTimePrefix + Integer.toString( pick ) );
              m_colNameConvertedWaveVel.add( ConvWave_VelocityPrefix + Integer.toString( pick ) );
              // Layer 0 of the elevation list is the plain Elevation key, while layers 1 to 19 use
              // the DTA prefix; getColNameElev(0) returns Elevation and getColNameElev(4) returns
              // DTA_Elevation_4.
              if (pick >= 1)
                m_colNameDelayTimeElevation.add( DelayTimeElevationPrefix + Integer.toString( pick ) );
              else
                m_colNameDelayTimeElevation.add(Elevation);
          }
          
          // Column names for up to 20 hybrid GLI layers
          for (int pick = 0; pick < 20; ++pick )
          {
              // The hybrid prefixes already end in an underscore, so index 5 gives
              // HYBRID_TimeError_5; these five lists get 20 entries each.
              m_colNameHybridTimeError.add( HybridTimeError + Integer.toString( pick));
              m_colNameHybridElevation.add( HybridElevation + Integer.toString( pick) );
              m_colNameHybridVelocity.add( HybridVelocity + Integer.toString( pick) );
              m_colNameHybridDistError.add( HybridDistError + Integer.toString( pick) );
              m_colNameHybridAzimuthError.add( HybridAzimuthError + Integer.toString( pick) );
          }

          // Labels for up to 15 header tables and columns
          for (int pick = 0; pick < 15; ++pick)
          {
            // Header labels run from 0 to 14, for example HeaderTable0 up to HeaderColumn14, so a
            // position of 15 or more makes the header getters throw IndexOutOfBoundsException.
            m_headerTable.add("HeaderTable" + Integer.toString( pick ));
            m_headerColumn.add("HeaderColumn" + Integer.toString( pick ));
          }
      }
      catch (Exception e)
      {
          // A failure part way through leaves some lists shorter than the loops intended, yet the
          // constructor still completes and singleton() still stores and returns the instance.
          ExceptionMonitor.add( e );
      }
  }

  /**
   * Creates a log file named after appName and the current local time inside a LogFiles
   * subdirectory of canonHome. The file is attached to the logger registered under appName, and
   * that logger is set to pass all levels.
   */
  public static Logger create_logger( String canonHome, String appName )
  {
    try
    {
      // The returned string is used as the directory path, and the file name is appended to it
      // directly.
      String  logsDir = Tools_FileSystem.confirmSubDirectoryExists( canonHome, "LogFiles" );

      LocalDateTime   dt = LocalDateTime.now();

      // Underscores replace the usual date and time separators so the stamp can sit in a file
      // name. Because the resolution is one second, two calls with the same appName within one
      // second produce the same file name.
      DateTimeFormatter   dtFormat = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

      // PathSeparator supplies the slash between directory and file, so the full path has the form
      // logsDir/appName_stamp.log.
      String  file =  PathSeparator + appName + "_" + dt.format( dtFormat ) + ".log";

      String  logFilePath = logsDir + file;

      // Logger.getLogger returns the same logger object for the same name, so each successful call
      // adds one more FileHandler to it.
      Logger logger = Logger.getLogger(appName);
      // Passing false for append means an existing file at this path is started empty rather than
      // extended.
      FileHandler fh = new FileHandler( logFilePath, false );
      // FileHandler formats records as XML by default; SimpleFormatter makes it write plain text
      // lines instead.
      SimpleFormatter formatter = new SimpleFormatter();
      fh.setFormatter(formatter);

      logger.addHandler(fh);
      // Level.ALL on the logger lets records of every level through to its handlers.
      logger.setLevel(Level.ALL);

      return logger;
    }
    catch ( Exception ex )
    {
      com.SoldeBex.Shared.ExceptionMonitor.add( ex );
    }

    // On any failure, such as an unusable directory or file, the same named logger is returned
    // without a new file handler, so callers still receive a Logger object.
    return Logger.getLogger( appName );

  }
        
  /**
   * Maps a grid type and layer number to a grid file name. The type is matched ignoring case
   * against Elevation, Velocity and Thickness; layer 0 has its own name and other layers get a
   * numbered refractor name. For example ("velocity", 0) gives WeatheringVelocity.grid and
   * ("Thickness", 2) gives RefractorThickness_2.grid. Any other type, such as ("Residual", 1),
   * gives Residual_1.grid. The layer is not range checked, so ("Elevation", -1) gives
   * RefractorElevation_-1.grid.
   */
  public static String getHybridGridFileName(String type, int layer)
  {
    try
    {
      if (type.equalsIgnoreCase( Elevation ))
      {
        if (layer == 0)
          return "SurfaceElevation" + ".grid";
        else
          return "RefractorElevation_" + Integer.toString(layer) + ".grid";
      }
      else if (type.equalsIgnoreCase( Velocity ))
      {
        if (layer == 0)
          return "WeatheringVelocity" + ".grid";
        else
          return "RefractorVelocity_" + Integer.toString(layer) + ".grid";
      }
      else if (type.equalsIgnoreCase( Thickness ))
      {
        if (layer == 0)
          return "WeatheringThickness" + ".grid";
        else
          return "RefractorThickness_" + Integer.toString( layer ) + ".grid";
      }
      else
      {
        return type + "_" + Integer.toString( layer ) + ".grid";
      }
    }
    catch ( Exception ex )
    {
      // A null type throws NullPointerException at the first equalsIgnoreCase call; it is recorded
      // here, and the fallback below then builds null_<layer>.grid because string concatenation
      // turns null into the text null.
      com.SoldeBex.Shared.ExceptionMonitor.add( ex );
    }

    return type + "_" + Integer.toString( layer ) + ".grid";
  }
  
  public static final int MaxQueryRowCount = 0;

  public static final String HybridPrefix = "Hybrid_";
  public static final String HybridVersion = "HybridVersion";
  /**
   * These five prefixes are expanded by the constructor into the hybrid column lists below, with
   * indices 0 to 19 appended.
   */
  public static final String HybridTimeError = "HYBRID_TimeError_";
  public static final String HybridElevation = "HYBRID_Elevation_";
  public static final String HybridVelocity = "HYBRID_Velocity_";
  public static final String HybridDistError = "HYBRID_DistError_";
  public static final String HybridAzimuthError = "HYBRID_AzimuthError_";
  
  /**
   * Each list holds 20 names, such as HYBRID_Velocity_0 through HYBRID_Velocity_19, filled by the
   * constructor.
   */
  protected ArrayList<String> m_colNameHybridTimeError = new ArrayList<String>();
  protected ArrayList<String> m_colNameHybridElevation = new ArrayList<String>();
  protected ArrayList<String> m_colNameHybridVelocity = new ArrayList<String>();
  protected ArrayList<String> m_colNameHybridDistError = new ArrayList<String>();
  protected ArrayList<String> m_colNameHybridAzimuthError = new ArrayList<String>();

  public static final String LT_TravelTimePrefix = "LT_TravelTime_";
  /**
   * Builds the name directly without the singleton or any list, so any int is accepted: layer 2
   * gives LT_TravelTime_2 and -1 gives LT_TravelTime_-1.
   */
  public static String getLayeredTomoTravelTime(int layer) {
      return LT_TravelTimePrefix + Integer.toString(layer);
  };
  

  public static final String Tomo3D_TotalError = "Tomo3D_TotalError";
  public static final String Tomo3D_ResidualError = "Tomo3D_ResidualError";
  public static final String Tomo3D_StackPickTime = "Tomo3D_StackPickTime";
  
  /**
   * Converted-wave names CW_DelayTime_k and CW_Velocity_k for k from 0 to 19, filled alongside the
   * delay-time lists.
   */
  protected ArrayList<String> m_colNameConvertedWaveDT = new ArrayList<String>();
  protected ArrayList<String> m_colNameConvertedWaveVel = new ArrayList<String>();
  
  protected String getConvWaveDT(int row) {   return m_colNameConvertedWaveDT.get(row); }
  /**
   * Reads through singleton(); row must lie between 0 and 19 or ArrayList.get throws
   * IndexOutOfBoundsException to the caller.
   */
  public static String getConvWave_DT(int row) {
      return singleton().getConvWaveDT(row);
  }
  protected String getConvWaveVel(int row) {   return m_colNameConvertedWaveVel.get(row); }
  public static String getConvWave_Vel(int row) {
      return singleton().getConvWaveVel(row);
  }
  
  /**
   * Delay-time column names, one list per attribute, each indexed by layer 0 to 19; every list
   * uses the same index k for its kth name.
   */
  protected ArrayList<String> m_colNameDelayTimeError = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTime = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeVelocity = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeCount = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeElevation = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeMaxOff = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeHorizon = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeDtAnisMag = new ArrayList<String>();
  protected ArrayList<String> m_colNameDelayTimeDtAnisAz = new ArrayList<String>();

  /**
   * Positional label lists with 15 entries each, built from fixed text rather than from constants.
   */
  protected ArrayList<String> m_headerTable = new ArrayList<String>();
  protected ArrayList<String> m_headerColumn = new ArrayList<String>();

  /**
   * Labels are positional only: getHeaderLabel_Table(3) returns HeaderTable3.
   */
  protected String getHeaderLabelTable(int pos){ return m_headerTable.get( pos ); }
  public static String getHeaderLabel_Table(int pos) {
      return singleton().getHeaderLabelTable(pos);
  }

  protected String getHeaderLabelColumn(int pos){ return m_headerColumn.get( pos ); }
  public static String getHeaderLabel_Column(int pos) {
      return singleton().getHeaderLabelColumn(pos);
  }

  /**
   * Each getter pair below follows one pattern: a protected instance method reads one list, and a
   * public static wrapper reaches it through singleton(), so callers receive the names built once
   * by the constructor. Valid positions are 0 to 19 and anything else throws
   * IndexOutOfBoundsException.
   */
  protected String getColumnName_DtAnisMag(int pos){ return m_colNameDelayTimeDtAnisMag.get( pos ); }
  public static String getColNameDtAnisMag(int pos)
  {
      return singleton().getColumnName_DtAnisMag( pos );
  }
  
  protected String getColumnName_DtAnisAz(int pos){ return m_colNameDelayTimeDtAnisAz.get( pos ); }
  public static String getColNameDtAnisAz(int pos)
  {
      return singleton().getColumnName_DtAnisAz( pos );
  }
 
  /**
   * Horizon names come from the literal prefix in the constructor, so position 0 gives Horizon_0.
   */
  protected String getColumnName_Horizon(int pos){ return m_colNameDelayTimeHorizon.get( pos ); }
  public static String getColNameHorizon(int pos)
  {
      return singleton().getColumnName_Horizon( pos );
  }
  
  protected String getColumnName_MaxOff(int pos){ return m_colNameDelayTimeMaxOff.get( pos ); }
  public static String getColNameMaxOff(int pos)
  {
      return singleton().getColumnName_MaxOff( pos );
  }
  
  /**
   * Position 0 returns the plain Elevation key rather than a DTA_Elevation_ name; position 1 gives
   * DTA_Elevation_1.
   */
  protected String getColumnName_Elev(int pos){ return m_colNameDelayTimeElevation.get( pos ); }
  public static String getColNameElev(int pos)
  {
      return singleton().getColumnName_Elev( pos );
  }
  
  protected String getColumnName_Count(int pos){ return m_colNameDelayTimeCount.get( pos );}
  public static String getColNameCount(int pos)
  {
      return singleton().getColumnName_Count( pos );
  }
  
  protected String getColumnName_Error(int pos){ return m_colNameDelayTimeError.get( pos );}
  public static String getColNameError(int pos)
  {
      return singleton().getColumnName_Error( pos );
  }
  
  protected String getColumnName_Velocity(int pos){ return m_colNameDelayTimeVelocity.get( pos ); }
  public static String getColNameVel(int pos)
  {
      return singleton().getColumnName_Velocity( pos );
  }
  
  /**
   * Position 1 gives DTA_DelayTime_1.
   */
  protected String getColumnName_DelayTime(int pos){ return m_colNameDelayTime.get( pos );}
  public static String getColNameDT(int pos)
  {
      return singleton().getColumnName_DelayTime( pos );
  }

  /**
   * Returns a fixed grid spacing chosen by unit name, matched ignoring case: Feet or feet gives
   * 100.0 and Meters gives 25.0. Any other name throws an Exception with the message Bad units
   * name, and a null name throws NullPointerException. Neither is caught here, so callers must
   * handle both.
   */
  public static double gridSize(String units) throws Exception
  {
    if (units.equalsIgnoreCase(  Feet ))
      return 100.0;
    else if (units.equalsIgnoreCase(  Meters ))
      return 25.0;
    else
      throw new Exception("Bad units name");
  }

  public static final int NullValue = -999999;

  public static String LandStreamer = "LandStreamer";
  public static String Pattern = "Pattern";
  public static String SPS = "SPS";
  public static final String IMBPATH = "InteractiveModels";

  public static final String FileQualavoTomography = "FileQualavoTomography";
  public static final String PathQualavoTomography = "PathQualavoTomography";

  public static final String Batch = "Batch";
  public static final String BatchUniqueID = "BatchUniqueID";
  public static final String BatchWorker= "BatchWorker";
  public static final String BatchPath= "BatchPath";
  public static final String BatchFileName = "BatchList.xml";

  public static final String OffsetStatus = "OffsetStatus";
  public static final String BackColorIndex = "BackColorIndex";
  public static final String UseCustomDoubleClick = "UseCustomDoubleClick";
  public static final String DoubleClickTime = "DoubleClickTime";
  public static final String SharedPickTime = "SharedPickTime";

  public static final String CMP_Valid = "CMP_Valid";
  public static final String CMP_TwoDim = "CMP_TwoDim";
  public static final String CMP_ThreeDim = "CMP_ThreeDim";
  public static final String CMP_Bin2D = "CMP_Bin2D";
  public static final String CMP_Inline = "CMP_Inline";
  public static final String CMP_Crossline = "CMP_Crossline";
  public static final String CMP_Radius = "CMP_Radius";
  public static final String CMP_WorldX = "CMP_WorldX";
  public static final String CMP_WorldY = "CMP_WorldY";
  public static final String NMOApplied = "NMOApplied";

  /**
   * create_logger uses this to join the log directory and file name; its value is a forward slash
   * regardless of platform.
   */
  public static final String PathSeparator = "/";
  public static final String Period = ".";
  public static final String Comma = ",";
  public static final String Picks = "Picks";
  public static final String Pick = "Pick";
  public static final String PickCollection = "PickCollection";
  /**
   * Single-bit masks meant to be combined with bitwise OR, so a value of 3 has both bits set.
   */
  public static final int FlagDead = 0x1;
  public static final int FlagPolarityFlipped = 0x2;

  public static final String ColorScaleLocation = "ColorScaleLocation";
  public static final String Right = "Right";
  public static final String Bottom = "Bottom";
  public static final String BatchApplyOffsetLimits = "BatchApplyOffsetLimits";
  public static final String BatchMinOffset ="BatchMinOffset";
  public static final String BatchMaxOffset = "BatchMaxOffset";
  public static final String WorkerEncodeMethod  = "WorkerEncodeMethod";
  public static final String EncodeUsingUniqueID = "EncodeUsingUniqueID";
  public static final String TempAxisValue = "TempAxisValue";
  public static final String Input = "Input";
  public static final String Output = "Output";
  public static final String FinishWizard = "FinishWizard";
  public static final String TraceFlagger = "TraceFlagger";
  public static final String TraceFlagger1 = "TraceFlagger1";
  public static final String TraceFlagger2 = "TraceFlagger2";
  public static final String TraceFlagger3 = "TraceFlagger3";

  public static final String DatasetContainerPaths = "Correlation";
  public static final String Correlation = "Correlation";
  public static final String Static = "Static";
  public static final String Count = "Count";
  public static final String MaxTimeShift = "MaxTimeShift";
  public static final String DTA_BadPickCount = "DTA_BadPickCount";

  public static final String Geometry = "Geometry";
  public static final String InsidePolygon = "InsidePolygon";
  public static final String Percent = "Percent";
  public static final String On = "On";
  public static final String Minimum = "Minimum";
  public static final String Maximum = "Maximum";
  public static final String MinimumX = "MinimumX";
  public static final String MaximumX = "MaximumX";
  public static final String MinimumY = "MinimumY";
  public static final String MaximumY = "MaximumY";

  public static final String Math = "Math";
  public static final String Work = "Work";
  public static final String Select = "Select";

  public static final String AnalysisGridSize = "AnalysisGridSize";
  public static final String GridOriginX = "GridOriginX";
  public static final String GridOriginY = "GridOriginY";
  public static final String GridCountX = "GridCountX";
  public static final String GridCountY = "GridCountY";
  public static final String PatternShiftTotal = "PatternShiftTotal";
  public static final String Standard = "Standard";
  public static final String HasCompressed = "HasCompressed";
  public static final String Magnitude = "Magnitude";
  public static final String ID = "ID";
  public static final String StandardVelocityAnalysis = "StandardVelocityAnalysis";
  public static final String ShotRecStacks = "ShotRecStacks";
  public static final String ProjectID = "ProjectID";
  public static final String Project = "Project";
  public static final String ShowSuggestions = "ShowSuggestions";

  /**
   * Capitalized text, so these differ from the lowercase output of Boolean.toString unless
   * compared ignoring case.
   */
  public static final String True = "True";
  public static final String False = "False";
  public static final String FirstValidSample = "FirstValidSample";
  public static final String LastValidSample = "LastValidSample";
  public static final String Difference = "Difference";
  public static final String NoiseLevel = "NoiseLevel";
  public static final String FrequencySpike = "FrequencySpike";
  public static final String Amplitude = "Amplitude";
  public static final String Table = "Table";
  public static final String Column = "Column";

  public static final String MuteTime ="MuteTime";
  public static final String MaxTime = "MaxTime";
  public static final String Location = "Location";
  public static final String X = "X";
  public static final String Y = "Y";
  public static final String Time = "Time";
  /**
   * getHybridGridFileName matches this ignoring case to choose the WeatheringVelocity and
   * RefractorVelocity grid names.
   */
  public static final String Velocity = "Velocity";
  public static final String Energy = "Energy";
  public static final String Depth = "Depth";
  public static final String Uphole  = "Uphole";

  public static final String SurveyArea = "SurveyArea";
  public static final String Profiles = "Profiles";
  public static final String Unused = "Unused";
  public static final String Scalar = "Scalar";
  public static final String Error = "Error";
  public static final String Residual = "Residual";
  public static final String TimeShift = "TimeShift";
  public static final String Polarity = "Polarity";
  public static final String Dead = "Dead";
  public static final String Biased = "Biased";
  public static final String Kill = "Kill";
  public static final String Killed = "Killed";
  public static final String KilledTemp = "KilledTemp";
  public static final String Alive = "Alive";
  /**
   * The four-letter text NULL as a string value, distinct from a Java null reference.
   */
  public static final String NULL = "NULL";
  public static final String ParentPath = "ParentPath";
  public static final String DatabaseList = "DatabaseList";
  public static final String FileList = "FileList";
  public static final String SegyList = "SegyList";
  public static final String DatasetList = "DatasetList";
  public static final String FileName = "FileName";
  public static final String Directory= "Directory";
  public static final String Name = "Name";
  public static final String DatabaseName = "DatabaseName";
  public static final String Version = "Version";
  public static final String Versions = "Versions";
  public static final String Backups = "Backups";
  public static final String Default = "Default";
  public static final String DictionaryFile = "DictionaryFile";
  public static final String ImportedTables = "ImportedTables";
  /**
   * These values carry extensions, so they name files directly rather than acting as keys.
   */
  public static final String ShotFileName = "shot.xml";
  public static final String ReceiverFileName = "receiver.xml";
  public static final String SeismicFileName = "files.xml";
  public static final String MarineFileName = "MarineShotFile.txt";

  // Plugin related info
  public static final String PluginsDirectoryName = "plugins";
  /**
   * Extension with its leading period, so a name can be tested with endsWith or built by appending
   * it.
   */
  public static final String JarFileExtension = ".jar";
  /**
   * Matches the separator between the jar file path and an entry inside it in jar: URLs.
   */
  public static final String JarFileSeparator = "!/";
  public static final String PluginClassFileName = "Plugin.class";
  public static final String PluginConfigServiceName = "_io_service";
  public static final String JavaClassFileExtension = ".class";
  public static final String Data = "Data";

  // Pecos package names
  public static final String SoldeBex = "SoldeBex";
  public static final String OmegaPluginPackageName = "Qualavo_Omega";
  public static final String SeisspacePluginPackageName = "Qualavo_Seisspace";
  public static final String XtgeoPluginPackageName = "Qualavo_Xtgeo";
  public static final String SierraPluginPackageName = "Qualavo_Sierra";

  public static final String NNWeights = "NNWeights";
  public static final String WeightFileExtension = ".wgt";

  public static final String Flag = "Flag";
  public static final String Flags = "Flags";
  /**
   * These assign 0x0001 to polarity and 0x0002 to dead, the reverse of FlagDead and
   * FlagPolarityFlipped above, so a flags value must be tested with masks from the same set that
   * built it.
   */
  public static final int FlagBit_TracePolarity = 0x0001;
  public static final int FlagBit_TraceDead = 0x0002;
  public static final int FlagBit_TraceTest = 0x0004;

  public static final String DriverName = "DriverName";
  public static final String H2 = "H2";
  public static final String Derby = "Derby";
  public static final String HSQLDB = "HSQLDB";
  public static final String SQLITE = "SQLITE";
  public static final String FWI2D = "FWI2D";
  public static final String FWI3D = "FWI3D";
  public static final String Eikonal2D = "Eikonal2D";
  public static final String Eikonal3D = "Eikonal3D";
  public static final String TomoVNS = "TomoVNS";
  public static final String LayeredTomo = "LayeredTomo";

  public static final String TomoVNS_TotalError = "TomoVNS_TotalError";
  public static final String TomoVNS_ResidualError = "TomoVNS_ResidualError";
  public static final String TomoVNS_StackPickTime = "TomoVNS_StackPickTime";
  
  public static final String LayeredTomo_TotalError = "LayeredTomo_TotalError";
  public static final String LayeredTomo_ResidualError = "LayeredTomo_ResidualError";

  public static final String AvoProjectsPath = "AvoProjects";
  public static final String MuteStart = "MuteStart";
  public static final String MuteEnd = "MuteEnd";
  public static final String UseCDP = "UseCDP";
  public static final String SnapshotVersions = "SnapshotVersions";
  public static final String Datum_Intermediate = "Datum_Intermediate";
  public static final String Datum_Final = "Datum_Final";
  public static final String Time_Intermediate = "Time_Intermediate";
  public static final String Time_Final = "Time_Final";
  public static final String EffectiveRepVel = "EffectiveRepVel";
  public static final String RF_Pick= "RF_Pick";
  public static final String RF_Weight= "RF_Weight";
  /**
   * Prefixes for converted-wave columns; the constructor appends indices 0 to 19.
   */
  public static final String ConvWave_DelayTimePrefix = "CW_DelayTime_";
  public static final String ConvWave_VelocityPrefix = "CW_Velocity_";
  public static final String IterationCount = "IterationCount";
  public static final String DelayTime = "DelayTime";
  public static final String TravelTime = "TravelTime";
  public static final String GeomErr_Dist = "GeomErr_Dist";
  public static final String GeomErr_Az = "GeomErr_Az";
  /**
   * The two V0 names are single column names, not prefixes; the constructor does not expand them.
   */
  public static final String DelayTimeAnisFastV0 = "DTA_AnisFastV0"; 
  public static final String DelayTimeAnisSlowV0 = "DTA_AnisSlowV0"; 
  /**
   * Each prefix from here to DelayTimeMaxOffPrefix is expanded by the constructor into 20 indexed
   * names. The elevation prefix is used only from index 1 on, because index 0 uses Elevation.
   */
  public static final String DelayTimeAnisMagPrefix = "DTA_DtAnisMag_"; 
  public static final String DelayTimeAnisAzPrefix = "DTA_DtAnisAz_"; 
  public static final String DelayTimeElevationPrefix = "DTA_Elevation_"; 
  public static final String DelayTimePrefix = "DTA_DelayTime_"; 
  public static final String DelayTimeErrorPrefix = "DTA_Error_"; 
  public static final String DelayTimeVelocityPrefix = "DTA_Velocity_"; 
  public static final String DelayTimeCountPrefix = "DTA_Count_"; 
  public static final String DelayTimeMaxOffPrefix = "DTA_MaxOffset_"; 
  public static final String Branch_DelayTime = "Branch_DelayTime";
  public static final String Branch_HybridGLI = "Branch_HybridGLI";
  public static final String Branch_Computed = "Branch_Computed";
  public static final String Branch = "Branch";

  public static final String DelayTime_RefractorTravelTime = "RefractorTravelTime";
  public static final String DelayTime_InterpolatedDelayTime = "InterpolatedDelayTime";

  /**
   * Prefixes end in an underscore so that a layer number can be appended; nothing in this class
   * appends to them.
   */
  public static final String ImbDelayTimePrefix = "IMB_DelayTime_";
  public static final String ImbVelocityPrefix = "IMB_Velocity_";
  public static final String ImbElevationPrefix = "IMB_Elevation_";
  public static final String ImbThicknessPrefix = "IMB_Thickness_";
  public static final String ImbUpholeTimePrefix = "IMB_UpholeTime_";
  public static final String ImbUpholeDepthPrefix = "IMB_UpholeDepth_";

  public static final String VelocityProjects = "VelocityProjects";
  public static final String ResidualProjects = "ResidualProjects";
  public static final String GeometryProjects = "GeometryProjects";
  public static final String InlineStacks = "InlineStacks";
  public static final String CrosslineStacks = "CrosslineStacks";
  public static final String VolumeStacks = "VolumeStacks";
  public static final String VolumeProjects = "VolumeProjects";
  public static final String Stacks = "Stacks";
  public static final String StackName = "StackName";
  public static final String StackTraceTable = "StackTraceTable";
  public static final String StackTraceTableName = "TraceTable.db";

  public static final String CoordinateInterpolationProjects = "CoordinateInterpolationProjects";
  public static final String ChannelMax = "ChannelMax";
  public static final String ChannelMin = "ChannelMin";
  /**
   * Prefixes ending in an underscore, ready for a suffix to be appended.
   */
  public static final String DatumInt = "DatumInt_";
  public static final String DatumFinal = "DatumFinal_";
  public static final String GuiOptions = "GuiOptions";

  public static final String ShotConflictsFileName = "ShotConflicts.xml";
  public static final String ReceiverConflictsFileName = "ReceiverConflicts.xml";

  public static final String VelocityFileName = "Velocity.xml";
  public static final String StaticsPrefix = "STATICS_";

  /**
   * Database file names with their extensions; the script name is the geometry file name with
   * .script added.
   */
  public static final String SupplementalDatabaseFileName = "supplemental.db";
  public static final String GeometryDatabaseFileName = "geometry.db";
  public static final String GeometryDatabaseScriptFileName = "geometry.db.script";
  public static final String TraceDatabaseFileName = "trace.db";
  public static final String UpholeDatabaseFileName = "uphole.db";
  public static final String Origin = "Origin";
  public static final String ProjectName = "ProjectName";
  public static final String ProjectPath = "ProjectPath";

  /**
   * Prefixes for database names, each ending in an underscore for an appended suffix.
   */
  public static final String RefractionDatabasePrefix = "RSP_";
  public static final String RefractionProjects = "RefractionProjects";
  public static final String DescriptionFileName = "ProjectDescription.xml";

  public static final String ParameterFileName = "Parameters.xml";
  public static final String DefaultParameterFileName = "DefaultParameters.xml";
  public static final String ProjectList = "ProjectList";
  public static final String VelocityVersions = "VelocityVersions";

  public static final String Export = "Export";

  public static final String CdpMapFileName = "cdpmap.csv";
  public static final String DatasetPath = "DatasetPath";

  public static final String MERGE = "MERGE";
  public static final String GLI = "GLI";
  public static final String SEGY = "SEGY";
  public static final String SEISSPACE = "SEISSPACE";
  public static final String ECHOS = "ECHOS";
  public static final String ARAM = "ARAM";
  public static final String OMEGA = "OMEGA";
  public static final String DIO = "DIO";
  /**
   * The value contains the path separator character, so joining it into a path would add a
   * directory level.
   */
  public static final String ProMAXJavaseis = "ProMAX/Javaseis";
  public static final String EchosSurvey = "EchosSurvey";
  public static final String EchosHost = "EchosHost";
  public static final String EchosLineID = "EchosLineID";
  public static final String EchosUser= "EchosUser";

  public static final String ReceiverLink = "ReceiverLink";
  public static final String GroupReceiverID = "GroupReceiverID";
  public static final String ProjectReceiverID = "ProjectReceiverID";

  public static final String ShotLink = "ShotLink";
  public static final String GroupShotID = "GroupShotID";
  public static final String ProjectShotID = "ProjectShotID";

  public static final String ShotConflicts = "ShotConflicts";
  public static final String ReceiverConflicts = "ReceiverConflicts";
  public static final String GroupID = "GroupID";
  public static final String Groups = "Groups";
  public static final String Information = "Information";
  public static final String GroupDatabasePrefix = "GRP_";
  public static final String HasSeismic = "HasSeismic";
  public static final String HasShots = "HasShots";
  public static final String HasReceivers = "HasReceivers";

  public static final String ShotCount = "ShotCount";
  public static final String ReceiverCount = "ReceiverCount";
  public static final String TraceCount = "TraceCount";
  public static final String GroupOrigin = "GroupOrigin";
  public static final String DateCreated = "DateCreated";
  public static final String DateLastOpened = "DateLastOpened";
  public static final String DateModified = "DateModified";
  public static final String CdpCount = "CdpCount";
  public static final String VersionCreated = "VersionCreated";

  public static final String PECOSAPP = "PECOSAPP";
  public static final String PECOSHOME = "PECOSHOME";
  public static final String AsciiFileSuffix = "AsciiXML";
  public static final String Sequence = "Sequence";
  public static final String Sequences = "Sequences";
  public static final String SequencePath = "Sequences";
  
  public static final String SequenceFileSuffix = "SequenceXML";
  public static final String PickEvent = "PickEvent";
  public static final String PickCount = "PickCount";

  /**
   * Prefix shared by the first-break pick names below, each of which begins with it.
   */
  public static final String FBP = "FBP_";
  public static final String FBP_User= "FBP_User";
  public static final String FBP_Back1 = "FBP_Back1";
  public static final String FBP_Back2 = "FBP_Back2";
  public static final String FBP_Back3 = "FBP_Back3";
  public static final String FBP_TAP = "FBP_TAP";
  public static final String FBP_PickT = "FBP_PickT";
  public static final String FBP_PickPredDT = "FBP_PickPredDT";
  public static final String FBP_PickPredVNS = "FBP_PickPredVNS";
  public static final String FBP_AMP = "FBP_AMP";
  public static final String FBP_NN = "FBP_NN";
  public static final String FBP_SC = "FBP_SC";
  public static final String FBP_CP = "FBP_CP";
  public static final String FBP_GPH = "FBP_GPH";
  public static final String FBP_PriorPick = "FBP_PriorPick";

  public static final String PickVersion ="PickVersion";
  public static final String FileID = "FileID";
  public static final String IndexInFile = "IndexInFile";
  public static final String FileType = "FileType";
  public static final String Channel = "Channel";
  public static final String Azimuth = "Azimuth";
  public static final String Offset = "Offset";
  public static final String OffsetProfile = "OffsetProfile";
  public static final String OffsetInlineCrossline  = "OffsetInlineCrossline";
  public static final String BinX = "BinX";
  public static final String BinY = "BinY";
  public static final String MidX = "MidX";
  public static final String MidY = "MidY";
  public static final String CdpX = "CdpX";
  public static final String CdpY = "CdpY";
  public static final String CdpZ = "CdpZ";
  public static final String Inline = "Inline";
  public static final String Crossline = "Crossline";
  public static final String InlineIncrement = "InlineIncrement";
  public static final String CrosslineIncrement = "CrosslineIncrement";
  public static final String Bin2D = "Bin2D";
  public static final String Bin = "Bin";
  public static final String Fold = "Fold";
  public static final String Easting = "Easting";
  public static final String Northing = "Northing";
  /**
   * getHybridGridFileName matches this ignoring case, and the constructor uses it as the layer-0
   * elevation column name, so changing it renames both.
   */
  public static final String Elevation = "Elevation";
  /**
   * getHybridGridFileName matches this ignoring case to choose the WeatheringThickness and
   * RefractorThickness grid names.
   */
  public static final String Thickness = "Thickness";
  public static final String LineNumber = "LineNumber";
  public static final String PointNumber = "PointNumber";
  public static final String PointIndex = "PointIndex";
  public static final String Sensor = "Sensor";

  public static final String PointDepth = "PointDepth";
  public static final String UpholeTime = "UpholeTime";
  public static final String WaterDepth = "WaterDepth";
  public static final String UpholeCorrection = "UpholeCorrection";
  public static final String WaterBottomCorrection = "WaterBottomCorrection";
  public static final String FFID = "FFID";
  public static final String WaterBottomMethod = "WaterBottomMethod";
  public static final String WaterVelocity = "WaterVelocity";
  public static final String InitialElevation = "InitialElevation";
  public static final String InitialEasting = "InitialEasting";
  public static final String InitialNorthing = "InitialNorthing";
  public static final String DistanceMoved = "DistanceMoved";
  public static final String AzimuthMoved = "AzimuthMoved";

  public static final String None = "None";
  public static final String SegyScalar_Time = "SegyScalar_Time";
  public static final String SegyScalar_Elevation = "SegyScalar_Elevation";
  public static final String SegyScalar_Coord = "SegyScalar_Coord";
  public static final String TraceCode = "TraceCode";
  public static final String SampleCount = "SampleCount";
  public static final String SampleInterval = "SampleInterval";
  public static final String SampleRate = "SampleRate";
  public static final String SamplesPerTrace = "SamplesPerTrace";
  public static final String Units = "Units";
  /**
   * gridSize matches this ignoring case and returns 100.0 for it.
   */
  public static final String Feet = "Feet";

  /**
   * gridSize matches this ignoring case and returns 25.0 for it.
   */
  public static final String Meters = "Meters";
  public static final String Dimension = "Dimension";
  /**
   * These values start with a digit, unlike the other keys in this class.
   */
  public static final String Dimension3D = "3D";
  public static final String Dimension2D = "2D";

  public static final String TraceTable_BinaryBackup = "TraceTable_BinaryBackup";
  public static final String TraceTable = "TraceTable";
  public static final String Trace = "Trace";
  public static final String TraceIndex = "TraceIndex";
  public static final String Shot = "Shot";
  public static final String Receiver = "Receiver";
  public static final String CDP = "CDP";
  public static final String Omega = "Omega";
  public static final String TraceID = "TraceID";
  public static final String ShotID = "ShotID";
  public static final String ReceiverID = "ReceiverID";
  public static final String CDPID = "CDPID";
  public static final String CdpRow = "CdpRow";
  public static final String ShotRow = "ShotRow";
  public static final String ReceiverRow = "ReceiverRow";

  public static final String AverageG = "AverageG";
  public static final String AverageR = "AverageR";
  public static final String G_div_R  = "G_div_R";

  public static final String MaxOffset = "MaxOffset";
  public static final String MinOffset = "MinOffset";
  public static final String NumValid = "NumValid";
  public static final String ShotX = "ShotX";
  public static final String ShotY = "ShotY";
  public static final String ShotZ = "ShotZ";
  public static final String ShotU = "ShotU";
  public static final String ShotD = "ShotD";
  public static final String ReceiverX = "ReceiverX";
  public static final String ReceiverY = "ReceiverY";
  public static final String ReceiverZ = "ReceiverZ";

  /**
   * Begins with a hyphen, in the form of a command-line option rather than a key.
   */
  public static final String LaunchChildFrame = "-childFrame";
  public static final String ChildFrameClassName = "ChildFrameClassName";

  public static final String HomeDirectory = "HomeDirectory";

  public static final String GliChangeFactorShot  = "GliChangeFactorShot";
  public static final String GliChangeFactorReceiver  = "GliChangeFactorReceiver";
  public static final String GliProduct= "GliProduct";
  public static final String GliResidual= "GliResidual";
  /**
   * Literal file names made of a model. stem followed by the property type.
   */
  public static final String GliElevationFileName = "model.elevation";
  public static final String GliVelocityFileName = "model.velocity";

  public static final String Strings = "Strings";

  public static final String Colors = "Colors";
  public static final String StringLists = "StringLists";
  public static final String ParameterTrees = "ParameterTrees";
  public static final String ListEntry = "ListEntry";
  public static final String Entry = "Entry";
  public static final String Key = "Key";
  public static final String Value = "Value";
  public static final String Red = "Red";
  public static final String Green = "Green";
  public static final String Blue = "Blue";
  public static final String Alpha = "Alpha";
  public static final String Length = "Length";
  public static final String PoleCount = "PoleCount";
  public static final String Frequency = "Frequency";
  public static final String SIN = "SIN";
  public static final String SRF = "SRF";
  public static final String Hypercube = "Hypercube";
  public static final String Volume = "Volume";
  public static final String Frame = "Frame";

  /**
   * Unlike the other extensions below, this value has no leading period.
   */
  public static final String PromaxDatasetExtension = "CIND";
  public static final String JavaseisDatasetExtension = ".js";
  public static final String OPF = "OPF";
  public static final String RefractionStaticsProjectExtension = ".xtref";
  public static final String ResidualStaticsProjectExtension = ".xtrsd";
  public static final String VelocityProjectExtension = ".xtvel";
  public static final String OldResidualStaticsProjectExtension = ".xtres";
  public static final String QualavoRefraction = "Qualavo";
  public static final String PecosResidual = "Pecos";

  public static final String Grid = "Grid";
  public static final String GridID = "GridID";
  public static final String GridName = "GridName";

  public static final String WorldCoordAtOriginX = "WorldCoordAtOriginX";
  public static final String WorldCoordAtOriginY = "WorldCoordAtOriginY";
  public static final String InlineAtOrigin = "InlineAtOrigin";
  public static final String CrosslineAtOrigin = "CrosslineAtOrigin";
  public static final String InlineBinSize = "InlineBinSize";
  public static final String CrosslineBinSize = "CrosslineBinSize";
  public static final String InlineAngle = "InlineAngle";

  public static final String Uphole_Time = "Uphole_Time";
  public static final String Uphole_Depth = "Uphole_Depth";
  public static final String Uphole_Velocity = "Uphole_Velocity";

}
