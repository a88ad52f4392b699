package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import dialog.FormDialogHelper;
import dialog.ToastHelper;

/**
 * Sends the order dialog's callbacks back to the activity's fields and modes.
 */
class ItemListener implements FormDialogHelper.FormDialogListener {
    @Override
    public void onDetailsOpen(int i, String s) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", i);
        if (s != null)
            intent.putExtra("data", s);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onPrimaryField(TextInputEditText e1) {
        ItemListener listener = this;

        activity.pickValue((result, format, type)
                -> listener.applyPhoneScan(e1, result, format, type));
    }

    /**
     * Uses the same priority as the activity: barcode mode first, then date mode, otherwise the
     * value picker.
     */
    @Override
    public void onSecondaryField(TextInputEditText e2) {
        ItemListener listener = this;
        if (activity.barcodeMode) {
            activity.startScan(e2);
        } else if (activity.dateMode) {
            activity.showDatePicker(e2);
        } else {
            activity.pickValue((result, format, type)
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
    public void onMessage(String message) {
        ToastHelper.show(activity.context, message, false);
    }

    final OrderActivityV2 activity;

    ItemListener(OrderActivityV2 activity) {
        this.activity = activity;
    }
}
