package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the carrier billing SDK's entry point (mm.purchasesdk.Purchase), which no package
 * registry serves. It places no real order and never charges: init answers INIT_OK at once, and
 * order answers NOT_PAID, so nothing is unlocked. Only a test's own call to setAnswerPaid(true)
 * makes order answer ORDER_OK instead.
 */
public class Purchase {

	/** Initialization finished. */
	public static final int INIT_OK = 100;
	/** The order went through and was paid (PurchaseListener treats 102 and 104 as paid). */
	public static final int ORDER_OK = 102;
	/** No payment was made for the order. */
	public static final int NOT_PAID = 401;

	private static final String TAG = "Purchase";

	private static Purchase instance;

	private static boolean answerPaid = false;

	private String appId;
	private String appKey;

	private Purchase() {
	}

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	/** For tests only: with true, later orders answer ORDER_OK instead of NOT_PAID. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		case NOT_PAID:
			return "未支付";
		default:
			return "未知结果(" + code + ")";
		}
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
		Log.i(TAG, "setAppInfo " + appId);
	}

	/** Answers onInitFinish before returning. */
	public void init(Context context, OnPurchaseListener listener) {
		Log.i(TAG, "init");
		listener.onInitFinish(INIT_OK);
	}

	/** Answers onBillingFinish before returning, with NOT_PAID unless a test has set paid. */
	public void order(Context context, String orderId, OnPurchaseListener listener) {
		int code = answerPaid ? ORDER_OK : NOT_PAID;
		Log.i(TAG, "order " + orderId + ": " + getReason(code));
		listener.onBillingFinish(code, null);
	}
}
