/*
 * Binds a list of vouchers to cards through the nested ViewHolder, whose bind method
 * HorizontalVoucherAdapter also uses. The list and showImages are package-visible so
 * GridVoucherAdapter can append items and toggle images; the list passed to the constructor
 * becomes the backing list itself. setItem swaps one voucher and redraws only its card. Clicks
 * report the holder's current position to the Listener.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.joytronik.com.R;
import model.AppConfig;
import model.Voucher;

/**
 * The vouchers of one provider on the order screen. A checked voucher (its order dialog is open)
 * gets a primary-coloured stroke.
 */
public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder> {

    public interface Listener {
        void onItemClick(int position);
    }

    /**
     * This is the list passed to the constructor, so anyone holding it who adds to it must also
     * notify the adapter.
     */
    final ArrayList<Voucher> items;
    /**
     * Read from AppConfig once at construction; later changes come from writes to this field, as
     * in GridVoucherAdapter.setShowImages.
     */
    boolean showImages;
    private Listener listener;

    public VoucherAdapter(Activity activity, ArrayList<Voucher> items) {
        this.items = items;
        showImages = AppConfig.getInstance(activity).isShowImages();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Voucher getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the voucher at position and redraws it (e.g. after its checked state changed).
     */
    public void setItem(int position, Voucher voucher) {
        // notifyItemChanged rebinds only this card, so a toggled checked state redraws its stroke
        // without refreshing the rest of the list.
        items.set(position, voucher);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voucher, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), showImages);
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time so it stays correct after other cards are
            // inserted or removed.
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

    /**
     * The card of one voucher (layout item_voucher), shared by the voucher adapters.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final ImageView image;
        final TextView name;
        final TextView provider;
        final TextView price;

        public ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            provider = view.findViewById(R.id.provider);
            price = view.findViewById(R.id.price);
        }

        /**
         * Shows name, price and provider; the image only when showImages (and the voucher has one,
         * else the broken-image drawable). A checked voucher gets a thicker primary stroke.
         */
        void bind(Voucher voucher, boolean showImages) {
            name.setText(voucher.getName());
            price.setText(voucher.getPriceStr());
            String providerName = voucher.getProviderName();
            provider.setText(providerName);
            // GONE removes the provider line from the layout when there is no provider name,
            // instead of leaving an empty row.
            provider.setVisibility(providerName == null || providerName.isEmpty() ? View.GONE : View.VISIBLE);
            if (showImages) {
                image.setVisibility(View.VISIBLE);
                String path = voucher.getImage();
                // A null or empty image path shows the broken-image drawable directly; error()
                // handles a URL that fails to load.
                if (path == null || path.isEmpty()) {
                    image.setImageResource(R.drawable.image_broken);
                } else {
                    Picasso.get().load(AppConfig.getInstance(itemView.getContext()).imageUrl(path))
                            .error(R.drawable.image_broken)
                            .into(image);
                }
            } else {
                image.setVisibility(View.GONE);
            }
            float density = itemView.getResources().getDisplayMetrics().density;
            boolean checked = voucher.isChecked();
            // The stroke is 1dp, or 2dp when checked, truncated to whole pixels; at density 2.75
            // that is 2px or 5px.
            card.setStrokeWidth((int) ((checked ? 2 : 1) * density));
            card.setStrokeColor(ContextCompat.getColor(itemView.getContext(), checked ? R.color.colorPrimary : R.color.divider));
        }
    }
}
