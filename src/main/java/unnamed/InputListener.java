package unnamed;

/**
 * Told by the payment screen whether the purchase went through.
 */
public interface InputListener {

	/**
	 * success is false when the purchase did not go through.
	 */
	public abstract void onPurchaseResult(boolean success);

}
