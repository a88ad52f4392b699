package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import adapter.ProductAdapter;
import app.joytronik.com.R;
import model.AppConfig;
import model.CategoryItem;
import util.Navigator;

/**
 * All categories of a home section in a bottom sheet grid (4 columns). A tap closes the sheet and
 * opens the category, as the home grid does.
 */
public class ProductChoicesDialog {

    private ProductChoicesDialog() {
    }

    public static class Builder {
        private static final int COLUMNS = 4;

        private final Activity activity;
        private final String title;
        private final ArrayList<CategoryItem> items;
        private final boolean circleIcon;

        /**
         * @param activity   Activity that shows the dialog and opens the category
         * @param title      Title of the section
         * @param items      Categories of the section
         * @param circleIcon Whether the icons are drawn in circles
         */
        public Builder(Activity activity, String title, ArrayList<CategoryItem> items, boolean circleIcon) {
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.circleIcon = circleIcon;
        }

        public Dialog create() {
            final BottomSheetDialog dialog = new BottomSheetDialog(activity);
            View view = View.inflate(activity, R.layout.dialog_product_choices, null);
            TextView titleView = view.findViewById(R.id.choicesTitle);
            titleView.setText(title);

            RecyclerView recyclerView = view.findViewById(R.id.choicesRecyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(activity, COLUMNS));
            // 0: no limit, every item of the section is shown
            final ProductAdapter adapter = new ProductAdapter(items, 0, circleIcon,
                    AppConfig.getInstance(activity).isDarkTheme());
            adapter.setListener(new ProductAdapter.Listener() {
                @Override
                public void onItemClick(int position) {
                    dialog.dismiss();
                    Navigator.openCategory(activity, circleIcon, adapter.getItem(position), false);
                }

                @Override
                public void onItemLongClick(int position) {
                    // The sheet already shows every item: a long press opens the category too
                    onItemClick(position);
                }
            });
            recyclerView.setAdapter(adapter);

            dialog.setContentView(view);
            dialog.setOwnerActivity(activity);
            return dialog;
        }
    }
}
