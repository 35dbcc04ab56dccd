/*
 * Builds and caches the function catalogue for the current UI language: one base XML file plus
 * every module function file listed in a text resource, merged into one FunctionTypes. get reloads
 * everything whenever the language differs from the one loaded last, and otherwise returns the
 * cached object. Resource names take an English variant when the lowercased language code starts
 * with "en_"; any other language uses the default files.
 */
package kd.ssc.function;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class SscFunctionTypes {
    private static Log log = LogFactory.getLog(SscFunctionTypes.class);

    public static final String FuncFile_SSC = "/SSC_BillFuncTypes.xml";
    //Multilingual en_US
    private static final String FUNCFILE_FI_DAP_EN_US = "/SSC_BillFuncTypes.en_US.xml";
    public static final String SSCFuncModelDefineFile = "/func/ssc/sscfuncmodules.txt";
    private static final String FUNC_PATH = "/func/ssc/";
    private static final String FUNC_END_SUFFIX = ".func";
    private static final String FUNC_END_LANG = "en_US";


    /**
     * Shared cache and the language it was built for, read and written only inside the
     * synchronized get. Switching languages back and forth rebuilds the catalogue each time.
     */
    private static FunctionTypes sysSscFuncs = null;
    private static  String sysLanguage = null;

    public synchronized static FunctionTypes get() {
        String language = ResManager.getLanguage();
        // On the first call the cached language is null, so the catalogue always loads then.
        if(!language.equals(sysLanguage)) {
            // fi system func
            URL url = FunctionTypes.class.getResource(getFuncFileName());
            sysSscFuncs  = FunctionTypes.get(url, false);
            // app sys func
            FunctionTypes bizBillFuncTypes = loadBizCloudFuncTypes();
            // Module groups and function types are appended after the base catalogue's own
            // entries.
            sysSscFuncs.getFunctionGroups().addAll(bizBillFuncTypes.getFunctionGroups());
            sysSscFuncs.getFunctionTypes().addAll(bizBillFuncTypes.getFunctionTypes());
        }
        // Recorded only after loading completes, so an exception during loading leaves the old
        // language in place and the next call tries again.
        sysLanguage =language;
        return sysSscFuncs;
    }

    public static FunctionTypes loadBizCloudFuncTypes(){
        FunctionTypes functionTypes = new  FunctionTypes();
        // Paths with a leading slash resolve from the classpath root. If the module list resource
        // is missing, an empty catalogue is returned.
        InputStream modulesStream = FunctionTypes.class.getResourceAsStream(SSCFuncModelDefineFile);
        if(modulesStream != null) {
            BufferedReader modulesReader = null;
            try {
                modulesReader = new BufferedReader(new InputStreamReader(modulesStream));
                // first line lists the module names, comma separated
                String modules = modulesReader.readLine();
                if(StringUtils.isNotEmpty(modules)){
                    // Names are neither trimmed nor filtered, so "a, b" looks for a module named "
                    // b". Any module whose resource is missing is skipped by the null URL check.
                    String[] mos = modules.split(",");
                    if(mos != null && mos.length > 0){
                        for(String m : mos){
                            URL url = FunctionTypes.class.getResource( getFuncPath(m) );
                            if(url != null) {
                                FunctionTypes appFuncs = FunctionTypes.get(url, false);
                                functionTypes.getFunctionGroups().addAll(appFuncs.getFunctionGroups());
                                functionTypes.getFunctionTypes().addAll(appFuncs.getFunctionTypes());
                            }
                        }
                    }
                }

            } catch (IOException e) {
                log.error(e);
            }finally {
                // Closing the reader also closes the underlying resource stream.
                if(modulesReader != null){
                    try {
                        modulesReader.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }

        }
        return functionTypes;
    }



    /**
     * Any language code that starts with "en_", in any letter case, selects the English base file.
     */
    private static String getFuncFileName() {
        String language = ResManager.getLanguage().toLowerCase();
        if(language.startsWith("en_")){
            return FUNCFILE_FI_DAP_EN_US;
        }
        return FuncFile_SSC;
    }

    /**
     * For module "Task" under "en_US" the path is "/func/ssc/task.en_US.func"; under any other
     * language it is "/func/ssc/task.func".
     */
    private static String getFuncPath(String module) {
        String language = ResManager.getLanguage().toLowerCase();
        StringBuilder sb = new StringBuilder(FUNC_PATH);
        sb.append(module.toLowerCase());
        if(language.startsWith("en_")){
            sb.append(".").append(FUNC_END_LANG);
        }
        sb.append(FUNC_END_SUFFIX);
        return sb.toString();

    }



}
