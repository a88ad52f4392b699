package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import dialogs.Alerts;
import dialogs.FormDialogHelper;

/**
 * Sends the order dialog's callbacks back to the activity's fields and modes.
 */
class ItemListener implements FormDialogHelper.FormDialogListener {
    @Override
    public void openTransactionDetails(int i, String s) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", i);
        if (s != null)
            intent.putExtra("data", s);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onBarcodeRequest(TextInputEditText e1) {
        ItemListener listener = this;

        activity.pickValueFor(e1, (result, format, type)
                -> listener.applyPhoneScan(e1, result, format, type));
    }

    /**
     * Uses the same priority as the activity: barcode mode first, then date mode, otherwise the
     * value picker.
     */
    @Override
    public void onInputRequest(TextInputEditText e2) {
        ItemListener listener = this;
        if (activity.barcodeMode) {
            activity.startScan(e2);
        } else if (activity.dateMode) {
            activity.showDatePicker(e2);
        } else {
            activity.pickValueFor(e2, (result, format, type)
                    -> listener.applyCustomerScan(e2, result, format, type));
        }
    }

    private void applyCustomerScan(TextInputEditText e, String result, String format, String type) {
        activity.setFieldValue(e, result);
    }

    private void applyPhoneScan(TextInputEditText e, String result, String format, String type) {
        activity.setFieldValue(e, result);
    }

    @Override
    public void showMessage(String message) {
        Alerts.show(activity.context, message, false);
    }

    final OrderActivityV2 activity;

    ItemListener(OrderActivityV2 activity) {
        this.activity = activity;
    }
}
