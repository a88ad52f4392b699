/*
 * Chooses a drawer icon by matching the lowercased words of a title against keyword groups,
 * falling back to a generic icon. KEYWORDS and ICONS are parallel: group i uses ICONS[i], so both
 * arrays must keep the same length and order.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.joytronik.com.R;

/**
 * Picks an icon for a drawer entry the server adds, from the words of its title.
 */
public class IconProvider {
    /**
     * Groups are tried in this order, so an earlier group wins. For "Informasi Harga", "info"
     * prefixes "informasi" in group 2 before group 5 is reached, which gives the notification
     * icon.
     */
    private static final String[][] KEYWORDS = {
            {"kontak", "contact", "hubungi", "telepon", "whatsapp", "cs"},
            {"bantuan", "help", "faq", "panduan", "cara", "tanya"},
            {"info", "pengumuman", "notifikasi", "berita", "news"},
            {"blog", "artikel", "article"},
            {"testimoni", "ulasan", "review", "rating"},
            {"harga", "price", "tarif", "saldo", "deposit", "bayar", "pembayaran"},
            {"privasi", "privacy", "kebijakan", "syarat", "ketentuan", "terms", "tos", "keamanan"}
    };
    private static final int[] ICONS = {
            R.drawable.ic_contact_24dp,
            R.drawable.ic_nav_faq,
            R.drawable.ic_nav_notification,
            R.drawable.ic_nav_blog,
            R.drawable.ic_nav_testimonial,
            R.drawable.ic_nav_balance,
            R.drawable.ic_nav_privacy
    };

    private final Context context;

    public IconProvider(Context context) {
        this.context = context;
    }

    /**
     * @return the icon of the first keyword group a word of the title starts with, else the
     * generic menu icon
     */
    public Drawable getIcon(String title) {
        // Splitting on runs of characters that are neither letters nor digits turns "Hubungi CS!"
        // into ["hubungi", "cs"]. A leading separator yields an empty first word, which the
        // isEmpty check skips.
        String[] words = (title == null ? "" : title.toLowerCase()).split("[^\\p{L}\\p{N}]+");
        for (int group = 0; group < KEYWORDS.length; group++) {
            for (String word : words) {
                for (String keyword : KEYWORDS[group]) {
                    if (!word.isEmpty() && word.startsWith(keyword)) {
                        return ContextCompat.getDrawable(context, ICONS[group]);
                    }
                }
            }
        }
        // Reached for a null title or when no word starts with any keyword.
        return ContextCompat.getDrawable(context, R.drawable.ic_menu_24dp);
    }
}
