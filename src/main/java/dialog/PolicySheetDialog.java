package dialog;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.joytronik.com.R;
import model.AppConfig;
import util.NetworkTask;

/**
 * The bottom sheet shared by {@link TermsDialog} and {@link PrivacyPolicyDialog}: a title, the text
 * from the server's `get` request of the given name in a WebView, and either agree/disagree
 * buttons (showOptions) or a single close button.
 */
abstract class PolicySheetDialog extends BottomSheetDialog {
    private final Activity activity;
    private final String request;
    private final View progressLayout;
    private final WebView webView;
    private boolean requested = false;
    Listener listener;

    /** Hears the agree (onAccept) and disagree (onDecline) buttons, after the sheet closed. */
    interface Listener {
        void onAccept();

        void onDecline();
    }

    PolicySheetDialog(Activity activity, boolean showOptions, String request, int titleRes) {
        super(activity);
        this.activity = activity;
        this.request = request;
        setOwnerActivity(activity);
        setContentView(R.layout.tos_bottomsheetdialog);

        TextView title = findViewById(R.id.title);
        webView = findViewById(R.id.webView);
        progressLayout = findViewById(R.id.progressLayout);
        MaterialButton agree = findViewById(R.id.agree);
        MaterialButton disagree = findViewById(R.id.disagree);

        title.setText(titleRes);
        // Links of the text are not followed inside the sheet
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        if (showOptions) {
            // The choice is made with the buttons only
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            agree.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onAccept();
                }
            });
            disagree.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onDecline();
                }
            });
        } else {
            disagree.setVisibility(View.GONE);
            agree.setText(R.string.dialog_close);
            agree.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            agree.setOnClickListener(v -> dismiss());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!requested) {
            requested = true;
            fetchContent();
        }
    }

    /**
     * Asks the server for the text (reply {request: {success, content}}) and loads it into the
     * WebView. An error is shown as a toast and closes the sheet.
     */
    private void fetchContent() {
        final AppConfig appConfig = AppConfig.getInstance(activity);
        Map<String, String> params = appConfig.defaultParams();
        params.put("requests[0]", request);
        progressLayout.setVisibility(View.VISIBLE);
        new NetworkTask(activity).send(appConfig.apiUrl("get"), params, new NetworkTask.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    if (!response.getBoolean("success")) {
                        fail(response.optString("message", activity.getString(R.string.dialog_error_loading)));
                        return;
                    }
                    JSONObject content = response.getJSONObject(request);
                    if (!content.getBoolean("success")) {
                        fail(content.optString("message", activity.getString(R.string.dialog_error_loading)));
                        return;
                    }
                    appConfig.loadHtml(activity, webView, content.getString("content"));
                    progressLayout.setVisibility(View.GONE);
                } catch (JSONException e) {
                    fail(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                fail(error);
            }
        });
    }

    private void fail(String message) {
        ToastHelper.show(activity, message == null || message.isEmpty()
                ? activity.getString(R.string.dialog_error_loading) : message, false);
        dismiss();
    }
}
