/*
 * Loads a native library with System.load and keeps one shared XtParadigmEnvironment in static
 * fields, then opens surveys from a study folder through it. checkAndInitialize first asks
 * EchosAccess, then calls loadNativeLibrary. That method makes sure a user name is stored, builds
 * the library path from an environment variable, loads the library, then creates and initializes
 * the environment, recording any thrown failure in loadException. loadLines and loadFileRecords
 * return null until environment is set, while loadSurvey does not check it. Once loadException is
 * set, every later loadNativeLibrary call returns false without retrying.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLibrary {
	/**
	 * Assigned in loadNativeLibrary before environment.init runs, so it can be non-null even when
	 * init then failed and loadException was set.
	 */
	public static XtParadigmEnvironment environment;
	/**
	 * Set only by the catch in loadNativeLibrary and never cleared, which makes a failed load
	 * final for the rest of the run.
	 */
	static Exception loadException;
	/**
	 * Kept only when System.load throws; the same message is also wrapped into loadException.
	 */
	static UnsatisfiedLinkError linkError;
    static String userName;
    static boolean loaded;
    static boolean initialized;

    /**
     * Message and path table filled by the static block; the code reads it by fixed index, so the
     * order of entries must not change.
     */
    private static final String[] strings;

	// Decodes the string table, which is stored in two parts with different keys.
	static {
		String[] decoded = new String[36];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunk = '"';
		int pos = -1;
		int key = 27;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
			for (int c = 0; c < chars.length; c++) {
				char ch = chars[c];
				switch (c % 7) {
				case 0: ch = (char)(ch ^ (key ^ 88)); break;
				case 1: ch = (char)(ch ^ (key ^ 113)); break;
				case 2: ch = (char)(ch ^ (key ^ 25)); break;
				case 3: ch = (char)(ch ^ (key ^ 19)); break;
				case 4: ch = (char)(ch ^ (key ^ 24)); break;
				case 5: ch = (char)(ch ^ (key ^ 29)); break;
				default: ch = (char)(ch ^ (key ^ 12)); break;
				}
				chars[c] = ch;
			}
			decoded[count++] = new String(chars).intern();
			// Each entry is preceded by a char giving its length, so pos lands on the next length
			// char; when it passes the end, the second part is switched in with its own first
			// length and key, and the loop stops when that part ends too.
			if ((pos += chunk) < length) {
				chunk = encoded.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			secondPart = true;
			encoded = "";
			length = encoded.length();
			chunk = '\u0017';
			pos = -1;
			key = 87;
		}
		strings = decoded;
		environment = null;
		loadException = null;
		linkError = null;
		loaded = false;
		initialized = false;
	}

    
    public static UnsatisfiedLinkError getLinkError() {
    	return linkError;
    }
    
    public static boolean isLoaded() {
    	return loaded;
    }
    
    public static boolean isInitialized() {
    	return initialized;
    }
    
    public static String getUserName() {
        return userName;
    }
    
    /**
     * Returns null instead of throwing when no environment has been created.
     */
    public static XtStudyInfoList getStudyInfoList() {
    	if (environment == null)
    		return null;
    	return environment.getStudyInfoList();
    }
    
    public static XtParadigmSurvey loadSurvey(String studyFolder, String surveyName, int mode) throws Exception {
    	try {
    		String[] flags = EchosInterfaceJNI.getFlags();
    		if (mode == 1) {
    			int counter = 0;
    			counter++;
    		}
	    	XtParadigmSurvey survey = null;
	    	// Folder and name are joined with nothing between them, so any separator must already
	    	// end studyFolder.
	    	String systemFile = studyFolder + "" + surveyName;
	    	// The guard check runs before the survey object is built; an invalid survey then
	    	// throws with the survey's own message appended.
	    	EchosSurveyGuard.check(studyFolder, surveyName);
	    	survey = new XtParadigmSurvey(systemFile, mode);
	    	boolean flag = survey.isValid();
	    	String message = survey.getMessage();
	    	if (!flag) {
	    		throw new Exception(strings[26] + studyFolder + " " + surveyName + strings[14] + message);
	    	}
			try {
				if (!flag)
					System.out.println(strings[26] + studyFolder + " " + surveyName);
				// Reads each line's description and type without keeping them; when getFlags is
				// non-null the survey is returned before any line is read.
				for (int lineNo = 0, lineCount = survey.getLineCount(); lineNo < lineCount; lineNo++) {
					if (flags != null)
						return survey;
					XtLineInfo lineInfo = survey.getLine(lineNo);
					lineInfo.getDescription();
					lineInfo.getType();
				}
			}
			catch (Exception _e) {
				throw _e;
			}
				return survey;
				}
			catch(Throwable _x){
				throw _x;
			}
    }
    
    /**
     * Returns null when no environment exists, otherwise the lines of a valid survey in order;
     * when getFlags is non-null the list comes back empty, because the return comes before the
     * first add.
     */
    public static List<XtLineInfo> loadLines(String studyFolder, String surveyName, int mode) throws Exception {
		try {
			String[] flags = EchosInterfaceJNI.getFlags();
			List<XtLineInfo> lines = null;
			XtParadigmSurvey survey = null;
			try {
				if (environment == null)
					return null;
			}
			catch (Exception _e) {
				throw _e;
			}
	    	String systemFile = studyFolder + "" + surveyName;
	    	EchosSurveyGuard.check(studyFolder, surveyName);
	    	survey = new XtParadigmSurvey(systemFile, mode);
	    	boolean flag = survey.isValid();
	    	String message = survey.getMessage();
	    	if (!flag) {
	    		throw new Exception(strings[26] + studyFolder + " " + surveyName + strings[14] + message);
	    	}
	    	lines = new ArrayList<>();
	    	for (int lineNo = 0, lineCount = survey.getLineCount(); lineNo < lineCount; lineNo++) {
				XtLineInfo lineInfo = survey.getLine(lineNo);
				lineInfo.getDescription();
				try {
					if (flags != null)
						return lines;
					lines.add(lineInfo);
				}
				catch (Exception _e) {
					throw _e;
				}
	    	}
	    	return lines;
	    	}
		catch(Throwable _x){
			throw _x;
		}

    }
    
    /**
     * Prints each line's description and type to standard output unless getFlags is non-null, then
     * returns the survey's file record list after printing its size.
     */
    public static XtParadigmFileRecList loadFileRecords(String studyFolder, String surveyName, int mode) throws Exception {
		try {
			String[] flags = EchosInterfaceJNI.getFlags();
			XtParadigmFileRecList fileRecords = null;
			XtParadigmSurvey survey = null;
			try {
				if (environment == null)
					return null;
			}
			catch (Exception _e) {
				throw _e;
			}
	    	String systemFile = studyFolder + "" + surveyName;
	    	EchosSurveyGuard.check(studyFolder, surveyName);
	    	survey = new XtParadigmSurvey(systemFile, mode);
	    	boolean flag = survey.isValid();
	    	String message = survey.getMessage();
	    	if (!flag) {
	    		throw new Exception(strings[7] + studyFolder + " " + surveyName + strings[6] + message);
	    	}
	    	for (int lineNo = 0, lineCount = survey.getLineCount(); lineNo < lineCount; lineNo++) {
	    		if (flags != null)
	    			break;
	    		XtLineInfo lineInfo = survey.getLine(lineNo);
	    		String desc = lineInfo.getDescription();
	    		long lineType = lineInfo.getType();
	    		System.out.println(desc);
	    		System.out.println(lineType);
	    	}
	    	fileRecords = survey.getFileRecList();
	    	int count = fileRecords.size();
	    	System.out.println(strings[18] + count);
	    	return fileRecords;
	    	}
		catch(Throwable _x){
			throw _x;
		}
    }
   /**
    * Overwrites the shared static userName, which loadNativeLibrary also sets.
    */
   EchosLibrary(String user) {
	   userName = user;
   }
   
   public static boolean hasEnvironment() {
	   if (environment == null)
		   return false;
	   else
		   return true;
   }
   
    /**
     * Returns false without a dialog when EchosAccess denies access. On a load failure it shows
     * one error dialog whose text is chosen by the loaded and initialized flags, the initialized
     * test winning when both fail, and whose title is the load exception's message.
     */
    public static boolean checkAndInitialize() {
		boolean success = com.BrasaLin.Windows.Echos.EchosAccess.isAllowed(strings[28]);
		if (!success)
			return false;
		success = loadNativeLibrary();
	    if (!success) {
	    	Exception e = getLoadException();
	    	boolean loaded = isLoaded();
	    	boolean initialized = isInitialized();
	    	String msg = strings[22];
	    	if (!loaded)
	    		msg = strings[11];
	    	if (!initialized)
	    		msg = strings[8];
	    	String title = "";
	        if (e != null)
	        	title = e.getMessage();
	    	JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
	    	return false;
	    }
	    else
	    	return success;
   }

    /**
     * A recorded failure is tested before an existing environment, so after any failure this
     * returns false even if environment is set. Problems reported by dialog here return false
     * without setting loadException, so those can be retried on a later call.
     */
    public static boolean loadNativeLibrary() {
	try {
	String[] flags = EchosInterfaceJNI.getFlags();
	try {
		if (loadException != null)
			return false;
	}
	catch (UnsatisfiedLinkError _ex5) {
		throw _ex5;
		}
	try {
		if (environment != null)
			return true;
	}
	catch (UnsatisfiedLinkError _ex5) {
		throw _ex5;
		}
		String user = null;
		try {
			user = SharedApplicationData.singleton().getEchosUser();
			try {
				if (user.equals("")) {
					EchosUserPrompt.promptEchosUser();
				}
			}
			catch (UnsatisfiedLinkError _ex5) {
				throw _ex5;
				}
			// Re-read because promptEchosUser stores the name in SharedApplicationData instead of
			// returning it; cancelling leaves it empty and ends the load.
			user = SharedApplicationData.singleton().getEchosUser();
			if (user.equals("")) {
				JOptionPane.showMessageDialog(null, strings[13], strings[20], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// The variable must be set and equal one of five accepted table values, otherwise a
			// dialog explains and false is returned.
			String arch = System.getenv(strings[29]);
			if (arch == null) {
				StringBuilder msg = new StringBuilder();
				msg.append(strings[9]);
				msg.append(strings[12]);
				msg.append(strings[1]);
				msg.append(strings[30]);
				JOptionPane.showMessageDialog(null, msg.toString(), strings[10], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			boolean b = false;
			try {
				if (arch
						.equals(strings[33]))
					b = true;
				else if (arch
						.equals(strings[21]))
					b = true;
				else if (arch
						.equals(strings[3]))
					b = true;
				else if (arch
						.equals(strings[19]))
					b = true;
				else if (arch
						.equals(strings[31]))
					b = true;
			}
			catch (UnsatisfiedLinkError _ex5) {
				throw _ex5;
				}
			if (!b) {
				StringBuilder msg = new StringBuilder();
				msg.append(strings[25] + arch + strings[23]);
				JOptionPane.showMessageDialog(null, msg.toString(), strings[10],
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// The default path is under the install directory, replaced by a fixed path for the
			// value in strings[5].
			String msg = strings[17] + arch + strings[2];
			String baseDir = com.BrasaLin.Application.ApplicationPaths.getInstallDirectory();
			String path = baseDir + strings[27] + msg;
			if (arch
					.equals(strings[5]))
				path = baseDir + strings[15];
			String startPath = strings[24] + msg;
			try {
				if (arch
						.equals(strings[5])) {
					startPath = strings[16] + msg;
					if (flags != null && arch.equals(strings[35]))
						startPath = strings[4] + msg;
				}
				else if (arch
						.equals(strings[35]))
					startPath = strings[4] + msg;
			}
			catch (UnsatisfiedLinkError _ex5) {
				throw _ex5;
			}
			// An existing startPath file takes priority over the computed path and is used as an
			// absolute path.
			File startPathFile = new File(startPath);
			if (startPathFile.exists())
				path = startPathFile.getAbsolutePath();
			try {
				File pathFile = new File(path);
				try {
					// A missing file throws here, and the outer catch stores that message in
					// loadException.
					if (!pathFile.exists())
						throw new Exception(strings[34] + path);
				}
				catch (UnsatisfiedLinkError _ex5) {
					throw _ex5;
					}
				System.load(path);
			} catch (UnsatisfiedLinkError _e) {
				linkError = _e;
				String mess = _e.getMessage();
				throw new Exception(strings[32] + mess);
			}
			// Set before the environment is created, so loaded stays true even when init fails
			// below.
			loaded = true;
			userName = user;
			environment = new XtParadigmEnvironment();
			XtStringList _userList = new XtStringList();
			String dbUser = "";
			String dbUserPassword = "";
			String dbServer = "";
			String dbInitString = "";
			// init receives four entries in this order: user, password, server, init string.
			_userList.add(dbUser);
			_userList.add(dbUserPassword);
			_userList.add(dbServer);
			_userList.add(dbInitString);
			Result result = environment.init(_userList);
			try {
				// A non-zero code means failure; its message is wrapped so loadException carries
				// it, while environment stays assigned.
				if (result.getCode() != 0) {
					String exMsg = result.getMessage();
					throw new Exception(strings[0] + exMsg);
				}
			}
			catch (UnsatisfiedLinkError _ex5) {
				throw _ex5;
				}
			// Session setup runs only after init succeeded, using the name just stored in
			// userName.
			EchosSessionSetup.init(userName);
			return true;
		}
		catch (Exception e) {
			loadException = e;
			return false;
		}
	}
	catch(Throwable _x){
		throw _x;
	}
}
    
   public static Exception getLoadException() {
	   return loadException;
   }
   
public static String findLineValue(int lineType, XtParadigmSurvey survey) throws Exception {
	try {
		String value = "";
		String[] flags = EchosInterfaceJNI.getFlags();
		int lineNo = 0;
		try {
			for (int count = survey.getLineCount(); lineNo < count; ++lineNo) {
				XtLineInfo lineInfo = survey.getLine(lineNo);
				long type = lineInfo.getType();
				if (type == lineType) {
					value = lineInfo.getValue();
					if (flags == null) {
						break;
					}
				}
				if (flags != null) {
					break;
				}
			} 
		}
		catch (Exception _e) {
			throw _e;
		}
		return value;
	}
	catch(Throwable _x){
		throw _x;
	}
}
}
