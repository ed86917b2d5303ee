/*
 * Persists the app's settings in the user-level Java Preferences store, as text values under fixed
 * uppercase keys. setInitialPrefs fills in any missing or blank key with a default, and
 * resetInitialPrefs overwrites every key with its default. The save methods write back the values
 * from one settings group at a time. The lookup methods read a value back as a String, Double or
 * Boolean. All of them share the one static prefs node, so a value saved by one method is what the
 * others read.
 */
import java.util.prefs.Preferences;

//Preferences initialization class & methods:
public class PreferencesInit {
    /**
     * The node path comes from the class name, so renaming or moving the class would point at a
     * new, empty node and drop all saved values.
     */
    static Preferences prefs = Preferences.userRoot().node(PreferencesInit.class.getName());
    
    /**
     * Seeds defaults without overwriting user choices: a key keeps its value unless it is missing
     * or only whitespace. For example, a stored THRESHOLD of "0" is kept, but "  " becomes "100".
     * Boolean keys such as OVERWRITE are not seeded here, so they rely on the default passed to
     * lookupPrefBoolean.
     */
    public void setInitialPrefs(){
        // Reading with "" as the default means a missing key comes back as "" and fails the
        // isBlank test below.
        String initDDToggle = prefs.get("DDTOGGLE","");
        String initBGToggle = prefs.get("BGTOGGLE","");
        String initThreshold = prefs.get("THRESHOLD","");
        String initPrerot = prefs.get("PREROTATION","");
        String initRot = prefs.get("ROTATION","");
        String initPad = prefs.get("PADDING","");
        String initMultiThreshold = prefs.get("MULTITHRESHOLD","");
        String initMultiTolerance = prefs.get("MULTITOLERANCE","");
        String initMultiMinSize = prefs.get("MULTIMINSIZE","");
        String initMultiMaxSize = prefs.get("MULTIMAXSIZE","");
        String initPrefix = prefs.get("PREFIX","");
        String initCore = prefs.get("CORE","");
        String initSuffix = prefs.get("SUFFIX","");
        String initNameSep1 = prefs.get("NAMESEP1","");
        String initNameSep2 = prefs.get("NAMESEP2","");
        String initFormat = prefs.get("FORMAT","");
        String initSizeopt = prefs.get("SIZEOPT","");
        String initSize = prefs.get("SIZE","");
        String initPathB = prefs.get("BATCHPATH","");
        String initChooseropt = prefs.get("CHOOSEROPT","");
        String initChooser = prefs.get("CHOOSER","");
        String initLastFolder = prefs.get("LASTFOLDER","");
        
        if(initDDToggle == null || initDDToggle.isBlank()) prefs.put("DDTOGGLE","Auto");
        if(initBGToggle == null || initBGToggle.isBlank()) prefs.put("BGTOGGLE","Auto");
        if(initThreshold == null || initThreshold.isBlank()) prefs.put("THRESHOLD","100");
        if(initPrerot == null || initPrerot.isBlank()) prefs.put("PREROTATION","0");
        if(initRot == null || initRot.isBlank()) prefs.put("ROTATION","0");
        if(initPad == null || initPad.isBlank()) prefs.put("PADDING","20");
        if(initMultiThreshold == null || initMultiThreshold.isBlank()) prefs.put("MULTITHRESHOLD","75");
        if(initMultiTolerance == null || initMultiTolerance.isBlank()) prefs.put("MULTITOLERANCE","1.1");
        if(initMultiMinSize == null || initMultiMinSize.isBlank()) prefs.put("MULTIMINSIZE","100");
        if(initMultiMaxSize == null || initMultiMaxSize.isBlank()) prefs.put("MULTIMAXSIZE","3000");
        if(initPrefix == null || initPrefix.isBlank()) prefs.put("PREFIX","");
        if(initCore == null || initCore.isBlank()) prefs.put("CORE","");
        if(initSuffix == null || initSuffix.isBlank()) prefs.put("SUFFIX","");
        if(initNameSep1 == null || initNameSep1.isBlank()) prefs.put("NAMESEP1","");
        if(initNameSep2 == null || initNameSep2.isBlank()) prefs.put("NAMESEP2","");
        if(initFormat == null || initFormat.isBlank()) prefs.put("FORMAT","Same as Source");
        if(initSizeopt == null || initSizeopt.isBlank()) prefs.put("SIZEOPT","None");
        if(initSize == null || initSize.isBlank()) prefs.put("SIZE","500");
        // Path defaults are built from the user.home system property plus "/Desktop/", so each
        // user gets their own Desktop folder.
        if(initPathB == null || initPathB.isBlank()) prefs.put("BATCHPATH",System.getProperty("user.home")+"/Desktop/");
        if(initChooseropt == null || initChooseropt.isBlank()) prefs.put("CHOOSEROPT","Open to Last Folder");
        if(initChooser == null || initChooser.isBlank()) prefs.put("CHOOSER",System.getProperty("user.home")+"/Desktop/");
        if(initLastFolder == null || initLastFolder.isBlank()) prefs.put("LASTFOLDER",System.getProperty("user.home")+"/Desktop/");
    }
    
    /**
     * Unlike setInitialPrefs, this overwrites every key at once, including the boolean flags,
     * which it stores as true or false.
     */
    public void resetInitialPrefs(){
        prefs.putBoolean("DDBYPASS", false);
        
        prefs.put("DDTOGGLE", "Auto");
        prefs.put("BGTOGGLE", "Auto");
        prefs.put("THRESHOLD", "100");
        prefs.put("PREROTATION", "0");
        prefs.put("ROTATION", "0");
        prefs.put("PADDING", "20");
        
        prefs.put("MULTITHRESHOLD", "75");
        prefs.put("MULTITOLERANCE", "1.1");
        prefs.put("MULTIMINSIZE", "100");
        prefs.put("MULTIMAXSIZE", "3000");
        
        prefs.putBoolean("CORENAME", false);
        prefs.putBoolean("PREFIXITERATE", false);
        prefs.putBoolean("COREITERATE", false);
        prefs.putBoolean("SUFFIXITERATE", false);
        prefs.put("PREFIX", "");
        prefs.put("CORE", "");
        prefs.put("SUFFIX", "");
        prefs.put("NAMESEP1", "");
        prefs.put("NAMESEP2", "");
        prefs.put("FORMAT", "Same as Source");
        prefs.put("SIZEOPT", "None");
        prefs.put("SIZE", "500");
        
        // OVERWRITE is the only boolean that resets to true; every other flag here resets to
        // false.
        prefs.putBoolean("OVERWRITE", true);
        prefs.putBoolean("USEBATCHPATH", false);
        prefs.put("BATCHPATH", System.getProperty("user.home")+"/Desktop/");
        
        prefs.put("CHOOSEROPT", "Open to Last Folder");
        prefs.put("CHOOSER", System.getProperty("user.home")+"/Desktop/");
        
        prefs.put("LASTFOLDER", System.getProperty("user.home")+"/Desktop/");
    }
    
    /**
     * Returns def only when the key has no stored value; a stored blank string is returned as is.
     */
    public String lookupPrefString(String field, String def){
        return prefs.get(field, def);
    }
    
    /**
     * The stored text or def is parsed, so "1.1" gives 1.1, but any non-numeric text, including
     * "", throws NumberFormatException.
     */
    public Double lookupPrefDouble(String field, String def){
        return Double.valueOf(prefs.get(field, def));
    }
    
    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so an unexpected stored value
     * reads as false. A null def becomes the text "null" and also reads as false.
     */
    public Boolean lookupPrefBoolean(String field, Boolean def){
        return Boolean.valueOf(prefs.get(field, String.valueOf(def)));
    }
    /**
     * Preferences.put rejects a null key or value with NullPointerException, so callers must pass
     * non-null text.
     */
    public static void setPrefString(String field, String def){
        prefs.put(field, def);
    }

    /**
     * Writes "true" or "false", the same text putBoolean stores, so these values can be read back
     * through lookupPrefBoolean. A null Boolean is stored as "null" and later reads as false.
     */
    public static void setPrefBoolean(String field, Boolean def){
        prefs.put(field, String.valueOf(def));
    }
    
    /**
     * Each argument is stored verbatim with no validation, so a non-numeric threshold saved here
     * surfaces later as a parse failure in lookupPrefDouble.
     */
    public static void saveDefaultValuesFromTabProcessing(String pThresh, String pRotI, String pRotF, String pPad){
        setPrefString("THRESHOLD",pThresh);
        setPrefString("PREROTATION",pRotI);
        setPrefString("ROTATION",pRotF);
        setPrefString("PADDING",pPad);
    }
    
    public static void saveDefaultValuesFromTabDetection(String dThresh, String dTol, String dMin, String dMax){
        setPrefString("MULTITHRESHOLD",dThresh);
        setPrefString("MULTITOLERANCE",dTol);
        setPrefString("MULTIMINSIZE",dMin);
        setPrefString("MULTIMAXSIZE",dMax);
    }
    
    /**
     * The key names must match those in setInitialPrefs and resetInitialPrefs. A misspelled key
     * would create a separate entry that nothing reads.
     */
    public static void saveDefaultValuesFromTabOutput(Boolean oCoreName, Boolean oIncrP,Boolean oIncrC, Boolean oIncrS, String oPrefix, String oCore, String oSuffix, String oSep1, String oSep2, String oFormat, String oResizeOpt, String oResizeSize, Boolean oOverwrite, Boolean oOutput, String oOutputLocation){
        setPrefBoolean("CORENAME",oCoreName);
        setPrefBoolean("PREFIXITERATE",oIncrP);
        setPrefBoolean("COREITERATE",oIncrC);
        setPrefBoolean("SUFFIXITERATE",oIncrS);
        
        setPrefString("PREFIX",oPrefix);
        setPrefString("CORE",oCore);
        setPrefString("SUFFIX",oSuffix);
        
        setPrefString("NAMESEP1",oSep1);
        setPrefString("NAMESEP2",oSep2);
        setPrefString("FORMAT",oFormat);
        
        setPrefString("SIZEOPT",oResizeOpt);
        setPrefString("SIZE",oResizeSize);
        
        setPrefBoolean("OVERWRITE",oOverwrite);
        
        setPrefBoolean("USEBATCHPATH",oOutput);
        setPrefString("BATCHPATH",oOutputLocation);
    }
    
    /**
     * DDBYPASS is stored as boolean text, while DDTOGGLE and BGTOGGLE hold labels such as "Auto".
     */
    public static void saveDefaultValuesFromMain(Boolean tglBypass, String tglDD,String tglBG){
        setPrefBoolean("DDBYPASS",tglBypass);
        setPrefString("DDTOGGLE",tglDD);
        setPrefString("BGTOGGLE",tglBG);
    }
    
    /**
     * Only CHOOSEROPT and CHOOSER are written; LASTFOLDER is left unchanged by this method.
     */
    public static void saveDefaultValuesFromSettingsInterface(String chbChooser, String txtChooser){
        setPrefString("CHOOSEROPT",chbChooser);
        setPrefString("CHOOSER",txtChooser);
    }

}
