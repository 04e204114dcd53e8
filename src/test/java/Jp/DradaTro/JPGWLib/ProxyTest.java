/*
 * Tests sending through an HTTP proxy with USE_HTTP_PROXY and HTTP_PROXY_HOST set. startProxy runs
 * tinyproxy on a free loopback port and waits until it accepts connections, and stopProxy kills it
 * after the class. The proxies used are tinyproxy, a Tunnel that answers CONNECT with HTTP/1.1, a
 * OneShot that records the first request line, and a port with no listener.
 */
package Jp.DradaTro.JPGWLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Debian の tinyproxy を前面で起動し、それを通して代用ゲートウェイに送る
 */
public class ProxyTest {
	private static Process proxy = null;
	private static int port = 0;

	@BeforeClass
	public static void startProxy() throws Exception {
		Fixture.startGateway();
		port = Fixture.freePort();
		File conf = File.createTempFile("tinyproxy", ".conf");
		conf.deleteOnExit();
		FileWriter w = new FileWriter(conf);
		w.write("Port " + port + "\nListen 127.0.0.1\n");
		w.close();
		// -d keeps tinyproxy in the foreground so destroy() on this Process stops it; its output
		// is discarded so a full pipe cannot block it.
		proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Tries to connect up to 101 times, 50 ms apart (about five seconds), and rethrows the
		// last failure.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (Exception e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopProxy() {
		if (proxy != null) {
			proxy.destroy();
		}
	}

	private static Hashtable send(String host, String proxyHost) throws Exception {
		return Fixture.transaction("CCPS_HOSTS", host, "USE_HTTP_PROXY", "true", "HTTP_PROXY_HOST", proxyHost)
			.sendMServer("authonly", Fixture.authonly());
	}

	@Test
	public void authonlyThroughTheProxy() throws Exception {
		Hashtable r = send("http://localhost:" + Fixture.http + "/", "localhost:" + port);
		assertEquals("success", r.get("MStatus"));
		assertEquals("A100", r.get("order-id"));

		r = send("https://localhost:" + Fixture.https + "/", "localhost:" + port);
		assertEquals("success", r.get("MStatus"));
		assertEquals("A100", r.get("order-id"));

		// CONNECT に HTTP/1.1 で答えるプロキシも通る
		Tunnel tunnel = new Tunnel();
		r = send("https://localhost:" + Fixture.https + "/", "localhost:" + tunnel.server.getLocalPort());
		assertEquals("success", r.get("MStatus"));
	}

	@Test
	public void hostWithoutPortTakesTheSchemesPort() throws Exception {
		Fixture.OneShot capture = new Fixture.OneShot("MStatus=success&order-id=A100");
		// The target host has no port, so the proxy request must carry the scheme's default: 80
		// for http and 443 for https.
		Hashtable r = send("http://localhost/", "localhost:" + capture.server.getLocalPort());
		assertEquals("success", r.get("MStatus"));
		assertTrue(capture.request(), capture.request().startsWith("POST http://localhost:80/merchant01/authonly "));

		// Only the recorded CONNECT line is checked here; OneShot closes the socket after its
		// empty 200, so the result of the send is ignored.
		capture = new Fixture.OneShot("");
		send("https://localhost/", "localhost:" + capture.server.getLocalPort());
		assertTrue(capture.request(), capture.request().startsWith("CONNECT localhost:443 "));
	}

	@Test
	public void proxyThatDoesNotListen() throws Exception {
		// A just-freed port has no listener, which gives the proxy connection error rather than
		// the server one.
		Hashtable r = send("http://localhost:" + Fixture.http + "/", "localhost:" + Fixture.freePort());
		assertEquals("99000012: Proxyサーバ接続エラー", r.get("MErrMsg"));
	}

	/** CONNECT に HTTP/1.1 で答え、代用ゲートウェイの https へ一度だけ中継する */
	static class Tunnel extends Thread {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));

		Tunnel() throws Exception {
			start();
		}

		public void run() {
			try (Socket s = server.accept(); Socket g = new Socket("127.0.0.1", Fixture.https)) {
				// 要求の頭を空行まで読み捨てる
				InputStream in = s.getInputStream();
				// Counts consecutive CR and LF bytes; four in a row is the CRLF CRLF that ends the
				// request head.
				for (int n = 0, c; n < 4 && (c = in.read()) != -1; ) {
					n = (c == '\r' || c == '\n') ? n + 1 : 0;
				}
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("8859_1"));
				// Client-to-gateway bytes are copied on a separate thread while this thread copies
				// gateway-to-client, so TLS traffic flows both ways at once.
				new Thread(() -> {
					try {
						in.transferTo(g.getOutputStream());
					}
					catch (Exception e) {
					}
				}).start();
				g.getInputStream().transferTo(s.getOutputStream());
				server.close();
			}
			catch (Exception e) {
			}
		}
	}
}
