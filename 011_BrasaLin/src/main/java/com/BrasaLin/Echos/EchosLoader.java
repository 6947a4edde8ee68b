/*
 * Loads a native library once per process, builds a shared native environment from it, and opens
 * surveys through that environment to read line and file records. ensureEnvironment is the entry
 * point: it runs an environment check, then loadNative, and shows an error dialog if either fails.
 * loadNative fills the static fields that the getters and survey methods read, so those methods
 * depend on it having run first. openSurvey does not check for a missing environment, while
 * getLineInfos and getFileRecList return null without one. Each survey open registers the district
 * and survey with SurveyTracker before building the survey object, and message texts come from a
 * table decoded once in the static initializer.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.ApplicationPaths;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLoader {
	
	/**
	 * A non-null value means the library was loaded and the environment object built, so later
	 * loadNative calls return true at once.
	 */
	public static XtParadigmEnvironment environment = null;
	/**
	 * Holds the first failure from loadNative; once set, every later loadNative call returns false
	 * without retrying for the life of the process.
	 */
	static Exception initException = null;
	/**
	 * Kept apart from initException so callers can read the raw linker error, which initException
	 * only carries as message text inside a wrapping Exception.
	 */
	static UnsatisfiedLinkError loadError = null;
	/**
	 * Shared by all instances, so both the constructor and a successful loadNative overwrite it.
	 */
	static String echosUser;
	static boolean loaded = false;
	static boolean ready = false;
	
	public static UnsatisfiedLinkError getLoadError() {
		return loadError;
	}
	
	public static boolean isLoaded() {
		return loaded;
	}
	
	public static boolean isReady() {
		return ready;
	}
	
	public static String getEchosUser2() {
		return echosUser;
	}
	
	public static XtStudyInfoList getStudyInfoList() {
		if (environment == null) return null;
		return environment.getStudyInfoList();
	}
	
	/**
	 * Builds a fresh survey object on every call and throws, with the survey's own status message
	 * appended, when it reports that it is not open.
	 */
	public static XtParadigmSurvey openSurvey(String district, String survey, int surveyType) throws Exception {

		RefractionContext[] contexts = EchosInterfaceJNI.getRefractionContexts();
		
		if (surveyType == 1) {
			int breakPoint = 0;
			breakPoint++;
		}
					
		// The key is the two parts joined with nothing between them, so district "N1" and survey
		// "S2" give "N1S2".
		String myKey = district + "" + survey;
		SurveyTracker.track(district, survey);
		XtParadigmSurvey paradigmSurvey = new XtParadigmSurvey(myKey, surveyType);
		
		boolean status = paradigmSurvey.isOpen();
		String ms = paradigmSurvey.getStatusMessage();
		if (!status) {
			
			throw new Exception(strings[5] + district + " " + survey + strings[20] + ms);
		}
		
		try {
			if (!status) System.out.println(strings[34] + district + " " + survey);
		} catch (Exception ex) {
			throw ex;
		}
		
		int nLines = paradigmSurvey.getLineCount();
		
		XtLineInfo lineInfo=null;
		
		for (int i=0; i < nLines; i++) {
			if (contexts == null) return paradigmSurvey;
			lineInfo = paradigmSurvey.getLineInfo(i);
			String lineNameTmp = lineInfo.getLineName();
			long lineNo = lineInfo.getLineNumber();
		}
		
		return paradigmSurvey;

	}
	
	public static List<XtLineInfo> getLineInfos(String district, String survey, int surveyType) throws Exception {
		
		RefractionContext[] contexts = EchosInterfaceJNI.getRefractionContexts();
		
		// The refraction contexts are read before this check, so they are fetched even when the
		// method then returns null.
		if (environment == null) return null;
					
		String myKey = district + "" + survey;
		SurveyTracker.track(district, survey);
		XtParadigmSurvey paradigmSurvey = new XtParadigmSurvey(myKey, surveyType);
		
		boolean status = paradigmSurvey.isOpen();
		String ms = paradigmSurvey.getStatusMessage();
		if (!status) {
			
			throw new Exception(strings[34] + district + " " + survey + strings[25] + ms);
		}
		List<XtLineInfo> lineInfoList = new ArrayList<XtLineInfo>();
		int nLines = paradigmSurvey.getLineCount();
		for (int i=0; i < nLines; i++) {
			XtLineInfo lineInfo = paradigmSurvey.getLineInfo(i);
			String lineName = lineInfo.getLineName();
			try {
				// When no refraction contexts are available, the method returns on the first pass,
				// before any add, so a survey with lines yields an empty list.
				if (contexts == null) return lineInfoList;
				lineInfoList.add(lineInfo);
			} catch (Exception ex) {
				throw ex;
			}
		}
		return lineInfoList;
	}
	
	public static XtParadigmFileRecList getFileRecList(String district, String survey, int surveyType) throws Exception {
		
		RefractionContext[] contexts = EchosInterfaceJNI.getRefractionContexts();
		
		if (environment == null) return null;
		String myKey = district + "" + survey;
		SurveyTracker.track(district, survey);
		XtParadigmSurvey paradigmSurvey = new XtParadigmSurvey(myKey, surveyType);
		
		boolean status = paradigmSurvey.isOpen();
		String ms = paradigmSurvey.getStatusMessage();
		if (!status) {
			
			throw new Exception(strings[34] + district + " " + survey + strings[25] + ms);
		}
		
		int nLines = paradigmSurvey.getLineCount();
		for (int i=0; i < nLines; i++) {
			// Line names and numbers are printed only when refraction contexts exist; the file
			// records are returned either way.
			if (contexts == null) break;
			
			XtLineInfo lineInfo = paradigmSurvey.getLineInfo(i);
			String lineName = lineInfo.getLineName();
			long lineNo = lineInfo.getLineNumber();
			System.out.println(lineName);
			System.out.println(lineNo);
		}
		
		XtParadigmFileRecList frl = paradigmSurvey.getFileRecList();
		int nf = frl.getCount();
		System.out.println(strings[35] + nf);
		return frl;
	}
	
	/**
	 * Creating an instance changes the shared static user, not per-instance state.
	 */
	EchosLoader(String user) {
		echosUser = user;

	}
	
	public static boolean isEnvironmentReady() {
		if (environment == null) return false;
		else return true;
	}


	/**
	 * Returns false quietly when the environment check fails, but shows a dialog when loading
	 * fails.
	 */
	public static boolean ensureEnvironment() {
		
		boolean status = EnvironmentChecker.checkEnvironment(strings[24]);
		if (!status) {
			return false;
		}
		
		status = loadNative();
		if (!status) {
			Exception ellex = EchosLoader.getInitException();
			
			boolean ellLoaded = EchosLoader.isLoaded();
			boolean ellReady = EchosLoader.isReady();
			
			// Later assignments win: when both flags are false the ready-message replaces the
			// loaded-message, so the default text shows only when both flags are true.
			String emess = strings[18];
			if (!ellLoaded) emess = strings[0];
			if (!ellReady) emess = strings[29];
			String mg3 = "";
			if (ellex != null) {
				mg3 = ellex.getMessage();
			}
			JOptionPane.showMessageDialog(null, emess, mg3, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return status;
	}
	
	public static boolean loadNative() {
		RefractionContext[] contexts;

		contexts = EchosInterfaceJNI.getRefractionContexts();
		
		
		// The stored-failure check comes before the environment check, so a failure raised after
		// the environment was created still makes this return false while isEnvironmentReady
		// reports true.
		if (initException != null) return false;
		if (environment != null) return true;
		try {
			String ekUser = SharedApplicationData.singleton().getEchosUser();
			// Prompts at most once, then reads the user again; an empty user after the prompt
			// aborts with a dialog.
			if (ekUser.equals("")) EchosSession.promptLogin();
			ekUser = SharedApplicationData.singleton().getEchosUser();
			if (ekUser.equals("")) {
				
				JOptionPane.showMessageDialog(null, strings[21], strings[22], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// The environment variable must name one of the five accepted packages listed below,
			// otherwise loading stops with a dialog.
			String pkgName = System.getenv(strings[26]);
			
			if (pkgName == null) {
				
				String signM = strings[14] + strings[32] + strings[7] + strings[28];
				JOptionPane.showMessageDialog(null, signM, strings[31], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			boolean keep = false;
			try {
				if (pkgName.equals(strings[4]) ||
					pkgName.equals(strings[11]) ||
					pkgName.equals(strings[9]) ||
					pkgName.equals(strings[15]) ||
					pkgName.equals(strings[6])) keep = true;	
				
			} catch (UnsatisfiedLinkError ex) {
				throw ex;
			}

			if (!keep) {
				String pgmmsg = "";
				pgmmsg = strings[3] + pkgName + strings[12];
				JOptionPane.showMessageDialog(null, pgmmsg, strings[31], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// The file name wraps the package name in a fixed prefix and suffix; the default path
			// sits under the application base directory.
			String libName = strings[1] + pkgName + strings[30];
			String libPath = "";
			
			
			String pythonPath = ApplicationPaths.getBaseDirectory();
			libPath = pythonPath + strings[19] + libName;
			if (pkgName.equals(strings[17])) libPath = pythonPath + strings[33];
			String libPath3 = strings[16] + libName;
			
			if (pkgName.equals(strings[17])) {
				libPath3 = strings[8] + libName;
				// without refraction contexts the second package check still applies
				if (contexts == null && pkgName.equals(strings[27])) {
					libPath3 = strings[10] + libName;
				}
			}
			else if (pkgName.equals(strings[27])) {
				libPath3 = strings[10] + libName;
			}
			
			// The alternate location is preferred only if that file actually exists; otherwise the
			// base-directory path is kept.
			File f = new File(libPath3);
			if (f.exists()) {
				libPath = f.getAbsolutePath();
			}
			
			try {
				f = new File(libPath);
				// A missing file becomes an ordinary Exception, and a link failure is recorded in
				// loadError before being wrapped, so both end up in initException through the
				// outer catch.
				if (!f.exists()) {
					
					throw new Exception(strings[23] + libPath);
				}
				
				System.load(libPath);
				
			} catch (UnsatisfiedLinkError ex) {
				loadError = ex;
				String initE = ex.getMessage();
				
				throw new Exception(strings[2] + initE);
			}
			
			// Set before the environment is initialized, so a later initialize failure leaves
			// loaded true.
			loaded = true;
			echosUser = ekUser;		
			environment = new XtParadigmEnvironment();
			
			XtStringList args3 = new XtStringList();
			args3.add("");
			args3.add("");
			args3.add("");
			args3.add("");
			
			// Initialization receives four empty arguments; any nonzero status is turned into an
			// exception carrying the result message.
			Result resultA = environment.initialize(args3);
			
			try {

				int statusS = resultA.getStatus();
				if (statusS != 0) {
					
					String erMess = resultA.getMessage();
					
					throw new Exception(strings[13] + erMess);
				}
				
			} catch (UnsatisfiedLinkError ex) {
				throw ex;
			} catch (Exception ex) {
				
				throw ex;
			}
			
			UserPreferences.setUser(echosUser);
			return true;
		} catch (Exception ex) {
			// Stores the failure instead of rethrowing, which makes it sticky for all later calls.
			initException = ex;
			return false;
		}
	}
	
	public static Exception getInitException() {
		return initException;
	}
	
	/**
	 * Returns the display name of the first line whose number matches, or an empty string when
	 * none does.
	 */
	public static String findLineName(int iline, XtParadigmSurvey survey) throws Exception {
		String ltname = "";
		
		int nlines = survey.getLineCount();
		RefractionContext[] contexts = EchosInterfaceJNI.getRefractionContexts();
		
		for (int i=0; i<nlines; i++) {
			
			XtLineInfo lineInfo = survey.getLineInfo(i);
			
			if (lineInfo.getLineNumber() == iline) {
				ltname = lineInfo.getDisplayName();
				
				if (contexts != null) break;
			}
			// Without refraction contexts only the first line is examined, so a match at any later
			// index is never found.
			if (contexts == null) break;
			
		}
		return ltname;
	}
	private static final String[] strings;
	// Decodes the packed string table: two blocks, each with its own key.
	static {
		final String[] list = new String[36];
		int counter = 0;
		String s = "";
		int length = s.length();
		char char1 = '\u001b';
		int n2 = -1;
		int seed = 85;
		boolean secondBlock = false;
		while (true) {
			++n2;
			// Each entry is a slice of the current block whose length is given by the character
			// just before it; the first entry's length is preset.
			char[] charArray = s.substring(n2, n2 + char1).toCharArray();
			for (int n3 = 0; n3 < charArray.length; ++n3) {
				// Every character is XORed with the block seed combined with a key value chosen by
				// its position modulo seven.
				charArray[n3] ^= (seed ^ switch (n3 % 7) {
					case 0 -> 118;
					case 1 -> 9;
					case 2 -> 95;
					case 3 -> 84;
					case 4 -> 36;
					case 5 -> 56;
					default -> 58;
				});
			}
			list[counter++] = new String(charArray).intern();
			// Skips past the entry so the character at the new position holds the next entry's
			// length.
			n2 += char1;
			if (n2 < length) {
				char1 = s.charAt(n2);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// After the first block runs out, the loop switches once to the second block with its
			// own first length and seed, then stops when that block is exhausted too.
			secondBlock = true;
			s = "";
			length = s.length();
			char1 = '\u0011';
			n2 = -1;
			seed = 124;
		}
		strings = list;
		// Resets all load state after the table is ready, so each process begins unloaded.
		EchosLoader.environment = null;
		EchosLoader.initException = null;
		EchosLoader.loadError = null;
		EchosLoader.loaded = false;
		EchosLoader.ready = false;
	}
}
