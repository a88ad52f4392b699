/*
 * Turns server JSON into category tiles and holds the drawing options of a category section.
 * fromJson reads one object, and listFromJson applies it to each element of an array in order.
 * Options is a separate chained settings holder that no tile references, so a section pairs a tile
 * list with one Options value.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A category tile of the home screen or the top menu. Its id is a product code; a tile with a url
 * opens that url instead of the product.
 * JSON: {id, name, icon, description?, url?}
 */
public class CategoryItem {
    /**
     * Every field starts as "", so a tile built with new and setters returns "" rather than null
     * from any getter that was never set.
     */
    private String id = "";
    private String icon = "";
    private String name = "";
    private String description = "";
    private String url = "";

    /**
     * Only id and name are required: getString throws JSONException when either key is missing,
     * while icon, description and url are read through AppConfig.optText.
     */
    public static CategoryItem fromJson(JSONObject json) throws JSONException {
        CategoryItem item = new CategoryItem();
        item.id = json.getString("id");
        item.name = json.getString("name");
        item.icon = AppConfig.optText(json, "icon");
        item.description = AppConfig.optText(json, "description");
        item.url = AppConfig.optText(json, "url");
        return item;
    }

    /**
     * An empty array gives an empty list. If any element is not an object or fails fromJson, the
     * exception propagates and no partial list is returned.
     */
    public static ArrayList<CategoryItem> listFromJson(JSONArray array) throws JSONException {
        ArrayList<CategoryItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(fromJson(array.getJSONObject(i)));
        }
        return items;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the url the tile opens, "" when it opens its product
     */
    public String getUrl() {
        return url;
    }

    /**
     * How a category section is drawn. Setters return the options so they can be chained.
     */
    public static class Options {
        /**
         * Defaults are all tiles shown, square icons, margins, title and divider on, and
         * fromXProducts false. The five color strings stay null until set, so readers of their
         * getters must allow null.
         */
        private int maxVisible = 0;
        private boolean circleIcon = false;
        private boolean useMargin = true;
        private boolean showTitle = true;
        private boolean showDivider = true;
        private boolean fromXProducts = false;
        private String backgroundColor;
        private String borderColor;
        private String titleColor;
        private String dividerColor;
        private String categoryColor;

        /** @return how many tiles show before the rest fold away, 0 for all */
        public int getMaxVisible() {
            return maxVisible;
        }

        /**
         * There is no range check, so any int, negative included, is stored as given.
         */
        public Options setMaxVisible(int maxVisible) {
            this.maxVisible = maxVisible;
            return this;
        }

        public boolean isCircleIcon() {
            return circleIcon;
        }

        public Options setCircleIcon(boolean circleIcon) {
            this.circleIcon = circleIcon;
            return this;
        }

        public boolean isUseMargin() {
            return useMargin;
        }

        public Options setUseMargin(boolean useMargin) {
            this.useMargin = useMargin;
            return this;
        }

        public boolean isShowTitle() {
            return showTitle;
        }

        public Options setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public boolean isShowDivider() {
            return showDivider;
        }

        public Options setShowDivider(boolean showDivider) {
            this.showDivider = showDivider;
            return this;
        }

        public boolean isFromXProducts() {
            return fromXProducts;
        }

        public Options setFromXProducts(boolean fromXProducts) {
            this.fromXProducts = fromXProducts;
            return this;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        /**
         * Colors are kept as the strings passed in; nothing here parses or checks them.
         */
        public Options setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public String getBorderColor() {
            return borderColor;
        }

        public Options setBorderColor(String borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public Options setTitleColor(String titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public String getDividerColor() {
            return dividerColor;
        }

        public Options setDividerColor(String dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        public String getCategoryColor() {
            return categoryColor;
        }

        /**
         * Like every setter here, this returns the same Options instance, so a chain changes one
         * object rather than copying it.
         */
        public Options setCategoryColor(String categoryColor) {
            this.categoryColor = categoryColor;
            return this;
        }
    }
}
