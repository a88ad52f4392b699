/*
 * Shows one transaction, taken either from the JSON the caller passed or from a `get` request, and
 * keeps that JSON in transaction for every later action. showTransaction fills the fields, builds
 * account from phone and customer_id, and decides which buttons apply. Printing goes through a
 * permission check, then a dialog listing bonded and previously picked printers, then
 * printReceipt. printReceipt writes buildReceipt's text over an RFCOMM socket on a background
 * thread. Ordering again, cancelling and complaining hand off to FormDialogHelper or to server
 * calls whose callbacks finish the work.
 */
package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import app.joytronik.com.R;
import dialog.AppDialog;
import dialog.FormDialogHelper;
import dialog.ToastHelper;
import model.Product;
import model.Voucher;
import util.NetworkTask;

/**
 * One transaction: its details, and the actions on it (print a receipt on a Bluetooth printer,
 * order the same voucher again, cancel while pending, send a complaint).
 * Extras: "id" (int) and, when the caller has it, "data" (the transaction JSON); without "data" the
 * transaction is fetched from the server.
 */
public class TransactionDetailsActivity extends BaseActivity {
    /** Serial Port Profile, spoken by Bluetooth receipt printers. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * These labels fill the paper-size drop-down and are stored under print_size; buildReceipt
     * only tests whether the stored value starts with "80".
     */
    private static final String[] PAPER_SIZES = {"58 mm", "80 mm"};
    /**
     * This request code ties onRequestPermissionsResult back to the request made in
     * hasBluetoothPermission.
     */
    private static final int BLUETOOTH_REQUEST_CODE = 41;

    /** The transaction's destination, used to pre-fill the order dialog (FormListener). */
    Destination account;
    /** Amount printed on the receipt, set by the print dialog; null prints price_str. */
    String printAmount;
    /** The print dialog's positive button, enabled once a device is picked. */
    Button printButton;
    /**
     * The printer picked in the print dialog; it is kept across dialogs so it is offered again
     * even when it is not bonded.
     */
    BluetoothDevice selectedDevice;
    /** The print dialog's discovery progress bar. */
    ProgressBar discoveryProgress;
    /** The print dialog's device drop-down layout. */
    TextInputLayout deviceSelector;
    /**
     * The system Bluetooth service; showPrintDialog checks it for null before asking it for an
     * adapter.
     */
    BluetoothManager bluetoothHelper;

    /**
     * Starts as the "id" extra (0 if absent) and is replaced by the data's own id when the data
     * has one.
     */
    private int transactionId;
    /**
     * Null until showTransaction runs; printing, ordering again and building the receipt all read
     * it.
     */
    private JSONObject transaction;

    /** The phone number (primary value) and customer id (secondary value) of a transaction. */
    static class Destination {
        private final String primaryValue;
        private final String secondaryValue;

        Destination(String primaryValue, String secondaryValue) {
            this.primaryValue = primaryValue;
            this.secondaryValue = secondaryValue;
        }

        String getPrimaryValue() {
            return primaryValue;
        }

        String getSecondaryValue() {
            return secondaryValue;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        bluetoothHelper = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        findViewById(R.id.buttonPrint).setOnClickListener(v -> showPrintDialog());
        findViewById(R.id.buttonOrderAgain).setOnClickListener(v -> orderAgain());
        findViewById(R.id.buttonCancel).setOnClickListener(v -> cancelTransaction());
        findViewById(R.id.buttonComplaint).setOnClickListener(v -> showComplaintDialog());

        transactionId = getIntent().getIntExtra("id", 0);
        String data = getIntent().getStringExtra("data");
        // Data passed by the caller is shown at once with no network call, and the return skips
        // the fetch.
        if (data != null) {
            try {
                showTransaction(new JSONObject(data));
                return;
            } catch (JSONException ignored) {
                // Unreadable data: fetch the transaction instead.
            }
        }
        loadTransaction();
    }

    /** Fetches the transaction with the `get` call's `transaction` request. */
    private void loadTransaction() {
        // The default params plus one named request; the reply nests that request's result under
        // the same name.
        Map<String, String> params = appConfig.defaultParams();
        params.put("requests[transaction][id]", String.valueOf(transactionId));
        new NetworkTask(this).send(appConfig.apiUrl("get"), params, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject reply = new JSONObject(result);
                    JSONObject request = reply.optJSONObject("transaction");
                    // Both the outer reply and the nested transaction request must report success.
                    if (reply.optBoolean("success") && request != null && request.optBoolean("success")) {
                        showTransaction(request.getJSONObject("results"));
                    } else {
                        // The nested message comes first, then the outer one, then td_load_failed.
                        // For example,
                        // {"success":true,"transaction":{"success":false,"message":"Not found"}}
                        // shows "Not found".
                        String message = request != null ? request.optString("message", "") : "";
                        showLoadError(message.isEmpty() ? reply.optString("message", getString(R.string.td_load_failed)) : message);
                    }
                } catch (JSONException e) {
                    // For an unparseable reply, the JSON parser's own message is shown.
                    showLoadError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                showLoadError(error);
            }
        });
    }

    private void showLoadError(String message) {
        // The spinner stops and the message stays on screen in place of the content, and it is
        // also shown as a toast.
        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.loadingText)).setText(message);
        ToastHelper.show(context, message, true);
    }

    private void showTransaction(JSONObject data) {
        transaction = data;
        // optInt keeps the extra's id when the data has no "id" field.
        transactionId = data.optInt("id", transactionId);
        // Missing fields become empty strings, which setText shows as "-".
        account = new Destination(data.optString("phone", ""), data.optString("customer_id", ""));

        // The product key is resolved through the app config; when it is unknown, the raw key is
        // shown.
        Product product = appConfig.getProduct(data.optString("product"));
        JSONObject voucher = data.optJSONObject("voucher");
        String status = data.optString("status");

        setText(R.id.transactionId, "#" + transactionId);
        setText(R.id.transactionDate, data.optString("date"));
        setText(R.id.transactionStatus, status);
        setText(R.id.transactionProduct, product != null ? product.getName() : data.optString("product"));
        setText(R.id.transactionVoucher, voucher != null ? voucher.optString("name") : "");
        setText(R.id.transactionPhone, account.getPrimaryValue());
        setText(R.id.transactionCustomerId, account.getSecondaryValue());
        setText(R.id.transactionPrice, data.optString("price_str"));
        setText(R.id.transactionSerial, data.optString("serial"));

        // Cancel is offered only for a "pending" status, in any letter case.
        findViewById(R.id.buttonCancel).setVisibility("pending".equalsIgnoreCase(status) ? View.VISIBLE : View.GONE);
        // Order again needs the voucher object, which orderAgain reads with getJSONObject.
        findViewById(R.id.buttonOrderAgain).setEnabled(voucher != null);
        findViewById(R.id.loadingProgress).setVisibility(View.GONE);
        findViewById(R.id.loadingText).setVisibility(View.GONE);
        // The content appears only after every field is filled.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    /**
     * Null or empty text shows as "-" so no field is left blank.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text == null || text.isEmpty() ? "-" : text);
    }

    /** On Android 12+ asks for the Bluetooth permissions first; the print dialog opens once granted. */
    private boolean hasBluetoothPermission() {
        // Below Android 12 these Bluetooth permissions do not exist at runtime, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        for (String permission : permissions) {
            // One missing permission is enough to request both together; returning false stops
            // showPrintDialog until the answer arrives.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, BLUETOOTH_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty answer is a request cancelled while another was pending: no grant, the first stands.
        if (requestCode != BLUETOOTH_REQUEST_CODE || grantResults.length == 0) {
            return;
        }
        // Every requested permission must be granted; a single denial shows a toast and no dialog.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastHelper.show(context, getString(R.string.td_bluetooth_denied), true);
                return;
            }
        }
        // Reruns the whole flow, so the adapter and permission checks happen again.
        showPrintDialog();
    }

    /** The print dialog; its buttons are wired by PrintDialogShowListener once it is shown. */
    private void showPrintDialog() {
        // A missing Bluetooth service or adapter ends here with a toast.
        BluetoothAdapter adapter = bluetoothHelper != null ? bluetoothHelper.getAdapter() : null;
        if (adapter == null) {
            ToastHelper.show(context, getString(R.string.td_bluetooth_unavailable), true);
            return;
        }
        if (!hasBluetoothPermission()) {
            return;
        }
        // The saved paper size, header and footer pre-fill the dialog; the size defaults to 58 mm
        // and the header and footer to empty.
        SharedPreferences prefs = appConfig.getPreferences();
        View view = getLayoutInflater().inflate(R.layout.print_dialog, null);
        TextInputEditText amountInput = view.findViewById(R.id.amountInput);
        AutoCompleteTextView sizeDropdown = view.findViewById(R.id.sizeDropdown);
        TextInputEditText headerInput = view.findViewById(R.id.headerInput);
        TextInputEditText footerInput = view.findViewById(R.id.footerInput);
        AutoCompleteTextView deviceSpinner = view.findViewById(R.id.deviceDropdown);
        deviceSelector = view.findViewById(R.id.deviceLayout);
        discoveryProgress = view.findViewById(R.id.discoveryProgress);

        // price is a whole number; price_str ("Rp1.250,00") is used without its cents otherwise.
        amountInput.setText(transaction.has("price") ? String.valueOf(transaction.optLong("price"))
                : transaction.optString("price_str").replace(",00", "").replaceAll("\\D", ""));
        sizeDropdown.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PAPER_SIZES));
        // Passing false stops the drop-down from filtering its list to match the restored text.
        sizeDropdown.setText(prefs.getString("print_size", PAPER_SIZES[0]), false);
        headerInput.setText(prefs.getString("print_header", ""));
        footerInput.setText(prefs.getString("print_footer", ""));

        // Bonded devices first; discovery (DiscoverButtonListener) appends to both lists together.
        ArrayList<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        // A printer picked earlier, such as a discovered but unbonded one, is appended so it can
        // be picked again.
        if (selectedDevice != null && !containsDevice(devices, selectedDevice.getAddress())) {
            devices.add(selectedDevice);
        }
        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // Devices without a name are listed by hardware address; devices and deviceNames share
            // indexes.
            deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        deviceSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        if (selectedDevice != null) {
            // BluetoothDevice equality compares addresses, so indexOf finds the entry that
            // containsDevice matched or the one just appended.
            deviceSpinner.setText(deviceNames.get(devices.indexOf(selectedDevice)), false);
        }
        // With no devices the drop-down is disabled until discovery adds some.
        deviceSelector.setEnabled(!devices.isEmpty());
        deviceSpinner.setOnItemClickListener((parent, item, position, id) -> {
            selectedDevice = devices.get(position);
            // printButton is assigned once the dialog is shown; the null check covers a pick made
            // before that.
            if (printButton != null) {
                printButton.setEnabled(true);
            }
        });

        // The buttons get null listeners here and are wired in the show listener. A click handler
        // set on the button itself replaces the dialog's default dismiss-on-click.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.td_print_title)
                .setView(view)
                .setNeutralButton(R.string.td_print_discover, null)
                .setPositiveButton(R.string.td_print_action, null)
                .setNegativeButton(R.string.td_dialog_cancel, null)
                .create();
        // The show listener receives the views and both parallel lists so discovery and printing
        // can update and read them.
        dialog.setOnShowListener(new PrintDialogShowListener(this, deviceNames, deviceSpinner, view, dialog,
                devices, amountInput, sizeDropdown, headerInput, footerInput));
        dialog.show();
    }

    /** Whether the list holds a BluetoothDevice with that hardware address. */
    boolean containsDevice(ArrayList<BluetoothDevice> list, String address) {
        for (BluetoothDevice device : list) {
            // Matches by hardware address, so two objects for the same printer count as one.
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /** Sends the receipt to selectedDevice over RFCOMM on a background thread. */
    void printReceipt() {
        // The device and receipt bytes are captured on the UI thread, so later dialog changes do
        // not affect a print already under way.
        final BluetoothDevice device = selectedDevice;
        final byte[] receipt = buildReceipt();
        final BluetoothAdapter adapter = bluetoothHelper.getAdapter();
        ToastHelper.show(context, getString(R.string.td_printing), false);
        new Thread(() -> {
            String error = null;
            try {
                // A running discovery slows the connection down.
                adapter.cancelDiscovery();
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                try {
                    // connect() blocks until the printer answers or fails, which is why all of
                    // this runs on its own thread.
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(receipt);
                    out.flush();
                    out.close();
                } finally {
                    // The finally block closes the socket even when connect or write throws.
                    socket.close();
                }
            } catch (IOException | SecurityException e) {
                // The exception message, or the exception's own text when the message is null.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into a final local so the UI-thread lambda can read it; null means success.
            // Toasts are posted through runOnUiThread because this is a background thread.
            final String failure = error;
            runOnUiThread(() -> ToastHelper.show(context, failure == null ? getString(R.string.td_print_success)
                    : getString(R.string.td_print_failed, failure), failure != null));
        }).start();
    }

    /** ESC/POS init, then plain text lines at the stored paper width (32 chars for 58 mm, 48 for 80 mm). */
    private byte[] buildReceipt() {
        SharedPreferences prefs = appConfig.getPreferences();
        // "80 mm" gives 48 characters per line; any other stored size gives 32.
        int width = prefs.getString("print_size", PAPER_SIZES[0]).startsWith("80") ? 48 : 32;
        // A run of width dashes, for example 32 "-" characters on 58 mm paper.
        String separator = new String(new char[width]).replace('\0', '-');
        JSONObject voucher = transaction.optJSONObject("voucher");

        StringBuilder text = new StringBuilder("\u001B@");
        // The header and footer are centred; the rows between them are label/value pairs.
        appendWrapped(text, prefs.getString("print_header", ""), width, true);
        text.append(separator).append('\n');
        appendRow(text, getString(R.string.td_label_id), "#" + transactionId, width);
        appendRow(text, getString(R.string.td_label_date), transaction.optString("date"), width);
        appendRow(text, getString(R.string.td_label_status), transaction.optString("status"), width);
        appendRow(text, getString(R.string.td_label_voucher), voucher != null ? voucher.optString("name") : "", width);
        appendRow(text, getString(R.string.td_label_phone), transaction.optString("phone"), width);
        appendRow(text, getString(R.string.td_label_customer_id), transaction.optString("customer_id"), width);
        appendRow(text, getString(R.string.td_label_serial), transaction.optString("serial"), width);
        text.append(separator).append('\n');
        // The amount set in the print dialog wins over the transaction's price_str.
        appendRow(text, getString(R.string.td_label_price),
                printAmount != null ? printAmount : transaction.optString("price_str"), width);
        text.append(separator).append('\n');
        appendWrapped(text, prefs.getString("print_footer", ""), width, true);
        // Blank lines after the footer feed the paper past the last printed line.
        text.append("\n\n\n");
        // Characters outside ISO-8859-1 are encoded as '?'.
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** "label      value" on one line when it fits, else the label and then the wrapped value. */
    private static void appendRow(StringBuilder text, String label, String value, int width) {
        // An empty value drops the whole row, label included.
        if (value == null || value.isEmpty()) {
            return;
        }
        // For example, with width 32, label "Status" (6) and value "Success" (7), the gap is 19,
        // giving one 32-character line. A 30-character serial with label "Serial" gives a gap of
        // -4 and takes the second branch.
        int gap = width - label.length() - value.length();
        if (gap > 0) {
            text.append(label).append(new String(new char[gap]).replace('\0', ' ')).append(value).append('\n');
        } else {
            // When the pair does not fit with at least one space, the label goes on its own line
            // and the value is wrapped below it, left-aligned.
            text.append(label).append('\n');
            appendWrapped(text, value, width, false);
        }
    }

    private static void appendWrapped(StringBuilder text, String value, int width, boolean center) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // split drops trailing empty lines, so trailing newlines in a header or footer print
        // nothing.
        for (String line : value.split("\n")) {
            // Math.max(1, ...) makes an empty line inside the text still print one blank line;
            // longer lines are cut into width-sized pieces.
            for (int start = 0; start < Math.max(1, line.length()); start += width) {
                String part = line.substring(start, Math.min(line.length(), start + width));
                // For example, "TOKO" on a 32-wide line gets (32 - 4) / 2 = 14 leading spaces;
                // full-width pieces get none.
                int pad = center ? (width - part.length()) / 2 : 0;
                text.append(new String(new char[pad]).replace('\0', ' ')).append(part).append('\n');
            }
        }
    }

    /** The order dialog for this transaction's voucher and destination. */
    private void orderAgain() {
        try {
            FormDialogHelper helper = new FormDialogHelper(this);
            // Throws when the transaction has no voucher object, which the catch turns into a
            // toast.
            helper.setVoucher(Voucher.fromJson(context, transaction.getJSONObject("voucher")));
            // Pre-fills the dialog with this transaction's phone and customer id.
            helper.setPhone(account.getPrimaryValue());
            helper.setCustomerId(account.getSecondaryValue());
            helper.setListener(new FormListener(this));
            helper.show();
        } catch (JSONException e) {
            ToastHelper.show(context, e.getMessage(), false);
        }
    }

    /** Posts `cancel`; ReturnToTransactionsCallback goes back to the transactions on success. */
    private void cancelTransaction() {
        // A non-cancelable progress dialog stays up until the callback that receives it handles
        // the reply.
        AppDialog progress = new AppDialog.Builder(this).setCancelable(false).build();
        progress.show();
        Map<String, String> params = appConfig.defaultParams();
        params.put("id", String.valueOf(transactionId));
        new NetworkTask(this).send(appConfig.apiUrl("cancel"), params, new ReturnToTransactionsCallback(this, progress));
    }

    /** The complaint dialog stays open until SaveTimestampCallback dismisses it on success. */
    private void showComplaintDialog() {
        View view = getLayoutInflater().inflate(R.layout.complaint_dialog, null);
        TextInputEditText messageInput = view.findViewById(R.id.complaintMessage);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.td_complaint_title)
                .setView(view)
                .setPositiveButton(R.string.td_complaint_send, null)
                .setNegativeButton(R.string.td_dialog_cancel, null)
                .create();
        // Replacing the positive button's click handler keeps the dialog open when the message is
        // rejected.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The message is trimmed, so whitespace alone counts as empty.
            String message = messageInput.getText() != null ? messageInput.getText().toString().trim() : "";
            if (message.isEmpty()) {
                messageInput.setError(getString(R.string.td_complaint_empty));
                return;
            }
            AppDialog progress = new AppDialog.Builder(this).setCancelable(false).build();
            progress.show();
            Map<String, String> params = appConfig.defaultParams();
            params.put("id", String.valueOf(transactionId));
            params.put("message", message);
            // The callback receives both the progress dialog and the complaint dialog so it can
            // close them when the reply arrives.
            new NetworkTask(this).send(appConfig.apiUrl("complaint"), params,
                    new SaveTimestampCallback(this, progress, dialog));
        }));
        dialog.show();
    }
}
