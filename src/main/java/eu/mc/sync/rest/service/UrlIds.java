package eu.mc.sync.rest.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Puts ids handed out by the API into a URL path.
 */
public final class UrlIds {

    private UrlIds() {
    }

    /**
     * @param id the id
     * @return the id encoded as one URL path segment (UTF-8)
     */
    public static String encode(String id) {
        try {
            // URLEncoder writes form encoding, where a space is '+'; in a path it is %20
            return URLEncoder.encode(id, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }
}
