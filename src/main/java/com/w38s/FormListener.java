package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import dialog.ToastHelper;
import dialog.FormDialogHelper;

/**
 * FormDialogHelper callbacks that act on the owning TransactionDetailsActivity.
 */
class FormListener implements FormDialogHelper.FormDialogListener {
    final TransactionDetailsActivity activity;

    FormListener(TransactionDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDetailsOpen(int n, String transactionResolution)
    {
        // Opens the details screen for transaction n and finishes the current one, so the new
        // screen replaces it.
        Intent in = new Intent(activity.context, TransactionDetailsActivity.class);

        in.putExtra("id", n);

        // The "data" extra is added only when a value is given.
        if (transactionResolution != null) {
            in.putExtra("data", transactionResolution);
        }

        activity.startActivity(in);
        activity.finish();
    }

    @Override
    public void onPrimaryField(
            TextInputEditText deviceTokenInput)
    {
        // Pre-fills the field from the activity's account.
        deviceTokenInput.setText(activity.account.getPrimaryValue());
    }

    @Override
    public void onSecondaryField(TextInputEditText deviceTokenInput) {
        deviceTokenInput.setText(activity.account.getSecondaryValue());
    }

    @Override
    public void onMessage(String validationError) {
        ToastHelper.show(activity.context, validationError, false);
    }
}
