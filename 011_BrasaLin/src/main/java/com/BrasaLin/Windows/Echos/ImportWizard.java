package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoCalculator;
import com.BrasaLin.Echos.EchoRecord;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoStats;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class ImportWizard
{
   WizardDialog wizard;
   TablePage shotPage, receiverPage;
   ConfigPage headerPage;
   OptionsPage optionsPage;
   FilePage filePage;
   ArrayList<WizardDialog.WizardPage> pages;
   EchoSettings settings;
   TableSource tables;
   String projectName;
   private static final String[] STRINGS;

   // Decodes the string table: each part is a run of length-prefixed chunks
   static
   {
      String[] decoded = new String[30];
      int count = 0;
      String[] sources = {"", ""};
      char[] firstLengths = {'\u0010', '\u0007'};
      int[] seeds = {106, 7};
      for(int part = 0; part < sources.length; part++)
      {
         String source = sources[part];
         int length = source.length();
         char chunkLength = firstLengths[part];
         int position = -1;
         while(true)
         {
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();
            for(int index = 0; index < chars.length; index++)
            {
               int mask;
               switch(index % 7)
               {
                  case 0:
                     mask = 126;
                     break;
                  case 1:
                     mask = 21;
                     break;
                  case 2:
                     mask = 121;
                     break;
                  case 3:
                     mask = 83;
                     break;
                  case 4:
                     mask = 7;
                     break;
                  case 5:
                     mask = 65;
                     break;
                  default:
                     mask = 54;
                     break;
               }
               chars[index] = (char)(chars[index] ^ (seeds[part] ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if((position += chunkLength) >= length)
               break;
            chunkLength = source.charAt(position);
         }
      }
      STRINGS = decoded;
   }
   
   public ImportWizard(String projectName, String label, String path, String note, int
      origin, TableSource tables)
   {
      try
      {
         this.projectName = projectName;
         init(false, label, path, note, origin, tables);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   public ImportWizard(String projectName, String path, String note, int origin,
      TableSource tables)
   {
      try
      {
         this.projectName = projectName;
         init(true, "", path, note, origin, tables);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   void init(boolean needsFile, String label, String path, String note, int origin,
      TableSource tables)
   {
      try
      {
         this.tables = tables;
   
         settings = new EchoSettings();
         settings.label = label;
         settings.path = path;
         settings.note = note;
         settings.origin = origin;
         settings.primarySheet = EchoStats.getPrimarySheet();
         settings.secondarySheet = EchoStats.getSecondarySheet();
   
         headerPage = new ConfigPage(settings);
         optionsPage = new OptionsPage(settings);
   
         shotPage = new TablePage(true, STRINGS[15], STRINGS[22], settings, tables, false);
         receiverPage = new TablePage(true, STRINGS[14], STRINGS[28], settings, tables,
            false);
   
         filePage = new FilePage(STRINGS[24], settings, tables, STRINGS[17]);
         pages = new ArrayList<WizardDialog.WizardPage>();
         if(needsFile)
            pages.add(new WizardDialog.WizardPage(filePage, STRINGS[8], STRINGS[11]));
   
         pages.add(new WizardDialog.WizardPage(headerPage, STRINGS[16], STRINGS[2]));
         pages.add(new WizardDialog.WizardPage(optionsPage, STRINGS[5], STRINGS[3]));
         pages.add(new WizardDialog.WizardPage(shotPage, STRINGS[23], STRINGS[19]));
         pages.add(new WizardDialog.WizardPage(receiverPage, STRINGS[26], STRINGS[18]));
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   public String getLabel()
   {
      return settings.label;
   }
       
   public boolean runWizard()
   {
      String[] stepLabels = EchoSettings.getStrings();
      try
      {
         wizard = new WizardDialog(pages, STRINGS[29], 800, 700);
         wizard.showDialog();

         if(wizard.confirmed)
         {
            EchoResult shotResult = null, recResult = null;
            EchoStats shotStats = shotPage.getStats();
            EchoStats recStats = receiverPage.getStats();
            boolean shotError = false;
            boolean recError = false;
            Exception shotException = null;
            Exception recException = null;
            Table_Abstract shotTable = tables.getShotTable();
            Table_Abstract recTable = tables.getRecTable();
            int setIndex = tables.findIndex(settings.label);
            if(setIndex < 0)
               setIndex = tables.findOtherIndex(settings.label);
            Table_Abstract shotFiles = tables.getTable(setIndex);
            Table_Abstract recFiles = tables.getOtherTable(setIndex);
            
            String line = EchosLoader.findLineName(settings.origin, settings.survey);

            List<EchoRecord> records;
            List<String> array;
            Iterator<EchoRecord> iterator;
            EchoRecord record;
            String name;
            
            try
            {
               shotResult = EchoCalculator.calculate(shotTable, shotFiles, shotStats,
                  settings.path, line, settings.note);
               records = shotStats.getRecords();
               array = new ArrayList<String>();
               iterator = records.iterator();
               while(true)
               {
                  if(iterator.hasNext())
                  {
                     record = iterator.next();
                     name = record.getName();
                     array.add(name);
                     if(stepLabels == null)
                        break;
                     continue;
                  }
                  tables.applyNames(shotFiles, settings.label, array);
                  break;
               }
            }
            catch(Exception e)
            {
               shotError = true;
               shotException = e;
               ExceptionMonitor.add(e); 
            }
            try
            {
               if(!shotError)
               {
                  recResult = EchoCalculator.calculate(recTable, recFiles, recStats,
                     settings.path, line, settings.note);
                  records = recStats.getRecords();
                  array = new ArrayList<String>();
                  iterator = records.iterator();
                  while(true)
                  {
                     if(iterator.hasNext())
                     {
                        record = iterator.next();
                        name = record.getName();
                        array.add(name);
                        if(stepLabels == null)
                           break;
                        continue;
                     }
                     tables.applyNames(recFiles, settings.label, array);
                     break;
                  }
               }
            }
            catch(Exception e)
            {
               recError = true;
               recException = e;
               ExceptionMonitor.add(e);
            }

            if(!shotError && !recError)
            {
               StringBuilder dynaText = new StringBuilder();

               int traceShotCount = shotResult.traceCount;
               dynaText.append(STRINGS[9]);
               dynaText.append(STRINGS[27] + Integer.toString(traceShotCount) + "\n");
               dynaText.append(STRINGS[20] + projectName + STRINGS[6] + Integer.toString(
                  shotResult.sheetNumber) + "\n");
               dynaText.append(STRINGS[4] + Integer.toString(shotResult.channelCount)
                  + "\n");
               dynaText.append(STRINGS[7] + Integer.toString(shotResult.sampleCount) +
                  "\n");                    
               int traceRecCount = recResult.traceCount;
               dynaText.append(STRINGS[25] + Integer.toString(traceRecCount) +
                  "\n");
               dynaText.append(STRINGS[0] + projectName + STRINGS[1] +
                  Integer.toString(recResult.sheetNumber) + "\n");
               dynaText.append(STRINGS[10] + Integer.toString(recResult.channelCount)
                  + "\n");
               dynaText.append(STRINGS[21] + Integer.toString(recResult.sampleCount)
                  + "\n");
               JOptionPane.showMessageDialog(null, dynaText.toString());
               if(stepLabels != null)
                  return true;
            }
            
            if(shotError)
            {
               StringBuilder text = new StringBuilder();
               text.append(STRINGS[12]);
               text.append(shotException.getMessage());
               JOptionPane.showMessageDialog(null, text.toString());
               return false;
            }
            if(recError)
            {
               StringBuilder text = new StringBuilder();
               text.append(STRINGS[13]);
               text.append(recException.getMessage());
               JOptionPane.showMessageDialog(null, text.toString());
               return false;
            }
            return true;
         }
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
      return false;
   }
}
