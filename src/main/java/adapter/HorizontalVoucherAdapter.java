/*
 * Shows vouchers as cards in one horizontal row, plus one trailing "more" card while totalCount
 * exceeds pageSize and at least one voucher is loaded. Item count and view type both follow
 * items.size(): positions below it are vouchers, and the position equal to it is the more card.
 * Voucher cards reuse VoucherAdapter's ViewHolder and its bind method, and a click is routed by
 * position to onItemClick or onChoicesClick. setTotalCount and setPageSize send no change notice,
 * so they must be called before the first addItem.
 */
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
 * The vouchers of a home product section in one horizontal row of cards, each setItemWidth wide.
 * When the section holds more vouchers than a page (totalCount above pageSize), a trailing
 * "Lihat semua" card calls onChoicesClick.
 */
public class HorizontalVoucherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onChoicesClick(int position);
        void onItemClick(int position);
    }

    private static final int TYPE_VOUCHER = 0;
    private static final int TYPE_MORE = 1;

    private final ArrayList<Voucher> items = new ArrayList<>();
    private int totalCount;
    private int pageSize;
    private int itemWidth;
    private boolean showImages;
    private Listener listener;

    public HorizontalVoucherAdapter(Activity activity) {
        showImages = AppConfig.getInstance(activity).isShowImages();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @param itemWidth Width of each card in pixels (0 leaves the layout's width)
     */
    public void setItemWidth(int itemWidth) {
        // Only a changed width triggers a full rebind, so repeated calls with the same measured
        // width redraw nothing.
        if (this.itemWidth != itemWidth) {
            this.itemWidth = itemWidth;
            notifyDataSetChanged();
        }
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Voucher getItem(int position) {
        return items.get(position);
    }

    public void addItem(Voucher voucher) {
        items.add(voucher);
        // The first voucher is also what makes hasMoreCard true, so the count jumps from 0 to 2.
        // For example, with totalCount 12 and pageSize 10, the first add inserts the voucher at 0
        // and the more card at 1. Later adds insert at items.size() - 1, just before the more
        // card, which stays last.
        if (items.size() == 1 && hasMoreCard()) {
            notifyItemRangeInserted(0, 2);
        } else {
            notifyItemInserted(items.size() - 1);
        }
    }

    private boolean hasMoreCard() {
        // With no vouchers there is no more card either, so an empty section shows nothing.
        return totalCount > pageSize && !items.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_VOUCHER : TYPE_MORE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_MORE) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_voucher_more, parent, false)) { };
        }
        return new VoucherAdapter.ViewHolder(inflater.inflate(R.layout.item_voucher, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The width applies to both card types, so the more card lines up with the vouchers; 0
        // keeps the inflated width.
        if (itemWidth > 0) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.width = itemWidth;
            holder.itemView.setLayoutParams(params);
        }
        // Only voucher holders get data; the more card's layout is bound as inflated.
        if (holder instanceof VoucherAdapter.ViewHolder) {
            ((VoucherAdapter.ViewHolder) holder).bind(items.get(position), showImages);
        }
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time, since inserts shift cards without rebinding
            // them.
            int pos = holder.getBindingAdapterPosition();
            if (listener == null || pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (pos < items.size()) {
                listener.onItemClick(pos);
            } else {
                // Only the more card sits at items.size(), so pos here equals items.size().
                listener.onChoicesClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasMoreCard() ? 1 : 0);
    }
}
