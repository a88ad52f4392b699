package dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.joytronik.com.R;

/**
 * A small progress dialog: a spinning ProgressBar next to a message. Built with {@link Builder}.
 */
public class AppDialog extends AppCompatDialog {

    private AppDialog(Context context, String message) {
        super(context);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        TextView messageView = findViewById(R.id.progressMessage);
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public static class Builder {
        private final Context context;
        private String message;
        private boolean cancelable = true;
        private Activity activity;
        private boolean finishOnCancel;

        public Builder(Context context) {
            this.context = context;
            this.message = context.getString(R.string.dialog_please_wait);
        }

        /**
         * @param message Text shown next to the progress bar (default: "please wait")
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * @param cancelable Whether Back (or a touch outside) cancels the dialog; default true
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * @param activity       Owner activity of the dialog
         * @param finishOnCancel true: cancelling the dialog finishes that activity
         */
        public Builder setActivity(Activity activity, boolean finishOnCancel) {
            this.activity = activity;
            this.finishOnCancel = finishOnCancel;
            return this;
        }

        public AppDialog build() {
            final AppDialog dialog = new AppDialog(context, message);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            if (activity != null) {
                dialog.setOwnerActivity(activity);
                if (finishOnCancel) {
                    final Activity owner = activity;
                    dialog.setOnCancelListener(d -> owner.finish());
                }
            }
            return dialog;
        }
    }
}
