package mm.purchasesdk;

public class Purchase {
}
