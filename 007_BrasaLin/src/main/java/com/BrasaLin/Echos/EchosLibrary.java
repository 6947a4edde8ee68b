package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.Launcher;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The Class EchosLibrary.
 */
public class EchosLibrary {

    public static XtParadigmEnvironment environment;
    static Exception loadException;
    static UnsatisfiedLinkError linkError;
    static String user;
    static boolean loaded;
    static boolean nativeReady;;

    private static final String[] messages;

    static {
        String[] decoded = new String[36];
        int next = decode("", '\u0015', 98, decoded, 0);
        decode("", '\u000b', 109, decoded, next);
        messages = decoded;
    }

    /**
     * Decode a block of messages. Each segment is preceded by its length,
     * except the first one whose length is passed in.
     *
     * @param data the encoded segments
     * @param firstLength the length of the first segment
     * @param key the key of this block
     * @param target the array receiving the messages
     * @param start the first index to fill
     * @return the index after the last filled one
     */
    private static int decode(String data, char firstLength, int key,
            String[] target, int start) {
        int index = start;
        int length = firstLength;
        int position = 0;

        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();

            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ mask(k)));
            }

            target[index++] = new String(chars).intern();

            position += length;
            if (position >= data.length()) {
                return index;
            }

            length = data.charAt(position);
            position++;
        }
    }

    /**
     * Mask value for the given character position.
     *
     * @param position the character position within a segment
     * @return the mask value
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 39;
            case 1:
                return 93;
            case 2:
                return 105;
            case 3:
                return 44;
            case 4:
                return 51;
            case 5:
                return 119;
            default:
                return 31;
        }
    }

    /**
     * Gets the link error.
     *
     * @return the link error
     */
    public static UnsatisfiedLinkError getLinkError() {

        return (linkError);
    }

    /**
     * Checks if is loaded.
     *
     * @return true, if is loaded
     */
    public static boolean isLoaded() {

        return (loaded);
    }

    /**
     * Checks if is native ready.
     *
     * @return true, if is native ready
     */
    public static boolean isNativeReady() {

        return (nativeReady);
    }

    /**
     * Gets the user.
     *
     * @return the user
     */
    public static String getUser() {

        return (user);
    }

    /**
     * Gets the study info list.
     *
     * @return the study info list
     */
    public static XtStudyInfoList getStudyInfoList() {

        if (environment == null) {
            return null;
        }

        XtStudyInfoList studyInfoList = environment.getStudyInfos();

        return (studyInfoList);
    }

    /**
     * Load survey.
     *
     * @param studyName the study name
     * @param surveyName the survey name
     * @param encryptedState the encrypted state
     * @return the xt paradigm survey
     * @throws Exception the exception
     */
    public static XtParadigmSurvey loadSurvey(String studyName, String surveyName,
            int encryptedState) throws Exception {
        String jniException = EchosInterfaceJNI.getSessionHandle();

        if (encryptedState == 1) {
            int count = 0;
            count++;
        }

        String studySurvey = studyName + "" + surveyName;

        ParadigmValidator.validate(studyName, surveyName);

        XtParadigmSurvey survey = new XtParadigmSurvey(studySurvey,
                encryptedState);

        boolean okay = survey.isValid();
        String errorText = survey.getErrorText();

        if (!okay) {
            throw new Exception(messages[12] + studyName + " " + surveyName
                    + messages[26] + errorText);
        }

        if (!okay) {
            System.out.println(messages[12] + studyName + " " + surveyName);
        }

        int lineCount = survey.getLineCount();

        for (int line = 0; line < lineCount; line++) {
            XtLineInfo lineInfo = survey.getLine(line);

            String name = lineInfo.getName();
            long lineNumber = lineInfo.getLineNumber();
        }

        return (survey);
    }

    /**
     * Load lines.
     *
     * @param studyName the study name
     * @param surveyName the survey name
     * @param encryptedState the encrypted state
     * @return the array list
     * @throws Exception the exception
     */
    public static List<XtLineInfo> loadLines(String studyName, String surveyName,
            int encryptedState) throws Exception {
        String jniException = EchosInterfaceJNI.getSessionHandle();

        if (environment == null) {
            return null;
        }

        String studySurvey = studyName + "" + surveyName;

        ParadigmValidator.validate(studyName, surveyName);

        XtParadigmSurvey survey = new XtParadigmSurvey(studySurvey,
                encryptedState);

        boolean okay = survey.isValid();
        String errorText = survey.getErrorText();

        if (!okay) {
            throw new Exception(messages[12] + studyName + " " + surveyName
                    + messages[26] + errorText);
        }

        List<XtLineInfo> linesList = new ArrayList<XtLineInfo>();
        int lineCount = survey.getLineCount();

        for (int line = 0; line < lineCount; line++) {
            XtLineInfo lineInfo = survey.getLine(line);

            String name = lineInfo.getName();
            linesList.add(lineInfo);
        }

        return (linesList);
    }

    /**
     * Load file records.
     *
     * @param studyName the study name
     * @param surveyName the survey name
     * @param encryptedState the encrypted state
     * @return the xt paradigm file rec list
     * @throws Exception the exception
     */
    public static XtParadigmFileRecList loadFileRecords(String studyName,
            String surveyName, int encryptedState) throws Exception {
        String jniException = EchosInterfaceJNI.getSessionHandle();

        if (environment == null) {
            return null;
        }

        String studySurvey = studyName + "" + surveyName;

        ParadigmValidator.validate(studyName, surveyName);

        XtParadigmSurvey survey = new XtParadigmSurvey(studySurvey,
                encryptedState);

        boolean okay = survey.isValid();
        String errorText = survey.getErrorText();

        if (!okay) {
            throw new Exception(messages[7] + studyName + " "
                    + surveyName + messages[1] + errorText);
        }

        int lineCount = survey.getLineCount();
        for (int line = 0; line < lineCount; line++) {
            XtLineInfo lineInfo = survey.getLine(line);
            String name = lineInfo.getName();
            long lineNumber = lineInfo.getLineNumber();
            System.out.println(name);
            System.out.println(lineNumber);
        }

        XtParadigmFileRecList fileRecords = survey.getFileRecords();

        int count = fileRecords.size();
        System.out.println(messages[23] + count);

        return (fileRecords);
    }

    EchosLibrary(String user) {

        this.user = user;
    }

    /**
     * Check if EchosLibrary is ready.
     *
     * @return true, if is initialized
     */
    public static boolean isInitialized() {

        if (environment == null) {
            return false;
        }
        return true;
    }

    /**
     * Check environment variables and load the appropriate native library.
     *
     * @return true, if initialized
     */
    public static boolean initialize() {

        boolean okay = false;

        okay = EnvironmentChecker.checkEnvVariable(messages[3]);

        if (!okay) {
            return false;
        }

        okay = loadNativeLibrary();

        if (!okay) {
            Exception e = getInitException();
            boolean loaded = isLoaded();
            boolean isready = isNativeReady();
            String message = messages[28];

            if (!loaded) {
                message = messages[24];
            }

            if (!isready) {
                message = messages[5];
            }

            String title = "";
            if (e != null) {
                title = e.getMessage();
            }

            JOptionPane.showMessageDialog(null, message, title,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return (okay);
    }

    /**
     * Make sure an Echos user is set, construct the name of the required
     * shared library from an environment variable and load the shared library
     * into the application.
     *
     * @return true, if successful
     */
    public static boolean loadNativeLibrary() {
        String jniException = EchosInterfaceJNI.getSessionHandle();

        if (loadException != null) {
            return false;
        }

        if (environment != null) {
            return true;
        }

        String echosLibrary;

        try {

            SharedApplicationData sharedData = SharedApplicationData.singleton();
            String user = sharedData.getEchosUser();

            if (user.equals("")) {
                EchosUserDialog.promptForEchosUser();
            }

            user = sharedData.getEchosUser();

            if (user.equals("")) {
                JOptionPane.showMessageDialog(null, messages[0],
                        messages[16], JOptionPane.ERROR_MESSAGE);
                return false;
            }

            String home = System.getenv(messages[30]);

            if (home == null) {
                String errorString = messages[4];
                errorString += messages[15];
                errorString += messages[19];
                errorString += messages[33];

                JOptionPane.showMessageDialog(null, errorString, messages[17],
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            boolean osSupported;

            if (home.equals(messages[31])) {
                osSupported = true;
            } else if (home.equals(messages[22])) {
                osSupported = true;
            } else if (home.equals(messages[13])) {
                osSupported = true;
            } else if (home.equals(messages[2])) {
                osSupported = true;
            } else if (home.equals(messages[11])) {
                osSupported = true;
            } else {
                osSupported = false;
            }

            if (!osSupported) {
                String message = messages[10] + home + messages[32];

                JOptionPane.showMessageDialog(null, message, messages[17],
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            echosLibrary = messages[34] + home
                    + messages[27];

            String launch = Launcher.getLaunchArg();
            String path = launch + messages[20] + echosLibrary;

            if (home.equals(messages[25])) {
                path = launch + messages[8];
            }

            File recommended = new File(messages[21] + echosLibrary);

            if (home.equals(messages[25])) {
                recommended = new File(messages[14]
                        + echosLibrary);
            } else if (home.equals(messages[9])) {
                recommended = new File(messages[35]
                        + echosLibrary);
            }

            if (recommended.exists()) {
                path = recommended.getAbsolutePath();
            }

            try {
                File ls = new File(path);

                if (!ls.exists()) {
                    throw new Exception(messages[6] + path);
                }

                System.load(path);
            } catch (UnsatisfiedLinkError e) {
                linkError = e;
                throw new Exception(messages[18]
                        + e.getMessage());
            }

            loaded = true;
            EchosLibrary.user = user;

            environment = new XtParadigmEnvironment();

            XtStringList stringlist = new XtStringList();

            stringlist.add("");
            stringlist.add("");
            stringlist.add("");
            stringlist.add("");

            Result result = environment.open(stringlist);

            if (result.getCode() != 0) {
                throw new Exception(messages[29]
                        + result.getMessage());
            }

            UserSession.setUser(EchosLibrary.user);
            return (true);
        } catch (Exception e) {
            loadException = e;
        }

        return (false);
    }

    /**
     * When initialize() returns false, call this method to retrieve the
     * reported exception that was thrown during the initialization.
     *
     * @return the inits the exception
     */
    public static Exception getInitException() {
        return (loadException);
    }

    /**
     * Find label of line whose number equals <code>number</code>.
     *
     * @param number the number
     * @param survey the survey
     * @return the string
     * @throws Exception the exception
     */
    public static String findLineText(int number, XtParadigmSurvey survey) throws Exception {
        String lineTxt = "";
        String jniException = EchosInterfaceJNI.getSessionHandle();

        XtLineInfo lineInfo;

        int lines = survey.getLineCount();

        for (int line = 0; line < lines; line++) {
            lineInfo = survey.getLine(line);

            if (lineInfo.getLineNumber() == number) {
                lineTxt = lineInfo.getLabel();

                break;
            }
        }

        return (lineTxt);
    }
}
