/*
 * Loads a native survey library once per process, builds a shared paradigm environment and runs
 * survey queries against it. checkSetup runs a registry check and then loadLibrary. loadLibrary
 * resolves a user and validates an architecture environment variable. It then picks a library
 * path, calls System.load, initializes the environment and starts a user session. The outcome
 * lives in static fields that the other methods read, so getStudyInfoList, getLines and
 * getFileRecords return null until loading succeeds. All dialog and exception text comes from the
 * messages table filled by the static initializer.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.InstallPaths;
import com.BrasaLin.Windows.Echos.RegistryCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosSurveyGateway
{
	// Decodes the message table from its two encoded blocks
	static
	{
		// Each entry is a run of characters whose length is the character just before it. The
		// first chunk instead uses the starting length of 5. Each character is XORed with the
		// block key combined with a mask chosen by position modulo 7. Entries are interned and
		// stored in order, so a messages index is the entry's place across both blocks.
		String[] parts = new String[36];
		int index = 0;
		String text = "";
		int len = text.length();
		char chunkLength = 5;
		int pos = -1;
		block8:
		while (true)
		{
			int key = 79;
			pos++;
			// pos starts at -1 so this increment lands on 0; on later passes the same increment
			// skips the length character.
			String chunk = text.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					int mask = switch (i % 7) {
					case 0 -> 39;
					case 1 -> 27;
					case 2 -> 50;
					case 3 -> 97;
					case 4 -> 95;
					case 5 -> 90;
					default -> 94;
					};
					// XOR undoes itself. For example, position 8 gives 8 % 7 = 1, mask 27, so
					// under key 79 the character is XORed with 79 ^ 27 = 84.
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				// stage is -1 while reading the first block. When the first block runs out, the
				// second block is loaded with key 8 and stage becomes 0. The end of the second
				// block assigns the static fields and leaves the initializer.
				if (stage == 0)
				{
					parts[index++] = decoded;
					if ((pos += chunkLength) >= len)
					{
						messages = parts;
						environment = null;
						lastException = null;
						linkError = null;
						loaded = false;
						checked = false;
						break block8;
					}
					chunkLength = text.charAt(pos);
				} else
				{
					parts[index++] = decoded;
					if ((pos += chunkLength) < len)
					{
						chunkLength = text.charAt(pos);
						continue block8;
					}
					text = "";
					len = text.length();
					chunkLength = '>';
					pos = -1;
				}
				key = 8;
				pos++;
				chunk = text.substring(pos, pos + chunkLength);
				stage = 0;
			}
		}
	}

	/**
	 * Stays null until loadLibrary creates it. The null checks in the query methods depend on
	 * that.
	 */
	public static XtParadigmEnvironment environment;
	/**
	 * Once set, loadLibrary returns false at once and never retries.
	 */
	static Exception lastException;
	/**
	 * Set only when System.load throws UnsatisfiedLinkError; the same failure is also recorded in
	 * lastException.
	 */
	static UnsatisfiedLinkError linkError;
	static String user;
	/**
	 * loaded becomes true as soon as System.load returns, before the environment is initialized.
	 * So it can be true even when loading later failed.
	 */
	static boolean loaded, checked;
	private static final String[] messages;

	public static UnsatisfiedLinkError getLinkError()
	{
		return linkError;
	}

	public static boolean isLoaded()
	{
		return loaded;
	}

	public static boolean isChecked()
	{
		return checked;
	}

	public static String getUser()
	{
		return user;
	}

	public static XtStudyInfoList getStudyInfoList()
	{
		if (environment == null) { return null; }
		return environment.getStudyInfoList();
	}

	/**
	 * Does not check environment itself. It stores study and version in SurveyArguments before
	 * constructing the survey. An invalid survey throws with the study, the version and the
	 * survey's own error text.
	 */
	public static XtParadigmSurvey openSurvey(String study, String version, int level) throws Exception
	{
		boolean showDebug = EchosInterfaceJNI.isDebugEnabled();
		var surveyName = study + "" + version;
		SurveyArguments.set(study, version);
		var survey = new XtParadigmSurvey(surveyName, level);
		var status = survey.isValid();
		var details = survey.getErrorMessage();
		if (!status) { throw new Exception(messages[11]
				+ study + " "
				+ version + messages[6] + details); }
		if (!status)
		{
			System.out.println(messages[13]
					+ study + " " + version);
		}
		var lineCount = survey.getLineCount();
		for (var i = 0; i < lineCount; i++)
		{
			if (!showDebug)
			{
				break;
			}
			var iLine = survey.getLine(i);
			iLine.getName();
			iLine.getLineNumber();
		}
		return survey;
	}

	/**
	 * Returns null without an environment. An invalid survey throws, as in openSurvey.
	 */
	public static List<XtLineInfo> getLines(String study, String version, int level) throws Exception
	{
		boolean showDebug = EchosInterfaceJNI.isDebugEnabled();
		if (environment == null) { return null; }
		String surveyName = study + "" + version;
		SurveyArguments.set(study, version);
		XtParadigmSurvey survey = new XtParadigmSurvey(surveyName, level);

		boolean status = survey.isValid();
		String details = survey.getErrorMessage();
		if (!status) { throw new Exception(messages[13]
				+ study + " " + version
				+ messages[22] + details); }

		ArrayList<XtLineInfo> al = new ArrayList<XtLineInfo>();

		int lineCount = survey.getLineCount();
		for (int i = 0; i < lineCount; i++)
		{
			XtLineInfo iLine = survey.getLine(i);
			iLine.getName();
			if (!showDebug)
			{
				break;
			}
			al.add(iLine);
		}
		return al;
	}

	/**
	 * Prints the record count and returns the survey's own record list.
	 */
	public static XtParadigmFileRecList getFileRecords(String study, String version, int level) throws Exception
	{
		boolean showDebug = EchosInterfaceJNI.isDebugEnabled();
		if (environment == null) { return null; }
		String surveyName = study + "" + version;
		SurveyArguments.set(study, version);
		XtParadigmSurvey survey = new XtParadigmSurvey(surveyName, level);

		boolean status = survey.isValid();
		String details = survey.getErrorMessage();
		if (!status) { throw new Exception(messages[13]
				+ study + " " + version
				+ messages[22] + details); }

		int lineCount = survey.getLineCount();
		for (int i = 0; i < lineCount; i++)
		{
			if (!showDebug)
			{
				break;
			}
			XtLineInfo iLine = survey.getLine(i);
			String iName = iLine.getName();
			long iValue = iLine.getLineNumber();
			System.out.println(iName);
			System.out.println(iValue);
		}
		XtParadigmFileRecList list = survey.getFileRecList();
		int count = list.size();
		System.out.println(messages[35] + count);
		return list;
	}

	/**
	 * Writes the static user, so every instance shares it, and loadLibrary overwrites it.
	 */
	EchosSurveyGateway(String user)
	{
		EchosSurveyGateway.user = user;
	}

	public static boolean isEnvironmentReady()
	{
		if (environment == null) { return false; }
		return true;
	}

	/**
	 * A failed registry check returns false silently. A failed load shows a dialog. The later ifs
	 * override the earlier ones, so the not-checked text wins over the not-loaded text, which wins
	 * over the default.
	 */
	public static boolean checkSetup()
	{
		boolean registryCheck = RegistryCheck.check(messages[0]);
		if (!registryCheck) { return false; }
		boolean libraryCheck = EchosSurveyGateway.loadLibrary();
		if (!libraryCheck)
		{
			var error = EchosSurveyGateway.getLastException();
			var wasLoaded = EchosSurveyGateway.isLoaded();
			var wasChecked = EchosSurveyGateway.isChecked();
			var error_summary = messages[29];
			if (!wasLoaded)
			{
				error_summary = messages[28];
			}
			if (!wasChecked)
			{
				error_summary = messages[10];
			}
			var error_detail = "";
			if (error != null)
			{
				error_detail = error.getMessage();
			}
			// The third argument of showMessageDialog is the title, so the exception text becomes
			// the title; it is empty when no exception was recorded.
			JOptionPane.showMessageDialog(null,
					error_summary,
					error_detail,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return libraryCheck;
	}

	public static boolean loadLibrary()
	{
		boolean showDebug = EchosInterfaceJNI.isDebugEnabled();
		// This runs before the environment check. A failed initialize leaves environment non-null,
		// yet later calls must still return false.
		if (lastException != null)
		{
			return false;
		}
		if (environment != null)
		{
			return true;
		}
		String userName;
		try
		{
			userName = SharedApplicationData.singleton().getEchosUser();
			// UserSetup.run gets one chance to supply a user; the name is then read again.
			if (userName.equals(""))
			{
				UserSetup.run();
			}
			userName = SharedApplicationData.singleton().getEchosUser();
			if (userName.equals(""))
			{
				// Returns without recording lastException, so a later call can try again. The
				// architecture failures below do the same.
				var message = messages[19];
				JOptionPane.showMessageDialog(null, message,
						messages[32],
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String errorMessage;
			// The variable's name comes from the messages table. Only five values pass the check
			// that follows.
			String arch = System.getenv(messages[31]);
			if (null == arch)
			{
				StringBuilder errorMessageBuilder = new StringBuilder();
				errorMessageBuilder.append(messages[1]);
				errorMessageBuilder.append(messages[27]);
				errorMessageBuilder.append(messages[20]);
				errorMessageBuilder.append(messages[14]);
				errorMessage = errorMessageBuilder.toString();
				JOptionPane.showMessageDialog(null, errorMessage,
						messages[9],
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else if (!(arch.equals(messages[15])
					|| arch.equals(messages[3])
					|| arch.equals(messages[33])
					|| arch.equals(messages[25])
					|| arch.equals(messages[21])))
			{
				StringBuilder errorMessageBuilder = new StringBuilder();
				StringBuilder wrongDataBuilder = new StringBuilder();
				wrongDataBuilder.append(messages[16]);
				wrongDataBuilder.append(arch);
				wrongDataBuilder.append(messages[8]);
				String wrongData = wrongDataBuilder.toString();
				errorMessageBuilder.append(wrongData);
				errorMessage = errorMessageBuilder.toString();
				JOptionPane.showMessageDialog(null, errorMessage,
						messages[9],
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// The normal path is root + messages[26] + messages[18] + arch + messages[4]. The
			// architecture matching messages[5] uses a fixed path under the root instead.
			StringBuilder subDirectoryNameBuilder = new StringBuilder();
			subDirectoryNameBuilder.append(messages[18]);
			subDirectoryNameBuilder.append(arch);
			subDirectoryNameBuilder.append(messages[4]);
			String subDirectoryName = subDirectoryNameBuilder.toString();
			String rootInstallFolder = InstallPaths.getRootFolder();
			String libraryFileName = rootInstallFolder + messages[26] + subDirectoryName;
			if (arch.equals(messages[5]))
				libraryFileName = rootInstallFolder + messages[2];
			// If a file exists at this local path, it replaces the install path.
			StringBuilder libraryOverrideBuilder = new StringBuilder();
			libraryOverrideBuilder.append(messages[34]);
			libraryOverrideBuilder.append(subDirectoryName);
			String localNativePathValue = libraryOverrideBuilder.toString();
			if (arch.equals(messages[5]))
			{
				localNativePathValue = messages[7] + subDirectoryName;
			}
			if ((!arch.equals(messages[5]) || !showDebug) && arch.equals(messages[12]))
			{
				localNativePathValue = messages[24] + subDirectoryName;
			}
			var tissue = new File(localNativePathValue);
			if (tissue.exists())
			{
				libraryFileName = tissue.getAbsolutePath();
			}
			try
			{
				// Checking existence first gives an exception that names the missing path.
				File libraryFileCheck = new File(libraryFileName);
				if (!libraryFileCheck.exists())
				{
					throw new Exception(messages[17] + libraryFileName);
				}
				System.load(libraryFileName);
			} catch (UnsatisfiedLinkError e)
			{
				// The link error is kept separately, then wrapped so that the outer catch records
				// it as lastException.
				linkError = e;
				throw new Exception(messages[23] + e.getMessage());
			}
			EchosSurveyGateway.loaded = true;
			user = userName;
			// Assigned before initialize, so environment is already non-null if initialization
			// fails.
			environment = new XtParadigmEnvironment();
			// initialize receives four empty strings. A nonzero status code counts as failure.
			XtStringList varArgs = new XtStringList();
			varArgs.add("");
			varArgs.add("");
			varArgs.add("");
			varArgs.add("");
			var status = (environment.initialize(varArgs));
			if (status.getCode() != 0)
			{
				throw new Exception(messages[30]
						+ status.getMessage());
			}
			// The session starts only after the library has loaded and the environment has
			// initialized.
			UserSession.start(user);
		} catch (Exception e)
		{
			// Every failure inside the try ends here and blocks all later loads.
			lastException = e;
			return false;
		}
		return true;
	}

	public static Exception getLastException()
	{
		return lastException;
	}

	/**
	 * Scans lines in order and returns the value of the first line whose number matches. Returns
	 * "" when none matches.
	 */
	public static String findLineValue(int lineToFind, XtParadigmSurvey survey) throws Exception
	{
		boolean showDebug = EchosInterfaceJNI.isDebugEnabled();
		String value = "";
		int lineCount = survey.getLineCount();
		for (int i = 0; i < lineCount; i++)
		{
			var iLine = survey.getLine(i);
			if (iLine.getLineNumber() == lineToFind)
			{
				value = iLine.getValue();
				break;
			}
			if (!showDebug)
			{
				break;
			}
		}
		return value;
	}
}
