package api;

/** One of the merchant's items in the manage-items list. */
public class ItemData {
    /**
     * active and isSelfItem are only ever compared with 1, so any other value counts as no.
     */
    public int itemId;
    public String itemName;
    /** 1 when the item is active, 0 when not. */
    public int active;
    /** 1 when the merchant created the item, so it can be edited. */
    public int isSelfItem;

    public ItemData(int itemId, String itemName, int active, int isSelfItem) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.active = active;
        this.isSelfItem = isSelfItem;
    }
}
