package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.ApplicationLauncher;
import com.BrasaLin.Windows.Echos.EnvVarChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLibrary
{
  public static XtParadigmEnvironment environment;
  static Exception loadError;
  static UnsatisfiedLinkError linkError;
  static String user;
  static boolean loaded;
  static boolean ready;
  private static final String[] STRINGS;

  // Decodes the packed string table in two passes, then resets the state fields.
  static
  {
    String[] decoded = new String[36];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0002';
    int position = -1;
    decode:
    while (true)
    {
      int seed = 111;
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int phase = -1;
      while (true)
      {
        int currentPhase = phase;
        char[] chars = chunk.toCharArray();
        int currentSeed = seed;
        int charIndex = 0;
        while (true)
        {
          if (chars.length <= charIndex)
          {
            String value = new String(chars).intern();
            switch (currentPhase)
            {
              case 0:
                decoded[count++] = value;
                if ((position += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(position);
                  break;
                }
                STRINGS = decoded;
                environment = null;
                loadError = null;
                linkError = null;
                loaded = false;
                ready = false;
                break decode;
              default:
                decoded[count++] = value;
                if ((position += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(position);
                  continue decode;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0018';
                position = -1;
                break;
            }
            seed = 20;
            position++;
            chunk = packed.substring(position, position + chunkLength);
            phase = 0;
            break;
          }
          int key;
          switch (charIndex % 7)
          {
            case 0:
              key = 124;
              break;
            case 1:
              key = 105;
              break;
            case 2:
              key = 48;
              break;
            case 3:
              key = 91;
              break;
            case 4:
              key = 76;
              break;
            case 5:
              key = 99;
              break;
            default:
              key = 5;
              break;
          }
          chars[charIndex] = (char) (chars[charIndex] ^ (currentSeed ^ key));
          charIndex++;
        }
      }
    }
  }

  public static UnsatisfiedLinkError getLinkError()
  {
    return linkError;
  }

  public static boolean isLoaded()
  {
    return loaded;
  }

  public static boolean isReady()
  {
    return ready;
  }

  public static String getUser()
  {
    return user;
  }

  public static XtStudyInfoList getStudyInfo()
  {
    if (environment == null) {
      return null;
    }
    XtStudyInfoList r = environment.getStudyInfoList();
    return r;
  }

  public static XtParadigmSurvey loadSurvey(String surveyPath, String surveyName, int mode)
    throws Exception
  {
    boolean u = EchosInterfaceJNI.isBypassEnabled();

    String name = surveyPath + surveyName;

    SurveyValidator.validate(surveyPath, surveyName);

    XtParadigmSurvey paradigm = new XtParadigmSurvey(name, mode);

    boolean i = paradigm.isValid();
    String message = paradigm.getErrorMessage();
    if (!i) {
      throw new Exception(
        STRINGS[8] + surveyPath + " " + surveyName + 
        STRINGS[27] + message);
    }
    if (!i) {
      System.out.println(STRINGS[8] + surveyPath + " " +
        surveyName);
    }
    int count = paradigm.getLineCount();
    for (int i_=0;i_<count;i_++) {
      if (u)
        break;
      XtLineInfo line = paradigm.getLine(i_);

      String name_1 = line.getName();
      long number = line.getNumber();

      if (u) {
        break;
      }
    }

    return paradigm;
  }

  public static List<XtLineInfo> getLines(String surveyPath, String surveyName, int mode)
    throws Exception
  {
    boolean u = EchosInterfaceJNI.isIterationEnabled();

    if (environment == null) {
      return null;
    }

    String name = surveyPath + surveyName;

    SurveyValidator.validate(surveyPath, surveyName);

    XtParadigmSurvey paradigm = new XtParadigmSurvey(name, mode);

    boolean i = paradigm.isValid();
    String message = paradigm.getErrorMessage();
    if (!i) {
      throw new Exception(
        STRINGS[6] + surveyPath + " " + surveyName + 
        STRINGS[29] + message);
    }
    ArrayList<XtLineInfo> lines = new ArrayList<>();

    int count = paradigm.getLineCount();
    for (int i__=0;i__<count;i__++) {
      XtLineInfo line = paradigm.getLine(i__);
      String name_1 = line.getName();

      if (!u)
        return lines;
      lines.add(line);
      if (!u)
        break;
    }
    return lines;
  }

  public static XtParadigmFileRecList getFileRecords(String surveyPath, String surveyName, int mode)
    throws Exception
  {
    boolean u = EchosInterfaceJNI.isIterationEnabled();

    if (environment == null) {
      return null;
    }

    String name = surveyPath + surveyName;

    SurveyValidator.validate(surveyPath, surveyName);

    XtParadigmSurvey paradigm = new XtParadigmSurvey(name, mode);
    boolean i = paradigm.isValid();
    String message = paradigm.getErrorMessage();
    if (!i) {
      throw new Exception(
        STRINGS[8] + surveyPath + " " + surveyName + 
        STRINGS[27] + message);
    }
    int count_ = paradigm.getLineCount();
    for (int i_=0;i_<count_;i_++) {
      if (!u)
        break;
      XtLineInfo line = paradigm.getLine(i_);
      String name_1 = line.getName();
      long number = line.getNumber();

      System.out.println(name_1);
      System.out.println(number);
      if (!u)
      {
        break; 
      } 
    }
    XtParadigmFileRecList fileRecordList = paradigm.getFileRecList();
    int count = fileRecordList.getCount();
    System.out.println(STRINGS[23] + count);

    return fileRecordList;
  }

  EchosLibrary(String userName)
  {
    user = userName;
  }

  public static boolean isAvailable()
  {
    if (environment == null) {
      return false;
    }

    return true;
  }

  public static boolean verify()
  {
    boolean envOk = EnvVarChecker.checkEnvVar(
      STRINGS[1]);

    if (!envOk) {
      return false;
    }

    boolean initialized = initialize();

    if (initialized == true)
      return initialized;
    Exception loadError = getLoadError();

    boolean loaded = isLoaded();
    boolean ready = isReady();
    String title = STRINGS[33];
    if (!loaded) title = STRINGS[18];
    if (!ready) title = STRINGS[11];

    String details = "";
    if (loadError != null) {
      details = loadError.getMessage();
    }

    JOptionPane.showMessageDialog(
      null,
      title,
      details, 0);

    return false;
  }

  public static boolean initialize()
  {
    boolean u = EchosInterfaceJNI.isBypassEnabled();

    if (loadError != null) {
      return false;
    }

    if (environment != null) {
      return true;
    }

    try
    {
      String echosUser;

      echosUser = SharedApplicationData.singleton().getEchosUser();
      if (echosUser.equals("")) {
        EchosUserPrompt.promptEchosUser();
      }
      echosUser = SharedApplicationData.singleton().getEchosUser();
      if (echosUser.equals(""))
      {
        JOptionPane.showMessageDialog(null, STRINGS[15], 
          STRINGS[31], 0);

        return false;
      }

      String modeUsed = System.getenv(STRINGS[3]);
      
      if (modeUsed == null) {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[19]);
        sb.append(STRINGS[32]);
        sb.append(STRINGS[25]);
        sb.append(STRINGS[22]);
        JOptionPane.showMessageDialog(
            null,
            sb.toString(),
            STRINGS[21], 0);
        return false;
      }

      boolean f = false;
      if ((modeUsed.equals(STRINGS[26])) || (modeUsed.equals(STRINGS[12])) || 
        (modeUsed.equals(STRINGS[9])) || (modeUsed.equals(STRINGS[14])) ||
        (modeUsed.equals(STRINGS[0]))) {
        f = true;
      }

      if (!f) {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[28]);
        sb.append(modeUsed);
        sb.append(STRINGS[13]);

        JOptionPane.showMessageDialog(null, sb.toString(), 
          STRINGS[21], 0);

        return false;
      }

      String libraryName = STRINGS[16] + modeUsed + 
        STRINGS[17];
      String libPath = ApplicationLauncher.getStatusText();
      String systemPath = libPath + STRINGS[4] + libraryName;
      if (modeUsed.equals(STRINGS[10])) {
        systemPath = libPath + STRINGS[35];
      }
      String ot = STRINGS[5] + libraryName;

      pathSelection:
      {
        if (modeUsed.equals(STRINGS[10]))
        {
          ot = STRINGS[20] + libraryName;
          if (!u) {
            break pathSelection;
          }
        }

        if (modeUsed.equals(STRINGS[24])) {
          ot = STRINGS[7] + libraryName;
        }
      }

      File libFile = new File(ot);
      if (libFile.exists()) {
        systemPath = libFile.getAbsolutePath();
      }
      try
      {
        File lib = new File(systemPath);
        if (!lib.exists())
          throw new Exception(STRINGS[2] + systemPath);

        System.load(systemPath);
      }
      catch (UnsatisfiedLinkError ex)
      {
        linkError = ex;

        throw new Exception(STRINGS[34] + ex.getMessage());
      }

      loaded = true;

      user = echosUser;

      environment = new XtParadigmEnvironment();
      XtStringList options = new XtStringList();

      options.add("");
      options.add("");
      options.add("");
      options.add("");

      Result result = environment.initialize(options);
      if (result.getCode() != 0) {
        throw new Exception(STRINGS[30] + 
          result.getMessage());
      }

      SessionRecorder.record(user);
    }
    catch (Exception ex)
    {
      loadError = ex;
      return false;
    }

    return true;
  }

  public static Exception getLoadError()
  {
    return loadError;
  }

  public static String findLineText(int key, XtParadigmSurvey paradigm)
    throws Exception
  {
    String result = "";

    boolean iterate = EchosInterfaceJNI.isIterationEnabled();
    int count = paradigm.getLineCount();

    for (int i=0;i<count;i++) {
      XtLineInfo line = paradigm.getLine(i);
      long lineNumber = line.getNumber();

      if (lineNumber == key) {
        result = line.getText();
        if (iterate)
          break;
      }
      if (!iterate)
        break;
    }

    return result;
  }
}
