/*
 * Looks up a JCE provider class name in the Jp.DradaTro.JPGWLib.Jce resource bundle through one
 * shared instance built at class load, and falls back to the SunJCE provider name.
 */
package Jp.DradaTro.JPGWLib;

import java.util.ResourceBundle;

/**
 * JCEリソース管理クラス
 */
public final class JceResource {

    private ResourceBundle resources = null;

    public static final String DEFAULT_PROVIDER = "com.sun.crypto.provider.SunJCE";

    private static JceResource instance = new JceResource();

    private JceResource() {
        resources = ResourceBundle.getBundle("Jp.DradaTro.JPGWLib.Jce");
    }

    public static JceResource getInstance() {
        return instance;
    }

    public String find(String key){
        String value;
        try{
            // A missing key, a non-String value or a null value all reach the catch, so find never
            // returns null.
            value = (String) resources.getObject(key);
            if(value == null)
                throw new Exception();
        } catch (Exception e) {
            value = DEFAULT_PROVIDER;
        }

        return value;
    }    
}
