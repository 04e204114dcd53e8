/*
 * Validates a payment request, sends it through ComServer to one of the configured hosts, and
 * returns the gateway's reply parameters as a Hashtable. If a JPGWLibException occurs, sendMServer
 * returns a locally built error reply instead of throwing. Before sending, it checks and changes
 * the caller's args: mandatory fields, card length, txn-version, and the optional DepGW ad-*
 * parameters. On a connection error it tries one further host. Gateway replies get their message
 * text and action-code from the message and action-code tables. Queued-failure replies and receive
 * timeouts are appended to a daily pending CSV. All settings live in the instance's Config, which
 * the getters and setters only read and write.
 */
package Jp.DradaTro.JPGWLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Transaction
{
	/**
	 * Sent in every request as txn-version by addTxnVersion; a caller-supplied txn-version is
	 * rejected rather than overwritten.
	 */
	public static final String TXNVERSION = "2.0";
//リターンポート関係
	public static final String CC_MSTATUS = "MStatus";
	public static final String CC_MERRLOC = "MErrLoc";
	public static final String CC_MERRMSG = "MErrMsg";
	/**
	 * MErrMsg and aux-msg are alternatives: replaceMessage rewrites whichever is present, looking
	 * at MErrMsg first.
	 */
	public static final String CC_AUXMSG = "aux-msg";
	public static final String CC_ACTCODE = "action-code";
	
	//マーチャントステータス
	public static final String CC_MSTATUS_SC  = "success";
	public static final String CC_MSTATUS_FH  = "failure-hard";
	/**
	 * Only the two failure-q-or-* statuses cause a pending CSV record after a gateway reply;
	 * setLocalError also produces failure-q-or-cancel for a receive timeout.
	 */
	public static final String CC_MSTATUS_FQC = "failure-q-or-cancel";
	public static final String CC_MSTATUS_FQD = "failure-q-or-discard";
	
	//その他定義値
	public static final String MDK_ERRLOC = "ccbsxlib";		//リターンパラメータのエラーを表す定義値
	/**
	 * Compared with String.length(), so it counts every character of the card-number value, not
	 * only digits.
	 */
	private static final int CARD_DIGIT_MAX = 26;				//カード番号の最大桁数バイト数
	/**
	 * Total send attempts, not extra retries: the first host plus at most one further host after a
	 * connection error.
	 */
	private static final int RETRY = 2;                                                 //再送回数 2回固定
	
        //AdFlag有効の場合のDep GWターゲッコマンド
	private static final String[] DEP_TARGET_COMMANDS =
		{"authonly", "authcapture"};
        
	//サービス、サーバー URI
	private static final String DEP_URI = "depgw/";

        //DepGW拡張パラメータ
	private static final String DEP_PARAM_AD_FLAG = "ad-flag";
	/**
	 * These ad-* keys are added by addDepParameters only when the caller has not already supplied
	 * them.
	 */
	private static final String DEP_PARAM_AD_CHARSET = "ad-charset";
	private static final String DEP_PARAM_AD_SCALE = "ad-scale";
	
	private Logger log = null;
	/**
	 * Every getter and setter below reads or writes this object, so changes affect only this
	 * instance's settings and the next sendMServer call.
	 */
	private Config conf = null;

	/**
	 * Being protected, instances are made from this package, as TransactionFactory does; the
	 * logger is keyed by the runtime class.
	 */
	protected Transaction(Config conf)
	{
		this.conf = conf;
		log = Logger.getLogger(this.getClass());
	}


	public String getSecret()
	{
		return conf.getSecret();
	}
	
	public String getKeyHA1()
	{
		return conf.getKeyHA1();
	}
	
	//----- "ACCEPT_LANG" manipulation
	public void setAcceptLanguage(String accept_lang)
	{
		conf.setAcceptLanguage(accept_lang);
	}
	
	public String getAcceptLanguage()
	{
		return conf.getAcceptLanguage();
	}

	//----- "TIMEOUT_SECOND" manipulation
	public void setTimeOut (int sec)
	{
		// sendMServer reads this value when it creates ComServer, so a change applies from the
		// next call.
		conf.setTimeOut(sec);
	}
	
	public int getTimeOut ()
	{
		return conf.getTimeOut();
	}

	//----- "PENDING_DIR" manipulation
	public void setPendingDir(String directory)
	{
		conf.setPendingDir(directory);
	}
	
	/**
	 * Read by checkPendingDirectory and createPendingFilename on each call, so a change takes
	 * effect without creating a new instance.
	 */
	public String getPendingDir()
	{
		return conf.getPendingDir();
	}
	
	//----- "USE_PENDING_LOGGING" manipulation
	public void setUsePendingLogging(boolean flag)
	{
		conf.setUsePendingLogging(flag);
	}
	
	/**
	 * When false, sendMServer skips the directory check and pending returns before writing, though
	 * it still logs the pending event.
	 */
	public boolean getUsePendingLogging()
	{
		return conf.getUsePendingLogging();
	}
	
	/*****************************************************************************
	 *															sendMServer (public)
	 *****************************************************************************
	 * 【機能】Payment GWYに決済処理依頼を行う。
	 *
	 * 【引数】command		String:	コマンドを設定。
	 *			args		Hashtable: ベリファイに必要なパラメータ群
	 *
	 * 【戻値】Hashtable:	サーバーからのリターンパラメータ群
	 *						JPGWLibException を生成した時は!!level 99000000 に該当!!
	 */
	public Hashtable sendMServer(String command, Hashtable args)
	{
		log.info("== Entering SendMServer ==\n");
		// Counts failed attempts; the send loop ends only by break on success or by rethrowing,
		// never by running out of attempts with no reply.
		int retry = 0;		//現在のリトライ回数
		Hashtable response = null;

	// Checks and sending run inside this try so that any JPGWLibException becomes the returned
	// Hashtable in the catch below; this includes the ERR_NO marker used for payrequest.
	try {

		//next_hostのため乱数取得
		Calendar calendar = Calendar.getInstance();
	
		// Checked first because checkRequestFeild and the later steps call command.equals.
		if( command == null )
			throw new JPGWLibException(JPGWLibException.ERR_MISS_TXN_TYPE);

		// An empty host list would make the modulo in host selection divide by zero, so it is
		// rejected up front as a configuration error.
		if (conf.getCCPSHosts().size() == 0)
			throw new JPGWLibException(JPGWLibException.ERR_CONFIG_FILE, Config.CCPS_HOSTS);

		//" Pending "ログ " に対する入出力の権限があるかチェック
		if (conf.getUsePendingLogging())
			checkPendingDirectory();
		
		//input必須項目チェック
		checkRequestFeild(command, args);
		
		//カード番号に対する桁数チェック
		checkCardDigit(args);

		// add version
		addTxnVersion(args);

		//</-- Payrequest
		if( command.equals("payrequest") ) {
			// payrequest never reaches the gateway: args were already validated and given
			// txn-version above, and the reply is built from them and the config.
			response = setPayrequestResponse(args);
			// ERR_NO serves only as a jump to the catch, which recognises it and keeps this
			// response instead of building an error reply.
			throw new JPGWLibException(JPGWLibException.ERR_NO);
		}

                // Must run before urlEncode so the ad-* parameters are part of the encoded
                // request; like addTxnVersion, this changes the caller's args table.
                if (isDepTarget(command, args)) {
                    addDepParameters(args);
                }
		
    		String request = urlEncode(args);
			
		Vector hosts = conf.getCCPSHosts();
		// The start host is the clock second, read at method entry, modulo the host count: with 3
		// hosts at second 47, 47 % 3 = 2 picks the third host.
		int next_host = calendar.get(Calendar.SECOND) % hosts.size();
		
		log.info("Connecting to Payment GWY...\n");
		
		ComServer cs = new ComServer(conf, this.getTimeOut());															//Payment GWY通信用オブジェクトを生成する。

		String proxy = "";													//プロキシサーバ設定初期化
		//</-- HTTPプロキシ設定 (必要ない場合は""で無視可能)
		if(conf.getBool(Config.USE_HTTP_PROXY)) {
			proxy = conf.get(Config.HTTP_PROXY_HOST);
		}
		// -->
		
		//Payment GWYに送信
		do {
			
			try {

				// isDepTarget is evaluated again on each attempt, but args now hold any ad-flag
				// added above, so it gives the same answer as before encoding.
				String host = (String)hosts.elementAt(next_host);
                                if (isDepTarget(command, args)) {
                                    host = host + DEP_URI;
                                }
                                // On success the loop breaks and the reply is read from cs
                                // afterwards.
                                cs.start(host, proxy, conf.get(Config.SECRET), command, request);
                                break;
			} catch (JPGWLibException ex) {
				// Only a connection error on the first attempt is retried; any other error, or a
				// second connection error, goes straight to the outer catch.
				if (ex.getCode() != JPGWLibException.ERR_CONNECT_PAY_SERVER || retry == 1) {  // 99000011:通信エラー
					throw ex;
				}
				// Advances and wraps: with 3 hosts index 2 becomes 0, so the retry uses a
				// different host whenever more than one is configured; with one host it reuses it.
				next_host = next_host == hosts.size()-1 ? 0 : next_host+1;
            } 
			retry++;
        } while (retry < RETRY);

		/*
		 *
		 *	-- リプライ後、通信エラーが無い場合 --
		 *				パラメータ展開・置換
		 */

		//カード番号を変換し返値Hasherに展開する。
		log.debug("SendMServer: response = " 
				+ Util.blindCardNumberRaw(cs.getResponseMessage()) + "\n"); 
		// From here response is the QueryString object built by urlDecode, and the later steps
		// edit it in place.
		response = urlDecode(cs.getResponseMessage());				//URLデコードを行う。

		//MStatusが2または3の場合、要求トランザクションをログに記録
		if( CC_MSTATUS_FQC.equals(response.get(CC_MSTATUS)) ||
			CC_MSTATUS_FQD.equals(response.get(CC_MSTATUS)) )
			pending(getSecret(), command, args);
		// Message and action-code lookup here applies only to gateway replies; local errors get
		// theirs in setLocalError.
		response = replaceMessage(response);

	}
	catch (JPGWLibException ex) {		//JPGWLibException を受けたときの処理
		//99000000 は payrequest の応答生成済みを表す
		if( ex.getCode() != JPGWLibException.ERR_NO ) {
			// If writing the pending record fails, that failure replaces the original error, so
			// the caller sees the pending-file error reply instead of the timeout.
			try{
				// A receive timeout is recorded in the pending CSV like a failure-q-or-* reply,
				// and setLocalError gives it status failure-q-or-cancel.
				if( ex.getCode() == JPGWLibException.ERR_PENDING )	//99000031: リプライデータ受信のタイムアウト
					pending(getSecret(), command, args);

				response = setLocalError(ex);	//エラーメッセージリプライを生成する。
			} catch (JPGWLibException exp) {
				response = setLocalError(exp);	//エラーメッセージリプライを生成する。
			}
		}
	}
	
		log.info("== Exiting SendMServer ==\n\n");
	// Set on every JPGWLibException path; runtime exceptions of other types propagate to the
	// caller without a reply.
	return response;
	}

	// add txn-version to arguments
	private void addTxnVersion(Hashtable args) throws JPGWLibException
	{
		// Because txn-version is put into the caller's table, passing the same table to
		// sendMServer again ends here, unless pending has removed the key in between.
		if(args.containsKey("txn-version")) {
			log.error("override txn-version");
			throw new JPGWLibException(JPGWLibException.ERR_OVERRIDE_TRANSACTION);
		}
		args.put("txn-version", TXNVERSION);
	}

	// check card digit
	private void checkCardDigit(Hashtable args) throws JPGWLibException
	{
		String card = (String) args.get("card-number");
		// A request without card-number passes here; whether the field is required is decided by
		// checkRequestFeild.
		if (card == null) return;	
		if(card.length() > CARD_DIGIT_MAX) {
			// Only the masked form from Util.blindCardNumber goes into the exception message.
			throw new JPGWLibException(JPGWLibException.ERR_LONGER_CARD_DIGIT, Util.blindCardNumber(card));
		}
	}

	/*****************************************************************************
         *														checkPendingDirectory (private)
         *****************************************************************************
         * 【機能】ログファイルを書き込むディレクトリが存在しているか、アクセス権限が
         *         無いかどうか確認する。
         *
         * 【引数】無し
         *
         * 【戻値】無し
         */
	private void checkPendingDirectory() throws JPGWLibException{
		// Because this runs before the send, an unusable directory fails the call with
		// ERR_PERMIT_PENDING_DIRECTORY without contacting the gateway.
		File dir = new File(conf.getPendingDir());
		
		if(!dir.isDirectory() || !dir.canWrite() || !dir.canRead() ) {
			log.error("!!Checking a pending directory is fail. : " 
									+ dir.getName() + "\n");
			throw new JPGWLibException(JPGWLibException.ERR_PERMIT_PENDING_DIRECTORY);
		}
	}

	/*****************************************************************************
	 *														checkRequestFeild (private)
	 *****************************************************************************
	 * 【機能】Payment GWY送信パラメータ群必須項目チェック
	 *
	 * 【引数】command		String:	コマンドを設定。
	 *			args		Hashtable: 必須項目が含まれているかチェック対象のパラメータ群
	 *
	 * 【戻値】無し (必須項目が無い場合は JPGWLibException)
	 */
	private void checkRequestFeild(String command, Hashtable args) throws JPGWLibException
	{
		// Each missing field is thrown as a plain Exception whose message is the field name, and
		// the catch wraps it as ERR_EMPTY_MANDATORY_FEILD. Only the first missing field in the
		// listed order is reported: authonly lacking both amount and card-exp reports amount.
		try {
			// Commands not listed below pass with no required fields; containsKey tests only for
			// the key, so an empty string value counts as present.
			if( command.equals("mauthonly") || command.equals("authonly") ) {
				if(!args.containsKey("order-id"))
					throw new Exception("order-id");
				if( !args.containsKey("amount"))
					throw new Exception("amount");
				if ( !args.containsKey("card-number") )
					throw new Exception("card-number");
				if ( !args.containsKey("card-exp") )
					throw new Exception("card-exp");
			}
			else if( command.equals("mauthcapture") || command.equals("authcapture") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
				if (!args.containsKey("card-number"))
					throw new Exception("card-number");
				if (!args.containsKey("card-exp"))
					throw new Exception("card-exp");
			}
			else if( command.equals("postauth") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
			}
			else if( command.equals("void") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("txn-type"))
					throw new Exception("txn-type");
			}
			else if( command.equals("return") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
			}
			else if( command.equals("payrequest") )  {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
				if (!args.containsKey("note"))
					throw new Exception("note");
			}
			else if( command.equals("retry") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
			}
			else if( command.equals("card-query") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("passwd"))
					throw new Exception("passwd");
			}
			else if( command.equals("query-orders") ) {
				if (!args.containsKey("start-time"))
					throw new Exception("start-time");
					
				if (!args.containsKey("end-time"))
					throw new Exception("end-time");
			}
			else if( command.equals("re-authonly") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("re-order-id"))
					throw new Exception("re-order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
			}
			else if( command.equals("re-authcapture") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("re-order-id"))
					throw new Exception("re-order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
			}
			else if( command.equals("directpostauth") ) {
				if (!args.containsKey("order-id"))
					throw new Exception("order-id");
				if (!args.containsKey("amount"))
					throw new Exception("amount");
				if (!args.containsKey("card-number"))
					throw new Exception("card-number");
				if (!args.containsKey("card-exp"))
					throw new Exception("card-exp");
			}
		} catch (Exception ex) {
			throw new JPGWLibException(JPGWLibException.ERR_EMPTY_MANDATORY_FEILD, ex.getMessage());
		}
	}

	/**
	 * One file per day, named yyyyMMdd.csv inside the pending directory and dated by the JVM's
	 * default time zone; pending appends to it, so one day's records accumulate in the same file.
	 */
	private String createPendingFilename() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return conf.getPendingDir() + "/" + formatter.format(new Date()) + ".csv";
	}

	/*****************************************************************************
         *														pending (private)
         *****************************************************************************
         * 【機能】マーチャントステータス = 2,3 の場合、Payment GWYに送信した要求を
         *         ログファイルに記録する。
         *
         * 【引数】secret		String:	シークレット
         *         command      	String: コマンド名
         *         args      	Hashtable: パラメータ群
         *
         * 【戻値】無し
         */
	private void pending(String secret, String command, Hashtable args) throws JPGWLibException
	{
		String pending_str = "";
			
		log.info("\t== Entering pending ==\n");
		
		// Logged at error level even when file logging is turned off below.
		log.error("!!Pending had occured.\n");
		
		if(!conf.getUsePendingLogging()) {
			log.debug("USE_PENDING_LOGGING == false, skip file logging.");
			return;
		}
		
		// Each CSV line holds this timestamp, then the secret and the command, then key,value
		// pairs, e.g. timestamp,secret,authonly,order-id,A1,amount,100.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
		pending_str += formatter.format(new Date()) + ",";						//日付
		
		// Removes the key from the caller's own args table, so it is still absent after
		// sendMServer returns.
		args.remove("txn-version"); 		//txn-version は removeして pending_str 作成
		pending_str += secret;												//エントリーポイントで取得
		pending_str += ",";
		pending_str += command;												//コマンド(リクエスト種類)
		pending_str += ",";
		
		// Hashtable enumeration follows neither insertion nor sorted order, so field order can
		// differ between records; each pair is written key first, then value.
		Enumeration e = args.keys();
		String key = null;
		
		while(e.hasMoreElements() ) {
			key = (String) e.nextElement();
			pending_str += key;												//パラメータ名の取得
			pending_str += ",";
			
			//カード番号をマスクする。
			if(key.equals("card-number")) {
				pending_str += Util.blindCardNumber((String)args.get(key));
			}
			//有効期限・セキュリティコードもマスクする。
			else if(key.indexOf("card-cav2") != -1) {
				pending_str += "****";
			}
			else if(key.indexOf("card-exp") != -1) {
				pending_str += "**/**";
			}
			//パスワードもマスクする。
			else if(key.equals("passwd")) {
				pending_str += "****";
			}
			else {
				pending_str += (String)args.get(key);						//パラメータ値の取得
			}

			// A comma goes only between pairs, so there is no trailing comma unless args is empty,
			// in which case the line ends with the command and a comma.
			if(e.hasMoreElements()) {
				pending_str += ",";
			}
		}
		
		try {
			// The true flag opens the file for appending and creates it if absent; any I/O failure
			// becomes ERR_WRITE_PENDING_FILE, which sendMServer turns into the reply.
			FileOutputStream fos = new FileOutputStream(createPendingFilename(), true);
			BufferedWriter bw
				= new BufferedWriter(new OutputStreamWriter(fos));
			try {
				bw.write(pending_str);							//ファイルに書き込み
				bw.newLine();
			} finally {
				// Closing flushes the BufferedWriter, which puts the line into the file.
				bw.close();
			}
		} catch(Exception er) {
			throw new JPGWLibException(JPGWLibException.ERR_WRITE_PENDING_FILE);
		} finally {
			log.info("\t== Exiting pending ==\n");
		}
	}
	
	/*****************************************************************************
	 *														replaceMessage (private)
	 *****************************************************************************
	 * 【機能】レスポンスのメッセージをメッセージテーブルの内容に置き換え、
	 *         action-code が無い場合はアクションコードテーブルから補う。
	 *
	 * 【引数】response		Hashtable:	Payment GWYからのレスポンス群
	 *
	 * 【戻値】Hashtable:	変換後のパラメータ群
	 */
	private Hashtable replaceMessage(Hashtable response)
	{
		// The table file is the MSG_TABLE path plus "." plus the ACCEPT_LANG value, giving one
		// file per language.
		MsgTable mt =
			new MsgTable(conf.getPath(Config.MSG_TABLE) + "." + conf.get(Config.ACCEPT_LANG));
		//MErrMsg, aux-msg のどちらかだけ存在する。
		String key = CC_MERRMSG;
		String msg = (String)response.get(key);
		if (msg == null) {
			key = CC_AUXMSG;
			msg = (String)response.get(key);
		}
		
		// code is null when the message has no leading integer; the received message text is then
		// kept unchanged.
		String code = stripMessageCode(msg);
		if(mt.isRead())
		{
			//MErrMsg/aux-msg に対する変換
			if (code != null) {
				String v_msg = mt.find(code);
				if (v_msg != null) {
					// Stored under the key it was read from, so an aux-msg stays aux-msg.
					response.put(key, v_msg);
					log.debug("\treplaceMessage: msg = " + v_msg + "\n");
				}
			}
		} else {
			log.error("!!Cannot open message table: " + mt.getFile() + "!!\n");
		}
		
		/*
		 *	取得したresponseに action-code が存在しない時、
		 *	代替値としてアクションコードテーブルから参照する。
		 */
		ActTable at = new ActTable(conf.getPath(Config.AC_TABLE));
		if(at.isRead())
		{
			// An action-code sent by the gateway is kept; only a missing one is filled, looked up
			// with the same message code, which may be null.
			if(!response.containsKey(CC_ACTCODE)) {
				response.put(CC_ACTCODE, at.find(code));
				log.debug("\treplaceMessage: assign action-code: "
					+ at.get(CC_ACTCODE) + "\n");
			}
		} else {
			log.error("!!Cannot open action-code table: "
				+ at.getFile() + "!!\n");
		}
		return response;
	}
	
	/*****************************************************************************
         *														setLocalError (private)
         *****************************************************************************
         * 【機能】Payment GWYとの通信中にライブラリ内でエラーが発生した場合
         *         強制的にエラーメッセージレスポンスを返す
         *
         * 【引数】ex		JPGWLibException:	発生したエラー
         *
         * 【戻値】Hashtable:	エラーレスポンスのパラメータ群
         */
	private Hashtable setLocalError(JPGWLibException ex)
	{
		log.debug("\t== Entering setLocalError ==\n");
		//レスポンス結果を格納したオブジェクト
		Hashtable response = new Hashtable();
		
		//ライブラリ内エラーは必ずファーストステータスとする
		//ただし、通信エラー時はセカンドステータス
		if( ex.getCode() == JPGWLibException.ERR_PENDING )	//99000031: リプライデータ受信のタイムアウト
			response.put(CC_MSTATUS, CC_MSTATUS_FQC);
		else
			response.put(CC_MSTATUS, CC_MSTATUS_FH);
		
		//エラーの発生場所をライブラリ内と特定
		response.put(CC_MERRLOC, MDK_ERRLOC);
		
		//MessageTbl.txt参照クラス
		MsgTable mt =new MsgTable(conf.getPath(Config.MSG_TABLE) + "." + conf.get(Config.ACCEPT_LANG));
		//MErrMsgをMessageTbl.txtのエラーメッセージと置き換える
		response.put(CC_MERRMSG, mt.find(ex.getCodeString(),ex.getMessage()));
		//MessageTbl.txtが無いことを通知する
		if(!mt.isRead()) {
			// Overrides the lookup just above, so an unreadable table always yields
			// MsgTable.UNDEFIND whatever the exception text.
			response.put(CC_MERRMSG, MsgTable.UNDEFIND);
			log.error("!!Cannot open message table: " + mt.getFile() + "!!\n");
		}
		
		// Unlike the message, the action-code from find is kept even when the table could not be
		// read; only an error is logged.
		ActTable at = new ActTable(conf.getPath(Config.AC_TABLE));	//PactionCodeTbl.txt参照クラス
		response.put(CC_ACTCODE, at.find(ex.getCodeString()));//action-codeをActionCodeTbl.txtのエラーメッセージと置き換える
		
		//ActionCodeTbl.txtが無いことを通知する
		if(!at.isRead()) {
			log.error("!!Cannot open action-code table: " + at.getFile() + "!!\n");
		}
		
		log.debug("\t>> " + CC_MSTATUS + ": [["
				+ response.get(CC_MSTATUS) + "]]\n");
		log.debug("\t>> " + CC_MERRLOC + ": [["
				+ response.get(CC_MERRLOC) + "]]\n");
		log.debug("\t>> " + CC_MERRMSG + ": [["
				+ response.get(CC_MERRMSG) + "]]\n");
		log.debug("\t>> " + CC_ACTCODE + ": [["
				+ response.get(CC_ACTCODE) + "]]\n");
		log.debug("\t== Exiting setLocalError ==\n");
		
		//ライブラリ内エラーのレスポンスオブジェクトを返す
		return response;
	}
	
	/*****************************************************************************
         *													setPayrequestResponse (private)
         *****************************************************************************
         * 【機能】 Payrequest コマンドの場合 PGW に送信せず、
         *   その場合に返却する値を生成
         */
	private Hashtable setPayrequestResponse(Hashtable args) throws JPGWLibException
	{
		log.debug("\t== Entering setPayrequestResponse ==\n");
		//レスポンス結果を格納したオブジェクト
		Hashtable response = new Hashtable();
		// payrequest is reported as success with action-code 000, with no gateway call.
		response.put(CC_MSTATUS, CC_MSTATUS_SC);
		response.put(CC_ACTCODE, "000"); //成功ACTCDE 
	
		// Hashtable rejects null values, so these puts need order-id, amount and note in args
		// (required by checkRequestFeild) and ACCEPTS and URL_PAY_TO in the config.
		response.put("order-id",args.get("order-id"));
		response.put("amount", args.get("amount"));
		response.put("note",args.get("note"));
		response.put("accepts",conf.get(Config.ACCEPTS));
		response.put("url-pay-to",conf.get(Config.URL_PAY_TO));
		
		log.debug("\t== Exiting setPayrequestResponse ==\n");
		return response;
	}
	
	/*****************************************************************************
	 *														stripMessageCode (private)
	 *****************************************************************************
	 * 【機能】パラメータから MessageTbl.txt に参照するコードを抜き出す。
	 *
	 */
	 private String stripMessageCode(String str)
	 {
		String result = null;
		try {
			// Takes the text before the first colon, or the whole text if there is none:
			// "201:text" gives "201", while "text" gives null because it does not parse as an int.
			int idx = str.indexOf(":");
			if (idx != -1) {
				result = str.substring(0, idx);
			} else {
				result = str;
			}
			// Parsed only to reject non-numeric codes, including ones outside int range; the
			// returned string is not trimmed. A null str fails at indexOf and also returns null
			// through the catch.
			Integer.parseInt(result.trim());
		} catch (Exception ex) {
			result = null;
		}
		return result;
	 }
	
	/* ----------------------------------------- *\        
	 * urlDecode (private)                       *
	 * 【機能】Payment GWYのリターンパラメータ   *
	 * 　　　　群をデコードする					 *
	 *                                           *
	 * 【引数】サーバーからのリターンパラメータ *
	 *                                           *
	 * 【戻値】デコード後のリターンパラメータ *
	\* ----------------------------------------  */
	private Hashtable urlDecode(String response)
	{
		log.debug("\t== Entering urlDecode ==\n");
		// QueryString decodes the reply in its DECODE_EUC mode and is itself returned as the
		// Hashtable, so the loop below only logs.
		QueryString qs = new QueryString(response, QueryString.DECODE_EUC);
		Enumeration e = qs.keys();
		String key = null;
		while( e.hasMoreElements() ) {
			key = (String) e.nextElement();

			//カード番号を変換したものを履歴に残す
			if( key.indexOf("card-number") != -1 )
				log.debug("\t>> " + key + ": ["
						+ "[" + Util.blindCardNumber(qs.get(key)) + "]]\n");
			//有効期限・セキュリティコードもマスクする。
			else if( key.indexOf("card-cav2") != -1 )
				log.debug("\t>> " + key + ": [["
						+ "****]]\n");
			else if( key.indexOf("card-exp") != -1 )
				log.debug("\t>> " + key + ": [["
						+ "**/**]]\n");
			else
				log.debug("\t>> " + key + ": [["
						+ qs.get(key) + "]]\n");
			
		}
		log.debug("\t== Exiting urlDecode ==\n");
		return qs;
	}
	
	/* ------------------------------------------ *\        
	 * urlEncode (private)                        *
	 * 【機能】Payment GWYに送信するパラメータ   *
	 * 　　　　群をエンコードする                 *
	 *                                            *
	 * 【引数】Payment GWYに送信するパラメータ群 *
	 *                                            *
	 * 【戻値】エンコード後の送信パラメータ文字列 *
	\* ------------------------------------------ */
	private String urlEncode(Hashtable args)
	{
		log.debug("\t== Entering urlEncode ==\n");
		// Encodes args with QueryString in ENCODE mode; the loop below only writes a masked debug
		// view of each parameter.
		QueryString qs = new QueryString(args, QueryString.ENCODE);
		Enumeration e = qs.keys();
		
		
		String key = null;
		
		while( e.hasMoreElements() ) {
			key = (String) e.nextElement();
			
			//カード番号を変換し履歴に残す
			if( key.indexOf("card-number") != -1 )		
				log.debug("\t<< " + key + ": ["
						+ "[" + Util.blindCardNumber(qs.get(key)) + "]]\n");
			//有効期限・セキュリティコードもマスクする。
			else if( key.indexOf("card-cav2") != -1 )
				log.debug("\t<< " + key + ": [["
						+ "****]]\n");
			else if( key.indexOf("card-exp") != -1 )
				log.debug("\t<< " + key + ": [["
						+ "**/**]]\n");
			else if( key.equals("passwd") )
				log.debug("\t<< " + key + ": [["
						+ "****]]\n");
			else
				log.debug("\t<< " + key + ": [["
						+ qs.get(key) + "]]\n");
		}
		log.debug("\t== Exiting urlEncode ==\n");
		// The string sent is qs.toString(); logging masks the same keys as urlDecode.
		return qs.toString();
	}
        
        /**
         * for DepGW拡張.
         */
        private void addDepParameters(Hashtable args) {
            // Called only when isDepTarget is true; values already in args win over the config
            // values.
            addDepParam(args, DEP_PARAM_AD_FLAG, conf.getAdFlag());
            addDepParam(args, DEP_PARAM_AD_CHARSET, conf.getAdCharset());
            addDepParam(args, DEP_PARAM_AD_SCALE, conf.getAdScale());
        }
        
        /**
         * for DepGW拡張.
         */
        private void addDepParam(Hashtable args, String paramName, String value) {
            // An existing key is kept even when its value is an empty string.
            if (args.containsKey(paramName)) {
                return;
            }
            args.put(paramName, value);
        }
        
        /**
         * for DepGW拡張.
         */
        private boolean isDepTarget(String command, Hashtable args) {
            boolean isDepTarget = false;

            String strAdFlag = conf.getAdFlag(); 
            // A non-empty ad-flag in args overrides the config value; an empty one falls back to
            // the config.
            String paramAdFlag = (String) args.get(DEP_PARAM_AD_FLAG);
            if (paramAdFlag != null && !paramAdFlag.equals("")) {
                strAdFlag = paramAdFlag;
            }
            if (command == null || strAdFlag == null || strAdFlag.equals("")) {
                    return isDepTarget;
            }

            // -1 marks an unparsable flag, so non-numeric text disables DepGW routing as 0 does:
            // "abc" gives -1 and false, while "1" with authcapture gives true.
            int adFlag = -1;
            try {
                adFlag = Integer.parseInt(strAdFlag);
            } catch (NumberFormatException ne) {
                ;
            }
            if (adFlag <= 0) {
                return isDepTarget;
            }

            // Only authonly and authcapture qualify; mauthonly and every other command go to the
            // plain host even with a positive flag.
            for (int i = 0; i < DEP_TARGET_COMMANDS.length; i++) {
                if (command.equals(DEP_TARGET_COMMANDS[i])) {
                    isDepTarget = true;
                    break;
                }
            }

            return isDepTarget;
        }
}
