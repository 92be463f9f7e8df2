/* STAND-IN SERVER: registration by mobile number and OTP, and the customer and vendor forms (see StandInServer). */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

/*
 * The OTP a mobile number was last given lives in the "otps" table ({mobile, usertype, code, otp,
 * verified, issued}); the stand-in sends no SMS: it prints each OTP it issues on its console and
 * never sends the OTP back (tests read it from the store); it checks the OTP the app sends, and a
 * registration uses it up. A vendor's activation code is checked against the seed's
 * "activation_codes" ({code, oid, used}): each issued code names the organisation the new shop
 * joins and can be used once; a vendor without a code registers a new organisation. New shops
 * await review (mstatus 4).
 */
class RegistrationHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Map<String, StandInServer.Handler> handlers, Store store) {
        // [0] mobile, [1] user type (1 customer, 2 vendor), [2] activation code ("" for none)
        handlers.put("N3105db850de1788d22389d7aa19a80eb", payload -> {
            String mobile = payload.getString(0);
            int type = payload.getInt(1);
            String refusal = refusal(store, mobile, type, payload.optString(2));
            if (refusal != null) {
                return new JSONObject().put("s", false).put("m", refusal);
            }
            JSONObject pending = store.find("otps", "mobile", mobile);
            if (pending == null) {
                pending = new JSONObject().put("mobile", mobile);
                store.table("otps").put(pending);
            }
            pending.put("usertype", type).put("code", payload.optString(2)).put("verified", false)
                    .put("otp", newOtp("")).put("issued", Store.now());
            System.out.println("OTP for " + mobile + ": " + pending.getString("otp"));
            return new JSONObject().put("s", true).put("c", String.valueOf(customerId(store, mobile)));
        });

        // [0] mobile: a new OTP in place of the last one
        handlers.put("hafs37fvtacqs8lva7k9h7ee12RG6JTB", payload -> {
            JSONObject pending = store.find("otps", "mobile", payload.getString(0));
            if (pending == null) {
                return new JSONObject().put("s", false).put("m", "Please enter your mobile number again");
            }
            pending.put("otp", newOtp(pending.getString("otp"))).put("verified", false).put("issued", Store.now());
            System.out.println("OTP for " + payload.getString(0) + ": " + pending.getString("otp"));
            return new JSONObject().put("s", true).put("m", "A new OTP has been sent");
        });

        // [0] mobile, [1] user type, [2] activation code, [3] OTP: the form for that user type
        handlers.put("N3105db850de1788d22389d7aa19a80eb_2", payload -> {
            String mobile = payload.getString(0);
            int type = payload.getInt(1);
            JSONObject pending = store.find("otps", "mobile", mobile);
            if (pending == null || pending.getInt("usertype") != type || !pending.getString("otp").equals(payload.optString(3))) {
                return new JSONObject().put("s", false).put("m", "Wrong OTP");
            }
            pending.put("verified", true);
            JSONObject code = store.find("activation_codes", "code", pending.getString("code"));
            JSONObject org = code == null ? null : store.find("orgs", "oid", code.getInt("oid"));
            JSONObject props = type == 1 ? Forms.customer(null)
                    : Forms.merchant(store, org == null ? null : new JSONObject().put("oid", org.getInt("oid")));
            return new JSONObject().put("s", true).put("m", "Mobile number verified").put("props", props)
                    .put("uid", 0).put("cid", String.valueOf(customerId(store, mobile))).put("mid", "0")
                    .put("org", org == null ? new JSONArray() : new JSONArray().put(org));
        });

        // [0] mobile, [1] user type, [2] activation code, [3] user id, [4] customer id,
        // [5] merchant id, [6] the form with "cv" filled in: creates the user
        handlers.put("N3105db850de1788d22389d7aa19a80eb_3", payload -> {
            String mobile = payload.getString(0);
            int type = payload.getInt(1);
            JSONObject pending = store.find("otps", "mobile", mobile);
            if (pending == null || !pending.optBoolean("verified") || pending.getInt("usertype") != type) {
                return new JSONObject().put("s", false).put("m", "Please verify your mobile number first");
            }
            String refusal = refusal(store, mobile, type, pending.getString("code"));
            if (refusal != null) {
                return new JSONObject().put("s", false).put("m", refusal);
            }
            JSONObject form = payload.getJSONObject(6);
            int uid = store.nextId("users", "uid");
            JSONObject user = new JSONObject().put("uid", uid).put("usertype", type).put("mobile", mobile)
                    .put("apikey", token(16)).put("mobpin", String.valueOf(1000 + RANDOM.nextInt(9000)))
                    .put("hsk", token(8)).put("cid", customerId(store, mobile)).put("mid", 0).put("is_admin", false);
            String message;
            if (type == 1) {
                int cid = store.nextId("customers", "cid");
                JSONObject customer = new JSONObject().put("cid", cid).put("uid", uid);
                for (Iterator<String> keys = Forms.customer(null).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    customer.put(key, cv(form, key));
                }
                store.table("customers").put(customer);
                user.put("name", cv(form, "customer_name")).put("cid", cid);
                message = "Registration successful";
            } else {
                user.put("name", cv(form, "merchant_contactname")).put("mid", newMerchant(store, form, pending.getString("code")));
                message = "Registration successful; your shop will be listed once it is reviewed";
            }
            store.table("users").put(user);
            pending.put("verified", false);
            return new JSONObject().put("s", true).put("m", message).put("i", uid).put("k", user.getString("apikey"))
                    .put("p", user.getString("mobpin")).put("hsk", user.getString("hsk"))
                    .put("cid", String.valueOf(user.getInt("cid"))).put("mid", String.valueOf(user.getInt("mid")))
                    .put("is_admin", false);
        });
    }

    /** Why this mobile can't register as that type, or null when it can. */
    private static String refusal(Store store, String mobile, int type, String code) throws Exception {
        if (!mobile.matches("^[6-9][0-9]{9}$")) {
            return "Invalid mobile number";
        }
        if (type != 1 && type != 2) {
            return "Unknown user type";
        }
        JSONArray users = store.table("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("mobile").equals(mobile) && users.getJSONObject(i).getInt("usertype") == type) {
                return "This mobile number is already registered";
            }
        }
        JSONObject issued = store.find("activation_codes", "code", code);
        if (type == 2 && !code.isEmpty() && (issued == null || issued.optBoolean("used"))) {
            return "Invalid activation code";
        }
        return null;
    }

    /** The new shop, awaiting review, with its meta rows from the form; returns its id. */
    private static int newMerchant(Store store, JSONObject form, String code) throws Exception {
        JSONObject issued = store.find("activation_codes", "code", code);
        int oid;
        if (issued != null) {
            issued.put("used", true);
            oid = issued.getInt("oid");
        } else {
            oid = store.nextId("orgs", "oid");
            String name = cv(form, "merchant_orgname").isEmpty() ? cv(form, "merchant_branchname") : cv(form, "merchant_orgname");
            store.table("orgs").put(new JSONObject().put("oid", oid).put("oname", name));
        }
        int mid = store.nextId("merchants", "mid");
        store.table("merchants").put(new JSONObject().put("mid", mid).put("mcat", number(form, "merchant_category"))
                .put("mcode", String.format("M%03d", mid)).put("oid", oid)
                .put("mstate", number(form, "merchant_state")).put("mdist", number(form, "merchant_district"))
                .put("mtal", number(form, "merchant_taluk")).put("mpin", cv(form, "merchant_pincode"))
                .put("mstatus", 4).put("mflag", 0));
        Forms.setMeta(store, mid, Forms.CONTACT, cv(form, "merchant_contactname"));
        Forms.setMeta(store, mid, Forms.BRANCH, cv(form, "merchant_branchname"));
        Forms.setMeta(store, mid, Forms.MOBILE, cv(form, "merchant_mobile"));
        Forms.setMeta(store, mid, Forms.PHONE, cv(form, "merchant_offphone"));
        Forms.setMeta(store, mid, Forms.EMAIL, cv(form, "merchant_email"));
        Forms.setMeta(store, mid, Forms.ADDRESS, cv(form, "merchant_address"));
        Forms.setMeta(store, mid, Forms.GSTIN, cv(form, "merchant_gstin"));
        Forms.setMeta(store, mid, Forms.LOCATION, cv(form, "merchant_location"));
        return mid;
    }

    /** The customer id of a customer already registered with this mobile, or 0. */
    private static int customerId(Store store, String mobile) throws Exception {
        JSONArray users = store.table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("mobile").equals(mobile) && user.getInt("usertype") == 1) {
                return user.getInt("cid");
            }
        }
        return 0;
    }

    /** A form field's current value, "" when the form lacks it. */
    private static String cv(JSONObject form, String key) {
        JSONObject field = form.optJSONObject(key);
        return field == null ? "" : field.optString("cv").trim();
    }

    private static int number(JSONObject form, String key) {
        try {
            return Integer.parseInt(cv(form, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A six-digit OTP other than the last one. */
    private static String newOtp(String last) {
        String otp;
        do {
            otp = String.format("%06d", RANDOM.nextInt(1000000));
        } while (otp.equals(last));
        return otp;
    }

    private static String token(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return hex.toString();
    }
}
