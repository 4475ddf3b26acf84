/*
 * Robolectric tests that drive MainActivity by calling its WebView client, chrome client and
 * download listener directly, then read the outcome from view visibility, toasts and the next
 * started intent. Each test gets a freshly set-up activity from start. The helpers find views by
 * their position in the root layout, so they depend on the activity's child order. install
 * registers fake apps on the shadow package manager so that link hand-off can be observed through
 * opened.
 */
package club.dalrolix.k33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private FrameLayout root;
	private WebView web;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Child order the helpers rely on: the WebView at index 0, the progress bar second to
		// last, and the notice panel last.
		root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		web = (WebView) root.getChildAt(0);
	}

	private ProgressBar bar() {
		// Only valid while no full-screen view is attached; onShowCustomView appends one after the
		// notice, which shifts these positions by one.
		return (ProgressBar) root.getChildAt(root.getChildCount() - 2);
	}

	private ViewGroup notice() {
		return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
	}

	private String message() {
		// Returns null while the panel is hidden. Inside the panel, child 1 is the title, child 2
		// the message and child 3 the retry button.
		return notice().getVisibility() == View.VISIBLE ? ((TextView) notice().getChildAt(2)).getText().toString() : null;
	}

	private WebViewClient pages() {
		return shadowOf(web).getWebViewClient();
	}

	/**
	 * Only the URL, the main-frame flag and the gesture flag vary; every request is a non-redirect
	 * GET with no headers.
	 */
	private static WebResourceRequest request(String address, boolean mainFrame, boolean gesture) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(address);
			}

			public boolean isForMainFrame() {
				return mainFrame;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return gesture;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return Collections.emptyMap();
			}
		};
	}

	// An app on the device that views https links; with a host, it claims links to that host alone.
	private void install(String name, String host) {
		// Both the package and the activity name come from name, so opened can report the package
		// that received the intent.
		ComponentName component = new ComponentName(name, name + ".View");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		if (host != null) {
			// The host "*" matches any host, so that app claims every https link; a null host
			// leaves the filter matching on scheme alone.
			filter.addDataAuthority(host, null);
		}
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private String opened() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getPackage() + " " + started.getDataString();
	}

	@Test
	public void startLoadsHome() {
		assertEquals(Navigation.HOME, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertNull(message());
		assertEquals("实训台", ((TextView) notice().getChildAt(1)).getText().toString());
		// The bar hides once progress reaches 100 or the page finishes, and shows again when the
		// next page starts.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar().getVisibility());
		pages().onPageStarted(web, "https://portal.example/next", null);
		assertEquals(View.VISIBLE, bar().getVisibility());
		pages().onPageFinished(web, "https://portal.example/next");
		assertEquals(View.GONE, bar().getVisibility());
	}

	@Test
	public void linksStayOnSiteOrOpenInBrowser() {
		install("com.claims.links", "*");
		install("com.browser", null);
		// A same-site page stays in the WebView. An off-site page is refused, but it is launched
		// only when the user made a gesture. The renew path is sent out even without one. In every
		// case the app that claims all links is passed over for com.browser.
		assertFalse(pages().shouldOverrideUrlLoading(web, request("https://portal.example/lesson", true, false)));
		assertTrue(pages().shouldOverrideUrlLoading(web, request("https://elsewhere.example/a", true, false)));
		assertNull(opened());
		assertTrue(pages().shouldOverrideUrlLoading(web, request("https://elsewhere.example/a", true, true)));
		assertEquals("com.browser https://elsewhere.example/a", opened());
		assertTrue(pages().shouldOverrideUrlLoading(web, request("https://portal.example/renew", true, false)));
		assertEquals("com.browser https://portal.example/renew", opened());
	}

	@Test
	public void linkWithoutBrowserShowsTip() {
		// With no app installed, the hand-off falls back to a toast.
		pages().shouldOverrideUrlLoading(web, request("https://portal.example/renew", true, false));
		assertNull(opened());
		assertEquals("未找到可打开链接的浏览器。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageStartsOffSiteAreStopped() {
		install("com.browser", null);
		// An https page start on the renew path goes to the browser without a notice. Plain http
		// is blocked in place: the notice shows, and the bar and the WebView are hidden.
		pages().onPageStarted(web, "https://portal.example/renew/now", null);
		assertEquals("com.browser https://portal.example/renew/now", opened());
		assertNull(message());
		pages().onPageStarted(web, "http://portal.example/", null);
		assertEquals("已阻止非受信任的页面。", message());
		assertEquals(View.GONE, bar().getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void subresourcesOffSiteGetEmpty403() throws Exception {
		// A null result lets the WebView load the request itself. An off-site subresource gets a
		// 403 with an empty body. Same-site, data and blob subresources pass, but a data URL in
		// the main frame gets a 403.
		WebResourceResponse blocked = pages().shouldInterceptRequest(web, request("https://cdn.example/a.js", false, false));
		assertEquals(403, blocked.getStatusCode());
		assertEquals(-1, blocked.getData().read());
		assertNull(pages().shouldInterceptRequest(web, request("https://portal.example/a.js", false, false)));
		assertNull(pages().shouldInterceptRequest(web, request("data:image/png;base64,AA==", false, false)));
		assertNull(pages().shouldInterceptRequest(web, request("blob:https://portal.example/1", false, false)));
		assertEquals(403, pages().shouldInterceptRequest(web, request("data:image/png;base64,AA==", true, false)).getStatusCode());
	}

	@Test
	public void failuresShowNoticeAndRetryRebuilds() {
		// Errors on subresources and a 204 on the main frame leave the notice hidden. A main-frame
		// network error, an HTTP error (the message carries the status code) and an SSL error each
		// show a message. The SSL handler must be cancelled.
		pages().onReceivedError(web, request("https://portal.example/a.js", false, false), null);
		assertNull(message());
		pages().onReceivedHttpError(web, request(Navigation.HOME, true, false), new WebResourceResponse("text/html", "UTF-8", 204, "No Content", null, null));
		assertNull(message());
		pages().onReceivedError(web, request(Navigation.HOME, true, false), null);
		assertEquals("页面暂时无法打开，请检查网络后重试。", message());
		pages().onReceivedHttpError(web, request(Navigation.HOME, true, false), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
		assertTrue(message().contains("503"));
		boolean[] cancelled = {false};
		pages().onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		assertEquals("连接证书校验失败，请检查网络和系统时间。", message());
		WebView crashed = web;
		// Returning true marks the crash as handled. The dead WebView is destroyed, and retry puts
		// a new one at index 0 that loads HOME again.
		assertTrue(pages().onRenderProcessGone(crashed, null));
		assertTrue(shadowOf(crashed).wasDestroyCalled());
		assertEquals("网页组件已关闭，请重新打开实训台。", message());
		notice().getChildAt(3).performClick();
		web = (WebView) root.getChildAt(0);
		assertNotSame(crashed, web);
		assertEquals(Navigation.HOME, shadowOf(web).getLastLoadedUrl());
		assertNull(message());
	}

	@Test
	public void downloadsAreNeverSaved() {
		install("com.browser", null);
		// A same-site download only shows a toast. Off-site and renew-path downloads are passed to
		// the browser.
		shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/file.pdf", "", "", "application/pdf", 1);
		assertEquals("客户端不保存下载文件。", ShadowToast.getTextOfLatestToast());
		assertNull(opened());
		shadowOf(web).getDownloadListener().onDownloadStart("https://elsewhere.example/file.pdf", "", "", "application/pdf", 1);
		assertEquals("com.browser https://elsewhere.example/file.pdf", opened());
		shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/renew/file.pdf", "", "", "application/pdf", 1);
		assertEquals("com.browser https://portal.example/renew/file.pdf", opened());
	}

	@Test
	public void backSkipsToNearestSiteEntry() {
		// The history holds a, an off-site page and b; back skips the off-site entry and lands on
		// a instead of finishing.
		shadowOf(web).pushEntryToHistory("https://portal.example/a");
		shadowOf(web).pushEntryToHistory("https://elsewhere.example/");
		shadowOf(web).pushEntryToHistory("https://portal.example/b");
		activity.onBackPressed();
		assertEquals("https://portal.example/a", web.getUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backWithoutSiteEntryFinishes() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullScreenShowsOneViewUntilHidden() {
		// A second custom view offered while one is showing is refused at once through its
		// callback, and the first stays attached. Back and onHideCustomView each remove the view
		// and run its callback once.
		WebChromeClient screen = shadowOf(web).getWebChromeClient();
		int[] hidden = {0, 0};
		View player = new View(activity);
		screen.onShowCustomView(player, () -> hidden[0]++);
		assertSame(player, root.getChildAt(root.getChildCount() - 1));
		screen.onShowCustomView(new View(activity), () -> hidden[1]++);
		assertEquals(0, hidden[0]);
		assertEquals(1, hidden[1]);
		activity.onBackPressed();
		assertEquals(-1, root.indexOfChild(player));
		assertEquals(1, hidden[0]);
		assertFalse(activity.isFinishing());
		screen.onShowCustomView(player, () -> hidden[0]++);
		screen.onHideCustomView();
		assertEquals(-1, root.indexOfChild(player));
		assertEquals(2, hidden[0]);
	}

	@Test
	public void lifecyclePassesToBrowser() {
		controller.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		controller.resume();
		assertTrue(shadowOf(web).wasOnResumeCalled());
		// Destroying the activity destroys the WebView and detaches it from the root.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(-1, root.indexOfChild(web));
	}

	@Test
	public void rootPadsByInsetsAndConsumesThem() {
		// The left padding comes from the cutout (30) and the top from the system bars (40). The
		// bottom takes the keyboard's 300 rather than the bars' 20.
		WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20)).setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
		assertTrue(root.dispatchApplyWindowInsets(insets).isConsumed());
		assertEquals(30, root.getPaddingLeft());
		assertEquals(40, root.getPaddingTop());
		assertEquals(300, root.getPaddingBottom());
	}
}
