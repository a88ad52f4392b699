/*
 * Robolectric tests for TransactionDetailsActivity, covering loading a transaction, Bluetooth
 * receipt printing, ordering again, cancelling and complaints against the stub server. setUp
 * starts AppHost, stores the stub products and grants both Bluetooth permissions. Each test opens
 * a screen with a transaction id and optional JSON, taps its buttons through openDialog() or
 * direct clicks, and feeds discovery broadcasts through send(). Receipts are read back from the
 * shadow RFCOMM socket of the chosen device. prefs is the same preference store the screen writes
 * printer settings and complaint timestamps to.
 */
package com.w38s;

import static android.bluetooth.BluetoothDevice.ACTION_FOUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.joytronik.com.R;
import model.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsActivityTest {
    /**
     * Both are granted in setUp. The print test denies them first to exercise the request path.
     */
    static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};

    final Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        var config = AppConfig.getInstance(app);
        config.saveProducts(new JSONObject(Files.readString(Path.of("stubs/server/data.json"))).getJSONArray("products"));
        prefs = config.getPreferences();
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    TransactionDetailsActivity open(int id, String data) throws Exception {
        // With data null the screen has to fetch the transaction by id, which for 9999 ends in the
        // not-found state.
        return AppHost.launch(TransactionDetailsActivity.class,
                new Intent(app, TransactionDetailsActivity.class).putExtra("id", id).putExtra("data", data));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String textOf(View view) {
        return ((TextView) view).getText().toString();
    }

    static AlertDialog openDialog(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        // Idling lets the click's posted work build the dialog before the latest one is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void send(String action, BluetoothDevice device) {
        // The device extra may be null, which lets a test check that a found event without a
        // device is ignored.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setText(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static List<Object> deviceNames(AutoCompleteTextView dropdown) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            names.add(dropdown.getAdapter().getItem(i));
        }
        return names;
    }

    static String readReceipt(BluetoothDevice printer) throws Exception {
        // Settles first so the background print job has written everything. ISO-8859-1 maps each
        // byte to one char, so printer control bytes survive the decoding.
        AppHost.settle();
        var sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        return new String(sink.readAllBytes(), "ISO-8859-1");
    }

    // settle() outlasts a snackbar
    static boolean shows(Activity screen, String text) throws Exception {
        var views = new ArrayList<View>();
        // Polls up to 100 times, sleeping 20 ms of real time and advancing the looper 20 ms each
        // pass, roughly two seconds at most. The real sleep lets background threads post their
        // results.
        for (int i = 0; i < 100 && views.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !views.isEmpty();
    }

    @Test
    public void showsGivenOrFetchedTransactionOrRefusal() throws Exception {
        var screen = open(5, "{\"id\":5,\"product\":\"PULSA\",\"phone\":\"0811\"}");
        for (var text : List.of("#5", "Pulsa", "0811")) {
            // Given JSON is shown without a fetch. The product code PULSA is shown by its product
            // name, Pulsa.
            assertTrue(text, shows(screen, text));
        }
        assertTrue(shows(open(1001, null), "5521-0917-3342-8810-4467"));
        screen = open(9999, null);
        // The not-found text must appear both on the loading label and as a toast, hence the
        // doubled string.
        assertEquals("Transaksi tidak ditemukan.".repeat(2), textOf(screen.findViewById(R.id.loadingText)) + toast());
    }

    @Test
    public void printDiscoversPicksAndSendsReceipt() throws Exception {
        shadowOf(app).denyPermissions(PERMISSIONS);
        var screen = open(1001, null);
        screen.findViewById(R.id.buttonPrint).performClick();
        var request = shadowOf(screen).getLastRequestedPermission();
        // An empty result, as from a cancelled request, triggers no new request: the last request
        // stays the same object.
        screen.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        // A partial grant of {0, -1} counts as a refusal.
        screen.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, -1});
        assertEquals(screen.getString(R.string.td_bluetooth_denied), toast());
        shadowOf(app).grantPermissions(PERMISSIONS);
        screen.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        var adapter = screen.bluetoothHelper.getAdapter();
        var paired = adapter.getRemoteDevice("00:11:22:33:44:01");
        var found = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(paired).setName("Printer");
        // Only the named device is bonded. The other has no name, so it must be listed by its
        // address.
        shadowOf(adapter).setBondedDevices(Set.of(paired));
        var dialog = openDialog(screen, R.id.buttonPrint);
        AutoCompleteTextView devices = dialog.findViewById(R.id.deviceDropdown);
        var discover = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        var print = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Print stays disabled until a device is picked.
        assertFalse(print.isEnabled());
        discover.performClick();
        assertTrue(adapter.isDiscovering());
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        // The discover button is disabled from the started broadcast until the finished one.
        assertFalse(discover.isEnabled());
        for (var device : List.of(found, found, paired)) {
            send(ACTION_FOUND, device);
        }
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        // The bonded device is listed first. Repeated finds of the same device and a find of the
        // bonded one add no duplicates.
        assertEquals(List.of("Printer", "00:11:22:33:44:02"), deviceNames(devices));
        assertTrue(discover.isEnabled());
        devices.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertTrue(print.isEnabled());
        // The header is 180 characters and the footer 360, each ending in X. The extra Y typed
        // after each is expected to be cut off, both in the stored preferences and on the receipt.
        var header = "h".repeat(179) + "X";
        var footer = "f".repeat(359) + "X";
        // The space in "Rp 12.500" is expected to be gone on the receipt, which prints Rp12.500.
        setText(dialog, R.id.amountInput, "Rp 12.500");
        setText(dialog, R.id.headerInput, header + "Y");
        setText(dialog, R.id.footerInput, footer + "Y");
        ((AutoCompleteTextView) dialog.findViewById(R.id.sizeDropdown)).setText("80 mm", false);
        print.performClick();
        assertEquals("80 mm" + header + footer,
                prefs.getString("print_size", "") + prefs.getString("print_header", "") + prefs.getString("print_footer", ""));
        var receipt = readReceipt(found);
        // 80 mm paper gives a 48-dash separator line, where the default size in the next test
        // gives 32.
        assertTrue(receipt, receipt.contains("Rp12.500\n") && receipt.contains("-".repeat(48) + "\n"));
        // Whitespace is stripped before the next check because long header and footer text is
        // broken over several receipt lines.
        receipt = receipt.replaceAll("\\s", "");
        assertTrue(receipt, receipt.contains(header + "-") && receipt.contains(footer));
    }

    @Test
    @Config(shadows = ShadowAdapterThatCanBeOff.class)
    public void printEmptyAmountKeepsItClearedTextsGoScanListsOnlyItsFinds() throws Exception {
        // This test's adapter is the subclass shadow below, so discovery can fail while Bluetooth
        // is off.
        var screen = open(1002, null);
        var adapter = screen.bluetoothHelper.getAdapter();
        shadowOf(adapter).setEnabled(true);
        var printer = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(printer).setName("Kasir");
        prefs.edit().putString("print_header", "Kop Toko").putString("print_footer", "Terima kasih").apply();
        // A preset amount, expected to survive when the amount field is emptied or left as a bare
        // "Rp".
        screen.printAmount = "Rp7.000";
        var dialog = openDialog(screen, R.id.buttonPrint);
        AutoCompleteTextView devices = dialog.findViewById(R.id.deviceDropdown);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        send(ACTION_FOUND, null);
        send(ACTION_FOUND, printer);
        // The device field is enabled once a device has been found.
        assertTrue(dialog.findViewById(R.id.deviceLayout).isEnabled());
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        send(ACTION_FOUND, adapter.getRemoteDevice("00:11:22:33:44:04"));
        // The find arriving after discovery finished is not listed, so only Kasir appears.
        assertEquals(List.of("Kasir"), deviceNames(devices));
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        for (int id : new int[]{R.id.amountInput, R.id.headerInput, R.id.footerInput}) {
            setText(dialog, id, "");
        }
        confirm(dialog);
        var receipt = readReceipt(printer);
        // Emptied header and footer fields replace the stored "Kop Toko" and "Terima kasih", while
        // the emptied amount falls back to printAmount.
        assertTrue(receipt, !receipt.contains("Kop Toko") && !receipt.contains("Terima kasih")
                && receipt.contains("Rp7.000\n") && receipt.contains("-".repeat(32) + "\n"));
        dialog = openDialog(screen, R.id.buttonPrint);
        // The device picked last time is preselected when the dialog reopens.
        assertEquals("Kasir", textOf(dialog.findViewById(R.id.deviceDropdown)));
        setText(dialog, R.id.amountInput, "Rp");
        confirm(dialog);
        assertEquals("Rp7.000", screen.printAmount);
        AppHost.settle();
        dialog = openDialog(screen, R.id.buttonPrint);
        shadowOf(adapter).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // With the adapter off, no discovery receiver stays registered after the discover tap.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
    }

    /** A device's adapter starts no scan while Bluetooth is off. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterThatCanBeOff extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // Returns false without calling super while disabled, so the shadow never enters the
            // discovering state.
            return isEnabled() && super.startDiscovery();
        }
    }

    @Test
    public void orderAgainFillsFieldsAndOpensNewTransactionInstead() throws Exception {
        var screen = open(1001, null);
        var dialog = openDialog(screen, R.id.buttonOrderAgain);
        // The order-again dialog is filled from transaction 1001, starting with its voucher name.
        assertEquals("Token PLN 50.000", textOf(dialog.findViewById(R.id.formVoucherName)));
        setText(dialog, R.id.formPhoneField, "");
        setText(dialog, R.id.formCustomerIdField, "");
        dialog.findViewById(R.id.formPhoneLayout).findViewById(R.id.text_input_end_icon).performClick();
        dialog.findViewById(R.id.formCustomerIdLayout).findViewById(R.id.text_input_end_icon).performClick();
        // Even after both fields are emptied and their end icons tapped, the new order carries
        // voucher 15, phone 081234567890 and customer id 32110987654 from 1001.
        confirm(dialog);
        AppHost.settle();
        var next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("id", 0));
        var order = new JSONObject(next.getStringExtra("data"));
        assertEquals("15 081234567890 32110987654",
                order.getJSONObject("voucher").getInt("id") + " " + order.get("phone") + " " + order.get("customer_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelReturnsToTransactionsOrShowsRefusal() throws Exception {
        var screen = open(1002, null);
        // Two screens on one transaction: the first cancel succeeds, and the stale copy's cancel
        // is then refused because the status is already cancelled.
        var stale = open(1002, null);
        screen.findViewById(R.id.buttonCancel).performClick();
        assertTrue(shows(screen, "Transaksi #1002 dibatalkan, Rp10.850 dikembalikan ke saldo."));
        // A successful cancel shows a snackbar and then moves to the transactions list.
        assertEquals(TransactionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        stale.findViewById(R.id.buttonCancel).performClick();
        AppHost.settle();
        assertEquals("Transaksi #1002 tidak dapat dibatalkan karena berstatus cancelled.", toast());
    }

    AlertDialog complain(Activity screen) {
        var dialog = openDialog(screen, R.id.buttonComplaint);
        setText(dialog, R.id.complaintMessage, "Token belum masuk");
        confirm(dialog);
        return dialog;
    }

    @Test
    public void complaintClosesAndStoresSecondsOrStaysOnRefusal() throws Exception {
        var screen = open(1001, null);
        var before = System.currentTimeMillis() / 1000;
        var dialog = complain(screen);
        assertTrue(shows(screen, "Komplain untuk transaksi #1001 telah kami terima."));
        assertFalse(dialog.isShowing());
        var stored = prefs.getLong("timestamp", 0);
        // The complaint time is stored in epoch seconds, bounded by readings taken before and
        // after the complaint.
        assertTrue(stored >= before && stored <= System.currentTimeMillis() / 1000);
        // The given JSON lets the screen open for 9999. The complaint itself is refused, and its
        // dialog stays open.
        dialog = complain(open(9999, "{\"id\":9999}"));
        AppHost.settle();
        assertTrue(dialog.isShowing());
        assertEquals("Transaksi tidak ditemukan.", toast());
    }

    @Test
    public void networkErrorIsShownAndKeepsScreenAndDialog() throws Exception {
        var screen = open(1002, null);
        // With the server stopped, each request fails with the socket error text as a toast.
        AppHost.server.stop();
        screen.findViewById(R.id.buttonCancel).performClick();
        AppHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connection refused", toast());
        // Clears the first toast so the second assertion cannot pass on it.
        ShadowToast.reset();
        var dialog = complain(screen);
        AppHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connection refused", toast());
        // The complaint dialog and the screen both remain after the failure, so the user can
        // retry.
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }
}
