/*
 * Stand-in for the part of the device's WebView engine that Robolectric leaves out: a Robolectric
 * shadow of ServiceWorkerController, registered in robolectric.properties. getInstance hands out
 * one controller whose ServiceWorkerWebSettings keep the values set on them. No service worker
 * runs here, so the controller's client is never called.
 */
package club.dalrolix.k33.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
	private static final ServiceWorkerController INSTANCE = new Controller();

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return INSTANCE;
	}

	private static final class Controller extends ServiceWorkerController {
		private final Settings settings = new Settings();

		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
			return settings;
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client) {
		}
	}

	private static final class Settings extends ServiceWorkerWebSettings {
		private int cacheMode = WebSettings.LOAD_DEFAULT;
		private boolean contentAccess = true;
		private boolean fileAccess = true;
		private boolean blockNetworkLoads;

		@Override
		public void setCacheMode(int value) {
			cacheMode = value;
		}

		@Override
		public int getCacheMode() {
			return cacheMode;
		}

		@Override
		public void setAllowContentAccess(boolean value) {
			contentAccess = value;
		}

		@Override
		public boolean getAllowContentAccess() {
			return contentAccess;
		}

		@Override
		public void setAllowFileAccess(boolean value) {
			fileAccess = value;
		}

		@Override
		public boolean getAllowFileAccess() {
			return fileAccess;
		}

		@Override
		public void setBlockNetworkLoads(boolean value) {
			blockNetworkLoads = value;
		}

		@Override
		public boolean getBlockNetworkLoads() {
			return blockNetworkLoads;
		}
	}
}
