/*
 * Small shared helpers: a pseudo-random source that hands out bits from a cached 32-bit value,
 * string encoding and decoding with writeUTF and readUTF, a short date-time formatter, and half of
 * an absolute difference.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class Codec {


	/**
	 * Half the distance between a and d, rounded down; center(130, 96) gives 34 >> 1 = 17.
	 */
	public static int center(int a, int d) {
		return Math.abs(a - d) >> 1;
	}


	private static Random rnd = null;
	private static int bitBuffer = 0;

	private static int nextBits(int count) {

		if (rnd == null) {
			rnd = new Random();
			bitBuffer = rnd.nextInt();
		}
		// Refills when the buffer has no set bits above its low count bits, that is, when it would
		// be zero after this draw.
		if (((bitBuffer >>> count) == 0)) {
			bitBuffer = rnd.nextInt();
		}

		int out = bitBuffer & (power(2, count) - 1);
		bitBuffer = bitBuffer >>> count;
		return out;
	}

	private static int power(int a, int times) {
		int j = 1;
		for (int i = times; i > 0; --i) {
			j *= a;
		}
		return j;
	}

	/**
	 * Takes bitCount bits and reduces them modulo maxVal + 1; with 3 bits and maxVal 4, the values
	 * 0 to 7 map to 0 to 4.
	 */
	public static int randomIndex(int bitCount, int maxVal) {
		return (nextBits(bitCount)) % (maxVal + 1);
	}

	public static byte[] encode(String s) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// writeUTF writes a two-byte length before the modified UTF-8 bytes, and readUTF expects
		// that length back; "ab" encodes to 4 bytes.
		dos.writeUTF(s);
		return baos.toByteArray();
	}

	public static String decode(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		return dis.readUTF();
	}

	/**
	 * Formats as day.MM H:mm, padding month and minutes to two digits, for example 5.03 9:07.
	 */
	public static String formatTime(long time) {
		Calendar calen = Calendar.getInstance();
		calen.setTime(new Date(time));
		String mstr;
		{
			int mon = calen.get(Calendar.MONTH) + 1;

			mstr = (mon < 10 ? ("0" + mon) : ("" + mon));
		}
		String mins;
		{
			int mins1 = calen.get(Calendar.MINUTE);
			mins = (mins1 < 10 ? ("0" + mins1) : ("" + mins1));
		}

		StringBuffer sb = new StringBuffer();
		sb.append(calen.get(Calendar.DATE)).append(".")
				.append(mstr).append(" ")
				.append(calen.get(Calendar.HOUR_OF_DAY)).append(":")
				.append(mins);
		return sb.toString();
	}
}
