package Jp.DradaTro.JPGWLib;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * クエリストリング(メッセージ文字列)クラス.<br>
 * 通信用のメッセージと格納方式を同一化します。<br>
 * 型は下記<br>
 * [フィールド名] = [フィールド値]<br>
 * 各フィールドは"&"で連結します。<br>
 * 
 * <pre>
 * 例 : 
 * RESULT=0&MSG=&T_MONEY=1000&T_TIME=200506221609011
 * </pre>
 * 
 * 使い方 : <br>
 * 代表的な使い方を以下に示す。
 * 
 * <pre>
 * 1）常にクエリストリングから読み込み、メッセージの簡易な構築を行う場合。
 *    String queryString = "T_MONEY=1000&T_TIME=200506221609011"
 *    QueryString query = new QueryString(queryString, QueryString.DECODE_EUC);
 *    
 *    query.get(&quot;T_MONEY&quot;);
 *    query.get(&quot;T_TIME&quot;);
 * 
 *    QueryString.toString();
 * 
 * 2）内部表現から読み込む場合。
 *    QueryString orgQuery = new QueryString(queryString, QueryString.NONE);
 *    QueryString query = new QueryString(orgQuery, QueryString.ENCODE);
 *    QueryString query = new QueryString(orgQuery, QueryString.DECODE);
 * </pre>
 */
class QueryString extends Hashtable {

    /**
     * NONE(変換無し)オプション
     */
    public static final int NONE = 0;
    /**
     * DECODEオプション
     */
    public static final int DECODE = 1;
    /**
     * ENCODEオプション
     */
    public static final int ENCODE = 2;
    /**
     * DECODE_EUCオプション
     */
    public static final int DECODE_EUC = 3;

    /**
     * コンストラクタ<br>
     * @param hash 初期化ハッシュ
     * @param decode デコードオプションフラグ
     */
    public QueryString(Hashtable hash, int decode){
	// A null argument leaves the table empty.
	if(hash == null)
	    return;		// not be inited.
		
	init(hash, decode);
    }

    /**
     * コンストラクタ<br>
     * POSTもしくはGETで受け取った文字列を初期化します。
     * @param queryString クエリ文字列
     * @param decode デコードオプションフラグ
     */
    public QueryString(String queryString, int decode) {

	if ( queryString == null )
	    return;		// not be inited.
		
	// Empty tokens such as those from "&&" are skipped, and tokens without "=" are dropped. A
	// repeated key keeps its last value.
	StringTokenizer st = new StringTokenizer(queryString, "&");
	Hashtable value = new Hashtable();
	String tmp = "";
	while (st.hasMoreTokens()) {
	    tmp = st.nextToken();
	    int pos = tmp.indexOf("=");
	    if(pos == -1)
		continue;
	    // The split happens at the first "=", so "A=b=c" gives A → "b=c" and "MSG=" gives MSG →
	    // "".
	    value.put(tmp.substring(0, pos), tmp.substring(pos + 1));
	}

	init(value, decode);
    }
	
    /** 値取得メソッド
     * @param key フィールド名
     */
    public String get(String key){
	// Returns null for an absent key.
	return (String)super.get(key);
    }
	
    /** 初期化を行います。
     * @param hash 初期化ハッシュ
     * @param decode デコードオプションフラグ
     */
    private void init(Hashtable hash, int decode) {
	
	// Any other option value leaves the table empty.
	switch(decode) {
	case NONE: //変換なし
	    putAll(hash);
	    break;
		
	case DECODE:

	    //Copy keys to Query.
	    Enumeration keys = hash.keys();
	    String key = null;
	    String value = null;
	    while(keys.hasMoreElements()){
	        key = (String)keys.nextElement();
	        value = (String)hash.get(key);
		try {
		    // An entry that fails to decode, for example because of a malformed "%" sequence, is
		    // dropped without any error.
		    put(URLDecoder.decode(key), URLDecoder.decode(value));
		}catch(Exception e){
                }
	    }
	    break;

	case ENCODE:

	    keys = hash.keys();
	    key = null;
	    value = null;
	    while(keys.hasMoreElements()){
	    	key = (String)keys.nextElement();
		value = (String)hash.get(key);
		try {
		    put(URLEncoder.encode(key), URLEncoder.encode(value));
		}catch(Exception e){
		}
	    }
	    break;
		
	case DECODE_EUC:

	    keys = hash.keys();
	    key = null;
	    value = null;
	    while(keys.hasMoreElements()){
		key = (String)keys.nextElement();
		value = (String)hash.get(key);
		try {
		    // The key is URL-decoded with the platform charset. The value is decoded byte by byte
		    // and then read as EUC-JP. An entry that fails here is dropped.
		    put(URLDecoder.decode(key), new String(decode(value), "EUC-JP"));
		} catch(Exception e) {
                }
	    }
	    break;
        }
    }

    /**
     * 文字列変換メソッド<br>
     * @return String 文字列
     */
    public String toString(){
	// Hashtable order is unspecified, so the output field order can differ from the input. Values
	// are written as stored, with no re-encoding.
	Enumeration keys = keys();
	String key = null;
	StringBuffer sb = new StringBuffer();
	while(keys.hasMoreElements()){
            key = (String)keys.nextElement();
            sb.append(key);
            sb.append("=");
            sb.append(get(key));
            if(keys.hasMoreElements())
	        sb.append("&");
	}

	return sb.toString();
    }

    /**
     * デコードメソッド<br>
     * ※EUCデコード用
     */
    private static byte[] decode(String s) throws Exception {

	StringBuffer sb = new StringBuffer();
	// Each "%XX" becomes one char in the range 0–255. ISO-8859-1 maps each such char back to
	// exactly one byte, so "%A4%A2" gives the bytes 0xA4 0xA2 intact for the EUC-JP step. A
	// truncated escape such as a trailing "%4" throws.
	for(int i = 0; i < s.length(); i++){
	    char c = s.charAt(i);
        switch(c) {
	case '+':
	    sb.append(' ');
	    break;
	case '%':
	    try {
		sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
		i += 2;
	    } catch(Exception e) {
		throw new Exception();
	    }
	    break;
            default:
	        sb.append(c);
	        break;
            }
	}

	String result = sb.toString();
	byte bytes[] = result.getBytes("8859_1");
	return bytes;
    }
}
