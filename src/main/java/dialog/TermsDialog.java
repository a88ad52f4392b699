package dialog;

import android.app.Activity;

import app.joytronik.com.R;

/**
 * The terms of service (`tos` from the server) in a bottom sheet. With showOptions the user agrees
 * or disagrees (see {@link Listener}); without, the sheet only has a close button.
 */
public class TermsDialog extends PolicySheetDialog {

    public interface Listener extends PolicySheetDialog.Listener {
    }

    public TermsDialog(Activity activity, boolean showOptions) {
        super(activity, showOptions, "tos", R.string.dialog_terms_title);
    }

    public TermsDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
