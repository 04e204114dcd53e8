package Jp.DradaTro.JPGWLib;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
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
		proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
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
	}

	@Test
	public void proxyThatDoesNotListen() throws Exception {
		Hashtable r = send("http://localhost:" + Fixture.http + "/", "localhost:" + Fixture.freePort());
		assertEquals("99000012: Proxyサーバ接続エラー", r.get("MErrMsg"));
	}
}
