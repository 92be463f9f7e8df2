package api;

/**
 * One item that can be booked on a token: id, name, measure unit id and unit name.
 */
public class TokenItem {
    public int itemId;
    public String itemName;
    /**
     * Kept as text, not parsed. measureUnit is the unit's id and unitName its label.
     */
    public String quantity;
    public int measureUnit;
    public String unitName;

    public TokenItem(int itemId, String itemName, String quantity, int measureUnit, String unitName) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.quantity = quantity;
        this.measureUnit = measureUnit;
        this.unitName = unitName;
    }
}
