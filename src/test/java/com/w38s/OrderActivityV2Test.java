/*
 * Robolectric tests that drive OrderActivityV2 through launch intents, typed phone numbers, taps
 * and stubbed activity results, then read back tabs, texts, dialogs, toasts and started intents.
 * setUp starts AppHost and loads the products and config from stubs/server/data.json into the
 * AppConfig singleton. Each test reads that stored state when it launches the screen with open().
 * Every helper acts on the activity field, which each open() overwrites, so helpers always target
 * the screen launched last. Steps that wait on the stub server end with AppHost.settle(), while
 * local UI steps only drain the main looper through idle().
 */
package com.w38s;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import app.joytronik.com.R;
import model.AppConfig;

/** The order screen's jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityV2Test {
    /**
     * The toast the tests expect once auth_token has been overwritten with "x", after both a
     * refresh and an order.
     */
    static final String INVALID_SESSION = "Sesi tidak valid, silakan masuk kembali.";
    /**
     * The field value expected from typing and from a contact pick alike: pickContact() supplies
     * "+62 812-345-678", and the assertions expect this form, with +62 turned into 0 and the
     * separators dropped.
     */
    static final String PHONE = "0812345678";
    AppConfig appConfig;
    /**
     * Replaced by every open(), so assertions after a relaunch never see the previous screen.
     */
    OrderActivityV2 activity;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The same stub file feeds both the product list and the config, so the tests see the
        // catalogue the stub server serves.
        JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/server/data.json")));
        appConfig = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        appConfig.saveProducts(data.getJSONArray("products"));
        updateConfig(data.get("config"));
    }

    @Test
    public void opensProductWithTabsColoursAndCache() throws Exception {
        setPreference("user_phone", "081234567890");
        // The product code arrives under "key" here, "id" further down and "product_id" elsewhere,
        // and every form resolves. The attr_background_color given here is applied to the toolbar
        // because the theme is not locked yet.
        open("key", "PLN", "attr_title", "T", "attr_background_color", "#123456");
        assertEquals("[PLN]", tabs());
        assertEquals("Token PLN", text(R.id.title));
        assertEquals("Nomor Meter", ((TextInputLayout) view(R.id.customerIdLabel)).getHint());
        // 2 is InputType.TYPE_CLASS_NUMBER, the numeric keyboard for the meter number.
        assertEquals(2, ((EditText) view(R.id.customerID)).getInputType());
        assertEquals(View.GONE, view(R.id.phoneLayout).getVisibility());
        // "#123456" comes back as the opaque ARGB value 0xFF123456.
        assertEquals(0xFF123456, barColour());
        Dialog waitDialog = latestDialog();
        assertEquals("Mohon tunggu...", text(waitDialog, R.id.progressMessage));
        // The wait dialog exists but is already dismissed once launch returns.
        assertFalse(waitDialog.isShowing());
        assertEquals("Rp250.000", appConfig.getPreferences().getString("balance_str", ""));
        // The file is parsed again to get an unmodified copy before the second product, opened
        // next as DATA, is switched to email input types.
        JSONArray products = new JSONObject(Files.readString(Paths.get("stubs/server/data.json"))).getJSONArray("products");
        products.getJSONObject(1).put("customer_id_type", "email").put("phone_type", "email");
        appConfig.saveProducts(products);
        open("product_id", "DATA");
        int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        assertEquals(email, ((EditText) view(R.id.customerID)).getInputType());
        assertEquals(email, ((EditText) view(R.id.phoneNumber)).getInputType());
        // With theme_locked set, the extra's background colour is ignored, as the assertion below
        // on the bar colour checks.
        updateConfig(new JSONObject("{theme_locked:true}"));
        // provider_ids holds entries separated by ';', each an id with an optional '|' name. Here
        // 3 takes the given name "Pro XL" and 1 takes its stored name Telkomsel, and the tabs keep
        // this order without any number being typed.
        open("product_id", "PULSA", "attr_title", "T", "attr_icon", "i.png", "provider_ids", "3|Pro XL;1",
                "attr_background_color", "#123456");
        assertEquals("T", text(R.id.title));
        assertEquals("Nomor HP", ((TextInputLayout) view(R.id.phoneNumberLabel)).getHint());
        assertNotEquals(0xFF123456, barColour());
        assertEquals("[Pro XL, Telkomsel]", tabs());
        // Dialog count taken before the server stops, so the check below proves an offline launch
        // opens no error dialog.
        int shownDialogs = ShadowDialog.getShownDialogs().size();
        AppHost.server.stop();
        open("id", "PULSA");
        // With the server down, 0815 still maps to Indosat from the cached validators.
        type("0815");
        assertEquals("[Indosat]", tabs());
        assertEquals(shownDialogs, ShadowDialog.getShownDialogs().size());
        // A launch with no product extra, or with an unknown code, finishes the screen at once.
        assertTrue(open().isFinishing());
        assertTrue(open("product_id", "NOPE").isFinishing());
    }

    @Test
    public void typedNumberPicksProviderTabs() throws Exception {
        open("product_id", "PULSA");
        // The +62 prefix and the spaces are accepted, and the number matches Telkomsel.
        type("+62 812 3456");
        assertEquals("[Telkomsel]", tabs());
        Object pages = pages();
        // A second number for the same provider keeps the same pager adapter instance, so the
        // pages are not rebuilt.
        type("081234567");
        assertSame(pages, pages());
        type("0899");
        // 0899 matches no provider, so the tab bar is hidden and tabs() reports an empty list.
        assertEquals("[]", tabs());
        open("product_id", "ASURANSI");
        type("0812");
        // Under ASURANSI the same kind of prefix yields that product's own provider tab.
        assertEquals("[Asuransi Mikro]", tabs());
    }

    @Test
    public void voucherDialogOrdersAndOpensTransaction() throws Exception {
        open("product_id", "PULSA");
        type(PHONE);
        // Tapping the first voucher opens the order dialog with the typed phone already filled in.
        var dialog = tapVoucher();
        assertEquals(PHONE, text(dialog, R.id.formPhoneField));
        model.Voucher voucher = ((adapter.VoucherAdapter) ((RecyclerView) view(R.id.recyclerView)).getAdapter()).getItem(0);
        // The tapped voucher stays checked while its dialog is open and is unchecked once the
        // order is done.
        assertTrue(voucher.isChecked());
        // -1 is DialogInterface.BUTTON_POSITIVE, the buy button.
        dialog.getButton(-1).performClick();
        AppHost.settle();
        assertFalse(voucher.isChecked());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The stub server answers the order with transaction 1003. The screen opens its details
        // and finishes itself.
        assertEquals(1003, next.getIntExtra("id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenButtonsFillFields() throws Exception {
        open("product_id", "ASURANSI");
        // c1 and c2 each start a contact pick, and pickContact() answers each one in turn, so both
        // fields end up with the normalised number.
        click(R.id.c1);
        pickContact();
        click(R.id.c2);
        pickContact();
        assertEquals(PHONE, text(R.id.customerID));
        assertEquals(PHONE, text(R.id.phoneNumber));
        // Without camera permission, s2 first shows a rationale dialog, and confirming it starts
        // the permission request.
        click(R.id.s2);
        assertEquals("Izin kamera diperlukan untuk memindai barcode voucher.", text(latestDialog(), R.id.message));
        confirm();
        // -1 is PackageManager.PERMISSION_DENIED. A denial brings a second dialog whose confirm
        // opens the app's system settings page.
        permit(-1);
        assertEquals("Izin kamera ditolak. Buka pengaturan aplikasi untuk mengizinkan kamera.", text(latestDialog(), R.id.message));
        confirm();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(R.id.s1);
        confirm();
        // 0 is PERMISSION_GRANTED, so the scanner sheet opens.
        permit(0);
        Dialog sheet = latestDialog();
        assertTrue(sheet.isShowing());
        // A scan result fills customerID and closes the sheet.
        activity.handleResult(new Result("S1", null, null, null));
        assertEquals("S1", text(R.id.customerID));
        assertFalse(sheet.isShowing());
        click(R.id.f2);
        // f2 starts speech input. Only the first candidate is used, with its spaces removed: "0857
        // 11 22" becomes 08571122, and "x" is ignored.
        pick(new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList("0857 11 22", "x"))));
        assertEquals("08571122", text(R.id.phoneNumber));
    }

    @Test
    public void refreshRecomputesTabsFailuresLeaveForm() throws Exception {
        // The cached voucher and validator name provider 1 "Old". The refresh below replaces them
        // with the server's data, which names it Telkomsel.
        appConfig.setVouchers("PULSA", new JSONArray("[{id:1,product:PULSA,name:A,price:1,provider_id:1,provider_name:Old}]"));
        appConfig.setValidators(new JSONArray("[{regex:'^0812',providers:[1]}]"));
        open("product_id", "PULSA");
        type("0812");
        assertEquals("[Old]", tabs());
        refresh();
        assertEquals("[Telkomsel]", tabs());
        // Adapter identity is kept so the check after the failed refreshes can prove the form was
        // left untouched.
        Object pages = pages();
        setPreference("auth_token", "x");
        refresh();
        assertEquals(INVALID_SESSION, toast());
        // Pointing base_url at a missing path makes the stub server answer 404, which surfaces as
        // a toast.
        setPreference("base_url", AppHost.server.baseUrl() + "/x");
        refresh();
        assertEquals("HTTP 404", toast());
        assertSame(pages, pages());
    }

    @Test
    public void validatorsAndProviderIdsDecideTabs() throws Exception {
        open("product_id", "PULSA");
        // The first rule matches numbers starting with 0812 and lists 9, 1 and 1. The second
        // matches any number containing 12 and lists 2. For +62812 the expected tabs are Telkomsel
        // and Indosat: unknown id 9 is dropped, the duplicate 1 appears once, and matches from
        // both rules are joined in rule order.
        appConfig.setValidators(new JSONArray("[{regex:'^0812',providers:[9,1,1]},{regex:'12',providers:[2]}]"));
        open("product_id", "PULSA");
        type("+62812");
        assertEquals("[Telkomsel, Indosat]", tabs());
        // Before a number is typed, this provider list shows no tabs. After 0812, only Tsel
        // remains: 9 is dropped even though it has a name, and 2 is excluded because it is not
        // listed.
        open("product_id", "PULSA", "provider_ids", "9|Nine;1|Tsel");
        assertEquals("[]", tabs());
        type("0812");
        assertEquals("[Tsel]", tabs());
        // An int provider_id extra of 2 outweighs the provider_ids list naming only 1.
        activity = AppHost.launch(OrderActivityV2.class, intent("product_id", "PULSA", "provider_ids", "1").putExtra("provider_id", 2));
        type("0812");
        assertEquals("[Indosat]", tabs());
    }

    @Test
    public void dialogFieldIconsFollowCustomerIdLabel() throws Exception {
        // Camera permission is granted up front, so the scan icon opens the scanner without a
        // rationale dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        open("product_id", "VOUCHER", "provider_ids", "5");
        ((EditText) view(R.id.customerID)).setText("V1");
        var dialog = tapVoucher();
        assertEquals("V1", text(dialog, R.id.formCustomerIdField));
        assertEquals(R.drawable.ic_crop_free_primary_24dp, endIcon(dialog, R.id.formCustomerIdLayout));
        // With the order dialog open, a scan result goes into the dialog's customer id field
        // rather than the screen's.
        activity.handleResult(new Result("V9", null, null, null));
        assertEquals("V9", text(dialog, R.id.formCustomerIdField));
        open("product_id", "ASURANSI", "provider_ids", "6");
        dialog = tapVoucher();
        assertEquals(R.drawable.ic_date_range_primary_24dp, endIcon(dialog, R.id.formCustomerIdLayout));
        // The date picker's listener has no public getter, so it is read through Robolectric's
        // field reflection and called directly.
        CalendarView calendar = (CalendarView) ((ViewGroup) latestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((CalendarView.OnDateChangeListener) getField(getField(calendar, "mDelegate"),
                "mOnDateChangeListener")).onSelectedDayChange(calendar, 2024, 2, 5);
        // The month argument is zero-based: 2024, 2, 5 is 5 March and is written as 05/03/2024.
        assertEquals("05/03/2024", text(dialog, R.id.formCustomerIdField));
        // The phone field's end icon starts a contact pick, answered by pickContact() on the next
        // line.
        endIcon(dialog, R.id.formPhoneLayout);
        pickContact();
        assertEquals(PHONE, text(dialog, R.id.formPhoneField));
        open("product_id", "PLN", "provider_ids", "4");
        dialog = tapVoucher();
        // For PLN the customer id icon also starts a contact pick rather than a scan or date.
        endIcon(dialog, R.id.formCustomerIdLayout);
        pickContact();
        assertEquals(PHONE, text(dialog, R.id.formCustomerIdField));
    }

    @Test
    public void orderDialogChecksFieldsAndRefusal() throws Exception {
        open("product_id", "ASURANSI", "provider_ids", "6");
        var dialog = tapVoucher();
        var buy = dialog.getButton(-1);
        // Required fields are checked in order, phone first and then birth date, each failure
        // shown as a toast.
        buy.performClick();
        assertEquals("Nomor HP Peserta harus diisi", toast());
        ((EditText) dialog.findViewById(R.id.formPhoneField)).setText("0812");
        buy.performClick();
        assertEquals("Tanggal Lahir harus diisi", toast());
        ((EditText) dialog.findViewById(R.id.formCustomerIdField)).setText("01/01/1990");
        setPreference("auth_token", "x");
        buy.performClick();
        AppHost.settle();
        assertEquals(INVALID_SESSION, toast());
        // A refused order leaves the dialog open and starts no activity.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void setPreference(String key, String value) {
        // commit() writes synchronously, so the next launch or request reads the new value.
        appConfig.getPreferences().edit().putString(key, value).commit();
    }

    void updateConfig(Object results) throws Exception {
        // Wraps the results in the {config:{success:true, results:...}} envelope that updateConfig
        // takes.
        appConfig.updateConfig(new JSONObject().put("config", new JSONObject().put("success", true).put("results", results)));
    }

    Intent intent(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivityV2.class);
        // Extras are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the unpaired last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    OrderActivityV2 open(String... extras) throws Exception {
        activity = AppHost.launch(OrderActivityV2.class, intent(extras));
        return activity;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    <T extends Dialog> T latestDialog() {
        return (T) ShadowDialog.getLatestDialog();
    }

    int barColour() {
        // Throws ClassCastException if the toolbar background is anything other than a plain
        // ColorDrawable.
        return ((android.graphics.drawable.ColorDrawable) view(R.id.toolbar).getBackground()).getColor();
    }

    void type(String number) {
        ((EditText) view(R.id.phoneNumber)).setText(number);
        // Idling runs the work the screen posts from its text listeners, so the tabs are current
        // on return.
        idle();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void idle() {
        ShadowLooper.idleMainLooper();
    }

    Object pages() {
        // Returned only for identity checks: the same object means the pages were not rebuilt.
        return ((androidx.viewpager2.widget.ViewPager2) view(R.id.pager)).getAdapter();
    }

    String tabs() {
        TabLayout tabLayout = view(R.id.tabs);
        var titles = new ArrayList<CharSequence>();
        // The visibility test sits in the loop condition, so a hidden TabLayout yields "[]"
        // whatever its tab count.
        for (int i = 0; tabLayout.getVisibility() == View.VISIBLE && i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText());
        }
        return titles.toString();
    }

    AlertDialog tapVoucher() {
        ((RecyclerView) view(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return latestDialog();
    }

    int endIcon(AlertDialog dialog, int layoutId) {
        TextInputLayout layout = dialog.findViewById(layoutId);
        layout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
        // Reports which drawable resource the end icon was built from, after clicking it so its
        // action also runs.
        return shadowOf(layout.getEndIconDrawable()).getCreatedFromResId();
    }

    void confirm() {
        ((AlertDialog) latestDialog()).getButton(-1).performClick();
        idle();
    }

    void pick(Intent data) {
        // Answers the most recently started intent with RESULT_OK (-1) and removes that intent
        // from the started queue.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -1, data);
        idle();
    }

    void pickContact() {
        var contact = new RoboCursor();
        // A single contact row holding the raw number and a name, served for any query through the
        // shadow content resolver.
        contact.setResults(new Object[][]{{"+62 812-345-678", "Ani"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(contact);
        pick(new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
    }

    void permit(int grantResult) {
        // Permission answers are delivered as an activity result carrying the
        // RequestMultiplePermissions extras, not through onRequestPermissionsResult.
        pick(new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grantResult}));
    }

    void refresh() throws Exception {
        ((androidx.appcompat.widget.Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(0, 0);
        AppHost.settle();
    }
}
