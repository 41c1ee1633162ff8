/*
 * Drives NativeUIBridge through a started game the way Unity would and checks its web views
 * against Robolectric shadows. Each test begins with lobby(), which creates one web view named
 * "lobby" at (10,20), sized 300 by 400, and returns the layout that holds it. Later calls name the
 * view "lobby" and pass the WEBVIEW ordinal as the component. Messages the bridge sends back are
 * read through unity() as "target.method data" strings, so each assertion checks both the route
 * and the payload.
 */
package com.calnolin.rsnativeuiplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.calnolin.rsplugin.UnityTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeUIBridgeTest extends UnityTestCase
{
    /**
     * The ordinal of the web view kind in the bridge's component enum. CreateView, ResizeView and
     * UnloadView take the component as this int, so reordering the enum changes the value they
     * receive.
     */
    static final int WEBVIEW = NativeUIBridge.NUI_COMPONENT.NUI_WEBVIEW.ordinal();

    private NativeUIBridge bridge;

    /**
     * startGame() must run first so that the activity and the Unity player exist. The new view's
     * parent is taken as the last child of android.R.id.content, which holds only while nothing
     * else is added there between CreateView and this lookup.
     */
    private RelativeLayout lobby()
    {
        startGame();
        bridge = new NativeUIBridge();
        bridge.CreateView(WEBVIEW, "lobby", 10, 20, 300, 400);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * The cast fails if a background is not a plain ColorDrawable, so a change of background type
     * breaks the test here rather than as a colour mismatch.
     */
    private static int background(View view)
    {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void webViewIsCreatedResizedAndUnloaded()
    {
        RelativeLayout parent = lobby();
        WebView web = (WebView) parent.getChildAt(0);
        assertEquals(Color.BLACK, background(parent));
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        // getX and getY return floats while the size comes from int layout params, hence the mixed
        // list; (10,20,300,400) are the CreateView arguments.
        assertEquals(Arrays.asList(10f, 20f, 300, 400), Arrays.asList(web.getX(), web.getY(), web.getLayoutParams().width, web.getLayoutParams().height));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // interOps is the name a page script uses to reach the game; its Callback method is
        // exercised in pagesLoadAndTalkToTheGame.
        assertNotNull(shadowOf(web).getJavascriptInterface("interOps"));

        bridge.ResizeView(WEBVIEW, "lobby", 5, 6, 100, 200);
        assertEquals(Arrays.asList(5f, 6f, 100, 200), Arrays.asList(web.getX(), web.getY(), web.getLayoutParams().width, web.getLayoutParams().height));

        bridge.UnloadView(WEBVIEW, "lobby");
        assertNull(parent.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Once the view is unloaded, calls that still name "lobby" must not throw; HideView and
        // LoadWebView are made only to show that they are ignored.
        bridge.HideView("lobby", true);
        bridge.LoadWebView("lobby", "https://ballyplay.example/slots");
        bridge.ClearUIElements(true);
        // ClearUIElements(true) leaves the bridge's view map null, not merely empty.
        assertNull(ReflectionHelpers.getField(bridge, "webviews"));
    }

    @Test
    public void pagesLoadAndTalkToTheGame()
    {
        WebView web = (WebView) lobby().getChildAt(0);
        ShadowWebView page = shadowOf(web);
        bridge.LoadWebView("lobby", "https://ballyplay.example/slots");
        assertEquals("https://ballyplay.example/slots", page.getLastLoadedUrl());
        bridge.LoadWebViewWithEmbeddedData("lobby", "https://ballyplay.example/offline/", "<p>100% #1</p><img src=\"logo.png\">");
        ShadowWebView.LoadDataWithBaseURL offline = page.getLastLoadDataWithBaseURL();
        assertEquals(Arrays.asList("https://ballyplay.example/offline/", "<p>100% #1</p><img src=\"logo.png\">"), Arrays.asList(offline.baseUrl, offline.data));
        bridge.ReloadMachine("lobby");
        // A name with no view is ignored, so the reload count stays at one, from "lobby".
        bridge.ReloadMachine("missing");
        assertEquals(1, page.getReloadInvocations());
        bridge.SendDataToWebView("lobby", "{\"spin\":1}");
        // The data is wrapped in window.postMessage with JSON.stringify and target "*", and is
        // loaded as a javascript: URL rather than through evaluateJavascript.
        assertEquals("javascript:window.postMessage(JSON.stringify({\"spin\":1}), \"*\");", page.getLastLoadedUrl());
        bridge.EvaluateJavascriptInWebView("lobby", "1+1");
        assertEquals("1+1", page.getLastEvaluatedJavascript());
        // The evaluation result "2" and the direct Callback both reach Unity as lobby.CallFromJS,
        // as the first two entries checked at the end of this test.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        ((NativeUIBridge.NativeWebViewJavaScriptInterface) page.getJavascriptInterface("interOps")).Callback("{\"msgId\":\"close\"}");

        WebViewClient client = page.getWebViewClient();
        // The message listener is added when the page becomes visible. After a SendDataToWebView
        // call, onPageFinished for the same page does not inject it again, so the last URL is
        // still the data post.
        client.onPageCommitVisible(web, "https://ballyplay.example/slots");
        assertTrue(page.getLastLoadedUrl().contains("window.addEventListener('message', createURL"));
        bridge.SendDataToWebView("lobby", "{}");
        client.onPageFinished(web, "https://ballyplay.example/slots");
        assertFalse(page.getLastLoadedUrl().contains("createURL"));
        // Starting a new page removes the listener and finishing that page adds it back, so each
        // loaded page has one listener.
        client.onPageStarted(web, "https://ballyplay.example/next", null);
        assertTrue(page.getLastLoadedUrl().contains("window.removeEventListener('message', createURL"));
        client.onPageFinished(web, "https://ballyplay.example/next");
        assertTrue(page.getLastLoadedUrl().contains("window.addEventListener('message', createURL"));
        // Returning true tells WebView the renderer loss was handled; it reaches Unity as
        // OutOfMemory even though didCrash is false.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail()
        {
            public boolean didCrash() { return false; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        // Across the commit-visible event and two finished pages only one WebViewLoaded reaches
        // Unity, and the order is fixed: evaluation result, page callback, load notice, renderer
        // loss.
        assertEquals(Arrays.asList("lobby.CallFromJS 2", "lobby.CallFromJS {\"msgId\":\"close\"}", "lobby.CallFromJS WebViewLoaded", "lobby.CallFromJS OutOfMemory"), unity());
    }

    @Test
    public void viewsHideMoveAndPause()
    {
        RelativeLayout parent = lobby();
        WebView web = (WebView) parent.getChildAt(0);
        // The game's SurfaceView is the first child of the Unity player's view; MoveViewToFront
        // changes its Z order.
        SurfaceView game = (SurfaceView) NativeUIBridge.player.getView().getChildAt(0);
        bridge.HideView("lobby", true);
        // Hiding makes the web view invisible and turns the parent's black backdrop transparent;
        // showing restores both.
        assertEquals(Arrays.asList(View.INVISIBLE, Color.TRANSPARENT), Arrays.asList(web.getVisibility(), background(parent)));
        bridge.HideView("lobby", false);
        assertEquals(Arrays.asList(View.VISIBLE, Color.BLACK), Arrays.asList(web.getVisibility(), background(parent)));

        // Bringing the web view to the front takes the game surface off the top and clears the
        // backdrop; sending it back reverses both.
        bridge.MoveViewToFront("lobby", true);
        assertEquals(Arrays.asList(false, Color.TRANSPARENT), Arrays.asList(game.isZOrderedOnTop(), background(parent)));
        bridge.MoveViewToFront("lobby", false);
        assertEquals(Arrays.asList(true, Color.BLACK), Arrays.asList(game.isZOrderedOnTop(), background(parent)));

        bridge.UpdatePauseStatus("lobby", true);
        assertTrue(shadowOf(web).wasOnPauseCalled());
        bridge.UpdatePauseStatus("lobby", false);
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void touchesInActiveTouchablesGoToTheGame()
    {
        WebView web = (WebView) lobby().getChildAt(0);
        List<String> game = new ArrayList<>();
        // Records each touch the game view receives as integer x,y, so that forwarding and the
        // coordinate shift can be compared.
        NativeUIBridge.player.getView().setOnTouchListener((v, e) -> game.add((int) e.getX() + "," + (int) e.getY()));
        bridge.Touchables("spin", 0, 0, 50, 50);

        // A touch at (5,5), inside spin's area spanning 0 to 50 on both axes, reaches the game
        // shifted by the view's (10,20) position, giving 15,25. The touch at (100,100) lies
        // outside spin and is not forwarded.
        web.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Once spin is disabled, the same (5,5) touch no longer reaches the game.
        bridge.ChangeTouchablesState("spin", false);
        web.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(Collections.singletonList("15,25"), game);

        // With BypassTouch(false), a touch outside every touchable reaches the game as well, again
        // shifted by (10,20), giving 110,120.
        bridge.BypassTouch(false);
        web.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(Arrays.asList("15,25", "110,120"), game);
    }
}
