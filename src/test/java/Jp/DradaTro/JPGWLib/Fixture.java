/*
 * Shared test helpers. startGateway runs StubGateway on two free local ports, once per JVM, and
 * keeps the ports in http and https for building host URLs. transaction loads the example
 * settings, applies override pairs and creates a Transaction. authonly supplies a request whose
 * card number passes the Luhn check. OneShot is a one-connection HTTP server that records the raw
 * request and sends a fixed reply.
 */
package Jp.DradaTro.JPGWLib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

/**
 * 試験用の道具: 代用ゲートウェイの起動、例題の設定からの Transaction 作成、一度だけ答えるサーバ
 */
class Fixture {
	static final String SETTINGS = "example/jpgwlib.properties";

	/**
	 * Zero means the gateway is not started yet, and startGateway uses http as that flag.
	 */
	static int http = 0;
	static int https = 0;

	/** stubs/ の代用ゲートウェイを http と https で一度だけ起動する */
	static synchronized void startGateway() throws Exception {
		if (http == 0) {
			http = freePort();
			https = freePort();
			gateway.StubGateway.main(new String[] {SETTINGS, "" + http, "" + https});
		}
	}

	/**
	 * Port 0 lets the system pick an unused port, which is released before returning so the caller
	 * can bind it.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** 例題の設定を key, value, ... で上書きして Transaction を作る */
	static Transaction transaction(String... overrides) throws Exception {
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(SETTINGS);
		prop.load(in);
		in.close();
		// Overrides come as key, value pairs; an odd count makes overrides[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < overrides.length; i += 2) {
			prop.setProperty(overrides[i], overrides[i + 1]);
		}
		return new TransactionFactory(prop).createInstance();
	}

	/** Luhn チェックに通る authonly の引数 */
	static Hashtable authonly() {
		Hashtable args = new Hashtable();
		args.put("order-id", "A100");
		args.put("amount", "1200");
		args.put("card-number", "4111111111111111");
		args.put("card-exp", "12/30");
		return args;
	}

	/**
	 * 一度だけ接続を受け、読んだ要求を残して reply を返す。reply が null なら答えない。
	 * reply が "HTTP/" で始まればそのまま送る
	 */
	static class OneShot extends Thread {
		final ServerSocket server;
		final String reply;
		String request = null;

		OneShot(String reply) throws Exception {
			// The thread starts in the constructor, so host() and the port are usable as soon as
			// construction returns.
			this.server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			this.reply = reply;
			start();
		}

		String host() {
			return "http://localhost:" + server.getLocalPort() + "/";
		}

		/**
		 * Waits at most five seconds for run to finish, then returns whatever was recorded, which
		 * may still be null.
		 */
		String request() throws Exception {
			join(5000);
			return request;
		}

		public void run() {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
				String head = "";
				int length = 0;
				String line;
				while ((line = in.readLine()) != null && line.length() > 0) {
					head += line + "\n";
					if (line.toLowerCase().startsWith("content-length:")) {
						// 15 is the length of "content-length:".
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				char[] body = new char[length];
				// The body is read in a loop because read may return fewer chars than asked; at
				// end of stream the loop stops and unread slots stay '\0'.
				for (int n = 0, cur = 0; n < length && cur != -1; n += cur) {
					cur = in.read(body, n, length - n);
				}
				// request is stored before any reply, so it is recorded even when reply is null
				// and nothing is sent.
				request = head + "\n" + new String(body);
				if (reply == null) {
					// 相手が諦めて閉じるまで待つ
					while (in.read() != -1) {
					}
				}
				else if (reply.startsWith("HTTP/")) {
					s.getOutputStream().write(reply.getBytes("8859_1"));
				}
				else {
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + reply.length()
						+ "\r\n\r\n" + reply).getBytes("8859_1"));
				}
				server.close();
			}
			catch (Exception e) {
			}
		}
	}
}
