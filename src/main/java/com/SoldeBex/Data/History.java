/*
 * Keeps a log of text lines in memory, loaded line by line from a file when one exists at
 * construction, and writes the whole list back to that file on save. Entries are added as given,
 * prefixed with the current date, or prefixed with the whole seconds elapsed since the start time.
 * The variants whose names lack NoSpace first add a spacer line of three spaces. Errors while
 * loading, appending or saving go to ExceptionMonitor instead of being thrown.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;

public class History
{
  protected String m_fileName;
  protected ArrayList<String> m_list = new ArrayList<String>();
  protected long m_startTime = System.currentTimeMillis();

  public void resetStartTime(){
    m_startTime = System.currentTimeMillis();
  }

  public History(String fileName)
  {
    try
    {
      m_fileName = fileName;

      // A missing file leaves the list empty; save later writes to the same name.
      if (!Tools_FileSystem.exists_file(fileName))
        return;

      BufferedReader br = new BufferedReader(new FileReader(m_fileName));
      String line = br.readLine();
      while (line != null)
      {
        m_list.add(line);
        line = br.readLine();
      }

      br.close();
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public void fillDefaultListModel(DefaultListModel<String> model)
  {
    try
    {
      // Clearing first makes the model mirror the list exactly.
      model.clear();

      for (String s : m_list)
      {
        model.addElement(s);
      }
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public String getFileName()
  {
    return m_fileName;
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
      // Date.toString formats the moment in the default time zone.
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

  public void save()
  {
    try
    {
      // FileWriter truncates the file, so the saved file holds exactly the current list, including
      // lines read at construction.
      BufferedWriter writer = new BufferedWriter(new FileWriter(m_fileName));
      for (String s : m_list)
      {
        writer.write(s);
        writer.newLine();
      }

      writer.close();
    } catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
}
