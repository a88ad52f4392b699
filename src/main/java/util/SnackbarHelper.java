package util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import app.joytronik.com.R;

/**
 * Coloured snackbars at the bottom of the current screen.
 */
public final class SnackbarHelper {
    public static final int SUCCESS = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;

    private SnackbarHelper() {
    }

    /**
     * @param context  the activity (or a context wrapping it) whose screen shows the snackbar
     * @param duration 0 short, 1 long
     * @param type     SUCCESS, INFO or WARNING, which picks the background colour
     * @return the snackbar, not yet shown
     */
    public static Snackbar make(Context context, String message, int duration, int type) {
        Activity activity = findActivity(context);
        if (activity == null) {
            throw new IllegalArgumentException("A snackbar needs an activity context");
        }
        View root = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(root, message,
                duration == 1 ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        snackbar.setBackgroundTint(ContextCompat.getColor(activity, colorOf(type)));
        snackbar.setTextColor(ContextCompat.getColor(activity, R.color.white));
        return snackbar;
    }

    private static int colorOf(int type) {
        switch (type) {
            case SUCCESS:
                return R.color.success;
            case WARNING:
                return R.color.warning;
            default:
                return R.color.info;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
