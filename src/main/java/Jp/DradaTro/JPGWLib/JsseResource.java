/*
 * Looks up a JSSE provider class name in the Jp.DradaTro.JPGWLib.Jsse resource bundle through one
 * shared instance built at class load, and falls back to the Sun SSL provider name.
 */
package Jp.DradaTro.JPGWLib;

import java.util.ResourceBundle;

/**
 * JSSEリソース管理クラス
 */
public final class JsseResource {

    private ResourceBundle resources = null;

    public static final String DEFAULT_PROVIDER = "com.sun.net.ssl.internal.ssl.Provider";

    private static JsseResource instance = new JsseResource();

    private JsseResource() {
        resources = ResourceBundle.getBundle("Jp.DradaTro.JPGWLib.Jsse");
    }

    public static JsseResource getInstance() {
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
