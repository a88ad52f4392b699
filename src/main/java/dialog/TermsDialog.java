package dialog;

import android.app.Activity;

import app.joytronik.com.R;

/**
 * The terms of service (`tos` from the server) in a bottom sheet. With showOptions the user agrees
 * or disagrees (see {@link Listener}); without, the sheet only has a close button.
 */
public class TermsDialog extends PolicySheetDialog {
    private Listener listener;

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    public TermsDialog(Activity activity, boolean showOptions) {
        super(activity, showOptions, "tos", R.string.dialog_terms_title);
    }

    public TermsDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    void onAgree() {
        if (listener != null) {
            listener.onAccept();
        }
    }

    @Override
    void onDisagree() {
        if (listener != null) {
            listener.onDecline();
        }
    }
}
