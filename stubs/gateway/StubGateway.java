/*
 * 代用ゲートウェイ (stand-in)
 *
 * 本物の決済ゲートウェイはここでは使えないため、JPGWLib の試験と例題のために
 * その代わりをする小さなプログラムです。本物の決済は行いません。
 *
 *   java -cp target/test-classes gateway.StubGateway <設定ファイル> <httpポート> [<httpsポート>]
 *
 * 設定ファイルの SECRET と KEY_HA1 を使い、127.0.0.1 で待ち受けます。
 * POST /<SECRET>/<command> と POST /depgw/<SECRET>/<command> に答え、
 * Content-HMAC が本文の HMAC-SHA1 と合わなければ 401、他のパスは 404 を返します。
 * card-number があれば Luhn チェックに通る時だけ success を返します。
 * https の鍵は stubs/gateway.jks (CN=localhost) から読みます。
 */
package gateway;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubGateway extends Thread {
	private static final char[] PASSWD = "KEYSTORE_PASSWORD".toCharArray();
	private static final String DEP_URI = "/depgw";

	private static String secret = null;
	private static String keyHA1 = null;

	private ServerSocket server = null;
	private Socket socket = null;

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		conf.load(in);
		in.close();
		secret = conf.getProperty("SECRET").trim();
		keyHA1 = conf.getProperty("KEY_HA1").trim();

		InetAddress local = InetAddress.getByName("127.0.0.1");
		new StubGateway(new ServerSocket(Integer.parseInt(args[1]), 50, local)).start();
		if (args.length > 2) {
			KeyStore ks = KeyStore.getInstance("JKS");
			in = new FileInputStream("stubs/gateway.jks");
			ks.load(in, PASSWD);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, PASSWD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			new StubGateway(ctx.getServerSocketFactory().createServerSocket(
				Integer.parseInt(args[2]), 50, local)).start();
		}
	}

	private StubGateway(ServerSocket server) {
		this.server = server;
	}

	private StubGateway(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		try {
			if (server != null) {
				while (true) {
					new StubGateway(server.accept()).start();
				}
			}
			// ISO 8859-1 では1バイトが1文字になるので、Content-Length を文字数で数えられる
			BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), "8859_1"));
			String[] start = in.readLine().split(" ");
			int length = 0;
			String hmac = "";
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				line = line.toLowerCase();
				if (line.startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
				else if (line.startsWith("content-hmac:") && line.indexOf("value=") != -1) {
					hmac = line.substring(line.indexOf("value=") + 6).trim();
				}
			}
			char[] body = new char[length];
			for (int n = 0; n < length; ) {
				int cur = in.read(body, n, length - n);
				if (cur == -1) {
					throw new EOFException();
				}
				n += cur;
			}

			// 状態行・ヘッダ・本文を一度に書く
			OutputStream out = socket.getOutputStream();
			out.write(answer(start[0], start[1], new String(body), hmac).getBytes("8859_1"));
			out.flush();
		}
		catch (Exception e) {
			System.err.println("stub gateway: " + e);
		}
		finally {
			try {
				if (socket != null) {
					socket.close();
				}
			}
			catch (Exception e) {
			}
		}
	}

	private static String answer(String method, String uri, String body, String hmac)
		throws Exception {
		// プロキシのトンネル越しに届く絶対 URI はパスだけにする
		if (uri.indexOf("://") != -1) {
			uri = uri.substring(uri.indexOf("/", uri.indexOf("://") + 3));
		}
		String path = uri.startsWith(DEP_URI + "/") ? uri.substring(DEP_URI.length()) : uri;
		String prefix = "/" + secret + "/";
		if (!method.equals("POST") || !path.startsWith(prefix)
			|| path.length() == prefix.length() || path.indexOf("/", prefix.length()) != -1) {
			return response("404 Not Found", "");
		}
		if (!hmac.equals(hmac(body))) {
			return response("401 Unauthorized", "");
		}

		Hashtable form = new Hashtable();
		StringTokenizer st = new StringTokenizer(body, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int idx = pair.indexOf("=");
			if (idx != -1) {
				form.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
					URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}

		StringBuffer reply = new StringBuffer();
		String card = (String) form.get("card-number");
		if (card == null || luhn(card)) {
			reply.append("MStatus=success&action-code=000");
			append(reply, "order-id", (String) form.get("order-id"));
			append(reply, "amount", (String) form.get("amount"));
		}
		else {
			reply.append("MStatus=failure-hard");
			append(reply, "MErrMsg", "2010:カード番号に誤りがあります");
		}
		return response("200 OK", reply.toString());
	}

	/** 値は EUC-JP で URL エンコードする */
	private static void append(StringBuffer reply, String key, String value) throws Exception {
		if (value != null) {
			reply.append("&").append(key).append("=").append(URLEncoder.encode(value, "EUC-JP"));
		}
	}

	private static String response(String status, String body) {
		return "HTTP/1.0 " + status + "\r\n"
			+ "Content-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: " + body.length() + "\r\n"
			+ "\r\n"
			+ body;
	}

	private static String hmac(String body) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(keyHA1.getBytes("8859_1"), "HmacSHA1"));
		byte[] digest = mac.doFinal(body.getBytes("8859_1"));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			hex.append(String.format("%02x", digest[i] & 0xff));
		}
		return hex.toString();
	}

	/** Luhn チェック */
	private static boolean luhn(String card) {
		int sum = 0;
		for (int i = 0; i < card.length(); i++) {
			int digit = card.charAt(card.length() - 1 - i) - '0';
			if (digit < 0 || digit > 9) {
				return false;
			}
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return card.length() > 0 && sum % 10 == 0;
	}
}
