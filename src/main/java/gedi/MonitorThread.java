package gedi;

import br.com.alvonia.gedi.enums.GEDI_SMART_e_Slot;
import br.com.alvonia.gedi.exceptions.GediException;

/** Polls the USER slot once a second, so that the reader's status follows card insertion and removal. */
class MonitorThread extends Thread {
	private final SmartCardReader reader;

	MonitorThread(SmartCardReader reader) {
		this.reader = reader;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				reader.Status(GEDI_SMART_e_Slot.USER);
			} catch (GediException e) {
				SmartCardReader.logger.debug("[Monitor] {}", e);
			}
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
