/*
 * Unit tests for Navigation.classify and Navigation.resource. They check that anything other than
 * plain https to the expected host on the default port is blocked, and that https is sorted by
 * host and path. They also check that inline data URLs pass only as non-HTML subresources.
 */
package club.dalrolix.k33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationTest {
	@Test
	public void blocksWhatIsNotPlainHttps() {
		// Each entry is blocked: null, plain http, a backslash-at trick, a 32 KiB query, user
		// info, a non-default port, mailto, and an empty host.
		String[] blocked = {null, "http://portal.example/", "https://portal.example\\@evil.example/", "https://portal.example/?" + "a".repeat(32 * 1024), "https://user@portal.example/", "https://portal.example:8443/", "mailto:someone@portal.example", "https:///path"};
		for (String address : blocked) {
			assertEquals(address, Navigation.BLOCK, Navigation.classify(address));
		}
	}

	@Test
	public void sortsHttpsByHostAndPath() {
		assertEquals(Navigation.EXTERNAL, Navigation.classify("https://elsewhere.example/renew"));
		assertEquals(Navigation.RENEW, Navigation.classify("https://portal.example/renew"));
		assertEquals(Navigation.RENEW, Navigation.classify("https://portal.example/renew/x"));
		// Dot segments are resolved before the path is matched, so "/a/../renew/x" counts as
		// renew, while "/renewal" does not.
		assertEquals(Navigation.RENEW, Navigation.classify("https://portal.example/a/../renew/x"));
		assertEquals(Navigation.SITE, Navigation.classify("https://portal.example/renewal"));
		// The host is matched without regard to case, and the explicit default port 443 is
		// accepted.
		assertEquals(Navigation.SITE, Navigation.classify("https://PORTAL.example:443/lesson"));
	}

	@Test
	public void inlineSchemesOnlyForSubresources() {
		// A data URL passes only when the request is not for the main frame and the type is not
		// HTML. A blob URL is refused here.
		assertTrue(Navigation.resource("data:font/woff2;base64,AA==", false));
		assertFalse(Navigation.resource("data:font/woff2;base64,AA==", true));
		assertFalse(Navigation.resource("data:text/html,<p>", false));
		assertFalse(Navigation.resource("blob:https://elsewhere.example/1", false));
		assertFalse(Navigation.resource(null, false));
	}
}
