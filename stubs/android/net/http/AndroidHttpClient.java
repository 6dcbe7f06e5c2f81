/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has: the members the
 * app calls (newInstance, execute, close), handing each request on to Apache httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {
	private static final int TIMEOUT_MILLIS = 60 * 1000;

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	/** A client sending the given User-Agent, with 60 s connect and read timeouts. */
	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MILLIS)
				.setSocketTimeout(TIMEOUT_MILLIS)
				.build();
		return new AndroidHttpClient(HttpClients.custom()
				.setUserAgent(userAgent)
				.setDefaultRequestConfig(config)
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/** Releases the connections; responses not yet read end with it. */
	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
