package api;

import org.json.JSONArray;

/**
 * One merchant row of the home page list: local shop details plus the server's price list
 * (plist), the date of its last prices (ldate) and how many more priced items it has (icount).
 */
public class MerchantItem {
    public int merchantId;
    public String branchName;
    public String contactName;
    /**
     * "" means no prices date; the home row then shows no date label.
     */
    public String ldate;
    /**
     * Objects {item_id, min_mprice, max_mprice}. Must not be null, because the home row loops over
     * its length.
     */
    public JSONArray plist;
    public String location;
    /** Priced items not shown in plist. */
    public int icount;
    /**
     * mobile is what the call and WhatsApp buttons use; phone is only stored.
     */
    public String mobile;
    public String phone;

    public MerchantItem(int merchantId, String branchName, String contactName, String ldate, JSONArray plist, String location, int icount, String mobile, String phone) {
        this.merchantId = merchantId;
        this.branchName = branchName;
        this.contactName = contactName;
        this.ldate = ldate;
        this.plist = plist;
        this.location = location;
        this.icount = icount;
        this.mobile = mobile;
        this.phone = phone;
    }
}
