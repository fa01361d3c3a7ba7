package mm.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for the carrier billing SDK's purchase callback interface (mm.purchasesdk), which no
 * package registry serves. It declares the callbacks that com.obvator.thor5.PurchaseListener
 * overrides; Purchase (the stand-in next to it) calls them.
 */
public interface OnPurchaseListener {

	/** Answers Purchase.order with a status code and the order's extra details (may be null). */
	void onBillingFinish(int statusCode, HashMap info);

	/** Answers Purchase.init with a status code. */
	void onInitFinish(int statusCode);

	/** Answers a query for an ordered product with a status code and its details. */
	void onQueryFinish(int statusCode, HashMap info);

	/** Answers an unsubscribe request with a status code. */
	void onUnsubscribeFinish(int statusCode);

	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();
}
