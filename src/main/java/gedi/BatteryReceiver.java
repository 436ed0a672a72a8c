/*
 * Stores the battery charge from each battery broadcast on the shared SmartCardReader, as a
 * percent.
 */
package gedi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Keeps the reader's battery level, in percent, from the battery broadcast. */
class BatteryReceiver extends BroadcastReceiver {
	private final SmartCardReader reader;

	BatteryReceiver(SmartCardReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Integer scaling to 0-100: level 45 of scale 50 gives 90, and missing extras give 0 of
		// 100.
		reader.batteryLevel = level * 100 / scale;
	}
}
