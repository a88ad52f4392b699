/*
 * Handles the callbacks of a voucher form dialog on behalf of an OrderActivityV2. Opening details
 * starts TransactionDetailsActivity and finishes the order screen, field icon taps go to contact
 * picking, scanning or a date picker according to the activity's mode flags, and messages become
 * toasts.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import dialog.FormDialogHelper;
import dialog.ToastHelper;

class ItemListener implements FormDialogHelper.FormDialogListener {
    @Override
    public void onDetailsOpen(int id, String data) {
        Intent intent = new Intent(activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (data != null)
            intent.putExtra("data", data);
        activity.startActivity(intent);
        // Finishing drops the order screen, so going back from details does not return to it.
        activity.finish();
    }

    @Override
    public void onPrimaryField(TextInputEditText field) {
        activity.pickValue((number, name, rawNumber)
                -> applyPhoneContact(field, number, name, rawNumber));
    }

    @Override
    public void onSecondaryField(TextInputEditText field) {
        // barcodeMode is tested before dateMode; refreshForm sets at most one of them from the
        // customer ID label.
        if (activity.barcodeMode) {
            activity.startScan(field);
        } else if (activity.dateMode) {
            activity.showDatePicker(field);
        } else {
            activity.pickValue((number, name, rawNumber)
                    -> applyCustomerContact(field, number, name, rawNumber));
        }
    }

    private void applyCustomerContact(TextInputEditText field, String number, String name, String rawNumber) {
        activity.setFieldValue(field, number);
    }

    private void applyPhoneContact(TextInputEditText field, String number, String name, String rawNumber) {
        activity.setFieldValue(field, number);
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
