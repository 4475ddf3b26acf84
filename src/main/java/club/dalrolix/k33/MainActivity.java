/*
 * Hosts one WebView that may only show pages of a single portal host, with a thin progress bar and
 * a native notice panel stacked above it in one FrameLayout. onCreate builds the root, the bar and
 * the notice, then openHome creates the browser lazily and loads the home address. Page, download
 * and back-key handling pass each address through Navigation.classify to decide whether it loads
 * in place, opens in an outside browser, or is stopped with a notice. web is null whenever the
 * browser has been disposed, and fullScreen and hiddenCallback are always set and cleared
 * together.
 */
package club.dalrolix.k33;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashSet;

public final class MainActivity extends Activity {
	private static final int FILL = FrameLayout.LayoutParams.MATCH_PARENT;
	private static final int FIT = FrameLayout.LayoutParams.WRAP_CONTENT;
	private static final int NAVY = 0xff0d1b30;

	private WebView web;
	private FrameLayout root;
	private LinearLayout unavailable;
	private TextView errorMessage;
	private ProgressBar pending;
	/**
	 * Non-null only while the page shows a custom full-screen view; hideFullScreen clears it
	 * together with hiddenCallback.
	 */
	private View fullScreen;
	private WebChromeClient.CustomViewCallback hiddenCallback;

	// A general-purpose browser registers for web links without restricting data authorities or paths.
	private static boolean browserHandler(ResolveInfo info) {
		return info != null && info.activityInfo != null && info.filter != null && info.filter.countDataAuthorities() == 0 && info.filter.countDataPaths() == 0;
	}

	/**
	 * Builds and configures a new WebView, then inserts it at index 0 of root so the progress bar
	 * and the notice stay drawn above it. openHome catches any RuntimeException thrown here and
	 * disposes the half-built browser.
	 */
	private void createBrowser() {
		WebView.setWebContentsDebuggingEnabled(false);
		web = new WebView(this);
		web.setBackgroundColor(NAVY);
		web.setSaveEnabled(false);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUserAgentString(settings.getUserAgentString() + " TrainingDesk/1.0");
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setGeolocationEnabled(false);
		// No HTTP cache is used, so every load goes to the network. Because mixed content is
		// refused, every subresource must itself be HTTPS.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setUseWideViewPort(true);
		settings.setTextZoom(100);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			settings.setSafeBrowsingEnabled(true);
		}
		ServiceWorkerController serviceWorkers = ServiceWorkerController.getInstance();
		serviceWorkers.getServiceWorkerWebSettings().setAllowContentAccess(false);
		serviceWorkers.getServiceWorkerWebSettings().setAllowFileAccess(false);
		// Service workers get no network loads, so page requests cannot bypass the filtering done
		// in Pages.shouldInterceptRequest.
		serviceWorkers.getServiceWorkerWebSettings().setBlockNetworkLoads(true);
		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(true);
		cookies.setAcceptThirdPartyCookies(web, false);
		web.setWebViewClient(new Pages());
		web.setWebChromeClient(new Screen());
		// Downloads are never saved. Only an external or renew address is handed to an outside
		// browser; a site or blocked address just shows a toast.
		web.setDownloadListener((value, ignoredAgent, ignoredDisposition, ignoredMime, ignoredSize) -> {
			if (Navigation.classify(value) != Navigation.EXTERNAL && Navigation.classify(value) != Navigation.RENEW) {
				tip("客户端不保存下载文件。");
				return;
			}
			external(Uri.parse(value));
		});
		root.addView(web, 0, new FrameLayout.LayoutParams(FILL, FILL));
	}

	/**
	 * Builds the notice panel once: logo, app name, a message line that notice fills, and a retry
	 * button that runs openHome again. The panel starts hidden and covers the whole root when
	 * shown.
	 */
	private void createNotice() {
		unavailable = new LinearLayout(this);
		unavailable.setOrientation(LinearLayout.VERTICAL);
		unavailable.setGravity(Gravity.CENTER);
		unavailable.setPadding(dp(28), dp(8), dp(28), dp(8));
		unavailable.setBackgroundColor(NAVY);
		ImageView mark = new ImageView(this);
		mark.setImageResource(R.drawable.bolt);
		unavailable.addView(mark, dp(96), dp(96));
		TextView title = new TextView(this);
		title.setText(R.string.app_name);
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		unavailable.addView(title, FIT, FIT);
		errorMessage = new TextView(this);
		errorMessage.setTextColor(0xffd4e3f4);
		errorMessage.setTextSize(15);
		errorMessage.setGravity(Gravity.CENTER);
		errorMessage.setPadding(0, dp(12), 0, dp(16));
		unavailable.addView(errorMessage, FIT, FIT);
		Button retry = new Button(this);
		retry.setText("重新打开实训台");
		retry.setOnClickListener(ignored -> openHome());
		unavailable.addView(retry, FIT, FIT);
		root.addView(unavailable, FILL, FILL);
		unavailable.setVisibility(View.GONE);
	}

	/**
	 * Leaves full screen first, so the page is told its custom view is hidden while the WebView
	 * still exists. web is nulled before destroy, so the null checks in other methods treat the
	 * browser as gone.
	 */
	private void disposeBrowser() {
		hideFullScreen();
		WebView dying = web;
		if (dying != null) {
			web = null;
			root.removeView(dying);
			dying.destroy();
		}
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to nearest: 96 at density 2.0 gives
	 * 192, and 4 at 1.5 gives 6.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Opens the address in a generic browser rather than any app claiming the link. A plain https
	 * probe finds the handlers, and browserHandler keeps only the generic ones. The
	 * insertion-ordered set tries the default browser first and drops duplicates from the full
	 * query. A start failure moves on to the next package, and if none starts a toast is shown.
	 * The same viewer intent is reused, with its package overwritten on each attempt.
	 */
	private void external(Uri destination) {
		PackageManager manager = getPackageManager();
		Intent viewer = new Intent(Intent.ACTION_VIEW, destination).addCategory(Intent.CATEGORY_BROWSABLE);
		Intent browserQuery = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
		LinkedHashSet<String> browsers = new LinkedHashSet<>();
		ResolveInfo defaultBrowser = manager.resolveActivity(browserQuery, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		if (browserHandler(defaultBrowser)) {
			browsers.add(defaultBrowser.activityInfo.packageName);
		}
		for (ResolveInfo candidate : manager.queryIntentActivities(browserQuery, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER)) {
			if (browserHandler(candidate)) {
				browsers.add(candidate.activityInfo.packageName);
			}
		}
		for (String browser : browsers) {
			try {
				startActivity(viewer.setPackage(browser));
				return;
			}
			catch (ActivityNotFoundException | SecurityException ignored) {
			}
		}
		tip("未找到可打开链接的浏览器。");
	}

	/**
	 * The fields are cleared before the callback runs, so if the callback leads back into
	 * hideFullScreen the call returns early at the null check.
	 */
	private void hideFullScreen() {
		if (fullScreen == null) {
			return;
		}
		root.removeView(fullScreen);
		fullScreen = null;
		systemBars(true);
		WebChromeClient.CustomViewCallback callback = hiddenCallback;
		hiddenCallback = null;
		if (callback != null) {
			callback.onCustomViewHidden();
		}
	}

	/**
	 * Replaces the page with the notice panel. The WebView is made invisible rather than removed,
	 * so openHome can show it again without rebuilding it.
	 */
	private void notice(String value) {
		hideFullScreen();
		pending.setVisibility(View.GONE);
		if (web != null) {
			web.setVisibility(View.INVISIBLE);
		}
		errorMessage.setText(value);
		unavailable.setVisibility(View.VISIBLE);
		unavailable.bringToFront();
	}

	/**
	 * Creates the browser first if it was never made or was disposed after a render crash. If
	 * creation throws, the notice explains the failure instead of loading.
	 */
	private void openHome() {
		if (web == null) {
			try {
				createBrowser();
			}
			catch (RuntimeException ignored) {
				disposeBrowser();
				notice("无法启动网页组件，请更新系统 WebView 后重试。");
				return;
			}
		}
		unavailable.setVisibility(View.GONE);
		web.setVisibility(View.VISIBLE);
		pending.setVisibility(View.VISIBLE);
		web.loadUrl(Navigation.HOME);
	}

	/**
	 * From API 30 the insets controller is used, and hidden bars reappear briefly on a swipe.
	 * Older versions use the deprecated flags with sticky immersive mode for the same effect.
	 */
	private void systemBars(boolean visible) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller == null) {
				return;
			}
			if (visible) {
				controller.show(WindowInsets.Type.systemBars());
			}
			else {
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
			}
		}
		else {
			@SuppressWarnings("deprecation") int flags = visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}

	private void tip(String value) {
		Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Back first leaves full screen, then goes to the nearest earlier history entry that
	 * classifies as SITE, skipping blocked or external entries. For example, if the current index
	 * is 4, entry 3 is external and entry 2 is on the site, goBackOrForward(-2) runs. With no such
	 * entry, or while the notice is shown, the activity handles back normally.
	 */
	@Override
	public void onBackPressed() {
		if (fullScreen != null) {
			hideFullScreen();
			return;
		}
		if (web != null && unavailable.getVisibility() != View.VISIBLE) {
			WebBackForwardList history = web.copyBackForwardList();
			int current = history.getCurrentIndex();
			for (int index = current - 1; index >= 0; index--) {
				if (Navigation.classify(history.getItemAtIndex(index).getUrl()) == Navigation.SITE) {
					web.goBackOrForward(index - current);
					return;
				}
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		root = new FrameLayout(this);
		root.setBackgroundColor(NAVY);
		// From API 30 the window draws behind system bars, cutouts and the keyboard. root pads
		// itself by those insets and consumes them, which keeps its children clear of those areas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			root.setOnApplyWindowInsetsListener((view, insets) -> {
				Insets protectedArea = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				view.setPadding(protectedArea.left, protectedArea.top, protectedArea.right, protectedArea.bottom);
				return WindowInsets.CONSUMED;
			});
		}
		setContentView(root);
		// Child order in root ends up as browser, bar, notice, because the bar and notice are
		// added here and the WebView is later inserted at index 0.
		pending = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		pending.setMax(100);
		root.addView(pending, new FrameLayout.LayoutParams(FILL, dp(4), Gravity.TOP));
		createNotice();
		openHome();
	}

	@Override
	protected void onDestroy() {
		disposeBrowser();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cookies are written to storage while pausing, before the activity can be stopped.
		if (web != null) {
			web.onPause();
			CookieManager.getInstance().flush();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (web != null) {
			web.onResume();
		}
	}

	/**
	 * Keeps top-level navigation on the site: page starts and link clicks are classified,
	 * subresources are filtered, and main-frame failures or a render crash swap the page for the
	 * notice.
	 */
	private final class Pages extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String address) {
			pending.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String address, Bitmap icon) {
			// This also covers loads that never pass shouldOverrideUrlLoading, such as loadUrl
			// calls. A non-site address is stopped; a renew address goes to an outside browser and
			// anything else gets the notice.
			int type = Navigation.classify(address);
			if (type != Navigation.SITE) {
				view.stopLoading();
				if (type == Navigation.RENEW) {
					external(Uri.parse(address));
				}
				else {
					notice("已阻止非受信任的页面。");
				}
				return;
			}
			pending.setProgress(0);
			pending.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Subresource failures are ignored. If the notice is already shown, its message is
			// kept instead of replaced.
			if (request.isForMainFrame() && unavailable.getVisibility() != View.VISIBLE) {
				notice("页面暂时无法打开，请检查网络后重试。");
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
			// A main-frame status of 400 or above, for example 503, replaces the page with a
			// notice that quotes that code.
			if (request.isForMainFrame() && response.getStatusCode() >= 400) {
				notice("服务暂时无法访问（" + response.getStatusCode() + "），请稍后重试。");
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Certificate errors are never passed through: the load is cancelled and the notice is
			// shown.
			handler.cancel();
			notice("连接证书校验失败，请检查网络和系统时间。");
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app running after the renderer dies. The crashed view is
			// destroyed and web becomes null, so the retry button builds a new one.
			if (web == view) {
				disposeBrowser();
				notice("网页组件已关闭，请重新打开实训台。");
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Returning null lets WebView load the request. Anything else gets an empty 403
			// response, so off-site subresources never reach the network.
			if (Navigation.resource(request.getUrl().toString(), request.isForMainFrame())) {
				return null;
			}
			return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri destination = request.getUrl();
			int destinationType = Navigation.classify(destination.toString());
			int currentType = Navigation.classify(view.getUrl());
			if (destinationType == Navigation.SITE) {
				return false;
			}
			if (currentType == Navigation.SITE && request.isForMainFrame() && (destinationType == Navigation.RENEW || destinationType == Navigation.EXTERNAL && request.hasGesture())) {
				external(destination);
			}
			return true;
		}
	}

	/**
	 * Drives the progress bar and the full-screen mode that page media players request.
	 */
	private final class Screen extends WebChromeClient {
		@Override
		public void onHideCustomView() {
			hideFullScreen();
		}

		@Override
		public void onProgressChanged(WebView view, int value) {
			pending.setProgress(value);
			// At 100 the bar hides even if onPageFinished has not arrived yet.
			if (value >= 100) {
				pending.setVisibility(View.GONE);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while a view is already shown is refused by telling the page at
			// once that it was hidden.
			if (fullScreen != null) {
				callback.onCustomViewHidden();
				return;
			}
			fullScreen = view;
			hiddenCallback = callback;
			root.addView(view, FILL, FILL);
			systemBars(false);
		}
	}
}
