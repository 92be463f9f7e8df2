package api;

/**
 * One row of the sale history list: a sold token with its item, date, quantity line, amount,
 * branch and status.
 */
public class SaleHistoryItem {
    public int itemId;
    public String itemName;
    public String sellingDate;
    /** Quantity line as built by the screen, e.g. "10kg*25". */
    public String totalWeight;
    /**
     * Kept as text like the quantity line; no arithmetic is done on either here.
     */
    public String totalAmount;
    public String branchName;
    public String status;
    public String itemCode;
    public String unitName;
    /** The udt_code of the status, a colour such as "#RRGGBB". */
    public String statusColor;

    /**
     * Ten positional arguments, eight of them Strings. Swapping two of them still compiles, so
     * callers must keep this order.
     */
    public SaleHistoryItem(int itemId, String itemName, String sellingDate, String totalWeight, String totalAmount,
                           String branchName, String status, String itemCode, String unitName, String statusColor) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.sellingDate = sellingDate;
        this.totalWeight = totalWeight;
        this.totalAmount = totalAmount;
        this.branchName = branchName;
        this.status = status;
        this.itemCode = itemCode;
        this.unitName = unitName;
        this.statusColor = statusColor;
    }
}
