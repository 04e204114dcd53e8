package Jp.DradaTro.JPGWLib;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *	JPGWLib でのパラメータを扱うクラスです。<br>
 *	設定ファイルから、一度に読み込むことができます。
 */
public class Config extends Properties {
	/** LIB_ROOT フィールド */
	public static final String LIB_ROOT = "LIB_ROOT";
	/** CCPS_HOSTS フィールド */
	public static final String CCPS_HOSTS = "CCPS_HOSTS";
	/** SECRET フィールド */
	public static final String SECRET = "SECRET";
	/** KEY_HA1 フィールド */
	public static final String KEY_HA1 = "KEY_HA1";
	/** TRUSTED_HOSTS フィールド */
	public static final String TRUSTED_HOSTS = "TRUSTED_HOSTS";
	/** CERT_FILE フィールド */
	public static final String CERT_FILE = "CERT_FILE";
	/** ACCEPTS フィールド */
	public static final String ACCEPTS = "ACCEPTS";
	/** URL_PAY_TO フィールド */
	public static final String URL_PAY_TO = "URL_PAY_TO";
	/** ACCEPT_LANG フィールド */
	public static final String ACCEPT_LANG = "ACCEPT_LANG";
	/** AC_TABLE フィールド */
	public static final String AC_TABLE = "AC_TABLE";
	/** MSG_TABLE フィールド */
	public static final String MSG_TABLE = "MSG_TABLE";
	/** TIMEOUT フィールド */
	public static final String TIMEOUT = "TIMEOUT";
	/** USE_PENDING_LOGGING フィールド */
	public static final String USE_PENDING_LOGGING = "USE_PENDING_LOGGING";
	/** PENDING_DIR フィールド */
	public static final String PENDING_DIR = "PENDING_DIR";
	/** USE_HTTP_PROXY フィールド */
	public static final String USE_HTTP_PROXY = "USE_HTTP_PROXY";
	/** HTTP_PROXY_HOST フィールド */
	public static final String HTTP_PROXY_HOST = "HTTP_PROXY_HOST";
	/** SSL_ALGORITHM フィールド */
	public static final String SSL_ALGORITHM = "SSL_ALGORITHM";
	/** 広告表示フラグ */
	public static final String AD_FLAG = "AD_FLAG";
	/** 広告ファイルのcharset */
	public static final String AD_CHARSET = "AD_CHARSET";
	/** 広告のスケール */
	public static final String AD_SCALE = "AD_SCALE";

	/** "true" */
	public static final String TRUE = "true";
	/** "false" */
	public static final String FALSE = "false";

	/**
	 * 広告表示フラグを設定します。
	 * @see Config#getAdFlag
	 */
	public void setAdFlag(String adFlag) {
		put(AD_FLAG,adFlag);
	}

	/**
	 *  広告表示フラグを取得します。
	 * @return 広告表示フラグ
	 * @see Config#setAdFlag
	 */
	public String getAdFlag() {
		return get(AD_FLAG);
	}

	/**
	 * 広告ファイルのcharsetを設定します。
	 * @see Config#getAdCharset
	 */
	public void setAdCharset(String adCharset) {
		put(AD_CHARSET, adCharset);
	}

	/**
	 * 広告ファイルのcharsetを取得します。
	 * @return 広告ファイルのcharset
	 * @see Config#setAdCharset
	 */
	public String getAdCharset() {
		return get(AD_CHARSET);
	}

	/**
	 * 広告スケールを設定します。
	 * @see Config#getAdScale
	 */
	public void setAdScale(String adScale) {
		put(AD_SCALE, adScale);
	}

	/**
	 * 広告スケールを取得します。
	 * @return 広告スケール
	 * @see Config#setAdScale
	 */
	public String getAdScale() {
		return get(AD_SCALE);
	}

	/** default values */
	public String[][] DEFAULT_VALUES = {
		{ LIB_ROOT, "/usr/local/dradatro/jpgwlib" },
		{
			CCPS_HOSTS,
			"https://pay5.gateway.example:443/,http://pay6.gateway.example:443/" },
		{ SECRET, "secret" },
		{ KEY_HA1, "000000000000000000000000000000000000" },
		{
			TRUSTED_HOSTS,
			"pay1.gateway.example,pay2.gateway.example,pay3.gateway.example,"
				+ "pay4.gateway.example,pay5.gateway.example,pay6.gateway.example,"
				+ "pay7.gateway.example,pay8.gateway.example,pay9.gateway.example" },
		{ CERT_FILE, "cckkca" },
		{ ACCEPTS, "mc,dc" },
		{ URL_PAY_TO, "http://www.gateway.example/payment.cgi" },
		{ ACCEPT_LANG, "ja" },
		{ AC_TABLE, "actioncode.def" },
		{ MSG_TABLE, "msg_table" },
		{ TIMEOUT, "120" },
		{ USE_PENDING_LOGGING, "false" },
		{ PENDING_DIR, "pending" },
		{ USE_HTTP_PROXY, "false" },
		{ HTTP_PROXY_HOST, "localhost:8080" },
		{ SSL_ALGORITHM, "SunX509" },
		{ AD_FLAG, "0" },
		{ AD_CHARSET, "UTF-8" },
		{ AD_SCALE, "001" }};

	/**
	 *	ファイル名を指定し、Config クラスインスタンスを作成します。
	 *	@param filename	Config ファイルを指定します。
	 */
	public Config(String filename) throws Exception {
		// Defaults are loaded first and file entries override them; keys absent from the file keep
		// their default.
		init();
		FileInputStream fis = new FileInputStream(filename);
		try {
			load(fis);
		}
		finally {
			fis.close();
		}
		return;
	}

	/**
	 *  Property オブジェクトからProperty Listを読み込みます。
	 *  @param prop 読み込み元のPropertyオブジェクト
	 *  @throws Exception */
	public Config(Properties prop) throws Exception {
		// Defaults first, then every entry of prop overrides them.
		this.init();
		this.putAll(prop);
		return;
	}

	void init() {
		// DEFAULT_VALUES is an instance field, initialised before any constructor body runs, so
		// init() always sees it filled.
		Iterator i = Arrays.asList(DEFAULT_VALUES).iterator();
		while (i.hasNext()) {
			String[] kv = (String[])i.next();
			put(kv[0], kv[1]);
		}
		return;
	}

	/** コンストラクタ */
	protected Config() {
		init();
		return;
	}

	/** クローンを作成します。 */
	public Object clone() {
		Config copy = new Config();
		Iterator i = this.keySet().iterator();
		while(i.hasNext()) {
			String k = (String)i.next();
			// The fresh Config already holds the defaults, and every key here overwrites them.
			// Keys and values must be Strings or the casts throw.
			copy.put(k, get(k));
		}
		return copy;
	}

	/**  	secret 値を取得します。
	 *	@return	secret値
	 *	@see Config#setSecret
	 */
	public String getSecret() {
		return get(SECRET);
	}

	/**
	 *	secret 値を接続情報へ保存します。
	 *	@param	secret 値
	 *	@see Config#getSecret
	 */
	public void setSecret(String secret) {
		put(SECRET, secret);
		return;
	}

	/** KeyHA1 値を取得します。
	 *	@return KeyHA1値
	 *	@see Config#setKeyHA1
	 */
	public String getKeyHA1() {
		return get(KEY_HA1);
	}

	/** KeyHA1 値を接続情報へ保存します。
	 *	@param keyHA1 KeyHA1値
	 *	@see Config#getKeyHA1
	 */
	public void setKeyHA1(String keyHA1) {
		put(KEY_HA1, keyHA1);
		return;
	}

	/**
	 *	ACCEPT LANGUAGE を設定します。
	 *	@param	lang	lang
	 *	@see Config#getAcceptLanguage
	 */
	public void setAcceptLanguage(String lang) {
		put(ACCEPT_LANG, lang);
		return;
	}

	/** ACCEPT LANGUAGE を取得します。
	 *	@return ACCEPT LANGUAGE
	 *	@see Config#setAcceptLanguage
	 */
	public String getAcceptLanguage() {
		return get(ACCEPT_LANG);
	}

	/** PaymentServer接続のタイムアウト秒を設定します。
	 *	@param	sec	タイムアウト秒
	 *	@see Config#getTimeOut
	 */
	public void setTimeOut(int sec) {
		put(TIMEOUT, Integer.toString(sec));
		return;
	}

	/** PaymentServer接続のタイムアウト秒を取得します。
	 *	@return	タイムアウト秒
	 *	@see Config#setTimeOut
	 */
	public int getTimeOut() {
		// Reads the trimmed value; an empty or non-numeric TIMEOUT throws NumberFormatException.
		return Integer.parseInt(get(TIMEOUT));
	}

	/** 保留ログの保存場所を設定します。
	 *	@param pendingDir 保留ログの保存場所
	 *	@see Config#getPendingDir
	 */
	public void setPendingDir(String pendingDir) {
		put(PENDING_DIR, pendingDir);
		return;
	}

	/** 保留ログの保存場所を取得します。
	 *	@return 保留ログの保存場所
	 *	@see Config#setPendingDir
	 */
	public String getPendingDir() {
		// Returns the directory resolved against LIB_ROOT, while the setter stores the raw value.
		return getPath(PENDING_DIR);
	}

	/** 保留ログを書き出すかどうかを設定します。
	 *	@param flag 保留ログの書き出し状態
	 *	@see Config#getUsePendingLogging
	 */
	public void setUsePendingLogging(boolean flag) {
		if (flag) {
			put(USE_PENDING_LOGGING, TRUE);
		}
		else {
			put(USE_PENDING_LOGGING, FALSE);
		}
		return;
	}

	/** 保留ログを書き出すかどうかを取得します。
	 *	@return 保留ログの書き出し状態
	 *	@see Config#setUsePendingLogging
	 */
	public boolean getUsePendingLogging() {
		return getBool(USE_PENDING_LOGGING);
	}


	/*　Properties にある各種設定値を取得します。 */
	/** 指定されたキーに対応するプロパティ値が真かどうかを判断します。<br>
	 *	キーが存在しない場合は偽と判断されます。<br>
	 *	@param key プロパティーキー
	 *	@return 対応するプロパティ値が真の場合 true.
	 */
	public boolean getBool(String key) {
		String val = get(key);
		// A missing key reads as "", so the result is false; "TRUE" and " true " count as true
		// after trimming.
		if (val.equalsIgnoreCase(TRUE)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 *	親クラスの Hashtable.get() を使い、
	 *	存在しなかった場合に null ではなく、"" を返します。
	 *	値の前後の空白は取り除かれます。
	 *	@param key プロパティーキー
	 *	@return プロパティ値
	 */
	public String get(String key) {
		// Values are trimmed on read, not at put, so stored values keep any surrounding spaces.
		String value = (String) super.get(key);
		if (value == null) {
			value = "";
		}
		return value.trim();
	}

	/** 親クラスの Hashtable.put() でプロパティを put します。
	 *	@param key プロパティーキー
	 *	@param value プロパティ値
	 */
	public void put(String key, String value) {
		// Hashtable rejects a null key or value with NullPointerException.
		super.put(key, value);
		return;
	}

	/** PaymentServer列を取得します。
	 *	@return ホスト名をVectorとして返します。
	 */
	public Vector getCCPSHosts() {
		Vector v = new Vector();
		StringTokenizer e = new StringTokenizer(get(CCPS_HOSTS), ",");
		while (e.hasMoreElements()) {
			String h = (String) e.nextElement();
			v.add(h.trim());
		}
		return v;
	}

	/** パスを作成します。
	 *	@param key	key
	 *	@return	パス名
	 */
	public String getPath(String key) {
		return completePath(get(LIB_ROOT), get(key));
	}

	/**
	 *	root (ディレクトリ名) と path を統合し、絶対パスを作成します。<br>
	 *	path が絶対パスである場合、そのまま返します。
	 *	@param root ルート名
	 *	@param path パス名
	 *	@return 作成されたパス
	 */
	public static String completePath(String root, String path) {
		// On Unix, root "/usr/local/dradatro/jpgwlib" and path "cckkca" give
		// "/usr/local/dradatro/jpgwlib/cckkca".
		File f1 = new File(path);
		if (f1.isAbsolute()) {
			return f1.getAbsolutePath();
		}
		else {
			File f2 = new File(root, path);
			return f2.getAbsolutePath();
		}
	}

	/** sslアルゴリズムを取得します。
	 *	@return sslアルゴリズム
	 */
	public String getSslAlgorithm()
	{
		// Serves both to look up provider class names and as the TrustManagerFactory algorithm.
		return(get(SSL_ALGORITHM));
	}

	/** sslアルゴリズムを設定します。
	 *	@param name アルゴリズム名
	 */
	public void setSslAlgorithm( String name )
	{
		put(SSL_ALGORITHM, name);
		return;
	}

} //Config
