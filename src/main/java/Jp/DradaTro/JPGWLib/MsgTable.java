/*
 * Turns numeric error codes into "code: text" strings, using entries read from a message file by
 * the Table constructor.
 */
package Jp.DradaTro.JPGWLib;

/**
 * エラーコードリソース管理クラス<br>
 */
class MsgTable extends Table {

    /**
     * 未定義時の文言
     */
    public final static String UNDEFIND = "undefined message.";

    /**
     * コンストラクタ<br>
     * @param filename メッセージファイル名
     */
    public MsgTable(String filename) {
	super(filename);
    }

    /** 文言取得メソッド<br>
     * %d部分の文字列を置換します。
     * @param errorcode エラーコード
     * @param option1 %d部分の文字列
     */
    public String find(String errorcode, String option1) {
	String message = "";
	try {
	    // 数値でないコードは未定義扱い
	    Integer.parseInt(errorcode);
	    message = (String)get(errorcode);
	    if(message == null)
		throw new Exception();
	    if(option1 != null) {
		// Only the first %d is replaced, or the first %s if there is no %d; for example "limit %d
		// over" with option1 "5" becomes "limit 5 over".
		int position = message.indexOf("%d");
		if(position == -1)
		    position = message.indexOf("%s");
		if(position != -1)
		    message = message.substring(0, position) + option1 + message.substring(position + 2);
	    }
	    message = errorcode + ": " + message;
	} catch(Exception e) {
	    // A non-numeric or null code or an absent key gives "code: undefined message." instead of
	    // throwing.
	    message = errorcode + ": " + UNDEFIND;
        }
		
	return message;
    }

    /** 文言取得メソッド
     * @param errorcode エラーコード
     */
    public String find(String errorcode) {
	String returnStr = null;
	try {
	    Integer.parseInt(errorcode);
	    // Unlike the two-argument find, an unknown or non-numeric code gives null here.
	    if(containsKey(errorcode))
	    	returnStr = errorcode + ": " + get(errorcode);
        } catch(Exception e) {
        }
	return returnStr;
	}
    }
