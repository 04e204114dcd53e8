/*
 * JUnit tests of Transaction.sendMServer against the gateway's plain HTTP port and against OneShot
 * servers that give chosen replies or none. They cover payrequest reply fields, EUC-JP error text,
 * the library's own error codes and their language, fallback to a second host, and the AD_FLAG
 * route. They also cover pending logging when a reply is missing or cut short, with card numbers
 * and passwords masked.
 */
package Jp.DradaTro.JPGWLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startGateway() throws Exception {
		Fixture.startGateway();
	}

	/**
	 * This URL is only valid after startGateway has set Fixture.http.
	 */
	private static String gateway() {
		return "http://localhost:" + Fixture.http + "/";
	}

	@Test
	public void payrequestIsAnsweredLocally() throws Exception {
		Hashtable args = new Hashtable();
		args.put("order-id", "P1");
		args.put("amount", "500");
		args.put("note", "memo");
		Hashtable r = Fixture.transaction().sendMServer("payrequest", args);
		assertEquals("success", r.get("MStatus"));
		assertEquals("P1", r.get("order-id"));
		assertEquals("500", r.get("amount"));
		assertEquals("memo", r.get("note"));
		assertEquals("mc,dc", r.get("accepts"));
		assertEquals("http://localhost:18080/payment.cgi", r.get("url-pay-to"));
	}

	@Test
	public void authonlyOverHttpIsDecoded() throws Exception {
		Hashtable r = Fixture.transaction("CCPS_HOSTS", gateway()).sendMServer("authonly", Fixture.authonly());
		assertEquals("success", r.get("MStatus"));
		assertEquals("A100", r.get("order-id"));

		// EUC-JP の応答文言は復号され、表に無いコードの文言はそのまま残る
		Hashtable args = Fixture.authonly();
		// Changing the last digit breaks the Luhn sum, so the gateway answers failure-hard with
		// its 2010 text URL-encoded in EUC-JP.
		args.put("card-number", "4111111111111112");
		r = Fixture.transaction("CCPS_HOSTS", gateway()).sendMServer("authonly", args);
		assertEquals("failure-hard", r.get("MStatus"));
		assertEquals("2010:カード番号に誤りがあります", r.get("MErrMsg"));
		assertEquals("-01", r.get("action-code"));

		// A KEY_HA1 unlike the one the gateway read gives a Content-HMAC it rejects with 401,
		// which the library reports as 99000014.
		r = Fixture.transaction("CCPS_HOSTS", gateway(), "KEY_HA1", "wrong").sendMServer("authonly", Fixture.authonly());
		assertEquals("99000014: 認可エラー", r.get("MErrMsg"));
	}

	@Test
	public void requestChecksAnswerFromTheMessageTables() throws Exception {
		Transaction t = Fixture.transaction("CCPS_HOSTS", gateway());
		Hashtable r = t.sendMServer(null, Fixture.authonly());
		assertEquals("99000001: リクエストに電文区分なし", r.get("MErrMsg"));
		assertEquals("ccbsxlib", r.get("MErrLoc"));

		Hashtable args = Fixture.authonly();
		args.remove("card-exp");
		r = t.sendMServer("authonly", args);
		assertEquals("failure-hard", r.get("MStatus"));
		assertEquals("99000002: 必須項目不足 (card-exp)", r.get("MErrMsg"));
		assertEquals("-02", r.get("action-code"));

		args = Fixture.authonly();
		// The 27 digits exceed the card length limit; the message masks the number to its first
		// two and last four digits.
		args.put("card-number", "123456789012345678901234567");
		r = t.sendMServer("authonly", args);
		assertEquals("99000003: カード桁数過多 (12*4567)", r.get("MErrMsg"));

		args = Fixture.authonly();
		args.put("txn-version", "1.0");
		r = t.sendMServer("authonly", args);
		assertEquals("99000044: オーバーライドエラー", r.get("MErrMsg"));
		assertEquals("-03", r.get("action-code"));

		// An empty CCPS_HOSTS is reported as a configuration error naming the key.
		r = Fixture.transaction("CCPS_HOSTS", "").sendMServer("authonly", Fixture.authonly());
		assertEquals("99000041: コンフィグファイル異常 (CCPS_HOSTS)", r.get("MErrMsg"));

		// After setAcceptLanguage("en") the same Transaction takes message text from the English
		// table, while the code 99000002 stays the same.
		t.setAcceptLanguage("en");
		args = Fixture.authonly();
		args.remove("amount");
		r = t.sendMServer("authonly", args);
		assertEquals("99000002: Mandatory field missing (amount)", r.get("MErrMsg"));
	}

	@Test
	public void gatewayCodeTakesTheTablesTextAndActionCode() throws Exception {
		// %3A is an encoded colon; the gateway's own text after code 99000019 is replaced by the
		// table's text and action code.
		Fixture.OneShot server = new Fixture.OneShot("MStatus=failure-hard&MErrMsg=99000019%3Amaintenance");
		Hashtable r = Fixture.transaction("CCPS_HOSTS", server.host()).sendMServer("authonly", Fixture.authonly());
		assertEquals("failure-hard", r.get("MStatus"));
		assertEquals("99000019: サービス停止中エラー", r.get("MErrMsg"));
		assertEquals("-03", r.get("action-code"));

		// MStatus の無い応答も例外にならず表で返る
		server = new Fixture.OneShot("order-id=A100");
		r = Fixture.transaction("CCPS_HOSTS", server.host()).sendMServer("authonly", Fixture.authonly());
		assertEquals("A100", r.get("order-id"));
	}

	@Test
	public void unreachableHostIsRetriedOnTheNext() throws Exception {
		// The first host is a freed port with nothing listening, so success shows the library
		// moved on to the second host.
		String hosts = "http://localhost:" + Fixture.freePort() + "/," + gateway();
		// 最初のホストは時計の秒で選ばれるので、偶数秒 (先頭のホスト) の前半に送る
		Calendar now = Calendar.getInstance();
		// For example, at 10.700 s the loop polls every 20 ms until just after 12.000 s, the next
		// even second with its first half left.
		while (now.get(Calendar.SECOND) % 2 != 0 || now.get(Calendar.MILLISECOND) > 500) {
			Thread.sleep(20);
			now = Calendar.getInstance();
		}
		Hashtable r = Fixture.transaction("CCPS_HOSTS", hosts).sendMServer("authonly", Fixture.authonly());
		assertEquals("success", r.get("MStatus"));
	}

	@Test
	public void adFlagSendsAuthonlyToDepgw() throws Exception {
		Fixture.OneShot server = new Fixture.OneShot("MStatus=success&order-id=A100");
		Hashtable r = Fixture.transaction("CCPS_HOSTS", server.host(), "AD_FLAG", "1")
			.sendMServer("authonly", Fixture.authonly());
		assertEquals("success", r.get("MStatus"));
		String request = server.request();
		// AD_FLAG=1 moves the path under /depgw and adds the ad-flag, ad-charset and ad-scale
		// fields; OneShot's recorded head ends lines with \n only.
		assertTrue(request, request.startsWith("POST /depgw/merchant01/authonly HTTP/1.0\n"));
		assertTrue(request, request.contains("ad-flag=1"));
		assertTrue(request, request.contains("ad-charset=UTF-8"));
		assertTrue(request, request.contains("ad-scale=001"));
	}

	@Test(timeout = 60000)
	public void unansweredRequestIsPending() throws Exception {
		File dir = folder.newFolder();
		Fixture.OneShot server = new Fixture.OneShot(null);
		// TIMEOUT 1 against a OneShot that never answers ends the wait by timeout and writes a
		// pending line into the temporary PENDING_DIR.
		Hashtable r = Fixture.transaction("CCPS_HOSTS", server.host(), "TIMEOUT", "1",
			"USE_PENDING_LOGGING", "true", "PENDING_DIR", dir.getPath()).sendMServer("authonly", Fixture.authonly());
		assertEquals("failure-q-or-cancel", r.get("MStatus"));

		File log = new File(dir, new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
		String line = new String(Files.readAllBytes(log.toPath()));
		assertTrue(line, line.contains(",merchant01,authonly,"));
		// The card number is masked to its first two and last four digits.
		assertTrue(line, line.contains("card-number,41*1111"));
		assertFalse(line, line.contains("4111111111111111"));

		// 宣言した長さに足りないまま閉じた応答も待ち続けずに保留になる
		String[] cut = {
			"HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nMStatus=success",
			"HTTP/1.0 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\nMStatus=success"};
		// Both replies promise 100 bytes (chunk size 64 hex is 100) but carry only the 15 of
		// "MStatus=success" before OneShot closes.
		for (int i = 0; i < cut.length; i++) {
			server = new Fixture.OneShot(cut[i]);
			r = Fixture.transaction("CCPS_HOSTS", server.host()).sendMServer("authonly", Fixture.authonly());
			assertEquals(cut[i], "failure-q-or-cancel", r.get("MStatus"));
		}

		// card-query の passwd は保留ログにも debug ログにも出さない
		log.delete();
		// The appender captures the root logger's output so it can be searched for the password;
		// it is removed in finally so later tests are unaffected.
		StringWriter debug = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), debug);
		Logger.getRootLogger().addAppender(appender);
		try {
			// Even an answered card-query writes a pending line when MStatus is
			// failure-q-or-cancel, which the later file check relies on.
			server = new Fixture.OneShot("MStatus=failure-q-or-cancel&order-id=Q1");
			Hashtable args = new Hashtable();
			args.put("order-id", "Q1");
			args.put("passwd", "pass1234");
			Fixture.transaction("CCPS_HOSTS", server.host(), "USE_PENDING_LOGGING", "true",
				"PENDING_DIR", dir.getPath()).sendMServer("card-query", args);
		}
		finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		line = new String(Files.readAllBytes(log.toPath()));
		assertTrue(line, line.contains(",merchant01,card-query,"));
		assertTrue(line, line.contains("passwd,****"));
		assertTrue(debug.toString(), debug.toString().contains("passwd=****"));
		assertFalse(line + debug, (line + debug).contains("pass1234"));
	}
}
