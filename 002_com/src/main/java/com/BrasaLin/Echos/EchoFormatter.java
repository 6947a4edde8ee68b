package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.AppPaths;
import com.BrasaLin.Windows.Echos.RequirementChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchoFormatter {

  public static XtParadigmEnvironment environment = null;
  static Exception loadError = null;
  static UnsatisfiedLinkError linkError = null;
  static String userName;
  static boolean loaded = false;
  static boolean initialized = false;

  private static final String[] strings;

  static {
    String[] decoded = new String[36];
    int count = decodeChunks("", '\u000b', 120, decoded, 0);
    decodeChunks("", '\t', 73, decoded, count);
    strings = decoded;
  }

  /** decodes the length-prefixed, xor-masked chunks of encoded into out,
   *  starting at index; returns the next free index */
  private static int decodeChunks(String encoded, char firstLength,
    int seed, String[] out, int index)
    {
    int length = encoded.length();
    int chunkLength = firstLength;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 7) {
          case 0: mask = 100; break;
          case 1: mask = 43; break;
          case 2: mask = 43; break;
          case 3: mask = 47; break;
          case 4: mask = 70; break;
          case 5: mask = 66; break;
          default: mask = 117; break;
        }
        chars[k] = (char) (chars[k] ^ (seed ^ mask));
      }
      out[index++] = new String(chars).intern();
      if ((pos += chunkLength) < length) {
        chunkLength = encoded.charAt(pos);
      } else {
        return index;
      }
    }
    }

public static UnsatisfiedLinkError getLinkError() {return linkError;}

/**
isLoaded returns true if the JNI library is loaded
*/

public static boolean isLoaded() {return loaded;}

public static boolean isInitialized() {return initialized;}

public static String getUserName(){return userName;}

public static XtStudyInfoList getStudyInfoList()
  {
  if(environment == null) return null;
  return environment.getStudyInfoList();
  }

/**
loadSurvey returns a survey object for a specific study and paradigm
and mode

(mode = 1 sets the Obs mode flag)
*/

public static XtParadigmSurvey loadSurvey(String study,
  String paradigm, int mode) throws Exception
  {
  boolean obsFlag = false;
  if(mode == 1) obsFlag = true;
  String runId = study + "" + paradigm;
  ConfigurationComponent.validate( study, paradigm );
  XtParadigmSurvey survey = new XtParadigmSurvey(runId, mode);
  boolean okay = survey.isValid();
  String errors = survey.getErrors();
  if(!okay) throw(new Exception(strings[15]
    + study + " " + paradigm + strings[28] + errors));

  if(!okay) System.out.println(strings[12]
    + study + " " + paradigm);

  int n = survey.getLineCount();
  for(int i=0; i<n; i++){
    XtLineInfo lineInfo = survey.getLineInfo(i);
    String title = lineInfo.getTitle();
    long id = lineInfo.getLineId();
    }
  return survey;
  }

/**
loadLineInfos returns a list of LineInfo objects
*/

public static List<XtLineInfo> loadLineInfos(String study,
  String paradigm, int mode) throws Exception
  {
  if(environment == null) return null;
  boolean obsFlag = false;
  if(mode == 1) obsFlag = true;
  String runId = study + "" + paradigm;
  ConfigurationComponent.validate( study, paradigm );
  XtParadigmSurvey survey = new XtParadigmSurvey(runId, mode);
  boolean okay = survey.isValid();
  String errors = survey.getErrors();
  if(!okay) throw(new Exception(strings[12]
  + study + " " + paradigm + strings[33] + errors));
  List<XtLineInfo> lineInfos = new ArrayList<XtLineInfo>();
  int n = survey.getLineCount();
  for(int i=0; i<n; i++){
    XtLineInfo lineInfo = survey.getLineInfo(i);
    String title = lineInfo.getTitle();
    lineInfos.add(lineInfo);
    }
  return lineInfos;
  }

public static XtParadigmFileRecList loadFileRecList(String study,
  String paradigm, int mode) throws Exception
  {
  if(environment == null) return null;
  boolean obsFlag = false;
  if(mode == 1) obsFlag = true;
  String runId = study + "" + paradigm;
  ConfigurationComponent.validate( study, paradigm );
  XtParadigmSurvey survey = new XtParadigmSurvey(runId, mode);
  boolean okay = survey.isValid();
  String errors = survey.getErrors();
  if(!okay) throw(new Exception(strings[12]
  + study + " " + paradigm + strings[33] + errors));
  int n = survey.getLineCount();
  for(int i=0; i<n; i++){
    XtLineInfo lineInfo = survey.getLineInfo(i);
    String title = lineInfo.getTitle();
    long id = lineInfo.getLineId();
    System.out.println(title);
    System.out.println(id);
    }
  XtParadigmFileRecList fileRecList =
    survey.getFileRecList();
  int m = fileRecList.getCount();
  System.out.println(strings[34] + m);
  return fileRecList;
  }

EchoFormatter(String userLoggedOn)
  {
  userName = userLoggedOn;
  }

public static boolean isEnvironmentReady()
  {
  if(environment == null) return false;
  return true;
  }

public static boolean checkEnvironment()
  /**
  will call a check of the environment
  will call initialize() if needed.
  @return true if ready to run ECH functions
  */
  {
  boolean didCheck = RequirementChecker.check
    (strings[25]);
  if(!didCheck) return false;
  boolean formatterReady = initialize();
  if(!formatterReady){
    Exception ex = EchoFormatter.getLoadError();
    boolean linkLoaded = EchoFormatter.isLoaded();
    boolean envInit = EchoFormatter.isInitialized();
    String msg = strings[30];
    if(!linkLoaded) msg = strings[13];
    if(!envInit) msg = strings[22];
    String title = "";
    if(ex != null) title = ex.getMessage();
    JOptionPane.showMessageDialog(null, msg, title,
      JOptionPane.ERROR_MESSAGE);
    return false;
    }
  return formatterReady;
  }

public static boolean initialize()
  {
  if(loadError != null) return false;
  if(environment != null) return true;
  try{
    String userName = SharedApplicationData.singleton()
      .getEchosUser();
    if(userName.equals("")) UserNameDialog
        .promptUserName();
    userName = SharedApplicationData.singleton()
      .getEchosUser();
    if(userName.equals(""))
      {
      JOptionPane.showMessageDialog(null, strings[26],
        strings[16],
        JOptionPane.ERROR_MESSAGE);
      return false;
      }
    String libRelease = System.getenv
      (strings[11]);
    if(libRelease == null){
      StringBuilder message = new StringBuilder();
      message.append(strings[21]);
      message.append(strings[27]);
      message.append(strings[2]);
      message.append(strings[29]);
      JOptionPane.showMessageDialog(null, message.toString(),
        strings[35],
        JOptionPane.ERROR_MESSAGE);
      return false;
      }

    boolean termInsert = false;
    if(libRelease.equals(strings[23])) termInsert = true;
    if(libRelease.equals(strings[19])) termInsert = true;
    if(libRelease.equals(strings[3])) termInsert = true;
    if(libRelease.equals(strings[1])) termInsert = true;
    if(libRelease.equals(strings[4])) termInsert = true;
    if(!termInsert){
      StringBuilder message = new StringBuilder();
      message.append(strings[6]+libRelease+strings[10]);
      JOptionPane.showMessageDialog(null, message.toString(),
        strings[35], JOptionPane.ERROR_MESSAGE);
      return false;
      }

    String lib = strings[0]+libRelease+strings[7];
    String javaHome = AppPaths.getDirectory();
    String libName = javaHome + strings[24] + lib;
    if(libRelease.equals(strings[8]))
      libName = javaHome + strings[17];

    String suggestedName = strings[20] + lib;
    if(libRelease.equals(strings[8]))
      suggestedName = strings[32] + lib;
    else if(libRelease.equals(strings[18]))
      suggestedName = strings[9] + lib;

    File file = new File(suggestedName);
    if(file.exists()) libName = file.getAbsolutePath();

    try{
      file = new File(libName);
      if(!file.exists()) throw(new Exception(strings[5]
        + libName));
      System.load(libName);
      }catch(UnsatisfiedLinkError e){
        linkError = e;
        throw(new Exception(strings[31] + e.getMessage()));
        }
    loaded = true;

    EchoFormatter.userName = userName;
    environment = new XtParadigmEnvironment();
    XtStringList msgList = new XtStringList();
    msgList.add("");
    msgList.add("");
    msgList.add("");
    msgList.add("");
    Result result = environment.initialize(msgList);
    if(result.getCode() != 0)
      throw(new Exception(strings[14] + result
        .getMessage()));

    DisplayModes.register(EchoFormatter.userName);
    return true;
  }catch(Exception e){
    loadError = e;
    return false;
  }}

public static Exception getLoadError()
  {
  return loadError;
  }

/**
given an XtParadigmSurvey (which contains LineInfos),
and a lineId, this method will
find the corresponding lineText
*/

public static String findLineText(int lineId,
  XtParadigmSurvey survey)
  throws Exception {
  String lineText = "";
  int n = survey.getLineCount();
  for(int i=0; i<n; i++){
    XtLineInfo lineInfo = survey.getLineInfo(i);
    long id = lineInfo.getLineId();
    if(id == lineId){
      lineText = lineInfo.getLineText();
      break;
      }
    }
  return lineText;
  }
}
