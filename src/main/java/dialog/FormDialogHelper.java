package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.joytronik.com.R;
import model.AppConfig;
import model.Product;
import model.Voucher;
import util.NetworkTask;

/**
 * The order dialog for one voucher: its name, provider, price and description, the phone and
 * customer id fields its product asks for, and an order button that posts `order` to the server.
 */
public class FormDialogHelper {

    /** Told (0, true) when the dialog opens for the voucher and (0, false) when it closes. */
    public interface OnItemCheckedListener {
        void onItemChecked(int index, boolean checked);
    }

    public interface FormDialogListener {
        /** The order was placed: id and JSON of the new transaction. */
        void onDetailsOpen(int id, String data);

        /** The end icon of the phone field was tapped. */
        void onPrimaryField(TextInputEditText field);

        /** The end icon of the customer id field was tapped. */
        void onSecondaryField(TextInputEditText field);

        /** A message for the user (a field left empty, a refusal or an error). */
        void onMessage(String message);
    }

    private final Activity activity;
    private final AppConfig appConfig;
    private Voucher voucher;
    private String phone;
    private String customerId;
    private Drawable customerIdIcon;
    private boolean editable = true;
    private OnItemCheckedListener onItemCheckedListener;
    private FormDialogListener listener;

    private AlertDialog dialog;
    private TextInputLayout phoneLayout;
    private TextInputLayout customerIdLayout;
    private TextInputEditText phoneField;
    private TextInputEditText customerIdField;
    private boolean phoneRequired;

    public FormDialogHelper(Activity activity) {
        this.activity = activity;
        this.appConfig = AppConfig.getInstance(activity);
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    /** @param phone Pre-filled phone number (null: none) */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** @param customerId Pre-filled customer id (null: none) */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /** @param icon End icon of the customer id field (default: the contact icon) */
    public void setCustomerIdIcon(Drawable icon) {
        this.customerIdIcon = icon;
    }

    /** @param editable false makes both fields read-only (default true) */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setOnItemCheckedListener(OnItemCheckedListener onItemCheckedListener) {
        this.onItemCheckedListener = onItemCheckedListener;
    }

    public void setListener(FormDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the dialog for the voucher and shows it.
     */
    public void show() {
        View view = View.inflate(activity, R.layout.dialog_form, null);
        Product product = appConfig.getProduct(voucher.getProduct());

        ((TextView) view.findViewById(R.id.formVoucherName)).setText(voucher.getName());
        setOptionalText(view.findViewById(R.id.formProviderName), voucher.getProviderName());
        ((TextView) view.findViewById(R.id.formVoucherPrice)).setText(voucher.getPriceStr());
        setOptionalText(view.findViewById(R.id.formVoucherDescription), voucher.getDescription());

        phoneLayout = view.findViewById(R.id.formPhoneLayout);
        phoneField = view.findViewById(R.id.formPhoneField);
        customerIdLayout = view.findViewById(R.id.formCustomerIdLayout);
        customerIdField = view.findViewById(R.id.formCustomerIdField);

        // Phone: shown when the product requires it or a number was handed over
        phoneRequired = product != null && product.isPhoneRequired();
        boolean hasPhone = phone != null && !phone.isEmpty();
        if (phoneRequired || hasPhone) {
            String label = product != null ? product.getPhoneLabel() : null;
            phoneLayout.setHint(label == null || label.isEmpty()
                    ? activity.getString(R.string.dialog_phone_label) : label);
            phoneField.setInputType(phoneInputType(product != null ? product.getPhoneType() : null));
            if (hasPhone) {
                phoneField.setText(phone);
            }
            phoneLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            phoneLayout.setEndIconDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_contact_24dp));
            phoneLayout.setEndIconOnClickListener(v -> {
                if (listener != null) {
                    listener.onPrimaryField(phoneField);
                }
            });
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }

        // Customer id: shown when the product has a label for it
        String customerIdLabel = product != null ? product.getCustomerIdLabel() : null;
        if (customerIdLabel != null && !customerIdLabel.isEmpty()) {
            customerIdLayout.setHint(customerIdLabel);
            customerIdField.setInputType(customerIdInputType(product.getCustomerIdType()));
            if (customerId != null) {
                customerIdField.setText(customerId);
            }
            customerIdLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            customerIdLayout.setEndIconDrawable(customerIdIcon != null ? customerIdIcon
                    : ContextCompat.getDrawable(activity, R.drawable.ic_contact_24dp));
            customerIdLayout.setEndIconOnClickListener(v -> {
                if (listener != null) {
                    listener.onSecondaryField(customerIdField);
                }
            });
            customerIdLayout.setVisibility(View.VISIBLE);
        } else {
            customerIdLayout.setVisibility(View.GONE);
        }

        if (!editable) {
            makeReadOnly(phoneField);
            makeReadOnly(customerIdField);
        }

        dialog = new MaterialAlertDialogBuilder(activity)
                .setView(view)
                .setNegativeButton(R.string.dialog_cancel, null)
                // The click listener is set on show, so a failed check keeps the dialog open
                .setPositiveButton(R.string.dialog_order, null)
                .create();
        dialog.setOnShowListener(this::onDialogShown);
        dialog.setOnDismissListener(d -> {
            if (onItemCheckedListener != null) {
                onItemCheckedListener.onItemChecked(0, false);
            }
        });
        dialog.show();
    }

    private void onDialogShown(DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        if (onItemCheckedListener != null) {
            onItemCheckedListener.onItemChecked(0, true);
        }
    }

    /**
     * Checks the shown required fields and posts the order. Success closes the dialog and opens
     * the new transaction; a refusal or an error is handed to onMessage.
     */
    private void submit() {
        String phoneValue = "";
        String customerIdValue = "";
        if (phoneLayout.getVisibility() == View.VISIBLE) {
            phoneValue = textOf(phoneField);
            if (phoneRequired && phoneValue.isEmpty()) {
                message(activity.getString(R.string.dialog_field_required, phoneLayout.getHint()));
                return;
            }
        }
        if (customerIdLayout.getVisibility() == View.VISIBLE) {
            customerIdValue = textOf(customerIdField);
            if (customerIdValue.isEmpty()) {
                message(activity.getString(R.string.dialog_field_required, customerIdLayout.getHint()));
                return;
            }
        }

        final AppDialog progress = new AppDialog.Builder(activity)
                .setMessage(activity.getString(R.string.dialog_please_wait))
                .setCancelable(false)
                .build();
        progress.show();

        Map<String, String> params = appConfig.defaultParams();
        params.put("voucher_id", String.valueOf(voucher.getId()));
        params.put("phone", phoneValue);
        params.put("customer_id", customerIdValue);
        new NetworkTask(activity).send(appConfig.apiUrl("order"), params, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                progress.dismiss();
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.getBoolean("success")) {
                        JSONObject results = response.getJSONObject("results");
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onDetailsOpen(results.getInt("id"), results.toString());
                        }
                    } else {
                        message(response.getString("message"));
                    }
                } catch (JSONException e) {
                    message(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                progress.dismiss();
                message(error);
            }
        });
    }

    private void message(String text) {
        if (listener != null) {
            listener.onMessage(text == null || text.isEmpty()
                    ? activity.getString(R.string.dialog_error_connecting) : text);
        }
    }

    private static void setOptionalText(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private static String textOf(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /** The typed value cannot change; the end icon can still fill the field. */
    private static void makeReadOnly(TextInputEditText field) {
        field.setFocusable(false);
        field.setFocusableInTouchMode(false);
        field.setCursorVisible(false);
    }

    /** Same mapping as the order screen: unknown phone types are numbers. */
    private static int phoneInputType(String type) {
        if ("text".equals(type)) {
            return InputType.TYPE_CLASS_TEXT;
        } else if ("email".equals(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        return InputType.TYPE_CLASS_NUMBER;
    }

    /** Same mapping as the order screen: unknown customer id types are plain text. */
    private static int customerIdInputType(String type) {
        if ("number".equals(type)) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if ("email".equals(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        return InputType.TYPE_CLASS_TEXT;
    }
}
