/*
 * Runs the home screen. onCreate builds the drawer, bottom and top navigation from cached
 * preferences, sends one batched "get" request whose answer HomeDataCallback applies, and renders
 * the home sections once the main card has a measured width. Sections come from cached main pages,
 * or from loadHomePage when the cache is empty or unreadable. renderPageSections hands each page
 * entry to a builder for marquee, banner, category, webview or product views, and product sections
 * fetch their vouchers by id on their own. A separate chain runs from location permission to a GPS
 * check to a geolocation webview, sharing one permission launcher through pendingRequestCode. On
 * each resume, fetchConfig compares categorySectionShown and categoriesLoaded with the server's
 * xproducts flag and restarts the screen when they disagree.
 */
package com.w38s;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import util.Navigator;
import util.IconProvider;
import util.NetworkTask;
import util.SnackbarHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.joytronik.com.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.GridVoucherAdapter;
import adapter.HorizontalVoucherAdapter;
import adapter.ProductAdapter;
import adapter.TopMenuAdapter;

import carousel.CarouselOffset;
import carousel.IndicatorAnimation;

import dialog.FormDialogHelper;
import dialog.PrivacyPolicyDialog;
import dialog.ProductChoicesDialog;
import dialog.TermsDialog;
import dialog.ToastHelper;

import model.AppConfig;
import model.BannerItem;
import model.CategoryItem;
import model.PermissionConfig;
import model.Voucher;

import dialog.AppDialog;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Tag stored in pendingRequestCode before the notification permission request, so
     * handlePermissionResults can tell that result apart from a location one.
     */
    static int notificationRequestCode;
    /**
     * Caps how many voucher ids a product section requests and how many a grid shows before its
     * view-more button; for example, 14 ids send only the first 10.
     */
    final int pageSize = 10;
    /**
     * Tag put in pendingRequestCode just before the location settings screen opens;
     * onLocationSettingsResult acts only when it matches.
     */
    final int settingsRequestCode = 21;
    /**
     * Tag put in pendingRequestCode by setupDefaults before the location permission is requested.
     */
    final int locationRequestCode = 22;
    /**
     * True during the 2 second window after a first back press; a second press inside that window
     * exits the app.
     */
    boolean exitPending = false;
    /**
     * Records which request the two shared launchers are waiting on; -1 means none, and only then
     * does setupDefaults start the location permission request.
     */
    int pendingRequestCode = -1;
    /**
     * Opens the system location settings; its result goes to onLocationSettingsResult.
     */
    ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Single launcher shared by the notification and location permission requests;
     * pendingRequestCode tells handlePermissionResults which one answered.
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Texts and cancel behaviour from the permission config, used by the location dialogs and by
     * the policy dialogs opened from links inside them.
     */
    PermissionConfig.Location locationMessages;
    /**
     * Client for every request on this screen; fetchPrivacyPolicy replaces it with a new instance
     * before its own request.
     */
    NetworkTask apiClient;
    /**
     * Drawer header name, filled first from preferences and then by HomeDataCallback.
     */
    TextView headerName;
    /**
     * Drawer header second line, filled first from the cached email and then by HomeDataCallback.
     */
    TextView headerEmail;
    /**
     * Drawer menu; addNavigationItems appends server-supplied entries to it.
     */
    Menu navigationMenu;
    /**
     * Categories cached in the app config; addCategorySection copies them when a category section
     * has no contents of its own.
     */
    ArrayList<CategoryItem> categoryItems;
    /**
     * Set by addXProducts after the product directory sections are added, so a second category
     * entry does not add them again; fetchConfig compares it with xproducts.show.
     */
    boolean categoriesLoaded = false;
    // Set once a category section is rendered; until then the xproducts setting has shown nothing
    // that a restart would change.
    boolean categorySectionShown = false;
    /**
     * Top navigation menu, kept so onResume and HomeDataCallback can reach its hidden and balance
     * items.
     */
    Menu topNavMenu;
    /**
     * Display mode from config; only the value "grid" selects grid widths for horizontal product
     * sections, any other value uses list widths.
     */
    String viewMode;
    /**
     * When false, product sections hide their show/hide image button.
     */
    boolean showHideEnabled;
    /**
     * Image setting read at creation; the width listeners of horizontal sections check it, while
     * the toggles read and write the config value directly.
     */
    boolean showImages;
    /**
     * Width in pixels of the first horizontal section's shimmer placeholder, shared by all
     * horizontal sections; 0 until it has been measured.
     */
    int listWidth;
    /**
     * Width in pixels of the first horizontal section's frame, used as item width in grid mode
     * with images; 0 until it has been measured.
     */
    int gridWidth;
    /**
     * Measured width in pixels of the visible top card; createBannerView shrinks banners wider
     * than this.
     */
    long containerWidth;
    /**
     * Selects which card onCreate measures: 1 is set by showTopMenuV1, 2 selects the v2 card, and
     * anything else uses the default card.
     */
    int topMenuVersion = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*
        onCreate():
        1. Sets content view
        2. Gets alert texts and assigns to global variable
        3. Sets Settings Launcher
        4. Sets Permission Launcher
        5. Sets SwipeRefresh listener
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // Passing 0 for both animations opens this screen without a transition, including the
        // restarts started by refreshPage and fetchConfig.
        overridePendingTransition(0,0);
        // Loaded before the launchers are registered, because their result handlers and the
        // dialogs they open read these messages.
        locationMessages = appConfig.getPermissionConfig().getLocation();
        // AndroidX requires launchers to be registered before the activity reaches STARTED, so
        // both are registered here in onCreate.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onLocationSettingsResult(result));

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> handlePermissionResults(result));
        // POST_NOTIFICATIONS exists only from API 33. While this request is pending, setupDefaults
        // skips the location request, because both requests share permissionLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!appConfig.hasPermission("android.permission.POST_NOTIFICATIONS")) {
                pendingRequestCode = notificationRequestCode;
                permissionLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
            }
        }
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(() -> onRefresh(swipeRefresh));
        // With no configured colour the layout's own background stays; in dark theme the
        // configured colour is replaced by transparent.
        String bgAppColor = appConfig.getBackgroundColor();
        if (bgAppColor != null) {
            if (!appConfig.isDarkTheme()) {
                // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; any other string
                // throws IllegalArgumentException.
                swipeRefresh.setBackgroundColor(Color.parseColor(bgAppColor));
            } else {
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Config values are copied into fields once; later changes to the config do not reach this
        // instance until it is recreated.
        categoryItems = appConfig.getCategories();
        viewMode = appConfig.getViewMode();
        showImages = appConfig.isShowImages();
        showHideEnabled = appConfig.isImageToggleEnabled();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // getConfig returns an Object, so the cast expects the stored value to be a Boolean; the
        // default FALSE keeps the testimonial item visible when the key is absent.
        Boolean hideTestimonial = (Boolean) appConfig.getConfig("hide_testimonial", Boolean.FALSE);
        menu.findItem(R.id.navd_testimonial).setVisible(!hideTestimonial);

        navigationView.setNavigationItemSelectedListener(this);
        navigationMenu = navigationView.getMenu();
        // styleMenuItem is applied to every drawer item here, and addNavigationItems applies it
        // again to items added later.
        for (int i=0; i < navigationMenu.size();i++) {
            MenuItem item = navigationMenu.getItem(i);
            styleMenuItem(item);
        }

        // Only the toolbar's drawer icon is removed; the drawer itself stays in the layout.
        if ((Boolean) appConfig.getConfig("hide_sidebar_menu", Boolean.FALSE)) {
            toolbar.setNavigationIcon(null);
        }

        BottomNavigationView navigationBottom = findViewById(R.id.navigation_bottom);
        if (!((Boolean) appConfig.getConfig("hide_bottom_menu", Boolean.FALSE))) {
            Menu navigationBottomMenu = navigationBottom.getMenu();
            // Home is pre-checked because this screen is the home tab; menuClickListener ignores
            // taps on it.
            navigationBottomMenu.findItem(R.id.navb_home).setChecked(true);
            for (int i=0; i < navigationBottomMenu.size();i++) {
                MenuItem item = navigationBottomMenu.getItem(i);
                styleMenuItem(item);
            }
        } else {
            // With the bottom menu hidden, its items are neither checked nor styled.
            navigationBottom.setVisibility(View.GONE);
        }

        // Assign username and email from header menu
        View header = navigationView.getHeaderView(0);
        headerName = header.findViewById(R.id.navHeaderName);
        headerEmail = header.findViewById(R.id.navHeaderEmail);

        BottomNavigationView navigationTop = findViewById(R.id.navigation_top);
        // getIdentifier returns 0 when no drawable with this name is packaged; when one exists,
        // tinting is switched off so the custom top icons keep their own colours.
        int imgResId = getResources().getIdentifier("custom_top_menu_1", "drawable", getPackageName());
        if (imgResId != 0) {
            navigationTop.setItemIconTintList(null);
        }
        topNavMenu = navigationTop.getMenu();
        // Checking the hidden item leaves no visible top item selected; onResume does the same
        // after returning from another screen.
        MenuItem hiddenItem = topNavMenu.findItem(R.id.navt_hidden);
        hiddenItem.setChecked(true);
        // Values cached by the previous HomeDataCallback show at once, with the dot placeholder on
        // first launch, until the new response replaces them.
        topNavMenu.findItem(R.id.navt_saldo).setTitle(appConfig.getPreferences().getString("balance_str", getString(R.string.dot3)));
        headerName.setText(appConfig.getPreferences().getString("user_name", getString(R.string.dot3)));
        headerEmail.setText(appConfig.getPreferences().getString("user_email", getString(R.string.dot3)));
        Menu topMenu = navigationTop.getMenu();
        for (int i=0; i < topMenu.size();i++) {
            MenuItem item = topMenu.getItem(i);
            styleMenuItem(item);
        }
        // The top area starts in the default layout; a cached custom top menu switches it to v1,
        // and any missing or malformed key in that JSON falls back to the default layout.
        boolean hideTopMenu = false;
        showTopMenuV2();
        if (appConfig.getPreferences().getString("custom_top_menu", null) != null) {
            try {
                // applyTopMenu throws JSONException for any required key it can't find, and that
                // lands in the catch below.
                JSONObject results = new JSONObject(appConfig.getPreferences().getString("custom_top_menu", "{}"));
                applyTopMenu(results);
                showTopMenuV1();
            } catch (JSONException e) {
                hideTopMenu = true;
            }
        } else {
            hideTopMenu = true;
        }
        if (hideTopMenu) {
            showDefaultTopLayout();
        }

        // Runs after the notification request may have set pendingRequestCode, which decides
        // whether the location request starts now.
        setupDefaults();

        // One batched request; each requests[n] entry names a block that HomeDataCallback reads
        // from the single response.
        Map<String,String> requestParams = appConfig.defaultParams();
        apiClient = new NetworkTask(HomeActivity.this);
        requestParams.put("requests[0]", "account");
        requestParams.put("requests[1]", "navigation_menu");
        requestParams.put("requests[2]", "unread_notification_count");
        requestParams.put("requests[3]", "payments");
        requestParams.put("requests[4]", "popup");
        // privacy_policy is requested only until the user accepts the sheet, which stores false
        // under show_privacy_policy.
        if (appConfig.getPreferences().getBoolean("show_privacy_policy", true)) {
            requestParams.put("requests[5]", "privacy_policy");
        }
        requestParams.put("requests[8]", "top_menu");
        requestParams.put("requests[10]", "config");

        apiClient.send(appConfig.apiUrl("get"), requestParams, new HomeDataCallback(this, toolbar, navigationTop, navigationBottom));
        int drawableId = R.id.cardView;
        // topMenuVersion is 1 here only if showTopMenuV1 ran above, so the card measured is the
        // one currently visible; a hidden card would never report a width.
        switch (topMenuVersion) {
            case 2:
                drawableId = R.id.topMenuV2CardView;
                break;
            case 1:
                drawableId = R.id.topMenuCardView;
                break;
            default:
                drawableId = R.id.cardView;
                break;
        }

        MaterialCardView cardView = findViewById(drawableId);
        // Layout passes can report width 0 before the card is sized, so the listener waits for a
        // non-zero width and then removes itself, which renders the sections only once.
        cardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = cardView.getWidth();
                if (width == 0) {
                    return;
                }
                cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                containerWidth = cardView.getWidth();
                try {
                    // Cached main pages render at once; an empty array or unreadable JSON triggers
                    // loadHomePage, which fetches and caches them.
                    String pages = appConfig.getMainPages();
                    LinearLayout pagesLayout = findViewById(R.id.pages);
                    JSONArray mainPages = new JSONArray(pages);
                    if (mainPages.length() == 0) {
                        loadHomePage();
                    } else {
                        // If a section throws JSONException partway, the catch below calls
                        // loadHomePage, which clears the layout and renders the fetched pages.
                        renderPageSections(pagesLayout, mainPages);
                    }
                } catch (JSONException e) {
                    loadHomePage();
                }
            }
        });
        // Requests a layout pass so the listener above gets called.
        cardView.requestLayout();
        // Only one of these launch extras is handled per creation. Each is removed after use so
        // restarts, which reuse getIntent(), don't repeat it.
        if (getIntent().hasExtra("webview")) {
            appConfig.openUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            String url = getIntent().getStringExtra("popup_webview");
            showPopupWebView(url);
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                String popup = getIntent().getStringExtra("popup");
                if (popup != null) {
                    // A popup extra that isn't valid JSON is dropped without a message.
                    this.showPopup(new JSONObject(popup));
                }
            } catch (JSONException e) {
            }
            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            sendIntent.setType("text/plain");
            String chooserTitle = null;
            if (getIntent().hasExtra("share_title")) {
                chooserTitle = getIntent().getStringExtra("share_title");
            }
            // With no share_title extra the title is null and the system chooser uses its default
            // title.
            Intent shareIntent = Intent.createChooser(sendIntent, chooserTitle);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) {
                getIntent().removeExtra("share_title");
            }
            startActivity(shareIntent);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        /*
        onNavigationItemSelected(): navigation menu

        Input parameter:
        - menu item

        Return:
        - boolean: always true
         */
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (id== R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_privacy) {
            // Privacy is fetched from the server and not opened as an activity; see
            // fetchPrivacyPolicy.
            fetchPrivacyPolicy();
        } else if (id == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_notification) {
            intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        }
        // The drawer closes for every selection, including ids that match no branch above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    public void menuClickListener (MenuItem item) {
        /*
        menuClickListener(): For bottom menu click listener
         */
        if (item.getItemId() == R.id.navb_home) {
            return;
        }
        // Every other bottom item is routed through Navigator.
        Navigator.openBottomMenuItem(this, item);
    }
    @Override
    public void onBackPressed () {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first; exiting needs the drawer closed and two
        // presses.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(HomeActivity.this, getString(R.string.click2exit), 2000).show();
            // Clears exitPending after 2000 ms, so presses further apart than that only show the
            // toast again.
            new Handler().postDelayed(() -> resetBackPressed(), 2000);
            return;
        }
        // Second press inside the window leaves through ExitActivity and does not just finish this
        // screen.
        ExitActivity.exitApp(context);
    }
    @Override
    public void onResume () {
        super.onResume();
        // Returning from another screen can leave a visible top item checked, so the hidden item
        // is selected again.
        MenuItem hiddenItem = topNavMenu.findItem(R.id.navt_hidden);
        hiddenItem.setChecked(true);
        // Runs on every resume, including the first one right after onCreate, and may restart this
        // screen; see fetchConfig.
        fetchConfig();
    }
    private void resetBackPressed () {
        exitPending = false;
    }
    /**
     * The default card and layout show only while the v2 layout is gone; the v1 layout and card
     * are always hidden here.
     */
    private void showDefaultTopLayout () {
        if (findViewById(R.id.topMenuV2Layout).getVisibility() == View.GONE) {
            findViewById(R.id.cardView).setVisibility(VISIBLE);
            findViewById(R.id.topLayout).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.cardView).setVisibility(GONE);
            findViewById(R.id.topLayout).setVisibility(GONE);
        }
        findViewById(R.id.topMenuV1Layout).setVisibility(GONE);
        findViewById(R.id.topMenuCardView).setVisibility(GONE);

    }
    /**
     * Hides the v2 layout and menu and shows the toolbar; the default card is shown unless the v1
     * layout is already visible, in which case it is hidden.
     */
    private void showTopMenuV2() {
        if (findViewById(R.id.topMenuV1Layout).getVisibility() == View.GONE) {
            findViewById(R.id.cardView).setVisibility(VISIBLE);
            findViewById(R.id.topLayout).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.cardView).setVisibility(GONE);
            findViewById(R.id.topLayout).setVisibility(GONE);
        }
        findViewById(R.id.toolbar).setVisibility(VISIBLE);
        findViewById(R.id.topMenuV2Layout).setVisibility(View.GONE);
        findViewById(R.id.topMenuV2).setVisibility(View.GONE);
    }
    /**
     * Has an effect only while the v2 layout is gone. It then sets topMenuVersion to 1 and swaps
     * the default card for the v1 layout and card.
     */
    final void showTopMenuV1 () {
        if (findViewById(R.id.topMenuV2Layout).getVisibility() == View.GONE) {
            topMenuVersion = 1;
            findViewById(R.id.cardView).setVisibility(GONE);
            findViewById(R.id.toolbar).setVisibility(VISIBLE);
            findViewById(R.id.topLayout).setVisibility(GONE);
            findViewById(R.id.topMenuV1Layout).setVisibility(VISIBLE);
            findViewById(R.id.topMenuCardView).setVisibility(VISIBLE);
            findViewById(R.id.topMenuV2Layout).setVisibility(View.GONE);
            findViewById(R.id.topMenuV2).setVisibility(View.GONE);
        }
    }
    /**
     * Shows a page in an alert dialog holding a WebView; the close button only dismisses, as
     * AlertDialog buttons dismiss by default.
     */
    private void showPopupWebView (String url) {
        final WebView webView = new WebView(context);
        appConfig.setupWebView(this, webView);
        // Links stay inside the popup
        webView.setWebViewClient(new WebViewClient());
        // pageUrl builds the address that is loaded, the same way createWebView does.
        webView.loadUrl(appConfig.pageUrl(url));
        new MaterialAlertDialogBuilder(context)
                .setView(webView)
                .setPositiveButton(R.string.close, HomeActivity::noOp)
                .show();
    }

    private void setupDefaults() {
        /*
        setupDefaults(): starts the location chain; with the permission granted the location
        service is checked, else it is requested unless another request is pending
         */
        if (appConfig.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            checkLocationService();
        } else if (pendingRequestCode == -1) {
            pendingRequestCode = locationRequestCode;
            permissionLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION"});
        }
    }

    final void showPopup(JSONObject results) {
        // The server's popup: {title, message, image, button: {text, url}}
        JSONObject button = results.optJSONObject("button");
        // org.json optString returns "" for a missing key, so a popup without a button shows a
        // close label and a button that only dismisses.
        String buttonText = button != null ? button.optString("text") : "";
        showInfoDialog(results.optString("image"), results.optString("title"), results.optString("message"),
                buttonText.isEmpty() ? getString(R.string.close) : buttonText,
                button != null ? button.optString("url") : "", null);
    }

    /**
     * @param bannerItems ArrayList of BannerItem
     * @param configurations Configurations
     * @return Banner Content
     */
    private View createBannerView (ArrayList<BannerItem> bannerItems, JSONObject configurations) throws JSONException {
        // Missing options are written into the caller's JSON object, so later reads below can use
        // getX without a fallback.
        if (!configurations.has("offset_type")) {
            configurations.put("offset_type", "left");
        }
        if (!configurations.has("scale_on_scroll")) {
            configurations.put("scale_on_scroll", false);
        }
        if (!configurations.has("auto_play")) {
            configurations.put("auto_play", false);
        }
        if (!configurations.has("hide_indicator")) {
            configurations.put("hide_indicator", true);
        }
        if (!configurations.has("current_item")) {
            configurations.put("current_item", 0);
        }
        if (!configurations.has("width")) {
            configurations.put("width", 280);
        }
        if (!configurations.has("height")) {
            configurations.put("height", 120);
        }
        // Sizes are in dp and converted to pixels; for example, the default 280x120 at density 2.0
        // becomes 560x240.
        final float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (configurations.getInt("width") * density);
        int height = (int) (configurations.getInt("height") * density);
        final boolean scaleOnScroll = configurations.getBoolean("scale_on_scroll");
        View bannerContent = View.inflate(context, R.layout.home_banner_content,null);
        CarouselView carouselView = bannerContent.findViewById(R.id.carouselView);
        CarouselOffset offsetType = CarouselOffset.CENTER;
        // The START offset applies only when scale_on_scroll is off and offset_type is "left";
        // every other combination is centred.
        if (!scaleOnScroll && configurations.getString("offset_type").equals("left")) {
            offsetType = CarouselOffset.START;
        }
        // Banners wider than the measured card are shrunk, keeping the ratio rounded to two
        // decimals: 560x240 with a 500 px card gives ratio 2.33 and height (int)(500/2.33) = 214.
        if (width > containerWidth) {
            double ratio = (double) width / height;
            BigDecimal bd = new BigDecimal(String.valueOf(ratio)).setScale(2, RoundingMode.HALF_UP);
            ratio = bd.doubleValue();
            width = (int) containerWidth;
            height = (int) (containerWidth / ratio);
        }
        // At most 5 banners appear even when the section lists more.
        carouselView.setSize(bannerItems.size() > 5 ? 5 : bannerItems.size());
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
        carouselView.setCarouselOffset(offsetType);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(configurations.getBoolean("auto_play"));
        carouselView.hideIndicator(configurations.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleOnScroll);
        // width and height are reassigned above, so effectively final copies are needed for the
        // lambda to capture them.
        CarouselOffset carouselOffset = offsetType;
        int itemWidth = width;
        int itemHeight = height;
        carouselView.setCarouselViewListener((view, position) -> {
            bindBannerItem(itemWidth, itemHeight, scaleOnScroll, carouselOffset, bannerItems, view, position);
        });
        carouselView.show();
        // The configured current item is 1-based
        carouselView.setCurrentItem(configurations.getInt("current_item") > 0 ? configurations.getInt("current_item") - 1 : 0);
        return bannerContent;
    }

    /**
     * @param title Title
     * @param more More
     * @param categoryItems Category Items
     * @param options Options
     * @return Category Content
     */
    private View createCategoryView (String title, JSONArray more, ArrayList<CategoryItem> categoryItems, CategoryItem.Options options) throws JSONException {
        View categoryContent = View.inflate(context, R.layout.home_category_content,null);
        RelativeLayout header = categoryContent.findViewById(R.id.header);
        TextView textTitle = categoryContent.findViewById(R.id.title);
        TextView textMore = categoryContent.findViewById(R.id.more);
        // The header shows only with a non-empty title and showTitle on. A more array is read as
        // [label, url], and a click is attached only when the url is non-empty.
        if (!title.isEmpty() && options.isShowTitle()) {
            textTitle.setText(title);
            if (more != null) {
                textMore.setText(more.getString(0));
                textMore.setVisibility(VISIBLE);
                if (!more.getString(1).isEmpty()) {
                    textMore.setOnClickListener(view -> openViewMore(more, view));
                }
            }
        } else {
            header.setVisibility(GONE);
            categoryContent.findViewById(R.id.divider).setVisibility(GONE);
        }
        MaterialCardView cardView = categoryContent.findViewById(R.id.cardView);
        // Without margin the card spans edge to edge with square corners.
        if (!options.isUseMargin()) {
            cardView.setRadius(0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cardView.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            cardView.setLayoutParams(lp);
        }
        if (!(options.getBackgroundColor() == null || options.getBackgroundColor().isEmpty())) {
            // "transparent" also drops the shadow; any other value must be a colour string
            // Color.parseColor accepts.
            if (options.getBackgroundColor().equals("transparent")) {
                cardView.setCardBackgroundColor(ColorStateList.valueOf(Color.TRANSPARENT));
                cardView.setElevation(0f);
            } else {
                cardView.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(options.getBackgroundColor())));
            }
        }
        // Without a border colour the stroke is removed entirely, not left at its layout width.
        if (options.getBorderColor() == null || options.getBorderColor().isEmpty()) {
            cardView.setStrokeWidth(0);
        } else {
            cardView.setStrokeColor(Color.parseColor(options.getBorderColor()));
        }
        if (!options.isShowTitle()) {
            header.setVisibility(GONE);
        } else {
            if (!(options.getTitleColor() == null || options.getTitleColor().isEmpty())) {
                textTitle.setTextColor(Color.parseColor(options.getTitleColor()));
            }
        }
        // Without a divider, the title's and more link's bottom margins are zeroed so the header
        // leaves no gap above the grid.
        if (!options.isShowDivider()) {
            categoryContent.findViewById(R.id.divider).setVisibility(GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textTitle.getLayoutParams();
            params.bottomMargin = 0;
            textTitle.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) textMore.getLayoutParams();
            params.bottomMargin = 0;
            textMore.setLayoutParams(params);

        } else {
            if (!(options.getDividerColor() == null || options.getDividerColor().isEmpty())) {
                categoryContent.findViewById(R.id.divider).setBackgroundColor(Color.parseColor(options.getDividerColor()));
            }
        }
        RecyclerView recyclerView = categoryContent.findViewById(R.id.recyclerView);
        // Category grids use a fixed 4 columns; ProductAdapter receives maxVisible separately.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        ProductAdapter adapter = createProductAdapter(title, categoryItems, options);
        recyclerView.setAdapter(adapter);
        return categoryContent;
    }

    /**
     * Builds a horizontal voucher row. Two layout listeners measure list and grid widths once for
     * the whole screen, the first pageSize vouchers are fetched by id, and the row appears 400 ms
     * after the response, replacing the shimmer.
     */
    private View createHorizontalProductView (String title, List<Integer> categoryContent) {
        final View productContent = View.inflate(context, R.layout.home_product_content_horizontal,null);
        TextView productTitle = productContent.findViewById(R.id.title);
        productTitle.setText(title);
        RecyclerView recyclerView = productContent.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Set the visibility of shimmer effect
        ShimmerFrameLayout shimmer = productContent.findViewById(R.id.shimmer);
        FrameLayout shorter = productContent.findViewById(R.id.frameLayout);
        HorizontalVoucherAdapter adapter = new HorizontalVoucherAdapter(HomeActivity.this);
        // The total is every id in the section, though only the first pageSize are requested.
        adapter.setTotalCount(categoryContent.size());
        adapter.setPageSize(pageSize);
        // The first horizontal section to lay out stores the shimmer width in listWidth; later
        // sections reuse it. In list mode, or with images off, it becomes the adapter item width
        // and the list is redrawn if items are already loaded.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listWidth == 0) {
                    int width = shimmer.getWidth();
                    if (width == 0) {
                        return;
                    }
                    listWidth = shimmer.getWidth();
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid") || !showImages) {
                        adapter.setItemWidth(HomeActivity.this.listWidth);
                        if (adapter.getItemCount() == 0) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid") || !showImages) {
                        adapter.setItemWidth(HomeActivity.this.listWidth);
                        if (adapter.getItemCount() == 0) {
                            return;
                        }
                    } else {
                        return;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Mirror of the shimmer listener for gridWidth; it applies a width only in grid mode with
        // images shown.
        shorter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gridWidth == 0) {
                    int width = shorter.getWidth();
                    if (width == 0) {
                        return;
                    }
                    gridWidth = shorter.getWidth();
                    shorter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid") || !showImages) {
                        return;
                    } else {
                        adapter.setItemWidth(gridWidth);
                        if (adapter.getItemCount() == 0) {
                            return;
                        }
                    }
                } else {
                    shorter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!viewMode.equals("grid") || !showImages) {
                        return;
                    } else {
                        adapter.setItemWidth(gridWidth);
                        if (adapter.getItemCount() == 0) {
                            return;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        adapter.setListener(new HorizontalVoucherAdapter.Listener() {
            @Override
            public void onChoicesClick(int position) {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", categoryContent.toString());
                startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                // Phone and customer id start empty; the dialog asks for them. The picker
                // callbacks fill the tapped field with the picked number.
                FormDialogHelper dialogHelper = new FormDialogHelper(HomeActivity.this);
                dialogHelper.setVoucher(adapter.getItem(position));
                dialogHelper.setPhone(null);
                dialogHelper.setCustomerId(null);
                dialogHelper.setListener(new FormDialogHelper.FormDialogListener() {

                    @Override
                    public void onDetailsOpen(int id, String data) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (data != null) {
                            intent.putExtra("data", data);
                        }
                        startActivity(intent);
                        // Home is finished after a transaction details screen opens, so back from
                        // details does not return here.
                        finish();
                    }

                    @Override
                    public void onPrimaryField(TextInputEditText textInputEditText) {
                        pickValue((number, name, rawNumber) -> applyPrimary(textInputEditText, number, name, rawNumber));
                    }

                    @Override
                    public void onSecondaryField(TextInputEditText textInputEditText) {
                        pickValue((number, name, rawNumber) -> applySecondary(textInputEditText, number, name, rawNumber));
                    }

                    @Override
                    public void onMessage(String message) {
                        ToastHelper.show(context, message, false);
                    }
                    private void applySecondary (TextInputEditText secondaryEditText, String number, String name, String rawNumber) {
                        setFieldValue(secondaryEditText, number);
                    }
                    private void applyPrimary (TextInputEditText primaryEditText, String number, String name, String rawNumber) {
                        setFieldValue(primaryEditText, number);
                    }
                });
                dialogHelper.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // The toggle is wired only when the config enables it; otherwise the button is hidden.
        if (showHideEnabled) {
            productContent.findViewById(R.id.showHideImage).setOnClickListener(view -> toggleProductImages(adapter, view));
        } else {
            productContent.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        // Vouchers
        String index;
        // Ids are joined with a leading comma and capped at pageSize: ids [5, 8] give ",5,8".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categoryContent.size(); i++) {
            index = String.valueOf(categoryContent.get(i));
            if (i < pageSize) {
                builder.append(",");
                builder.append(index);
            }
        }
        Map<String,String> requestParams = appConfig.defaultParams();
        requestParams.put("requests[vouchers_by_id][id]", builder.toString());
        apiClient.send(appConfig.apiUrl("get"), requestParams, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                // The rows appear 400 ms after the response arrives, so the shimmer stays up at
                // least that long.
                int delay = 400; // milliseconds
                Handler handler = new Handler();
                handler.postDelayed(() -> showVouchers(recyclerView, shimmer, result, adapter, productContent), delay);
            }

            @Override
            public void onError(String error) {
                // A failed request hides the whole section, not only the placeholder.
                shimmer.stopShimmer();
                productContent.setVisibility(View.GONE);
            }

            // Both the top-level success and vouchers_by_id.success must be true. Descriptions are
            // cached by voucher id, and every other outcome, including malformed JSON, hides the
            // section.
            private void showVouchers(RecyclerView recyclerView, ShimmerFrameLayout shimmer, String result, HorizontalVoucherAdapter adapter, View productContent) {
                recyclerView.setVisibility(VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject results = new JSONObject(result);
                    if (results.getBoolean("success")) {
                        results = results.getJSONObject("vouchers_by_id");
                        if (results.getBoolean("success")) {
                            JSONArray vouchers = results.getJSONArray("results");
                            JSONObject item;
                            Map<String, String> descriptionMap = new HashMap<>();
                            for (int i = 0; i < vouchers.length(); i++) {
                                item = vouchers.getJSONObject(i);
                                if (item.has("description")) {
                                    descriptionMap.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }
                                adapter.addItem(Voucher.fromJson(context, item));
                            }
                            if (!descriptionMap.isEmpty()) {
                                appConfig.saveDescriptions(descriptionMap);
                            }
                            // Returning here is what keeps the section visible; every other path
                            // falls through to hiding it.
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
                productContent.setVisibility(View.GONE);
            }
        });
        return productContent;
    }

    /**
     * @param text Text
     * @param configurations Configurations
     * @return Text Marquee Content
     */
    private View createTextMarqueeView (String text, JSONObject configurations) throws JSONException {
        // Defaults are written into the caller's object; the colours apply only in light theme, so
        // dark theme keeps the layout's own colours.
        if (!configurations.has("background_color")) {
            configurations.put("background_color", "#ffffff");
        }
        if (!configurations.has("text_color")) {
            configurations.put("text_color", "#000000");
        }
        View textMarqueeContent = View.inflate(context, R.layout.home_text_marquee_content,null);
        MaterialCardView cardView = textMarqueeContent.findViewById(R.id.materialCardView);
        TextView textView = textMarqueeContent.findViewById(R.id.text);
        if (!appConfig.isDarkTheme()) {
            cardView.setCardBackgroundColor(Color.parseColor(configurations.getString("background_color")));
            textView.setTextColor(Color.parseColor(configurations.getString("text_color")));
        }
        // Html.FROM_HTML_MODE_LEGACY needs API 24; older versions use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(text));
        }
        // A TextView marquee scrolls only while the view is selected, so selection is set here.
        textView.setSelected(true);
        textView.setSingleLine();
        return textMarqueeContent;
    }

    /**
     * @param title Title
     * @param contents List of contents
     * @return Product Grid Content
     */
    private View createProductGridView (String title, List<Integer> contents) {
        final View productContent = View.inflate(context, R.layout.home_product_content,null);
        TextView productTitle = productContent.findViewById(R.id.title);
        productTitle.setText(title);
        RecyclerView recyclerView = productContent.findViewById(R.id.recyclerView);
        // The layout manager is chosen by the current image setting, and toggleProductLayout swaps
        // it when images are toggled.
        RecyclerView.LayoutManager gridLayout = appConfig.getLayoutManager(appConfig.isShowImages());
        recyclerView.setLayoutManager(gridLayout);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Set the visibility of shimmer effect
        ShimmerFrameLayout shimmer = productContent.findViewById(R.id.shimmer);
        GridVoucherAdapter adapter = new GridVoucherAdapter(HomeActivity.this);
        adapter.setListener(new GridVoucherAdapter.Listener() {
            @Override
            public void onItemClick(int position) {
                // Same form flow as the horizontal section: opening details finishes home, and the
                // pickers fill the tapped field.
                FormDialogHelper dialogHelper = new FormDialogHelper(HomeActivity.this);
                dialogHelper.setVoucher(adapter.getItem(position));
                dialogHelper.setPhone(null);
                dialogHelper.setCustomerId(null);
                dialogHelper.setListener(new FormDialogHelper.FormDialogListener() {

                    @Override
                    public void onDetailsOpen(int id, String data) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (data != null) {
                            intent.putExtra("data", data);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onPrimaryField(TextInputEditText textInputEditText) {
                        pickValue((number, name, rawNumber) -> applyPrimary(textInputEditText, number, name, rawNumber));
                    }

                    @Override
                    public void onSecondaryField(TextInputEditText textInputEditText) {
                        pickValue((number, name, rawNumber) -> applySecondary(textInputEditText, number, name, rawNumber));
                    }

                    @Override
                    public void onMessage(String message) {
                        ToastHelper.show(context, message, false);
                    }
                    private void applySecondary (TextInputEditText secondaryEditText, String number, String name, String rawNumber) {
                        setFieldValue(secondaryEditText, number);
                    }
                    private void applyPrimary (TextInputEditText primaryEditText, String number, String name, String rawNumber) {
                        setFieldValue(primaryEditText, number);
                    }
                });
                dialogHelper.show();
            }
        });
        recyclerView.setAdapter(adapter);
        if (showHideEnabled) {
            productContent.findViewById(R.id.showHideImage).setOnClickListener(view -> toggleProductLayout(recyclerView, adapter, view));
        } else {
            productContent.findViewById(R.id.showHideImage).setVisibility(GONE);
        }
        // Vouchers
        String index;
        StringBuilder builder = new StringBuilder();
        // Same id string as the horizontal section: at most pageSize ids, each preceded by a
        // comma.
        for (int i = 0; i < contents.size(); i++) {
            index = String.valueOf(contents.get(i));
            if (i < pageSize) {
                builder.append(",");
                builder.append(index);
            }
        }
        // A button appears only when there are more ids than pageSize. For 12 ids, 10 are fetched
        // and the button opens all 12 in ProductChoicesActivity, with {NAME} replaced by the
        // lowercased title.
        if (contents.size() > pageSize) {
            MaterialButton viewMore = productContent.findViewById(R.id.viewMore);
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(VISIBLE);
            viewMore.setOnClickListener(view -> openProductChoices(title, contents, view));
        }
        Map<String,String> requestParams = appConfig.defaultParams();
        requestParams.put("requests[vouchers_by_id][id]", builder.toString());
        apiClient.send(appConfig.apiUrl("get"), requestParams, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                recyclerView.setVisibility(VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                // Needs both success flags as in the horizontal section; anything else hides the
                // section.
                try {
                    JSONObject results = new JSONObject(result);
                    if (results.getBoolean("success")) {
                        results = results.getJSONObject("vouchers_by_id");
                        if (results.getBoolean("success")) {
                            JSONArray vouchers = results.getJSONArray("results");
                            JSONObject item;
                            Map<String, String> descriptionMap = new HashMap<>();
                            for (int i = 0; i < vouchers.length(); i++) {
                                item = vouchers.getJSONObject(i);
                                if (item.has("description")) {
                                    descriptionMap.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }
                                Voucher voucher = Voucher.fromJson(context, item);
                                adapter.addItem(voucher);
                            }
                            if (!descriptionMap.isEmpty()) {
                                appConfig.saveDescriptions(descriptionMap);
                            }
                            return;
                        }
                    }
                } catch (JSONException e) {
                }
                productContent.setVisibility(View.GONE);
            }
            @Override
            public void onError(String error) {
                shimmer.stopShimmer();
                productContent.setVisibility(View.GONE);
            }
        });
        return productContent;
    }

    /**
     * @param url Url
     * @return Web View Content
     */
    private View createWebView (String url) {
        final View webViewContent = View.inflate(context, R.layout.home_webview_content,null);
        final WebView webView = webViewContent.findViewById(R.id.webView);
        final ProgressBar progressBar = webViewContent.findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                // The account's credentials go only to the reseller's own host; any other host
                // gets WebViewClient's answer, which cancels the request.
                if (host.toLowerCase().replaceFirst("^www\\.", "").equals(appConfig.getDomain())) {
                    handler.proceed(appConfig.getUsername(), appConfig.getPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
                // Both sides get a trailing slash and are compared case-insensitively, so the same
                // page with or without a final slash stays in the view. Returning true stops the
                // WebView from loading anything else.
                String mainUrl = appConfig.resolveUrl(url).toLowerCase();
                if (!mainUrl.endsWith("/")) {
                    mainUrl = mainUrl + "/";
                }
                String comparedUrl = loadingUrl;
                if (!comparedUrl.endsWith("/")) {
                    comparedUrl = comparedUrl + "/";
                }
                if (comparedUrl.toLowerCase().equals(mainUrl)) {
                    return false;
                }
                appConfig.openUrl(loadingUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden once a page load finishes.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // From API 23 this callback also fires for failing sub-resources, so one failed
                // resource hides the whole section.
                webViewContent.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error status, for the page or any of its resources, hides the section as
                // well.
                webViewContent.setVisibility(View.GONE);
            }
        });
        appConfig.setupWebView(this, webView);
        // pageUrl builds the address that is loaded, as in showPopupWebView.
        String urlWithParams = appConfig.pageUrl(url);
        webView.loadUrl(urlWithParams);
        return webViewContent;
    }

    /**
     * @param titles Navigation menu items
     */
    final void addNavigationItems (JSONArray titles) {
        // An empty list leaves the drawer as defined in the layout.
        if (titles.length() == 0) {
            return;
        }
        try {
            final IconProvider iconProvider = new IconProvider(context);
            for (int i = 0; i < titles.length(); i++) {
                final JSONObject title = titles.getJSONObject(i);
                final String menuUrl = title.getString("url");
                final String menuTitle = title.getString("label");
                // An entry whose label equals the Contact Us string rebinds the existing item
                // instead of adding a duplicate; any other label is appended with an icon chosen
                // by its title.
                if (menuTitle.equals(getString(R.string.contact_us))) {
                    final MenuItem menuItem = navigationMenu.findItem(R.id.navd_contact_us);
                    // A click listener returning true consumes the click, so
                    // onNavigationItemSelected is not called; openNavPage closes the drawer itself
                    // for that reason.
                    menuItem.setOnMenuItemClickListener(item -> openNavPage(menuUrl, item));
                    styleMenuItem(menuItem);
                } else {
                    final MenuItem menuItem = navigationMenu.add(menuTitle);
                    menuItem.setIcon(iconProvider.getIcon(menuTitle));
                    menuItem.setOnMenuItemClickListener(item -> openNavLink(menuUrl, item));
                    styleMenuItem(menuItem);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * @param url URL
     * @param item Menu Item
     * @return Boolean
     */
    private boolean openNavPage (String url, MenuItem item) {
        // Resolves the server link, opens it and closes the drawer; returning true consumes the
        // click.
        appConfig.openUrl(appConfig.resolveUrl(url));
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * @param link Link
     * @param item Menu Item
     * @return Boolean
     */
    private boolean openNavLink (String link, MenuItem item) {
        // Same steps as openNavPage, used for appended items.
        appConfig.openUrl(appConfig.resolveUrl(link));
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * @param results Results
     */
    final void applyTopMenu (JSONObject results) throws JSONException {
        // Requires icon, text, button and menu keys; any missing one throws to the caller, which
        // in onCreate falls back to the default top layout.
        Picasso.get().load(appConfig.imageUrl(results.getString("icon"))).into((ImageView) findViewById(R.id.topMenuIcon));
        TextView topMenuText1 = findViewById(R.id.topMenuText1), topMenuText2 = findViewById(R.id.topMenuText2);
        // Text lines show only when exactly two are given, and an empty line is hidden; any other
        // count hides both.
        if (results.getJSONArray("text").length() == 2) {
            if (!results.getJSONArray("text").getString(0).isEmpty()) {
                topMenuText1.setText(results.getJSONArray("text").getString(0));
                topMenuText1.setVisibility(VISIBLE);
            } else {
                topMenuText1.setVisibility(GONE);
            }
            if (!results.getJSONArray("text").getString(1).isEmpty()) {
                topMenuText2.setText(results.getJSONArray("text").getString(1));
                topMenuText2.setVisibility(VISIBLE);
            } else {
                topMenuText2.setVisibility(GONE);
            }
        } else {
            topMenuText1.setVisibility(GONE);
            topMenuText2.setVisibility(GONE);
        }

        MaterialButton topMenuButton = findViewById(R.id.topMenuButton);
        // An empty button text hides the button; the url is read only when it is clicked.
        if (!results.getJSONObject("button").getString("text").isEmpty()) {
            topMenuButton.setText(results.getJSONObject("button").getString("text"));
            topMenuButton.setVisibility(VISIBLE);
            topMenuButton.setOnClickListener(view -> onTopMenuButtonClick(results, view));
        } else {
            topMenuButton.setVisibility(GONE);
        }
        RecyclerView recyclerView = findViewById(R.id.topMenuMenu);
        // span_count sets the grid columns and defaults to 4; the adapter gets the same count.
        int columnCount = results.has("span_count") ? results.getInt("span_count") : 4;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        TopMenuAdapter adapter = new TopMenuAdapter("grid", columnCount, appConfig.isDarkTheme());
        adapter.setListener(this::onGridItemClick);
        recyclerView.setAdapter(adapter);
        final JSONArray menu = results.getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            adapter.addItem(CategoryItem.fromJson(menu.getJSONObject(i)));
        }

        // flash_info is optional. Without it the info strip and its divider are hidden; with it,
        // icon, title, message and button text and url are all required.
        if (results.has("flash_info")) {
            final JSONObject info = results.getJSONObject("flash_info");
            final TextView textView = findViewById(R.id.topMenuInfo);
            final String iconInfoUrl = info.getString("icon");
            final String titleInfo = info.getString("title");
            final String message = info.getString("message");
            final String btnTextInfo = info.getJSONObject("button").getString("text");
            final String btnUrlInfo = info.getJSONObject("button").getString("url");
            // Title and message are placed in HTML as given: bold title, four non-breaking spaces,
            // italic message.
            String html = "<b>" + titleInfo + "</b>&nbsp;&nbsp;&nbsp;&nbsp;<i>" + message + "</i>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(html));
            }
            textView.setSelected(true);
            if (!iconInfoUrl.isEmpty()) {
                Picasso.get().load(appConfig.imageUrl(iconInfoUrl)).into((ImageView) findViewById(R.id.topMenuInfoIcon));
            }
            // Tapping the strip opens the same info dialog as the server popup, using the flash
            // info's button.
            findViewById(R.id.topMenuInfoLayout).setOnClickListener(view -> showInfoDialog(iconInfoUrl, titleInfo, message, btnTextInfo, btnUrlInfo, view));
        } else {
            findViewById(R.id.topMenuInfoDivider).setVisibility(GONE);
            findViewById(R.id.topMenuInfoLayout).setVisibility(GONE);
        }
    }

    /**
     * A top menu without a button url does nothing on click.
     */
    private void onTopMenuButtonClick(JSONObject results, View view) {
        try {
            appConfig.openUrl(results.getJSONObject("button").getString("url"));
        } catch (JSONException e) {
        }
    }

    /**
     * false is passed as Navigator's flag for top-menu grid items.
     */
    private void onGridItemClick(int position, CategoryItem category) {
        Navigator.openTopMenuItem(this, false, category);
    }

    private void loadHomePage () {
        /*
        loadHomePage(): To load home page
         */
        final AppDialog progressDialog = new AppDialog.Builder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        progressDialog.show();
        Map<String,String> requestParams = appConfig.defaultParams();
        requestParams.put("requests[0]", "products");
        requestParams.put("requests[1]", "main_page");
        requestParams.put("requests[3]", "top_menu");
        requestParams.put("requests[4]", "config");
        apiClient.send(appConfig.apiUrl("get"), requestParams, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();
                try {
                    JSONObject results = new JSONObject(result);
                    if (results.getBoolean("success")) {
                        // Config is updated before products and pages are read, so later getConfig
                        // calls see the new values.
                        appConfig.updateConfig(results);
                        final JSONObject productResults = results.getJSONObject("products");
                        appConfig.saveProducts(productResults.getJSONArray("results"));

                        if (results.has("other_menu")) {
                            appConfig.getPreferences().edit()
                                    .putString("other_menu", results.getJSONObject("other_menu").getJSONArray("results").toString())
                                    .apply();
                        }
                        // The top and bottom menu preference handling matches HomeDataCallback, so
                        // whichever response arrives last sets the stored top menu.
                        appConfig.getPreferences().edit().remove("custom_top_menu_v2").apply();
                        if (results.has("top_menu") && results.getJSONObject("top_menu").getBoolean("success")) {
                            JSONObject topMenu = results.getJSONObject("top_menu").getJSONObject("results");
                            appConfig.getPreferences().edit()
                                    .putString("custom_top_menu", topMenu.toString())
                                    .apply();
                            applyTopMenu(topMenu);
                            showTopMenuV1();
                        } else {
                            appConfig.getPreferences().edit().remove("custom_top_menu").apply();
                        }
                        appConfig.getPreferences().edit().remove("custom_bottom_menu").apply();
                        // An empty main page list shows a message and leaves the layout untouched;
                        // otherwise the pages are cached for the next onCreate and the layout is
                        // cleared and redrawn.
                        final JSONArray mainPages = results.getJSONObject("main_page").getJSONArray("results");
                        if (mainPages.length() == 0) {
                            ToastHelper.show(context, "Tidak ada konten yang ditampilkan.", false);
                        } else {
                            appConfig.saveMainPages(mainPages);
                            LinearLayout linearLayout = findViewById(R.id.pages);
                            linearLayout.removeAllViews();
                            renderPageSections(linearLayout, mainPages);
                        }
                    } else {
                        // success false shows the server's message.
                        ToastHelper.show(context, results.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ToastHelper.show(context, e.getMessage() != null ? e.getMessage() : getString(R.string.error_connecting), false);
                }
            }
            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                ToastHelper.show(context, error == null ? getString(R.string.error_connecting) : error, false);
            }
        });
    }

    /**
     * Dispatches each entry on its "id"; unknown ids add nothing. A JSONException from any section
     * stops the loop and goes to the caller, leaving earlier sections in place.
     */
    private void renderPageSections (LinearLayout linearLayout, JSONArray mainPages) throws JSONException {

        for (int i=0;i < mainPages.length();i++) {
            final JSONObject mainPage = mainPages.getJSONObject(i);
            final String type = mainPage.getString("id");
            final JSONArray voucherIds;
            final JSONObject configurations;
            View view;
            switch (type) {
                case "text_marquee":
                    String text = mainPage.getString("text");
                    // Marquee and banner sections treat a missing config as empty, so their
                    // builders fill in defaults.
                    configurations = mainPage.has("config") ? mainPage.getJSONObject("config") : new JSONObject();
                    view = createTextMarqueeView(text, configurations);
                    linearLayout.addView(view);
                    break;

                case "banner":
                    final JSONArray jsonBanners = mainPage.getJSONArray("data");
                    // A banner entry with no images adds nothing.
                    if (jsonBanners.length() > 0) {
                        ArrayList<BannerItem> bannerItems = new ArrayList<>();
                        BannerItem bannerItem;
                        for (int i2 = 0; i2 < jsonBanners.length(); i2++) {
                            bannerItem = new BannerItem();
                            bannerItem.setImage(jsonBanners.getJSONObject(i2).getString("image"));
                            bannerItem.setUrl(jsonBanners.getJSONObject(i2).getString("url"));
                            bannerItems.add(bannerItem);
                        }
                        configurations = mainPage.has("config") ? mainPage.getJSONObject("config") : new JSONObject();
                        view = createBannerView(bannerItems, configurations);
                        linearLayout.addView(view);
                    }
                    break;

                case "category":
                    // When xproducts.show is absent, the directory is shown only for the "demo"
                    // username, ignoring case; when it is shown, the entry's own category section
                    // is skipped.
                    categorySectionShown = true;
                    JSONObject xProducts = (JSONObject)appConfig.getConfig("xproducts", new JSONObject());
                    Boolean showXProducts = xProducts.has("show") ? xProducts.getBoolean("show") : appConfig.getUsername().equalsIgnoreCase("demo");
                    if (showXProducts) {
                        addXProducts(linearLayout);
                        break;
                    }
                    addCategorySection(linearLayout, mainPage);
                    break;

                case "webview":
                    final String url = mainPage.getString("data");
                    view = createWebView(url);
                    linearLayout.addView(view);
                    break;

                case "product":
                    // Product sections are skipped for the "demo" account.
                    if (appConfig.getUsername().equalsIgnoreCase("demo")) {
                        break;
                    }
                    voucherIds = mainPage.getJSONArray("data");
                    if (voucherIds.length() > 0) {
                        final List<Integer> contents = new ArrayList<>();
                        for (int j = 0; j < voucherIds.length(); j++) {
                            contents.add(voucherIds.getInt(j));
                        }
                        String orientation = mainPage.getString("orientation");
                        // Only "horizontal" gives a scrolling row; any other orientation gives a
                        // grid.
                        final boolean isHorizontal = orientation.equals("horizontal");
                        final String title = mainPage.getString("title");
                        view = isHorizontal ? createHorizontalProductView(title, contents) : createProductGridView(title, contents);
                        linearLayout.addView(view);
                    }
                    break;
            }
        }
    }


    /**
     * Object data supplies options: max_visible and circle_icon are required, margin, title and
     * divider default to true, and colours are optional. Non-object data uses fixed defaults with
     * unlimited visible items.
     */
    private void addCategorySection (LinearLayout linearLayout, JSONObject category) throws JSONException {
        final CategoryItem.Options options = new CategoryItem.Options();
        final String title = category.has("title") ? category.getString("title") : getString(R.string.category);
        final ArrayList<CategoryItem> categoryItems;
        JSONObject configurations;
        if (category.get("data") instanceof JSONObject) {
            configurations = category.getJSONObject("data");
            options.setMaxVisible(configurations.getInt("max_visible"));
            options.setCircleIcon(configurations.getBoolean("circle_icon"));
            options.setUseMargin(configurations.has("use_margin") ? configurations.getBoolean("use_margin") : true);
            options.setShowTitle(configurations.has("show_title") ? configurations.getBoolean("show_title") : true);
            options.setShowDivider(configurations.has("show_divider") ? configurations.getBoolean("show_divider") : true);
            if (configurations.has("colors")) {
                configurations = configurations.getJSONObject("colors");
                options.setBackgroundColor(configurations.has("background") ? configurations.getString("background") : null);
                options.setBorderColor(configurations.has("border") ? configurations.getString("border") : null);
                options.setTitleColor(configurations.has("title") ? configurations.getString("title") : null);
                options.setDividerColor(configurations.has("divider") ? configurations.getString("divider") : null);
                options.setCategoryColor(configurations.has("category") ? configurations.getString("category") : null);
            }
        } else {
            options.setMaxVisible(0);
            options.setCircleIcon(true);
            options.setUseMargin(true);
            options.setShowTitle(true);
            options.setShowDivider(true);
        }
        options.setFromXProducts(false);
        // Own contents bring an optional more link; otherwise the cached categories are copied
        // with blank descriptions, leaving the cached list unchanged, and no more link is shown.
        if (category.has("contents") && category.getJSONArray("contents").length() > 0) {
            JSONArray more = null;
            if (category.has("more")) {
                more = category.getJSONArray("more");
            }
            categoryItems = CategoryItem.listFromJson(category.getJSONArray("contents"));
            View view = createCategoryView(title, more, categoryItems, options);
            linearLayout.addView(view);
        } else {
            categoryItems = new ArrayList<>();
            CategoryItem categoryItem2;
            for (CategoryItem categoryItem1 : this.categoryItems) {
                categoryItem2 = new CategoryItem();
                categoryItem2.setId(categoryItem1.getId());
                categoryItem2.setIcon(categoryItem1.getIcon());
                categoryItem2.setName(categoryItem1.getName());
                categoryItem2.setDescription("");
                categoryItems.add(categoryItem2);
            }
            View view = createCategoryView(title, null, categoryItems, options);
            linearLayout.addView(view);
        }
    }



    /**
     * Adds one category section for each product directory entry, with up to 32 visible items, at
     * most once for this activity instance.
     */
    private void addXProducts (LinearLayout linearLayout) throws JSONException {
        if (!categoriesLoaded) {
            JSONArray mainDirectory = appConfig.getProductDirectory();
            for (int i = 0; i < mainDirectory.length(); i++) {
                ArrayList<CategoryItem> categoryItems = CategoryItem.listFromJson(mainDirectory.getJSONObject(i).getJSONArray("contents"));
                View view = createCategoryView(mainDirectory.getJSONObject(i).getString("title"), null, categoryItems, new CategoryItem.Options()
                        .setMaxVisible(32)
                        .setCircleIcon(true)
                        .setFromXProducts(true)
                        .setShowTitle(true)
                        .setShowDivider(true)
                        .setUseMargin(true));
                linearLayout.addView(view);
            }
        }
        // Set even on later calls, when nothing is added.
        categoriesLoaded = true;
    }

    /**
     * Reached only after the permission is granted and GPS is on. Shows the layout's WebView and
     * loads a short script that reads the current position once and passes latitude and longitude
     * to setLatLong on a page-side object; a position error is ignored.
     */
    private void setupGeolocationWebView () {
        final WebView webView = findViewById(R.id.webView);
        webView.setVisibility(VISIBLE);

        appConfig.setupWebView(this, webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                request.grant(request.getResources());
            }
        });

        String geolocationJS = "<script>\n" +
                "        if (navigator.geolocation) {\n" +
                "            navigator.geolocation.getCurrentPosition(function (e) {\n" +
                "                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n" +
                "            }, function (e) {});\n" +
                "        }\n" +
                "    </script>";
        AppConfig.getInstance(context).loadHtml(this, webView, geolocationJS);
    }

    private void showInfoDialog(String icon, String title, String message, String buttonText, String buttonUrl, View view) {
        final View infoDialog = View.inflate(context, R.layout.popup_text_info_dialog,null);
        // An empty icon leaves the layout's default image.
        Boolean useIconInfo = !icon.isEmpty();
        if (useIconInfo) {
            Picasso.get().load(appConfig.imageUrl(icon)).into((ImageView) infoDialog.findViewById(R.id.infoIcon));
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        ((TextView)infoDialog.findViewById(R.id.title)).setText(title);
        ((TextView)infoDialog.findViewById(R.id.message)).setText(message);
        MaterialButton btnOk = infoDialog.findViewById(R.id.button);
        btnOk.setText(buttonText);
        builder.setView(infoDialog);
        builder.setCancelable(true);
        // The window background is made transparent, so only the inflated layout's own shape
        // shows.
        AlertDialog dialog = builder.create();
        // The button listener is wired once the dialog is shown, so dismissAndOpenUrl receives the
        // dialog instance that was created.
        dialog.setOnShowListener(dialog1 -> setupInfoButton(btnOk, dialog, buttonUrl, dialog1));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    private void setupInfoButton (MaterialButton button, AlertDialog dialog, String buttonUrl, DialogInterface dialogInterface) {
        button.setOnClickListener(view -> dismissAndOpenUrl(dialog, buttonUrl, view));
    }

    private void dismissAndOpenUrl(AlertDialog dialog, String buttonUrl, View view) {
        // The dialog always closes; a url is opened only when it is non-empty.
        dialog.dismiss();
        if (!buttonUrl.isEmpty()) {
            appConfig.openUrl(buttonUrl);
        }
    }

    /**
     * Maps a touch on HTML text to a character offset and looks for a URLSpan there. "tos" and
     * "privacy-policy" open in-app dialogs, and any other link goes to openUrl. The text must be
     * Spanned, which Html.fromHtml output is.
     */
    private View.OnTouchListener createLinkTouchListener (TextView widget) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                Dialog policyDialog;
                CharSequence text = widget.getText();
                float x, y;
                x = e.getX();
                y = e.getY();
                int off = appConfig.getOffsetForPosition(widget, x, y);

                URLSpan[] link = ((Spanned) text).getSpans(
                        off, off, URLSpan.class);
                if (link.length > 0) {
                    if (link[0].getURL().equals("tos")) {
                        policyDialog = new TermsDialog(HomeActivity.this, true).setListener(new TermsDialog.Listener() {
                            @Override
                            public void onDecline() {
                                // Declining the terms exits only when the location cancel
                                // behaviour says so; accepting does nothing.
                                if (locationMessages.getCancelBehavior().exitsApp()) {
                                    ExitActivity.exitApp(context);
                                }
                            }

                            @Override
                            public void onAccept() {

                            }
                        });
                        policyDialog.show();
                    } else if (link[0].getURL().equals("privacy-policy")) {
                        policyDialog = new PrivacyPolicyDialog(HomeActivity.this, true).setListener(new PrivacyPolicyDialog.Listener() {
                            @Override
                            public void onDecline() {
                                // Same exit rule as the terms dialog.
                                if (locationMessages.getCancelBehavior().exitsApp()) {
                                    ExitActivity.exitApp(context);
                                }
                            }

                            @Override
                            public void onAccept() {

                            }
                        });
                        policyDialog.show();
                    } else {
                        appConfig.openUrl(link[0].getURL());
                    }
                    // false lets a touch on a link carry on to the view, while true consumes
                    // touches anywhere else.
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Sizes each banner card to the computed pixel size. With scaling the side margins are
     * cleared, and with START offset the first card's left margin and the last card's right margin
     * are doubled, for example 8 px to 16 px.
     */
    private void bindBannerItem (int width, int height, boolean scaleOnScroll, CarouselOffset offsetType, ArrayList<BannerItem> bannerItems, View itemView, int position) {
        MaterialCardView cardView = itemView.findViewById(R.id.materialCardView);
        ImageView imageView = itemView.findViewById(R.id.imageView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.width = width;
        params.height = height;
        if (scaleOnScroll) {
            params.leftMargin = 0;
            params.rightMargin = 0;
        } else {
            if (offsetType == CarouselOffset.START) {
                if (position == 0) {
                    params.leftMargin = params.leftMargin * 2;
                }
                if (position == bannerItems.size() - 1) {
                    params.rightMargin = params.rightMargin * 2;
                }
            }
        }
        RequestCreator creator = Picasso.get().load(appConfig.imageUrl(bannerItems.get(position).getImage()));
        // A failed image load shows the broken-image drawable.
        creator.error(R.drawable.image_broken);
        creator.into(imageView);
        // Only banners with a non-empty url are clickable.
        if (!bannerItems.get(position).getUrl().isEmpty()) {
            cardView.setOnClickListener(view1 -> openBannerLink(bannerItems, position, view1));
        }
    }

    private void openBannerLink (ArrayList<BannerItem> bannerItems, int position, View view1) {
        appConfig.openUrl(bannerItems.get(position).getUrl());
    }

    private void openViewMore (JSONArray more, View view) {
        try {
            // A more array without a second entry does nothing on click.
            appConfig.openUrl(more.getString(1));
        } catch (JSONException e) {
        }
    }

    private ProductAdapter createProductAdapter (String title, ArrayList<CategoryItem> items, CategoryItem.Options options) {
        /*
        createProductAdapter(): creates the category grid adapter

        Parameters:
        - Title
        - Items
        - Options of the category section

        Return:
        - Recycler View Adapter with its click listener
         */
        ProductAdapter adapter = new ProductAdapter(items, options.getMaxVisible(), options.isCircleIcon(), false);
        adapter.setListener(new ProductAdapter.Listener() {
            @Override
            public void onItemClick(int position) {
                // Open clicked category
                Navigator.openCategory(HomeActivity.this, options.isCircleIcon(), adapter.getItem(position), options.isFromXProducts());
            }

            @Override
            public void onItemLongClick(int position) {
                // Show the product choices of the section
                new ProductChoicesDialog.Builder(HomeActivity.this, title, items, options.isCircleIcon()).create().show();
            }
        });
        // The category text colour is applied only when configured; otherwise the adapter's
        // default stays.
        if (!(options.getCategoryColor() == null || options.getCategoryColor().isEmpty())) {
            adapter.setTextColor(options.getCategoryColor());
        }
        return adapter;
    }

    /**
     * Re-reads config on every resume. When xproducts.show is present, a category section has been
     * rendered, and the flag differs from categoriesLoaded, the screen restarts without animation;
     * for example, a shown directory with show now false restarts to the normal category section.
     */
    private void fetchConfig () {
        final Map<String,String> requestParams = appConfig.defaultParams();
        requestParams.put("requests[0]", "config");
        apiClient.send(appConfig.apiUrl("get"), requestParams, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        appConfig.updateConfig(jsonObject);
                        JSONObject xProducts = (JSONObject)appConfig.getConfig("xproducts", new JSONObject());
                        if (xProducts.has("show")) {
                            Boolean showXProducts = xProducts.getBoolean("show");
                            if (categorySectionShown && showXProducts != categoriesLoaded) {
                                startActivity(getIntent().putExtra("animation", "none"));
                                finish();
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
            @Override
            public void onError(String error) {
            }
        });
    }
    /**
     * Shows the privacy policy from the server in a sheet without accept or decline. A missing
     * policy block, malformed JSON or a network error opens the privacy_url config value, or
     * "privacy-policy" when it is absent; success false only closes the loading dialog.
     */
    private void fetchPrivacyPolicy () {
        final Map<String,String> requestParams = appConfig.defaultParams();
        apiClient = new NetworkTask(HomeActivity.this);
        final AppDialog progressDialog = new AppDialog.Builder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        requestParams.put("requests[0]", "privacy_policy");
        progressDialog.show();
        apiClient.send(appConfig.apiUrl("get"), requestParams, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("privacy_policy")) {
                            jsonObject = jsonObject.getJSONObject("privacy_policy");
                            String content = jsonObject.getString("content");
                            showPrivacyPolicySheet(content, false);
                        } else {
                            appConfig.openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException e) {
                    appConfig.openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
                }
            }
            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                appConfig.openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
            }
        });
    }
    /**
     * showOptions false hides disagree and turns agree into a full-width close button. Agree is
     * disabled until the page finishes loading, and navigation from links is blocked.
     */
    final void showPrivacyPolicySheet (String content, boolean showOptions) {
        final View v = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView)v.findViewById(R.id.title)).setText(R.string.privacy_policy);
        final WebView webView = v.findViewById(R.id.webView);
        if (!showOptions) {
            v.findViewById(R.id.disagree).setVisibility(GONE);
            MaterialButton agreeButton = v.findViewById(R.id.agree);
            agreeButton.setText(R.string.close);
            agreeButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        v.findViewById(R.id.progressLayout).setVisibility(GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.setVisibility(GONE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                v.findViewById(R.id.agree).setEnabled(true);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // The user agent is set before loadHtml so the policy content loads with it.
        webView.getSettings().setUserAgentString("WebView");
        appConfig.loadHtml(this, webView, content);
        v.findViewById(R.id.agree).setEnabled(false);
        createBottomSheet(v).show();
    }
    private BottomSheetDialog createBottomSheet (View v) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(v);
        // The sheet can only be closed through its buttons
        bottomSheetDialog.setCancelable(false);
        final DialogInterface.OnShowListener listener =
                dialog -> setupPrivacySheet(v, dialog);
        bottomSheetDialog.setOnShowListener(listener);
        return bottomSheetDialog;
    }
    /**
     * Dialog button handler that does nothing beyond the dialog's own dismissal.
     */
    private static void noOp(DialogInterface dialog, int which) {
    }
    private void openNotificationSettings(DialogInterface dialogInterface, int i) {
        Intent settingsIntent = new Intent();
        // Opens this app's notification settings in a new task. The plain app_package and app_uid
        // extras and EXTRA_APP_PACKAGE are all set, covering settings screens that read either
        // form.
        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.putExtra("app_package", getPackageName());
        settingsIntent.putExtra("app_uid", getApplicationInfo().uid);
        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(settingsIntent);
    }
    private static void configureDialogBrightness(AlertDialog dialog, DialogInterface dialogInterface) {
        Window window = dialog.getWindow();
        // Throws NullPointerException if the dialog has no window; otherwise the screen stays on
        // at full brightness while the dialog is shown.
        Objects.requireNonNull(window);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        dialog.getWindow().setAttributes(lp);
    }

    private void setupPrivacySheet (View v, DialogInterface dialog) {
        v.findViewById(R.id.disagree).setOnClickListener(view -> onPrivacyDisagree(dialog, view));
        v.findViewById(R.id.agree).setOnClickListener(view -> onPrivacyAgree(dialog, view));
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        if (d.getWindow() != null) {
            // Removes the dim behind the sheet.
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // A peek height equal to the content's height opens the sheet showing all of its
            // content.
            behavior.setPeekHeight(v.getHeight());
        }
    }
    private void onPrivacyDisagree(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        // Disagreeing exits the app.
        ExitActivity.exitApp(context);
    }
    private void onPrivacyAgree(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        // Storing false stops later launches from requesting the policy. In the sheet opened from
        // the drawer, the close button is this same view, so closing it stores false too.
        appConfig.getPreferences().edit().putBoolean("show_privacy_policy", false).apply();
    }
    private void openAppSettings(DialogInterface di, int i) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this package's app details screen so permissions can be granted manually; with no
        // history and excluded from recents, it does not stay in the back stack.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
    private void onLocationCancel(DialogInterface dialogInterface, int i) {
        // Cancelling the GPS dialog exits only when the configured cancel behaviour says so.
        if (locationMessages.getCancelBehavior().exitsApp()) {
            ExitActivity.exitApp(context);
        }
    }
    private void onPermissionCancel(DialogInterface dialogInterface, int i) {
        // Same exit rule for the permission-denied dialog.
        if (locationMessages.getCancelBehavior().exitsApp()) {
            ExitActivity.exitApp(context);
        }
    }
    private void openLocationSettings(DialogInterface dialogInterface, int i) {
        // Set before launching so onLocationSettingsResult knows the result belongs to this
        // request.
        pendingRequestCode = settingsRequestCode;
        settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    private void checkLocationService() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            // Only the GPS provider is checked; network location alone counts as disabled.
            boolean locationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!locationEnabled) {
                String message = locationMessages.getServiceDisabledMessage();
                final View customView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                final TextView text = customView.findViewById(R.id.message);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    text.setText(Html.fromHtml(message));
                }
                // Links in the message are handled by createLinkTouchListener instead of link
                // movement.
                text.setOnTouchListener(createLinkTouchListener(text));
                // Non-cancelable: the user must cancel, which may exit, or open settings, which
                // leads to a re-check.
                new MaterialAlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setView(customView)
                        .setNegativeButton(R.string.cancel, this::onLocationCancel)
                        .setPositiveButton(R.string.open_settings, this::openLocationSettings)
                        .show();
                return;
            }
            // GPS is on, so the geolocation page loads; a null LocationManager skips both the
            // dialog and the page.
            setupGeolocationWebView();
        }
    }

    private void openProductChoices (String title, List<Integer> contents, View v) {
        Intent intent = new Intent(context, ProductChoicesActivity.class);
        intent.putExtra("title", title);
        // The ids go as List.toString text, for example "[3, 7, 9]".
        intent.putExtra("product", contents.toString());
        startActivity(intent);
    }
    private void onLocationSettingsResult(ActivityResult result) {
        if (pendingRequestCode == settingsRequestCode) {
            // A result other than RESULT_OK re-runs the GPS check, which shows the dialog again
            // while GPS is still off or loads the geolocation page once it is on; RESULT_OK does
            // nothing.
            if (result.getResultCode() != Activity.RESULT_OK) {
                checkLocationService();
            }
        }
    }
    private void handlePermissionResults (Map<String,Boolean> isGranted) {
        // A notification result returns here in every case, so the location request is not started
        // afterwards.
        if (pendingRequestCode == notificationRequestCode) {
            // The explanation dialog appears only on an explicit denial; a missing entry shows
            // nothing.
            if (Boolean.FALSE.equals(isGranted.get("android.permission.POST_NOTIFICATIONS"))) {
                String message;
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                    builder.setTitle(getString(R.string.info));
                    builder.setCancelable(false);
                    message = getString(R.string.notification_alert_message);
                    // {APP_NAME} in the message is replaced by the app_name string.
                    message =  message.replace("{APP_NAME}", getString(R.string.app_name));
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.open_settings, this::openNotificationSettings);
                    builder.setPositiveButton(R.string.close, HomeActivity::noOp);
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(dialog1 -> configureDialogBrightness(dialog, dialog1));
                    dialog.show();
            }
            return;
        }
        // Only the fine location entry is acted on; other keys in the result map are ignored.
        for(Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
            if (entry.getKey().equals("android.permission.ACCESS_FINE_LOCATION")) {
                boolean granted = entry.getValue();
                if (granted) {
                    checkLocationService();
                    return;
                }
                String message = locationMessages.getDeniedMessage();
                // An empty denied message shows no dialog and only applies the exit rule.
                if (message.isEmpty()) {
                    if (locationMessages.getCancelBehavior().exitsApp()) {
                        ExitActivity.exitApp(context);
                    }
                    return;
                }
                final View customView = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                final TextView text = customView.findViewById(R.id.message);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    text.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    text.setText(Html.fromHtml(message));
                }
                text.setOnTouchListener(createLinkTouchListener(text));
                new MaterialAlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.permission_request)
                        .setView(customView)
                        .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                        .setPositiveButton(R.string.open_permissions, this::openAppSettings)
                        .show();
                return;
            }
        }
    }

    private void refreshPage (SwipeRefreshLayout swipeRefresh) {
        // The spinner is stopped, then the screen restarts from its own intent; launch extras were
        // already removed in onCreate, so they don't run again.
        swipeRefresh.setRefreshing(false);
        startActivity(getIntent().putExtra("animation", "none"));
        finish();
    }

    private void onRefresh (SwipeRefreshLayout swipeRefresh) {
        // The restart happens 1000 ms after the swipe.
        new Handler().postDelayed(() -> refreshPage(swipeRefresh), 1000);
    }



    private void toggleProductImages (HorizontalVoucherAdapter adapter, View view) {
        // Does nothing until both listWidth and gridWidth have been measured.
        if (gridWidth == 0 || listWidth == 0) {
            return;
        }
        // Toggle
        if (appConfig.isShowImages()) {
            // The setting is global and later sections read it, but only this adapter is updated
            // now. Hidden images use the list width; shown images use the grid width in grid mode.
            appConfig.setShowImages(false);
            adapter.setItemWidth(listWidth); // Set width to list
            adapter.setShowImages(false);
            SnackbarHelper.make(context, getString(R.string.image_hidden), 0, SnackbarHelper.INFO).show();
        } else {
            appConfig.setShowImages(true);
            adapter.setItemWidth(appConfig.getViewMode().equals("grid") ? gridWidth : listWidth); // Set width GridWidth if mode is grid or ListWidth
            adapter.setShowImages(true);
            SnackbarHelper.make(context, getString(R.string.image_showing), 0, SnackbarHelper.INFO).show();

        }
    }

    private void toggleProductLayout (RecyclerView recyclerView, GridVoucherAdapter adapter, View view) {
        // Toggle
        if (appConfig.isShowImages()) {
            appConfig.setShowImages(false);
            recyclerView.setLayoutManager(appConfig.getLayoutManager(false));
            adapter.setShowImages(false);
            SnackbarHelper.make(context, getString(R.string.image_hidden), 0, SnackbarHelper.INFO).show();
        } else {
            appConfig.setShowImages(true);
            recyclerView.setLayoutManager(appConfig.getLayoutManager(true));
            adapter.setShowImages(true);
            SnackbarHelper.make(context, getString(R.string.image_showing), 0, SnackbarHelper.INFO).show();

        }
    }
}
