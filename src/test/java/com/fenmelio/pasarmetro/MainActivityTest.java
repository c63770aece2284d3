/*
 * Robolectric tests of MainActivity. Each test builds a fresh, resumed activity and keeps the
 * shadow of its WebView. It drives the activity's WebViewClient and WebChromeClient callbacks
 * directly, fakes history and back presses, and then checks loaded URLs, visibility, status bar
 * colours, started intents, snackbars, dialogs and toasts. The helpers below wrap each of these
 * steps.
 */
package com.fenmelio.pasarmetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HOME is the page loaded at start; OFFLINE is the asset page shown after a load error. Tests
     * push OFFLINE into history to stand for it being on screen.
     */
    private static final String HOME = "https://webshop.example/";
    private static final String OFFLINE = "file:///android_asset/page_404.html";

    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // clients are in place before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
    }

    /**
     * SwipeRefreshLayout has no getter for its listener, so the private mListener field is read by
     * reflection; this depends on that internal field name.
     */
    private SwipeRefreshLayout.OnRefreshListener pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout);
    }

    /**
     * The last URL pushed counts as the current page, so visited(HOME, OFFLINE) means the offline
     * page is showing with HOME one step back.
     */
    private void visited(String... pages) {
        for (String url : pages) {
            web.pushEntryToHistory(url);
        }
    }

    private MainActivity.PageClient page() {
        return (MainActivity.PageClient) web.getWebViewClient();
    }

    private boolean link(String url) {
        return page().shouldOverrideUrlLoading(activity.webView, url);
    }

    private void loadFails() {
        page().onReceivedError(activity.webView, -2, "net::ERR_INTERNET_DISCONNECTED", HOME);
    }

    /**
     * The Snackbar appears through posted messages, so the main looper is idled before its text
     * view can be found. The returned action view lets the test click the action button.
     */
    private View snackbar(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text, ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        return activity.findViewById(R.id.snackbar_action);
    }

    /**
     * Each call takes the next started intent off the shadow's queue and gives null when none is
     * left, so every start is read exactly once.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Activity starts tracking BACK on key down and calls onBackPressed only on the matching key
     * up, so both events are needed.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * An AlertDialog button click reaches its listener through a posted message, so the looper is
     * idled before the test checks the result.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheShopBehindTheLoadingView() throws Exception {
        assertEquals(HOME, web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertSame(activity, pullToRefresh());
    }

    @Test
    public void pullToRefreshReloadsAndLeavesTheOfflinePage() throws Exception {
        // The reload count is taken as a baseline first, so reloads made during setup do not
        // affect the check.
        int reloads = web.getReloadInvocations();
        pullToRefresh().onRefresh();
        assertEquals(reloads + 1, web.getReloadInvocations());
        assertTrue(activity.refreshLayout.isRefreshing());

        // Once a load has failed and the offline page is current, a pull goes back one step
        // instead of reloading, so the reload count stays at baseline plus one.
        loadFails();
        visited(HOME, OFFLINE);
        pullToRefresh().onRefresh();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(reloads + 1, web.getReloadInvocations());
    }

    @Test
    public void loadingViewCoversThePageUntilItFinishes() {
        // While a page loads, the loading view covers it and the WebView is hidden.
        page().onPageStarted(activity.webView, HOME, null);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());

        page().onPageFinished(activity.webView, HOME);
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.window.getStatusBarColor());

        // An error between page start and page finish makes the finished page set the error colour
        // instead of colorPrimaryDark.
        page().onPageStarted(activity.webView, HOME, null);
        loadFails();
        page().onPageFinished(activity.webView, HOME);
        assertEquals(activity.getColor(R.color.web_error), activity.window.getStatusBarColor());
    }

    @Test
    public void plainLinkLoadsInTheWebView() {
        // true means the client handled the link itself, which here means loading it in the same
        // WebView.
        assertTrue(link(HOME + "produk/42"));
        assertEquals(HOME + "produk/42", web.getLastLoadedUrl());
    }

    @Test
    public void whatsAppLinkOpensWhatsAppOrOffersToInstallIt() {
        // With no app that can open the link, a snackbar offers the install, and its action starts
        // the market: intent.
        String url = "https://api.whatsapp.com/send?phone=%2B628123456&text=Halo%20kak%21";
        link(url);
        snackbar("Pasang WhatsApp").performClick();
        assertEquals("market://details?id=com.whatsapp", started().getDataString());

        // Registering an activity with a VIEW filter for https makes the chat link resolvable, so
        // the next click starts it directly in the WhatsApp package.
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        link(url);
        Intent chat = started();
        assertEquals("com.whatsapp", chat.getPackage());
        // The phone value %2B628123456 decodes to +628123456 and is sent as 628123456 without the
        // plus. Halo%20kak%21 is encoded again as Halo+kak%21, and a link without a phone gives an
        // empty phone= parameter.
        assertEquals("https://api.whatsapp.com/send?phone=628123456&text=Halo+kak%21", chat.getDataString());
        link("https://api.whatsapp.com/send?text=Halo");
        assertEquals("https://api.whatsapp.com/send?phone=&text=Halo", started().getDataString());
    }

    @Test
    public void whatsAppSchemeGoesBack() {
        visited(HOME, HOME + "produk/42");
        // A whatsapp: link is swallowed and the WebView goes back one page.
        assertTrue(link("whatsapp://send?phone=628123456"));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void phoneLinkOpensTheDialer() {
        // ACTION_DIAL only fills in the number in the dialer, unlike ACTION_CALL, which would need
        // the call permission.
        assertTrue(link("tel:+628123456"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+628123456", dial.getDataString());
    }

    @Test
    public void storeLinkOpensTheStoreOrItsWebPage() {
        assertTrue(link("market://details?id=com.fenmelio.pasarmetro"));
        assertEquals("market://details?id=com.fenmelio.pasarmetro", started().getDataString());

        // After checkActivities(true), starting an intent that no activity resolves throws. The
        // same market link then falls back to the store's https page in the WebView, keeping the
        // id query.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(link("market://details?id=com.fenmelio.pasarmetro"));
        assertEquals("https://play.google.com/store/apps/details?id=com.fenmelio.pasarmetro", web.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTheOfflinePageAndOffersARefresh() throws Exception {
        loadFails();
        assertEquals(OFFLINE, web.getLastLoadedUrl());
        // Opening the asset throws IOException if page_404.html is missing from the assets, so
        // this line checks that the offline page ships with the app.
        activity.getAssets().open("page_404.html").close();
        visited(HOME, OFFLINE);

        snackbar("Tidak Ada Koneksi Internet").performClick();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        // A minimal FileChooserParams; the activity is expected to launch whatever createIntent
        // returns.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // A one-element array lets the lambda store its result while still capturing an
        // effectively final variable.
        Uri[][] picked = new Uri[1][];
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.webView, files -> picked[0] = files, params));
        Intent chooser = started();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // The result reaches the activity's onActivityResult, and ShadowFileChooserParams turns
        // the returned data Uri into a one-element array for the callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked[0]);

        // With unresolvable intents throwing, the chooser cannot start: the callback returns false
        // and a toast explains why.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(web.getWebChromeClient().onShowFileChooser(activity.webView, files -> picked[0] = files, params));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageThenAsksBeforeLeaving() {
        visited(HOME, HOME + "produk/42");
        // The first press uses the one step of history; the next press finds no page to go back to
        // and asks before leaving.
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Apakah anda yakin keluar dari aplikasi ini?", shadowOf(question).getMessage().toString());
        // The negative answer keeps the activity open; only the positive answer finishes it.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        pressBack();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
