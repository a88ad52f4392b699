/*
 * Hosts the app's web content in a WebView with a toolbar, progress bar, error panel and an
 * optional bottom navigation bar. onCreate reads config, decides on auto-login and whether the
 * bottom menu shows, then loads the start URL in the app only when its host is the home domain or
 * a trusted host; any other URL goes to another app. PageClient sends each navigation through
 * handleUrlNavigation, which syncs the bottom menu, sends foreign hosts out and may swap to a
 * native screen. A JavaScript bridge named "w38s" lets the page ask for a barcode scan, a contact
 * or a date, and the result is written into the element whose id was stored in targetFieldId. The
 * settings and file-chooser round trips share one launcher and are told apart by pendingRequest.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.joytronik.com.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.Result;

import config.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.PrivacyPolicyDialog;
import dialog.TermsDialog;
import dialog.ToastHelper;

import model.PermissionConfig;

import scanner.ScannerView;

import util.JavascriptBridge;
import util.MenuMatcher;
import util.Navigator;
import util.SnackbarHelper;

public class WebViewActivity extends BaseActivity implements ScannerView.ResultHandler {

    /**
     * Launcher for several runtime permissions at once; its result map goes to
     * handlePermissionResults.
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Shared StartActivityForResult launcher for both the location settings screen and the file
     * chooser. handleActivityResult tells them apart only by pendingRequest, so pendingRequest
     * must be set before each launch.
     */
    ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Camera rationale and denied texts, read from the permission config in onCreate before any
     * dialog can use them.
     */
    PermissionConfig.Camera permissionMessages;
    /**
     * Replaced in onCreate by the "autologin" intent extra, then forced to false when there is no
     * account id or auth token.
     */
    boolean autoLogin = false;
    final int locationRequestCode = 1;
    PermissionConfig.Location locationMessages;
    /**
     * Starts at 0 and is set just before a launch; it is not reset after the result arrives.
     */
    int pendingRequest = 0;

    /**
     * The bottom bar's original text and icon colors, captured in onCreate before any override.
     * They are put back when a page matches a menu item, so the checked item is highlighted again.
     */
    android.content.res.ColorStateList itemTextColors;
    android.content.res.ColorStateList itemIconTints;
    BottomNavigationView bottomNav;

    WebView webView;
    ProgressBar progressBar;
    Toolbar toolbar;
    /**
     * When null, handleUrlNavigation skips bottom-menu syncing entirely.
     */
    JSONObject menuConfig;
    String homeHost;
    LinearLayout errorLayout;
    /**
     * Passed to requestPermissions for CAMERA and matched in onRequestPermissionsResult.
     */
    final int cameraRequestCode = 3;
    /**
     * Stored in pendingRequest before the file chooser launch, so handleActivityResult routes the
     * result to filePathCallback.
     */
    final int fileRequestCode = 3;
    /**
     * Request code for READ_CONTACTS; a grant under this code resumes pickFavoriteValue with
     * favoriteListener.
     */
    final int contactsRequestCode = 4;
    /**
     * Kept so the favorite-contact pick can restart after the READ_CONTACTS prompt returns.
     */
    ValueListener favoriteListener;
    /**
     * Pending WebView file-chooser callback. It is answered at most once and then cleared, either
     * in handleActivityResult or before a newer chooser replaces it.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Cleared in onPageStarted and set in onReceivedError. onPageFinished reads it to show either
     * the page or the error panel.
     */
    boolean hasError;
    /**
     * DOM element id stored by every bridge entry point before its picker opens; the scan, contact
     * and calendar results read it later. A second request before the first finishes overwrites
     * it, so the last caller wins.
     */
    String targetFieldId;

    /**
     * Non-null only while a scanner sheet exists; onPause and onResume stop and restart the camera
     * based on that.
     */
    ScannerView scannerView;

    /**
     * Dismissed when a scan result arrives and on each in-WebView navigation; dismissing it runs
     * releaseScanner.
     */
    BottomSheetDialog bottomSheet;

    /**
     * Routes page navigation and drives the progress bar, toolbar title and error panel from page
     * lifecycle events.
     */
    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The indeterminate flag doubles as a "loading" marker: refreshPage refuses to reload
            // while it is set, and hideProgressBar clears it.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            if (bottomSheet != null) {
                bottomSheet.dismiss();
            }
            // Returning true stops the WebView from loading the URL because it was handled
            // elsewhere; false lets it load normally.
            return handleUrlNavigation(request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older-API overload; it applies the same routing but does not show the progress bar
            // or close the sheet.
            return handleUrlNavigation(Uri.parse(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // matches() compares the whole description against this pattern, so a failure
            // described exactly as "net::ERR_FAILED" is ignored and leaves the page visible. Any
            // other description switches on the error panel.
            String rErr = "net::ERR_FAILED";
            if (!description.matches(rErr)) {
                hasError = true;

                // The error panel shows the raw error description from WebView.
                TextView messageView = findViewById(R.id.message);
                messageView.setText(description);

                hideProgressBar();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Decided once per load: a failed load swaps the WebView for the error panel and
            // resets the title to the app name.
            if (hasError) {
                toolbar.setTitle(getString(R.string.app_name));
                webView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                toolbar.setTitle(view.getTitle());
            }
            hideProgressBar();

            // Restores the WebView after a failed load is followed by a good one. For example,
            // after an error panel the refresh reload clears hasError in onPageStarted, and this
            // branch hides the panel again.
            if (!hasError && (errorLayout.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE)) {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared at the start of each load so an earlier failure can't hide a later good
            // page; an error during this load sets it again before onPageFinished.
            hasError = false;
        }

    }

    /**
     * Shows a blocking dialog only when the GPS provider is off; returns without showing anything
     * when it is on or when no LocationManager is available.
     */
    private void showLocationServiceDialog() {
        LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gpsEnabled) {
                return;
            }
            String msg = locationMessages.getServiceDisabledMessage();
            // The configured message is HTML; FROM_HTML_MODE_LEGACY is used on N and newer, and
            // the one-argument overload before that.
            View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView textView = view.findViewById(R.id.message);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(msg));
            }
            // Taps on links in the message go through createLinkTouchListener, which handles the
            // terms and privacy links in the app.
            textView.setOnTouchListener(createLinkTouchListener(textView));

            // Not cancelable, so the user must choose cancel or the settings button.
            new MaterialAlertDialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.location_service)
                    .setView(view)
                    .setNegativeButton(R.string.cancel, this::onLocationCancel)
                    .setPositiveButton(R.string.open_settings, this::openLocationSettings)
                    .show();
        }
    }

    /**
     * Exits the app only when the configured cancel behavior says so; otherwise the dialog just
     * closes.
     */
    private void onLocationCancel(DialogInterface dialog, int id) {
        if (this.locationMessages.getCancelBehavior().exitsApp()) {
            ExitActivity.exitApp(context);
        }
    }

    private void openLocationSettings(DialogInterface dialog, int id) {
        // Marks the settings round-trip so handleActivityResult knows the result comes from
        // location settings.
        this.pendingRequest = this.locationRequestCode;
        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The result comes back through settingsLauncher into handleActivityResult.
        settingsLauncher.launch(i);
    }


    /**
     * Runs when the scanner sheet is shown. It sets the peek height to the full display height so
     * the sheet opens fully, then starts the camera. If the sheet's frame isn't found, the camera
     * is not started.
     */
    private void configureBottomSheet(DialogInterface dialog) {
        FrameLayout bottomSheetDialog = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheetDialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            BottomSheetBehavior.from(bottomSheetDialog).setPeekHeight(metrics.heightPixels);
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    /**
     * Runs when the sheet is dismissed; clearing scannerView keeps onResume from restarting the
     * camera afterwards.
     */
    private void releaseScanner(DialogInterface dialog) {
        if (scannerView != null) {
            scannerView.stopCamera();
            scannerView = null;
        }
    }

    /**
     * Single handler for settingsLauncher results, branching on which flow set pendingRequest.
     */
    private void handleActivityResult(ActivityResult result) {
        if (this.pendingRequest == this.locationRequestCode) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // On RESULT_OK the activity relaunches itself with the same intent and finishes
                // this instance, so the page loads from scratch.
                startActivity(getIntent());
                finish();
                return;
            }
            // Otherwise the GPS check runs again: the dialog reappears if GPS is still off, and
            // nothing happens if it is now on.
            showLocationServiceDialog();
            return;
        }
        if (this.pendingRequest == this.fileRequestCode) {
            // No pending chooser callback means nothing is waiting for a file.
            if (filePathCallback == null) {
                return;
            }
            Uri pickedUri = null;
            if (result.getData() != null && result.getResultCode() == Activity.RESULT_OK) {
                pickedUri = result.getData().getData();
            }
            // A one-element array holds the picked file; null tells WebView the choice was
            // cancelled. The callback is then cleared so it is not answered twice.
            filePathCallback.onReceiveValue(pickedUri != null ? new Uri[]{pickedUri} : null);
            filePathCallback = null;
        }
    }

    /**
     * Downloads are not saved here. The progress bar is hidden, back navigation leaves the page
     * that started the download, and the URL is handed to whatever app handles ACTION_VIEW.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        hideProgressBar();
        onBackPressed();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * While a navigation is in progress (indeterminate bar), a reload is refused with a warning
     * snackbar instead.
     */
    private void refreshPage(View view) {
        if (progressBar.isIndeterminate()) {
            SnackbarHelper.make(context, getResources().getString(R.string.please_wait_), 0, SnackbarHelper.WARNING).show();
        } else {
            webView.reload();
        }
    }

    /**
     * Delegates a bottom-menu selection to Navigator with this activity as the context.
     */
    public void menuClickListener(MenuItem item) {
        Navigator.openBottomMenuItem(this, item);
    }

    private void hideProgressBar() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Completion callback for removeAllCookies; the success flag is ignored.
     */
    private static void onCookiesRemoved(Boolean success) {
    }

    /**
     * Steps back through the WebView history first and leaves the activity only when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancel button of the location-denied dialog; it exits only when the location config's cancel
     * behavior asks for it.
     */
    private void onPermissionCancel(DialogInterface dialog, int id) {
        if (this.locationMessages.getCancelBehavior().exitsApp()) {
            ExitActivity.exitApp(context);
        }
    }

    /**
     * Opens this package's app-details screen so the user can grant permissions by hand. The flags
     * keep that screen out of the back stack and recents, and no result is awaited.
     */
    private void openPermissionSettings(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Only the ACCESS_FINE_LOCATION entry is acted on; other entries in the map are ignored. A
     * grant moves on to the GPS check. A denial shows the configured message, or, when it is
     * empty, may exit the app.
     */
    private void handlePermissionResults(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (entry.getValue()) {
                    showLocationServiceDialog();
                } else {
                    String msg = this.locationMessages.getDeniedMessage();
                    if (!msg.isEmpty()) {
                        View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView textView = view.findViewById(R.id.message);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            textView.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            textView.setText(Html.fromHtml(msg));
                        }
                        textView.setOnTouchListener(createLinkTouchListener(textView));

                        new MaterialAlertDialogBuilder(context)
                                .setCancelable(false)
                                .setTitle(R.string.permission_request)
                                .setView(view)
                                .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                                .setPositiveButton(R.string.open_permissions, this::openPermissionSettings)
                                .show();
                    } else if (this.locationMessages.getCancelBehavior().exitsApp()) {
                        ExitActivity.exitApp(context);
                    }
                }
            }
        }
    }

    /**
     * Toolbar up-arrow handler; it behaves like the back button, including WebView history.
     */
    private void onNavigationBack(View v) {
        onBackPressed();
    }

    /**
     * Cancelling the camera-denied dialog just closes it.
     */
    private static void onCameraPermissionCancel(DialogInterface dialog, int which) {
    }

    /**
     * Same app-details intent as openPermissionSettings, used from the camera-denied dialog.
     */
    private void openCameraSettings(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Hands the URI to another app and then steps back here, so the page that held the link is
     * left. If no app can handle it, a toast is shown and the WebView stays where it was.
     */
    private void openExternally(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
            onBackPressed();
        } catch (android.content.ActivityNotFoundException e) {
            ToastHelper.show(context, "No Activity found to handle Intent " + uri, false);
        }
    }

    /**
     * Decides where a URL goes. It syncs the bottom menu first, then sends hostless or foreign
     * URLs out, a pathless URL home, and a URL mapped to a native screen to that screen. It
     * returns false only when the WebView should load the URL itself.
     */
    private boolean handleUrlNavigation(Uri url) {
        MenuItem checkedItem;
        if (menuConfig != null) {
            try {
                // Index of the bottom-menu item matching this URL, or -1 when none matches.
                int groupIdx = MenuMatcher.findIndex(context, WebViewActivity.class.getName(), url.toString(), this.menuConfig.getJSONArray("menu"));
                if (groupIdx > -1) {
                    // A match gets the original color lists back, so its checked state is visibly
                    // highlighted.
                    bottomNav.setItemIconTintList(itemIconTints);
                    bottomNav.setItemTextColor(itemTextColors);
                    checkedItem = bottomNav.getMenu().getItem(groupIdx);
                } else {
                    if (itemIconTints != null) {
                        // Without a match, the home item is checked, but the colors are flattened
                        // to each list's default color so no item looks selected.
                        bottomNav.setItemIconTintList(ColorStateList.valueOf(itemIconTints.getDefaultColor()));
                    }
                    if (itemTextColors != null) {
                        bottomNav.setItemTextColor(ColorStateList.valueOf(itemTextColors.getDefaultColor()));
                    }
                    checkedItem = bottomNav.getMenu().findItem(R.id.navb_home);
                }
                checkedItem.setChecked(true);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        // URIs without a host, such as tel: or mailto:, can't be shown here and go to another app.
        String host = url.getHost();
        if (host == null) {
            openExternally(url);
            return true;
        }
        String domain = host.toLowerCase().replaceFirst("^www\\.", "");
        if ((!domain.equals(this.homeHost)) && (!Arrays.asList(Constants.TRUSTED_HOSTS).contains(domain))) {
            openExternally(url);
            return true;
        }

        // A URL with a host but no path goes back and opens the native home screen instead.
        if (url.getPath() == null) {
            onBackPressed();
            startActivity(new Intent(context, HomeActivity.class));
            return true;
        }
        // appConfig may map this URL and its lower-cased path to a native screen. In that case the
        // screen starts and this activity finishes.
        Intent nativeIntent = appConfig.resolveIntent(url.toString(), url.getPath().toLowerCase());
        if (nativeIntent != null) {
            context.startActivity(nativeIntent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Maps a touch to the character under it and looks for a link span at that offset. "tos" and
     * "privacy-policy" open in-app dialogs, and any other link goes to appConfig.openUrl. A hit
     * returns false; a touch off any link returns true, so that touch is consumed.
     */
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                CharSequence text = textView.getText();
                int offset = appConfig.getOffsetForPosition(textView, event.getX(), event.getY());
                // The cast assumes the text came from Html.fromHtml, which every caller here uses
                // before attaching this listener.
                URLSpan[] urlSpans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (urlSpans.length > 0) {
                    if (urlSpans[0].getURL().equals("tos")) {
                        Dialog dialog = new TermsDialog(WebViewActivity.this, true).setListener(new TermsDialog.Listener() {

                            @Override
                            public void onAccept() {
                                // nothing
                            }

                            @Override
                            public void onDecline() {
                                // Declining exits only inside the location flow and only when its
                                // cancel behavior says so.
                                if (pendingRequest == locationRequestCode && locationMessages.getCancelBehavior().exitsApp()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        });
                        dialog.show();
                    } else if (urlSpans[0].getURL().equals("privacy-policy")) {
                        Dialog dialog = new PrivacyPolicyDialog(WebViewActivity.this, true).setListener(new PrivacyPolicyDialog.Listener() {

                            @Override
                            public void onAccept() {
                                // nothing to do
                            }

                            @Override
                            public void onDecline() {
                                if (pendingRequest == locationRequestCode && locationMessages.getCancelBehavior().exitsApp()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        appConfig.openUrl(urlSpans[0].getURL());
                    }

                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Sets up config, toolbar, result launchers, progress tint, cookies and the bottom bar, then
     * validates the "url" extra before loading it.
     */
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        permissionMessages = appConfig.getPermissionConfig().getCamera();
        locationMessages = appConfig.getPermissionConfig().getLocation();
        setContentView(R.layout.web_view_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Both launchers are registered here because the Activity Result API requires registration
        // before the activity is started.
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleActivityResult(result)
        );

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> handlePermissionResults(result)
        );
        progressBar = findViewById(R.id.progressBar);
        // An empty string keeps the theme's tint; any other value must be a color Color.parseColor
        // accepts, such as "#RRGGBB".
        String tintColor = (String) appConfig.getConfig("webview_progress_bar_color", "");
        if (!tintColor.isEmpty()) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(tintColor)));
        }
        homeHost = appConfig.getDomain();
        // Every creation wipes stored cookies before the first load and then re-enables accepting
        // new ones.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(success -> onCookiesRemoved(success));
        cookieManager.setAcceptCookie(true);

        this.bottomNav = this.findViewById(R.id.navigation_bottom);
        // Captured before any override below, so handleUrlNavigation can restore the original
        // selected/unselected colors.
        itemTextColors = bottomNav.getItemTextColor();
        itemIconTints = bottomNav.getItemIconTintList();
        // Defaults to true when the extra is absent, but is forced off unless both an account id
        // and an auth token exist.
        autoLogin = getIntent().getBooleanExtra("autologin", true);
        if (appConfig.getAccountId().isEmpty() || appConfig.getAuthToken().isEmpty()) {
            autoLogin = false;
        }
        // The bottom menu hides when config asks for it or without auto-login; the toolbar arrow
        // then acts as back.
        if ((Boolean) appConfig.getConfig("hide_bottom_menu", false) || !autoLogin) {
            toolbar.setNavigationOnClickListener(this::onNavigationBack);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            this.bottomNav.setVisibility(View.GONE);
        } else {
            Menu menuNav = this.bottomNav.getMenu();
            // The home item starts checked with flattened colors, matching how handleUrlNavigation
            // marks URLs that belong to no menu item.
            menuNav.findItem(R.id.navb_home).setChecked(true);
            if (itemIconTints != null) {
                this.bottomNav.setItemIconTintList(ColorStateList.valueOf(itemIconTints.getDefaultColor()));
            }
            if (itemTextColors != null) {
                this.bottomNav.setItemTextColor(ColorStateList.valueOf(itemTextColors.getDefaultColor()));
            }
            for (int i = 0; i < menuNav.size(); i++) {
                MenuItem miNav = menuNav.getItem(i);
                styleMenuItem(miNav);
            }
        }

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);
        Uri url;
        // Without a "url" extra there is nothing to show, so the activity backs out before the
        // WebView is set up.
        String initialHref = getIntent().getStringExtra("url");
        if (initialHref == null) {
            onBackPressed();
            return;
        }

        // A "hide_bottom_menu=1" anywhere in the raw URL string also hides the bar, even when
        // config doesn't.
        if (initialHref.contains("hide_bottom_menu=1")) {
            this.bottomNav.setVisibility(View.GONE);
            toolbar.setNavigationOnClickListener(this::onNavigationBack);
        }

        url = Uri.parse(initialHref);
        String host = url.getHost();
        if (host != null) {

            String domain = host.toLowerCase().replaceFirst("^www\\.", "");

            // Same host rule as handleUrlNavigation and isAppHost: the home domain or a trusted
            // host, compared after www-stripping.
            if ((domain.equals(this.homeHost)) || (Arrays.asList(Constants.TRUSTED_HOSTS).contains(domain))) {

                // The URL is wrapped for auto-login unless its path already contains
                // "/api/v2/autologin", which keeps an auto-login URL from being wrapped twice.
                if (autoLogin && (url.getPath() == null || !url.getPath().toLowerCase().contains("/api/v2/autologin"))) {
                    initialHref = appConfig.buildAutoLoginUrl(initialHref);
                }
                setupWebView(initialHref);
            } else {
                openExternally(url);
            }
        } else {
            openExternally(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the activity is in the background and the sheet object is
        // kept.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera restarts only if the scanner sheet was still open when the activity paused.
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @SuppressLint("SetJavaScriptEnabled,JavascriptInterface")
    private void setupWebView(String url) {
        WebViewClient pageClient = new WebViewActivity.PageClient();
        webView.setWebViewClient(pageClient);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        // The user agent is replaced entirely by the literal "WebView" rather than extended.
        webSetting.setUserAgentString("WebView");
        webSetting.setGeolocationEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);

        // Bind JavaScript with Native
        webView.addJavascriptInterface(new JsInterface(this), "w38s");
        webView.setDownloadListener(this::handleDownload);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Forced dark follows the system night mode; any other mode value leaves the setting
            // unchanged.
            switch (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) {
                case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                case android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED:
                    WebSettingsCompat.setForceDark(webSetting, WebSettingsCompat.FORCE_DARK_OFF);
                    break;
                case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(webSetting, WebSettingsCompat.FORCE_DARK_ON);
                    break;
            }
        }
        webView.setWebChromeClient(new WebViewActivity.ChromeClient());
        webView.loadUrl(url);
        findViewById(R.id.buttonRefresh)
                .setOnClickListener(v -> refreshPage(v));
    }

    /**
     * Null URIs and URIs without a host count as foreign.
     */
    private boolean isAppHost(Uri uri) {
        String host = uri != null ? uri.getHost() : null;
        if (host == null) {
            return false;
        }
        String domain = host.toLowerCase().replaceFirst("^www\\.", "");
        return domain.equals(this.homeHost) || Arrays.asList(Constants.TRUSTED_HOSTS).contains(domain);
    }

    @Override
    public void handleResult(Result result) {
        final String fieldValue = result.getText();
        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = " + JSONObject.quote(fieldValue) + ";e.dispatchEvent(new Event('change'));})()", null);
        if (bottomSheet != null) {
            // Dismissing the sheet triggers releaseScanner, which stops the camera.
            bottomSheet.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A camera grant opens the scanner. A denial shows the configured message with a link to
        // app settings, and shows nothing when that message is empty.
        if (requestCode == this.cameraRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> openBarcodeScanner());
            } else {
                String msg = permissionMessages.getDeniedMessage();
                if (!msg.isEmpty()) {
                    View view = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                    TextView textView = view.findViewById(R.id.message);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textView.setText(Html.fromHtml(msg));
                    }
                    textView.setOnTouchListener(createLinkTouchListener(textView));

                    new MaterialAlertDialogBuilder(context)
                            .setCancelable(false)
                            .setTitle(R.string.permission_request)
                            .setView(view)
                            .setNegativeButton(R.string.cancel, WebViewActivity::onCameraPermissionCancel)
                            .setPositiveButton(R.string.open_permissions, this::openCameraSettings)
                            .show();
                }
            }
        }
        // A contacts grant resumes the favorite picker with the listener saved before the prompt.
        if (requestCode == contactsRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && favoriteListener != null) {
            pickFavoriteValue(favoriteListener);
        }
    }

    /**
     * Lists the phone's starred contacts; the picked one goes to the listener as pickValue's
     * does. Reading them needs READ_CONTACTS, which is asked for first when missing.
     */
    private void pickFavoriteValue(ValueListener listener) {
        // Saved before the permission check so onRequestPermissionsResult can re-enter with the
        // same listener.
        favoriteListener = listener;
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, contactsRequestCode);
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        String[] projection = {Phone.DISPLAY_NAME, Phone.NUMBER};
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, projection,
                Phone.STARRED + "=1", null, Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
                numbers.add(cursor.getString(1));
            }
        }
        // An empty result shows a toast, and no dialog opens.
        if (numbers.isEmpty()) {
            ToastHelper.show(context, getString(R.string.favorite_contacts_empty), false);
            return;
        }
        String[] items = new String[numbers.size()];
        for (int i = 0; i < items.length; i++) {
            // Each list item shows the name above the number; names and numbers stay aligned by
            // index.
            items[i] = names.get(i) + "\n" + numbers.get(i);
        }
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.favorite_contacts)
                .setItems(items, (dialog, which) -> listener.onValue(
                        normalizePhoneNumber(numbers.get(which)), names.get(which), numbers.get(which)))
                .show();
    }

    /**
     * Builds a fresh scanner inside a bottom sheet. The camera starts in the show listener and
     * stops in the dismiss listener.
     */
    public void openBarcodeScanner() {
        View view = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = view.findViewById(R.id.content_frame);
        scannerView = new ScannerView(context);
        contentFrame.addView(scannerView);

        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(view);
        bottomSheet.setOnShowListener(this::configureBottomSheet);
        bottomSheet.setOnDismissListener(this::releaseScanner);
        bottomSheet.show();
    }


    private class JsInterface extends JavascriptBridge {

        /**
         * The contact name and raw number are ignored; only the value is written, and only when a
         * target id is set.
         */
        private void setFieldValue(String fieldValue, String contactName, String originalPhone) {
            if (targetFieldId != null) {
                webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = " + JSONObject.quote(fieldValue) + ";e.dispatchEvent(new Event('change'));})()", null);
            }
        }

        private void launchContactPicker() {
            WebViewActivity.this.pickValue(this::setFieldValue);
        }

        private void launchFavoriteContactPicker() {
            WebViewActivity.this.pickFavoriteValue(this::setFieldValue);
        }

        private static void onCameraRationaleCancel(DialogInterface dialog, int id) {
        }

        private void requestCameraPermission(DialogInterface dialog, int id) {
            WebViewActivity.this.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, cameraRequestCode);
        }

        /**
         * CalendarView months are zero-based, so one is added and day and month are zero-padded.
         * Day 5 of month index 0 gives "05-01-" followed by the year.
         */
        private void onCalendarDateChanged(DialogInterface dialog, CalendarView view, int year, int month, int dayOfMonth) {
            String day = String.valueOf(dayOfMonth);
            String monthText = String.valueOf(month + 1);
            String yearText = String.valueOf(year);
            if (day.length() == 1) day = "0" + day;
            if (monthText.length() == 1) monthText = "0" + monthText;
            String date = day + "-" + monthText + "-" + yearText;

            // The date is all digits and dashes, so it is inserted as a quoted literal without
            // escaping.
            webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = '" + date + "';e.dispatchEvent(new Event('change'));})()", null);
            // The calendar closes after the first date change.
            dialog.dismiss();
        }

        private void startScanner() {
            // The runtime check applies only on M and newer. Without the grant, a rationale dialog
            // comes first, and its "next" button triggers the system request.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && WebViewActivity.this.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                String msg = permissionMessages.getRationaleMessage();
                View view = View.inflate(WebViewActivity.this.context, R.layout.custom_alert_dialog_message, null);
                TextView textView = view.findViewById(R.id.message);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    textView.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textView.setText(Html.fromHtml(msg));
                }
                textView.setOnTouchListener(createLinkTouchListener(textView));

                new MaterialAlertDialogBuilder(WebViewActivity.this.context)
                        .setCancelable(false)
                        .setTitle(R.string.permission_request)
                        .setView(view)
                        .setNegativeButton(R.string.cancel, JsInterface::onCameraRationaleCancel)
                        .setPositiveButton(R.string.next, this::requestCameraPermission)
                        .show();
            } else {
                openBarcodeScanner();
            }
        }

        /**
         * The date listener is attached on show, so it receives the shown dialog and can dismiss
         * it after a pick.
         */
        private void showCalendarDialog() {
            CalendarView calendar = new CalendarView(WebViewActivity.this.context);

            Dialog dialog = new MaterialAlertDialogBuilder(WebViewActivity.this.context)
                    .setView(calendar)
                    .create();

            dialog.setOnShowListener((d) -> calendar.setOnDateChangeListener((view, year, month, dayOfMonth) -> onCalendarDateChanged(d, view, year, month, dayOfMonth)));
            dialog.show();

        }

        JsInterface(Activity context) {
            super(context);
        }

        @JavascriptInterface
        @SuppressLint("ClickableViewAccessibility")
        public void scanBarcode(String fieldId) {
            // The target id is stored before switching threads, so the scan result knows which
            // element to fill.
            targetFieldId = fieldId;
            WebViewActivity.this.runOnUiThread(() -> startScanner());
        }

        @JavascriptInterface
        public void pickContact(String fieldId) {
            targetFieldId = fieldId;
            WebViewActivity.this.runOnUiThread(() -> launchContactPicker());
        }

        @JavascriptInterface
        public void pickFavoriteContact(String fieldId) {
            targetFieldId = fieldId;
            WebViewActivity.this.runOnUiThread(() -> launchFavoriteContactPicker());
        }

        @JavascriptInterface
        public void getContact(String fieldId) {
            // Alias kept so pages calling getContact get the same behavior as pickContact.
            this.pickContact(fieldId);
        }

        @JavascriptInterface
        public void getFavoriteContact(String fieldId) {
            // Alias for pickFavoriteContact.
            this.pickFavoriteContact(fieldId);
        }

        @JavascriptInterface
        public void showCalendar(String fieldId) {
            // Stored first; onCalendarDateChanged writes the formatted date into this element.
            targetFieldId = fieldId;
            WebViewActivity.this.runOnUiThread(() -> showCalendarDialog());
        }
    }

    /**
     * Decides geolocation, file-chooser and web-permission requests from page content.
     */
    public class ChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is granted only to origins on the app's hosts, and the decision is not
            // retained for later requests.
            callback.invoke(origin, origin != null && isAppHost(Uri.parse(origin)), false);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallbackValue,
                FileChooserParams fileChooserParams) {
            // File choosing is handled only when the configured domain is one of two fixed values.
            // An older pending callback is first answered with null so it doesn't stay open.
            if (appConfig.getDomain().equals("brand-one.example") || appConfig.getDomain().equals("brand-two.example")) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }

                filePathCallback = filePathCallbackValue;

                Intent intent = fileChooserParams.createIntent();

                try {
                    // Set before launching so handleActivityResult sends the result to
                    // filePathCallback.
                    pendingRequest = fileRequestCode;
                    settingsLauncher.launch(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to pick files, the callback is dropped and false is returned, so
                    // WebView does not wait on it.
                    filePathCallback = null;
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Page requests for resources such as camera or microphone are granted in full for app
            // hosts and denied for any other origin.
            if (isAppHost(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    }
}
