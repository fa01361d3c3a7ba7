package mm.purchasesdk;

public interface OnPurchaseListener {
}
