package adapter;

import android.app.Activity;

import java.util.ArrayList;

import model.Voucher;

/**
 * The vouchers of a home product section, in the grid or list that the RecyclerView's layout
 * manager gives. Images are shown as the app's show-images setting says until setShowImages.
 */
public class GridVoucherAdapter extends VoucherAdapter {

    public GridVoucherAdapter(Activity activity) {
        super(activity, new ArrayList<>());
    }

    public void addItem(Voucher voucher) {
        items.add(voucher);
        notifyItemInserted(items.size() - 1);
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }
}
