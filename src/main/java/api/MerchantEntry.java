package api;

/**
 * One row of the A-Z merchant picker: a merchant, or a letter header (isHeader, id 0, the letter
 * in branchName).
 */
public class MerchantEntry {
    /**
     * Headers also carry id 0. Code tells rows apart by isHeader, never by the id.
     */
    public int merchantId;
    public String branchName;
    public String merchantCode;
    public String contactName;
    public String mobileNo;
    public String phone;
    public boolean isHeader;

    public MerchantEntry(int merchantId, String branchName, String merchantCode, String contactName, String mobileNo, String phone, boolean isHeader) {
        this.merchantId = merchantId;
        this.branchName = branchName;
        this.merchantCode = merchantCode;
        this.contactName = contactName;
        this.mobileNo = mobileNo;
        this.phone = phone;
        this.isHeader = isHeader;
    }
}
