package dialog;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages (mostly errors from the server or the network) as a Toast.
 */
public class ToastHelper {

    private ToastHelper() {
    }

    /**
     * @param context      Context to show the toast in
     * @param message      Text of the toast
     * @param longDuration true for Toast.LENGTH_LONG, false for Toast.LENGTH_SHORT
     */
    public static void show(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
