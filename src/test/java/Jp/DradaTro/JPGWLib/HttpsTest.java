/*
 * Sends authonly to the gateway's TLS port: the call succeeds when connecting as localhost, and it
 * fails with the server connection error once TRUSTED_HOSTS names a host other than the one in the
 * certificate.
 */
package Jp.DradaTro.JPGWLib;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsTest {
	@BeforeClass
	public static void startGateway() throws Exception {
		Fixture.startGateway();
	}

	@Test
	public void authonlyOverHttpsChecksTheCertificatesName() throws Exception {
		String host = "https://localhost:" + Fixture.https + "/";
		Hashtable r = Fixture.transaction("CCPS_HOSTS", host).sendMServer("authonly", Fixture.authonly());
		assertEquals("success", r.get("MStatus"));
		assertEquals("A100", r.get("order-id"));

		r = Fixture.transaction("CCPS_HOSTS", host, "TRUSTED_HOSTS", "pay1.gateway.example")
			.sendMServer("authonly", Fixture.authonly());
		assertEquals("99000011: 決済サーバ接続エラー", r.get("MErrMsg"));
	}
}
