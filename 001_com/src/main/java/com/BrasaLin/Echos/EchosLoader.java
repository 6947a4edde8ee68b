/*
 * Loads a native library and sets up one shared XtParadigmEnvironment, then opens surveys through
 * it. ensureInitialized first checks an environment variable and then calls loadNativeLibrary.
 * That method asks for a user, reads a version from an environment variable and accepts only
 * listed values. It builds the library path from the application base directory, loads the library
 * with System.load, and initializes the environment. All state lives in static fields, so the
 * survey methods depend on a successful load: listLines and listFileRecords return null until
 * environment is set.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.RefractionModel2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLoader
{
  /**
   * Set only by loadNativeLibrary, and assigned before initialize runs, so it stays non-null even
   * when initialization then fails.
   */
  public static XtParadigmEnvironment environment;

  /**
   * Once set, it is never cleared: every later loadNativeLibrary call returns false without
   * retrying.
   */
  static Exception initError = null;
  static UnsatisfiedLinkError linkError = null;

  static boolean libraryLoaded = false;
  static boolean ready = false;
  /**
   * Written by the constructor and again after a successful library load.
   */
  static String user;

  private static final String[] STRINGS;

  public static UnsatisfiedLinkError getLinkError()
  {
    return linkError;
  }

  public static boolean isLibraryLoaded()
  {
    return libraryLoaded;
  }

  public static boolean isReady()
  {
    return ready;
  }

  public static String getUser()
  {
    return user;
  }

  /**
   * Returns null rather than throwing when no environment has been created yet.
   */
  public static XtStudyInfoList getStudyInfo()
  {
    if (environment == null) return null;
    return environment.getStudyInfoList();
  }

  EchosLoader(String userName) { user = userName;
  }

  public static boolean hasEnvironment()
  {
    return environment != null;
  }

  public static boolean ensureInitialized()
  {
    boolean envVarReady = com.BrasaLin.Windows.Echos.EnvironmentChecker.verifyEnvironmentVariable(STRINGS[15]);
    if (!envVarReady) {
      return false;
    }

    boolean ok = loadNativeLibrary();
    if (!ok)
    {
      Exception e = getInitError();
      boolean libraryLoaded = isLibraryLoaded();
      boolean initialized = isReady();
      // The checks run in order and the last one that applies sets the text, so when the library
      // is neither loaded nor ready the message is STRINGS[22].
      String msg = STRINGS[32];
      if (!libraryLoaded) {
        msg = STRINGS[19];
      }
      if (!initialized) {
        msg = STRINGS[22];
      }
      String detail = "";
      if (e != null) detail = e.getMessage();
      // Type 0 is JOptionPane.ERROR_MESSAGE, and the exception detail goes in the title slot, so a
      // null error gives an empty title.
      JOptionPane.showMessageDialog(null, msg, detail, 0);
      return false;
    }
    return true;
  }

  public static Exception getInitError()
  {
    return initError;
  }

  public static boolean loadNativeLibrary()
  {
    RefractionModel2[] models = EchosInterfaceJNI.getRefractionModels();
    try
    {
      // Checking initError before environment matters: a failed initialize leaves environment set,
      // and this check keeps that case reporting failure.
      if (initError != null) return false;
      if (environment != null) return true;
      String currentUser = SharedApplicationData.singleton().getEchosUser();
      // If the stored user is empty, the prompt runs once and the value is read again; it is still
      // empty afterwards, so loading stops here.
      if (currentUser.equals("")) {
        EchosUserPrompt.show();
      }
      currentUser = SharedApplicationData.singleton().getEchosUser();
      if (currentUser.equals(""))
      {
        JOptionPane.showMessageDialog(null, STRINGS[0], STRINGS[12], 0);
        return false;
      }
      String echosVersion = System.getenv(STRINGS[7]);
      if (echosVersion == null)
      {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[20]);
        sb.append(STRINGS[29]);
        sb.append(STRINGS[26]);
        sb.append(STRINGS[33]);
        JOptionPane.showMessageDialog(null, sb.toString(), STRINGS[10], 0);
        return false;
      }

      // Only these five version values go on to build a library path; any other value shows a
      // dialog and returns false without setting initError.
      boolean recognized = (echosVersion.equals(STRINGS[8])) || (echosVersion.equals(STRINGS[35])) || (echosVersion.equals(STRINGS[34])) || 
        (echosVersion.equals(STRINGS[5])) || (echosVersion.equals(STRINGS[11]));
      if (!recognized)
      {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[9] + echosVersion + STRINGS[30]);
        JOptionPane.showMessageDialog(null, sb.toString(), STRINGS[10], 0);
        return false;
      }
      String dllName = STRINGS[3] + echosVersion + STRINGS[17];
      String appDir = com.BrasaLin.Application.AppPaths.getBaseDirectory();
      String dllPath = appDir + STRINGS[21] + dllName;
      // For the STRINGS[18] version, a fixed file under the base directory replaces the
      // version-built name.
      if (echosVersion.equals(STRINGS[18])) {
        dllPath = appDir + STRINGS[6];
      }
      String installerDllCheckPath = STRINGS[24] + dllName;
      if (echosVersion.equals(STRINGS[18])) {
        installerDllCheckPath = STRINGS[13] + dllName;
      }
      // When the version equals STRINGS[16], the check path takes the STRINGS[4] prefix unless the
      // version also equals STRINGS[18] while models is non-null.
      if ((!echosVersion.equals(STRINGS[18]) || models == null) && echosVersion.equals(STRINGS[16]))
        installerDllCheckPath = STRINGS[4] + dllName;

      File installerDllCheck = new File(installerDllCheckPath);
      // A library found at the check location wins over the base-directory path, using its
      // absolute form.
      if (installerDllCheck.exists()) {
        dllPath = installerDllCheck.getAbsolutePath();
      }
      try {
        File dllFile = new File(dllPath);
        if (!dllFile.exists()) {
          // A missing file throws here and is recorded in initError by the outer catch, which
          // blocks retries.
          throw new Exception(STRINGS[2] + dllPath);
        }
        System.load(dllPath);
      }
      catch (UnsatisfiedLinkError ule)
      {
        // The link error is kept for getLinkError and rethrown as a plain Exception so the outer
        // catch records it as initError too.
        linkError = ule;
        String detail = ule.getMessage();
        throw new Exception(STRINGS[14] + detail);
      }
      libraryLoaded = true;
      user = currentUser;
      environment = new XtParadigmEnvironment();
      XtStringList subsets = new XtStringList();
      // Initialization is given four empty subset entries. Any non-zero result code counts as
      // failure and carries the result message.
      subsets.add("");
      subsets.add("");
      subsets.add("");
      subsets.add("");
      Result result = environment.initialize(subsets);
      if (result.getCode() != 0) {
        String errText = result.getMessage();
        throw new Exception(STRINGS[28] + errText);
      }
      // The user is persisted only after the native environment has initialized.
      LastUserStore.save(user);
      return true;
    }
    catch (Exception ex) {
      initError = ex;
    }
    return false;
  }

  public static XtParadigmSurvey openSurvey(String projectCode, String surveyCode, int skipStatus) throws Exception
  {
    RefractionModel2[] models = EchosInterfaceJNI.getRefractionModels();
    if (skipStatus == 1) {
      int counter = 0;
      counter++;
    }
    // The survey key passed to XtParadigmSurvey is the project code followed directly by the
    // survey code, with no separator.
    SurveyKeyCheck.check(projectCode, surveyCode);
    String proCode = projectCode + surveyCode;
    XtParadigmSurvey theSurvey = new XtParadigmSurvey(proCode, skipStatus);
    boolean result = theSurvey.isOpened();
    String resultText = theSurvey.getResultText();
    // A survey that fails to open throws with both codes and the survey's own result text. The
    // survey object is not returned.
    if (!result) {
      throw new Exception(STRINGS[31] + projectCode + " " + surveyCode + STRINGS[25] + resultText);
    }
    try
    {
      if (!result) { System.out.println(STRINGS[31] + projectCode + " " + surveyCode);
      }

    }
    catch (Exception ex)
    {
      throw unwrap(ex);
    }

    // The walk stops at once when no refraction models are available. Either way, the opened
    // survey is returned.
    int numLines = theSurvey.getLineCount();
    for (int ndx = 0; ndx < numLines; ndx++) {
      if (models == null) {
        break;
      }
      XtLineInfo line = theSurvey.getLine(ndx);
      String lineType = line.getLineType();
      long lineNum = line.getLineNumber();
    }
    return theSurvey;
  }

  public static String findLineText(int key, XtParadigmSurvey survey) throws Exception {
    RefractionModel2[] models = EchosInterfaceJNI.getRefractionModels();
    String code = "";
    int numLines = survey.getLineCount();
    try {
      // The search returns the text of the first line whose number equals key. With models null,
      // the loop breaks after the first line, so only that line is checked. No match gives an
      // empty string.
      for (int i = 0; i < numLines; i++) {
        XtLineInfo line = survey.getLine(i);
        long lineKey = line.getLineNumber();
        if (lineKey == key) {
          code = line.getText();
          if (models != null) return code;
        }
        if (models == null) break;
      }
    }
    catch (Exception ex)
    {
      throw unwrap(ex);
    }
    return code;
  }

  public static List<XtLineInfo> listLines(String projectCode, String surveyCode, int skipStatus) throws Exception {
    RefractionModel2[] models = EchosInterfaceJNI.getRefractionModels();
    try {
      // Returns null, not an empty list, when the library has not been loaded.
      if (environment == null) return null;
    }
    catch (Exception ex) {
      throw unwrap(ex);
    }
    SurveyKeyCheck.check(projectCode, surveyCode);
    String proCode = projectCode + surveyCode;
    XtParadigmSurvey theSurvey = new XtParadigmSurvey(proCode, skipStatus);
    boolean result = theSurvey.isOpened();
    String resultText = theSurvey.getResultText();
    if (!result) {
      throw new Exception(STRINGS[31] + projectCode + " " + surveyCode + STRINGS[25] + resultText);
    }
    List<XtLineInfo> lines = new ArrayList<>();
    int numLines = theSurvey.getLineCount();
    for (int ndx = 0; ndx < numLines; ndx++) {
      XtLineInfo line = theSurvey.getLine(ndx);
      String lineType = line.getLineType();
      try {
        // With models null the loop breaks before adding anything, so the result is an empty list.
        if (models == null) break;
        lines.add(line);
      }
      catch (Exception ex) {
        throw unwrap(ex);
      }
    }
    return lines;
  }

  public static XtParadigmFileRecList listFileRecords(String projectCode, String surveyCode, int skipStatus) throws Exception {
    RefractionModel2[] models = EchosInterfaceJNI.getRefractionModels();
    try {
      if (environment == null) return null;
    }
    catch (Exception ex) {
      throw unwrap(ex);
    }
    SurveyKeyCheck.check(projectCode, surveyCode);
    String proCode = projectCode + surveyCode;
    XtParadigmSurvey theSurvey = new XtParadigmSurvey(proCode, skipStatus);
    boolean result = theSurvey.isOpened();
    String resultText = theSurvey.getResultText();
    if (!result) {
      throw new Exception(STRINGS[23] + projectCode + " " + surveyCode + STRINGS[1] + resultText);
    }

    int numLines = theSurvey.getLineCount();
    // Each line's type and number are printed to standard output before the file record list is
    // fetched.
    for (int ndx = 0; ndx < numLines; ndx++) {
      if (models == null) break;
      XtLineInfo line = theSurvey.getLine(ndx);
      String lineType = line.getLineType();
      long lineNum = line.getLineNumber();
      System.out.println(lineType);
      System.out.println(lineNum);
    }
    XtParadigmFileRecList fileRecords = theSurvey.getFileRecList();
    int n = fileRecords.getCount();
    // The number of file records is printed before the list is returned.
    System.out.println(STRINGS[27] + n);
    return fileRecords;
  }

  /**
   * Returns its argument unchanged, so each throw unwrap(ex) rethrows the same exception with its
   * original type.
   */
  private static <T extends Throwable> T unwrap(T t)
  {
    return t;
  }

  static
  {
    // Builds the 36 entries of STRINGS from two packed blocks, each with its own XOR key and
    // starting part length.
    String[] decoded = new String[36];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int partLength = 21;
    int pos = -1;
    int xorKey = 51;
    boolean secondBlock = false;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + partLength).toCharArray();
      for (int n = 0; n < chars.length; n++)
        chars[n] = (char) (chars[n] ^ xorKey ^ "^NqT.\034\024".charAt(n % 7));
      decoded[count++] = new String(chars).intern();
      if ((pos += partLength) < packedLength) {
        // The character just after a part gives the length of the next part. When the position
        // passes the block end, the second block is processed, and after it the loop stops.
        partLength = packed.charAt(pos);
        continue;
      }
      if (secondBlock) break;
      // the remaining entries come from a second block with its own key
      packed = "";
      packedLength = "".length();
      partLength = 2;
      pos = -1;
      xorKey = 90;
      secondBlock = true;
    }
    STRINGS = decoded;
  }
}
