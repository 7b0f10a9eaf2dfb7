/*
 * Holds free and paid charge details as public fields. toString prints seven of them on labelled
 * lines, ending with a blank line; flagged, chargeCountDefault, chargeStatus and timestamp are not
 * printed.
 */
package unnamed;

public final class ChargeInfo {
	public String freeNumber;
	public String freeContent;
	public String chargeNumber;
	public String chargeContent;
	public int chargeCount;
	public int chargePrice;
	public String chargeTip;
	public boolean flagged;
	public int chargeCountDefault;
	public int chargeStatus;
	public long timestamp;
	public ChargeInfo() {
		flagged = false;
		chargeCountDefault = 0;
		chargeStatus = 0;
		// The chained assignment sets chargeNumber, freeNumber and freeContent to "", and the next
		// line sets chargeContent. Every String field therefore starts non-null, so toString never
		// prints "null" for them; the numeric fields keep Java's zero default.
		chargeNumber = freeNumber = freeContent = "";
		chargeNumber = chargeContent = "";
		chargeTip = "";
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append((new StringBuffer())
				.append("免费号码:")
				.append(freeNumber).append("\n").toString());
		buf.append((new StringBuffer())
				.append("免费内容:")
				.append(freeContent).append("\n").toString());
		buf.append((new StringBuffer())
				.append("收费号码:")
				.append(chargeNumber).append("\n").toString());
		buf.append((new StringBuffer())
				.append("收费内容:")
				.append(chargeContent).append("\n").toString());
		buf.append((new StringBuffer())
				.append("收费条数:")
				.append(chargeCount).append("\n").toString());
		buf.append((new StringBuffer())
				.append("收费单价:")
				.append(chargePrice).append("\n").toString());
		buf.append((new StringBuffer())
				.append("收费提示语:")
				.append(chargeTip).append("\n\n").toString());
		return buf.toString();
	}
}
