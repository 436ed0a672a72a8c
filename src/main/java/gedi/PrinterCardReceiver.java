/*
 * Marks the shared reader's card as absent whenever this broadcast arrives, whatever the intent
 * carries.
 */
package gedi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.alvonia.gedi.enums.GEDI_SMART_e_Status;

/** The wpos service's card removal broadcast. */
class PrinterCardReceiver extends BroadcastReceiver {
	private final SmartCardReader reader;

	PrinterCardReceiver(SmartCardReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmartCardReader.logger.debug("[CardRemoval]");
		// CardInfoReceiver sets PRESENT in the same field, so the most recent of the two
		// broadcasts decides.
		reader.status = GEDI_SMART_e_Status.ABSENT;
	}
}
