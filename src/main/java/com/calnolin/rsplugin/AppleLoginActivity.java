/*
 * Runs Sign in with Apple inside a full-screen WebView and reports the result to the
 * RSAppleLoginManager registered under the plugin name passed in the launch intent. onCreate
 * builds the authorize URL from the intent's client ID and redirect URL and loads it. The nested
 * client lets ordinary pages load and intercepts only a navigation whose URL contains "success=".
 * handleUrl reads that URL's query, fills the manager's fields from the ID token, saves the Apple
 * user ID and calls the manager's success or failure callback, after which the activity finishes;
 * pressing back reports a cancel instead.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppleLoginActivity extends Activity {

    WebView appleLoginWebView;
    String AUTHURL ="https://appleid.apple.com/auth/authorize";
    String CLIENT_ID = "";
    String REDIRECT_URI="";
    String SCOPE="name%20email";
    /**
     * A new random value for each activity instance, sent as the state parameter of the authorize
     * request.
     */
    String state = UUID.randomUUID().toString();
    String appleAuthURLFull ="";
    RSAppleLoginManager appleLoginManager = null;
    String pluginName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry pluginName, clientId and redirectUrl extras; the manager lookup,
        // and through it every later success or failure report, depends on the plugin found by
        // that name.
        Bundle extras = getIntent().getExtras();

        pluginName  = extras.getString("pluginName");
        CLIENT_ID = extras.getString("clientId");
        REDIRECT_URI = extras.getString("redirectUrl");

        appleLoginManager = (RSAppleLoginManager) RSPluginManager.getInstance().GetPlugin(pluginName);

         // SCOPE already carries its space as %20, and response_mode=form_post asks Apple to POST
         // the result to the redirect URL.
         appleAuthURLFull = AUTHURL + "?client_id=" + CLIENT_ID+ "&redirect_uri=" + REDIRECT_URI
                + "&response_type=code&scope=" + SCOPE + "&response_mode=form_post&state=" + state;

        appleLoginWebView=new WebView(this);
        appleLoginWebView.setVerticalScrollBarEnabled(false);
        appleLoginWebView.getSettings().setJavaScriptEnabled(true);
        appleLoginWebView.getSettings().setLoadWithOverviewMode(true);
        appleLoginWebView.getSettings().setUseWideViewPort(true);
        appleLoginWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        appleLoginWebView.setWebViewClient(new AppleWebViewClient());
        appleLoginWebView.loadUrl(appleAuthURLFull);


        // A black full-screen RelativeLayout is added over the activity's content and the WebView
        // fills it, so the sign-in page covers the screen.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutContainer = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setBackgroundColor(Color.BLACK);
        addContentView(relativeLayout,layoutContainer);

        RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );

        relativeLayout.addView(appleLoginWebView,viewParam);
        relativeLayout.bringToFront();

    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel: the manager receives a failure message before the activity
        // closes.
        this.appleLoginManager.OnAppleLoginFailed("The user canceled the sign-in flow.");
        this.finish();
    }

    private class AppleWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

            String specificURL = request.getUrl().toString();
            // Pages inside the sign-in flow load as usual; only the result URL is handled here.
            if (!specificURL.contains("success="))
            {
                return false;
            }
            // Checked exceptions from handleUrl are only printed; either way the activity finishes
            // and returns true, so the WebView never loads the result URL itself.
            try {
                handleUrl(specificURL);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppleLoginActivity.this.finish();

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The last URL that finished loading is kept in the view's tag; if a later load ends
            // at about:blank, that stored URL is loaded again, so a flow at page X that turns
            // blank goes back to X.
            if("about:blank".equals(url) && view.getTag() != null) {
                view.loadUrl(view.getTag().toString());
            } else {
                view.setTag(url);
            }
        }

        private void handleUrl(String specificURL) throws IOException, JSONException {

            Uri uri = Uri.parse(specificURL);

            //Can't read URI params
            if (uri == null) {
                appleLoginManager.OnAppleLoginFailed("api failed");
                return;
            }

            //Missing required parameter
            String  success = uri.getQueryParameter("success");
            // Any success value containing "true" takes the sign-in path and exactly "false"
            // reports a failure; any other value, such as "error", reports nothing, while a
            // missing parameter reports "api failed".
            if (success != null)
            {
               if(success.contains("true"))
               {
                   String id_token = uri.getQueryParameter("id_token");
                   if(id_token.length() >0)
                   {
                       appleLoginManager.isSignIn = true;
                       // The token is split on literal dots and the middle part is its payload:
                       // "h.p.s" gives ["h","p","s"], so part2 is "p", which is decoded as
                       // URL-safe Base64 into JSON text.
                       String[] parts = id_token.split("[.]"); // escape .
                       String part2 = parts[1];

                       byte[] data = Base64.decode(part2,Base64.URL_SAFE);
                       String decodedString = new String(data);

                       JSONObject json = null;
                       try {
                           json = new JSONObject(decodedString);
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }

                       try {
                           // sub becomes the login ID and is committed synchronously to the
                           // manager-named preferences file under the manager's key; the email is
                           // first taken from the token.
                           appleLoginManager.appleLoginID =json.getString("sub");
                           appleLoginManager.email = json.getString("email");
                           SharedPreferences.Editor editor = AppleLoginActivity.this.getSharedPreferences(appleLoginManager.loginPreferences, MODE_PRIVATE).edit();
                           editor.putString(appleLoginManager.apple_LoginID,appleLoginManager.appleLoginID);
                           editor.commit();
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }


                       // When the URL text contains "email" anywhere, the email query parameter
                       // replaces the token's email before success is reported.
                       if (specificURL.contains("email"))
                       {
                           String emailValue = uri.getQueryParameter("email");
                           appleLoginManager.email = emailValue;
                       }
                       appleLoginManager.OnAppleLoginSuccess();

                   }
                   else
                   {
                       appleLoginManager.OnAppleLoginFailed("Empty id_token");
                   }

               }
               else if("false".equals(success))
               {
                   appleLoginManager.OnAppleLoginFailed("We couldn't get the Auth Code");
               }
            } else {
                appleLoginManager.OnAppleLoginFailed("api failed");
            }
        }
    }

}
