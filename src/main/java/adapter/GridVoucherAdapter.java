package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.joytronik.com.R;
import model.AppConfig;
import model.Voucher;

/**
 * The vouchers of a home product section, in the grid or list that the RecyclerView's layout
 * manager gives. Images are shown as the app's show-images setting says until setShowImages.
 */
public class GridVoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder> {

    public interface Listener {
        void onItemClick(int position);
    }

    private final ArrayList<Voucher> items = new ArrayList<>();
    private boolean showImages;
    private Listener listener;

    public GridVoucherAdapter(Activity activity) {
        showImages = AppConfig.getInstance(activity).isShowImages();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Voucher getItem(int position) {
        return items.get(position);
    }

    public void addItem(Voucher voucher) {
        items.add(voucher);
        notifyItemInserted(items.size() - 1);
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VoucherAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voucher, parent, false);
        return new VoucherAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VoucherAdapter.ViewHolder holder, int position) {
        holder.bind(items.get(position), showImages);
        holder.itemView.setOnClickListener(view -> {
            int pos = holder.getBindingAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
