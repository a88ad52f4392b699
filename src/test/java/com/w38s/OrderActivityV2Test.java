package com.w38s;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Dialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.util.*;

import app.joytronik.com.R;
import model.AppConfig;

@RunWith(RobolectricTestRunner.class)
/** Issue 4: the order screen (O1-O5) and the rules they rest on. */
public class OrderActivityV2Test {
    static final String BAD = "Sesi tidak valid, silakan masuk kembali.", NO = "0812345678";
    AppConfig cfg;
    OrderActivityV2 a;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json"))));
        cfg = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        cfg.saveProducts(d.getJSONArray("products"));
        config(d.get("config"));
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
    }

    @Test
    public void o1OpensProductWithTabsColoursAndCache() throws Exception {
        pref("user_phone", "081234567890");
        open("key", "PLN", "attr_title", "T", "attr_background_color", "#123456");
        assertEquals("[PLN]", tabs());
        assertEquals("Token PLN", text(R.id.title));
        assertEquals("Nomor Meter", ((TextInputLayout) v(R.id.customerIdLabel)).getHint());
        assertEquals(2, ((EditText) v(R.id.customerID)).getInputType());
        assertEquals(View.GONE, v(R.id.phoneLayout).getVisibility());
        assertEquals(0xFF123456, barColour());
        Dialog wait = dlg();
        assertEquals("Mohon tunggu...", text(wait, R.id.progressMessage));
        assertFalse(wait.isShowing());
        assertEquals("Rp250.000", cfg.getPreferences().getString("balance_str", ""));
        config(new JSONObject("{theme_locked:true}"));
        open("product_id", "PULSA", "attr_title", "T", "attr_icon", "i.png", "provider_ids", "3|Pro XL;1",
                "attr_background_color", "#123456");
        assertEquals("T", text(R.id.title));
        assertEquals("Nomor HP", ((TextInputLayout) v(R.id.phoneNumberLabel)).getHint());
        assertNotEquals(0xFF123456, barColour());
        assertEquals("[Pro XL, Telkomsel]", tabs());
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.server.stop();
        open("id", "PULSA");
        type("0815");
        assertEquals("[Indosat]", tabs());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(open().isFinishing());
        assertTrue(open("product_id", "NOPE").isFinishing());
    }

    @Test
    public void o2TypedNumberPicksProviderTabs() throws Exception {
        open("product_id", "PULSA");
        type("+62 812 3456");
        assertEquals("[Telkomsel]", tabs());
        Object pages = pages();
        type("081234567");
        assertSame(pages, pages());
        type("0815");
        assertEquals("[Indosat]", tabs());
        type("0899");
        assertEquals("[]", tabs());
        open("product_id", "ASURANSI");
        type("0812");
        assertEquals("[Asuransi Mikro]", tabs());
    }

    @Test
    public void o3VoucherDialogOrdersAndOpensTransaction() throws Exception {
        open("product_id", "PULSA");
        type(NO);
        AlertDialog d = tapVoucher();
        assertEquals(NO, text(d, R.id.formPhoneField));
        model.Voucher vo = ((adapter.VoucherAdapter) ((RecyclerView) v(R.id.recyclerView)).getAdapter()).getItem(0);
        assertTrue(vo.isChecked());
        d.getButton(-1).performClick();
        AppHost.settle();
        assertFalse(vo.isChecked());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("id", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void o4ScreenButtonsFillFields() throws Exception {
        open("product_id", "ASURANSI");
        click(R.id.c1);
        contact();
        click(R.id.c2);
        contact();
        assertEquals(NO, text(R.id.customerID));
        assertEquals(NO, text(R.id.phoneNumber));
        click(R.id.s2);
        assertEquals("Izin kamera diperlukan untuk memindai barcode voucher.", text(dlg(), R.id.message));
        ok();
        permit(-1);
        assertEquals("Izin kamera ditolak. Buka pengaturan aplikasi untuk mengizinkan kamera.", text(dlg(), R.id.message));
        ok();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(R.id.s1);
        ok();
        permit(0);
        Dialog sheet = dlg();
        assertTrue(sheet.isShowing());
        a.handleResult(new Result("S1", null, null, null));
        assertEquals("S1", text(R.id.customerID));
        assertFalse(sheet.isShowing());
        click(R.id.f2);
        pick(new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList("0857 11 22", "x"))));
        assertEquals("08571122", text(R.id.phoneNumber));
    }

    @Test
    public void o5RefreshRecomputesTabsFailuresLeaveForm() throws Exception {
        cfg.setVouchers("PULSA", new JSONArray("[{id:1,product:PULSA,name:A,price:1,provider_id:1,provider_name:Old}]"));
        cfg.setValidators(new JSONArray("[{regex:'^0812',providers:[1]}]"));
        open("product_id", "PULSA");
        type("0812");
        assertEquals("[Old]", tabs());
        refresh();
        assertEquals("[Telkomsel]", tabs());
        Object pages = pages();
        pref("auth_token", "x");
        refresh();
        assertEquals(BAD, toast());
        pref("base_url", AppHost.server.baseUrl() + "/x");
        refresh();
        assertEquals("HTTP 404", toast());
        assertSame(pages, pages());
        assertEquals("[Telkomsel]", tabs());
    }

    @Test
    public void validatorsAndProviderIdsDecideTabs() throws Exception {
        open("product_id", "PULSA");
        cfg.setValidators(new JSONArray("[{regex:'^0812',providers:[9,1,1]},{regex:'12',providers:[2]}]"));
        open("product_id", "PULSA");
        type("+62812");
        assertEquals("[Telkomsel, Indosat]", tabs());
        open("product_id", "PULSA", "provider_ids", "9|Nine;1|Tsel");
        assertEquals("[]", tabs());
        type("0812");
        assertEquals("[Tsel]", tabs());
        a = AppHost.launch(OrderActivityV2.class, intent("product_id", "PULSA", "provider_ids", "1").putExtra("provider_id", 2));
        type("0812");
        assertEquals("[Indosat]", tabs());
    }

    @Test
    public void dialogFieldIconsFollowCustomerIdLabel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        open("product_id", "VOUCHER", "provider_ids", "5");
        ((EditText) v(R.id.customerID)).setText("V1");
        AlertDialog d = tapVoucher();
        assertEquals("V1", text(d, R.id.formCustomerIdField));
        assertEquals(R.drawable.ic_crop_free_primary_24dp, endIcon(d, R.id.formCustomerIdLayout));
        a.handleResult(new Result("V9", null, null, null));
        assertEquals("V9", text(d, R.id.formCustomerIdField));
        open("product_id", "ASURANSI", "provider_ids", "6");
        d = tapVoucher();
        assertEquals(R.drawable.ic_date_range_primary_24dp, endIcon(d, R.id.formCustomerIdLayout));
        CalendarView cal = (CalendarView) ((ViewGroup) dlg().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((CalendarView.OnDateChangeListener) getField(getField(cal, "mDelegate"),
                "mOnDateChangeListener")).onSelectedDayChange(cal, 2024, 2, 5);
        assertEquals("05/03/2024", text(d, R.id.formCustomerIdField));
        endIcon(d, R.id.formPhoneLayout);
        contact();
        assertEquals(NO, text(d, R.id.formPhoneField));
        open("product_id", "PLN", "provider_ids", "4");
        d = tapVoucher();
        endIcon(d, R.id.formCustomerIdLayout);
        contact();
        assertEquals(NO, text(d, R.id.formCustomerIdField));
    }

    @Test
    public void orderDialogChecksFieldsAndRefusal() throws Exception {
        open("product_id", "ASURANSI", "provider_ids", "6");
        AlertDialog d = tapVoucher();
        Button buy = d.getButton(-1);
        buy.performClick();
        assertEquals("Nomor HP Peserta harus diisi", toast());
        ((EditText) d.findViewById(R.id.formPhoneField)).setText("0812");
        buy.performClick();
        assertEquals("Tanggal Lahir harus diisi", toast());
        ((EditText) d.findViewById(R.id.formCustomerIdField)).setText("01/01/1990");
        pref("auth_token", "x");
        buy.performClick();
        AppHost.settle();
        assertEquals(BAD, toast());
        assertTrue(d.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    void pref(String k, String v) { cfg.getPreferences().edit().putString(k, v).commit(); }

    void config(Object results) throws JSONException {
        cfg.updateConfig(new JSONObject().put("config", new JSONObject().put("success", true).put("results", results)));
    }

    Intent intent(String... kv) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivityV2.class);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    OrderActivityV2 open(String... kv) throws Exception { return a = AppHost.launch(OrderActivityV2.class, intent(kv)); }
    <T extends View> T v(int id) { return a.findViewById(id); }
    String text(int id) { return ((TextView) v(id)).getText().toString(); }
    static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }
    static <T extends Dialog> T dlg() { return (T) ShadowDialog.getLatestDialog(); }
    int barColour() { return ((android.graphics.drawable.ColorDrawable) v(R.id.toolbar).getBackground()).getColor(); }
    void type(String s) { ((EditText) v(R.id.phoneNumber)).setText(s); idle(); }
    void click(int id) { v(id).performClick(); idle(); }
    static void idle() { ShadowLooper.idleMainLooper(); }
    Object pages() { return ((androidx.viewpager2.widget.ViewPager2) v(R.id.pager)).getAdapter(); }

    String tabs() {
        TabLayout t = v(R.id.tabs);
        List<CharSequence> l = new ArrayList<>();
        for (int i = 0; t.getVisibility() == View.VISIBLE && i < t.getTabCount(); i++) l.add(t.getTabAt(i).getText());
        return l.toString();
    }

    AlertDialog tapVoucher() {
        ((RecyclerView) v(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return dlg();
    }

    static int endIcon(AlertDialog d, int layout) {
        TextInputLayout l = d.findViewById(layout);
        l.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        idle();
        return shadowOf(l.getEndIconDrawable()).getCreatedFromResId();
    }

    static void ok() { ((AlertDialog) dlg()).getButton(-1).performClick(); idle(); }
    void pick(Intent data) { shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), -1, data); idle(); }
    void contact() { pick(new Intent().setData(Uri.parse("content://com.android.contacts/data/1"))); }

    void permit(int r) {
        pick(new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{r}));
    }

    void refresh() throws Exception {
        ((androidx.appcompat.widget.Toolbar) v(R.id.toolbar)).getMenu().performIdentifierAction(0, 0);
        AppHost.settle();
    }

    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{"+62 812-345-678", "Ani"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
