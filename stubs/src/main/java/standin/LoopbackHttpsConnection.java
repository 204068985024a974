/*
 * Stand-in for the TLS connection to a cloud service's https host: an HttpsURLConnection (the
 * clients require that type) that talks plain HTTP to the stand-in server on loopback.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class LoopbackHttpsConnection extends HttpsURLConnection {
	private final HttpURLConnection target;

	LoopbackHttpsConnection(URL url) throws IOException {
		super(url);
		target = (HttpURLConnection) StandIns.loopbackUrl(url).openConnection();
		target.setInstanceFollowRedirects(false);
	}

	@Override
	public void connect() throws IOException {
		target.connect();
	}

	@Override
	public void disconnect() {
		target.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public String getCipherSuite() {
		// This is a fixed name rather than a suite negotiated by TLS, since plain HTTP runs on the
		// loopback link, whereas a real HttpsURLConnection reports the suite of its handshake.
		return "TLS_STAND_IN";
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return null;
	}

	@Override
	public Certificate[] getServerCertificates() {
		// This is always an empty chain, whereas a real HttpsURLConnection gives the server's
		// certificates or throws SSLPeerUnverifiedException when there are none.
		return new Certificate[0];
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		target.setRequestMethod(method);
	}

	@Override
	public String getRequestMethod() {
		return target.getRequestMethod();
	}

	@Override
	public void setRequestProperty(String key, String value) {
		target.setRequestProperty(key, value);
	}

	@Override
	public void addRequestProperty(String key, String value) {
		target.addRequestProperty(key, value);
	}

	@Override
	public String getRequestProperty(String key) {
		return target.getRequestProperty(key);
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return target.getRequestProperties();
	}

	@Override
	public void setDoOutput(boolean doOutput) {
		target.setDoOutput(doOutput);
	}

	@Override
	public boolean getDoOutput() {
		return target.getDoOutput();
	}

	@Override
	public void setDoInput(boolean doInput) {
		target.setDoInput(doInput);
	}

	@Override
	public void setUseCaches(boolean useCaches) {
		target.setUseCaches(useCaches);
	}

	@Override
	public void setConnectTimeout(int timeout) {
		target.setConnectTimeout(timeout);
	}

	@Override
	public void setReadTimeout(int timeout) {
		target.setReadTimeout(timeout);
	}

	@Override
	public void setInstanceFollowRedirects(boolean follow) {
		// the clients follow redirects themselves; the loopback connection never does
	}

	@Override
	public void setFixedLengthStreamingMode(int length) {
		target.setFixedLengthStreamingMode(length);
	}

	@Override
	public void setFixedLengthStreamingMode(long length) {
		target.setFixedLengthStreamingMode(length);
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		target.setChunkedStreamingMode(chunkLength);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return target.getOutputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return target.getInputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return target.getErrorStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		return target.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return target.getResponseMessage();
	}

	@Override
	public String getHeaderField(String name) {
		return target.getHeaderField(name);
	}

	@Override
	public String getHeaderField(int n) {
		return target.getHeaderField(n);
	}

	@Override
	public String getHeaderFieldKey(int n) {
		return target.getHeaderFieldKey(n);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return target.getHeaderFields();
	}
}
