/*
 * Command-line client that builds a Transaction from the settings file named in the first
 * argument. Each later key=value argument becomes a request entry, and the command in the second
 * argument is sent with sendMServer. Every response pair is then printed as key=value, in the
 * Hashtable's own order.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import Jp.DradaTro.JPGWLib.Transaction;
import Jp.DradaTro.JPGWLib.TransactionFactory;

/**
 * JPGWLib の例題プログラム<br>
 * 設定ファイルから Transaction を作り、コマンドを送って応答を表示します。
 * <pre>
 *   Example &lt;設定ファイル&gt; &lt;コマンド&gt; [key=value ...]
 * </pre>
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Example <settings file> <command> [key=value ...]");
			System.exit(2);
		}
		// ライブラリのエラーログだけを表示する
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		TransactionFactory factory = new TransactionFactory(args[0]);
		Transaction transaction = factory.createInstance();

		Hashtable request = new Hashtable();
		for (int i = 2; i < args.length; i++) {
			int idx = args[i].indexOf("=");
			// The argument is split at its first '=', so "a=b=c" gives key "a" and value "b=c".
			request.put(args[i].substring(0, idx), args[i].substring(idx + 1));
		}

		Hashtable response = transaction.sendMServer(args[1], request);
		Enumeration e = response.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			System.out.println(key + "=" + response.get(key));
		}
	}
}
