package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoCalculator;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoStats;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ReportWizard
{
WizardDialog wizard;
DataPage shotPage;
DataPage recPage;
ConfigPage configPage;
OptionsPage optionsPage;
ResultPage sessionPage;
ArrayList<WizardPage> pages;
EchoSettings settings;
TableSource tables;
String title;
private static final String[] strings;

// Decodes the obfuscated string table.
static
{
String[] decoded = new String[29];
int count = 0;
String data = "";
int dataLength = "".length();
char chunkLength = '\f';
int pos = -1;
outer:
while(true)
{
int seed = 124;
pos++;
String chunk = data.substring(pos, pos + chunkLength);
int stage = -1;
while(true)
{
char[] chars = chunk.toCharArray();
for(int n = 0; n < chars.length; n++)
{
int mask;
switch(n % 7)
{
case 0:
mask = 64;
break;
case 1:
mask = 125;
break;
case 2:
mask = 26;
break;
case 3:
mask = 125;
break;
case 4:
mask = 25;
break;
case 5:
mask = 64;
break;
default:
mask = 108;
break;
}
chars[n] = (char) (chars[n] ^ (seed ^ mask));
}
String value = new String(chars).intern();
switch(stage)
{
case 0:
decoded[count++] = value;
if((pos += chunkLength) < dataLength)
{
chunkLength = data.charAt(pos);
break;
}
strings = decoded;
break outer;
default:
decoded[count++] = value;
if((pos += chunkLength) < dataLength)
{
chunkLength = data.charAt(pos);
continue outer;
}
data = "";
dataLength = "".length();
chunkLength = '\u0004';
pos = -1;
break;
}
seed = 108;
pos++;
chunk = data.substring(pos, pos + chunkLength);
stage = 0;
}
}
}

public ReportWizard(String title, String note, String dateFormat, String survey, int surveyIndex, TableSource tables)
{
try
{
this.title = title;
setup(false, note, dateFormat, survey, surveyIndex, tables);
}
catch(Exception e)
{
ExceptionMonitor.add(e);
}
}
public ReportWizard(String title, String dateFormat, String survey, int surveyIndex, TableSource tables)
{
try
{
this.title = title;
setup(true, "", dateFormat, survey, surveyIndex, tables);
}
catch(Exception e)
{
ExceptionMonitor.add(e);
}
}
void setup(boolean dualTables, String note, String dateFormat, String survey, int surveyIndex, TableSource tables)
{
try
{
try
{
this.tables = tables;
settings = new EchoSettings();
settings.note = note;
settings.description = dateFormat;
settings.title = survey;
settings.columnIndex = surveyIndex;
settings.primarySheet = EchoStats.getPrimarySheet();
settings.secondarySheet = EchoStats.getSecondarySheet();
configPage = new ConfigPage(settings);
optionsPage = new OptionsPage(settings);
shotPage = new DataPage(false, strings[7], strings[21], settings, tables, false);
recPage = new DataPage(false, strings[1], strings[3], settings, tables, false);
sessionPage = new ResultPage(settings, tables);
pages = new ArrayList<WizardPage>();
if(dualTables)
pages.add(new WizardPage(sessionPage,strings[24],strings[17]));
}
catch(Exception e)
{
throw passThrough(e);
}
pages.add(new WizardPage(configPage,strings[0],strings[18]));
pages.add(new WizardPage(optionsPage,strings[28],strings[22]));
pages.add(new WizardPage(shotPage,strings[26],strings[27]));
pages.add(new WizardPage(recPage,strings[14],strings[11]));
}
catch(Exception e)
{
ExceptionMonitor.add(e);
}
}
public boolean run()
{
String[] configData = EchoSettings.getStrings();
try
{
wizard = new WizardDialog(pages,strings[19],800,700);
wizard.show();
boolean shotError = false;
boolean recError = false;
Exception shotEx = null;
Exception recEx = null;
if(wizard.confirmed)
{
EchoResult shotRt = null;
EchoResult recRt = null;
EchoStats shotStats = shotPage.getEchoStats();
EchoStats recStats = recPage.getEchoStats();
Table_Abstract shotTable = tables.getShotTable();
Table_Abstract recTable = tables.getRecTable();
int index = tables.findIndex(settings.note);
Table_Abstract shotIndexTable = tables.getShotTableAt(index);
Table_Abstract recIndexTable = tables.getRecTableAt(index);
try
{
if(settings.survey == null)
throw new Exception(strings[20]);
}
catch(Exception e)
{
throw passThrough(e);
}
String lineName = EchosLoader.findLineName(settings.columnIndex, settings.survey);
try
{
shotRt = EchoCalculator.calculate(shotTable, shotIndexTable, shotStats, settings.description, lineName, settings.title);
}
catch (Exception Ex)
{
shotError = true;
shotEx = Ex;
ExceptionMonitor.add(Ex);
}
try
{
if (!shotError)
recRt = EchoCalculator.calculate(recTable, recIndexTable, recStats, settings.description, lineName, settings.title);
}
catch (Exception Ex)
{
recError = true;
recEx = Ex;
ExceptionMonitor.add(Ex);
}
try
{
if (!shotError && !recError)
{
StringBuilder sb = new StringBuilder();
sb.append(strings[10]);
sb.append(strings[6] + Integer.toString(shotRt.count) + "\n");
sb.append(strings[8] + title + strings[16] + Integer.toString(shotRt.channels) + "\n");
sb.append(strings[25] + Integer.toString(shotRt.errors)+ "\n");
sb.append(strings[9] + Integer.toString(shotRt.frames) + "\n");
sb.append(strings[2] + Integer.toString(recRt.count) + "\n");
sb.append(strings[5] + title + strings[12] + Integer.toString(recRt.channels) + "\n");
sb.append(strings[13] + Integer.toString(recRt.errors)+ "\n");
sb.append(strings[15] + Integer.toString(recRt.frames) + "\n");
JOptionPane.showMessageDialog(null, sb.toString());
if(configData != null)
return true;
}
if(shotError)
{
StringBuilder sb = new StringBuilder();
sb.append(strings[23]);
sb.append(shotEx.getMessage());
JOptionPane.showMessageDialog(null, sb.toString());
if(configData != null)
return true;
}
if(!recError)
return true;
}
catch(Exception e)
{
throw passThrough(e);
}
StringBuilder sb = new StringBuilder();
sb.append(strings[4]);
sb.append(recEx.getMessage());
JOptionPane.showMessageDialog(null, sb.toString());
return true;
}
return false;
}
catch (Exception Ex)
{
ExceptionMonitor.add(Ex);
return false;
}
}
// Returns the given exception unchanged so it can be rethrown.
private static Exception passThrough(Exception exception) {return exception;}
}
