package api;

/**
 * One item's market price: the daily price board row (MainActivity) or a row of the price entry
 * screen (itemPriceActivity, whose prices are kept in the screen's own min/max lists).
 */
public class PriceItem {
    public int itemId;
    public int productId;
    public String itemName;
    /**
     * Start empty, so the three-argument constructor leaves both prices "" and the board shows
     * "-".
     */
    public String minPrice = "";
    public String maxPrice = "";
    /** Price variation sent by the server as mprice_var. */
    public int priceVar;
    /** 1 when the merchant trades the item. */
    public int isTrading;

    public PriceItem(int itemId, int productId, String itemName, String minPrice, String maxPrice, int priceVar, int isTrading) {
        this.itemId = itemId;
        this.productId = productId;
        this.itemName = itemName;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.priceVar = priceVar;
        this.isTrading = isTrading;
    }

    /**
     * productId and priceVar stay 0 here.
     */
    public PriceItem(int itemId, String itemName, int isTrading) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.isTrading = isTrading;
    }
}
