package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.ImportDispatcher;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLibrary
{
	// Static class with public static methods
	// Static variables
	public static XtParadigmEnvironment environment;
	static Exception loadError;
	static UnsatisfiedLinkError linkError;
	static String surveyName;
	static boolean loaded;
	static boolean ready;
	private static final String[] messages;
	
	static
	{
		// Decode the message table from its two packed blocks.
		// Each entry is stored as a length character followed by that many encoded characters.
		String[] decoded = new String[36];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u0015';
		int key = 10;
		boolean secondBlock = false;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 12;
						break;
					case 1:
						mask = 75;
						break;
					case 2:
						mask = 111;
						break;
					case 3:
						mask = 100;
						break;
					case 4:
						mask = 18;
						break;
					case 5:
						mask = 36;
						break;
					default:
						mask = 125;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0005';
			pos = -1;
			key = 38;
			secondBlock = true;
		}
		messages = decoded;
	}
	
	public static UnsatisfiedLinkError getLinkError()
	{
		return linkError;
	}
	
	public static boolean getLoaded()
	{
		return loaded;
	}
	
	public static boolean getReady()
	{
		return ready;
	}
	
	public static String getSurveyName()
	{
		return surveyName;
	}
	
	public static XtStudyInfoList getStudyInfo()
	{
		XtStudyInfoList studyinfo;
		if (environment == null)
			studyinfo = null;
		else
			studyinfo = environment.getStudyInfoList();
		return studyinfo;
	}
	
	public static XtParadigmSurvey openSurvey(String studypath, String studyname, int yearstudy) throws Exception
	{
		// **** Open the specified survey
		// **** Throws if the survey cannot be opened
		String studynametemp;
		boolean opensurvey;
		String sproblemtext;
		XtParadigmSurvey xtparadigmsurvey;
		if (yearstudy == 1)
		{
			// **** has no effect
			int counter = 0;
			counter++;
		}
		studynametemp = studypath + "" + studyname;
		SurveyChecker.check(studypath, studyname);
		xtparadigmsurvey = new XtParadigmSurvey(studynametemp, yearstudy);
		opensurvey = xtparadigmsurvey.isOpen();
		sproblemtext = xtparadigmsurvey.getProblemText();
		if (! opensurvey)
			throw new Exception(EchosLibrary.messages[13] + studypath + " " + studyname + EchosLibrary.messages[29] + sproblemtext);
		if (! opensurvey)
		{
			System.out.println(EchosLibrary.messages[12] + studypath + " " + studyname);
		}   //if(!opensurvey)
		int x999 = xtparadigmsurvey.getLineCount();
		// **** check the line names
		for (int i = 0; i < x999; i++)
		{
			XtLineInfo xtlineinfo;
			String xref;
			long lref;
			xtlineinfo = xtparadigmsurvey.getLine(i);
			xref = xtlineinfo.getLineName();
			lref = xtlineinfo.getLineNumber();
		}
		return xtparadigmsurvey;
	}
	
	public static List<XtLineInfo> getLines(String studypath, String studyname, int yearstudy) throws Exception
	{
		String studynametemp;
		boolean opensurvey;
		String sproblemtext;
		List<XtLineInfo> lines;
		XtParadigmSurvey xtparadigmsurvey;
		int x999;
		if (environment == null)
			lines = null;
		else
		{
			studynametemp = studypath + "" + studyname;
			SurveyChecker.check(studypath, studyname);
			xtparadigmsurvey = new XtParadigmSurvey(studynametemp, yearstudy);
			opensurvey = xtparadigmsurvey.isOpen();
			sproblemtext = xtparadigmsurvey.getProblemText();
			if (! opensurvey)
				throw new Exception(EchosLibrary.messages[12] + studypath + " " + studyname + EchosLibrary.messages[6] + sproblemtext);
			lines = new ArrayList<XtLineInfo>();
			x999 = xtparadigmsurvey.getLineCount();
			
			for (int i = 0; i < x999; i++)
			{
				XtLineInfo xtlineinfo;
				xtlineinfo = xtparadigmsurvey.getLine(i);
				xtlineinfo.getLineName();
				lines.add(xtlineinfo);
			}   // for (int i = 0; i < x999; i++)
		}
		return lines;
	}
	
	public static XtParadigmFileRecList getFileRecords(String studypath, String studyname, int yearstudy) throws Exception
	{
		String studynametemp;
		boolean opensurvey;
		String sproblemtext;
		XtParadigmSurvey xtparadigmsurvey;
		XtParadigmFileRecList filerecords;
		XtLineInfo xtlineinfo;
		int x999;
		int x101;
		if (environment == null)
			filerecords = null;
		else
		{
			studynametemp = studypath + "" + studyname;
			SurveyChecker.check(studypath, studyname);
			xtparadigmsurvey = new XtParadigmSurvey(studynametemp, yearstudy);
			opensurvey = xtparadigmsurvey.isOpen();
			sproblemtext = xtparadigmsurvey.getProblemText();
			if (! opensurvey)
				throw new Exception(EchosLibrary.messages[12] + studypath + " " + studyname + EchosLibrary.messages[6] + sproblemtext);
			x999 = xtparadigmsurvey.getLineCount();
			
			for (int i = 0; i < x999; i++)
			{
				String xref;
				long lref;
				xtlineinfo = xtparadigmsurvey.getLine(i);
				xref = xtlineinfo.getLineName();
				lref = xtlineinfo.getLineNumber();
				System.out.println(xref);
				System.out.println(lref);
				
			}
			// **** Get the list of FILE REC records
			filerecords = xtparadigmsurvey.getFileRecList();
			x101 = filerecords.getCount();
			System.out.println(EchosLibrary.messages[4] + x101);
		}
		return filerecords;
	}
	
	EchosLibrary(String studyname) // Constructor
	{
		// Creates a new instance of EchosLibrary
		surveyName = studyname;
	}
	
	public static boolean hasEnvironment()
	{
		boolean retval;
		if (EchosLibrary.environment == null)
			retval = false;
		else
			retval = true;
		return retval;
	}
	
	public static boolean initialize()
	{
		// **** Initialize core Echos system
		boolean result;
		String msglog;
		result = EnvironmentChecker.checkEnvironmentVariable(messages[14]);
		if (! result)
			result = false;
		else
		{
			result = EchosLibrary.loadNativeLibrary();
			if (! result)
			{
				// **** Show error information
				Exception ex = EchosLibrary.getLoadError();
				boolean loaded = EchosLibrary.getLoaded();
				boolean ready = EchosLibrary.getReady();
				msglog = messages[16];
				if (! loaded)
					msglog = messages[10];
				if (! ready)
					msglog = messages[9];
				String extext;
				if (ex != null)
					extext = ex.getMessage();
				else
					extext = "";
				JOptionPane.showMessageDialog(null, msglog, extext, JOptionPane.ERROR_MESSAGE);
				msglog = null;
			}   // **** Show error information
		}   // if(!result)
		return result;
	}
	
	public static boolean loadNativeLibrary()
	{
		String studyname;
		boolean result;
		String dllname;
		XtStringList xtstringlist;
		Result userresult;
		result = false;
		if (EchosLibrary.loadError != null)
			result = false;     // **** load was run earlier and failed
		else if (EchosLibrary.environment != null)
			result = true;
		else
		{
			try
			{
				studyname = SharedApplicationData.singleton().getEchosUser();
				if (studyname.equals(""))
					// **** User name is empty.  Run the Login Window so we can set the User Name.
					LoginPrompt.showLogin();
				// **** Check the user name as retrieved from the Shared Data
				studyname = SharedApplicationData.singleton().getEchosUser();
				if (studyname.equals(""))
				{
					JOptionPane.showMessageDialog(null, EchosLibrary.messages[0], EchosLibrary.messages[34], JOptionPane.ERROR_MESSAGE);
					result = false;
				}
				else
				{
					String echosparprogram;
					echosparprogram = System.getenv(EchosLibrary.messages[5]);
					if (echosparprogram == null)
					{
						StringBuilder msgtext;
						msgtext = new StringBuilder();
						msgtext.append(EchosLibrary.messages[15]);
						msgtext.append(EchosLibrary.messages[8]);
						msgtext.append(EchosLibrary.messages[24]);
						msgtext.append(EchosLibrary.messages[21]);
						JOptionPane.showMessageDialog(null, msgtext.toString(), EchosLibrary.messages[3], JOptionPane.ERROR_MESSAGE);
						msgtext = null;
						result = false;
					}
					else
					{
						boolean isvalidparman;
						isvalidparman = (echosparprogram.equals(EchosLibrary.messages[11]) || echosparprogram.equals(EchosLibrary.messages[35]) ||
								echosparprogram.equals(EchosLibrary.messages[22]) ||
								echosparprogram.equals(EchosLibrary.messages[23]) || echosparprogram.equals(EchosLibrary.messages[19]));
						if (! isvalidparman)
						{
							StringBuilder errtext;
							errtext = new StringBuilder();
							errtext.append(EchosLibrary.messages[26]).append(echosparprogram).append(EchosLibrary.messages[33]);
							JOptionPane.showMessageDialog(null, errtext.toString(), EchosLibrary.messages[3], JOptionPane.ERROR_MESSAGE);
							errtext = null;
							result = false;
						}
						else
						{
							{
								StringBuilder tempbuild;
								tempbuild = new StringBuilder();
								tempbuild.append(EchosLibrary.messages[27]).append(echosparprogram).append(EchosLibrary.messages[28]);
								dllname = tempbuild.toString();
								tempbuild = null;
							}   // Form dllname
							{   // Form dllname's full path name
								String smapstartfolder;
								String fullpathname;
								String altpathname;
								smapstartfolder = ImportDispatcher.getStartPath();
								fullpathname = smapstartfolder + EchosLibrary.messages[25] + dllname;
								if (echosparprogram.equals(EchosLibrary.messages[30]))
									fullpathname = smapstartfolder + EchosLibrary.messages[20];
								{   // Form the alternate path name, used instead when that file exists
									StringBuilder fullpathb;
									fullpathb = new StringBuilder();
									fullpathb.append(EchosLibrary.messages[1]);
									fullpathb.append(dllname);
									altpathname = fullpathb.toString();
									
									if (echosparprogram.equals(EchosLibrary.messages[30]))
										altpathname = EchosLibrary.messages[31] + dllname;
									else if (echosparprogram.equals(EchosLibrary.messages[2]))
										altpathname = EchosLibrary.messages[17] + dllname;
									fullpathb = null;
								}   // **** Form the alternate path name
								{
									File dllfile;
									dllfile = new File(altpathname);
									if (dllfile.exists())
										fullpathname = dllfile.getAbsolutePath();
								}
								try
								{
									File dllfile;
									dllfile = new File(fullpathname);
									if (! dllfile.exists())
										throw new Exception(EchosLibrary.messages[7] + fullpathname);
									System.load(fullpathname);       // **** USE LOAD, not LOADLIBRARY
								}   // **** try
								catch (UnsatisfiedLinkError ex)
								{
									String loaderrortext;
									EchosLibrary.linkError = ex;
									loaderrortext = ex.getMessage();
									throw new Exception(EchosLibrary.messages[32] + loaderrortext);
								}
								EchosLibrary.loaded = true;
								EchosLibrary.surveyName = studyname;
								EchosLibrary.environment = new XtParadigmEnvironment();
								xtstringlist = new XtStringList();
								xtstringlist.add("");
								xtstringlist.add("");
								xtstringlist.add("");
								xtstringlist.add("");
								userresult = EchosLibrary.environment.initialize(xtstringlist);
								if (userresult.getCode() != 0)
								{
									String smessage;
									smessage = userresult.getMessage();
									throw new Exception(EchosLibrary.messages[18] + smessage);
								}
								EchosSettings.store(EchosLibrary.surveyName);
								result = true;
								xtstringlist = null;
								userresult = null;
							}   // Form dllname's full path name
						}   // isvalidparman
					}   // echosparprogram
				}
			}
			catch (Exception e)
			{
				EchosLibrary.loadError = e;
				result = false;
			}
		}
		return result;
	}
	
	public static Exception getLoadError()
	{
		return loadError;
	}
	
	public static String findLineText(int lnum, XtParadigmSurvey l) throws Exception
	{
		XtLineInfo xtlineinfo;
		String lineText = "";
		int x999 = l.getLineCount();
		for (int i = 0; i < x999; i++)
		{
			xtlineinfo = l.getLine(i);
			if (xtlineinfo.getLineNumber() == lnum)
			{
				lineText = xtlineinfo.getText();
				break;
			}
		}
		return lineText;
	}
}
