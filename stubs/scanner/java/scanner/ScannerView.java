// Stands in for the camera scanner view that no registry serves: it hands on to zxing-android-embedded's BarcodeView.
package scanner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeView;

/**
 * A camera preview that decodes one barcode or QR code at a time and passes it to a
 * {@link ResultHandler}.
 */
public class ScannerView extends FrameLayout {

    /** Receives the decoded code. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final BarcodeView barcodeView;

    public ScannerView(Context context) {
        super(context);
        barcodeView = new BarcodeView(context);
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Decodes the next code the camera sees and hands it to the handler once.
     */
    public void setResultHandler(ResultHandler handler) {
        barcodeView.decodeSingle(result -> handler.handleResult(result.getResult()));
    }

    /** Opens the camera and starts the preview. */
    public void startCamera() {
        barcodeView.resume();
    }

    /** Stops the preview and releases the camera. */
    public void stopCamera() {
        barcodeView.pause();
    }
}
