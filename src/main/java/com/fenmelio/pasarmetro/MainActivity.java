/*
 * Hosts a remote site in a full-screen WebView and routes its special links, file uploads and load
 * errors to native Android features. onCreate wires the views and installs PageClient and
 * ChromeClient. PageClient counts pending loads to decide when to hide the loading overlay and
 * which status-bar colour to show. ChromeClient hands file pickers to onActivityResult through the
 * fileUploadCallbacks field. Load errors clear the shared online flag, and onPageFinished and
 * onRefresh read it, so a refresh after an error steps back from the offline page instead of
 * reloading it; the back key walks WebView history before asking to exit.
 */
package com.fenmelio.pasarmetro;

import support.app.base.BaseActivity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ui.snackbar.action.InstallWhatsAppListener;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.net.URLEncoder;

public class MainActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public WebView webView;
    public Window window;
    public SwipeRefreshLayout refreshLayout;
    public RelativeLayout loadingView;
    public ConstraintLayout rootLayout;
    /**
     * Starting address; currentUrl copies it when the activity is constructed, and onRefresh loads
     * it in place of a reload when currentUrl is empty.
     */
    public String homeUrl = "https://webshop.example/";
    public String currentUrl = homeUrl;
    /**
     * Set by PageClient to the last intercepted api.whatsapp.com link.
     */
    public String whatsappUrl = "";
    /**
     * Becomes false when a load error shows the offline page, and true again on the next
     * intercepted navigation or refresh; onPageFinished uses it to pick the error status-bar
     * colour.
     */
    public boolean online = true;

    /**
     * Pending upload answers: the single-Uri callback serves releases below Lollipop, the array
     * one is set by ChromeClient; each is answered once and then set to null so a later chooser
     * starts fresh.
     */
    public ValueCallback<Uri> fileUploadCallback;
    public ValueCallback<Uri[]> fileUploadCallbacks;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only request code 100, the code ChromeClient starts the chooser with, is handled
            // here.
            if (requestCode != 100)
                return;

            if(this.fileUploadCallbacks == null)
                return;

            // parseResult yields null when the picker was cancelled, and that null is still
            // delivered so the page learns nothing was picked.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            this.fileUploadCallbacks.onReceiveValue(results);
            this.fileUploadCallbacks = null;
        } else {
            // Below Lollipop only request code 1 is accepted; any other code shows a failure
            // toast.
            if (requestCode != 1) {
                Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
                return;
            }

            if(this.fileUploadCallback == null)
                return;

            // A cancelled pick or a missing intent is reported as null rather than skipped.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            this.fileUploadCallback.onReceiveValue(result);
            this.fileUploadCallback = null;
        }
    }

    /**
     * Hands the page's file-input requests to the system picker and leaves delivering the answer
     * to onActivityResult.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
            // A chooser still waiting for an answer is answered with null first, so no earlier
            // callback is left pending when the new one replaces it.
            if (fileUploadCallbacks != null) {
                fileUploadCallbacks.onReceiveValue(null);
                fileUploadCallbacks = null;
            }
            fileUploadCallbacks = filePath;
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = fileChooserParams.createIntent();
            }
            try {
                // Request code 100 ties the result back to the array callback in onActivityResult.
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException ex) {
                // On failure the callback is dropped and false is returned, so the WebView treats
                // the request as not handled.
                fileUploadCallbacks = null;
                Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    /**
     * Intercepts navigation and tracks load progress; the overlay and status bar return to normal
     * only when pendingLoads comes back to zero.
     */
    public class PageClient extends WebViewClient {
        /**
         * A plain link tap goes 0 to 1 in shouldOverrideUrlLoading, stays 1 in onPageStarted, and
         * drops to 0 in onPageFinished, which then hides the overlay.
         */
        public int pendingLoads = 0;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every intercepted navigation hides the page behind the loading overlay, paints the
            // status bar white and assumes the connection is back.
            pendingLoads = pendingLoads+1;
            loadingView.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);

            refreshLayout.setRefreshing(false);
            window.setStatusBarColor(getResources().getColor(R.color.white));
            online = true;

            // api.whatsapp.com links are rebuilt from their phone and text query parameters and
            // sent to the WhatsApp app when it is installed; otherwise a snackbar offers to
            // install it.
            if (url != null && url.startsWith("https://api.whatsapp.com/")) {
                whatsappUrl = url;
                Uri uri = Uri.parse(url);
                String phone = uri.getQueryParameter("phone");
                String text = uri.getQueryParameter("text");

                if (phone == null)
                    phone = "";
                // A leading plus is dropped, e.g. "+15550100" becomes "15550100".
                if (phone.startsWith("+"))
                    phone = phone.substring(1);

                PackageManager packageManager = getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW);

                try {
                    String appUrl = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + URLEncoder.encode(text, "UTF-8");
                    intent.setPackage("com.whatsapp");
                    intent.setData(Uri.parse(appUrl));
                    // A null from resolveActivity means no installed activity in that package can
                    // open the link.
                    if(intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                    } else {
                        Snackbar snackbar = Snackbar.make(rootLayout, "Pasang WhatsApp", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Pasang", new InstallWhatsAppListener(MainActivity.this));

                        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(Color.GREEN);
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.YELLOW);

                        snackbar.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The WebView steps back whether or not the hand-off worked, and control then
                // falls through to the scheme checks below.
                view.goBack();
            }

            if ((url != null) && (url.startsWith("whatsapp://"))) {
                view.goBack();
                return true;
            }
            else if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in without placing the call,
                // and the page is reloaded behind it.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(callIntent);
                view.reload();
                return true;
            } else if (url.startsWith("market://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ((Activity) view.getContext()).startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Uri uri = Uri.parse(url);
                    view.loadUrl("https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                    return true;
                }
            }
            // Every other URL is loaded here explicitly; returning true keeps the WebView from
            // loading it a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clamping to at least 1 means loads that skip shouldOverrideUrlLoading, such as the
            // first load, reloads and back steps, still end at zero in onPageFinished.
            this.pendingLoads = Math.max(this.pendingLoads, 1);
            loadingView.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);

            refreshLayout.setRefreshing(false);

            super.onPageStarted(view, url, favicon);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPageFinished(WebView view, String url) {
            this.pendingLoads = this.pendingLoads-1;
            if(this.pendingLoads == 0) {
                loadingView.setVisibility(View.INVISIBLE);
            }

            // The status-bar colour follows the count: primary dark after a good load, web_error
            // after a failed one, and white while loads are still pending.
            if(this.pendingLoads == 0) {
                if(online) {
                    window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    window.setStatusBarColor(getResources().getColor(R.color.web_error));
                }
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.white));
            }

            // The WebView is shown on every finish, not only when the count reaches zero.
            view.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            super.onPageFinished(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The flag is cleared before the bundled error page loads, so that page's
            // onPageFinished picks the error colour and onRefresh later goes back instead of
            // reloading the error page.
            online = false;

            view.loadUrl("file:///android_asset/page_404.html");

            Snackbar snackbar = Snackbar.make(rootLayout, "Tidak Ada Koneksi Internet", Snackbar.LENGTH_LONG);
            // The snackbar action runs the same refresh as a swipe.
            snackbar.setAction("Segarkan", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefresh();
                }
            });

            ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(Color.YELLOW);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.RED);

            snackbar.show();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Drawing the system bar background and clearing translucency lets the later
        // setStatusBarColor calls take effect.
        window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        webView = findViewById(R.id.webView);
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        loadingView = findViewById(R.id.loading);
        rootLayout=findViewById(R.id.ConstraintLayout);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView starts hidden behind the loading overlay until the first onPageFinished
        // shows it.
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        refreshLayout.setRefreshing(false);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Hardware layer from KitKat on, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        refreshLayout.setColorSchemeColors(Color.GREEN, Color.YELLOW, Color.RED);
        refreshLayout.setOnRefreshListener(this);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // An HTTPS page may not load any HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.getSettings().setAllowFileAccess(false);

        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(true);

        // Both clients are installed before the first loadUrl, so that load is counted and tracked
        // like any other.
        webView.setWebViewClient(new PageClient());

        webView.setWebChromeClient(new ChromeClient());

        webView.loadUrl(currentUrl);

        // Runs after onCreate returns: it shows the overlay again and calls onRefresh, which
        // starts the spinner and reloads the page just requested.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
                onRefresh();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With history, back goes one page back behind the overlay and a white status bar; the
        // load count is left to onPageStarted's clamp.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            loadingView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            window.setStatusBarColor(getResources().getColor(R.color.white));
            webView.goBack();
            return true;
        }

        // only the back key asks for confirmation before leaving
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // Without history, back opens a confirmation that touching outside cannot dismiss; only
        // the positive button finishes the activity.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Apakah anda yakin keluar dari aplikasi ini?")
                .setCancelable(false)
                .setPositiveButton("YA",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        finish();
                    }
                })
                .setNegativeButton("TIDAK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The message view is looked up only after show(), once the dialog has built its views.
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(14);
        return true;
    }

    @Override
    public void onRefresh(){
        refreshLayout.setRefreshing(true);
        // After an error the WebView holds the local error page, so stepping back returns to the
        // failed page and loads it again.
        if(!online) {
            online = true;
            webView.goBack();
        }
        else if(currentUrl == "") {
            webView.loadUrl(homeUrl);
        } else {
            webView.reload();
        }
    }
}
