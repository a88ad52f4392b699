package dialog;

import android.app.Activity;

import app.joytronik.com.R;

/**
 * The privacy policy (`privacy_policy` from the server) in a bottom sheet. With showOptions the
 * user agrees or disagrees (see {@link Listener}); without, the sheet only has a close button.
 */
public class PrivacyPolicyDialog extends PolicySheetDialog {

    public interface Listener extends PolicySheetDialog.Listener {
    }

    public PrivacyPolicyDialog(Activity activity, boolean showOptions) {
        super(activity, showOptions, "privacy_policy", R.string.dialog_privacy_title);
    }

    public PrivacyPolicyDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
