/*
 * Adapts the base smart-card API to a NativeKms driver by turning each slot (the USER reader,
 * SAM_1, SAM_2) into the numeric codes that the driver's execute and transceive calls take. The
 * constructor registers three broadcast receivers that are built with this reader. ResetEMV and
 * Status read the shared batteryLevel and refuse to touch the hardware while it is 5 or below.
 * ResetEMV must succeed before SendAPDU, because SendAPDU requires the cardReady flag that only
 * ResetEMV sets. startup launches a MonitorThread over this reader.
 */
package gedi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.RemoteException;

import br.com.alvonia.Logger;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Slot;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Status;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Type;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Voltage;
import br.com.alvonia.gedi.enums.GEDI_e_Ret;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.structs.GEDI_SMART_st_ResetInfo;

public class SmartCardReader extends br.com.alvonia.gedi.SMART {
	/**
	 * Driver that carries every hardware call made by this class.
	 */
	NativeKms wpos;
	/**
	 * Result of the latest Status call; it is kept in this field and overwritten each time Status
	 * succeeds.
	 */
	GEDI_SMART_e_Status status;
	private final String tag = "Gedi";
	
	int sessionFlag;

	/**
	 * Set true only by a successful ResetEMV; SendAPDU fails while it is false.
	 */
	private Boolean cardReady=false;

	static final Logger logger = Logger.getLogger(SmartCardReader.class.getName());
		
	/**
	 * Field initializers run before this constructor body, so the three receivers, though declared
	 * further down, are already non-null when they are registered here.
	 */
	SmartCardReader(NativeKms wposdriver, Context context_) {
		this.wpos = wposdriver;
		context_.registerReceiver(cardInfoReceiver,new IntentFilter("com.wpos.cardinfo.callback"));

		context_.registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		
		
		logger.debug("Registering smart card removal broadcast...");
		context_.registerReceiver(cardRemovalReceiver, new IntentFilter("com.wpos.printer_card"));
	}

	// Calls a wpos execute method
	private int operate(GEDI_SMART_e_Slot slot, int operate) throws RemoteException, GediException {
		int cardType = this.cardTypeFor(slot);
		this.checkSlot(slot);

		logger.debug("Card Type: {}, Operation: {}: ", cardType, operate);
		return this.wpos.execute(cardType, operate);
	}

	/**
	 * Checks both output arrays, then calls the six-argument execute with the slot's flags, for
	 * example SAM_2 gives execute(0, 0x8100, 60, buf, len, "PP_COMP"). The caller reads the driver
	 * status from the return value and the length from len[0]; a RemoteException becomes a
	 * GediException that uses its hash code as the code.
	 */
	private int readCard(GEDI_SMART_e_Slot slot, byte[] buf, int[] len)
			throws GediException {
		int ret;
		logger.debug("[ReadCard] Resp: Slot={}", slot.getValue());

		int cardTypeFlag = this.slotFlags(slot);

		if (len == null || len.length == 0) {
			String msg = "Internal_Error: RespLen of Buffer Is Null Or Length Is Zero";
			throw new GediException(GEDI_e_Ret.BUFFER_NOT_ENOUGH, msg);
		}
		if (buf == null || buf.length == 0) {
			String msg = "Internal_Error: abSBuf of Buffer Is Null Or Length Is Zero";
			throw new GediException(GEDI_e_Ret.BUFFER_NOT_ENOUGH, msg);
		}

		try {
			ret = this.wpos.execute(0, cardTypeFlag, 60, buf, len, "PP_COMP");
		} catch (RemoteException e) {
			logger.debug("[ReadCard] Exception: {}, {}", e.hashCode(), e.getMessage());
			throw new GediException(e.hashCode(), e.getMessage());
		}
		return ret;
	}

	/**
	 * A non-zero driver result and any exception from operate both reach the caller as
	 * SMART_ERROR; the catch also re-wraps the GediException thrown here, keeping it as the cause.
	 */
	private void powerOn(GEDI_SMART_e_Slot slot) throws GediException {
		try {
			logger.debug("[PowerOn] {}", slot);
			int ret = this.operate(slot, 1);
			logger.info("[PowerOn] wpos ret={}", ret);
			if (ret != 0) {
				throw new GediException(GEDI_e_Ret.SMART_ERROR,
						"[PowerOn] Error On Open SAM " + slot.name() + " : {" + ret + "}.");
			}
		} catch (Exception e) {
			logger.error("[PowerOn] Exception={}", e);
			throw new GediException(GEDI_e_Ret.SMART_ERROR, "[PowerOn] Error.", e);
		}
	}

	/**
	 * Results are read by ResetEMV and Status; the USER branch passes the tag field as the last
	 * execute argument.
	 */
	private int exchange(GEDI_SMART_e_Slot slot, byte[] buf, int[] len) throws RemoteException, GediException {
		if (slot != GEDI_SMART_e_Slot.USER) { // Method For Chip SAM
			return this.readCard(slot, buf, len);
		} else { // Method For Read A Card In Cardholder Reader
			return this.wpos.execute(0, 1, 0, buf, len, tag);
		}
	}

	/**
	 * Lets USER, SAM_1 and SAM_2 through; rejects null, SAM_3 and SAM_4.
	 */
	private void checkSlot(GEDI_SMART_e_Slot slot) throws GediException {
		if (slot == null) {
			String msg = "Slot Not Has Been Null";
			throw new GediException(GEDI_e_Ret.SMART_ERROR, msg);
		}
		if (GEDI_SMART_e_Slot.SAM_3 == slot || GEDI_SMART_e_Slot.SAM_4 == slot) {
			String msg = "Slot Not Supported";
			throw new GediException(GEDI_e_Ret.SMART_ERROR, msg);
		}
	}

	/**
	 * Target code for transceive in SendAPDU: SAM_1 gives 0x9100, SAM_2 gives 0xa100, and USER
	 * keeps 0x0100, the same value SendAPDU hard-codes for its follow-up command.
	 */
	private int slotCode(GEDI_SMART_e_Slot slot) {
		int code = 0x0100;
		switch (slot) {
		case SAM_1:
			code = 0x9100;
			break;
		case SAM_2:
			code = 0xa100;
			break;
			
		case USER:
			break;
		}
		return code;
	}

	/**
	 * Codes for operate: 0x01 for USER, 0x41 for SAM_1, 0x81 for SAM_2; any other enum constant
	 * throws here.
	 */
	private int cardTypeFor(GEDI_SMART_e_Slot slot) throws GediException {
		int cardType = 0x01;
		switch (slot) {
			case SAM_1:
				cardType = 0x41;
				break;
			case SAM_2:
				cardType = 0x81;
				break;
			case USER:
				break;
			default:
				throw new GediException(GEDI_e_Ret.SMART_ERROR, "PSAM Type Not Supported");
		}

		return cardType;
	}

	/**
	 * Flags for readCard; any slot other than SAM_1 or SAM_2 keeps 0x0100.
	 */
	private int slotFlags(GEDI_SMART_e_Slot slot) {
		int flags = 0x0100;
		switch (slot) {
			case SAM_1:
				flags = 0x4100;
				break;
			case SAM_2:
				flags = 0x8100;
				break;
		}

		return flags;
	}

	/**
	 * Each call starts a new thread, so calling startup twice runs two monitors.
	 */
	private void startMonitoring() {
		final MonitorThread monitor = new MonitorThread(this);
		monitor.start();
	}

	@Override
	public void PowerOff(GEDI_SMART_e_Slot slot) throws GediException {
		try {
			this.checkSlot(slot);
			int ret = this.operate(slot, 2);
			logger.info("[PowerOff] wpos ret={}", ret);
			if (ret != 0) {
				throw new GediException(GEDI_e_Ret.SMART_ERROR,
						"Error On Close SAM " + slot.name() + " : {" + ret + "}");
			}
		} catch (Exception e) {
			logger.error("[PowerOff] Exception={}", e.getMessage());
			throw new GediException(GEDI_e_Ret.SMART_ERROR, "[PowerOff]" + e.getMessage(), e);
		}
	}
	
	@Override
	public GEDI_SMART_st_ResetInfo ResetEMV(GEDI_SMART_e_Slot slot, GEDI_SMART_e_Voltage voltage) throws GediException {
		GEDI_SMART_st_ResetInfo info = new GEDI_SMART_st_ResetInfo();
		
		logger.debug("[ResetEMV]");

		// batteryLevel starts at 0, so this throws POWER_NO_BATTERY until the battery receiver's
		// broadcast raises the level above 5.
		if ( this.batteryLevel  <= 5 ) {
			throw new GediException(GEDI_e_Ret.POWER_NO_BATTERY, "[ResetEMV] Exception") ;
		}

		this.checkSlot(slot);

		// Only SAM slots are powered on first; the USER slot goes straight to exchange.
		if (slot == GEDI_SMART_e_Slot.SAM_1 || slot == GEDI_SMART_e_Slot.SAM_2) {
			this.powerOn(slot);
		}

		try {
			byte[] buf = new byte[1024];
			int[] len = new int[1];
			
			// T1 is reported for every slot.
			info.peCardType = GEDI_SMART_e_Type.T1;
			
			// 1 means a detect error and -101 means no battery; USER then needs exactly 5, while a
			// SAM needs status 0 with buf[0] equal to 5.
			int status = this.exchange(slot, buf, len);
			
			if (status==1){
				throw new GediException(GEDI_e_Ret.SMART_DETECT_ERROR, "[ResetEMV] cardReaderDetect ret=" + status);
			}

			if (status == -101) {
				throw new GediException(GEDI_e_Ret.POWER_NO_BATTERY, "[ResetEMV] cardReaderDetect ret=" + status);
			}

			if (GEDI_SMART_e_Slot.USER == slot) {
				if (status != 0x05) {
					throw new GediException(GEDI_e_Ret.SMART_NOT_PRESENT,
							"[ResetEMV] cardReaderDetact ret=" + status);
				}
			} else {
				if (status != 0 || buf[0] != 5) {
					throw new GediException(GEDI_e_Ret.SMART_NOT_PRESENT,
							"[ResetEMV] Chip SAM Card Not Present : " + status);
				}
			}

			cardReady = true;

			// A length of 0 gives a one-byte zero ATR rather than an empty one; a length of 12
			// copies buf[0..11].
			if (len[0] <= 0) {
				info.abATR = new byte[1];
				logger.warn("[ResetEMV] No Data Readed={}", new Object[]{info.abATR});
			} else {
				info.abATR = new byte[len[0]];
				System.arraycopy(buf, 0, info.abATR, 0, len[0]);
			}
		} catch (GediException e) {
			logger.warn("[ResetEMV] GediException={}", e);
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
			logger.warn("[ResetEMV] RemoteException={}", e);
			e.printStackTrace();
			throw new GediException(GEDI_e_Ret.COMM_ERROR, "[ResetEMV] Error", e);
		}
		return info;
	}
	
	@Override
	public byte[] SendAPDU(GEDI_SMART_e_Slot slot, byte[] dataIn) throws GediException {
		byte[] sbuf = new byte[270];
		int[] len = new int[1];

		logger.debug("[SendAPDU] buf={}", ByteUtil.toHex(dataIn));

		int ret;
		byte[] resp;
		try {
			// Every failure in this try, this one included, reaches the caller as COMM_ERROR
			// through the catch below.
			if (cardReady == false) {
				String msg = "[SendAPDU]";
				throw new GediException(GEDI_e_Ret.SMART_NOT_ACTIVE, msg);
			}

			this.checkSlot(slot);

			int slotCode = this.slotCode(slot);
			ret = this.wpos.transceive(slotCode, dataIn, dataIn.length, sbuf, len);

			if (ret != 0) {
				throw new GediException(GEDI_e_Ret.SMART_ERROR, "[SendAPDU] wposRet=" + ret);
			}

			// Applies to an ISO 7816 SELECT (CLA 00, INS A4) on the USER slot that got only a
			// two-byte 62xx warning back; the warning byte is saved before sbuf is reused.
			if (GEDI_SMART_e_Slot.USER == slot && len[0] == 2 && sbuf[0] == (byte) 0x62 && dataIn[0] == (byte) 0x00
					&& (dataIn[1] & 0xff) == 0xa4) {
				// Os cartões enviam warning de seleção de fichário.

				byte warning = sbuf[1];
				logger.info("[SendAPDU] Warning ret={}", ByteUtil.toHex(sbuf, len[0]));

				// GET RESPONSE with Le 00; the reply overwrites sbuf and len.
				dataIn = ByteUtil.fromHex("00C0000000");
				ret = this.wpos.transceive(0x0100, dataIn, dataIn.length, sbuf, len);

				if (ret != 0) {
					throw new GediException(GEDI_e_Ret.SMART_ERROR, "[SendAPDU] wposRet=" + ret);
				}

				// If the follow-up ends in 90 00, those two bytes are replaced by the saved
				// warning. For example, a first reply of 62 83 and a follow-up of data…90 00 are
				// returned as data…62 83; any other ending is returned as is.
				if (len[0] >= 2 && (sbuf[len[0] - 2] & 0xff) == 0x90 && sbuf[len[0] - 1] == (byte) 0x00) {
					sbuf[len[0] - 2] = (byte) 0x62;
					sbuf[len[0] - 1] = warning; // Atualiza com o código de warning (6281, 6282, etc)
				}
			}

			// ret is reused here to hold the response length for the log below; a length of 0
			// yields an empty array.
			ret = len[0];
			resp = new byte[ret];
			System.arraycopy(sbuf, 0, resp, 0, ret);
		} catch (Exception e) {
			String msg = "[SendAPDU] Error " + e.getMessage();
			logger.error("[SendAPDU] Error. {}", e.toString());
			e.printStackTrace();
			throw new GediException(GEDI_e_Ret.COMM_ERROR, msg);
		}

		if (ret > 0) {
			logger.debug("[SendAPDU] Resp: len={}, buf={}", ret, ByteUtil.toHex(resp));
		} else {
			logger.debug("[SendAPDU] Resp: Buffer Is Null");
		}

		return resp;
	}
	
	@Override
	public GEDI_SMART_e_Status Status(GEDI_SMART_e_Slot slot) throws GediException {
		logger.debug("[Status] Init.");
		logger.debug("[Status] Battery value: "+batteryLevel+"%");
		
		// Verificando falha de bateria;
		if ( this.batteryLevel <= 5 ) {
			throw new GediException(GEDI_e_Ret.POWER_NO_BATTERY, "[Status] Exception") ;
		}

		this.checkSlot(slot);

		if ( slot == GEDI_SMART_e_Slot.USER ) {
			// get slot status
			try {
				// -100, -1 and 0 mean absent and 1 means present; any other value throws, and that
				// exception is wrapped again as SMART_ERROR by the catch.
				int iccStatus = this.wpos.iccDetect();

				logger.debug("[Status] iccDetect(): {}", iccStatus);

				switch (iccStatus) {
				case -100:
				case -1:
				case 0:
					status = GEDI_SMART_e_Status.ABSENT;
					break;
				case 1:
					status = GEDI_SMART_e_Status.PRESENT;
					break;
				default:
					throw new GediException(GEDI_e_Ret.SMART_ERROR,
							"[Status] No Status Founded (" + iccStatus + ")");
				}
			} catch (Exception e) {
				logger.error("[Status] Exception", e);
				throw new GediException(GEDI_e_Ret.SMART_ERROR, "[Status] Exception", e);
			}
		} else { // Status da SAM
			// A SAM is not powered on here. A non-zero exchange result counts as ABSENT rather
			// than an error, and with result 0 only buf[0] equal to 5 counts as PRESENT.
			try {
				byte[] buf = new byte[256];
				int[] len = new int[1];
				int ret = exchange(slot, buf, len);
				if ( ret == 0 ) {
					String rec = ByteUtil.toHex(buf);
					String sam = (slot == GEDI_SMART_e_Slot.SAM_1) ? "SAM1" : "SAM2";
					logger.debug("[Status] Card Success");
					logger.debug("[Status] output data: {}", rec);
					if (buf[0] == 0x05) {
						logger.debug("[Status] Card " + sam + " Detected");
						status = GEDI_SMART_e_Status.PRESENT;
					} else {
						logger.debug("[Status] Card " + sam + " Not Detected");
						status = GEDI_SMART_e_Status.ABSENT;
					}
				} else {
					status = GEDI_SMART_e_Status.ABSENT;
				}
			} catch (Exception e) {
				logger.debug("[Status] Failed To Read Cards SAM1 Or SAM2 Error: {}", e.getMessage());
				throw new GediException(GEDI_e_Ret.SMART_ERROR, "[Status] SAM Exception Error",
						e);
			}
		}

		logger.debug("[Status] Ret={}", status);
		return status;
	}
	
	@Override
	public GEDI_SMART_st_ResetInfo WarmResetEMV(GEDI_SMART_e_Slot slot, GEDI_SMART_e_Voltage voltage) throws GediException {
		// Performs the same full ResetEMV, including the battery check and SAM power-on.
		return this.ResetEMV(slot, voltage);
	}

	BroadcastReceiver cardInfoReceiver = new CardInfoReceiver(this);

	private BroadcastReceiver cardRemovalReceiver = new PrinterCardReceiver(this);


	/**
	 * Must be called after construction for monitoring to begin.
	 */
	void startup() {
		this.startMonitoring();
	}

	/** Battery broadcast */

	int batteryLevel = 0;

	private BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

}
