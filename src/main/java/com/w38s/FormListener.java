/*
 * Answers FormDialogHelper's form callbacks for a TransactionDetailsActivity. It opens another
 * transaction's details, fills the primary and secondary fields from the activity's account, and
 * shows messages as short toasts.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import dialog.ToastHelper;
import dialog.FormDialogHelper;

class FormListener implements FormDialogHelper.FormDialogListener {
    final TransactionDetailsActivity activity;

    FormListener(TransactionDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDetailsOpen(int id, String data)
    {
        // Opens the details screen for transaction id and finishes the current one, so the new
        // screen replaces it.
        Intent in = new Intent(activity.context, TransactionDetailsActivity.class);

        in.putExtra("id", id);

        // The data extra is added only when given, so the next screen gets no data key at all for
        // a null value.
        if (data != null) {
            in.putExtra("data", data);
        }

        activity.startActivity(in);
        activity.finish();
    }

    @Override
    public void onPrimaryField(
            TextInputEditText field)
    {
        // The field is overwritten with the account's value, replacing whatever was typed.
        field.setText(activity.account.getPrimaryValue());
    }

    @Override
    public void onSecondaryField(TextInputEditText field) {
        field.setText(activity.account.getSecondaryValue());
    }

    @Override
    public void onMessage(String message) {
        ToastHelper.show(activity.context, message, false);
    }
}
