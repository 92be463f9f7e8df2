/*
 * Keeps a fixed table of form-field keys and their display labels, and turns it into a JSON lookup
 * on request. getFieldLabels copies the static LABELS table into a new JSONObject on every call.
 * The table stays the only source, and a caller can change the result without affecting other
 * callers.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Labels of the form fields, by field key: shown as "--Select label--", "label required" and
 * "Invalid label".
 */
public class AppPrefs {
    /**
     * Each row is {field key, label}. Keys must stay unique, because put replaces an earlier
     * value, so with a repeated key the later label wins. Labels may repeat, e.g. "Email" for both
     * customer_email and merchant_email, and letter case is shown exactly as written ("state",
     * "district").
     */
    private static final String[][] LABELS = {
            // registration
            {"customer_name", "Name"},
            {"customer_gender", "Gender"},
            {"customer_branch", "Branch"},
            {"customer_email", "Email"},
            {"customer_address", "Address"},
            {"customer_state", "state"},
            {"customer_district", "district"},
            {"customer_taluk", "Taluk"},
            {"customer_pincode", "Pincode"},
            {"customer_location", "Location"},
            {"merchant_branchname", "Shop Name"},
            {"merchant_category", "Category"},
            {"merchant_contactname", "Contact Name"},
            {"merchant_mobile", "Mobile"},
            {"merchant_offphone", "Office Phone"},
            {"merchant_email", "Email"},
            {"merchant_address", "Address"},
            {"merchant_state", "state"},
            {"merchant_district", "district"},
            {"merchant_taluk", "Taluk"},
            {"merchant_pincode", "Pincode"},
            {"merchant_location", "Location"},
            {"merchant_gstin", "GSTIN"},
            // home page and merchant profile
            // tokens
            {"token_merchantid", "Select Shop Name"},
            {"token_requestdate", "Expected date"},
            {"token_requesttime", "Select expected time"},
            {"token_remarks", "Remarks"},
            // items and prices
            {"item_productid", "Product"},
            {"item_prname", "Product Name"},
            {"item_prprefix", "Product Prefix"},
            {"item_name", "Item Name"},
            {"item_type", "Type"},
            {"item_category", "Category"},
            {"item_description", "Description"},
            {"item_munit", "Unit"},
            // profiles
            {"merchant_orgid", "Organisation Id"},
            {"merchant_orgname", "Organisation"},
    };

    /**
     * Builds the lookup fresh each time from LABELS. Looking up the key "customer_pincode" in the
     * result gives "Pincode".
     */
    public static JSONObject getFieldLabels() {
        JSONObject labels = new JSONObject();
        try {
            for (String[] label : LABELS) {
                labels.put(label[0], label[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return labels;
    }
}
