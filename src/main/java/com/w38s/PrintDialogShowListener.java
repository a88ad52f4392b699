/*
 * Sets up the print dialog once it is shown and saves the print settings when the print button is
 * clicked. It holds the dialog's views and the devices and deviceNames lists that
 * BluetoothDiscoveryReceiver fills through DiscoverButtonListener. onShow caps the device
 * drop-down height, wires the discover and print buttons, and stores the print button on the
 * activity. A print click then dismisses the dialog and writes the amount, size, header and footer
 * to the activity and its preferences. It calls printReceipt last, after every setting is written.
 */
package com.w38s;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final TextInputEditText amountInput;
    final AutoCompleteTextView sizeDropdown;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;
    final ArrayList<BluetoothDevice> devices;
    final ArrayList<String> deviceNames;
    final View anchorView;
    final AutoCompleteTextView deviceSpinner;
    final TransactionDetailsActivity activity;

    private void savePrintSettings(AlertDialog d, TextInputEditText amountInput,
                                   AutoCompleteTextView sizeDropdown, TextInputEditText headerInput,
                                   TextInputEditText footerInput, View view) {
        // The positive button's listener is replaced in onShow, so the dialog no longer closes by
        // itself and is dismissed here.
        d.dismiss();

        // Only the digits are kept before parsing, so "12.500" and "12,500" both become 12500;
        // every ",00" is then removed from the formatted text.
        if (amountInput.getText() != null && !amountInput.getText().toString().isEmpty()) {
            try {
                activity.printAmount = activity.appConfig
                        .formatAmount(Long.parseLong(amountInput.
                                getText().
                                toString().
                                replaceAll("[\\D]", ""))).
                        replace(",00", "");
            } catch (NumberFormatException e) {
                // No digits, or more than a long holds: the previous printAmount stays, as for an
                // empty field.
            }
        }

        // The size is saved as whatever text the dropdown shows, including an empty string.
        String printSize = sizeDropdown.getText().toString();

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so later reads see the new value straight away.
        activity.appConfig.getPreferences()
                .edit()
                .putString("print_size", printSize)
                .apply();

        // Header is limited to 180 characters
        if (headerInput.getText() != null) {
            // The field shows the stored header, so clearing it removes that header.
            String text = headerInput.getText().length() > 180 ? headerInput.getText().toString().substring(0, 180) : headerInput.getText().toString();
            (!text.isEmpty() ?
                    activity.appConfig.getPreferences().
                            edit().
                            putString("print_header", text) :
                    activity.appConfig.getPreferences().
                            edit().
                            remove("print_header")).
                    apply();
        }

        // Footer is limited to 360 characters
        if (footerInput.getText() != null) {
            // The field shows the stored footer, so clearing it removes that footer.
            String text = footerInput.getText().length() > 360 ? footerInput.getText().toString().substring(0, 360) : footerInput.getText().toString();
            (!text.isEmpty() ?
                    activity.appConfig.getPreferences().
                            edit().
                            putString("print_footer", text) :
                    activity.appConfig.getPreferences().
                            edit().
                            remove("print_footer")).
                    apply();
        }

        activity.printReceipt();
    }

    PrintDialogShowListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames, AutoCompleteTextView deviceSpinner, View anchorView, AlertDialog dialog, ArrayList<BluetoothDevice> devices, TextInputEditText amountInput, AutoCompleteTextView sizeDropdown, TextInputEditText headerInput, TextInputEditText footerInput) {

        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.amountInput = amountInput;
        this.sizeDropdown = sizeDropdown;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface di) {

        // With more than three names, the list is capped at half the anchor view's height, using
        // the same rounding as BluetoothDiscoveryReceiver; with three or fewer, the default height
        // is kept.
        if (deviceNames.size() > 3) {
            deviceSpinner.setDropDownHeight(
                    (int) (new BigDecimal(String.valueOf(anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).
                            doubleValue())
            );
        }

        // getButton returns a button only once the dialog is shown, so this must run in onShow.
        // Setting the click listener directly replaces the dialog's own handler, so a discover
        // click does not close the dialog.
        Button discoverButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        discoverButton.setOnClickListener(new DiscoverButtonListener(this, discoverButton));

        // The button is stored on the activity so that code outside this listener can reach it.
        activity.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // With no device selected, the print button starts disabled.
        if (activity.selectedDevice == null) {
            activity.printButton.setEnabled(false);
        }

        activity.printButton.setOnClickListener(view -> savePrintSettings(dialog, amountInput,
                sizeDropdown, headerInput, footerInput, view));
    }
}
