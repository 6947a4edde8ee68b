/*
 * Builds and reads a seismic profile: a straight line of equally spaced bins, each backed by a
 * BinN.data file holding a 100-byte header and fixed-size traces stored as scaled shorts. A new
 * profile is made with the coordinate constructor, filled by repeated appendEnsemble_SecondPass
 * calls that buffer traces per bin and append them through flush, and closed by
 * finishedSecondPass, which writes bin counts and header.bin. The path-only constructor rebuilds
 * the bins from header.bin and leaves counts to be read lazily by populateSeismicProfileEnsemble.
 * The same bins feed offset gathers, named stacks and the semblance velocity grids kept under the
 * ULWS folder.
 */
package com.BrasaLin.Seismic;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_Ensemble_RefractionProject;
import com.BrasaLin.Stack.SeismicProfileStack;
import com.BrasaLin.Stack.SemblanceProfileVelocityCollection;
import com.BrasaLin.Stack.SemblanceProfileVolume;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_TimeGrid;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class SeismicProfile
{
   protected VelocityLocationCollection m_velField;
   public void setVelocityLocationCollection(VelocityLocationCollection velField){ m_velField = velField; }
   
   /**
    * TempHVA, HvaMinVel and HvaMaxVel are public and are not read or written anywhere in this
    * class.
    */
   public float[][] TempHVA=null;
   public double HvaMinVel=0.0;
   public double HvaMaxVel=0.0;




	/**
	 * Stays -9999 on a newly built profile until finishedSecondPass sets it, so populate reads the
	 * trace index only after that call or when loading a stored version 1001 profile.
	 */
	protected int   m_version                     =-9999;
	public    int version(){ return m_version; }
   
   protected String m_offsetGatherPath;
   protected OffsetGathers  m_offsetGathers;

   /**
    * Returns true when the gathers are invalid, when the requested bin size differs from the
    * stored one by more than 0.01, or when the check throws. Example: 25.0 against a stored 25.005
    * gives a difference of 0.005 and returns false.
    */
   public boolean needToCreateGathers(double binSize)
   {
		try 
		{
			if( !m_offsetGathers.valid() ) return true;
			double diff = Math.abs( binSize - m_offsetGathers.offsetBinSize() );
			if( diff > 0.01           ) return true;
			return false;
		} catch( Exception error ) {
			ExceptionMonitor.add(error);
			return true;
		}
   }
   public OffsetGathers offsetGathers () 
   {
	   return m_offsetGathers;
   }
   
   /**
    * Deletes any existing gathers folder and recreates it before appending. It then loads every
    * profile bin in order with raw bytes kept, adds geometry headers and appends it, moving the
    * progress bar once per bin. Errors are recorded and not rethrown.
    */
   public void createOffsetGathers( double offsetBinSize, JProgressBar bar )
   {
      try {
         Tools_FileSystem.deletePathIfExists( m_offsetGatherPath);
         m_offsetGatherPath = Tools_FileSystem.confirmSubDirectoryExists( m_path, "OffsetGathers" );
         m_offsetGathers.prepareToAppend( 
            offsetBinSize, 
            m_traceHeaderBytes, 
            m_traceBytes, 
            m_sampleInterval, 
            m_samplesPerTrace );

         // A single ensemble is reused for every bin, because populate clears its traces first.
         Ensemble ensemble = new Ensemble();
         bar.setMinimum(0);
         bar.setMaximum(this.binCount());
         for( int n=0; n<binCount()    ; n++ ){
            bar.setValue(n);
            bar.paintImmediately(0,0,555,25);
            this.populateSeismicProfileEnsemble( n, ensemble, true );
            RefractionStaticsProject.singleton().prepGeometryHeaders( ensemble, false, false );
            m_offsetGathers.append( ensemble );
         }
         bar.setValue(0);
         m_offsetGathers.finishedAppending();
   	
   	
      } catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		}
   }
   
	/**
	 * Only the first 20 of the 40 header bytes are written by flush, and samples always start at
	 * byte 40 of a trace.
	 */
	protected int   m_traceHeaderBytes             = 40;
	/**
	 * Both constructors replace this with 40 + 2 * samplesPerTrace.
	 */
	protected int   m_traceBytes                   = 24;  
   /**
    * Of the 100 bin-header bytes, X and Y are doubles at 0 and 8 and Index and Count are ints at
    * 16 and 20.
    */
   protected int   m_binHeaderBytes               = 100;
	//magic                                        int   4
	//ReceiverID                                   int   4
	//ShotID                                       int   4
	//Scalar                                       float 4
   //traceIndex                                   int   4 // added 1001 version
	//Samples                                      short 2X
	                                               
   public static class ProfileBin                       
	{                                               
      public              double                   X         ;
		public              double                   Y         ;
		public              int                      Index     = 0 ;
		public              int                      Count     = 0 ;
		public              String                   FileName  ;
		public              ArrayList<LightweightDiskTrace> TraceList =new ArrayList<LightweightDiskTrace> ();
	}	                                             
                                                   
	protected ArrayList<ProfileBin>          m_list                  = new ArrayList<ProfileBin>();
	public static final String HeaderFileName                        = "header.bin";   
	protected String m_path                  ;                                                   
	protected String m_headerFileName        ;
	protected String m_name                  ;
	protected String m_stackPath             ;
   
   public  int binCount   (                                      ){ return m_list.size(); }
   public  ProfileBin bin (int index                             ){ return m_list.get(index); }
   public  double binX    (int index                             ){ return m_list.get(index).X; }
   public  double binY    (int index                             ){ return m_list.get(index).Y; }
	public  String path    (                                      ){ return m_path         ; }
	public  String name    (                                      ){ return m_name         ; }
	public  String stackPath                                      (){ return m_stackPath   ; }

	/**
	 * Stack names are joined directly onto the Stacks folder, with no validation here.
	 */
	public  String getStackFullPath                                (String stackName){ return m_stackPath +"/"+stackName; }
	
	/**
	 * Returns null after recording the error when the folder cannot be listed.
	 */
	public  ArrayList<String> stackNames                          (){ try{ return Tools_FileSystem.files( m_stackPath, false, false ); }catch(Exception error){ ExceptionMonitor.add(error); return null; } }
	public  ArrayList<String> stackNamesULWS                      (){ try{ return Tools_FileSystem.files( m_pathStacksULWS, false, false ); }catch(Exception error){ ExceptionMonitor.add(error); return null; } }

	protected SeismicProfileStack m_stackIO = new SeismicProfileStack();
	/**
	 * Writes into the ULWS Stacks folder rather than the main Stacks folder used by saveStack. The
	 * error is recorded and rethrown.
	 */
	public void saveStackULWS( String stackName, Ensemble ensemble, float t0, float digi, int sampPerTrace )throws Exception
	{
		try {
			String fileName = m_pathStacksULWS + "/" + stackName;
			m_stackIO.saveVersion1000( fileName, ensemble, t0, digi, sampPerTrace );
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	public void saveStack( String stackName, Ensemble ensemble, float t0, float digi, int sampPerTrace )throws Exception
	{
		try {
			String fileName = getStackFullPath(stackName);
			m_stackIO.saveVersion1000( fileName, ensemble, t0, digi, sampPerTrace );
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	/**
	 * Returns null when the file is absent. Trace n is tagged with bin n and that bin's
	 * coordinates, so if the stack has more traces than the profile has bins, binX throws and the
	 * error is recorded and rethrown.
	 */
	public Ensemble getStackULWS( String stackName )throws Exception
	{
		try {
			String fileName = m_pathStacksULWS + "/" + stackName;
			if( !Tools_FileSystem.exists_file( fileName ) ) return null;

			Ensemble ensemble = m_stackIO.read(fileName);
			int indexProfileBin = ensemble.dictionary().addEntry( "Trace", "ProfileBin", DataType.Int);
			int indexEasting  = ensemble.dictionary().addEntry( "Trace", "Easting", DataType.Double);
			int indexNorthing = ensemble.dictionary().addEntry( "Trace", "Northing", DataType.Double);
			for (int n = 0; n < ensemble.traceCount(); n++) {
				Column_Abstract header = ensemble.trace(n).header();
				double x = this.binX(n);
				double y = this.binY(n);
				header.putInt(indexProfileBin,n);
				header.putDouble(indexEasting,  x);
				header.putDouble(indexNorthing, y);
			}
			return ensemble;
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	/**
	 * Same as getStackULWS but reads from the main Stacks folder, with the same rule that trace n
	 * maps to bin n.
	 */
	public Ensemble getStack( String stackName )throws Exception
	{
		try {
			String fileName = getStackFullPath(stackName);
			if( !Tools_FileSystem.exists_file( fileName ) ) return null;

			Ensemble ensemble = m_stackIO.read(fileName);
			int indexProfileBin = ensemble.dictionary().addEntry( "Trace", "ProfileBin", DataType.Int);
			int indexEasting  = ensemble.dictionary().addEntry( "Trace", "Easting", DataType.Double);
			int indexNorthing = ensemble.dictionary().addEntry( "Trace", "Northing", DataType.Double);
			for (int n = 0; n < ensemble.traceCount(); n++) {
				Column_Abstract header = ensemble.trace(n).header();
				double x = this.binX(n);
				double y = this.binY(n);
				header.putInt(indexProfileBin,n);
				header.putDouble(indexEasting,  x);
				header.putDouble(indexNorthing, y);
			}
			return ensemble;
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	/**
	 * The -9999 default lets appendEnsemble_SecondPass detect an unset interval through its
	 * below-0.01 check and take it from the first accepted trace.
	 */
	protected float  m_sampleInterval     = -9999.0f;                                        
	protected double m_angle              ;                                                  
	protected double m_radius             ;                                                  
	protected double m_spacing            ;                                                  
	protected double m_length             ;                                                  
	protected double m_startX             ;                                                  
	protected double m_startY             ;                                                  
	protected double m_endX               ;                                                  
	protected double m_endY               ;                                                  
	protected float [] m_tempArray        ;    
	
	public float  sampleInterval(){ return m_sampleInterval; }

   public double startX(){ return m_startX; }
   public double endX(){ return m_endX; }
   public double startY(){ return m_startY; }
   public double endY(){ return m_endY; }
	
	public boolean Dim2D = false;
	public boolean ProfileSnapOn = false;
	
	protected int m_samplesPerTrace = 0;
	public int samplesPerTrace(){ return m_samplesPerTrace; }
	
	protected SemblanceProfileVolume m_semblanceProfileVolume;
	public SemblanceProfileVolume semblanceProfileVolume(){ return m_semblanceProfileVolume; }

	protected String m_pathULWS = "";
	protected String m_pathStacksULWS = "";
	
	public String pathULWS(){ return m_pathULWS; }
	public String pathStacksULWS(){ return m_pathStacksULWS; }
	
	/**
	 * The name is passed through removeCrap before checking. A name is rejected when it is null,
	 * shorter than two characters after that, already present in the ULWS Stacks folder, or when
	 * any step throws.
	 */
	public boolean validStackNameULWS(String name)
	{
		try {
			if( name==null                               ) return false;
			name = Tools_Strings.removeCrap( name, true );
			if( name.length()<2                          ) return false;
			String path = m_pathStacksULWS+"/"+name      ;
			if( Tools_FileSystem.exists_path( path )     ) return false;

			return true;

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	/**
	 * Must run after the bin list is built, because the velocity-pick collection is sized from
	 * binCount(). Both constructors call it last for this reason.
	 */
	protected void prepSemblanceProfileVolume()
	{
		try {
			m_pathULWS = Tools_FileSystem.confirmSubDirectoryExists( m_path, "ULWS" );
			m_pathStacksULWS = Tools_FileSystem.confirmSubDirectoryExists( m_pathULWS, "Stacks" );
			String fileName = m_pathULWS + "/semblance.vol";
			m_semblanceProfileVolume = new SemblanceProfileVolume( fileName );

			fileName = m_pathULWS + "/velocity.picks";
			m_semblanceProfileVelocityCollection = new SemblanceProfileVelocityCollection( fileName, binCount(), this );

		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	protected SemblanceProfileVelocityCollection m_semblanceProfileVelocityCollection;
	public SemblanceProfileVelocityCollection semblanceProfileVelocityCollection()
	{
		return m_semblanceProfileVelocityCollection;
	}
	
	/**
	 * Builds a bins-by-times grid of picked velocities on the semblance volume's time axis.
	 * Example: times 0 to 2000 with 201 values give digi 2000/200 = 10. Returns null after
	 * recording any error.
	 */
	public Java2D_Paintable_TimeGrid getVelocityAlongSemblanceProfile()
	{
		try {
			int numTimes = m_semblanceProfileVolume.numTimes();
			float t0   = (float) m_semblanceProfileVolume.minimumTime();
			float t1   = (float) m_semblanceProfileVolume.maximumTime();
			float digi = (t1 - t0) / (numTimes - 1);

			// Velocities must be prepared on this same axis before getVelocity is read for each
			// bin.
			m_semblanceProfileVelocityCollection.prepVelocity( t0, digi, numTimes );

			Java2D_Paintable_TimeGrid profile = new Java2D_Paintable_TimeGrid( m_list.size(), numTimes );
			for ( int n = 0     ; n < m_list.size()  ; n++ ) {
				float[] v = m_semblanceProfileVelocityCollection.getVelocity(n);
				for ( int s = 0     ; s < numTimes     ; s++ ) {
					profile.set( n,s,v[s]);
				}
			}
			profile.setTime(t0,digi);
			return profile;

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	 
	/**
	 * Lays out bins from (x1,y1) toward (x2,y2) and writes a header-only file for each one. Then
	 * it sizes the traces and creates the ULWS folders and volumes. The samples per trace come
	 * from the refraction project singleton, so that project must be set up first.
	 */
	public SeismicProfile( String path, 
								  double x1, double y1, double x2, double y2, 
								  double spacing,double radius )throws Exception
   {
   	try {
         m_path           = path;
         m_name           = Tools_FileSystem.getObjectName( m_path );
 			m_stackPath      = Tools_FileSystem.confirmSubDirectoryExists( m_path, "Stacks" );
			m_headerFileName = m_path + "/header.bin" ;
         m_offsetGatherPath = Tools_FileSystem.confirmSubDirectoryExists( m_path, "OffsetGathers" );
         m_offsetGathers    = new OffsetGathers ( m_offsetGatherPath );
			// Taken before any trace is stored, because every bin trace is padded or cut to this
			// many samples.
			m_samplesPerTrace = RefractionStaticsProject.singleton().maxSamplesPerTrace();
	
			
			double dx  = x2-x1           ;
			double dy  = y2-y1           ;
			double len = Math.sqrt(dx*dx+dy*dy);
			
			m_angle   = Math.atan2( dy,dx );
			
			// Adding 0.9 before truncating rounds the count up only when the remainder is at least
			// 0.1 spacing. Example: len 1000 and spacing 100 give (int)10.9 = 10 bins. Len 905
			// gives (int)9.95 = 9 bins.
			int num = (int)( 0.9 + len/spacing);
				
			m_radius  = radius;
			m_spacing = spacing;
			// Measured to the last bin centre, so with 10 bins at 100 spacing the end point lies
			// 900 along the line even when the clicked line is 1000 long.
			m_length  = spacing*(num-1);
			
			m_startX = x1;
			m_startY = y1;
			m_endX   = m_startX + m_length*Math.cos(m_angle);
			m_endY   = m_startY + m_length*Math.sin(m_angle);
		
			
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,m_binHeaderBytes);
			for( int n=0; n<num; n++ ){
				double dist = spacing*n;
				ProfileBin bin = new ProfileBin();
				bin.Index = n;
				bin.Count = 0;
				bin.X     = m_startX + dist*Math.cos(m_angle);
				bin.Y     = m_startY + dist*Math.sin(m_angle);
				bin.FileName = path+"/"+String.format( "Bin%d.data", bin.Index );

				// Count is written as 0 here and corrected by finishedSecondPass once all traces
				// are appended.
				buffer.putDouble( 0, bin.X );
				buffer.putDouble( 8, bin.Y );
				buffer.putInt   ( 16,bin.Index );
				buffer.putInt   ( 20,bin.Count );

				RandomAccessFile file = new RandomAccessFile( bin.FileName, "rw" );
				file.write( buffer.array(),0,m_binHeaderBytes );
				file.close();
				m_list.add(bin);
			}
			// Example: 1000 samples per trace give 40 + 2000 = 2040 bytes per trace.
			m_traceBytes = m_traceHeaderBytes + 2*m_samplesPerTrace;
			prepSemblanceProfileVolume();

   	} catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		   throw error;
		}
   }
	
   /**
    * Loads a bin without keeping each trace's raw bytes.
    */
   public void populateSeismicProfileEnsemble( int index, Ensemble ensemble )throws Exception
   {
      try {
      	populateSeismicProfileEnsemble( index, ensemble, false );
      } catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		   throw error;
		}
	}
   /**
    * Reads one bin file and replaces the ensemble's traces with its traces, converting shorts back
    * to floats. When the bin count is still unknown (negative), the whole file is read and Index
    * and Count are taken from its header. Otherwise the file length must equal 100 + Count *
    * traceBytes, so pending traces must be flushed first.
    */
   public void populateSeismicProfileEnsemble( int index, Ensemble ensemble, boolean keepRawBytes )throws Exception
	{
		try {
			ensemble.clearTraces( false );
			
			ProfileBin bin = m_list.get(index);
			RandomAccessFile file = new RandomAccessFile( bin.FileName, "rw" );
			int numBytes = (int)file.length();

			// Example: Count 3 and 2040-byte traces require a file of 100 + 6120 = 6220 bytes.
			if( bin.Count>=0 ) numBytes = m_binHeaderBytes + bin.Count*m_traceBytes;
			long len = file.length();
			if( len!=numBytes ){
				file.close();
				throw( new Exception( "file.length() != (long)numBytes" ) );
			}
			
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,numBytes);
			file.read ( buffer.array(),0,numBytes );
			file.close();
			
			// Caches the header values so later calls on this bin go through the length check.
			if( bin.Count<0 ){
				bin.Index = buffer.getInt(16);
				bin.Count = buffer.getInt(20);
			}

			int   indexShotID     = ensemble.dictionary().addEntry( "Trace", "ShotID", DataType.Int   );
			int   indexRecID      = ensemble.dictionary().addEntry( "Trace", "ReceiverID", DataType.Int );
			int   indexTraceIndex = -9999;
			// Older 1000 files have no trace index, so the header column is added only for version
			// 1001 or later.
			if( m_version>=1001 ){
				indexTraceIndex    = ensemble.dictionary().addEntry( "Trace", "TraceIndex", DataType.Long  );
			}
			// The scratch array is shared across calls and rebuilt only when the sample count
			// changes.
			if( m_tempArray==null           ) m_tempArray = new float[m_samplesPerTrace];
			if( m_tempArray.length != m_samplesPerTrace ) m_tempArray = new float[m_samplesPerTrace];
			
			for( int n=0; n<bin.Count; n++ ){
				int offset   = m_binHeaderBytes + n*m_traceBytes;
				int magic    = buffer.getInt(offset+0);
				// ShotID is stored at byte 8 and ReceiverID at byte 4, matching the layout written
				// by flush.
				int shotID   = buffer.getInt(offset+8);
				int recID    = buffer.getInt(offset+4);
				float scalar = buffer.getFloat(offset+12);
				
				if( magic != 8254829 ){ throw( new Exception( "magic != 8254829" ) ); }

				EnsembleTrace trace = ensemble.addTrace();
            trace.header().putInt ( indexShotID, shotID );
            trace.header().putInt ( indexRecID , recID  );
            if(indexTraceIndex >= 0){
               int traceIndex    = buffer.getInt( offset+16 );
               trace.header().putLong ( indexTraceIndex, traceIndex  );
            }

				int dataOff      = offset+m_traceHeaderBytes;
				for( int s=0; s<m_samplesPerTrace; s++ ){
					short v = buffer.getShort(dataOff+2*s);
					// Undoes the scaling done at append time. Example: a stored 12000 with scalar
					// 12000 gives 1.0.
					m_tempArray[s] = v/scalar;
				}
				
				trace.data().insertArray( m_tempArray, m_tempArray.length );
				trace.data().setSampleInterval( m_sampleInterval );
				
				// Keeps an exact copy of the on-disk trace record, header included, in a buffer
				// reused when its capacity already matches.
				if( keepRawBytes ) {
					if( trace.RawByteBuffer == null ) trace.RawByteBuffer = ByteBuffer.allocate( m_traceBytes );
					if( trace.RawByteBuffer.capacity() != m_traceBytes ) trace.RawByteBuffer = ByteBuffer.allocate( m_traceBytes );
					byte[] to = trace.RawByteBuffer.array();
					byte[] from = buffer.array();
					System.arraycopy( from, offset, to, 0, m_traceBytes );
				}
				
			}
			Tools_Ensemble.killTraces(ensemble);
		} catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		   throw error;
		}
	}

   /**
    * Samples the velocity field at every bin position and at times 0, dt, 2dt and so on. When the
    * field has no valid locations, the grid is returned unfilled.
    */
   public Java2D_Paintable_TimeGrid getVelocityProfile(  )
   {
      try {
         Java2D_Paintable_TimeGrid profile = new Java2D_Paintable_TimeGrid( m_list.size(), m_samplesPerTrace );

         if( m_velField.numValid() < 1 ){ return profile; }

         for( int n=0; n<m_list.size()    ; n++ ){
				ProfileBin bin = m_list.get(n);
            for( int s=0; s<m_samplesPerTrace; s++ ){
               double time = m_sampleInterval * s ;
               float v = (float) m_velField.getVelocityAtTime( bin.X, bin.Y, time );
               profile.set( n,s,v);
				}
			}
			profile.setTime( 0.0, m_sampleInterval );
         return profile;
      } catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		   return null;
		   
		}
   }
	
	/**
	 * Returns the distance to the nearest bin centre, or 1e50 on error. Example: nearest offsets
	 * of 3 and 4 give sqrt(25) = 5. The tiny 1e-40 keeps the root positive when the point sits
	 * exactly on a bin.
	 */
	public double pointDistance( double x, double y )
	{
		try {
			double minDist = 1.0e+50;
			for( ProfileBin bin: m_list ){
				double dx=x-bin.X;
				double dy=y-bin.Y;
				double dist = dx*dx+dy*dy;
				if(dist<minDist) minDist = dist;
			}
				
			return Math.sqrt( minDist + 1.0e-40 );
		} catch ( Exception error ) {
		   ExceptionMonitor.add(error);
			return 1.0e+50;
		}
	}
	
	/**
	 * Both offset limits are inclusive and apply only to traces with data.
	 */
	public double MinimumOffset = 0.0    ;
	public double MaximumOffset = 100000.0;
	
	/**
	 * Assigns each accepted trace of an ensemble to every bin whose centre lies strictly within
	 * the radius of the trace's CDP point, scaling it into shorts in memory. Bin counts grow
	 * immediately, but bytes reach disk only when more than 20,000,000 buffered bytes build up, or
	 * at finishedSecondPass.
	 */
	public void appendEnsemble_SecondPass( Ensemble e )throws Exception
	{
      try {

         // CDP coordinates are computed first so the CdpX and CdpY columns exist before their
         // indices are looked up.
         Tools_Ensemble_RefractionProject.computeCdpCoords(e);
         
    		int     indexX          = e.dictionary().getEntryIndex( "Trace", "CdpX"      );
    		int     indexY          = e.dictionary().getEntryIndex( "Trace", "CdpY"      );
    		int     indexShotID     = e.dictionary().getEntryIndex( "Trace", "ShotID"    );
    		int     indexRecID      = e.dictionary().getEntryIndex( "Trace", "ReceiverID");
    		int     indexTraceIndex = e.dictionary().getEntryIndex( "Trace", "TraceIndex");
      
    		int         indexOffset     = e.dictionary().getEntryIndex( "Trace", "Offset" );
    		
    		double radiusSquared = m_radius*m_radius;
    		double cos = Math.cos(m_angle);
    		double sin = Math.sin(m_angle);
    		
    		float[] data = new float[10];
    		
    		for( int n=0; n<e.traceCount(); n++ ){
    			EnsembleTrace t = e.trace(n);
                
                double offset = t.header().getDouble( indexOffset );
                

                if( t.hasData() &&
                    offset>=MinimumOffset &&
                    offset<=MaximumOffset ){
                    
                    if(  m_sampleInterval < 0.01f) m_sampleInterval = t.data().getSampleInterval();
                    
                    double x  = t.header().getDouble( indexX );
                    double y  = t.header().getDouble( indexY );

    				// project the CDP onto the profile line
    				if(Dim2D||ProfileSnapOn){
    					double dx = x-m_startX;
    					double dy = y-m_startY;
    					// Projects the CDP onto the line by a dot product with the line direction.
    					// Example: at angle 0 a point 50 along and 20 across moves to 50 along and
    					// 0 across.
    					double distAlongLine = dx*cos+dy*sin;
    					x = m_startX + distAlongLine*cos;
    					y = m_startY + distAlongLine*sin;
    				}
                    
    				// A trace within the radius of several bins is stored in each of them, once
    				// per bin.
    				for( ProfileBin entry: m_list ){
    					double dx = entry.X-x;
    					double dy = entry.Y-y;
    					if( dx*dx+dy*dy < radiusSquared ){
                           if( t.data().length() != data.length ){
                              data = new float[t.data().length()];
                           }
    						t.data().copyToArray( data );
                           float max = t.data().absoluteMax();
                           max = Math.max( max, 1.0e-20f );
    						LightweightDiskTrace pt = new LightweightDiskTrace();
    						pt.Data   = new short[m_samplesPerTrace];
    						// Scaling maps the largest absolute sample to plus or minus 30000,
    						// inside the short range. Example: max 2.5 gives scalar 12000. The
    						// 1e-20 floor keeps an all-zero trace from dividing by zero.
    						pt.Scalar = 30000.0f / max;
                           
                           // Longer traces are cut and shorter ones zero-padded to the profile's
                           // sample count, so every record has the same size.
                           int minIndex = Math.min( data.length, m_samplesPerTrace );
                           for( int s=0; s< minIndex; s++      ){ pt.Data[s] = (short)(pt.Scalar*data[s]); }
                           for( int s=minIndex; s< m_samplesPerTrace; s++      ){ pt.Data[s] = 0; }
    						pt.ShotID     = t.header().getInt(indexShotID);
    						pt.ReceiverID = t.header().getInt(indexRecID );
    						pt.TraceIndex = t.header().getInt(indexTraceIndex );
    						
    						entry.TraceList.add(pt);
    						entry.Count++;
    					}
    				}
    			}
    		}
			// Example: with 2040-byte traces the flush starts once 9804 traces are pending, since
			// 9804 * 2040 = 20,000,160 bytes.
			int totalBytes = 0;
			for( ProfileBin bin: m_list ){
				totalBytes += m_traceBytes*bin.TraceList.size();
			}
			
			// accumulate 20MB worth of traces before flush
			if( totalBytes > 20000000 ) flush();
			
      } catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		   throw error;
		}
	}
	/**
	 * Must follow the last appendEnsemble_SecondPass. It flushes the remaining traces, then
	 * patches each bin header's Count at byte 20, keeping X, Y and Index, and finally writes
	 * header.bin so the profile can be reopened by the path constructor.
	 */
	public void finishedSecondPass(  )
	{
      try {
      	flush();
      	ByteBuffer buffer = ByteBuffer_Shared.buffer(0,m_binHeaderBytes);
			for( ProfileBin bin: m_list ){
				RandomAccessFile file = new RandomAccessFile( bin.FileName,"rw");
				
				// The existing header is read first so that only the count bytes change when it is
				// written back.
				file.read ( buffer.array(), 0, m_binHeaderBytes);
				
				int count = buffer.getInt(16);
				buffer.putInt(20, bin.Count );
				file.seek(0);
				file.write( buffer.array(), 0, m_binHeaderBytes);
				
				file.seek(0);
				file.read ( buffer.array(), 0, m_binHeaderBytes);
				count     = buffer.getInt(20);
				file.close();
			}

			RandomAccessFile header = new RandomAccessFile(m_headerFileName,"rw");

			m_version         = 1001 ; // version 1001 stores the trace index with each binned trace
         
			// The field order written here must match the read order in the path constructor.
			int    magic                = 5777222;
			header.writeInt   (magic               );
			header.writeInt   (m_version           );
			

			if( m_version==1000 || m_version == 1001 ){
				header.writeFloat ( m_sampleInterval );
				header.writeInt   ( m_samplesPerTrace);
				header.writeInt   ( m_list.size() );
				header.writeDouble( m_angle    );
				header.writeDouble( m_radius   );
				header.writeDouble( m_spacing  );
				header.writeDouble( m_length   );
				header.writeDouble( m_startX   );
				header.writeDouble( m_startY   );
				header.writeDouble( m_endX     );
				header.writeDouble( m_endY     );
			}
			
			header.close();
      } catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		}
	}
	/**
	 * Appends each bin's pending traces to the end of its file in one write, then empties that
	 * bin's buffer. Bins with nothing pending are not opened. Errors are recorded and rethrown
	 * unchecked.
	 */
	protected void flush()
	{
		try {
			
			int magic = 8254829;
			
			for( ProfileBin bin: m_list ){
				if( bin.TraceList.size()>0 ){
					int numBytes = m_traceBytes*bin.TraceList.size();
					ByteBuffer buffer = ByteBuffer_Shared.buffer(0,numBytes);
					for( int n=0; n<bin.TraceList.size(); n++ ){
						LightweightDiskTrace trace = bin.TraceList.get(n);
						int offset = n*m_traceBytes;

						buffer.putInt  (offset+0, magic        );
						buffer.putInt  (offset+4, trace.ReceiverID  );
						buffer.putInt  (offset+8, trace.ShotID );
						buffer.putFloat(offset+12,trace.Scalar);
						buffer.putInt  (offset+16,trace.TraceIndex);
						
						int dataOff      = offset+m_traceHeaderBytes;
						// Loops over the trace's own sample array, which appendEnsemble_SecondPass
						// always sizes to samplesPerTrace, filling the record exactly.
						for( int s=0; s<trace.Data.length; s++ ){
							buffer.putShort(dataOff + 2*s, trace.Data[s]);
						}
					}
					
					RandomAccessFile file = new RandomAccessFile( bin.FileName, "rw" );
					long fileLength = file.length();
					file.seek(fileLength);
					file.write( buffer.array(), 0, numBytes );
					file.close();
					
					bin.TraceList.clear();
				}
			}

		} catch (Exception error) {
			ExceptionMonitor.add(error);
			throw new RuntimeException(error);
		}
	}

	/**
	 * Reopens a saved profile from header.bin, rejecting a wrong marker or any version other than
	 * 1000 or 1001. Bins are rebuilt from the stored geometry without reading their files.
	 */
	public SeismicProfile( String path )throws Exception
   {
   	try {
         m_path           = path;
         m_name           = Tools_FileSystem.getObjectName( m_path );
 			m_stackPath      = Tools_FileSystem.confirmSubDirectoryExists( m_path, "Stacks" );
			m_headerFileName = m_path + "/header.bin" ;
         m_offsetGatherPath = Tools_FileSystem.confirmSubDirectoryExists( m_path, "OffsetGathers" );
         m_offsetGathers    = new OffsetGathers ( m_offsetGatherPath );
			
			RandomAccessFile file = new RandomAccessFile(m_headerFileName,"rw");
			int magic = file.readInt();
			if( magic != 5777222 ){
				file.close();
				throw( new Exception("bad magic") );
			}			

			m_version   = file.readInt();
			ByteBuffer buffer = ByteBuffer_Shared.buffer(0,m_binHeaderBytes);

			if( m_version != 1000
             && m_version != 1001 ){
				file.close();
				throw( new Exception("bad version") );
			}

			m_sampleInterval = file.readFloat();
			m_samplesPerTrace= file.readInt();
			// Trace size is derived from the stored sample count, not the refraction project.
			m_traceBytes = m_traceHeaderBytes + 2*m_samplesPerTrace;
			
			int numBins = file.readInt();
			
			m_angle   = file.readDouble();
			m_radius  = file.readDouble();
			m_spacing = file.readDouble();
			m_length  = file.readDouble();
			m_startX  = file.readDouble();
			m_startY  = file.readDouble();
			m_endX    = file.readDouble();
			m_endY    = file.readDouble();
			
			// Bin centres are re-spaced evenly between the stored end points. Example: start
			// (0,0), end (900,0) and 10 bins give steps of 100. A single bin gets a step of 0 and
			// sits at the start.
			double dx = numBins > 1 ? (m_endX - m_startX)/(numBins-1) : 0.0;
			double dy = numBins > 1 ? (m_endY - m_startY)/(numBins-1) : 0.0;
			
			for( int n=0; n<numBins; n++ ){
				ProfileBin bin = new ProfileBin();
				bin.FileName = path+"/"+String.format( "Bin%d.data", n);
				bin.X        = m_startX + n*dx;
				bin.Y        = m_startY + n*dy;
				// Negative markers tell populateSeismicProfileEnsemble to take Index and Count
				// from the bin file on its first read.
				bin.Count    = -9999;
				bin.Index    = -9999;
				
				m_list.add(bin);
			}
			
			file.close();

			prepSemblanceProfileVolume();

      } catch ( Exception error ) {
		   ExceptionMonitor.add(error);
		   throw error;
		}
   }
   
   /**
    * Checks a new stack name in order: null or under three characters, non-alphanumeric, leading
    * digit, then an existing entry in the Stacks folder. Each failure shows a modal error dialog
    * before returning false, so it must run on a thread that may show Swing dialogs.
    */
   public boolean isNewStackNameOkay(String stackName)
   {
      try {
         if( stackName == null ){
            JOptionPane.showMessageDialog( null, "Profile name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
            return false;
         }
         if( stackName.length()<3 ){
            JOptionPane.showMessageDialog( null, "Profile name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
            return false;
         }
         
         if( !Tools_Strings.isAlphaNumeric( stackName, true, false) ){
            JOptionPane.showMessageDialog( null, "Spaces and special characters not allowed", "", JOptionPane.ERROR_MESSAGE);
            return false;
         }
         
         if( Tools_Strings.startsWithNumber( stackName ) ){
            JOptionPane.showMessageDialog( null, "Name cannot start with a number", "", JOptionPane.ERROR_MESSAGE);
            return false;
         }
         
         String path = getStackFullPath( stackName );
         if( !Tools_FileSystem.exists_path( path ) ){
            return true;
         }
         
         JOptionPane.showMessageDialog( null, "Stack already exists", "", JOptionPane.ERROR_MESSAGE);
         return false;
         
      } catch ( Exception error ) {
         ExceptionMonitor.add(error);
         return false;
      }
   }
   public void reloadProfileList(){}
}
