/*
 * Handles the server's reply to a save request and holds two dialogs. The AppDialog progress
 * dialog closes on any reply, while the DialogInterface that started the request closes only on
 * success. On success, it also stores the current time in seconds through appConfig and shows the
 * server's message in a success snackbar.
 */
package com.w38s;

import util.NetworkTask;
import util.SnackbarHelper;

import android.content.DialogInterface;

import java.util.Objects;

import dialog.AppDialog;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.ToastHelper;

class SaveTimestampCallback implements NetworkTask.ResponseListener {

    final TransactionDetailsActivity activity;
    final AppDialog dialog;
    final DialogInterface dialogInterface;

    SaveTimestampCallback(TransactionDetailsActivity activity, AppDialog dialog, DialogInterface dialogInterface)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void onError( String failMessage)
    {
        dialog.dismiss();
        ToastHelper.show(activity.context, failMessage, false);
    }

    @Override
    public void onSuccess( String response)
    {
        dialog.dismiss();

        try {

            JSONObject responseData = new JSONObject(response);

            if (responseData.getBoolean("success")) {

                // After a failed reply this dialog stays open with its entries kept.
                dialogInterface.dismiss();

                // Integer division drops the milliseconds, so 5,999 ms is stored as 5.
                activity.appConfig.saveTimestamp(System.currentTimeMillis() / 1000);

                SnackbarHelper.make(
                        activity.context,
                        responseData.getString("message"),
                        1,
                        SnackbarHelper.SUCCESS
                ).show();

            } else {
                ToastHelper.show(activity.context, responseData.getString("message"), false);
            }

        } catch (JSONException e) {
            // Unreadable JSON or a missing success or message key ends up here, and the timestamp
            // is left unchanged.
            ToastHelper.show(activity.context, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
