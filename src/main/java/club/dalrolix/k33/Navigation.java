/*
 * Sorts addresses into four kinds: BLOCK for anything unparseable or not https, EXTERNAL for https
 * on another host, RENEW for the site's /renew path and anything under it, and SITE for the rest
 * of the site. resource also admits a few inline schemes, but only for subresources.
 */
package club.dalrolix.k33;

import java.net.URI;
import java.net.URISyntaxException;

final class Navigation {
	static final int BLOCK = 0;
	static final int SITE = 1;
	static final int RENEW = 2;
	static final int EXTERNAL = 3;
	static final String HOME = "https://portal.example/?client=android";
	static final String ORIGIN = "https://portal.example/";
	static final String SITE_HOST = "portal.example";

	private Navigation() {
	}

	static int classify(String address) {
		URI value = parse(address);
		if (value == null) {
			return BLOCK;
		}
		if (!"https".equalsIgnoreCase(value.getScheme())) {
			return BLOCK;
		}
		String host = value.getHost();
		if (!SITE_HOST.equalsIgnoreCase(host)) {
			return EXTERNAL;
		}
		// The path is normalized first, so /a/../renew/x counts as RENEW while /renewal stays
		// SITE.
		String path = value.normalize().getPath();
		return "/renew".equals(path) || path.startsWith("/renew/") ? RENEW : SITE;
	}

	private static URI parse(String value) {
		// Addresses longer than 32 KiB or containing a backslash are rejected before parsing.
		if (value == null || value.length() > 32 * 1024 || value.indexOf('\\') >= 0) {
			return null;
		}
		try {
			URI parsed = new URI(value);
			if (parsed.isOpaque() || parsed.getHost() == null || parsed.getRawUserInfo() != null) {
				return null;
			}
			// The authority may only be the bare host, optionally with the default HTTPS port.
			String host = parsed.getHost();
			String authority = parsed.getRawAuthority();
			if (!host.equalsIgnoreCase(authority) && !(host + ":443").equalsIgnoreCase(authority)) {
				return null;
			}
			return parsed;
		}
		catch (URISyntaxException ignored) {
			return null;
		}
	}

	static boolean resource(String address, boolean mainFrame) {
		if (address == null) {
			return false;
		}
		if (!mainFrame && (address.startsWith("data:image/") || address.startsWith("data:font/") || address.startsWith("data:audio/") || address.startsWith("blob:" + ORIGIN))) {
			return true;
		}
		return classify(address) == SITE;
	}
}
