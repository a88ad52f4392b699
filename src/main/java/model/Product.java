package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the reseller (a kind of credit, data package or bill) and the form it orders with.
 * JSON: {code, name, icon, group, customer_id_label|null, customer_id_type, phone_label,
 * phone_type, phone_required}
 */
public class Product {
    private String code;
    private String name;
    private String icon;
    private String group;
    private String customerIdLabel;
    private String customerIdType;
    private String phoneLabel;
    private String phoneType;
    private boolean phoneRequired;

    static Product fromJson(JSONObject json) throws JSONException {
        Product product = new Product();
        product.code = json.getString("code");
        product.name = json.getString("name");
        product.icon = AppConfig.optText(json, "icon");
        product.group = AppConfig.optText(json, "group");
        product.customerIdLabel = emptyToNull(AppConfig.optText(json, "customer_id_label"));
        product.customerIdType = emptyToNull(AppConfig.optText(json, "customer_id_type"));
        product.phoneLabel = emptyToNull(AppConfig.optText(json, "phone_label"));
        product.phoneType = emptyToNull(AppConfig.optText(json, "phone_type"));
        product.phoneRequired = json.optBoolean("phone_required", true);
        return product;
    }

    private static String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** @return the icon path as the server gives it, "" when none */
    public String getIcon() {
        return icon;
    }

    /** @return the product group the home directory lists it under, "" when none */
    public String getGroup() {
        return group;
    }

    /** @return the label of the customer id field, null when the product asks for none */
    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    /** @return "number", "email" or "text", null when not given */
    public String getCustomerIdType() {
        return customerIdType;
    }

    /** @return the label of the phone field, null when not given */
    public String getPhoneLabel() {
        return phoneLabel;
    }

    /** @return "number", "email" or "text", null when not given */
    public String getPhoneType() {
        return phoneType;
    }

    public boolean isPhoneRequired() {
        return phoneRequired;
    }
}
