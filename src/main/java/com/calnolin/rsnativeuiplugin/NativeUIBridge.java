/*
 * Lets the Unity game place WebViews as overlays above the player, keyed by names the caller
 * chooses, and routes touches between those views and the game. Most public methods post their
 * work to the UI thread and look the view up in webviews; the black full-screen layout holding
 * each view is kept in viewParents under name + "_parent". Page events, script results and
 * messages posted inside the page reach Unity through UnitySendMessage, with the view's name as
 * the target and "CallFromJS" as the method. Calls that name a view do nothing until the task
 * posted by CreateView has stored it.
 */
package com.calnolin.rsnativeuiplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeUIBridge implements View.OnTouchListener
{
	/**
	 * A rectangle in the same coordinates as the WebViews' X/Y positions; while bypass is on,
	 * touches inside it go to the game. isActive switches it off without removing it.
	 */
	public static class Touchable
	{
		public Rect rect;
		public boolean isActive = true;
	}

	/**
	 * Assigned by the hosting activity; MoveViewToFront searches this player's view for
	 * SurfaceViews.
	 */
	public static UnityPlayer player;
	/**
	 * Whether the message-listener script has been injected into the current page; a single flag
	 * shared by every WebView this bridge creates.
	 */
	boolean callbackAdded = false;

	/**
	 * CreateView, ResizeView and UnloadView map the caller's int with values()[type], so 1 is
	 * NUI_WEBVIEW and 2 is NUI_UIVIEW; a type outside 0..6 throws ArrayIndexOutOfBoundsException.
	 */
	public enum NUI_COMPONENT {
		NOT_NUI_COMPONENT,
		NUI_WEBVIEW,
		NUI_UIVIEW,
		NUI_BUTTON,
		NUI_IMAGE,
		NUI_LABEL,
		NUI_PROFILE,
	}

	private Map<String, WebView> webviews;
	/**
	 * A ConcurrentHashMap, because Touchables and ChangeTouchablesState write it on the caller's
	 * thread while onTouch iterates it on the UI thread.
	 */
	private Map<String, Touchable> touchables;
	private Map<String, ViewGroup> viewParents;

	/**
	 * True: touches stay with the WebView unless they land in an active touchable. False: every
	 * touch goes to the game. CreateWebView sets it, UnloadWebview clears it, and BypassTouch sets
	 * either value.
	 */
	private boolean _bypassTouch;

	public NativeUIBridge()
	{
		super();

		webviews = new HashMap<String, WebView>();
		touchables = new ConcurrentHashMap<String, Touchable>();
		viewParents = new HashMap<String, ViewGroup>();
	}

	/**
	 * Event coordinates are relative to the WebView, so the view's X/Y is added before
	 * hit-testing, and offsetLocation shifts the event by the same amount before it reaches the
	 * Unity activity. Example: a view at (100, 200) touched at (10, 20) tests (110, 220), which
	 * Rect(100, 200, 150, 250) contains, so the game receives the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent theMotionEvent)
	{
		// The touched web view's own position, so each view forwards with its own offset.
		int viewX = (int) v.getX();
		int viewY = (int) v.getY();
		if (this._bypassTouch)
		{
			if (touchables != null)
			{
				// The first active rectangle that contains the point wins; every match is
				// forwarded the same way.
				for (String key : touchables.keySet())
				{
					Touchable touchable = touchables.get(key);
					if (touchable.isActive)
					{
						if (touchable.rect.contains((int) theMotionEvent.getX() + viewX, (int) theMotionEvent.getY() + viewY))
						{
							theMotionEvent.offsetLocation(viewX, viewY);
							return ((UnityPlayerActivity) UnityPlayer.currentActivity).onTouchEvent(theMotionEvent);
						}
					}
				}
			}
			// No active touchable was hit, so the WebView handles the touch and its page stays
			// interactive.
			return v.onTouchEvent(theMotionEvent);
		}
		else
		{
			// Bypass is off, so every touch is translated and given to the game.
			theMotionEvent.offsetLocation(viewX, viewY);
			return ((UnityPlayerActivity) UnityPlayer.currentActivity).onTouchEvent(theMotionEvent);
		}

	}

	/**
	 * Does nothing unless dispose is true. The keys are copied first because UnloadWebview removes
	 * entries from webviews. Its posted teardown uses views captured beforehand, so clearing and
	 * dropping the maps straight afterwards does not stop that teardown.
	 */
	public void ClearUIElements(boolean dispose)
	{
		if (dispose)
		{
			if (webviews != null)
			{
				for (String name : new ArrayList<String>(webviews.keySet()))
				{
					UnloadWebview(name);
				}
				webviews.clear();
			}
			if (touchables != null)
			{
				touchables.clear();
			}
			if (viewParents != null)
			{
				viewParents.clear();
			}
			webviews = null;
			touchables = null;
			viewParents = null;
		}
	}

	/**
	 * Only NUI_WEBVIEW creates anything; other types are ignored. The view exists only once the UI
	 * thread runs the task posted by CreateWebView.
	 */
	public void CreateView(int type, final String name, int x, int y, int width, int height)
	{
		NUI_COMPONENT component = NUI_COMPONENT.values()[type];
		switch(component){

			case NUI_WEBVIEW:
				CreateWebView(name, x, y, width, height);
				break;
			case NUI_UIVIEW:
				break;
		}
	}

	/**
	 * For web views, delegates to the private five-argument overload; other types are ignored.
	 */
	public void ResizeView(int type, final String name, int x, int y, int width, int height)
	{
		NUI_COMPONENT component = NUI_COMPONENT.values()[type];
		switch(component){
			case NUI_WEBVIEW:
				ResizeView(name, x, y, width, height);
				break;
		}
	}

	/**
	 * status true pauses the WebView and false resumes it; unknown names are ignored.
	 */
	public void UpdatePauseStatus(final String name, final boolean status)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				WebView webView = self.webviews.get(name);
				if (webView != null) 
				{
					if (status)
					{
						webView.onPause();
					}
					else
					{
						webView.onResume();
					}
				}
			}
		});
	}

	/**
	 * true turns z-order-on-top off for the Unity SurfaceViews and makes the backdrop transparent,
	 * so the WebView layer shows above the game. false puts the SurfaceViews back on top and
	 * restores the black backdrop.
	 */
	public void MoveViewToFront(final String name, final boolean status)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				WebView webView = self.webviews.get(name);
				if (webView != null) 
				{
					if (status)
					{
						NativeUIBridge.this.setZOrderOnTopRecursively((ViewGroup)player.getView(), false);
						NativeUIBridge.this.viewParents.get(name + "_parent").setBackgroundColor(Color.TRANSPARENT);
					}
					else
					{
						NativeUIBridge.this.setZOrderOnTopRecursively((ViewGroup)player.getView(), true);
						NativeUIBridge.this.viewParents.get(name + "_parent").setBackgroundColor(Color.BLACK);
					}

				}
			}
		});
	}

	/**
	 * Depth-first: each SurfaceView receives the flag and is not searched further, other
	 * ViewGroups are descended into, and plain views are skipped.
	 */
	public void setZOrderOnTopRecursively(ViewGroup viewToSearch, boolean zOrderOnTop)
	{
		final int childCount = viewToSearch.getChildCount();
		for (int i=0; i<childCount; i++)
		{
			final View childView = viewToSearch.getChildAt(i);
			if (childView instanceof SurfaceView)
			{
				((SurfaceView)childView).setZOrderOnTop(zOrderOnTop);
			}
			else if (childView instanceof ViewGroup)
			{
				setZOrderOnTopRecursively((ViewGroup)childView, zOrderOnTop);
			}
		}
	}

	/**
	 * Posted so that the flag changes on the UI thread, in order with other queued UI work and
	 * with onTouch, which reads it there.
	 */
	public void BypassTouch(final boolean status)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				self._bypassTouch = status;
			}
		});
	}

	/**
	 * true makes the WebView INVISIBLE and the backdrop transparent; false shows the view over
	 * black. Unknown names return early.
	 */
	public void HideView(final String name, final boolean status)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView = self.webviews.get(name);
				if(webView == null)
				{
					return;
				}
				if(status)
				{
					webView.setVisibility(View.INVISIBLE);
					NativeUIBridge.this.viewParents.get(name + "_parent").setBackgroundColor(Color.TRANSPARENT);
				}
				else
				{
					webView.setVisibility(View.VISIBLE);
					NativeUIBridge.this.viewParents.get(name + "_parent").setBackgroundColor(Color.BLACK);
				}
			}
		});
	}

	/**
	 * Adds or replaces an active rectangle under name, on the calling thread; for example (100,
	 * 200, 50, 50) gives Rect(100, 200, 150, 250).
	 */
	public void Touchables(final String name, final int x, final int y, final int width, final int height)
	{
		Touchable touchable = new Touchable();
		touchable.rect = new Rect(x, y, x + width, y + height);
		touchables.put(name, touchable);
	}

	/**
	 * Unknown names are ignored; onTouch reads the flag, so a deactivated rectangle stops
	 * diverting touches while staying registered.
	 */
	public void ChangeTouchablesState(final String name, final boolean isActive)
	{
		Touchable touchable = touchables.get(name);
		if(touchable != null)
		{
			touchable.isActive = isActive;
		}
	}

	public void LoadWebView(final String name, final String url)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView = self.webviews.get(name);
				if(webView != null)
				{
					webView.loadUrl(url, null);
				}
			}
		});
	}

	/**
	 * Loads embeddedData as UTF-8 HTML with url as its base URL, so relative links and the page
	 * origin resolve against url.
	 */
	public void LoadWebViewWithEmbeddedData(final String name, final String url, final String embeddedData)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView = self.webviews.get(name);
				if(webView != null)
				{
					webView.loadDataWithBaseURL(url, embeddedData, "text/html", "utf-8", null);
				}
			}
		});
	}

	/**
	 * Reloading fires page start again, which clears callbackAdded; commit or finish then injects
	 * the listener anew.
	 */
	public void ReloadMachine(final String name)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView = self.webviews.get(name);
				if(webView != null)
				{
					webView.reload();
				}
			}
		});
	}

	/**
	 * data is placed into the script as a JavaScript expression and serialised by JSON.stringify;
	 * for example {a:1} posts the string {"a":1} to the page's own window with target origin "*".
	 */
	public void SendDataToWebView(final String name, final String data)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView = self.webviews.get(name);
				if(webView != null)
				{
					webView.loadUrl("javascript:window.postMessage(JSON.stringify(" + data + "), \"*\");", null);
				}
			}
		});
	}

	/**
	 * The script's result arrives as a JSON-encoded string and goes to Unity under the view's
	 * name, by the same route that page messages use.
	 */
	public void EvaluateJavascriptInWebView(final String name, final String function)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webView = self.webviews.get(name);
				if(webView != null)
				{
					webView.evaluateJavascript(function, new ValueCallback<String>(){
						@Override
						public void onReceiveValue(String s)
						{
							UnityPlayer.UnitySendMessage(name, "CallFromJS", s);

						}
					});
				}
			}
		});
	}

	/**
	 * Only NUI_WEBVIEW unloads anything; other types are ignored.
	 */
	public void UnloadView(int type, final String name)
	{
		NUI_COMPONENT component = NUI_COMPONENT.values()[type];
		switch(component){

			case NUI_WEBVIEW:
				UnloadWebview(name);
				break;
			case NUI_UIVIEW:
				break;
		}
	}

	/**
	 * Map entries are removed at once on the calling thread, so later calls with this name find
	 * nothing even before the teardown runs. The UI-thread part blanks and detaches the WebView,
	 * destroys it, removes its parent layout from the content view, and turns bypass off for all
	 * views.
	 */
	public void UnloadWebview (final String name)
	{
		Activity activityReference = UnityPlayer.currentActivity;
		final WebView webView = this.webviews.get(name);
		final ViewGroup parentView = this.viewParents.get(name + "_parent");
		this.webviews.remove(name);
		this.viewParents.remove(name + "_parent");
		final NativeUIBridge self = this;
		activityReference.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				self._bypassTouch = false;
				if(webView != null)
				{
					webView.setOnTouchListener(null);
					webView.stopLoading();
					webView.setSoundEffectsEnabled(false);
					webView.loadUrl("about:blank");
					webView.removeAllViews();
					((ViewGroup) webView.getParent()).removeAllViews();
					webView.destroy();

					parentView.removeAllViews();
					((ViewGroup)parentView.getParent()).removeView(parentView);
				}
			}
		});
	}

	/**
	 * On the UI thread, adds a black full-screen RelativeLayout over the activity content, then
	 * places a transparent WebView inside it at (x, y) with a size of width by height in pixels.
	 */
	private void CreateWebView(final String name, final int x, final int y, final int width, final int height)
	{
		final NativeUIBridge self = this;
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout viewGroup = new RelativeLayout(activity);
				RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				viewGroup.setBackgroundColor(Color.BLACK);
				self.viewParents.put(name + "_parent", viewGroup);
				activity.addContentView(viewGroup, viewLayoutParams);

				WebView webview = new WebView(activity);
				webview.setBackgroundColor(Color.TRANSPARENT);
				// Makes this bridge decide, in onTouch, where each touch on the WebView goes.
				webview.setOnTouchListener(self);

				WebSettings settings = webview.getSettings();
				// JavaScript must be on for the injected listener and the interOps bridge to run;
				// pop-up windows and mixed HTTP content are refused.
				settings.setJavaScriptEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setSupportMultipleWindows(false);
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
				settings.setJavaScriptCanOpenWindowsAutomatically(false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// The renderer's priority is bound to the app's and waived while the view is
					// not visible; this API exists from API 26.
					webview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
				}

				//  Allow autoplay.
				webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

				// The injected script adds a window message listener that passes each message to
				// interOps.Callback, strings as they are and other data as JSON. For a message
				// whose configData is "clientOrigin", it posts a reply back to the sender.
				// callbackAdded limits injection to once per page: commit or finish injects it,
				// page start clears the flag.
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url)
					{
						if (!NativeUIBridge.this.callbackAdded)
						{
							view.loadUrl("javascript:( function () { function createURL(event) { if (typeof event.data === 'string') {window.interOps.Callback(event.data); } else {window.interOps.Callback(JSON.stringify(event.data)); } var gameOrigin = event.origin; var gameSource = event.source;try{ var dataJSON = JSON.parse(event.data); if (dataJSON && dataJSON.configData == \"clientOrigin\"){gameSource.postMessage(JSON.stringify({ msgId: \"broadcastToCasino\", status: true }),gameOrigin);}}catch(err){} } window.addEventListener('message', createURL , false); } ) ()", null);
							NativeUIBridge.this.callbackAdded = true;
						}
						super.onPageFinished(view, url);
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap icon)
					{
						// A new navigation clears the flag, so the next page's commit or finish
						// injects the listener again.
						if (NativeUIBridge.this.callbackAdded)
						{
							NativeUIBridge.this.callbackAdded = false;
							view.loadUrl("javascript:( function () { function createURL(event) { if (typeof event.data === 'string') {window.interOps.Callback(event.data); } else {window.interOps.Callback(JSON.stringify(event.data)); } var gameOrigin = event.origin; var gameSource = event.source;try{ var dataJSON = JSON.parse(event.data); if (dataJSON && dataJSON.configData == \"clientOrigin\"){gameSource.postMessage(JSON.stringify({ msgId: \"broadcastToCasino\", status: true }),gameOrigin);}}catch(err){} } window.removeEventListener('message', createURL , false); } ) ()", null);
						}

						super.onPageStarted(view, url, icon);
					}

					@Override
					public void onPageCommitVisible(WebView view, String url) {
						// The view becomes visible on first paint, even if HideView had hidden it,
						// and Unity is told "WebViewLoaded".
						view.setVisibility(View.VISIBLE);
						UnityPlayer.UnitySendMessage(name, "CallFromJS", "WebViewLoaded");
						if (!NativeUIBridge.this.callbackAdded)
						{
							view.loadUrl("javascript:( function () { function createURL(event) { if (typeof event.data === 'string') {window.interOps.Callback(event.data); } else {window.interOps.Callback(JSON.stringify(event.data)); } var gameOrigin = event.origin; var gameSource = event.source;try{ var dataJSON = JSON.parse(event.data); if (dataJSON && dataJSON.configData == \"clientOrigin\"){gameSource.postMessage(JSON.stringify({ msgId: \"broadcastToCasino\", status: true }),gameOrigin);}}catch(err){} } window.addEventListener('message', createURL , false); } ) ()", null);
							NativeUIBridge.this.callbackAdded = true;
						}
						super.onPageCommitVisible(view, url);

					}

					@TargetApi(Build.VERSION_CODES.O)
					@Override
					public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
					{
						// Returning false keeps the default handling; otherwise Unity is told
						// "OutOfMemory", and returning true reports the crash as handled so the
						// app keeps running.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
						{
							return false;
						}

						super.onRenderProcessGone(view, detail);

						UnityPlayer.UnitySendMessage(name, "CallFromJS", "OutOfMemory");
						return true;
					}

				});

				// Exposed to pages as window.interOps; each call to Callback is tagged with this
				// view's name.
				webview.addJavascriptInterface(new NativeWebViewJavaScriptInterface(name), "interOps");

				RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(width, height);
				webview.setX(x); webview.setY(y);

				// A new view starts with bypass on, so touches reach the page except over active
				// touchables.
				self._bypassTouch = true;

				//Add the webview to the relative layout
				viewGroup.addView(webview, webviewLayoutParams);

				// Lifts this layout above content views added earlier, including the layouts of
				// other WebViews.
				viewGroup.bringToFront();

				// Stored last, so until this task runs, calls that name the view find nothing.
				self.webviews.put(name, webview);
			}
		});
	}

	/**
	 * Gives the view new layout params of width by height and moves it to (x, y); unknown names
	 * are ignored.
	 */
	private void ResizeView(final String name, final int x, final int y, final int width, final int height)
	{
		final NativeUIBridge self = this;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView webview = self.webviews.get(name);
				if (webview != null)
				{
					webview.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
					webview.setX(x); webview.setY(y);
				}
			}
		});
	}

	/**
	 * Each instance carries one view's name, so that script calls reach the matching Unity object.
	 */
	protected static class NativeWebViewJavaScriptInterface
	{
		private String mName;

		public NativeWebViewJavaScriptInterface(String name)
		{
			mName = name;
		}

		/**
		 * WebView calls this on a background thread, not the UI thread.
		 */
		@JavascriptInterface
		public void Callback(final String s)
		{
			UnityPlayer.UnitySendMessage(mName, "CallFromJS", s);
		}
	}
}
