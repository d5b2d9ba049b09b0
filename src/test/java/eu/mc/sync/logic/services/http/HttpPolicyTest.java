package eu.mc.sync.logic.services.http;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpPolicyTest {

    @Test
    void refusesWhatIsNotExplicitlyAllowed() throws Exception {
        // Mode off refuses even a host that is on the list.
        assertTrue(new HttpPolicy("off", "x.org").refuse("GET", "https://x.org/")
                .startsWith("Outgoing requests are disabled."));
        // An allow list of only blanks and commas counts as empty.
        assertEquals("http.allow is empty, no host is allowed.", new HttpPolicy("allow", " , ").refuse("GET", "https://x.org/"));
        // Mode and method are matched without regard to case, and an entry may be a full URL.
        HttpPolicy policy = new HttpPolicy("ALLOW", "https://x.org/path, 100.64.0.1, localhost, [fd00::1]");
        assertEquals("Unsupported HTTP method.", policy.refuse("TRACE", "https://x.org/"));
        assertEquals("Only https URLs are allowed.", policy.refuse("GET", "http://x.org/"));
        // notx.org is refused while api.X.org passes, so entries match whole labels, subdomains
        // included, without regard to case.
        assertEquals("Host notx.org is not in http.allow.", policy.refuse("GET", "https://notx.org/"));
        assertNull(policy.refuseByRules(URI.create("https://api.X.org/v1")));
        assertEquals("Host 100.64.0.1 resolves to a private address.", policy.refuse("GET", "https://100.64.0.1/"));
        assertEquals("Host localhost resolves to a private address.", policy.refuse("get", "https://localhost/"));
        assertEquals("Host [fd00::1] resolves to a private address.", policy.refuse("GET", "https://[fd00::1]/"));
        assertFalse(HttpPolicy.isInternal(InetAddress.getByName("100.128.0.1")));
    }

    @Test
    void redirectsAreCheckedByThePolicyAndLimited() {
        HttpPolicy policy = new HttpPolicy("allow", "1.1.1.1");
        HttpRequestTO request = new HttpRequestTO(null, "GET", "https://1.1.1.1/a", null);
        List<URL> opened = new ArrayList<URL>();
        // The redirect target is checked before it is opened, so only the first URL is ever
        // opened.
        HttpResultTO refused = redirecting("https://evil.org/", opened).call(request, policy);
        assertEquals("forbidden", status(refused));
        assertEquals("Host evil.org is not in http.allow.", refused.getError());
        assertEquals(1, opened.size());

        opened.clear();
        // A relative Location resolves against the current URL. The original request plus
        // MAX_REDIRECTS follows are opened, and then the call fails.
        HttpResultTO looping = redirecting("/again", opened).call(request, policy);
        assertEquals("failed", status(looping));
        assertEquals("Too many redirects.", looping.getError());
        assertEquals(HttpPolicy.MAX_REDIRECTS + 1, opened.size());
        assertEquals("https://1.1.1.1/again", opened.get(1).toString());
    }

    /**
     * Reads the status as Gson serializes the result.
     */
    private static String status(HttpResultTO result) {
        return new Gson().toJsonTree(result).getAsJsonObject().get("status").getAsString();
    }

    /** A caller whose every answer is a 302 to {@code location}; nothing leaves this machine. */
    private static HttpCaller redirecting(final String location, final List<URL> opened) {
        return new HttpCaller() {
            @Override
            protected HttpURLConnection open(URL url) {
                opened.add(url);
                return new HttpURLConnection(url) {
                    @Override
                    public int getResponseCode() {
                        return 302;
                    }

                    @Override
                    public String getHeaderField(String name) {
                        return "Location".equals(name) ? location : null;
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }

                    @Override
                    public void connect() {
                    }
                };
            }
        };
    }
}
