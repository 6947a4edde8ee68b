/*
 * Keeps the state of one process-wide volume project behind a lazily created singleton. This
 * includes the name and path, the Stacks and WellTops subdirectories, a well-top database
 * connection, a half-transparent polygon and a shared action sequence. Either setNameAndPath or
 * setName must run before the paths and database are available; both hand off to prep. prep checks
 * that the project folder exists, makes sure both subdirectories are present and opens
 * WellTops/welltop.db. Actions are run by opening a dialog on the shared sequence.
 */
package com.BrasaLin.Volume;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Windows.Action.Dialog_ActionSequence;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;

import java.awt.Color;

public class VolumeProject
{
  protected String m_name = null;
  protected String m_projectPath;
  protected String m_stackContainerPath;
  protected String m_wellTopPath;
  /**
   * Stays null until prep has run successfully.
   */
  protected IDatabaseConnection m_wellTopDatabase;
  
  
  
  public IDatabaseConnection getWellTopDatabase()
  {
    return m_wellTopDatabase;
  }  
  
  
  
  
  /**************************************************************************************************
  * 
  * Project Specific Data
  * 
  **************************************************************************************************/
  protected Java2D_Polygon m_polygon = new Java2D_Polygon();
  protected String m_polygonFileName = "";
  public String SharedString;
  
  public Java2D_Polygon polygon()
  {
    return m_polygon;
  }
  
  /**
   * The save comes first and the ProjectPolygonModified broadcast follows, with this project as
   * sender and the polygon as payload. A failed save therefore sends no message.
   */
  public void savePolygon()
  {
    try
    {
      m_polygon.save(m_polygonFileName);

      Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, m_polygon);
    }
    catch(Exception ex)
    {
      // The error is recorded and swallowed, so the caller cannot tell the save failed.
      ExceptionMonitor.add(ex);
    }
  }
  
  

  
  
  
  
  /**************************************************************************************************
  * 
  * Project Singleton
  *
  **************************************************************************************************/  
  protected static VolumeProject m_singleton = null;
  
  /**
   * Protected so that instances come from singleton(). The fill colour is black with alpha 128,
   * which is half transparent.
   */
  protected VolumeProject()
  {
    try
    {
      m_polygon.FillColor = new Color(0,0,0,128);
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public static VolumeProject singleton()
  {
    try
    {
      // Created on the first call; every later call returns the same instance.
      if ( m_singleton == null )
      {
        m_singleton = new VolumeProject();
      }
      return m_singleton;
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }

    // Only reached if creating the instance throws past the constructor's own handler.
    return null;
  }
  
  
  
  
  
    /**************************************************************************************************
  * 
  * Action Sequence
  * 
  **************************************************************************************************/
  protected Action_Sequence m_actionSequence = new Action_Sequence();
  
  public Action_Sequence actionSequence()
  {
    return m_actionSequence;
  }
  
  
  
  
  
  
  public void executeActionSequence()
  {
    try
    {
      // Building the dialog over the shared sequence is the only step here that runs the actions.
      new Dialog_ActionSequence(m_actionSequence);
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }
  }
  
  
  
  
  
  public void executeSingleAction( Action_Base action )
  {
    try
    {
      // The sequence is cleared first, so actions queued earlier don't run together with this one.
      m_actionSequence.clear();
      m_actionSequence.addAction( action );
      executeActionSequence();
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
    }
  }
  
  
  
  
  
  
  /**
   * Null until one of the name setters has been called.
   */
  public String projectPath()
  {
    return m_projectPath;
  }
  
  
  public String stackContainerPath()
  {
    return m_stackContainerPath;
  }
  
  
  
  
  
  /**************************************************************************************************
  * 
  * Project Management
  * 
  **************************************************************************************************/  
  protected void prep() throws Exception
  {
    // Fails early when the project folder is missing, before any subdirectory or database work is
    // done.
    try
    {
      if( ! Tools_FileSystem.exists_path( m_projectPath ) )
      {
        throw new Exception( "Path does not exist" );
      }
      // The Stacks path stored here is what VolumeStackController builds each stack's folder from.
      m_stackContainerPath = Tools_FileSystem.confirmSubDirectoryExists( m_projectPath, "Stacks" );
      m_wellTopPath = Tools_FileSystem.confirmSubDirectoryExists( m_projectPath, "WellTops" );
      String fileNameWellTopDB = m_wellTopPath + "/welltop.db";
      // The database file always sits inside the WellTops subdirectory of the project.
      m_wellTopDatabase = Tools_JDBC.getConnection( false, fileNameWellTopDB );
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }
  }
  
  
  
  
  
  
  public void setNameAndPath(String name, String projectPath) throws Exception
  {
    try
    {
      // Name and path are set before prep, so they stay changed even if prep then throws.
      m_name = name;
      m_projectPath = projectPath;
      prep();
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }
  }  
  
  
  
  
  public void setName( String name ) throws Exception
  {
    try
    {
      // The name can be set only once through this method; a second call throws. setNameAndPath
      // has no such check.
      if( m_name != null )
      {
        throw new Exception( "(m_name != null)" );
      }
      m_name = name;
      SharedApplicationData.singleton();
      String parentPath = SharedApplicationData.volumeProjectPath();
      // The project folder is the shared volume project path plus "/" and the name.
      m_projectPath = parentPath + "/" + m_name;
      prep();
    }
    catch ( Exception ex )
    {
      ExceptionMonitor.add( ex );
      throw ex;
    }
  }

}
