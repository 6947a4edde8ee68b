/*
 * Loads a native runtime library once, starts a shared XtParadigmEnvironment on it, and opens
 * survey files through that environment. ensureLoaded first asks EnvironmentCheck about a
 * variable, then calls loadNativeLibrary, which asks for a user name if none is stored, picks a
 * library path from an environment variable, loads it with System.load and starts the environment.
 * An exception thrown while loading is kept in loadError, so every later load attempt returns
 * false at once. All state is static and shared by every caller, and message texts come from the
 * strings table filled by the static initializer.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.ApplicationPaths;
import com.BrasaLin.Windows.Echos.EnvironmentCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLoader {	
	
	/**
	 * Assigned before startup runs, so it stays non-null even when startup fails;
	 * loadNativeLibrary checks loadError first, so it still returns false in that case.
	 */
	public static XtParadigmEnvironment environment = null;
	/**
	 * The first exception from loading; once set, loadNativeLibrary never tries again.
	 */
	static Exception loadError = null;
	/**
	 * Set only when System.load throws; the same error is also wrapped into loadError.
	 */
	static UnsatisfiedLinkError linkError = null;
	    
	/**
	 * Written by the constructor or by a successful load, whichever runs last.
	 */
	static String userName = null;
	
	static boolean loaded = false;
	static boolean initialized = false;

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
   
	public static XtStudyInfoList getStudyInfoList() {
		if (environment == null) return null;
		return environment.getStudyInfoList();
	}

	/**
	 * Does not check environment, unlike listLines and readFileRecords.
	 */
	public static XtParadigmSurvey openSurvey(String folder, String filename, int loadFlags) throws Exception {
		// has no effect
		if (loadFlags == 1) {
			int marker = 0;
			marker++;
		}
		SurveyLocation.set(folder, filename);
		// The path is plain concatenation, so folder needs a trailing separator: "data/" and
		// "a.svy" give "data/a.svy", but "data" gives "dataa.svy".
		XtParadigmSurvey survey = new XtParadigmSurvey(folder + "" + filename, loadFlags);
		
		boolean status = survey.isValid();			
		String errorMessage = survey.getErrorMessage();
		if (!status) {
			throw new Exception(strings[1] + folder + " " + filename + strings[35] + errorMessage);
		}
		if (!status) {
			System.out.println(strings[1] + folder + " " + filename);
		}
		// Reads each line's name and number and discards them; a survey with zero lines is
		// returned unchanged.
		int lineCount = survey.getLineCount();
		for (int i=0; i<lineCount; ++i) {
			XtLineInfo li = survey.getLineInfo(i);
			li.getLineName();
			li.getLineNumber();
		}
		
		return survey;
	}
	
	/**
	 * Returns null when no environment exists, an empty list for a survey with no lines, and
	 * otherwise the lines in index order.
	 */
	public static List<XtLineInfo> listLines(String folder, String filename, int loadFlags) throws Exception {
		if (environment == null) return null;
		SurveyLocation.set(folder, filename);
		XtParadigmSurvey survey = new XtParadigmSurvey(folder + "" + filename, loadFlags);
		
		boolean status = survey.isValid();			
		String errorMessage = survey.getErrorMessage();
		if (!status) {
			throw new Exception(strings[32] + folder + " " + filename + strings[27] + errorMessage);
		}
		List<XtLineInfo> lineInfos = new ArrayList<XtLineInfo>();
		int i,lineCount = survey.getLineCount();
		for (i=0; i<lineCount; ++i) {
			XtLineInfo li = survey.getLineInfo(i);
			li.getLineName();
			lineInfos.add(li);
		}
		
		return lineInfos;
	}
	
	/**
	 * Prints each line's name and number to standard output, then the count of file records,
	 * before returning the record list.
	 */
	public static XtParadigmFileRecList readFileRecords(String folder, String filename, int loadFlags) throws Exception {
		if (environment == null) return null;
		SurveyLocation.set(folder, filename);
		XtParadigmSurvey survey = new XtParadigmSurvey(folder + "" + filename, loadFlags);
		
		boolean status = survey.isValid();			
		String errorMessage = survey.getErrorMessage();
		if (!status) {
			throw new Exception(strings[1] + folder + " " + filename + strings[35] + errorMessage);
		}
		int i,lineCount = survey.getLineCount();
		for (i=0; i<lineCount; ++i) {
			XtLineInfo li = survey.getLineInfo(i);
			String lineText = li.getLineName();
			long lineValue = li.getLineNumber();
			System.out.println(lineText);
			System.out.println(lineValue);
		}
		XtParadigmFileRecList frl = survey.getFileRecList();
		int fileRecNum = frl.size();
		System.out.println(strings[23] + fileRecNum);
		
		return frl;
	}
	
    /**
     * Writes the static userName, so each new instance replaces the name seen by all callers.
     */
    EchosLoader(String userName) {
		super();
		EchosLoader.userName = userName;
	}

    public static boolean isEnvironmentAvailable() {
		return (environment == null) ? false : true;
	}

    /**
     * Returns false without a dialog when the variable check fails; only a failed library load
     * shows the error dialog here.
     */
    public static boolean ensureLoaded() {
    	boolean ok = EnvironmentCheck.checkVariable(strings[7]);
    	if (!ok) return false;
    	ok = loadNativeLibrary();
    	if (!ok) {
    		Exception e = getLoadError();
    		boolean isLoaded = isLoaded();
    		boolean isInitialized = isInitialized();
    		String title = strings[20];
    		// Later checks override earlier ones: with loaded and initialized both false the title
    		// is strings[3].
    		if (!isLoaded) {
    			title = strings[34];
    		}
    		if (!isInitialized) {
    			title = strings[3];
    		}
    		String msg = "";
    		// msg stays empty when loading failed without an exception, for example when the user
    		// name dialog was left empty.
    		if (e != null) msg = e.getMessage();

			JOptionPane.showMessageDialog(
					null,
					title, 
					msg,
					JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	return ok;
    }

    public static boolean loadNativeLibrary() {
    	// loadError is tested before environment so a failed startup stays failed.
    	if (loadError != null) return false;
    	if (environment != null) return true;
    	try {
            // Step 1: Call getEchosUser() from SharedApplicationData
    		String echosUserStr = SharedApplicationData.singleton().getEchosUser();
    		if (echosUserStr.equals("")) {
    			EchosUserDialog.promptEchosUser();
    		}

            // read the user name again, the dialog may have set it
    		echosUserStr = SharedApplicationData.singleton().getEchosUser();
    		// Read again after the prompt; still empty means the user gave no name, and loading
    		// stops with its own dialog.
    		if (echosUserStr.equals("")) {
    			JOptionPane.showMessageDialog(
    					null,
    					strings[0], 
    					strings[16],
    					JOptionPane.ERROR_MESSAGE);
    			return false;
    		}
    		
    		// the environment variable's value selects the runtime directory
    		String echosStr = System.getenv(strings[8]);
            if (echosStr == null) {
    			StringBuilder sb = new StringBuilder();
    			sb.append(strings[14]);
                sb.append(strings[29]);
                sb.append(strings[9]);
                sb.append(strings[11]);
    			JOptionPane.showMessageDialog(
    					null,
    					sb.toString(), 
    					strings[17],
    					JOptionPane.ERROR_MESSAGE);
    			return false;
    		}
    		// Only five values of the variable are accepted; anything else is reported with the
    		// value shown.
    		if (!(echosStr.equals(strings[30]) || echosStr.equals(strings[33]) || echosStr.equals(strings[22]) || echosStr.equals(strings[13]) || echosStr.equals(strings[12]))) {
    			StringBuilder sb = new StringBuilder();

    			sb.append(strings[21]+echosStr+strings[28]);
    			JOptionPane.showMessageDialog(
    					null,
    					sb.toString(), 
    					strings[17],
    					JOptionPane.ERROR_MESSAGE);
    			return false;
    		}
    		// build the candidate library paths
    		String versionSuffix = echosStr;
    		// The candidate path is prefix + variable value + suffix under the application base
    		// directory; one value instead uses a fixed path under that directory.
    		String pathPrefix = strings[19] + versionSuffix + strings[4];
    		String appDirectory = ApplicationPaths.getBaseDirectory();
    		String jrePath = appDirectory + strings[6] + pathPrefix;
        	if (versionSuffix.equals(strings[25])) {
    			jrePath = appDirectory + strings[18];
        	}
    		String syspathPrefix = strings[26] + pathPrefix;
    		boolean skipAlternatePath = false;
    		if (versionSuffix.equals(strings[25])) {
    			syspathPrefix = strings[31] + pathPrefix;
    			skipAlternatePath = environment != null;
    		}
    		if (!skipAlternatePath && versionSuffix.equals(strings[10])) {
    			syspathPrefix = strings[2] + pathPrefix;
    		}
    		File sysTest = new File(syspathPrefix);
    		// A system-wide library, if present, wins over the application copy; the absolute path
    		// is used because System.load requires one.
    		if (sysTest.exists()) jrePath = sysTest.getAbsolutePath();

    		// load the native runtime library
        	try {
        		File fs = new File(jrePath);
        		// Checking existence first gives a message naming the missing path instead of a
        		// link error.
        		if (!fs.exists()) {
        			throw new Exception(strings[24]+jrePath);
        		}
        		System.load(jrePath);
        	} catch (UnsatisfiedLinkError e) {
        		linkError = e;
                String msg = e.getMessage();
                // Rethrown as Exception so the outer catch records it in loadError.
                throw new Exception(strings[5]+msg);
        	}
        	loaded = true;
        	userName = echosUserStr;
        	
        	// create the environment and start it with four empty arguments
        	environment = new XtParadigmEnvironment();
        	XtStringList args = new XtStringList();
        	args.add("");
            args.add("");
            args.add("");
            args.add("");
            Result result = environment.startup(args);
            // A non-zero code from startup counts as failure and ends up in loadError.
            if (result.getCode() != 0) {
                throw new Exception(strings[15] + result.getMessage());
            }            	
            
            EchosSession.setUserName(userName);
    	}
    	catch (Exception e) {
    		loadError = e;
    		return false;
    	}
		return true;
    }

	public static Exception getLoadError() {
		return loadError;
	}
	
	/**
	 * Linear scan returning the text of the first line whose number matches, or "" when none does;
	 * the int is widened to long for the comparison.
	 */
	public static String findLineText(int lineNumber, XtParadigmSurvey survey) throws Exception {
		String lineText="";
		try {
			int lineCount = survey.getLineCount();
			for (int i=0; i<lineCount; ++i) {
				XtLineInfo li = survey.getLineInfo(i);
				long lineNum = li.getLineNumber();
				if (lineNum == lineNumber) {
					lineText = li.getLineText();
					break;
				}
			}				
		} catch (Exception e) {
			throw e;
		}
		return lineText;
	}

	// decodes the message texts in two passes
	static {
		String[] decoded = new String[36];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0015';
		int position = -1;
		// Each chunk's length is the char just before it; the first pass uses stage -1 and seed
		// 76, then switches to a second encoded text with stage 0 and seed 58, and only when that
		// runs out is decoded published as strings.
		outer: while (true) {
			int seed = 76;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u001b';
								position = -1;
								break;
						}
						seed = 58;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int key;
					switch (index % 7) {
						case 0:
							key = 75;
							break;
						case 1:
							key = 41;
							break;
						case 2:
							key = 21;
							break;
						case 3:
							key = 109;
							break;
						case 4:
							key = 88;
							break;
						case 5:
							key = 64;
							break;
						default:
							key = 48;
							break;
					}
					// Each char is XORed with seed ^ key, where key cycles through seven values by
					// index mod 7.
					chars[index] = (char) (chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}
	/**
	 * Filled only by the static initializer; the indices used across the class are positions in
	 * decoding order.
	 */
	private static final String[] strings;	
}
