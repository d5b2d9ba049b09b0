package eu.mc.sync.logic.services.http;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The set of deny rules that decide whether {@code http.request} is allowed to go out.
 * <p>
 * Each rule is sufficient on its own to refuse a call: (1) the mode is off, no host is allowed, the method is not
 * supported or the host is not in the allow-list, (2) the URL is not {@code https}, (3) the host resolves to a
 * private or reserved address.
 */
public final class HttpPolicy {

	public static final String MODE_OFF = "off";
	public static final String MODE_ALLOW_LIST = "allow";

	private static final List<String> METHODS = Collections.unmodifiableList(
			Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE"));

	public static final int TIMEOUT_MS = 10000;
	public static final int MAX_RESPONSE_BYTES = 256 * 1024;
	public static final int MAX_REDIRECTS = 3;

	private final String mode;
	private final List<String> allowedHosts;

	public HttpPolicy(String mode, String allowedHosts) {
		// A null or blank mode falls back to off, and the value is lowercased, so "ALLOW" enables
		// requests. Any other text counts as off, because the checks compare against
		// MODE_ALLOW_LIST only.
		this.mode = mode == null || mode.trim().isEmpty() ? MODE_OFF : mode.trim().toLowerCase(Locale.ROOT);
		this.allowedHosts = parseHosts(allowedHosts);
	}

	public String getMode() {
		return mode;
	}

	/** True only when the platform allows outgoing requests AND gave at least one host to reach. */
	public boolean isEnabled() {
		return MODE_ALLOW_LIST.equals(mode) && !allowedHosts.isEmpty();
	}

	/**
	 * Decides whether a call may go out at all.
	 *
	 * @param method the HTTP method from the flow
	 * @param url    the target URL from the flow
	 * @return null when the call is allowed, otherwise the reason it is refused
	 */
	public String refuse(String method, String url) {
		if (!MODE_ALLOW_LIST.equals(mode))
			return "Outgoing requests are disabled. Set http.mode=allow and add the host to http.allow.";
		if (allowedHosts.isEmpty())
			return "http.allow is empty, no host is allowed.";
		// The method is trimmed and uppercased before the lookup, so " get " is accepted. A null
		// method is refused.
		if (method == null || !METHODS.contains(method.trim().toUpperCase(Locale.ROOT)))
			return "Unsupported HTTP method.";

		URI uri;
		try {
			// A null or malformed URL throws here, and both cases are answered with the same
			// refusal.
			uri = new URI(url);
		} catch (Exception e) {
			return "Invalid URL.";
		}

		return refuse(uri);
	}

	public String refuse(URI uri) {
		String refusedByRules = refuseByRules(uri);

		if (refusedByRules != null)
			return refusedByRules;

		// Resolution runs only after the rule checks pass, so a host outside the allow-list is
		// never looked up.
		return refuseByAddress(uri.getHost());
	}

	public String refuseByRules(URI uri) {
		if (uri == null || uri.getHost() == null)
			return "Invalid URL.";
		if (!"https".equalsIgnoreCase(uri.getScheme()))
			return "Only https URLs are allowed.";
		if (!isAllowedHost(uri.getHost()))
			return "Host " + uri.getHost() + " is not in http.allow.";

		return null;
	}

	private String refuseByAddress(String host) {
		InetAddress[] addresses;

		try {
			addresses = InetAddress.getAllByName(host);
		} catch (Exception e) {
			return "Could not resolve host " + host + ".";
		}

		if (addresses == null || addresses.length == 0)
			return "Could not resolve host " + host + ".";

		// Every resolved address must be public. If a name resolves to one public address and one
		// 10.x address, it is still refused.
		for (int i = 0; i < addresses.length; i++)
			if (isInternal(addresses[i]))
				return "Host " + host + " resolves to a private address.";

		return null;
	}

	/** Loopback, link-local, private and other non-public addresses are never a valid target. */
	static boolean isInternal(InetAddress address) {
		return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
				|| address.isSiteLocalAddress() || address.isMulticastAddress() || isSharedAddressSpace(address)
				|| isUniqueLocal(address);
	}

	/** fc00::/7, the IPv6 unique-local block that Java doesn't count as "site local" either. */
	private static boolean isUniqueLocal(InetAddress address) {
		byte[] octets = address.getAddress();

		// The 0xfe mask keeps the top seven bits, so fc00:: and fd00:: both match and fe80:: does
		// not.
		return octets.length == 16 && (octets[0] & 0xfe) == 0xfc;
	}

	/** 100.64.0.0/10, the carrier-grade NAT block that Java doesn't count as "site local". */
	private static boolean isSharedAddressSpace(InetAddress address) {
		byte[] octets = address.getAddress();

		if (octets.length != 4)
			return false;

		// Masking with 0xff undoes Java's signed bytes; without it, 200 would read as -56.
		int first = octets[0] & 0xff;
		int second = octets[1] & 0xff;

		return first == 100 && second >= 64 && second <= 127;
	}

	private boolean isAllowedHost(String host) {
		String wanted = host.trim().toLowerCase(Locale.ROOT);

		for (int i = 0; i < allowedHosts.size(); i++) {
			String allowed = allowedHosts.get(i);

			// The leading dot makes this a label match. Allowing "example.com" admits
			// "api.example.com" but not "badexample.com".
			if (wanted.equals(allowed) || wanted.endsWith("." + allowed))
				return true;
		}

		return false;
	}

	/** Accepts plain host names or URLs, strips scheme and path, lowercases them and drops empty entries. */
	private static List<String> parseHosts(String raw) {
		List<String> hosts = new ArrayList<String>();

		if (raw == null)
			return Collections.unmodifiableList(hosts);

		// Entries are comma separated, and blank entries are dropped, so "a.com,,b.com" yields two
		// hosts.
		String[] parts = raw.split(",");

		for (int i = 0; i < parts.length; i++) {
			String host = parts[i].trim().toLowerCase(Locale.ROOT);

			if (host.startsWith("https://"))
				host = host.substring("https://".length());
			else if (host.startsWith("http://"))
				host = host.substring("http://".length());

			int slash = host.indexOf('/');

			if (slash >= 0)
				host = host.substring(0, slash);

			if (!host.isEmpty())
				hosts.add(host);
		}

		return Collections.unmodifiableList(hosts);
	}

	public List<String> getAllowedHosts() {
		return allowedHosts;
	}
}
