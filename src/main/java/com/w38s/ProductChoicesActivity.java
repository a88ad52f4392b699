/*
 * Reads a JSON array of voucher ids from the intent, fetches those vouchers in one `get` request,
 * and appends each one to a GridVoucherAdapter. Any failure along the way (a bad extra, an
 * unreadable reply, an empty result, a network error) ends in a toast. Tapping a card opens
 * FormDialogHelper for that voucher. Its phone fields are filled through BaseActivity's contact
 * picker, and opening transaction details replaces this screen.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.joytronik.com.R;

import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import adapter.GridVoucherAdapter;
import dialog.FormDialogHelper;
import dialog.ToastHelper;
import model.Voucher;
import util.NetworkTask;

/**
 * All vouchers of a home product section (extras "title" and "product", the voucher ids as
 * "[1, 2]"); a tap opens the order dialog for that voucher.
 */
public class ProductChoicesActivity extends BaseActivity {
    GridVoucherAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_choices_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The layout manager and the adapter both take the show-images setting, so the grid or
        // list shape and the image visibility follow one value.
        recyclerView.setLayoutManager(appConfig.getLayoutManager(appConfig.isShowImages()));
        adapter = new GridVoucherAdapter(this);
        adapter.setShowImages(appConfig.isShowImages());
        // The listener receives a position, and the voucher is looked up in the adapter at tap
        // time.
        adapter.setListener(position -> showOrderDialog(adapter.getItem(position)));
        recyclerView.setAdapter(adapter);
        loadVouchers();
    }

    private void loadVouchers() {
        // Each id is prefixed with a comma, so "[1, 2]" becomes ",1,2", which is sent as the
        // vouchers_by_id id parameter.
        StringBuilder ids = new StringBuilder();
        try {
            // String.valueOf turns a missing extra into "null", which is not a JSON array, so that
            // case lands in the catch with the empty-choices toast.
            JSONArray product = new JSONArray(String.valueOf(getIntent().getStringExtra("product")));
            for (int i = 0; i < product.length(); i++) {
                ids.append(",").append(product.getInt(i));
            }
        } catch (JSONException e) {
            ToastHelper.show(context, getString(R.string.choices_empty), false);
            return;
        }
        ProgressBar progressBar = findViewById(R.id.progressBar);
        Map<String, String> params = appConfig.defaultParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        new NetworkTask(this).send(appConfig.apiUrl("get"), params, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                // The progress bar hides on every outcome, before the reply is parsed.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject results = new JSONObject(result);
                    // When the outer reply succeeds, its nested vouchers_by_id result replaces it.
                    // When the outer reply fails, the next check reads the outer success again and
                    // shows its message.
                    if (results.getBoolean("success")) {
                        results = results.getJSONObject("vouchers_by_id");
                    }
                    if (!results.getBoolean("success")) {
                        ToastHelper.show(context, results.optString("message", getString(R.string.choices_empty)), false);
                        return;
                    }
                    JSONArray vouchers = results.getJSONArray("results");
                    for (int i = 0; i < vouchers.length(); i++) {
                        // Each voucher is appended and announced as one insert, so the grid grows
                        // card by card.
                        adapter.addItem(Voucher.fromJson(context, vouchers.getJSONObject(i)));
                    }
                    // An empty results array counts as a success with nothing in it, so it gets
                    // the same toast as a parse failure.
                    if (vouchers.length() == 0) {
                        ToastHelper.show(context, getString(R.string.choices_empty), false);
                    }
                } catch (JSONException e) {
                    ToastHelper.show(context, getString(R.string.choices_empty), false);
                }
            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                // A null error falls back to the generic load-failed text.
                ToastHelper.show(context, error != null ? error : getString(R.string.choices_load_failed), false);
            }
        });
    }

    private void showOrderDialog(Voucher voucher) {
        // Each tap creates a new dialog helper that holds the tapped voucher.
        FormDialogHelper dialogHelper = new FormDialogHelper(this);
        dialogHelper.setVoucher(voucher);
        dialogHelper.setListener(new FormDialogHelper.FormDialogListener() {
            @Override
            public void onDetailsOpen(int id, String data) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", id);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                startActivity(intent);
                // finish() removes this screen, so going back from the details skips the choices
                // list.
                finish();
            }

            @Override
            public void onPrimaryField(TextInputEditText field) {
                // The field gets the normalized number from the picker, not the raw one, and the
                // cursor is placed after it.
                pickValue((number, name, rawNumber) -> setFieldValue(field, number));
            }

            @Override
            public void onSecondaryField(TextInputEditText field) {
                pickValue((number, name, rawNumber) -> setFieldValue(field, number));
            }

            @Override
            public void onMessage(String message) {
                ToastHelper.show(context, message, false);
            }
        });
        dialogHelper.show();
    }
}
