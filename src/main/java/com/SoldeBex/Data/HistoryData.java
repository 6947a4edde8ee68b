/*
 * Holds the same kind of in-memory log as History but without a file, and is Serializable so the
 * lines and start time travel with the object. Entries are added as given, prefixed with the
 * current date, or prefixed with whole seconds elapsed since m_startTime. The variants whose names
 * lack NoSpace first add a spacer line of three spaces.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;

public class HistoryData implements Serializable
{
  protected ArrayList<String> m_list = new ArrayList<String>();
  /**
   * Not transient, so after deserialization elapsed times count from the original start unless
   * resetStartTime is called.
   */
  protected long m_startTime = System.currentTimeMillis();

  public List<String> getHistoryAsList(){
    // Returns the live list, so changes made by callers alter the history.
    return m_list;
  }
  
  public long getStartTimeInMS(){
    return m_startTime;
  }
  
  public void resetStartTime(){
    m_startTime = System.currentTimeMillis();
  }

  public void fillDefaultListModel(DefaultListModel<String> model)
  {
    try
    {
      // Clearing first makes the model mirror the list exactly.
      model.clear();

      for (String s : m_list)
        model.addElement(s);
      
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void add(String s)
  {
    try
    {
      m_list.add(s);
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void addWithTimeNoSpace(String s)
  {
    try
    {
      Date date = new Date();
      String dateCreated = date.toString();
      m_list.add(dateCreated + "    " + s);
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void addWithElapsedTimeNoSpace(String s){
    try{
      long time = System.currentTimeMillis() - m_startTime;
      // Milliseconds are truncated to whole seconds before formatting.
      String ts = Tools_Strings.runTimeMessage((int)(time/1000));
      
      m_list.add(ts + " elapsed:    " + s);
    }catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void addWithElapsedTime(String s){
    try{
      long time = System.currentTimeMillis() - m_startTime;
      String ts = Tools_Strings.runTimeMessage((int)(time/1000));
      
      String line = ts + " elapsed:    " + s;
      m_list.add("   ");
      m_list.add(line);
    }catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void addWithTime(String s)
  {
    try
    {
      Date date = new Date();
      String dateCreated = date.toString();
      String line = dateCreated + "    " + s;
      m_list.add("   ");
      m_list.add(line);
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

}
