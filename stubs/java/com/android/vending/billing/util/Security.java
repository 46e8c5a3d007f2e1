/*
 * Stand-in for the billing sample's Security helper, which no registry serves. Written from the
 * app's calls: it checks a purchase's SHA1withRSA signature against the app's base64 X.509 public
 * key, and looks at the signed purchase data for signs of a forged purchase.
 */
package com.android.vending.billing.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    private static final String TAG = "BillingSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /** Play's order ids start so, e.g. GPA.1234-5678-9012-34567. */
    private static final String ORDER_ID_PREFIX = "GPA.";

    /**
     * True only when signedData carries a valid signature made with the key's private half.
     * Any missing, malformed or mismatched input gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * True when the signed purchase data looks forged: it is no JSON object, its order id is not
     * in Play's "GPA." form, or it has no purchase token.
     */
    public static boolean isLVLEmulationDetected(String base64PublicKey, String signedData, String signature) {
        try {
            JSONObject purchase = new JSONObject(signedData);
            return !purchase.optString("orderId").startsWith(ORDER_ID_PREFIX)
                    || TextUtils.isEmpty(purchase.optString("purchaseToken"));
        } catch (JSONException | NullPointerException e) {
            return true;
        }
    }
}
