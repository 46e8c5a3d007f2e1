/*
 * Connects to the Play Billing library, restores and queries in-app purchases, and records bought
 * courses in the app database. initBilling builds the client; once setup succeeds, it restores
 * purchases, loads product details and passes both to onInventoryQueried, and onResume repeats the
 * restore. Each purchase reported by a query or by onPurchasesUpdated goes through handlePurchase.
 * That method checks the signature, marks each sku as bought through onItemBought, then consumes
 * or acknowledges the purchase. purchase looks up cached SkuDetails in skuDetailsMap, fetching
 * them first when they are missing, before it launches the billing flow.
 */
package com.torlelio.labs.et;

import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.util.Security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseBillingActivity extends BaseActivity implements PurchasesUpdatedListener {
	protected static final String TAG = "BaseBillingActivity";

	/**
	 * Public key passed to Security.verifyPurchase; subclasses can supply a different one by
	 * overriding getBillingEncodedPublicKey.
	 */
	protected static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Set on the UI thread when setup finishes. Until then it stays false, so purchase shows the
	 * not-supported message.
	 */
	protected boolean billingSupported = false;
	private BillingClient billingClient;
	/**
	 * Cache of product details keyed by sku. queryInventoryAsync fills it and purchase reads it;
	 * entries are only ever added.
	 */
	private Map<String, SkuDetails> skuDetailsMap = Collections.synchronizedMap(new HashMap<String, SkuDetails>());

	protected abstract void onAllCoursesBought(boolean isReplay);
	protected abstract void onCourseBought(int index, boolean isReplay);
	protected void onBillingNotSupported() {
		Toast.makeText(getApplicationContext(), R.string.billing_notSupported, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns "all" followed by "1" to "11", 12 ids in total. onItemBought parses every id other
	 * than "all" as a course index.
	 */
	protected List<String> getBillingInAppSkus() {
		List<String> skus = new ArrayList<>();
		skus.add("all");

		final int totalCourses = 11;

		for (int i = 1; i <= totalCourses; i++) {
			skus.add(String.valueOf(i));
		}

		return skus;
	}

	protected List<String> getBillingSubsSkus() {
		// No subscriptions are offered
		return new ArrayList<>();
	}

	/**
	 * Hook with an empty default. It is called from restorePurchases with the cached details, and
	 * again after setup with freshly queried details.
	 */
	protected void onInventoryQueried(final Map<String, SkuDetails> details, final List<Purchase> purchases) { }


	interface QueryInventoryCallback {
		void onFinished(Map<String, SkuDetails> details, String reason);
	}

	/**
	 * "all" marks every course purchased. Any other sku must parse as an integer course index,
	 * otherwise parseInt throws on the UI thread. The work is posted to the UI thread because
	 * billing callbacks can arrive on other threads.
	 */
	private void onItemBought(final String sku, final boolean isReplay) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("all".equals(sku)) {
					MainActivity.getDBHelper(BaseBillingActivity.this).getDBSelect().changeAllPurchased(1);
					onAllCoursesBought(isReplay);
				} else {
					int courseIndex = Integer.parseInt(sku);
					MainActivity.getDBHelper(BaseBillingActivity.this).getDBSelect().changeCoursePurchaseState(courseIndex, 1);
					onCourseBought(courseIndex, isReplay);
				}
			}
		});
	}

	protected void onLaunchPurchaseException(Throwable e) {
		Toast.makeText(getApplicationContext(), R.string.billing_requestFailure, Toast.LENGTH_LONG).show();
	}

	protected void initBilling() {
		// The listener routes purchases from new billing flows to onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(final BillingResult billingResult) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean success = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
						if (!success) {
							Log.i("BaseBillingActivity", "Problem setting up in-app billing: " + billingResult.getDebugMessage());
							billingSupported = false;
						} else {
							billingSupported = true;
							// Purchases are restored first, so owned courses are recorded before
							// product details are fetched. On the first run skuDetailsMap is still
							// empty, so the restore's onInventoryQueried call receives empty
							// details.
							restorePurchases(new QueryPurchasesCallback() {
								@Override
								public void onFinished(final List<Purchase> purchases) {
									queryInventoryAsync(new QueryInventoryCallback() {
										@Override
										public void onFinished(final Map<String, SkuDetails> details, String reason) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Copies the details into a fresh map so that null
													// details, which arrive when billing is not ready,
													// reach the hook as an empty map.
													Map<String, SkuDetails> allSkuDetails = new HashMap<>();
													if (details != null) {
														allSkuDetails.putAll(details);
													}
													onInventoryQueried(allSkuDetails, purchases);
												}
											});
										}
									});
								}
							});
						}
					}
				});
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	/**
	 * When billing is not ready, this only logs; the callback is not called at all. Otherwise
	 * every purchase is replayed through handlePurchase with isReplay set to true.
	 */
	public void restorePurchases(final QueryPurchasesCallback callback) {
		if (!isBillingReady()) {
			Log.e(TAG, "RestorePurchases: Billing not ready");
			return;
		}


		queryPurchases(new QueryPurchasesCallback() {
			@Override
			public void onFinished(List<Purchase> purchases) {
				if (purchases != null) {
					Map<String, SkuDetails> allSkuDetails = new HashMap<>();
					if (skuDetailsMap != null) {
						allSkuDetails.putAll(skuDetailsMap);
					}

					onInventoryQueried(allSkuDetails, purchases);

					for (Purchase purchase : purchases) {
						handlePurchase(purchase, true);
					}

					if (callback != null) {
						callback.onFinished(purchases);
					}
				}
			}
		});
	}

	interface QueryPurchasesCallback {
		void onFinished(List<Purchase> purchases);
	}

	/**
	 * Queries INAPP purchases and then SUBS purchases into one list. A failed query is logged and
	 * adds nothing, so the callback still receives whatever succeeded. When billing is not ready,
	 * the callback gets an empty list synchronously.
	 */
	protected void queryPurchases(final QueryPurchasesCallback callback) {
		final List<Purchase> purchases = new ArrayList<>();

		if (!isBillingReady()) {
			Log.e(TAG, "QueryPurchases: Billing not ready");
			if (callback != null) {
				callback.onFinished(purchases);
			}
			return;
		}

		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					purchases.addAll(list);
				} else {
					Log.e(TAG, "Querying in app purchases has failed. " + billingResult.getDebugMessage());
				}

				// The second query is started inside the first query's listener, so the two
				// queries never write the shared list at the same time.
				billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							purchases.addAll(list);
						} else {
							Log.e(TAG, "Querying sub purchases has failed. " + billingResult.getDebugMessage());
						}

						if (callback != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onFinished(purchases);
								}
							});
						}
					}
				});
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		if (list != null) {
			for (Purchase purchase : list) {
				handlePurchase(purchase, true);
			}
		}
	}

	/**
	 * Only purchases in the PURCHASED state that pass verification count, so pending purchases are
	 * skipped until they are reported again. The course is recorded before the purchase is
	 * consumed or acknowledged, so unlocking does not depend on either of those calls succeeding.
	 */
	protected void handlePurchase(final Purchase purchase, final boolean isReplay) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
			for (String sku : purchase.getSkus()) {
				onItemBought(sku, isReplay);
			}

			if (!isBillingReady()) {
				return;
			}

			// isPurchaseConsumable returns false by default, so the acknowledge branch is the one
			// normally taken. Purchases already acknowledged are skipped, so the replay on every
			// resume sends nothing for them.
			if (isPurchaseConsumable(purchase)) {
				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String s) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Log.e(TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
						}
					}
				});
			} else if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							// Logs the failure only when the purchase object still reports itself
							// as unacknowledged.
							if (!purchase.isAcknowledged()) {
								Log.e(TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Both checks must pass; if either fails, this returns false and handlePurchase ignores the
	 * purchase.
	 */
	protected boolean verifyPurchase(Purchase purchase) {
		if (!Security.verifyPurchase(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Log.e(TAG, "VerifyPurchase: signature failed");
			return false;
		}

		if (Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Log.e(TAG, "VerifyPurchase: lvl emulation detected");
			return false;
		}

		return true;
	}

	protected void queryInventoryAsync(QueryInventoryCallback callback) {
		queryInventoryAsync(getBillingInAppSkus(), getBillingSubsSkus(), callback);
	}

	/**
	 * Fetches INAPP details and then SUBS details, merging them into one map keyed by sku; a SUBS
	 * entry replaces an INAPP entry with the same sku. Readiness is checked again between the two
	 * steps. When billing is not ready, the callback gets null details and the reason "Billing not
	 * ready".
	 */
	protected void queryInventoryAsync(final List<String> inAppSkus, final List<String> subsSkus, final QueryInventoryCallback callback) {
		if (!isBillingReady()) {
			Log.e(TAG, "QueryInventory: Billing not ready");
			if (callback != null) {
				callback.onFinished(null, "Billing not ready");
			}
			return;
		}


		SkuDetailsParams inAppParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inAppSkus).build();
		billingClient.querySkuDetailsAsync(inAppParams, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(final BillingResult inAppResult, final List<SkuDetails> inAppDetailsList) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Shared by both steps. Failed steps add no entries, so the callback still
						// receives a map, which may be empty.
						final Map<String, SkuDetails> items = new HashMap<>();

						if (inAppResult != null && inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							if (inAppDetailsList != null) {
								for (SkuDetails it : inAppDetailsList) {
									items.put(it.getSku(), it);
								}
							}
						} else {
							Log.e(TAG, "Querying in app items has failed. " + (inAppResult != null ? inAppResult.getDebugMessage() : "Unknown reason"));
						}

						if (!isBillingReady()) {
							Log.e(TAG, "QueryInventory: Billing not ready");
							if (callback != null) {
								callback.onFinished(null, "Billing not ready");
							}
							return;
						}

						SkuDetailsParams subsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(subsSkus).build();
						billingClient.querySkuDetailsAsync(subsParams, new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(final BillingResult subsResult, final List<SkuDetails> subsDetailsList) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (subsResult != null && subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											if (subsDetailsList != null) {
												for (SkuDetails it : subsDetailsList) {
													items.put(it.getSku(), it);
												}
											}
										} else {
											Log.e(TAG, "Querying subs items has failed. " + (subsResult != null ? subsResult.getDebugMessage() : "Unknown reason"));
										}

										// The cache is updated before the callback runs, so a
										// later purchase finds these details without a new query.
										updateSkuDetailsMap(items);
										if (callback != null) {
											callback.onFinished(items, null);
										}
									}
								});
							}
						});
					}
				});
			}
		});
	}

	public void purchaseItem(String sku) {
		purchase(sku, false);
	}

	public void purchaseSubscription(String sku) {
		purchase(sku, true);
	}

	/**
	 * Checks run in this order: billing unsupported shows a message; billing not ready calls the
	 * exception hook; cached details launch the flow at once. Otherwise it queries the default
	 * products with the sku added to the matching list. For example, purchaseItem("5") with an
	 * empty cache queries "all" and "1" to "11" as INAPP (the set holds "5" only once) and no
	 * subscriptions.
	 */
	protected void purchase(final String sku, final boolean isSubscription) {
		if (!billingSupported) {
			onBillingNotSupported();
			return;
		}

		if (!isBillingReady()) {
			Log.e(TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}

		SkuDetails details = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
		if (details != null) {
			purchase(details);
		} else {
			Set<String> inAppSkus = new HashSet<>(getBillingInAppSkus());
			Set<String> subsSkus = new HashSet<>(getBillingSubsSkus());
			(isSubscription ? subsSkus : inAppSkus).add(sku);

			queryInventoryAsync(new ArrayList<>(inAppSkus), new ArrayList<>(subsSkus), new QueryInventoryCallback() {
				@Override
				public void onFinished(Map<String, SkuDetails> details, String reason) {
					// The sku is looked up on the callback's thread; the launch or the failure
					// report is then posted to the UI thread.
					SkuDetails skuDetails = details != null ? details.get(sku) : null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (skuDetails != null) {
								BaseBillingActivity.this.purchase(skuDetails);
							} else {
								onLaunchPurchaseException(new RuntimeException("Sku details not found for sku=" + sku));
							}
						}
					});
				}
			});
		}
	}

	protected void purchase(SkuDetails skuDetails) {
		if (!isBillingReady()) {
			Log.e(TAG, "Purchase: Billing not ready");
			onLaunchPurchaseException(new RuntimeException("Billing not ready"));
			return;
		}

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
		// A non-OK launch result calls onLaunchPurchaseException with null, so overrides must
		// handle a null argument.
		BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.e(TAG, "Launch purchasing flow has failed. " + billingResult.getDebugMessage());
			onLaunchPurchaseException(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores purchases on every resume. Before setup finishes, the readiness check makes
		// this only a logged no-op.
		restorePurchases(null);
	}

	@Override protected void onDestroy() {
		// The connection is ended only when the client is ready. Any Throwable it throws is
		// discarded, so super.onDestroy always runs.
		if (isBillingReady()) {
			try {
				billingClient.endConnection();
			} catch (Throwable ignored) {}
		}
		super.onDestroy();
	}

	private void updateSkuDetailsMap(final Map<String, SkuDetails> map) {
		skuDetailsMap.putAll(map);
	}

	private boolean isBillingReady() {
		return billingClient != null && billingClient.isReady();
	}

	protected String getBillingEncodedPublicKey() {
		return base64EncodedPublicKey;
	}

	/**
	 * Returns false by default, so every verified purchase is acknowledged rather than consumed.
	 */
	protected boolean isPurchaseConsumable(final Purchase purchase) {
		return false;
	}
}
