/*
 * Shows an order form for one product: a customer ID field, an optional phone field, and tabs of
 * vouchers grouped by provider, where each voucher opens a FormDialogHelper answered by
 * ItemListener. onCreate resolves the product from intent extras and reads cached vouchers and
 * validators from appConfig. It then builds the form with refreshForm, or first fetches fresh data
 * through loadOrderData. While the phone number is typed, validator regexes decide which provider
 * tabs appear. Camera scanning, speech input and the date picker write into scanTarget or a given
 * field, with permission prompts and link-aware HTML messages taken from the permission config.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import adapter.ProviderPagerAdapter;
import adapter.VoucherAdapter;

import app.joytronik.com.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;
import com.squareup.picasso.Picasso;

import dialog.AppDialog;
import dialog.FormDialogHelper;
import dialog.PrivacyPolicyDialog;
import dialog.TermsDialog;
import dialog.ToastHelper;

import fragments.VoucherListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import model.PermissionConfig;
import model.Product;
import model.Voucher;

import util.NetworkTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scanner.ScannerView;

public class OrderActivityV2 extends BaseActivity implements ScannerView.ResultHandler {
    TabLayout tabs;
    ViewPager2 pager;
    TabLayoutMediator tabMediator;
    /**
     * Maps provider ID, as a string, to display name; refreshForm rebuilds it from items, keeping
     * the first name seen for each ID.
     */
    HashMap<String, String> providerNames;
    /**
     * Each entry carries a "regex" string and a "providers" array of integer IDs, read by
     * updateProvidersForInput.
     */
    JSONArray validators;
    Product order;
    /**
     * Set in onCreate from the "provider_id" or "provider_ids" extras; refreshForm resets both
     * when no loaded voucher belongs to selectedProviderId.
     */
    boolean hasPreselectedProvider = false;
    int selectedProviderId = 0;
    /**
     * Chosen by refreshForm from the customer ID label, at most one at a time; they steer
     * ItemListener.onSecondaryField and the customer ID icon in showItemDialog.
     */
    boolean barcodeMode, dateMode;
    /**
     * Last phone input that matched a validator; any later input starting with it skips matching
     * in updateProvidersForInput. Cleared when nothing matches and after each reload.
     */
    String lastMatchedInput;
    /**
     * Insertion-ordered provider ID to optional tab label, parsed from the "provider_ids" extra;
     * null when that extra is absent.
     */
    LinkedHashMap<String, String> providerIds;
    ArrayList<Voucher> items;

    /**
     * Kept in a field so refreshForm and the watcher itself can detach this exact instance.
     */
    TextWatcher phoneTextWatcher;

    TextInputEditText customerIdField, phoneField;

    TextInputLayout customerIdLabel, phoneNumberLabel;


    /**
     * Runs before each refresh, so the mode always follows the current product's label and not an
     * earlier one.
     */
    private void clearState() {
        barcodeMode = false;
        dateMode = false;
    }

    /**
     * Rebuilds the form from items and order. Provider tabs appear right away only when some
     * voucher belongs to selectedProviderId; otherwise the preselection is dropped and tabs wait
     * for phone input. The "phone" and "customer_id" intent extras are applied last, so they win
     * over the stored user phone.
     */
    private void refreshForm() {
        clearState();
        providerNames = new HashMap<>();
        boolean selectedProviderFound = false;
        // A single pass both checks whether selectedProviderId has vouchers and collects provider
        // names.
        for (int i = 0; i < items.size(); ++i) {
            Voucher item = items.get(i);
            if (item.getProviderId() == selectedProviderId) {
                selectedProviderFound = true;
            }
            if (!providerNames.containsKey(String.valueOf(item.getProviderId()))) {
                providerNames.put(String.valueOf(item.getProviderId()), item.getProviderName());
            }
        }
        if (selectedProviderFound) {
            // With a fixed provider set, typing a phone number no longer rebuilds the tabs, since
            // the watcher is detached.
            phoneField.removeTextChangedListener(phoneTextWatcher);
            ArrayList<String> providers = new ArrayList<>();
            // Tabs follow the order of the "provider_ids" extra; a single "provider_id" gives one
            // tab.
            if (providerIds != null) {
                for (Object key : providerIds.keySet()) {
                    providers.add(String.valueOf(key));
                }
            } else {
                providers.add(String.valueOf(selectedProviderId));
            }
            setupTabs(providers);
        } else {
            hasPreselectedProvider = false;
            selectedProviderId = 0;
        }

        LinearLayout customerIdLayout = findViewById(R.id.customerIdLayout),
                phoneLayout = findViewById(R.id.phoneLayout);

        if (order.getCustomerIdLabel() != null) {
             customerIdLabel.setHint(order.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);

            // Checks are case-insensitive; a label holding both barcode text and "tanggal" gets
            // barcodeMode, as it is tested first.
            if (order.getCustomerIdLabel().toLowerCase().contains("barcode") || order.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                barcodeMode = true;
            } else if (order.getCustomerIdLabel().toLowerCase().contains("tanggal")) {
                dateMode = true;
            }
            if (!hasPreselectedProvider) {
                customerIdField.requestFocus();
            }
        }

        // When the phone is not required and still empty, the stored "user_phone" preference fills
        // it, so the hidden field still carries a value.
        if (!order.isPhoneRequired() && phoneField.getText() != null && phoneField.getText().toString().isEmpty()) {
            phoneField.setText(appConfig.getPreferences().getString("user_phone", ""));
        }
        phoneLayout.setVisibility(order.isPhoneRequired() ? View.VISIBLE : View.GONE);

        // With the phone row gone the customer ID row is last, so its bottom margin is dropped.
        if (customerIdLayout.getVisibility() == View.VISIBLE && phoneLayout.getVisibility() == View.GONE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customerIdLayout.getLayoutParams();
            params.bottomMargin = 0;
        }

        // Focus goes to the phone field only without a preselected provider; it comes after the
        // customer ID request, so the phone field wins when both rows show.
        if (!hasPreselectedProvider && phoneLayout.getVisibility() == View.VISIBLE) {
            phoneField.requestFocus();
        }

        if (getIntent().getStringExtra("phone") != null) {
            phoneField.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdField.setText(getIntent().getStringExtra("customer_id"));
        }
    }

    /**
     * Builds one VoucherListFragment page per provider ID, each holding that provider's items in
     * list order, then binds the tabs to the pager. Every ID must parse as an integer or
     * Integer.parseInt throws. Both views are hidden first, so an empty list leaves them hidden.
     */
    private void setupTabs(ArrayList<String> providers) {
        pager.setVisibility(View.GONE);
        tabs.setVisibility(View.GONE);

        if (providers.size() > 0) {
            tabs.removeAllTabs();
            ProviderPagerAdapter adapter = new ProviderPagerAdapter(getSupportFragmentManager(), getLifecycle());

            for (int i = 0; i < providers.size(); ++i) {
                ArrayList<Voucher> providerVouchers = new ArrayList<>();
                for (int j = 0; j < items.size(); ++j) {
                    Voucher item = items.get(j);
                    if (item.getProviderId() == Integer.parseInt(providers.get(i))) {
                        providerVouchers.add(item);
                    }
                }

                // Tapping a voucher opens its form dialog; the page title is the provider name, or
                // null for an ID missing from providerNames.
                adapter.addPage(new VoucherListFragment(this, providerVouchers, (listAdapter, position, voucher) -> showItemDialog(listAdapter, position, voucher)),
                        providers.get(i),
                        providerNames.get(providers.get(i)) != null ?
                                providerNames.get(providers.get(i)) : null);
            }

            pager.setAdapter(adapter);

            TabLayoutMediator tm = new TabLayoutMediator(tabs, pager,
                    (tab, position) -> configureTab(adapter, tab, position));

            // The mediator of the pages this replaces lets go of the tabs and the pager first.
            if (tabMediator != null) {
                tabMediator.detach();
            }
            // Kept so the next setupTabs call can detach it before attaching a new one.
            tabMediator = tm;
            tm.attach();

            // The outer edges get 16dp and the inner gaps 6dp. With three tabs: first 16/6, middle
            // 6/6, last 6/16; a lone tab gets 16/6.
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // Child 0 of the TabLayout is treated as the strip whose children are the tab
                // views, in tab order.
                View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                int spacing = tabs.getTabCount() == 1 || i == 0 ? dpToPx(16) : dpToPx(6),
                    spacingEnd = tabs.getTabCount() == 1 || i == 0 ? dpToPx(6) :
                            i == tabs.getTabCount() - 1 ? dpToPx(16) : dpToPx(6);

                p.setMargins(spacing, 0, spacingEnd, 0);
                tab.requestLayout();
            }

            ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
            int tabLayoutSize = vg.getChildCount();

            // Walks each tab view's children and sets the app typeface in bold on every TextView
            // found.
            for (int i = 0; i < tabLayoutSize; i++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(i);
                int tabChildCnt = vgTab.getChildCount();
                for (int j = 0; j < tabChildCnt; j++) {
                    View tabViewChild = vgTab.getChildAt(j);
                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(getAppTypeface(), Typeface.BOLD);
                    }
                }
            }

            tabs.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When GPS is off, shows a non-cancelable dialog offering location settings or cancel; when it
     * is on, shows an AppDialog bound to this activity. Nothing happens if the location service is
     * unavailable.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String msg = locationStrings.getServiceDisabledMessage();
                View v = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                TextView message = v.findViewById(R.id.message);
                // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use
                // the one-argument form.
                message.setText(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg,
                                Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                // Lets the "tos" and "privacy-policy" links inside the message open their dialogs.
                message.setOnTouchListener(createLinkTouchListener(message));
                new MaterialAlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setView(v)
                        .setNegativeButton(R.string.cancel, (dialog, i) -> onLocationDialogCancel(dialog, i))
                        .setPositiveButton(R.string.open_settings, (dialog, i) -> openLocationSettings(dialog, i))
                        .show();
            } else {
                new AppDialog.Builder(context).setActivity(this, true).build().show();
            }
        }
    }


    /**
     * Sends one "get" request for balance, validators and this product's vouchers behind a
     * non-cancelable wait dialog, which is dismissed on both outcomes. On success it caches
     * validators and vouchers in appConfig, stores the balance string, clears lastMatchedInput and
     * rebuilds the form; forceReload also replays the phone text.
     */
    private void loadOrderData(boolean forceReload) {
        AppDialog d = new AppDialog.Builder(context).setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        d.show();

        Map<String, String> post = appConfig.defaultParams();
        post.put("requests[0]", "balance");
        post.put("requests[2]", "validators");
        post.put("requests[vouchers][product]", order.getCode());

        new NetworkTask(this)
                .send(appConfig.apiUrl("get"), post, new NetworkTask.ResponseListener() {
                    @Override
                    public void onError(String message) {
                        d.dismiss();
                        ToastHelper.show(context, message, false);
                    }

                    @Override
                    public void onSuccess(String result) {
                        d.dismiss();

                        try {
            JSONObject obj = new JSONObject(result);

                            if (obj.getBoolean("success")) {

                                if (obj.has("validators")) {
                                    validators = obj.getJSONObject(
                                            "validators").getJSONArray("results");

                                    appConfig.setValidators(validators);
                                }

                                if (obj.has("vouchers")) {
                                    appConfig.setVouchers(order.getCode(),
                                            obj.getJSONObject("vouchers").getJSONArray("results"));

                                    // Reread through appConfig with providerIds, the same call
                                    // onCreate uses, so both paths produce items the same way.
                                    items = appConfig.getVouchers(order.getCode(), providerIds);
                                }

                                SharedPreferences prefs = appConfig.getPreferences();
                                // A reply without a balance object throws JSONException, which
                                // skips refreshForm and shows the exception message as a toast.
                                prefs.edit().putString("balance_str",
                                        obj.getJSONObject("balance").getJSONObject("results").getString(
                                                "balance_str")).apply();
                                // Cleared so the next phone text runs every validator again
                                // against the new data.
                                lastMatchedInput = null;

                                refreshForm();

                                // Setting the same text again fires any attached phone watcher, so
                                // tabs are recomputed for the number already typed.
                                if (forceReload && phoneField.getText() != null) {
                                    phoneField.setText(phoneField.getText().toString());
                                }
                            } else {
                                ToastHelper.show(context, obj.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            ToastHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }
                });

    }

    /**
     * Opens an editable form dialog for one voucher, prefilled with the current phone and customer
     * ID. The customer ID icon reflects barcodeMode or dateMode, and ItemListener routes the
     * dialog's callbacks back to this activity.
     */
    private void showItemDialog(VoucherAdapter listAdapter, int position, Voucher item) {
        FormDialogHelper dialog = new FormDialogHelper(this);
        // Check changes write back through setItemChecked to the voucher at the tapped position.
        dialog.setOnItemCheckedListener((index, checked) -> setItemChecked(listAdapter, position, index, checked));
        dialog.setEditable(true);
        dialog.setVoucher(item);
        if (phoneField.getText() != null)
            dialog.setPhone(phoneField.getText().toString());

        if (customerIdField.getText() != null) {
            dialog.setCustomerId(customerIdField.getText().toString());
            if (barcodeMode) {
                dialog.setCustomerIdIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
            } else if (dateMode) {
                dialog.setCustomerIdIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
            }
        }
        dialog.setListener(new ItemListener(this));
        dialog.show();
    }

    /**
     * Reads the voucher, updates its checked state and stores it back at the same adapter
     * position.
     */
    private static void setItemChecked(VoucherAdapter listAdapter, int position, int index, boolean checked) {
        Voucher item = listAdapter.getItem(position);
        item.setChecked(checked);
        listAdapter.setItem(position, item);
    }


    /**
     * Tab text is the providerIds label for the page's ID when that label is non-empty, else the
     * adapter's page title. With the extra "5|Promo;7", page 5 shows "Promo" and page 7 shows its
     * provider name.
     */
    private void configureTab(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText((providerIds != null ? (providerIds.get(adapter.getPageId(position)) != null &&
                !Objects.requireNonNull(providerIds.get(
                        adapter.getPageId(position))).isEmpty() ?
                providerIds.get(adapter.getPageId(position)) : adapter.getPageTitle(position)) :
                adapter.getPageTitle(position)));
    }

    /**
     * The app exits only if the configured cancel behavior says so; otherwise the dialog just
     * closes.
     */
    private void onLocationDialogCancel(DialogInterface dialog, int i) {
        if (locationStrings.getCancelBehavior().exitsApp())
            ExitActivity.exitApp(context);
    }

    private void openLocationSettings(DialogInterface dialog, int i) {
        // Recorded so handleActivityResult knows the returning result comes from location
        // settings.
        pendingRequest = requestLocation;
        activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Dispatches on pendingRequest, since one launcher serves both location settings and speech.
     * Returning from settings without RESULT_OK runs checkLocationService again, which re-prompts
     * while GPS stays off. A speech result puts its first match, with all whitespace removed, into
     * scanTarget: "12 34 56" becomes "123456".
     */
    private void handleActivityResult(ActivityResult result) {
        if (pendingRequest == requestLocation) {
            if (result.getResultCode() != RESULT_OK) {
                checkLocationService();
            }
        } else if (pendingRequest == requestSpeech && result.getResultCode() == RESULT_OK) {
            Intent i = result.getData();
            if (scanTarget != null) {
                ArrayList<String> matches
                        = i.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                scanTarget.setText(matches.get(0).replaceAll("\\s+", ""));
            }
        }
    }

    private void onPermissionDialogCancel(DialogInterface dialog, int i) {
        if (locationStrings.getCancelBehavior().exitsApp())
            ExitActivity.exitApp(context);
    }


    /**
     * The picked value goes to the phone field through setFieldValue.
     */
    private void onPhoneContactClick(View v) {
        pickValue((result, format, type)
                -> onPhoneContactPicked(result, format, type));
    }

    private void onCustomerCameraClick(View v) {
        startScan(customerIdField);
    }

    private void onPhoneCameraClick(View v) {
        startScan(phoneField);
    }

    private void onCustomerSpeechClick(View v) {
        startSpeechInput(customerIdField);
    }

    private void onPhoneSpeechClick(View v) {
        startSpeechInput(phoneField);
    }

    /**
     * Opens this app's system details page, where denied permissions can be granted; the flags
     * start it in a new task and keep it out of history and recents.
     */
    private void openAppSettings(DialogInterface dialog, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Acts only on the fine location entry. Granted runs checkLocationService; denied shows the
     * configured message with a way to app settings, or, when that message is empty, exits the app
     * if the denied behavior says so.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> perms : result.entrySet()) {
            if (perms.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (perms.getValue()) {
                    checkLocationService();
                } else {
                    String msg = locationStrings.getDeniedMessage();

                    if (!msg.isEmpty()) {
                        View v = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                        TextView message = v.findViewById(R.id.message);
                        message.setText(
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg,
                                        Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                        message.setOnTouchListener(createLinkTouchListener(message));

                        new MaterialAlertDialogBuilder(context)
                                .setCancelable(false)
                                .setTitle(R.string.permission_request)
                                .setView(v)
                                .setNegativeButton(R.string.cancel, (dialog, i) -> onPermissionDialogCancel(dialog, i))
                                .setPositiveButton(R.string.open_permissions,
                                        (dialog, i) -> openAppSettings(dialog, i))
                                .show();
                        // The shown dialog takes over, so the exit check below is skipped for this
                        // entry.
                        continue;
                    }

                    if (locationStrings.getDeniedBehavior().exitsApp()) {
                        ExitActivity.exitApp(context);
                    }
                }
            }
        }
    }

    /**
     * Maps the touch to a character offset and looks for a URLSpan there. "tos" and
     * "privacy-policy" open in-app dialogs whose decline may exit the app; any other URL goes to
     * appConfig.openUrl. The message text must be Spanned, as it is when set from Html.fromHtml,
     * or the cast fails.
     */
    private View.OnTouchListener createLinkTouchListener(TextView message) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = message.getText();
                Spanned buffer = (Spanned) text;
                int off = appConfig.getOffsetForPosition(message, event.getX(), event.getY());
                URLSpan[] urls = buffer.getSpans(off, off, URLSpan.class);

                if (urls.length > 0) {
                    Dialog d;
                    if (urls[0].getURL().equals("tos")) {
                        d = new TermsDialog(OrderActivityV2.this, true)
                                .setListener(new TermsDialog.Listener() {
                                    @Override
                                    public void onAccept() {
                                        // DO NOTHING
                                    }

                                    @Override
                                    public void onDecline() {
                                        if (locationStrings.getCancelBehavior().exitsApp()) {
                                            ExitActivity.exitApp(context);
                                        }
                                    }
                                });

                    } else if (urls[0].getURL().equals("privacy-policy")) {
                        d = new PrivacyPolicyDialog(OrderActivityV2.this, true).setListener(new PrivacyPolicyDialog.Listener() {
                            @Override
                            public void onAccept() {
                                // DO NOTHING
                            }

                            @Override
                            public void onDecline() {
                                if (locationStrings.getCancelBehavior().exitsApp()) {
                                    ExitActivity.exitApp(context);
                                }
                            }
                        });
                    } else {
                        appConfig.openUrl(urls[0].getURL());
                        return false;
                    }

                    d.show();
                    return false;
                }

                // Touches outside a link are consumed, so the message view itself does nothing
                // with them.
                return true;
            }
        };
    }

    private void onNavigateUp(View v) {
        onBackPressed();
    }


    /**
     * The picked value goes to the customer ID field through setFieldValue.
     */
    private void onCustomerContactPicked(String result, String format, String type) {
        setFieldValue(customerIdField, result);
    }

    private void onCustomerContactClick(View v) {
        pickValue((result, format, type)
                -> onCustomerContactPicked(result, format, type));
    }


    private void onPhoneContactPicked(String result, String format, String type) {
        setFieldValue(phoneField, result);
    }


    /**
     * Forces a network reload; returning false leaves the click unmarked as consumed.
     */
    private boolean onRefreshSelected(MenuItem menuItem) {
        loadOrderData(true);
        return false;
    }

    /**
     * Negative button of the camera denial dialog: the dialog closes and nothing else happens.
     */
    private static void ignoreDialog(DialogInterface d, int i) {

    }

    /**
     * Same app details page as openAppSettings, reached from the camera denial dialog.
     */
    private void openAppSettingsDialog(DialogInterface dialog, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private void onCameraDialogCancel(DialogInterface dialog, int i) {
        if (locationStrings.getCancelBehavior().exitsApp())
            ExitActivity.exitApp(context);
    }

    /**
     * Request code 101 is the one onRequestPermissionsResult checks before opening the scanner.
     */
    private void requestCameraPermission(DialogInterface dialog, int i) {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
    }

    /**
     * After the sheet is shown, its peek height is set to the full screen height so even the
     * collapsed sheet spans the screen; the camera then starts with this activity as result
     * handler.
     */
    private void onScannerSheetShown(DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                .findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            BottomSheetBehavior bottomSheetBehavior
                    = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(metrics.heightPixels);
            scanner.setResultHandler(
                    this);
            scanner.startCamera();
        }
    }

    /**
     * Stops the camera and drops the scanner, so onResume does not restart it after the sheet
     * closes.
     */
    private void onScannerSheetDismissed(DialogInterface dialog) {
        if (scanner != null) {
            scanner.stopCamera();
            scanner = null;
        }
    }

    /**
     * Writes the date as day/month/year with two-digit day and month; CalendarView months start at
     * 0, hence the +1. Month 0 and day 5 give "05/01/" followed by the year.
     */
    private static void setDateFromPicker(EditText editText, DialogInterface dialog, CalendarView calendarView, int year, int month, int dayOfMonth) {
        String dd = String.valueOf(dayOfMonth);
        String mm = String.valueOf(month + 1);
        String yyyy = String.valueOf(year);

        editText.setText((dd.length() == 1 ? "0" + dd : dd)
                + "/" + (mm.length() == 1 ? "0" + mm : mm) + "/" + yyyy);

        dialog.dismiss();
    }


    /**
     * Bound once the dialog shows, so the listener has the DialogInterface to dismiss; tapping a
     * date fills the field and closes the dialog.
     */
    private static void attachDatePicker(CalendarView picker, EditText editText, DialogInterface dialog) {
        picker.setOnDateChangeListener(
                (calendarView, year, month, dayOfMonth) ->
                        setDateFromPicker(editText, dialog, calendarView, year, month, dayOfMonth));
    }

    /**
     * Tells which launch the next activityLauncher result belongs to: requestLocation or
     * requestSpeech; 0 before any launch.
     */
    int pendingRequest = 0;

    /**
     * Runs every validator regex against the normalized phone input and collects their provider
     * IDs that exist in providerNames, in first-seen order. Any match rebuilds the tabs; no match
     * hides them. A match is remembered, so typing "0812" after "081" matched skips all work.
     */
    private void updateProvidersForInput(String input) {
        if (lastMatchedInput != null && input.startsWith(lastMatchedInput)) {
            return;
        }
        try {
            ArrayList<String> providers = new ArrayList<>();
            for (int i = 0; i < validators.length(); i++) {
                JSONObject v = validators.getJSONObject(i);

                // find() accepts a match anywhere in the input unless the regex itself is
                // anchored.
                java.util.regex.Matcher m = Pattern.compile(v.getString("regex")).
                        matcher(input);
                if (m.find()) {
                    lastMatchedInput = input;
                    JSONArray providerIds = v.getJSONArray("providers");

                    for (int j = 0; j < providerIds.length(); ++j) {
                        String id = String.valueOf(providerIds.getInt(j));

                        // IDs without loaded vouchers are skipped, and an ID named by several
                        // validators is added once.
                        if (providerNames.containsKey(id) && !providers.contains(id)) {
                            providers.add(id);
                        }
                    }
                }
            }

            if (providers.size() > 0) {
                setupTabs(providers);
            } else {
                pager.setVisibility(View.GONE);
                tabs.setVisibility(View.GONE);
                // Cleared so the next keystroke tries the validators again.
                lastMatchedInput = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values stored in pendingRequest to tell launcher results apart.
     */
    final int
            requestLocation = 1, requestCamera = 2,
            requestSpeech = 3;

    /**
     * Messages and cancel or deny behaviors from appConfig's permission config, loaded in
     * onCreate.
     */
    PermissionConfig.Camera cameraStrings;
    PermissionConfig.Location locationStrings;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-slide exit animation, mirroring the left-slide entry set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    ActivityResultLauncher<Intent> activityLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Field the next scan or speech result is written into; set by startScan and startSpeechInput.
     */
    EditText scanTarget;

    /**
     * Launchers are registered at the start, as the Activity Result API needs them registered
     * before the activity starts. The product must resolve before views are filled, and the form
     * is built from cache only when both vouchers and validators are present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationStrings = appConfig.getPermissionConfig().getLocation();
        cameraStrings = appConfig.getPermissionConfig().getCamera();

        activityLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        this::handleActivityResult);

        permissionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        this::onPermissionsResult);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity_v2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(""); // disable header title

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener((v) -> onNavigateUp(v));
        }

        // Product key priority: "product_id", then "key", then "id"; with none of them the screen
        // closes.
        String productId;
        if (getIntent().getStringExtra("product_id") == null) {
            if (getIntent().getStringExtra("key") == null) {
                if (getIntent().getStringExtra("id") == null) {
                    productId = null;
                } else {
                    productId = getIntent().getStringExtra("id");
                }
            } else {
                productId = getIntent().getStringExtra("key");
            }
        } else {
            productId = getIntent().getStringExtra("product_id");
        }

        if (productId == null) {
            onBackPressed();
            return;
        }

        // A non-zero "provider_id" fixes one provider; otherwise "provider_ids" holds "id|name"
        // pairs split by ";" and the first ID becomes the selection. "5|Promo;7" gives {5:
        // "Promo", 7: ""} with 5 selected; each ID must parse as an integer.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            hasPreselectedProvider = true;
            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        } else {
            if (getIntent().hasExtra("provider_ids")) {
                String[] providers = getIntent().getStringExtra("provider_ids").split(";");
                providerIds = new LinkedHashMap<>();

                for (String s : providers) {
                    String[] vals = s.split("\\|", 2);
                    String id = vals[0];
                    String name = vals.length > 1 ? vals[1] : "";
                    providerIds.put(id, name);
                    if (selectedProviderId == 0) {
                        hasPreselectedProvider = true;
                        selectedProviderId = Integer.parseInt(id);
                    }
                }
            }
        }

        // An unknown product code also closes the screen.
        order = appConfig.getProduct(productId);

        if (order == null) {
            onBackPressed();
            return;
        }

        items = appConfig.getVouchers(order.getCode(), providerIds);
        validators = appConfig.getValidators();

        customerIdField = findViewById(R.id.customerID);
        phoneField = findViewById(R.id.phoneNumber);
        customerIdLabel = findViewById(R.id.customerIdLabel);
        phoneNumberLabel = findViewById(R.id.phoneNumberLabel);
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        // The watcher detaches itself while tabs are rebuilt, so text changes during the update
        // cannot re-enter it.
        phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneField.removeTextChangedListener(this);

                updateProvidersForInput(normalizePhoneNumber(s.toString()));

                phoneField.addTextChangedListener(this);
            }
        };
        phoneField.addTextChangedListener(phoneTextWatcher);

        if (order.getCustomerIdLabel() != null && !order.getCustomerIdLabel().isEmpty()) {
            this.customerIdLabel.setHint(order.getCustomerIdLabel());
        }

        if (order.getPhoneLabel() != null && !order.getPhoneLabel().isEmpty()) {
            this.phoneNumberLabel.setHint(order.getPhoneLabel());
        }

        // For the customer ID, "number" and "email" get their own input types and any other value
        // plain text; the phone field below defaults the other way, to numbers unless "text" or
        // "email".
        if (order.getCustomerIdType() != null) {
            if (order.getCustomerIdType().equals("number")) {
                this.customerIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (order.getCustomerIdType().equals("email")) {
                this.customerIdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                this.customerIdField.setInputType(InputType.TYPE_CLASS_TEXT);
            }

        }

        if (order.getPhoneType() != null) {
            if (order.getPhoneType().equals("text")) {
                this.phoneField.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (order.getPhoneType().equals("email")) {
                this.phoneField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else {
                this.phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

        }

        // The background color extra applies only when the theme is not locked; Color.parseColor
        // throws on a string it cannot parse.
        if (!appConfig.isThemeLocked()) {
            if (getIntent().hasExtra("attr_background_color")
                    && !getIntent().getStringExtra("attr_background_color").isEmpty()) {

                int c = Color.parseColor(getIntent().getStringExtra("attr_background_color"));


                getWindow().setStatusBarColor(c);
                toolbar.setBackgroundColor(c);
                findViewById(R.id.header).setBackgroundColor(c);

            }
        }

        ImageView icon;
        View hideIcon;
        // Exactly one of the two icon views is shown, chosen by "attr_circle_icon".
        if (getIntent().getBooleanExtra("attr_circle_icon", false)) {
            icon = findViewById(R.id.iconCircle);
            icon.setVisibility(View.VISIBLE);
            hideIcon = findViewById(R.id.icon);
        } else {
            icon = findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            hideIcon = findViewById(R.id.iconCircle);
        }
        hideIcon.setVisibility(View.GONE);

        // Title and icon come from the extras only when both are non-empty; otherwise the product
        // name and an asset image named after the product code are used.
        if (getIntent().hasExtra("attr_title") && !getIntent().getStringExtra("attr_title").isEmpty()
                && getIntent().hasExtra("attr_icon") && !getIntent().getStringExtra(
                "attr_icon").isEmpty()) {
            ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("attr_title"));
            Picasso.get().load(getIntent().getStringExtra("attr_icon")).error(
                    R.drawable.image_broken).into(icon);
        } else {
            ((TextView) findViewById(R.id.title)).setText(order.getName());
            Picasso.get().load(appConfig.imageUrl("/assets/" + order.getCode() + ".png")).error(
                    R.drawable.image_broken).into(icon);
        }


        // Icon buttons: c1 and c2 pick a contact, s1 and s2 scan, f1 and f2 take speech, for the
        // customer ID and the phone field in that order.
        findViewById(R.id.c1).setOnClickListener((this::onCustomerContactClick));
        findViewById(R.id.c2).setOnClickListener((this::onPhoneContactClick));

        findViewById(R.id.s1).setOnClickListener((this::onCustomerCameraClick));
        findViewById(R.id.s2).setOnClickListener((this::onPhoneCameraClick));

        findViewById(R.id.f1).setOnClickListener((this::onCustomerSpeechClick));
        findViewById(R.id.f2).setOnClickListener((this::onPhoneSpeechClick));


        // Otherwise loadOrderData fetches the data and calls refreshForm itself when the request
        // succeeds.
        if (!items.isEmpty() && validators.length() > 0) {
            refreshForm();
        } else {
            loadOrderData(false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh always shows as a toolbar icon and forces a reload.
        MenuItem refreshMi = menu.add(R.string.refresh);
        refreshMi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshMi.setIcon(R.drawable.ic_baseline_refresh_white_24);
        refreshMi.setOnMenuItemClickListener(this::onRefreshSelected);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Live only while the scanner sheet is open; onPause and onResume stop and restart its camera.
     */
    ScannerView scanner;
    BottomSheetDialog sheetView;

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in front.
        if (scanner != null) scanner.stopCamera();
    }

    /**
     * Handles only request code 101 from requestCameraPermission. Granted opens the scanner sheet;
     * denied shows the configured message, if any, with a way to app settings. An empty result
     * array, as from an interrupted request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScannerSheet();
            } else {
                String msg = cameraStrings.getDeniedMessage();
                if (!msg.isEmpty()) {
                    View v = View.inflate(context, R.layout.custom_alert_dialog_message, null);
                    TextView message = v.findViewById(R.id.message);
                    message.setText(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg,
                                    Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
                    message.setOnTouchListener(createLinkTouchListener(message));
                    new MaterialAlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.permission_request)
                        .setView(v)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            ignoreDialog(dialog, which);
                        })
                        .setPositiveButton(R.string.open_permissions, (dialog, which)
                                -> {
                            openAppSettingsDialog(dialog, which);
                        })
                        .show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Writes the decoded text into the field chosen by startScan, then closes the sheet, whose
        // dismiss listener stops the camera.
        scanTarget.setText(rawResult.getText());
        if (sheetView != null)
            sheetView.dismiss();
    }

    /**
     * The target is recorded first, so the result lands there even when the sheet opens only after
     * the permission round trip. Below API 23 permissions are granted at install, so the sheet
     * opens at once; otherwise a rationale dialog comes before the request.
     */
    final void startScan(EditText target) {
        scanTarget = target;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            String msg = cameraStrings.getRationaleMessage();
            View v = View.inflate(context, R.layout.custom_alert_dialog_message, null);
            TextView message = v.findViewById(R.id.message);
            message.setText(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg,
                            Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
            message.setOnTouchListener(createLinkTouchListener(message));

            new MaterialAlertDialogBuilder(context)
                    .setCancelable(false)
                    .setTitle(R.string.permission_request)
                    .setView(v)
                    .setNegativeButton(R.string.cancel, (dialog, i) -> onCameraDialogCancel(dialog, i))
                    .setPositiveButton(R.string.next, (dialog, i) -> requestCameraPermission(dialog, i))
                    .show();
        } else {
            showScannerSheet();
        }
    }

    /**
     * Creates a fresh ScannerView each time; the camera starts only in onScannerSheetShown, after
     * the sheet is on screen.
     */
    private void showScannerSheet() {
        View view = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup content = view.findViewById(R.id.content_frame);
        scanner = new ScannerView(this);
        content.addView(scanner);
        sheetView = new BottomSheetDialog(context);
        sheetView.setContentView(view);
        sheetView.setOnShowListener((dialog) -> onScannerSheetShown(dialog));
        sheetView.setOnDismissListener((dialog) -> onScannerSheetDismissed(dialog));
        sheetView.show();
    }

    /**
     * Shows a bare CalendarView in a dialog; picking a date writes it into the field and closes
     * the dialog.
     */
    final void showDatePicker(EditText editText) {
        CalendarView view = new CalendarView(context);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setView(view);

        Dialog dialog = builder.create();

        dialog.setOnShowListener((dialogInterface) ->
                attachDatePicker(view, editText, dialogInterface));

        dialog.show();
    }

    /**
     * Free-form speech recognition; the result arrives in handleActivityResult under
     * requestSpeech.
     */
    private void startSpeechInput(EditText editText) {
        scanTarget = editText;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        pendingRequest = requestSpeech;
        activityLauncher.launch(intent);
    }

    /**
     * Uses the system display density and truncates: at density 2.75, 16dp gives 44 px and 6dp
     * gives 16 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }
}
