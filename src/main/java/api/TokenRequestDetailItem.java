package api;

/**
 * One item of a token request: expectedQty is the quantity the customer asked for, and lineTotal
 * the row total (actual price times actual quantity) that updateTotals keeps current.
 */
public class TokenRequestDetailItem {
    public int itemId;
    public int ctitemId;
    public String itemName;
    public String expectedQty;
    public String actualPrice;
    public String unitName;
    /**
     * Not a constructor argument, so it stays empty until updateTotals sets it.
     */
    public String lineTotal = "";

    public TokenRequestDetailItem(int itemId, int ctitemId, String itemName, String expectedQty, String actualPrice, String unitName) {
        this.itemId = itemId;
        this.ctitemId = ctitemId;
        this.itemName = itemName;
        this.expectedQty = expectedQty;
        this.actualPrice = actualPrice;
        this.unitName = unitName;
    }
}
