package model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One orderable item of a product (a nominal, a package) from one provider.
 * JSON: {id, product, name, price, price_str?, description?, provider_id, provider_name, image?}
 */
public class Voucher {
    private int id;
    private String product;
    private String name;
    private String priceStr;
    private String description;
    private int providerId;
    private String providerName;
    private String image;
    private boolean checked = false;

    /**
     * Without price_str the price is formatted as rupiah; without a description the one stored by
     * {@link AppConfig#saveDescriptions} for this id is used; the image is made absolute.
     */
    public static Voucher fromJson(Context context, JSONObject json) throws JSONException {
        AppConfig appConfig = AppConfig.getInstance(context);
        Voucher voucher = new Voucher();
        voucher.id = json.getInt("id");
        voucher.product = AppConfig.optText(json, "product");
        voucher.name = json.getString("name");
        voucher.priceStr = AppConfig.optText(json, "price_str");
        if (voucher.priceStr.isEmpty()) {
            voucher.priceStr = appConfig.formatAmount(json.optLong("price", 0));
        }
        if (json.has("description") && !json.isNull("description")) {
            voucher.description = json.getString("description");
        } else {
            voucher.description = appConfig.getDescription(voucher.id);
        }
        voucher.providerId = json.optInt("provider_id", 0);
        voucher.providerName = AppConfig.optText(json, "provider_name");
        String image = AppConfig.optText(json, "image");
        voucher.image = image.isEmpty() ? "" : appConfig.imageUrl(image);
        return voucher;
    }

    public int getId() {
        return id;
    }

    /** @return the code of the product this voucher belongs to */
    public String getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getDescription() {
        return description;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    /** @return the absolute image url, "" when the voucher has none */
    public String getImage() {
        return image;
    }

    /** @return whether the order dialog is open for this voucher */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
