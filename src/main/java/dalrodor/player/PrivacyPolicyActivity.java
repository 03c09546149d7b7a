/*
 * Shows the privacy policy page in a WebView and picks its address from the system language,
 * checking it on a background thread before loading. When the device is offline, onCreate sends
 * the user back to LaunchActivity. Otherwise it sets up the WebView, builds a localized policy URL
 * and starts a thread that checks each candidate for an HTTP 200 response, falling back to English
 * and then to a second host. The thread then posts a message to PolicyHandler, which calls
 * loadPolicy on the main thread if the activity still exists. The static exiting and killOnDestroy
 * flags link onStop to onDestroy, which ends the app process unless the user left on purpose.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import dalrodor.player.state.PlayerState;

public class PrivacyPolicyActivity extends AppCompatActivity
{
    // Static
    private static String language;
    /**
     * Written by the probe thread and read by loadPolicy once the handler message arrives, so the
     * final value is set before the page loads.
     */
    private static String baseUrl;
    private static String policyUrl;
    /**
     * Set true on each deliberate way out (back button, offline redirect, link click) so that
     * onStop does not arm the process kill.
     */
    private static boolean exiting;
    /**
     * Computed in onStop and read in onDestroy.
     */
    private static boolean killOnDestroy;
    // Handler
    private final Handler handler = new PolicyHandler(this);
    // UI
    private Activity activity;
    /**
     * Assigned only on the online path of onCreate, which is why the WebView callbacks wrap their
     * use of these views in try blocks.
     */
    private WebView webView;
    private LinearLayout loadingLayout;

    //region Private Methods
    /**
     * Load the url in the Web View
     */
    private void loadPolicy()
    {
        // Called from PolicyHandler on the main thread after the probe finishes. If loading
        // throws, the error is swallowed and the loading layout stays visible.
        try
        {
            // Load the page
            webView.loadUrl(policyUrl);
        }
        catch (Exception ex) {
            // no-op
        }
    }
    //endregion

    //region Overridden Methods
    @Override
    public void onBackPressed()
    {
        try {
            // Marking the exit before finish keeps onStop from setting killOnDestroy, so the
            // process survives going back.
            exiting = true;
            PrivacyPolicyActivity.this.finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
        catch (Exception ex) {
            // no-op
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        // Push in the stack
        ActivityStack.getInstance().push(this);
        // Check if network is available
        if (NetworkUtil.isOffline(PrivacyPolicyActivity.this))
        {
            // Exit
            exiting = true;
            // Offline: the exit is marked so that the stop does not kill the process, the user is
            // sent to LaunchActivity, and nothing is loaded here.
            Intent intent = new Intent();
            intent.setClass(PrivacyPolicyActivity.this, LaunchActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            try
            {
                // Save a copy of the context
                activity = PrivacyPolicyActivity.this;
                // Reset because the static flag may still hold true from an earlier instance that
                // exited.
                exiting = false;
                // Views
                TextView back = findViewById(R.id.tv_pp_back);
                TextView text = findViewById(R.id.tv_pp_text);
                loadingLayout = findViewById(R.id.ll_load);
                webView = findViewById(R.id.wv);
                webView.setVerticalScrollBarEnabled(true);
                webView.requestFocus();
                // The custom client hides the loading layout when a page finishes, handles SSL
                // errors and sends link clicks to other apps.
                webView.setWebViewClient(new PolicyWebViewClient());
                // Clear
                webView.clearHistory();
                webView.clearFormData();
                webView.clearCache(true);
                // Settings
                WebSettings webSettings = webView.getSettings();
                // History, form data and cache are cleared and caching is off, so the policy is
                // always fetched fresh.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                // Only resolve the policy url when online
                if (!NetworkUtil.isOffline(PrivacyPolicyActivity.this))
                {
                    // Build the url
                    // Get the language
                    language = PlayerState.systemLanguage;
                    // The system code "no" is mapped to "nb" for the page name, so that language
                    // loads policy/nb.html.
                    if (PlayerState.systemLanguage.equals("no"))
                        language = "nb";
                    // Set the default policy url
                    baseUrl = "https://www.radio-data.example/web/";
                    policyUrl = baseUrl + "policy/en.html";
                    // With defaultLanguage "eng" the English page is kept whatever the system
                    // language. Otherwise, for example, systemLanguage "de" gives policy/de.html.
                    if (!PlayerState.defaultLanguage.equals("eng"))
                        policyUrl = baseUrl + "policy/" + language + ".html";
                    // Check URL validity
                    Runnable runnable = () ->
                    {
                        try
                        {
                            // This runs on its own thread because Android does not allow network
                            // calls on the main thread.
                            URL url = new URL(policyUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.connect();
                            connection.setConnectTimeout(2000);
                            int code = connection.getResponseCode();
                            // Any non-200 code moves on through the chain: localized page on the
                            // first host, English on the first host, localized on the second host,
                            // then English on the second host. With defaultLanguage "eng", a
                            // failed first check ends the chain on the English page of the first
                            // host.
                            if (code != 200)
                            {
                                // URL is invalid
                                // Fall back to English
                                if (!PlayerState.defaultLanguage.equals("eng"))
                                {
                                    policyUrl = baseUrl + "policy/en.html";
                                    // Check validity again
                                    url = new URL(policyUrl);
                                    connection = (HttpURLConnection) url.openConnection();
                                    connection.connect();
                                    connection.setConnectTimeout(2000);
                                    code = connection.getResponseCode();
                                    // If it still fails, try the other host
                                    if (code != 200)
                                    {
                                        // The localized page is tried first on the second host,
                                        // and English only if that also fails.
                                        baseUrl = "https://www.vendor-site.example/";
                                        if (!PlayerState.defaultLanguage.equals("eng"))
                                            policyUrl = baseUrl + "policy/" + language + ".html";
                                        // Check validity again
                                        url = new URL(policyUrl);
                                        connection = (HttpURLConnection) url.openConnection();
                                        connection.connect();
                                        connection.setConnectTimeout(2000);
                                        code = connection.getResponseCode();
                                        // Fall back to English on the other host
                                        if (code != 200)
                                            policyUrl = baseUrl + "policy/en.html";
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            // Web site is unreachable
                            if (ex.getMessage() != null && ex.getMessage().contains("No address"))
                                baseUrl = "https://www.vendor-site.example/";
                            // Any exception ends the probe with the English page on the current
                            // host. An unresolvable host ("No address" in the message) switches to
                            // the second host first.
                            policyUrl = baseUrl + "policy/en.html";
                        }
                        finally {
                            // Posting from finally makes the page load in every outcome. The
                            // handler was created with the activity on the main thread, so
                            // loadPolicy runs there.
                            Message message = new Message();
                            handler.sendMessage(message);
                        }
                    };
                    // The thread is not tied to the activity lifecycle. The weak reference in
                    // PolicyHandler covers the case where the activity is gone when it finishes.
                    new Thread(runnable).start();
                }
                // Only the back control is shown, and its click runs the same exit path as the
                // system back button.
                back.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);

                //region Set Click handlers
                back.setOnClickListener(v -> onBackPressed());
                //endregion
            }
            catch (Exception ex) {
                // no-op
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Destroy myself if applicable
        if (killOnDestroy)
        {
            // Armed only by onStop. It ends the whole app process and asks ActivityManager to kill
            // the package's background processes.
            android.os.Process.killProcess(android.os.Process.myPid());
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null)
                am.killBackgroundProcesses("dalrodor.player");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Destroy if going into sleep mode
        killOnDestroy = !exiting && !isChangingConfigurations();
    }
    //endregion

    //region Private Classes
    /**
     * Subclass of Web View Client with overridden methods for page loading
     */
    private class PolicyWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            try {
                // Hides the loading overlay once the page has rendered.
                loadingLayout.setVisibility(View.GONE);
            }
            catch (Exception ex) {
                // no-op
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error)
        {
            try
            {
                // The overlay is hidden and a non-cancelable dialog is shown. The close and cancel
                // buttons abort the load, and OK continues with it, so the WebView waits until the
                // user chooses.
                loadingLayout.setVisibility(View.GONE);
                // Show alert
                View layout = View.inflate(activity, R.layout.alert, null);
                TextView title = layout.findViewById(R.id.tv_title);
                TextView msg = layout.findViewById(R.id.tv_msg);
                TextView cancel = layout.findViewById(R.id.tv_cancel);
                TextView ok = layout.findViewById(R.id.tv_submit);
                ImageView close = layout.findViewById(R.id.iv_cancel);
                // Set the title and message
                title.setText(R.string.ssl_error);
                msg.setText(R.string.ssl_msg);
                // The dialog is built from the activity reference saved in onCreate.
                final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                // Set the close
                close.setOnClickListener(v ->
                {
                    handler.cancel();
                    dialog.dismiss();
                });
                // Show the cancel button
                cancel.setVisibility(View.VISIBLE);
                ok.setText(R.string.cancel);
                cancel.setOnClickListener(v ->
                {
                    handler.cancel();
                    dialog.dismiss();
                });
                ok.setText(R.string.ok);
                ok.setOnClickListener(v ->
                {
                    // Proceed despite the error
                    handler.proceed();
                    dialog.dismiss();
                });
                // Show the dialog
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layout);
                dialog.setCancelable(false);
                dialog.show();
            }
            catch (Exception ignored) {}
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every link followed inside the page goes to another app: mailto links use SENDTO so
            // an email client opens, and all others use VIEW.
            Intent intent;
            // When it's e-mail address
            if (url.startsWith("mailto:"))
            {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            }
            // Other cases
            else
            {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // Open the explorer to view urls or the e-mail client to send e-mails
            PrivacyPolicyActivity.this.startActivity(intent);
            // Marked as a deliberate exit so this activity finishes without the stop arming the
            // process kill.
            exiting = true;
            // Finish
            PrivacyPolicyActivity.this.finish();
            return false;
        }
    }

    /**
     * Subclass of Handler that loads the policy page once its url is resolved
     */
    private static class PolicyHandler extends Handler
    {
        /**
         * A weak reference, so a message arriving after the activity is destroyed does not keep it
         * in memory. In that case the null check skips the load.
         */
        private WeakReference<PrivacyPolicyActivity> activityRef;

        PolicyHandler(PrivacyPolicyActivity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            PrivacyPolicyActivity activity = activityRef.get();
            if (activity != null)
                activity.loadPolicy();
        }
    }
    //endregion
}
