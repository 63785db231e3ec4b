/*
 * Describes one purchasable store item. The empty constructor leaves every field at its default,
 * and the class itself only reads fields through getters.
 */
package net.ib.mn.model;

public class StoreItemModel {
    private int amount;
    private int bonus_amount;
    private int id;
    private String image_url;
    private int price;
    private double price_en;
    private String sku_code;

    public StoreItemModel() {
    }

    public int getAmount() {
        return amount;
    }

    public int getBonusAmount() {
        return bonus_amount;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return image_url;
    }

    public int getPrice() {
        return price;
    }
    /**
     * price is an int while price_en is a double, and neither getter converts one into the other.
     */
    public double getPriceEn() {
        return price_en;
    }

    public String getSkuCode() {
        return sku_code;
    }
}
