/*
 * Feeds purchases signed with a test-made RSA key to the drills screen and checks which ones
 * unlock content. Purchases reach the screen in one of two ways: directly through
 * onPurchasesUpdated, or on resume from PlayStore, a billing client that reflection puts into the
 * screen's private billingClient field. Each test opens course 1's drills through openBeginner,
 * hands over purchases and idles the main looper so queued work runs. It then reads the purchase
 * state from the database, the buy panel's visibility and whether drill 4 is locked.
 */
package com.torlelio.labs.et;

import static com.torlelio.labs.et.BillingTest.db;
import static com.torlelio.labs.et.BillingTest.locked;
import static com.torlelio.labs.et.BillingTest.openCoursesByLevel;
import static com.torlelio.labs.et.BillingTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Content is granted only to a purchase that passes Security's checks with the app's key. The
 * app keeps its placeholder key; here a test-only drills screen supplies the public half of a
 * key pair made by the test, with which the test signs the purchases it hands to the app.
 */
public class PurchaseVerificationTest extends AppTest {
    /**
     * Built once when the class loads and shared by every test, so any purchase signed with its
     * private half matches the key each KeyedDrillsActivity reports.
     */
    static final KeyPair KEYS = newKeys();
    /**
     * Response code OK, passed along with purchase updates and returned as the answer to most
     * PlayStore calls.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    public static class KeyedDrillsActivity extends DrillsActivity {
        @Override
        protected String getBillingEncodedPublicKey() {
            // The X.509 encoding of the RSA public key in standard Base64, the form in which the
            // screen receives its billing key.
            return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
        }
    }

    /**
     * Each call makes a fresh 2048-bit pair; checked exceptions become AssertionError so the
     * static field initializer can call this directly.
     */
    static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Course 1's drills, from the courses screen's own intent, on the given drills screen class. */
    static <T extends DrillsActivity> ActivityController<T> openBeginner(Class<T> type) {
        // Taps row 0 of the course list on the courses-by-level screen and reuses the intent it
        // starts, so the drills screen gets the extras the app itself would send.
        Intent intent = shadowOf(tap(openCoursesByLevel(), R.id.list_list, 0)).getNextStartedActivity();
        // setup takes the activity through create, start and resume, and idle then drains the main
        // looper.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** A purchase as Play signs it; a null token leaves the purchase token out. */
    static Purchase purchase(String sku, String orderId, String token, PrivateKey key) throws Exception {
        // purchaseTime 1 and purchaseState 0 are fixed; between tests only the sku, order id,
        // token and signing key vary.
        JSONObject json = new JSONObject().put("orderId", orderId).put("packageName", "com.torlelio.labs.et")
                .put("productId", sku).put("purchaseTime", 1).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false);
        // The signed bytes and the string given to Purchase both come from toString of the same
        // unchanged object, so signature and data match when the key is right.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.toString().getBytes(StandardCharsets.UTF_8));
        return new Purchase(json.toString(), Base64.getEncoder().encodeToString(signer.sign()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int buyPanel(Activity activity) {
        return activity.findViewById(R.id.list_buyPanel).getVisibility();
    }

    @Test
    public void aPurchaseSignedWithTheAppsKeyUnlocksItsCourse() throws Exception {
        DrillsActivity drills = openBeginner(KeyedDrillsActivity.class).get();

        // The accepted case: sku "1", an order id of the GPA. form, a token, and the app's key.
        drills.onPurchasesUpdated(OK, Collections.singletonList(purchase("1", "GPA.1234-5678", "token", KEYS.getPrivate())));
        idle();

        // Course 1 becomes purchased, the buy panel goes away and drill 4 is no longer locked.
        assertEquals(1, db().getCoursePurchaseState(1));
        assertEquals(View.GONE, buyPanel(drills));
        assertFalse(locked(drills, 4));
    }

    @Test
    public void purchasesThatFailVerificationGrantNothing() throws Exception {
        // Each purchase below differs in just one point from the accepted one in the first test.
        PrivateKey otherKey = newKeys().getPrivate();
        List<Purchase> purchases = new ArrayList<>();
        // Signed by a key the screen does not know.
        purchases.add(purchase("1", "GPA.1234-5678", "token", otherKey));
        // Signed with the right key, but the order id is not of the GPA. form.
        purchases.add(purchase("1", "1234567890.123456", "token", KEYS.getPrivate()));
        // Signed with the right key, but it has no purchase token.
        purchases.add(purchase("1", "GPA.1234-5678", null, KEYS.getPrivate()));
        DrillsActivity drills = openBeginner(KeyedDrillsActivity.class).get();
        drills.onPurchasesUpdated(OK, purchases);
        // The app itself holds only its placeholder key, so it verifies no purchase at all.
        DrillsActivity app = openBeginner(DrillsActivity.class).get();
        app.onPurchasesUpdated(OK, Collections.singletonList(purchase("1", "GPA.1234-5678", "token", KEYS.getPrivate())));
        idle();

        // None of the four purchases changed course 1, so the screen still offers the purchase.
        assertEquals(0, db().getCoursePurchaseState(1));
        assertEquals(View.VISIBLE, buyPanel(drills));
        assertTrue(locked(drills, 4));
    }

    @Test
    public void resumingRestoresPurchasesOnceBillingIsReady() throws Exception {
        ActivityController<KeyedDrillsActivity> controller = openBeginner(KeyedDrillsActivity.class);
        DrillsActivity drills = controller.get();
        // On this first resume the screen still has its own billing client, and drill 4 stays
        // locked.
        controller.pause().resume();
        idle();
        assertTrue(locked(drills, 4));

        // The purchase is for the "all" sku, so success shows in getAllPurchased rather than in
        // one course's state.
        PlayStore store = new PlayStore(purchase("all", "GPA.1234-5678", "token", KEYS.getPrivate()));
        // The field is declared in BaseBillingActivity, so it is looked up there and not on the
        // subclass; setAccessible lets the test write the private field.
        Field client = BaseBillingActivity.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(drills, store);
        controller.pause().resume();
        idle();

        assertEquals(1, db().getAllPurchased());
        assertEquals(View.GONE, buyPanel(drills));
        assertFalse(locked(drills, 4));
        // The resume path also acknowledged the purchase, passing its token to the client.
        assertEquals("token", store.acknowledged);
    }

    /** A connected billing service that holds the given in-app purchase. */
    static class PlayStore extends BillingClient {
        /**
         * Returned only for in-app queries; other purchase types get an empty list.
         */
        final Purchase purchase;
        /**
         * Token of the last acknowledged purchase; null until acknowledgePurchase is called.
         */
        String acknowledged;

        PlayStore(Purchase purchase) {
            this.purchase = purchase;
        }

        /**
         * Reporting ready and connected lets the resume path query purchases without waiting for
         * startConnection, which here does nothing.
         */
        @Override public boolean isReady() { return true; }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            boolean inApp = BillingClient.SkuType.INAPP.equals(type);
            // Answers on the calling thread, before the method returns.
            listener.onQueryPurchasesResponse(OK, inApp ? Collections.singletonList(purchase) : new ArrayList<>());
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acknowledged = params.getPurchaseToken();
            listener.onAcknowledgePurchaseResponse(OK);
        }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return OK; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return OK; }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { }
        @Override public void startConnection(BillingClientStateListener listener) { }
    }
}
