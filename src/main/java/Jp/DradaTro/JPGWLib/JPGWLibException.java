package Jp.DradaTro.JPGWLib;

/**
 * デジタルゲートウェイライブラリ例外クラス
 */
public class JPGWLibException extends Exception {

    /**
     * コンストラクタ。
     * <p>コード情報を設定する。メッセージは空文字となる。</p>
     * 詳細はJPGWLibExceptionのフィールドを参照。
     * @param errcode int 例外コード
     */
    public JPGWLibException(int errcode) {
        // The message defaults to an empty string, so getMessage never returns null for exceptions
        // built with this constructor.
        this(errcode, "");
    }
	
    /**
     * コンストラクタ。
     * <p>メッセージの追加設定</p>
     * @param errcode int 例外コード
     * @param message String コンソールに表示するエラーメッセージ
     */
    public JPGWLibException(int errcode, String message) {
        // The code is stored as given and is not checked against the ERR_ constants below.
        code = errcode;
        this.message = message;
    }

    /**
     * 例外コード取得。
     * <p>取得出来るコードは下記。</p>
     * <pre>
     * ERR_NO                                     正常
     * ERR_MISS_TXN_TYPE                          リクエストに電文区分無し  (1)
     * ERR_EMPTY_MANDATORY_FEILD                  必須項目不足              (1)
     * ERR_LONGER_CARD_DIGIT                      カード桁数過多            (1)
     * ERR_WRITE_SOCKET                           要求電文送信エラー        (2)
     * ERR_CONNECT_PAY_SERVER                     決済サーバ接続エラー      (2)
     * ERR_CONNECT_PROXY_SERVER                   Proxyサーバ接続エラー     (2)
     * ERR_CONNECT_TIMEOUT                        タイムアウトエラー        (2)
     * ERR_SERVER_UNAUTHORIZED                    認可エラー                (2)
     * ERR_SERVER_FORBIDDEN                       アクセス禁止エラー        (2)
     * ERR_SERVER_NOTFOUND                        URL動的書換エラー         (2)
     * ERR_SERVER_INTERNAL                        サーバエラー              (2)
     * ERR_SERVER_BAD_GATEWAY                     ネットワーク障害エラー    (2)
     * ERR_SERVER_SERVICE_UNAVAILABLE             サービス停止中エラー      (2)
     * ERR_SERVER_STATUS_CODE                     ステータスコードエラー    (2)
     * ERR_GO_AWAY                                メンテナンス続エラー      (2)
     * ERR_INVARID_HTTP_RESPONSE                  HTTPレスポンス異常        (2)
     * ERR_PENDING                                processメソッドがpendingファイル名を返却　(4)
     * ERR_CONFIG_FILE                            コンフィグファイルエラー  (2)
     * ERR_SYSTEM_RESOURCE                        システムリソースエラー    (2)
     * ERR_WRITE_PENDING_FILE                     pendingファイル書き込みエラー (2)
     * ERR_OVERRIDE_TRANSACTION                   オーバーライドエラー      (2)
     * ERR_PERMIT_PENDING_DIRECTORY               pendingファイル保存ディレクトリ権限エラー (2)
     * ERR_CALCULATE_HMAC                         ハッシュ値計算エラー      (1)
     * </pre>
     * <p>(1) CORE 2(リクエスト弾き返し)で返却されるコード</p>
     * <p>(2) ミドル 3(システムエラー)で返却されるコード</p>
     * <p>(4) CORE 2(リクエスト弾き返し)で返却される特殊な処理結果</p>
     *
     * @return int 例外コード
     * @see #getCodeString() getCodeString
     */
    public int getCode() {
        return code;
    }
	
    /**
     * 例外コード取得。
     * <p>例外コードを文字列型で返す。</p>
     *
     * @return String 例外コード
     * @see #getCode() getCode
     */
    public String getCodeString() {
        // For example, ERR_MISS_TXN_TYPE becomes "99000001".
        return (String.valueOf(code));
    }
	
    /**
     * メッセージ取得。
     *
     * @return String メッセージ
     */
    public String getMessage() {
        // Overrides Throwable.getMessage. The superclass message is never set, so this field is
        // the only message that toString and stack traces show.
        return (message);
    }
	
    /** 例外コード用 */
    private int code = 0;

    /** メッセージ用 */
    private String message = null;
	
    /** コードのベース部分 */
    private static final int MDK_BASE_ERR_CODE = 99000000;

    /** 正常 */
    public static final int ERR_NO                                    = MDK_BASE_ERR_CODE + 0;
	
    /** リクエストに電文区分なし */
    public static final int ERR_MISS_TXN_TYPE                         = MDK_BASE_ERR_CODE + 1;
	
    /** 必須項目不足 */
    public static final int ERR_EMPTY_MANDATORY_FEILD                 = MDK_BASE_ERR_CODE + 2;
	
    /** カード桁数過多 */
    public static final int ERR_LONGER_CARD_DIGIT                     = MDK_BASE_ERR_CODE + 3;
	
    /** 要求電文送信エラー(内部用) */
    public static final int ERR_WRITE_SOCKET                          = MDK_BASE_ERR_CODE + 10;
	
    /** 決済サーバ接続エラー */
    public static final int ERR_CONNECT_PAY_SERVER                    = MDK_BASE_ERR_CODE + 11;
    
    /** Proxyサーバ接続エラー */
    public static final int ERR_CONNECT_PROXY_SERVER                  = MDK_BASE_ERR_CODE + 12;

    /** タイムアウトエラー */
    public static final int ERR_CONNECT_TIMEOUT                       = MDK_BASE_ERR_CODE + 13;

    /** 認可エラー */
    public static final int ERR_SERVER_UNAUTHORIZED                   = MDK_BASE_ERR_CODE + 14;

    /** アクセス禁止エラー */
    public static final int ERR_SERVER_FORBIDDEN                      = MDK_BASE_ERR_CODE + 15;

    /** URL書換エラー */
    public static final int ERR_SERVER_NOTFOUND                       = MDK_BASE_ERR_CODE + 16;

    /** サーバエラー */
    public static final int ERR_SERVER_INTERNAL                       = MDK_BASE_ERR_CODE + 17;

    /** ネットワーク障害エラー */
    public static final int ERR_SERVER_BAD_GATEWAY                    = MDK_BASE_ERR_CODE + 18;

    /** サービス停止中エラー */
    public static final int ERR_SERVER_SERVICE_UNAVAILABLE            = MDK_BASE_ERR_CODE + 19;

    /** ステータスコードエラー */
    public static final int ERR_SERVER_STATUS_CODE                    = MDK_BASE_ERR_CODE + 20;

    /** メンテナンス続エラー */
    public static final int ERR_GO_AWAY                               = MDK_BASE_ERR_CODE + 21;

    /** HTTPレスポンス異常 */
    public static final int ERR_INVARID_HTTP_RESPONSE                 = MDK_BASE_ERR_CODE + 22;

    /** processメソッドがpendingファイル名を返却 */
    public static final int ERR_PENDING                               = MDK_BASE_ERR_CODE + 31;

    /** コンフィグファイル異常 */
    public static final int ERR_CONFIG_FILE                           = MDK_BASE_ERR_CODE + 41;

    /** システムリソースエラー */
    public static final int ERR_SYSTEM_RESOURCE                       = MDK_BASE_ERR_CODE + 42;

    /** Pendingファイル書き込みエラー */
    public static final int ERR_WRITE_PENDING_FILE                    = MDK_BASE_ERR_CODE + 43;

    /** オーバーライドエラー */
    public static final int ERR_OVERRIDE_TRANSACTION                  = MDK_BASE_ERR_CODE + 44;

    /** pendingファイル保存ディレクトリ権限エラー */
    public static final int ERR_PERMIT_PENDING_DIRECTORY              = MDK_BASE_ERR_CODE + 45;

    /** ハッシュ値計算エラー */
    public static final int ERR_CALCULATE_HMAC                        = MDK_BASE_ERR_CODE + 46;
}
