/*
 * Binds category items to icon-and-name cells, capping the visible count at maxVisible when that
 * is positive. Each bind sets the name colour: a "#rrggbb" value from setTextColor, or else white
 * or textPrimary depending on darkTheme. It then shapes the icon as a circle or a square and loads
 * it through Picasso from AppConfig's image URL, falling back to a broken-image drawable. Clicks
 * and long clicks report the holder's current position to the Listener, and callers map that
 * position back to an item with getItem.
 */
package adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.joytronik.com.R;
import model.AppConfig;
import model.CategoryItem;

/**
 * The category grid of a home section: an icon (round or square) above each category's name.
 * Only the first maxVisible items are shown when maxVisible is above zero.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    public interface Listener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    /**
     * This is the caller's list, kept as given; getItemCount reads its size on each call, so
     * changes made by the caller need a notify call.
     */
    private final ArrayList<CategoryItem> items;
    private final int maxVisible;
    private final boolean circleIcon;
    private final boolean darkTheme;
    private Listener listener;
    private String textColor;

    public ProductAdapter(ArrayList<CategoryItem> items, int maxVisible, boolean circleIcon, boolean darkTheme) {
        this.items = items;
        this.maxVisible = maxVisible;
        this.circleIcon = circleIcon;
        this.darkTheme = darkTheme;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public CategoryItem getItem(int position) {
        return items.get(position);
    }

    /**
     * @param color Colour of the names ("#rrggbb"), or null/empty for the theme's colour
     */
    public void setTextColor(String color) {
        textColor = color;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryItem item = items.get(position);
        AppConfig appConfig = AppConfig.getInstance(holder.itemView.getContext());
        holder.name.setText(item.getName());
        // A non-empty value must be a colour that Color.parseColor accepts, or binding throws
        // here.
        if (textColor != null && !textColor.isEmpty()) {
            holder.name.setTextColor(Color.parseColor(textColor));
        } else {
            holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    darkTheme ? R.color.white : R.color.textPrimary));
        }
        // The shape is rebuilt on every bind because holders are recycled. PILL rounds the corners
        // fully, giving a circle when the icon view is square; 0 gives sharp corners.
        ShapeAppearanceModel.Builder shape = ShapeAppearanceModel.builder();
        if (circleIcon) {
            shape.setAllCornerSizes(ShapeAppearanceModel.PILL);
        } else {
            shape.setAllCornerSizes(0f);
        }
        holder.icon.setShapeAppearanceModel(shape.build());
        // A null or empty path skips the network load and shows the broken-image drawable at once;
        // error() covers a load that fails.
        if (item.getIcon() == null || item.getIcon().isEmpty()) {
            holder.icon.setImageResource(R.drawable.image_broken);
        } else {
            Picasso.get().load(appConfig.imageUrl(item.getIcon()))
                    .error(R.drawable.image_broken)
                    .into(holder.icon);
        }
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time, so a click still maps to the right item after
            // inserts that did not rebind this holder.
            int pos = holder.getBindingAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos);
            }
        });
        holder.itemView.setOnLongClickListener(view -> {
            int pos = holder.getBindingAdapterPosition();
            // Returning false leaves the long press unconsumed; returning true marks it as
            // handled.
            if (listener == null || pos == RecyclerView.NO_POSITION) {
                return false;
            }
            listener.onItemLongClick(pos);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // For example, maxVisible 8 shows 8 of 12 items but all 5 of 5; a value of 0 or below
        // shows every item.
        if (maxVisible > 0) {
            return Math.min(maxVisible, items.size());
        }
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ShapeableImageView icon;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
        }
    }
}
