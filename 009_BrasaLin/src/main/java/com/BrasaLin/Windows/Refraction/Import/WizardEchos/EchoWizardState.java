/*
 * Holds the Echos wizard's state on top of the inherited import settings: output folder, chosen
 * file index, survey, configuration, processor and offsets. One static array of refraction
 * projects is shared by every instance and reached through the static getter and setter. The
 * static block runs once at class load: it fills that array and builds the configuration name
 * before any instance exists. Each instance then builds its own Echos configuration from that
 * name. The constructor resets the project indices only when the shared array has been cleared.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Echos.EchoProcessor;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.Echos.EchoConfig;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings;

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
//           The State of the Echos Wizard                                    //
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
public class EchoWizardState extends SegyImportSettings {

    ////////////////////////////////////////////////////////////////////////////
    //                               Constants                                //
    ////////////////////////////////////////////////////////////////////////////
    /// name passed to the Echos configuration
    private static final String cacheName;

    ////////////////////////////////////////////////////////////////////////////
    //                               Variables                                //
    ////////////////////////////////////////////////////////////////////////////
    public String title2 = "";
    /// shared array of refraction projects
    private static RefractionProject[] refractionCache;
    /// the current output folder for the survey
    public String outputPath = "";
    /// the desired file index
    public int selectedIndex = -1;
    /// the Echos survey
    public XtParadigmSurvey survey = null;
    /// the configuration for Echos
    public EchoConfig echoConfig = new EchoConfig(cacheName, true);
    /// the processor for the Echos
    public EchoProcessor echoProcessor;
    /// copy of the offsets
    public int[] offsets = null;

    static {
        // The field has no initializer, so at class load this test is always true and a three-slot
        // array is installed; later callers may replace it with the setter.
        if (getRefractionCache() == null) {
            setRefractionCache(new RefractionProject[3]);
        }
        //decode the name
        char[] decodedChars = "".toCharArray();
        // Each char is XORed with key ^ mask, the mask picked by index % 7, so the masks repeat
        // every seven chars; for example, index 3 uses 11 ^ 37 = 46.
        int key = 11;
        for (int index = 0; index < decodedChars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 37;
                    break;
                case 4:
                    mask = 88;
                    break;
                case 5:
                    mask = 26;
                    break;
                default:
                    mask = 34;
                    break;
            }
            decodedChars[index] = (char) (decodedChars[index] ^ (key ^ mask));
        }
        // Assigned here, before any instance is built, so the echoConfig field initializer always
        // sees the final name; intern() returns the pooled copy of an equal string.
        cacheName = new String(decodedChars).intern();
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //                                Setters                                 //
    ////////////////////////////////////////////////////////////////////////////
    public static void setRefractionCache(RefractionProject[] cache) {
        // Replaces the array for all instances at once; passing null makes the next constructor
        // call reset the project indices.
        refractionCache = cache;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //                                Getters                                 //
    ////////////////////////////////////////////////////////////////////////////
    public static RefractionProject[] getRefractionCache() {
        return refractionCache;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                              Constructors                              //
    ////////////////////////////////////////////////////////////////////////////
    public EchoWizardState() {
        
        //reset the project indices when no shared array is set
        if (getRefractionCache() == null) {
            // Only reached after setRefractionCache(null), because the static block fills the
            // array at class load; the new four-entry array starts as all zeros.
            RefractionProject.setIndices(new int[4]);
        }
        
    }
}
