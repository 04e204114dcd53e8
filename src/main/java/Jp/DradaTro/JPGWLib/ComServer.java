/*
 * Sends one signed HTTP POST to a payment server and reads back its status and body, over plain
 * HTTP or TLS, directly or through an HTTP proxy. start() builds the target URL and calls
 * checkProtocol before parseUrl, because parseUrl reads the https flag for the default port. It
 * then hands host, port and path to useHttpConnect or useHttpsConnect. Each of those opens the
 * socket, tunnelling through the proxy with CONNECT for TLS, runs sendData then receiveData, and
 * closes everything in finally. receiveData leaves the status in code and the body in message,
 * which checkHttpStatusCode and the getters read afterwards.
 */
package Jp.DradaTro.JPGWLib;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

class ComServer {
	private final String CCVERSION = "2.0";
	private final String UA_LANG = "JAVA";
	private final String CC_CONTENT_TYPE =
		"Content-type: application/x-www-form-urlencoded";
	/**
	 * Label sent in the Content-HMAC header; the digest itself is computed with the JCE name
	 * "HmacSHA1" in sendData.
	 */
	private final String HMAC_ALGORITHM = "HMAC-SHA1-160";
	private final String CONTENT_LENGTH = "Content-Length";
	private final int CL_TAG_LEN = CONTENT_LENGTH.length();
	/**
	 * Used as the password when loading the JKS trust store in useHttpsConnect.
	 */
	private final String KEYSTORE_PASSWD = "KEYSTORE_PASSWORD";

	/**
	 * Socket read timeout in seconds; multiplied by 1000 for setSoTimeout, where 0 means wait
	 * without limit.
	 */
	private int timeout = 0;
	/**
	 * HTTP status of the last response; stays -1 until receiveData parses a status line.
	 */
	private int code = -1;
	private String message = null;
	private Logger log = null;
	private Config conf = null;
	/**
	 * Set by checkProtocol from the URL scheme and read by parseUrl and start, so checkProtocol
	 * must run first on each call.
	 */
	private boolean https = false;
	private Socket socket = null;
	private Socket tunnel = null;

	DataOutputStream dos = null;
	BufferedReader br = null;
	DataOutputStream t_dos = null;
	BufferedReader t_br = null;

	public ComServer(Config conf, int timeout) {

		this.conf = conf;
		log = Logger.getLogger(this.getClass());
		this.timeout = timeout;
		return;
	}

	public String getResponseMessage() {
		return message;
	}

	public int getResponseCode() {
		return code;
	}

	/**
	 * Returns normally only when the server answered 200; the body is then available from
	 * getResponseMessage.
	 */
	public void start(
		String host,
		String proxy,
		String secret,
		String command,
		String request)
		throws JPGWLibException {
		log.info(
			"=== SENDMSERVER to host="
				+ host
				+ ", secret=****"
				+ ", command="
				+ command
				+ ", proxy="
				+ proxy
				+ " ===\n");

		try {
			if (!host.endsWith("/")) {
				host += "/";
			}
			String url = host + secret + "/" + command;
			checkProtocol(host);
			Hashtable parsed = parseUrl(url);

			if (https) {
				useHttpsConnect(
					(String) parsed.get("host"),
					Integer.parseInt((String) parsed.get("port")),
					(String) parsed.get("uri"),
					proxy,
					request);
			}
			else {
				useHttpConnect(
					(String) parsed.get("host"),
					Integer.parseInt((String) parsed.get("port")),
					(String) parsed.get("uri"),
					proxy,
					request);
			}
			checkHttpStatusCode();
			return;
		} catch (JPGWLibException e) {
			// For the commands listed here, a timeout or an unreadable reply is turned into
			// ERR_PENDING instead of being rethrown as it is.
			boolean pending =
				command.equals("authonly")
					|| command.equals("mauthonly")
					|| command.equals("authcapture")
					|| command.equals("mauthcapture")
					|| command.equals("postauth")
					|| command.equals("void")
					|| command.equals("return")
					|| command.equals("retry")
					|| command.equals("re-authonly")
					|| command.equals("re-authcapture")
					|| command.equals("directpostauth");

			// The switch only logs, except for the two pending cases; the caught exception is
			// rethrown after it, so an invalid response for a non-pending command is rethrown
			// without a log line.
			switch (e.getCode()) {
				case JPGWLibException.ERR_WRITE_SOCKET :
					log.error("!!error writing  to socket.\n");
					break;
				case JPGWLibException.ERR_CONNECT_PAY_SERVER :
					log.error(
						"!!Could not connect payment server: " + host + ".\n");
					break;
				case JPGWLibException.ERR_CONNECT_PROXY_SERVER :
					log.error(
						"!!Could not connect proxy server: " + proxy + ".\n");
					break;
				case JPGWLibException.ERR_CONNECT_TIMEOUT :
					log.error("!!Connected timeout.\n");
					if (pending) {
						throw new JPGWLibException(JPGWLibException.ERR_PENDING);
					}
					break;
				case JPGWLibException.ERR_INVARID_HTTP_RESPONSE :
					if (pending) {
						throw new JPGWLibException(JPGWLibException.ERR_PENDING);
					}
					break;
				case JPGWLibException.ERR_CALCULATE_HMAC :
					log.error("!!fail to calculate HMAC.\n");
					break;
				default :
					break;
			}
			throw e;
		} catch (Exception ex) {
			log.error(
				"!!Could not connect payment server: " + host + ".\n");
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
		}
	}

	/**
	 * Only 200 succeeds; the listed statuses get their own codes, and any other status is passed
	 * on as text, e.g. 302 becomes ERR_SERVER_STATUS_CODE with "302".
	 */
	private void checkHttpStatusCode() throws JPGWLibException {
		switch (code) {
			case 200 :
				return;
			case 401 :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_UNAUTHORIZED);
			case 403 :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_FORBIDDEN);
			case 404 :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_NOTFOUND);
			case 500 :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_INTERNAL);
			case 501 :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_BAD_GATEWAY);
			case 503 :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_SERVICE_UNAVAILABLE);
			default :
				throw new JPGWLibException(JPGWLibException.ERR_SERVER_STATUS_CODE, String.valueOf(code));
		}
	}

	/**
	 * Splits the URL into protocol, host, port and uri strings; it assumes "://" is present, which
	 * checkProtocol has already ensured.
	 */
	private Hashtable parseUrl(String url) throws Exception {
		Hashtable table = new Hashtable();
		int first = 0;
		int end = 0;
		// protocol
		first = url.indexOf("://");
		table.put("protocol", url.substring(0, first));
		// host
		end = url.indexOf(":", first + 3);
		int slash = url.indexOf("/", first + 3);
		// A colon found after the first slash belongs to the path rather than a port, so it is
		// handled like no port at all.
		if (end == -1 || end > slash) {
			// No port before the path: the scheme's own, 80 or 443, is put in its place.
			url = url.substring(0, slash) + (https ? ":443" : ":80") + url.substring(slash);
			end = slash;
		}
		table.put("host", url.substring(first + 3, end));
		// port
		first = end;
		end = url.indexOf("/", first);
		table.put("port", url.substring(first + 1, end));
		// uri
		table.put("uri", url.substring(end));
		return table;
	}
	private void checkProtocol(String url) throws JPGWLibException {
		if (url.startsWith("https://")) {
			https = true;
		}
		else if (url.startsWith("http://")) {
			https = false;
		}
		else {
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
		}
	}

	/**
	 * Performs the TLS handshake and accepts the connection only if some certificate in the peer
	 * chain has a CN listed in TRUSTED_HOSTS; any failure, the mismatch included, becomes
	 * ERR_CONNECT_PAY_SERVER.
	 */
	private void checkCertificate() throws JPGWLibException {
		try {
			((SSLSocket) socket).startHandshake();
			SSLSession session = ((SSLSocket) socket).getSession();
			X509Certificate[] x509 = (X509Certificate[]) session.getPeerCertificates();

			boolean check = false;
			String server = null;
			String invalid_server = "";
			for (int i = 0; i < x509.length; i++) {
				String subject_dn = x509[i].getSubjectDN().toString();
				// The CN runs to the next comma or to the end of the DN, e.g.
				// "CN=pay5.gateway.example, O=X" gives "pay5.gateway.example".
				int first = subject_dn.indexOf("CN=");
				if (first != -1) {
					first += 3;
					int end = subject_dn.indexOf(",", first);
					if (end != -1) {
						server = subject_dn.substring(first, end);
					}
					else {
						server = subject_dn.substring(first);
					}
					check = isTrustHost(server);
					if (check) {
						break;
					}

					// Overwritten on each rejection, so the error log shows only the last rejected
					// CN.
					invalid_server = server + " ";
				}
			}
			if (!check) {
				log.error(
					"!!mismatch host name: " + invalid_server + "\n");
				throw new Exception();
			}
		}
		catch (Exception e) {
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
		}
	} // checkCertificate

	/**
	 * Asks the proxy on the tunnel socket to open a raw connection to host:port; the TLS socket is
	 * layered over the tunnel only after this returns.
	 */
	private void doTunnelHandshake(String host, int port)
		throws JPGWLibException {
		try {
			t_dos = new DataOutputStream(tunnel.getOutputStream());
			t_dos.writeBytes(
				"CONNECT " + host + ":" + port + " HTTP/1.0" + "\r\n\r\n");
			t_dos.flush();

			t_br =
				new BufferedReader(
					new InputStreamReader(tunnel.getInputStream(), "8859_1"));
			String status = t_br.readLine();
			String line = null;
			// Skips the proxy's reply headers up to the blank line, so the TLS handshake starts on
			// the tunnelled data.
			while (status != null
				&& (line = t_br.readLine()) != null
				&& line.length() != 0) {
			}
			// Only a status starting "HTTP/1.0 200" or "HTTP/1.1 200" is accepted; any other reply
			// is 99000011.
			if (status != null
				&& (status.startsWith("HTTP/1.0 200") || status.startsWith("HTTP/1.1 200"))) {
				return;
			}
			else {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
			}
		} catch (JPGWLibException e) {
			throw(e);
		} catch (IOException ioe) {
			// A null reader is taken as a failure while writing CONNECT and reported as a write
			// error; otherwise the failure counts as a server connection error.
			if (t_br == null) {
				throw new JPGWLibException(JPGWLibException.ERR_WRITE_SOCKET);
			}
			else {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
			}
		} catch (Exception ex) {
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
		}
	} // doTunnelHandshake

	/* 信頼できるホスト名かどうか */
	private boolean isTrustHost(String host) {
		// Compares exactly and case-sensitively against each comma-separated, trimmed entry of
		// TRUSTED_HOSTS; a null host or an empty setting gives false.
		if (host == null) {
			return false;
		}
		String trust_hosts = conf.get(Config.TRUSTED_HOSTS);
		boolean trust = false;
		StringTokenizer e = new StringTokenizer(trust_hosts, ",");
		while (e.hasMoreElements()) {
			String h = (String) e.nextElement();
			if (host.equals(h.trim())) {
				trust = true;
				break;
			}
		}
		return trust;
	}

	/* レスポンスの受信 */
	private void receiveData() throws JPGWLibException {
		log.info("== Reading payment server response ==\n");

		String header = "";
		StringBuffer body = new StringBuffer("");

		try {
			// ISO-8859-1 maps each byte to one char, so the char counts read below match the byte
			// counts given by Content-Length and the chunk sizes.
			br =
				new BufferedReader(
					new InputStreamReader(socket.getInputStream(), "8859_1"));

			String line = null;

			/* ステータス行を解析 */
			if ((line = br.readLine()) == null) {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_TIMEOUT);
			}
			int idx = line.indexOf(" ");
			if (idx == -1) {
				throw new JPGWLibException(JPGWLibException.ERR_INVARID_HTTP_RESPONSE);
			}
			// The status is the three characters after the first space, e.g. "HTTP/1.1 200 OK"
			// gives "200"; a shorter line or non-digits throw and end as
			// ERR_INVARID_HTTP_RESPONSE.
			String scode = line.substring(idx + 1, idx + 4);
			code = Integer.parseInt(scode);
			header += line;
			header += "\r\n";

			boolean bTrnsEncode = false;
			int ctLength = -1;
			while ((line = br.readLine()) != null) {
				if (line.length() == 0) {
					break;
				}
				else {
					// Chunked transfer is detected only from this exact header text, compared
					// without regard to case.
					if (line.compareToIgnoreCase("Transfer-Encoding: chunked") == 0) {
						bTrnsEncode = true;
					}
					if (line.toLowerCase().startsWith(CONTENT_LENGTH.toLowerCase())) {
						int idx1 = line.indexOf(":");
						if (idx1 == -1) {
							throw new JPGWLibException(JPGWLibException.ERR_INVARID_HTTP_RESPONSE);
						}
						// Skips the colon and one space, e.g. "Content-Length: 57" gives 57.
						String s = line.substring(idx1 + 2);
						ctLength = Integer.parseInt(s, 10);
					}
					header += line;
					header += "\r\n";
				}
			}

			header += "\r\n";

			if (bTrnsEncode) {
				/* chunked 形式: 16進のサイズ行とデータを 0 サイズまで繰り返す */
				while ((line = br.readLine()) != null) {
					// Each chunk size line is hex, e.g. "1a" means 26 chars; a zero size reads one
					// more line and ends the body.
					int chunk = Integer.parseInt(line, 16);
					if (chunk == 0) {
						line = br.readLine();
						break;
					}
					char[] buff = new char[4096];
					int cur = 0;
					int read = 0;
					// read() may return fewer chars than asked for, so the loop keeps reading
					// until the whole chunk has arrived or the stream ends.
					while (read < chunk) {
						cur = br.read(buff, 0, Math.min(buff.length, chunk - read));
						if (cur == -1) {
							break;
						}
						read += cur;
						body.append(buff, 0, cur);
					}
					// A chunk cut short by the end of the stream is an invalid response.
					if (chunk != read) {
						throw new Exception();
					}
					// Consumes the line end that follows each chunk's data.
					br.readLine();
				}
			}
			else if (ctLength > -1) {
				char[] buff = new char[4096];
				int cur = 0;
				int read = 0;
				while (read < ctLength) {
					cur = br.read(buff, 0, Math.min(buff.length, ctLength - read));
					if (cur == -1) {
						break;
					}
					read += cur;
					body.append(buff, 0, cur);
				}
				// Fewer chars than Content-Length declared is an invalid response.
				if (ctLength != read) {
					throw new Exception();
				}
			}
			else {
				/* 長さ不明の場合は接続が閉じるまで読む */
				char[] buff = new char[4096];
				// Without chunking or a Content-Length, the body runs until the server closes the
				// connection.
				int cur = br.read(buff, 0, buff.length);
				while (cur > 0) {
					body.append(buff, 0, cur);
					cur = br.read(buff, 0, buff.length);
					if (cur == 0) {
						System.err.println("cur == 0!!!");
					}
				}
			}

			int resLen = header.length() + body.length();
			// Only the output of Util.blindCardNumberRaw goes to the log; message keeps the
			// unmodified body.
			log.debug(
				"recieve data("
					+ resLen
					+ "):\n"
					+ header
					+ Util.blindCardNumberRaw(body.toString())
					+ "\n");

			message = body.toString();
			return;
		}
		catch (JPGWLibException e) {
			throw(e);
		}
		catch (InterruptedIOException ioe) {
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_TIMEOUT);
		}
		catch (IOException ioe) {
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_TIMEOUT);
		}
		catch (Exception ex) {
			throw new JPGWLibException(JPGWLibException.ERR_INVARID_HTTP_RESPONSE);
		}
	} // receiveData

	/**
	 *  POST send
	 *  @param uri アクセス先URL
	 *  @param request 送信データ
	 *  @throws JPGWLibException
	 */
	private void sendData(String uri, String request)
		throws JPGWLibException {
		// Set once the request has been flushed, so a later failure is reported as a timeout
		// rather than as a write error.
		boolean to_flag = false;
		try {
			DataOutputStream dos =
				new DataOutputStream(socket.getOutputStream());

			// The HMAC provider is looked up by the configured SSL algorithm name, and the digest
			// covers only the body, keyed with KEY_HA1.
			String provider =
				JceResource.getInstance().find(conf.getSslAlgorithm());
			log.debug("append " + provider);
			String hmac =
				Crypto.hmac(
					provider,
					"HmacSHA1",
					conf.get(Config.KEY_HA1),
					request);

			// Content-length uses request.length(), and writeBytes writes one byte per char, so
			// the two agree; through a proxy, uri is a full URL, as HTTP proxies expect.
			String header =
				"POST " + uri + " HTTP/1.0\r\n"
					+ "User-Agent: CCBSXLib/"
					+ CCVERSION
					+ "("
					+ UA_LANG
					+ ")\r\n"
					+ CC_CONTENT_TYPE
					+ "\r\n"
					+ "Content-length: "
					+ request.length()
					+ "\r\n"
					+ "Content-HMAC: h="
					+ HMAC_ALGORITHM
					+ "; value="
					+ hmac
					+ "\r\n"
					+ "Accept-Language: "
					+ conf.get(Config.ACCEPT_LANG)
					+ "\r\n\r\n";
			log.debug("Send request.\n");

			dos.writeBytes(header);
			dos.writeBytes(request);
			dos.flush();
			to_flag = true;

			log.debug( "Send data\n" + header
				+ Util.blindCardNumberRaw(request) + "\n");
		}
		catch (JPGWLibException e) {
			throw(e);
		}
		catch (Exception ex) {
			if (to_flag) {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_TIMEOUT);
			}
			else {
				throw new JPGWLibException(JPGWLibException.ERR_WRITE_SOCKET);
			}
		}
	} // sendData

	/*   useHttpConnect   */
	private void useHttpConnect(
		String host,
		int port,
		String uri,
		String proxy,
		String request)
		throws JPGWLibException {
		try {
			if (proxy == null || proxy.length() == 0) {
				socket = new Socket(host, port);
				socket.setSoTimeout(timeout * 1000);
				sendData(uri, request);
			}
			//proxy set
			else {
				URL obj = new URL("http://" + proxy);
				socket = new Socket(obj.getHost(), obj.getPort());
				socket.setSoTimeout(timeout * 1000);

				sendData(
					"http://" + host + ":" + port + uri,
					request);
			}
			// Reading uses the same socket after sending, so code and message are set before the
			// finally block closes it.
			receiveData();
		} catch (JPGWLibException e) {
			throw e;
		} catch (Exception ex) {
			if (proxy == null || proxy.length() == 0) {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
			}
			else {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PROXY_SERVER);
			}
		}
		finally {
			// Close errors are ignored so they cannot replace the result or the exception already
			// produced.
			try {
				if (dos != null) {
					dos.close();
				}
				if (br != null) {
					br.close();
				}
				if (socket != null) {
					socket.close();
				}
			}
			catch (Exception e1) {
			}
		}
	}

	/**
	 *  use https method connect
	 *  @param host 接続先ホスト名
	 *  @param port 接続先ポート番号
	 *  @param uri 接続先URL
	 *  @param proxy プロキシー名
	 *  @param request 送信文字列
	 */
	private void useHttpsConnect(
		String host,
		int port,
		String uri,
		String proxy,
		String request)
		throws JPGWLibException {
		try {
			// The JSSE provider class named for the configured SSL algorithm is instantiated and
			// registered before the SSL context is built.
			String name =	JsseResource.getInstance().find(conf.getSslAlgorithm());
			log.debug("append " + name);
			Security.addProvider((Provider)Class.forName(name).newInstance());
		}
		catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error("\tcan't append JSSE Provider.\n");
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
		}

		try {
			SSLContext ctx = SSLContext.getInstance("SSL");
			TrustManagerFactory tmf =
				TrustManagerFactory.getInstance(conf.getSslAlgorithm());
			KeyStore ks = null;
			try {
				ks = KeyStore.getInstance("JKS");
				// The trust store path is CERT_FILE resolved against LIB_ROOT by Config.getPath; a
				// missing or unreadable file stops the request.
				File cacert = new File(conf.getPath(Config.CERT_FILE));
				ks.load(
					new FileInputStream(cacert),
					KEYSTORE_PASSWD.toCharArray());
			}
			catch (Exception e) {
				log.error(
					"!!fail to use a certificate file: "
						+ conf.getPath(Config.CERT_FILE)
						+ "!!\n");
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
			}
			tmf.init(ks);
			ctx.init(null, tmf.getTrustManagers(), null);

			SSLSocketFactory factory = ctx.getSocketFactory();
			if (proxy == null || proxy.length() == 0) {
				socket =
					factory.createSocket(host, port);
				socket.setSoTimeout(timeout * 1000);
				// The certificate check runs before sendData, so no request is written unless a CN
				// in the chain is trusted.
				checkCertificate();
				sendData(uri, request);
			}
			//proxy
			else {
				URL obj = new URL("http://" + proxy);
				tunnel = new Socket(obj.getHost(), obj.getPort());
				tunnel.setSoTimeout(timeout * 1000);
				doTunnelHandshake(host, port);
				// The TLS socket wraps the already tunnelled connection for host and port; passing
				// true makes closing it also close the tunnel.
				socket =
					factory.createSocket(
						tunnel,
						host,
						port,
						true);
				socket.setSoTimeout(timeout * 1000);
				checkCertificate();
				sendData("https://" + host + ":" + port + uri, request);
			}
			receiveData();
		}
		catch (JPGWLibException e) {
			throw(e);
		}
		catch (NoSuchAlgorithmException ex) {
			log.debug(ex.getMessage(), ex);
			log.error("\tcan't create SSL Context\n");
			throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
		}
		catch (Exception ex) {
			if (proxy == null || proxy.length() == 0) {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PAY_SERVER);
			}
			else {
				throw new JPGWLibException(JPGWLibException.ERR_CONNECT_PROXY_SERVER);
			}
		}
		finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (br != null) {
					br.close();
				}
				if (socket != null) {
					socket.close();
				}
				if (tunnel != null) {
					tunnel.close();
				}
			}
			catch (Exception e) {
			}
		}
	}


} //ComServer
