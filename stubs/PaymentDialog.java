package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the phone-billing SDK's payment screen, which cannot be had. It never charges:
 * it shows the item's name and label with an OK command, and OK answers the listener unpaid
 * (onPurchaseResult(false)) and gives the display back to the game.
 */
public final class PaymentDialog extends Form {

	public PaymentDialog(MIDlet midlet, MainCanvas config, String gameId, String channelId, String feeId,
			String extra, int price, String itemName, String itemLabel, String serviceNumber) {
		super(itemName);
		append(itemName);
		append(itemLabel);
		addCommand(new Command("OK", Command.OK, 1));
	}

	public void setListener(final InputListener listener) {
		setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				listener.onPurchaseResult(false);
				Display.getDisplay(MainCanvas.midlet).setCurrent(MainCanvas.instance);
			}
		});
	}
}
