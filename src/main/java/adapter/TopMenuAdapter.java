/*
 * Holds menu entries appended with addItem and binds each into a LinearLayout cell. The cell's
 * icon size comes from the column count, and its orientation comes from the mode. Icons load
 * through Picasso from AppConfig's image URL with a broken-image fallback, and names are white or
 * textPrimary depending on darkTheme. A click hands both the position and its CategoryItem to the
 * Listener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.joytronik.com.R;
import model.AppConfig;
import model.CategoryItem;

/**
 * The menu of the home screen's top card. In "grid" mode each entry is an icon above its name;
 * in any other mode the name stands beside the icon. The more columns, the smaller the icons.
 */
public class TopMenuAdapter extends RecyclerView.Adapter<TopMenuAdapter.ViewHolder> {

    public interface Listener {
        void onItemClick(int position, CategoryItem item);
    }

    private final ArrayList<CategoryItem> items = new ArrayList<>();
    /**
     * Compared with "grid" through "grid".equals, so a null mode gives the side-by-side layout.
     */
    private final String mode;
    private final int columnCount;
    private final boolean darkTheme;
    private Listener listener;

    public TopMenuAdapter(String mode, int columnCount, boolean darkTheme) {
        this.mode = mode;
        this.columnCount = columnCount;
        this.darkTheme = darkTheme;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addItem(CategoryItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryItem item = items.get(position);
        // dp values are scaled to pixels by density. For example, four columns give 40dp, which is
        // 120px at density 3.0. Seven columns give 28dp, and eight would give 24dp but are held at
        // 28dp.
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        // 44dp for three columns, 40dp for four, 36dp for five, never below 28dp
        int iconSize = (int) (Math.max(28, 56 - 4 * columnCount) * density);
        // The icon view's own layout params are reused and resized, so its other layout settings
        // stay as inflated.
        ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
        params.width = iconSize;
        params.height = iconSize;
        holder.icon.setLayoutParams(params);
        ((LinearLayout) holder.itemView).setOrientation("grid".equals(mode) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        holder.name.setText(item.getName());
        holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                darkTheme ? R.color.white : R.color.textPrimary));
        // A null or empty path shows the broken-image drawable without a network load.
        if (item.getIcon() == null || item.getIcon().isEmpty()) {
            holder.icon.setImageResource(R.drawable.image_broken);
        } else {
            Picasso.get().load(AppConfig.getInstance(holder.itemView.getContext()).imageUrl(item.getIcon()))
                    .error(R.drawable.image_broken)
                    .into(holder.icon);
        }
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time because inserts shift cells without rebinding
            // them.
            int pos = holder.getBindingAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                // The item is looked up with that same position, so the listener gets the entry
                // actually tapped.
                listener.onItemClick(pos, items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
        }
    }
}
