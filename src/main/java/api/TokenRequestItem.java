/*
 * A plain holder for one token request in the merchant's list: the customer, the token's id and
 * code, its item count, the requested date and time, a date-time string, and the status with its
 * colour. All fields are public and set once by the constructor, with no checks.
 */
package api;

/**
 * One row of the merchant's token request list; status is the status label and statusColor its
 * colour string.
 */
public class TokenRequestItem {
    public int customerId;
    public int tokenId;
    public int itemCount;
    public String customerName;
    public String customerMobile;
    public String tokenCode;
    public String status;
    public String requestDate;
    public String requestTime;
    public String dateTime;
    public String statusColor;

    /**
     * Takes three ints, then eight strings, in field order. Swapping two arguments of the same
     * type still compiles, so callers must keep this order.
     */
    public TokenRequestItem(int customerId, int tokenId, int itemCount, String customerName, String customerMobile, String tokenCode, String status, String requestDate, String requestTime, String dateTime, String statusColor) {
        this.customerId = customerId;
        this.tokenId = tokenId;
        this.itemCount = itemCount;
        this.customerName = customerName;
        this.customerMobile = customerMobile;
        this.tokenCode = tokenCode;
        this.status = status;
        this.requestDate = requestDate;
        this.requestTime = requestTime;
        this.dateTime = dateTime;
        this.statusColor = statusColor;
    }
}
