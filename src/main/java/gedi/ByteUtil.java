package gedi;

public class ByteUtil {
	public static String toHex(byte[] data) {
		return toHex(data, data.length);
	}

	/** The first len bytes as upper-case hex, two digits a byte. */
	public static String toHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/** "00C0000000" gives the five bytes 00 C0 00 00 00. */
	public static byte[] fromHex(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
