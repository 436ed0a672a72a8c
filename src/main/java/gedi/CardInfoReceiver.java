package gedi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.alvonia.gedi.enums.GEDI_SMART_e_Status;

/** The wpos service's card information broadcast: a card has been read, so one is present. */
class CardInfoReceiver extends BroadcastReceiver {
	private final SmartCardReader reader;

	CardInfoReceiver(SmartCardReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmartCardReader.logger.debug("[CardInfo] {}", intent.getExtras());
		reader.status = GEDI_SMART_e_Status.PRESENT;
	}
}
