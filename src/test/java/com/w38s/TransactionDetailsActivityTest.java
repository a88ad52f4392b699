package com.w38s;

import static android.bluetooth.BluetoothAdapter.*;
import static android.bluetooth.BluetoothDevice.ACTION_FOUND;
import static androidx.appcompat.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import app.joytronik.com.R;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import model.AppConfig;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        var c = AppConfig.getInstance(app);
        c.saveProducts(new JSONObject(Files.readString(Path.of("stubs/server/data.json"))).getJSONArray("products"));
        prefs = c.getPreferences();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
    }

    TransactionDetailsActivity open(int id, String data) throws Exception {
        return AppHost.launch(TransactionDetailsActivity.class, new Intent(app, TransactionDetailsActivity.class).putExtra("id", id).putExtra("data", data));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static AlertDialog click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void send(String action, BluetoothDevice d) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void set(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    static List<Object> names(AutoCompleteTextView v) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) l.add(v.getAdapter().getItem(i));
        return l;
    }

    static String receipt(BluetoothDevice d) throws Exception {
        AppHost.settle();
        var in = shadowOf(d.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        assertTrue(in.available() > 0);
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    // settle() outlasts a snackbar
    static boolean snackbar(Activity a, String s) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (shows(a, s)) return true;
        }
        return false;
    }

    static boolean shows(Activity a, String s) {
        var l = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
        return !l.isEmpty();
    }

    @Test
    public void showsGivenOrFetchedTransactionOrRefusal() throws Exception {
        var a = open(5, "{\"id\":5,\"product\":\"PULSA\",\"phone\":\"0811\"}");
        for (String s : List.of("#5", "Pulsa", "0811")) assertTrue(s, shows(a, s));
        assertTrue(shows(open(1001, null), "5521-0917-3342-8810-4467"));
        a = open(9999, null);
        var e = "Transaksi tidak ditemukan.";
        assertEquals(e + e, text(a.findViewById(R.id.loadingText)) + ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void printDiscoversPicksAndSendsReceipt() throws Exception {
        String[] perms = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
        shadowOf(app).denyPermissions(perms);
        var a = open(1001, null);
        a.findViewById(R.id.buttonPrint).performClick();
        var asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        a.onRequestPermissionsResult(asked.requestCode, perms, new int[]{0, -1});
        assertEquals(a.getString(R.string.td_bluetooth_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(perms);
        a.onRequestPermissionsResult(asked.requestCode, perms, new int[]{0, 0});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        var bt = a.bluetoothHelper.getAdapter();
        BluetoothDevice paired = bt.getRemoteDevice("00:11:22:33:44:01"), found = bt.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(paired).setName("Printer");
        shadowOf(bt).setBondedDevices(Set.of(paired));
        var d = click(a, R.id.buttonPrint);
        AutoCompleteTextView devices = d.findViewById(R.id.deviceDropdown);
        Button discover = d.getButton(BUTTON_NEUTRAL), print = d.getButton(BUTTON_POSITIVE);
        View progress = d.findViewById(R.id.discoveryProgress);
        assertEquals(List.of("Printer"), names(devices));
        assertFalse(print.isEnabled());
        discover.performClick();
        assertTrue(bt.isDiscovering());
        send(ACTION_DISCOVERY_STARTED, null);
        assertFalse(discover.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        for (BluetoothDevice f : List.of(found, found, paired)) send(ACTION_FOUND, f);
        send(ACTION_DISCOVERY_FINISHED, null);
        assertEquals(List.of("Printer", "00:11:22:33:44:02"), names(devices));
        assertTrue(discover.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        devices.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertTrue(print.isEnabled());
        String h = "h".repeat(179) + "X", f = "f".repeat(359) + "X";
        set(d, R.id.amountInput, "Rp 12.500");
        set(d, R.id.headerInput, h + "Y");
        set(d, R.id.footerInput, f + "Y");
        ((AutoCompleteTextView) d.findViewById(R.id.sizeDropdown)).setText("80 mm", false);
        print.performClick();
        assertFalse(d.isShowing());
        assertEquals("80 mm" + h + f, prefs.getString("print_size", "") + prefs.getString("print_header", "") + prefs.getString("print_footer", ""));
        var r = receipt(found);
        assertTrue(r, r.contains("Rp12.500\n") && r.contains("-".repeat(48) + "\n"));
        r = r.replaceAll("\\s", "");
        assertTrue(r, r.contains(h + "-") && r.contains(f) && !r.contains("XY"));
    }

    @Test
    public void printEmptyFieldsKeepStoredValuesScanListsOnlyItsFinds() throws Exception {
        var a = open(1002, null);
        var dev = a.bluetoothHelper.getAdapter().getRemoteDevice("00:11:22:33:44:03");
        shadowOf(dev).setName("Kasir");
        prefs.edit().putString("print_header", "Kop Toko").putString("print_footer", "Terima kasih").apply();
        a.printAmount = "Rp7.000";
        var d = click(a, R.id.buttonPrint);
        AutoCompleteTextView devices = d.findViewById(R.id.deviceDropdown);
        View selector = d.findViewById(R.id.deviceLayout);
        d.getButton(BUTTON_NEUTRAL).performClick();
        send(ACTION_FOUND, null);
        assertFalse(selector.isEnabled());
        send(ACTION_FOUND, dev);
        assertTrue(selector.isEnabled());
        send(ACTION_DISCOVERY_FINISHED, null);
        send(ACTION_FOUND, a.bluetoothHelper.getAdapter().getRemoteDevice("00:11:22:33:44:04"));
        assertEquals(List.of("Kasir"), names(devices));
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        for (int id : new int[]{R.id.amountInput, R.id.headerInput, R.id.footerInput}) set(d, id, "");
        d.getButton(BUTTON_POSITIVE).performClick();
        var r = receipt(dev);
        assertTrue(r, r.contains("Kop Toko") && r.contains("Terima kasih") && r.contains("Rp7.000\n") && r.contains("-".repeat(32) + "\n"));
        d = click(a, R.id.buttonPrint);
        assertEquals("Kasir", text(d.findViewById(R.id.deviceDropdown)));
        assertTrue(d.getButton(BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void orderAgainFillsFieldsAndOpensNewTransactionInstead() throws Exception {
        var a = open(1001, null);
        var d = click(a, R.id.buttonOrderAgain);
        assertEquals("Token PLN 50.000", text(d.findViewById(R.id.formVoucherName)));
        set(d, R.id.formPhoneField, "");
        set(d, R.id.formCustomerIdField, "");
        d.findViewById(R.id.formPhoneLayout).findViewById(R.id.text_input_end_icon).performClick();
        d.findViewById(R.id.formCustomerIdLayout).findViewById(R.id.text_input_end_icon).performClick();
        d.getButton(BUTTON_POSITIVE).performClick();
        AppHost.settle();
        var next = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("id", 0));
        var t = new JSONObject(next.getStringExtra("data"));
        assertEquals("15 081234567890 32110987654", t.getJSONObject("voucher").getInt("id") + " " + t.get("phone") + " " + t.get("customer_id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelReturnsToTransactionsOrShowsRefusal() throws Exception {
        var a = open(1002, null);
        var b = open(1002, null);
        a.findViewById(R.id.buttonCancel).performClick();
        assertTrue(snackbar(a, "Transaksi #1002 dibatalkan, Rp10.850 dikembalikan ke saldo."));
        assertEquals(TransactionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        b.findViewById(R.id.buttonCancel).performClick();
        AppHost.settle();
        assertEquals("Transaksi #1002 tidak dapat dibatalkan karena berstatus cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
    }

    AlertDialog complain(Activity a) {
        var d = click(a, R.id.buttonComplaint);
        set(d, R.id.complaintMessage, "Token belum masuk");
        d.getButton(BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void complaintClosesAndStoresSecondsOrStaysOnRefusal() throws Exception {
        var a = open(1001, null);
        long t0 = System.currentTimeMillis() / 1000;
        var d = complain(a);
        assertTrue(snackbar(a, "Komplain untuk transaksi #1001 telah kami terima."));
        assertFalse(d.isShowing());
        long ts = prefs.getLong("timestamp", 0);
        assertTrue(ts >= t0 && ts <= System.currentTimeMillis() / 1000);
        d = complain(open(9999, "{\"id\":9999}"));
        AppHost.settle();
        assertTrue(d.isShowing());
        assertEquals("Transaksi tidak ditemukan.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkErrorIsShownAndKeepsScreenAndDialog() throws Exception {
        var a = open(1002, null);
        AppHost.server.stop();
        a.findViewById(R.id.buttonCancel).performClick();
        AppHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        var d = complain(a);
        AppHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
    }
}
