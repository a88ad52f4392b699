package util;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.HomeActivity;
import com.w38s.InfoActivity;
import com.w38s.OrderActivityV2;
import com.w38s.TransactionsActivity;

import app.joytronik.com.R;
import model.AppConfig;
import model.CategoryItem;

/**
 * Opens the screens the menus and category tiles lead to.
 */
public final class Navigator {

    private Navigator() {
    }

    /**
     * Opens the screen of a bottom menu (navb_*) or top menu (navt_saldo, navt_notifikasi) item.
     * An item of the screen already showing opens nothing.
     */
    public static void openBottomMenuItem(Activity activity, MenuItem item) {
        Class<? extends Activity> target;
        int flags = 0;
        int id = item.getItemId();
        if (id == R.id.navb_home) {
            target = HomeActivity.class;
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        } else if (id == R.id.navb_transaction) {
            target = TransactionsActivity.class;
        } else if (id == R.id.navb_balance || id == R.id.navt_saldo) {
            target = BalanceActivity.class;
        } else if (id == R.id.navb_account) {
            target = AccountActivity.class;
        } else if (id == R.id.navt_notifikasi) {
            target = InfoActivity.class;
        } else {
            return;
        }
        if (activity.getClass() == target) {
            return;
        }
        Intent intent = new Intent(activity, target);
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    /**
     * Opens a top menu tile: its url when it has one, else its product.
     */
    public static void openTopMenuItem(Activity activity, boolean circleIcon, CategoryItem item) {
        if (item.getUrl() != null && !item.getUrl().isEmpty()) {
            AppConfig.getInstance(activity).openUrl(item.getUrl());
        } else {
            openCategory(activity, circleIcon, item, false);
        }
    }

    /**
     * Opens the order screen of a category's product, titled with the category's name and icon.
     *
     * @param fromXProducts whether the tile comes from the product directory; its id is a product
     *                      code either way, so the screen opens the same
     */
    public static void openCategory(Activity activity, boolean circleIcon, CategoryItem item, boolean fromXProducts) {
        Intent intent = new Intent(activity, OrderActivityV2.class);
        intent.putExtra("product_id", item.getId());
        intent.putExtra("attr_title", item.getName());
        intent.putExtra("attr_icon", item.getIcon() == null ? "" : AppConfig.getInstance(activity).imageUrl(item.getIcon()));
        intent.putExtra("attr_circle_icon", circleIcon);
        activity.startActivity(intent);
    }
}
