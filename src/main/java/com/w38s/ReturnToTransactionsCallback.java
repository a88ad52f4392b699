/*
 * Handles the server's reply to a request made from TransactionDetailsActivity, and on success
 * returns to the transactions list. The progress dialog is dismissed on every outcome. A reply
 * must be JSON with a boolean success and a string message.
 */
package com.w38s;

import util.NetworkTask;
import util.SnackbarHelper;

import android.content.Intent;

import java.util.Objects;

import dialog.AppDialog;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.ToastHelper;

class ReturnToTransactionsCallback implements NetworkTask.ResponseListener {

    final TransactionDetailsActivity activity;
    final AppDialog dialog;

    ReturnToTransactionsCallback(TransactionDetailsActivity activity, AppDialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onError( String failMessage)
    {
        dialog.dismiss();
        ToastHelper.show(activity.context, failMessage, false);
    }

    @Override
    public void onSuccess(String response)
    {
        // The progress dialog is dismissed before parsing, so a reply that is not JSON still
        // closes it.
        dialog.dismiss();

        try {

            JSONObject responseData = new JSONObject(response);

            if (responseData.getBoolean("success")) {

                SnackbarHelper.make(
                        activity.context,
                        responseData.getString("message"),
                        1,
                        SnackbarHelper.SUCCESS
                ).show();

                activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
                // Finishing the details screen takes it off the back stack, so Back from the list
                // does not return to it.
                activity.finish();
            } else {
                // A false success shows the server's message as a toast and stays on the details
                // screen.
                ToastHelper.show(activity.context, responseData.getString("message"), false);
            }

        } catch (JSONException e) {
            // A reply that is not JSON, or that lacks success or message, ends up here and shows
            // the parser's message.
            ToastHelper.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
