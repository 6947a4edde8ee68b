/*
 * Holds process-wide static state for a native seismic data binding. initialize loads a shared
 * library chosen from the PG_RELEASE_BRAND environment variable, creates one XtParadigmEnvironment
 * and records the user, and it keeps the outcome in static flags and the last error.
 * initializeAndShowErrorDialog adds a setup check before that and builds an error dialog from
 * those flags. The survey helpers set the active survey by name and host on XtParadigmProject,
 * open an XtParadigmSurvey on the "name@host" key, throw if it is invalid, and then read its line
 * infos or file records.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Application.AppLauncher;
import com.BrasaLin.Windows.Echos.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class XtEchos
{
    /**
     * Non-null only while the native environment exists; initialize assigns it before the native
     * setup call and clears it again if that call returns a non-zero code.
     */
    static public XtParadigmEnvironment ParadigmEnvironment = null;
    /**
     * Once set, initialize returns false at its first line, so a recorded failure is never retried
     * in this process.
     */
    static Exception _lastInitializeError = null;
    /**
     * Kept so callers can still inspect the linker error after initialize has turned it into a
     * plain Exception.
     */
    static UnsatisfiedLinkError _unsatisfiedLinkError = null;
    static String _sUser;

    /**
     * Set true only after System.load succeeds; together with the next flag it lets the error
     * dialog report which stage failed.
     */
    static boolean _bLoadEposLibraryOK = false;
    static boolean _bInitializeParadigmEnvironmentOK = false;

    static public UnsatisfiedLinkError getUnsatisfiedLinkError()
    {
        return _unsatisfiedLinkError;
    }
    static public boolean getLoadEposLibraryOK()
    {
        return _bLoadEposLibraryOK;
    }

    static public boolean getInitializeParadigmEnvironmentOK()
    {
        return _bInitializeParadigmEnvironmentOK;
    }

    static public String getUser()
    {
        return _sUser;
    }

    /**
     * Returns null before initialization; after it, this also returns null when the native side
     * gives a 0 list pointer.
     */
    static public XtStudyInfoList getStudyInfoList()
    {
        if (ParadigmEnvironment == null)
            return null;
        return ParadigmEnvironment.getStudyInfoList();
    }

    /**
     * Unlike the two helpers below, this one does not check ParadigmEnvironment first; it returns
     * the survey only when the survey reports itself valid.
     */
    static public XtParadigmSurvey getParadigmSurvey(String sName, String sHost, int iSurveyType) throws Exception
    {
        if (iSurveyType == 1)
        {
            int kkk=0;
            kkk++;
        }
        // For example, name "Land3D" and host "srv1" give the key "Land3D@srv1".
        String sNameAtHost = sName + "@" + sHost;
        XtParadigmProject.setActiveSurvey(sName, sHost);
        XtParadigmSurvey survey = new XtParadigmSurvey(sNameAtHost, iSurveyType);
        boolean bIsValid = survey.getIsValid();
        String sLastError = survey.getLastError();
        // The survey's last error goes into the message, so callers see the native reason.
        if (!bIsValid)
            throw new Exception("Invalid survey : " + sName + " " + sHost + " : " + sLastError);

        if (!bIsValid)
        {
            System.out.println("Invalid survey : " + sName + " " + sHost);
        }
        else
        {
            int nLines = survey.getNumLineInfo();
            for (int i=0; i<nLines; i++)
            {
                XtLineInfo lineInfo = survey.getLineInfo(i);
                String sLineName = lineInfo.getName();
                long lineId = lineInfo.getId();
            }
        }
        return survey;
    }

    /**
     * Returns the line infos in index order from 0 to getNumLineInfo()-1, an empty list for a
     * survey without lines, and null before initialization.
     */
    static public List<XtLineInfo> getLineInfoList(String sSurvey, String sHost, int iSurveyType) throws Exception
    {
        if (ParadigmEnvironment == null)
            return null;
        String sNameAtHost = sSurvey + "@" + sHost;
        XtParadigmProject.setActiveSurvey(sSurvey, sHost);
        XtParadigmSurvey survey = new XtParadigmSurvey(sNameAtHost, iSurveyType);
        boolean bIsValid = survey.getIsValid();
        String sLastError = survey.getLastError();
        if (!bIsValid)
            throw new Exception("Invalid survey : " + sSurvey + " " + sHost + " : " + sLastError);

        ArrayList<XtLineInfo> list = new ArrayList<XtLineInfo>();
        int nLines = survey.getNumLineInfo();
        for (int i=0; i<nLines; i++)
        {
            XtLineInfo lineInfo = survey.getLineInfo(i);
            String sLineName = lineInfo.getName();
            list.add(lineInfo);
        }
        return list;
    }

    /**
     * Prints each line's name and id, then the file count, to standard output before it returns
     * the survey's file record list.
     */
    static public XtParadigmFileRecList getFileRecList(String sName, String sHost, int iSurveyType) throws Exception
    {
        if (ParadigmEnvironment == null)
            return null;
        String sNameAtHost = sName + "@" + sHost;
        XtParadigmProject.setActiveSurvey(sName, sHost);
        XtParadigmSurvey survey = new XtParadigmSurvey(sNameAtHost, iSurveyType);
        boolean bIsValid = survey.getIsValid();
        String sLastError = survey.getLastError();
        if (!bIsValid)
            throw new Exception("Invalid survey : " + sName + " " + sHost + " : " + sLastError);

        {
            int nLines = survey.getNumLineInfo();
            for (int i=0; i<nLines; i++)
            {
                XtLineInfo lineInfo = survey.getLineInfo(i);
                String sLineName = lineInfo.getName();
                long lineId = lineInfo.getId();
                System.out.println(sLineName);
                System.out.println(lineId);
            }
        }

        XtParadigmFileRecList fileRecList = survey.getFileRecList();
        int nFiles = fileRecList.size();
        System.out.println("nFiles = " + nFiles);
        return fileRecList;
    }

    /**
     * Only stores the user in the static field that all instances share; a later successful
     * initialize overwrites it.
     */
    XtEchos(String user)
    {
        _sUser = user;
    }

    static public boolean initialized()
    {
        if (ParadigmEnvironment == null)
            return false;
        return true;
    }

    /**
     * When the environment check for "Pecos" fails, this returns false with no dialog; a dialog
     * follows only a failed initialize.
     */
    static public boolean initializeAndShowErrorDialog()
    {
        boolean bEchosSetupOK = Environment.getIsEchosEnvironmentSetupOK("Pecos");
        if (!bEchosSetupOK)
        {
            return false;
        }
        else
        {
            boolean bEchosInitializedOk = initialize();
            if (bEchosInitializedOk == false)
            {
                //-- Show error dialog
                Exception lastError = getLastInitializeError();
                boolean bLoadLibraryOK = getLoadEposLibraryOK();
                boolean initializeParadigmOK = getInitializeParadigmEnvironmentOK();

                String sError = "Error connecting to Echos";
                // The library-load failure is reported before the environment-initialization one.
                if (bLoadLibraryOK == false)
                    sError = "Error loading Echos library";
                else if (initializeParadigmOK == false)
                    sError = "Error calling PG_InitializeApplication";

                String sErrorDetails = "";
                if (lastError != null)
                    sErrorDetails = lastError.getMessage();
                // The third argument of showMessageDialog is the title, so the exception text
                // shows as the title and the stage text as the body.
                JOptionPane.showMessageDialog(null, sError, sErrorDetails, JOptionPane.ERROR_MESSAGE);

                return false;
            }
            return bEchosInitializedOk;
        }
    }

    /**
     * Returns true again while ParadigmEnvironment is set. The early checks for user and release
     * return false without recording an error, so a later call tries again.
     */
    static public boolean initialize()
    {
        if (_lastInitializeError != null)
            return false;
        if (ParadigmEnvironment != null)
            return true;

        try
        {
            // When the stored user is empty, a dialog asks for one and the value is read again; if
            // it is still empty, initialization stops here.
            String sUserName = SharedApplicationData.singleton().getEchosUser();
            if (sUserName.equals(""))
            {
                EchosUserDialog.setEchosUserName();
            }
            sUserName = SharedApplicationData.singleton().getEchosUser();
            if (sUserName.equals(""))
            {
                JOptionPane.showMessageDialog(null, "Echos User is not set", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Without this variable the setup is treated as incomplete; the dialog explains how to
            // start a prepared shell.
            String sParadigmReleaseBrand = System.getenv("PG_RELEASE_BRAND");
            if (sParadigmReleaseBrand == null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Paradigm Echos environment is not setup, PG_RELEASE_BRAND not found\n");
                sb.append("Please exit , then run the following command in the shell before restarting\n");
                sb.append("pgstart -cmd=\"csh -f\"\n");
                sb.append("'pgstart' is located in the 'PGHOME/Applications/bin' directory\n");
                JOptionPane.showMessageDialog(null, sb.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else
            {
                //-- Here perform check to see if Paradigm release is supported
                boolean bParadigmVersionOK =
                        sParadigmReleaseBrand.equals("15") ||
                        sParadigmReleaseBrand.equals("15.5") ||
                        sParadigmReleaseBrand.equals("17") ||
                        sParadigmReleaseBrand.equals("18") ||
                        sParadigmReleaseBrand.equals("19")  ;
                // Only the listed release values pass; any other value shows a dialog and returns
                // false.
                if (bParadigmVersionOK == false)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Paradigm Echos environment for version " + sParadigmReleaseBrand + " is not supported yet\n");
                    JOptionPane.showMessageDialog(null, sb.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            // For example, release "18" gives "libXtEchos_18.so" under exeDir/lib, while release
            // "15" uses a fixed library name instead.
            String sLibraryName = "libXtEchos_" + sParadigmReleaseBrand + ".so";

            String exeDir = AppLauncher.getExecuteableDirectory();
            String sLibraryPath = exeDir + "/lib/" + sLibraryName;
            if (sParadigmReleaseBrand.equals("15") )
                sLibraryPath = exeDir + "/lib/libXtEchosLib.so";

            String sDebugPath = "/home/builduser/OpenGeo/Paradigm-15.5/arch/Linux_x64_2.12_i15/lib/" + sLibraryName;
            if (sParadigmReleaseBrand.equals("15") )
                sDebugPath = "/home/builduser/Paradigm-15/OpenGeo/arch/Linux_x64_2.5.0_il2/bin/" + sLibraryName;
            else if (sParadigmReleaseBrand.equals("17") )
                sDebugPath = "/home/builduser/OpenGeo/Paradigm-17/arch/Linux_x64_2.12_i15/lib/" + sLibraryName;
            // A library already present at the fixed build path for the release takes precedence
            // over the installed copy.
            File fDebugFile = new File(sDebugPath);
            if (fDebugFile.exists())
                sLibraryPath = fDebugFile.getAbsolutePath();

            //---- Load the native library ----
            try
            {
                File libraryPathFile = new File(sLibraryPath);
                // A missing file throws a plain Exception, which the outer catch records;
                // _unsatisfiedLinkError is set only when the linker itself fails.
                if (!libraryPathFile.exists())
                    throw new Exception("Missing Library file : " + sLibraryPath);
                // Every EchosInterfaceJNI call in the wrappers needs this load to have succeeded
                // first.
                System.load(sLibraryPath);
            }
            catch (UnsatisfiedLinkError e)
            {
                _unsatisfiedLinkError = e;
                throw new Exception("Error loading library : " + e.getMessage());
            }
            _bLoadEposLibraryOK = true;
            // The user is recorded only once the library has loaded.
            _sUser = sUserName;

            ParadigmEnvironment = new XtParadigmEnvironment();

            // The native initialize receives a list of four empty strings.
            XtStringList argsList = new XtStringList();
            argsList.add("");
            argsList.add("");
            argsList.add("");
            argsList.add("");

            // ParadigmEnvironment is cleared after a non-zero code here, so initialized() also
            // returns false.
            Result result = ParadigmEnvironment.initialize(argsList);
            if (result.getErrorCode() != 0)
            {
                ParadigmEnvironment = null;
                throw new Exception("Init Paradigm Environment failed: " + result.getErrorMessage());
            }
            _bInitializeParadigmEnvironmentOK = true;

            // The user is passed to the native side only after the environment initialized with
            // code 0.
            XtParadigmEposUser.setCurrentEposUser(_sUser);

            return true;
        }
        catch (Exception ex)
        {
            // Each Exception thrown in the steps above ends up here. Errors other than the
            // UnsatisfiedLinkError caught around the load are not caught and propagate to the
            // caller.
            _lastInitializeError = ex;
            return false;
        }
    }

    static public Exception getLastInitializeError()
    {
        return _lastInitializeError;
    }
    /**
     * Scans the lines in index order and returns the short name of the first line whose id equals
     * iLineID, or "" when none does.
     */
    static public String getLineName(int iLineID, XtParadigmSurvey survey) throws Exception
    {
        String sLineName = "";
        int nLines = survey.getNumLineInfo();
        for (int iLine=0; iLine<nLines; iLine++)
        {
            XtLineInfo lineInfo = survey.getLineInfo(iLine);
            if (lineInfo.getId() == iLineID)
            {
                sLineName = lineInfo.getShortName();
                break;
            }
        }
        return sLineName;
    }
}
