/*
 * Loads a native library picked by an environment variable, keeps one shared static paradigm
 * environment, and opens surveys through it. getStudyInfoList, listLines and listFileRecords
 * return null until loadNativeLibrary has created that environment; checkInstallation wraps
 * loading with an environment-variable check and an error dialog. Success sets environment, loaded
 * and echosUser, while loadException records a failure and makes every later load attempt return
 * false at once. User-facing text comes from the messages table built in the static initializer.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Windows.Echos.EnvironmentChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchosLibrary {
    /**
     * Stays null until loadNativeLibrary has passed the user, version and library-file checks and
     * loaded the library; hasEnvironment and the list methods test it.
     */
    public static XtParadigmEnvironment environment;
    /**
     * Set by the catch in loadNativeLibrary; once non-null, every later call returns false before
     * checking anything else.
     */
    static Exception loadException;
    /**
     * Holds the raw link failure from System.load; the same failure is also wrapped into
     * loadException.
     */
    static UnsatisfiedLinkError linkError;
    static String echosUser;
    static boolean loaded;
    static boolean disabled;
    private static final String[] messages;
                 
    public static UnsatisfiedLinkError getLinkError() {
        return linkError;
    }
    public static boolean isLoaded() {
        return loaded;
    }
    public static boolean isDisabled() {
        return disabled;
    }
    public static String getEchosUser2() {
        return echosUser;
    }
    public static XtStudyInfoList getStudyInfoList() {
        if (environment == null)
            return null;
        return environment.getStudyInfoList();
    }
    /**
     * Unlike the list methods, this does not check environment first; a survey that fails to open
     * raises an exception carrying the survey's own error message.
     */
    public static XtParadigmSurvey openSurvey(String vendor, String survey, int accessmode) throws Exception {
        if (accessmode == 1) {
            int breakpoint = 0;
            breakpoint++;
        }
        String symbolicsurveyname = vendor + "" + survey;
        SurveyRegistry.register(vendor, survey);
        XtParadigmSurvey openParadigm = new XtParadigmSurvey(symbolicsurveyname, accessmode);

        boolean surveyopen = openParadigm.isOpen();
        String errorMessage = openParadigm.getErrorMessage();

        if (!surveyopen)
            throw new Exception(messages[0] + vendor + " " + survey + messages[1] + errorMessage);
        if (!surveyopen)
            System.out.println(messages[32] + vendor + " " + survey); 

        int numLines = openParadigm.getLineCount();
        for (int i = 0; i < numLines; i++) { 
            XtLineInfo lineInfo = openParadigm.getLineInfo(i);
            String lineText = lineInfo.getLineName();
            long lineType = lineInfo.getLineType();
        }
        return openParadigm;
    }
    /**
     * Returns null when no environment exists, throws if the survey does not open, and otherwise
     * returns every line info of the opened survey.
     */
    public static List<XtLineInfo> listLines(String vendor, String survey, int accessmode) throws Exception {

        List<XtLineInfo> lines = null;
        if (environment == null)
            return null;

        String symbolicsurveyname = vendor + "" + survey;
        SurveyRegistry.register(vendor, survey);
        XtParadigmSurvey openParadigm = new XtParadigmSurvey(symbolicsurveyname, accessmode);


        boolean surveyopen = openParadigm.isOpen();
        String errorMessage = openParadigm.getErrorMessage();

        if (!surveyopen)
            throw new Exception(messages[32] + vendor + " " + survey
                                                           + messages[20] + errorMessage);
        // Lines are added in index order, so list position i matches getLineInfo(i).
        lines = new ArrayList();            

        int numLines = openParadigm.getLineCount();
        for (int i = 0; i < numLines; i++) {  
            XtLineInfo lineInfo = openParadigm.getLineInfo(i);
            String lineText = lineInfo.getLineName();
            lines.add(lineInfo);
        }
        return lines;
    }
    /**
     * Same guards as listLines, but it prints each line's name and type, then returns the survey's
     * file record list after printing its record count.
     */
    public static XtParadigmFileRecList listFileRecords(String vendor, String survey, int accessmode) throws Exception {

        XtParadigmFileRecList fileRecList = null;
        if (environment == null)
            return null;

        String symbolicsurveyname = vendor + "" + survey;
        SurveyRegistry.register(vendor, survey);
        XtParadigmSurvey openParadigm = new XtParadigmSurvey(symbolicsurveyname, accessmode);


        boolean surveyopen = openParadigm.isOpen();
        String errorMessage = openParadigm.getErrorMessage();

        if (!surveyopen)
            throw new Exception(messages[32] + vendor + " " + survey
                                                           + messages[20] + errorMessage);

        int numLines = openParadigm.getLineCount();
        for (int i = 0; i < numLines; i++) { 
            XtLineInfo lineInfo = openParadigm.getLineInfo(i);
            String lineText = lineInfo.getLineName();
            long sequence = lineInfo.getLineType();System.out.println(lineText );System.out.println(sequence);
        }
        fileRecList = openParadigm.getFileRecList();
        int numRecords = fileRecList.getRecordCount();
        System.out.println(messages[7] + numRecords);
        return fileRecList;
    }
    EchosLibrary(String echosUser) {
        this.echosUser = echosUser;
    }
    public static boolean hasEnvironment() {
        if (environment == null)
            return false;
        return true;
    }
    /**
     * Returns false without loading when the environment variable check fails; otherwise it
     * reports load failures in a dialog.
     */
    public static boolean checkInstallation() {
        boolean found = EnvironmentChecker.checkEnvironmentVariable(messages[11]);
        if ( ! found )
            return false;
        boolean loaded = loadNativeLibrary();
        if ( ! loaded ) {
            Exception e = getLoadException();
            boolean l = EchosLibrary.isLoaded();
            boolean d = EchosLibrary.isDisabled();
            // Later checks overwrite earlier ones, so when disabled is false the text is
            // messages[30] whatever loaded is; messages[8] survives only when loaded is false and
            // disabled is true.
            String s = messages[14];
            if ( l == false )
                s = messages[8];
            if ( d == false )
                s = messages[30];
            String m = "";
            if ( e != null )
                m = e.getMessage();
            // showMessageDialog takes the message before the title, so s is the body and the
            // exception text becomes the dialog title.
            JOptionPane.showMessageDialog(null, s, m, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return loaded;
    }
    /**
     * Failures from a blank user, a missing variable or an unknown version return false without
     * setting loadException, so a later call can retry; any thrown exception makes failure
     * permanent.
     */
    public static boolean loadNativeLibrary() {
        if ( loadException != null ) {
            return false;
        }
        if ( environment != null ) {
            return true;
        }
        try {
            // The prompt runs only for a blank user; the user is read again afterwards because a
            // cancelled prompt leaves it blank.
            if ( SharedApplicationData.singleton().getEchosUser().equals("") ) {
                EchosUserPrompt.promptEchosUser();
            }
            String user = SharedApplicationData.singleton().getEchosUser();
            if ( user.equals("") ) { 
                JOptionPane.showMessageDialog(null, messages[4], messages[25], JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // A missing variable shows a message built from four table entries and returns false.
            String echosInterfaceVersion = System.getenv(messages[2]);
            if ( echosInterfaceVersion == null ) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(messages[33]);
                errorMsg.append(messages[12]);
                errorMsg.append(messages[28]);
                errorMsg.append(messages[5]);
                JOptionPane.showMessageDialog(null, errorMsg.toString(), messages[35], JOptionPane.ERROR_MESSAGE);
                return false;
            }
            boolean validVersion = false;
            // The version is accepted only if it equals one of five table entries.
            if ( echosInterfaceVersion.equals(messages[29]) )   
                validVersion = true;
            else if ( echosInterfaceVersion.equals(messages[10]) )   
                validVersion = true;
            else if ( echosInterfaceVersion.equals(messages[16]) )   
                validVersion = true;
            else if ( echosInterfaceVersion.equals(messages[22]) )   
                validVersion = true;
            else if ( echosInterfaceVersion.equals(messages[26]) )   
                validVersion = true;
            if ( ! validVersion ) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(messages[3]);
                errorMsg.append(echosInterfaceVersion);
                errorMsg.append(messages[34]);
                JOptionPane.showMessageDialog(null, errorMsg.toString(), messages[35], JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Default path is project name, a table separator, then a library name built around
            // the version string.
            String echosLibraryName = messages[21] + echosInterfaceVersion + messages[6];

            String projectName = com.BrasaLin.Application.ProjectLauncher.getProjectName();
            String nativeLibraryName = projectName + 
                    messages[13] + 
                    echosLibraryName; 
            // For the version in messages[27] the path is instead project name plus a fixed table
            // entry, ignoring the built library name.
            if ( echosInterfaceVersion.equals(messages[27]) ) {
                nativeLibraryName = projectName + messages[19];
            }
            // The override file name uses a version-specific prefix for messages[27] and
            // messages[17]; being relative, it is resolved against the working directory.
            String overrideDllName = messages[15] + echosLibraryName; 
            if ( echosInterfaceVersion.equals(messages[27]) ) {
                overrideDllName = messages[23] + echosLibraryName; 
            }
            else if ( echosInterfaceVersion.equals(messages[17]) ) {
                overrideDllName = messages[24] + echosLibraryName; 
            }
            File libraryFile = new File(overrideDllName);
            // An existing override file replaces the default path with its absolute path.
            if ( libraryFile.exists() ) { 
                nativeLibraryName = libraryFile.getAbsolutePath();
            }
            try {
                File lib = new File(nativeLibraryName);
                // A missing file raises an exception that the outer catch stores in loadException.
                if ( ! lib.exists() ) { 
                    throw new Exception(messages[31] + 
                                         nativeLibraryName); 
                }

                System.load(nativeLibraryName); 
            } catch ( UnsatisfiedLinkError ex ) {
                linkError = ex;
                throw new Exception(messages[9] + ex.getMessage());
            }
            // loaded and environment are set before initialize runs, so a failing initialize still
            // leaves them set while loadException makes later loads return false.
            loaded = true;
            echosUser = user;
            environment = new XtParadigmEnvironment(); 

            XtStringList param = new XtStringList();
            param.add("");param.add("");
            param.add("");param.add("");
            Result result = environment.initialize(param);
            // Any non-zero status from initialize counts as failure.
            if ( result.getStatus() != 0 )
                throw new Exception(messages[18] + result.getMessage());

            // The session starts only after the environment has initialized successfully.
            EchosSession.start(echosUser);
            return true;
        } catch ( Exception ex ) {
            loadException = ex;
            return false;
        }
    }
    public static Exception getLoadException() {
        return loadException;
    }
    /**
     * Returns the text of the first line whose type equals lineType, or an empty string when no
     * line matches.
     */
    public static String findLineText(int lineType, XtParadigmSurvey openParadigm) throws Exception {
        String lineText = "";
        int numLines = openParadigm.getLineCount();
        for (int i = 0; i < numLines; i++) { 
            XtLineInfo lineInfo = openParadigm.getLineInfo(i);
            if ( lineInfo.getLineType() == lineType ) {  
                lineText = lineInfo.getLineText();
                break;
            }          
        }
        return lineText;
    }
    
    static {
        // decode the packed message table, stored as two parts: each chunk is
        // prefixed by its length and every character is XOR-ed with a mask
        String[] decoded = new String[36];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk's length is given here; each later chunk's length is the character just
        // before it.
        char chunkLength = '\u0011';
        int position = -1;
        int key = 40;
        boolean secondPart = false;
        while (true) {
            // Moves past the length character so the substring starts at the chunk itself.
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles through seven values by position within the chunk and is
                // combined with the part's key before each character is XOR-ed.
                switch (j % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 43;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After a chunk, position points at the next length character; decoding continues
            // while it is inside the packed string.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // After the second part, the loop ends; the second part appends to the same array with
            // its own key and first chunk length.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0016';
            position = -1;
            key = 7;
            secondPart = true;
        }
        // The decoded table is published, then all load state is reset to its not-loaded values.
        messages = decoded;
        environment = null;
        loadException = null;
        linkError = null;
        loaded = false;
        disabled = false;
    }
}
