/*
 * Holds application-wide state in one lazily created instance. On first creation it reads font
 * size and window layout from user preferences, then picks a writable home directory: first the
 * stored preference, then a CanonHome folder under user.home, then the CANONHOME environment
 * variable, and finally repeated directory prompts. setHomePath then loads Options.xml into the
 * parameter tree, reads SQL.xml and the MathSQL/SelectSQL line lists, and sets the Tricon flag.
 * appendSQL later adds to those lists and rewrites the matching file. The static path helpers go
 * through singleton() and homeSubDirectory, and two of them defer to the override object when one
 * is set.
 */
package com.SoldeBex.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * The constructor is protected, so callers get the shared instance through singleton(), which
 * creates it on first use.
 */
public class SharedApplicationData {
	
	// OS string cached on creation.
	
	protected String m_os = "";
	
	// access this singleton via:
	// ...SharedApplicationData.singleton()
	
	protected IAppDataOverride m_appDataOverride = null;
	
	public String TypeOfDisplay;
    public int NextValidIndex;

    /**
     * These static fields are public and mutable, so any code can change them, and the change is
     * seen everywhere without going through the instance.
     */
    public static int SolutionStackStartCode = 1000;    
    public static int ProcessorCount = 1;
    public static boolean JobRunning = false;

	// Simple global switches.
	public static boolean ShowAdvancedOptions = false;
	public static boolean ProcessWizardMode = false;

	public static boolean ExpertMode = false;
	public static boolean KillLaunchText = true;   
	public static boolean SEI = false;
	public static boolean SEI2D = false; 
	
	public Object LaunchData = null;		

	
	//******************************************************************************	
	// singleton stuff...
	protected static SharedApplicationData m_singleton = null;        			
	//******************************************************************************	
	// font...
	public int FontSize = -2;   
	
	//******************************************************************************	
	// Overall height of the control bars, characters+linespacing... 
	protected int m_toolBarHeight = 15;
	public  int toolBarHeight() {
		return m_toolBarHeight;
	}

	public void setToolBarHeight( int toolBarHeight ) {
		// A smaller request is raised to the floor: setToolBarHeight(10) stores 15, while
		// setToolBarHeight(20) stores 20.
		m_toolBarHeight = Math.max( toolBarHeight, 15 );	// never let the bar get smaller than this...
	}
	
	
	//******************************************************************************	
	protected String m_homeDirectory = "";
	protected String m_defaultGuiDirectory = "";        // GUI / JOB definitions, specific to this application.
	protected JFrame m_appFrame = null;
	
	protected IComponentManager m_componentManager;
    public String SharedString = null;
    public HashMap<String, String> LaunchCodes = null;
    
	//	[layoutIndex] == 0, use tabs for different application modules
	//	[layoutIndex] == 1, use 'traditional MDI windows' to manage different application modules.
	//	[layoutIndex] == 2, use side-by side tabs for two different application modules.
	
	public static int Tabs = 0;
	public static int MDI = 1;
	public static int SplitTabs = 2;
	/**
	 * This default holds only until the constructor overwrites it from the "WindowLayout"
	 * preference, which itself falls back to Tabs.
	 */
	protected int m_windowLayout = Tabs;	// default...
	
    public int windowLayout() {
    	return m_windowLayout;
    }
	
	protected boolean m_gravityOkay = true; // Always try to calculate gravity....
	public    boolean gravityOkay() {
		return m_gravityOkay;
	}
    
    
	 //******************************************************************************
     // data needed to start up...
     //******************************************************************************
	 
    
    	protected ParameterTree m_parameterTree = new ParameterTree();                                   		
		/**
		 * Set by setHomePath to the home directory plus "/Options.xml"; saveParameterTree writes
		 * to this name.
		 */
		protected String m_parameterTreeFileName = "";
		
		
    	protected ParameterTree m_sqlTree = new ParameterTree();
		protected String m_fileNameSql;
		protected String m_fileNameMathSql;
		protected String m_fileNameSelectSql;
		
		/**
		 * In-memory copies of the lines of MathSQL.txt and SelectSQL.txt, filled by setHomePath
		 * and extended by appendSQL.
		 */
		protected ArrayList<String> m_sqlListMath = new ArrayList<String>();
        protected ArrayList<String> m_sqlListSelect = new ArrayList<String>();

        /**
         * Upper-cases the sentence and appends it to the list for the given type. It then rewrites
         * that type's whole file from the list, so the file mirrors the list after each successful
         * call.
         */
        public void appendSQL(String whichType, String SQLSentense) {
   	 	  try {   		  	       	
   	   		  ArrayList<String> listSQL = null; 
   	   		  String fileName = null;
   	   		  SQLSentense = SQLSentense.toUpperCase();
   	   		  
	   	   	  if(whichType.equalsIgnoreCase("Math")) {
	   	   		 fileName = m_fileNameMathSql;
	   	   		 listSQL = m_sqlListMath;
	   	   	  }
	   		  
	   	   	  if(whichType.equalsIgnoreCase("Select")) {
	   	   		 // Upper-casing happens first, so "select * from shot" becomes "SELECT * FROM
	   	   		 // TABLENAME" whatever the original case of the table word.
	   	   		 SQLSentense = SQLSentense.replaceAll("SHOT", "TABLENAME");
	   	   		 SQLSentense = SQLSentense.replaceAll("RECEIVER", "TABLENAME");
	   	   		 fileName = m_fileNameSelectSql;
	   	   		 listSQL = m_sqlListSelect;
	   	      }
	   	   	  
	   	   	  // Any type other than Math or Select (case-insensitive) changes nothing.
	   	   	  if(listSQL == null) return;
	   	      // The sentence joins the list before the file is opened, so if the write throws, the
	   	      // entry stays in memory but is missing from the file.
	   	      listSQL.add(SQLSentense);
	   	      
	    	  // FileWriter truncates the file, which is why every line in the list is written
	    	  // again rather than only the new one.
	    	  BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
	    	  for(String str:listSQL) {
	    		  bw.write(str);
	    		  bw.newLine();	    	
	    	  }
	    	  
	    	  bw.close();
					
   	      } catch(Exception e) {
   		     e.printStackTrace();  
   	     }
   	   }
        
        
        /**
         * Returns the live list, not a copy, so callers' edits reach what appendSQL later writes.
         * Any other type gives null, and a null type also ends in null through the catch.
         */
        public ArrayList<String> getListSQL(String whichType) {
			 try {
				 if(whichType.equalsIgnoreCase("Math")) {
					return m_sqlListMath; 
				 } else if(whichType.equalsIgnoreCase("Select")) { 
					return m_sqlListSelect;
				 } 
				
				return null;
				
			 } catch(Exception e) {
				e.printStackTrace();
				return null;
			 }
		}
        
        //*****TabDatabase*********
        protected String m_databaseDriver = "HSQLDB";
        
        public String databaseDriver() {
        	return m_databaseDriver;
        }         
        
        /**
         * A null argument keeps the current driver. A known name is matched case-insensitively and
         * stored as given, so "sqlite" stays "sqlite", while an unknown name such as "Oracle"
         * becomes "HSQLDB".
         */
        public void setDatabaseDriver(String driver) {
        	try {
                if(driver == null) return;
        		m_databaseDriver = driver;
        		
        		boolean okay = (m_databaseDriver.equalsIgnoreCase("SQLITE") ||
        				           m_databaseDriver.equalsIgnoreCase("HSQLDB") ||
        				           m_databaseDriver.equalsIgnoreCase("Derby") ||
        				           m_databaseDriver.equalsIgnoreCase("HSQLDB"));
        		
        		if(!okay) {
        			m_databaseDriver = "HSQLDB";
        		}
			
        		
        	} catch(Exception ex) {
        		ex.printStackTrace();
        		m_databaseDriver = "HSQLDB";
        	}	
        }
	    
        
        
        
	public String getOS()			
	{
		return m_os;
	}
	
	
	
	public boolean isWindows()
	{
		
		try
		{
			// os.name defaults to "error" when unset, which does not start with "window" and so
			// gives false.
			return m_os.toLowerCase().startsWith("window");
		} catch( Exception error ) {
			error.printStackTrace();
			return false;
		}
	}
		
	
	
	protected boolean m_isTricon = false;			
	public    boolean isTricon() {
		return m_isTricon;
	}
	
	
	/**
	 * The steps run in a fixed order: preferences, then home-directory resolution, then loading
	 * the HSQLDB driver. Any exception is only printed, which can leave later steps undone.
	 */
	protected SharedApplicationData(IAppDataOverride appDataOverride) {
		try
		{		
			// default...
			m_appDataOverride = appDataOverride;
			
			// OS...
			m_os = System.getProperty("os.name", "error");

			
			// Font
			Preferences prefs = Preferences.userRoot();  
			// -2 is returned when no FontSize preference has been stored, matching the field's
			// initial value.
			FontSize = prefs.getInt("FontSize", -2); 
			m_windowLayout = prefs.getInt("WindowLayout", Tabs);
		
			// Home directory...
			Map<String, String> env = System.getenv();
			String homePath = null;
			
			// first, if there was something on the preferences, hopefully
			// not stale... check that out please.
			homePath = prefs.get("HomeDirectory", "");
			// checkHomePath also creates RefractionProjects inside any path it accepts, so even a
			// check writes to disk.
			if ( !checkHomePath( homePath ) ) {				
				
				// fall back to a sub-directory of the user's home directory.
				try {
				   Properties systemProps = System.getProperties();					
				   if(systemProps.containsKey("user.home")) {
					   String userHome = systemProps.getProperty("user.home");
					   homePath = Tools_FileSystem.confirmSubDirectoryExists( userHome, "CanonHome" ); 	   
				   }
				} catch(Exception exProps) {
					exProps.printStackTrace();
					homePath = "";
				}
			}
				
			// The environment variable is consulted only after both the stored preference and the
			// user.home fallback have failed the check.
			if ( !checkHomePath( homePath ) && env.containsKey("CANONHOME") ) {
				homePath = env.get("CANONHOME");
			}
				
			// loop until success, asking the user for a directory...
			while ( !checkHomePath( homePath ) ) {
				homePath = Tools_Chooser.getDirectory(  "Select a top-level path for XtremeGeo projects" );
			}
			// setHomePath checks the path again, stores it as the HomeDirectory preference, and
			// loads the per-home files.
			setHomePath(homePath);

			
			// load the HSQLDB JDBC driver...
			 try 
	    	 {
	    	    // The HSQLDB driver class is loaded whatever m_databaseDriver says; a failure is
	    	    // printed and startup continues.
	    	    Class.forName("org.hsqldb.jdbc.JDBCDriver" );	    	       	    	     			
	    	 } catch(Exception e) {
	    		 e.printStackTrace();
	    	 }	    	     	
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}   
	
	// entire path has to be good.
	protected boolean checkHomePath(String homePath) {
		
		// A path is accepted only if it is non-null, exists, and is writable and readable. On
		// success the RefractionProjects subdirectory is ensured before true is returned.
		try
		{
	        if (homePath == null)
	            return false;
	        
	        if (!Tools_FileSystem.exists_path( homePath ) )
	    	    return false;
	        
	        File f = new File(homePath);
	        if ( !f.canWrite() )
	    	    return false;
	        if (!f.canRead() )
	    	    return false;
	        
	        Tools_FileSystem.confirmSubDirectoryExists( homePath, "RefractionProjects" );
	        
	        return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}        
	
    /**
     * Test code is enabled just by the presence of test.txt in the home directory.
     */
    public static boolean allowTestCode() {	
    	try
    	{
		   String homePath = singleton().homeDirectory(); 
		   String testFilePath = homePath + "/test.txt";
		   return Tools_FileSystem.exists_file(testFilePath);
    	} catch(Exception ex) {
    	   ex.printStackTrace();
    	   return false;
    	}
    }    

    
    /**
     * Returns an empty string when no EchosUser preference exists or reading fails; errors go to
     * ExceptionMonitor.
     */
    public String getEchosUser() {
    	String sUser = "";
    	try
    	{
    		 Preferences prefs = Preferences.userRoot();		               
    		 sUser = prefs.get("EchosUser", "");
    	} catch(Exception error) {
    		ExceptionMonitor.add(error);
    	}
    	
    	return sUser; 
    }
    
	public void setEchosUser(String sEchosUser) {
		try
		{
			Preferences prefs = Preferences.userRoot();		               
			prefs.put("EchosUser", sEchosUser);
			prefs.flush();
		} catch( Exception error ) {
			ExceptionMonitor.add(error);
		}
	}
    
    public void setHomePath(String homePath) {		
		try
		{
			// A path that fails the check is ignored, and the previous home directory and loaded
			// data stay as they were.
			if ( !checkHomePath( homePath ) )
				return;
			m_homeDirectory = homePath;
			
			Preferences prefs = Preferences.userRoot();		               
			prefs.put("HomeDirectory", m_homeDirectory);
			prefs.flush();
			
			
			// directory for current set of "Gui+Job" group definitions.
			m_defaultGuiDirectory = homeSubDirectory("GuiOptions" );
	        
			
			// Master Parameters...
			m_parameterTreeFileName = m_homeDirectory + "/Options.xml";
			// If Options.xml is missing, the tree's current contents are saved to create it.
			if ( Tools_FileSystem.exists_file(m_parameterTreeFileName))
			{
				m_parameterTree.read( m_parameterTreeFileName );	        	
			} else {
				m_parameterTree.save( m_parameterTreeFileName );   // rebuild a new default file from internal default 'memory'...
			}
			
			
			 String triconSubDir = m_homeDirectory + "/Tricon";
		     // The Tricon flag depends only on whether a Tricon subdirectory exists under the new
		     // home.
		     m_isTricon = Tools_FileSystem.exists_path(triconSubDir);
		     
		     // SQL commands (SQL.xml, MathSQL.txt and SelectSQL.txt)
		     m_fileNameSql = m_homeDirectory + "/SQL.xml";
			
			 // SQL.xml is optional; without it the SQL tree keeps its current contents.
			 if ( Tools_FileSystem.exists_file(m_fileNameSql)) {
	    		  m_sqlTree.read(m_fileNameSql);
			 }
			 
			 m_fileNameMathSql   = m_homeDirectory + "/MathSQL.txt";
			 m_fileNameSelectSql = m_homeDirectory + "/SelectSQL.txt";
	    	 
			 // Each line of the file becomes one list entry, in file order, matching the
			 // one-sentence-per-line format appendSQL writes.
			 if ( Tools_FileSystem.exists_file(m_fileNameMathSql)) {
				  BufferedReader br = new BufferedReader(new FileReader(m_fileNameMathSql));
				  String strTemp = br.readLine();
				    
				  while(strTemp != null) {
	    			   m_sqlListMath.add(strTemp);
	    			   strTemp = br.readLine();
	    		  }
		      		  
		          br.close();         		 
	    	 }  
			 
			 if ( Tools_FileSystem.exists_file(m_fileNameSelectSql)) {
			  BufferedReader br = new BufferedReader(new FileReader(m_fileNameSelectSql));
			  String strTemp = br.readLine();
			    
			  while(strTemp != null) {
    			   m_sqlListSelect.add(strTemp);
    			   strTemp = br.readLine();
    		  }
	      		  
	          br.close();         		 
    	   }
			 			 
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
       
   
 	public ParameterTree getParameterTree() {
		return m_parameterTree;
	}		
	
	/**
	 * Writes to the file name set by setHomePath.
	 */
	public void saveParameterTree( ) {
		try
		{
			m_parameterTree.save( m_parameterTreeFileName );
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
    public String defaultGuiDirectory() {
    	return m_defaultGuiDirectory;
    }
    
    public void setComponentManager( IComponentManager cm ) {
    	m_componentManager = cm;
    }
    
    public IComponentManager getComponentManager() {
    	return m_componentManager;
    }
    
    public JFrame appFrame() {
    	return m_appFrame;
    }
    
    public void setAppFrame( JFrame frame ) {
    	m_appFrame = frame;
    }
    
    public void launchBatch(int megaBytes)    
    {
   	 try
   	 {
   		 // The heap size is clamped to 64..4096 MB and used for both -Xmx and -Xms: 32 becomes 64,
   		 // and 8000 becomes 4096.
   		 megaBytes = Math.max( megaBytes, 64);
   		 megaBytes = Math.min( megaBytes, 4096);

   		  String execCommand = String.format("java -Xmx%dm -Xms%dm -jar QualavoVelocity.jar  -batch", megaBytes, megaBytes);		    	  	
   		  System.out.println("execCommand:   " + execCommand);
   		  
   	      // The command is split on runs of whitespace, so the double space before -batch yields
   	      // no empty argument. The child shares this process's stdout and stderr, and the call
   	      // does not wait for it.
   	      Process batch = new ProcessBuilder( execCommand.split("\\s+") ).redirectOutput( ProcessBuilder.Redirect.INHERIT ).redirectError( ProcessBuilder.Redirect.INHERIT ).start();
   	      // Closing the child's stdin right away gives it end-of-input.
   	      batch.getOutputStream().close();
    			    	         		 
   	} catch( Exception ex ) {
   	   ex.printStackTrace();
    }
    }
     
    
    public void startAnotherApplication( String frameClassName, int magaBytes) {    	
    }

    
    /**
     * flush pushes the value to the backing store immediately instead of leaving it to the
     * Preferences implementation.
     */
    public void saveUserPreference( String key, String val ) {
    	try
    	{
    		Preferences prefs = Preferences.userRoot();
    		prefs.put(key, val);
    		prefs.flush();
    	} catch( Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    
    // returns null if no such variable exists (name match ignores case)
    public String getEnvironmentVariable( String name ) {
    	// Returns the value of the first name that matches ignoring case; a null name matches
    	// nothing and gives null.
    	try
    	{
	    	Map<String, String> env = System.getenv();
	    	for ( Iterator iterator = env.keySet().iterator(); iterator.hasNext(); )
	    	{
	    		String envName = (String)iterator.next();
	    		if ( envName.equalsIgnoreCase( name ))
	    		{
	    			String ret = env.get(envName);
	    			return ret;
	    		}		    			
	    	}
    	} catch( Exception ex ) {
    		ex.printStackTrace();
    	}
    	return null;
    }
        
    
    
    //// Directory names, usual subdirectories under the home path......
	public String homeSubDirectory( String subDirectory ) {
		// Builds on m_homeDirectory, so results depend on setHomePath having run; failures are
		// sent to ExceptionMonitor and give null.
		try
		{
			return Tools_FileSystem.confirmSubDirectoryExists( m_homeDirectory, subDirectory );
		} catch( Exception ex ) {
			ExceptionMonitor.add(ex);
			return null;
		}
                
	}    
	
	
	public static String coordinateInterpolationProjectsPath() {		
		return singleton().homeSubDirectory( "CoordinateInterpolationProjects" );
	}
	
	public static String avoProjectPath()
	{
		return singleton().homeSubDirectory( "AvoProjects" );
	}
	
	public static String staticsProjectPath() {
		
		// With an override present, this and residualProjectPath both return the override's single
		// projects path instead of separate subdirectories.
		if ( singleton().m_appDataOverride == null)
			return singleton().homeSubDirectory( "RefractionProjects" );
		else
			return singleton().m_appDataOverride.overrideProjectsPath();		
	}
	
	public static String volumeProjectPath() {
		return singleton().homeSubDirectory( "VolumeProjects" );
	}
	
	public static String velocityProjectPath() {
		return singleton().homeSubDirectory( "VelocityProjects" );
	}
	
	public static String geometryProjectPath() {
		return singleton().homeSubDirectory( "GeometryProjects" );
	}
	
	public static String residualProjectPath() {		
		if ( singleton().m_appDataOverride == null)
			return singleton().homeSubDirectory( "ResidualProjects" );
		else
			return singleton().m_appDataOverride.overrideProjectsPath();
	}
	
	public static String residualDataPath() {
		return singleton().homeSubDirectory("ResidualData");
	}
	
	public static String residualScratch() {
		return singleton().homeSubDirectory("ResidualScratch");
	}
	
	public String homeDirectory() {
		return m_homeDirectory;
	}
	
	
	//******************************************************************************		
	// more singleton stuff...
	public static SharedApplicationData singleton(IAppDataOverride appDataOverride)
	{
		// The first call builds the instance with the given override. Later calls only fill in an
		// override if none is set yet, so singleton() followed by singleton(x) sets x, but a later
		// singleton(y) leaves x in place.
		try {
			if ( m_singleton == null )
				m_singleton = new SharedApplicationData(appDataOverride);
			else {
				// set the override later if none was given at creation.
				if ( (appDataOverride != null) && (m_singleton.appDataOverride() == null))
					m_singleton.m_appDataOverride = appDataOverride;  // update and remember for next time...
			}
			
			return m_singleton;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	
	public static SharedApplicationData singleton()
	{
		try {
		   // Passing null means this form never sets or replaces the override.
		   return singleton(null);
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	};
	
		
   public IAppDataOverride appDataOverride() { 
    	return m_appDataOverride; 
    }
   
   
   /**
    * Defaults to 3; the setter stores any value without range checks.
    */
   protected int m_lineNumberLength =  3;  
   public void  setLineNumberLength( int length  ) {
	   m_lineNumberLength = length;
   }
   
   public int   lineNumberLength() {
	   return m_lineNumberLength;
   }
   
  
}
