package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Makes one outgoing HTTP call that the {@link HttpPolicy} has already allowed.
 * <p>
 * Redirects are followed by hand, at most {@link HttpPolicy#MAX_REDIRECTS}, and each new target is checked by the
 * policy again. Any status of the target is an ok result; only a call that gets no answer fails.
 */
public class HttpCaller {

	public HttpResultTO call(HttpRequestTO request, HttpPolicy policy) {
		String method = request.getMethod().trim().toUpperCase(Locale.ROOT);
		String body = request.getBody();

		try {
			URL url = new URI(request.getUrl()).toURL();

			for (int redirects = 0;; redirects++) {
				HttpURLConnection connection = open(url);

				try {
					connection.setConnectTimeout(HttpPolicy.TIMEOUT_MS);
					connection.setReadTimeout(HttpPolicy.TIMEOUT_MS);
					connection.setInstanceFollowRedirects(false);
					connection.setRequestMethod(method);

					if (body != null && hasBody(method))
						write(connection, body);

					int code = connection.getResponseCode();
					String location = connection.getHeaderField("Location");

					if (code < 300 || code > 399 || location == null)
						return HttpResultTO.ok(code, read(connection, code));

					if (redirects >= HttpPolicy.MAX_REDIRECTS)
						return HttpResultTO.failed("Too many redirects.");

					URI next = url.toURI().resolve(location);
					String refusal = policy.refuse(next);

					if (refusal != null)
						return HttpResultTO.forbidden(refusal);

					if (code == HttpURLConnection.HTTP_SEE_OTHER) {
						method = "GET";
						body = null;
					}

					url = next.toURL();
				} finally {
					connection.disconnect();
				}
			}
		} catch (URISyntaxException e) {
			return HttpResultTO.failed("Invalid URL.");
		} catch (IOException e) {
			return HttpResultTO.failed("Request failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/** Opens the connection; a test hands in its own here. */
	protected HttpURLConnection open(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	private static boolean hasBody(String method) {
		return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
	}

	private static void write(HttpURLConnection connection, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(bytes.length);

		OutputStream out = connection.getOutputStream();

		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/** The response body (the error stream from 400 on), cut at {@link HttpPolicy#MAX_RESPONSE_BYTES}. */
	private static String read(HttpURLConnection connection, int code) throws IOException {
		InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();

		if (in == null)
			return "";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[8192];
			int read;

			while (bytes.size() < HttpPolicy.MAX_RESPONSE_BYTES && (read = in.read(buffer, 0,
					Math.min(buffer.length, HttpPolicy.MAX_RESPONSE_BYTES - bytes.size()))) != -1)
				bytes.write(buffer, 0, read);
		} finally {
			in.close();
		}

		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
