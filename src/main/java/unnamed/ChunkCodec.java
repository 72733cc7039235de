/*
 * Converts values to and from one record format: a two-byte little-endian tag, a one-byte kind (1
 * to 7, matching Chunk.kind), a four-byte little-endian length, then the value bytes, also
 * little-endian. The encode methods each build one complete record as a byte array. readChunk
 * parses one record from a stream into a Chunk. It returns null at end of stream, for a negative
 * length or unknown kind, and when any exception occurs. ChatConnection treats that null as the
 * end of input.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Class providing Codec macros to/from a TLV format.
 */
public final class ChunkCodec {

	private ChunkCodec() { // static class.
	}

	/**
	 * The boolean and byte records set only the low length byte, because bytes 4 to 6 are already
	 * zero in a new array. A true value is stored as 1 and a false one as 0.
	 */
	public static byte[] encodeBoolean(int tag, boolean value) {
		byte[] bytes = new byte[8];
		bytes[0] = (byte) (tag & 0xff);
		bytes[1] = (byte) ((tag & 0xff00) >>> 8);
		int len = 1;
		bytes[2] = 1;
		bytes[3] = (byte) (len & 0xff);
		bytes[7] = (byte) (value ? 1 : 0);
		return bytes;
	}

	public static byte[] encodeByte(int tag, byte value) {
		byte[] bytes = new byte[8];
		bytes[0] = (byte) (tag & 0xff);
		bytes[1] = (byte) ((tag & 0xff00) >>> 8);
		int len = 1;
		bytes[2] = 2;
		bytes[3] = (byte) (len & 0xff);
		bytes[7] = value;
		return bytes;
	}

	public static byte[] encodeShort(int tag, short value) {
		byte[] bytes = new byte[9];
		bytes[0] = (byte) (tag & 0xff);
		bytes[1] = (byte) ((tag & 0xff00) >>> 8);
		int len = 2;
		bytes[2] = 3;
		bytes[3] = (byte) (len & 0xff);
		bytes[7] = (byte) (value & 0xff);
		bytes[8] = (byte) ((value & 0xff00) >>> 8);
		return bytes;
	}

	/**
	 * For example, encodeInt(4, 300) gives 04 00 | 04 | 04 00 00 00 | 2C 01 00 00, since 300 is
	 * 0x12C.
	 */
	public static byte[] encodeInt(int tag, int value) {
		byte[] bytes = new byte[11];
		bytes[0] = (byte) (tag & 0xff);
		bytes[1] = (byte) ((tag & 0xff00) >>> 8);
		int len = 4;
		bytes[2] = 4;
		bytes[3] = (byte) (len & 0xff);
		bytes[7] = (byte) (value & 0xff);
		bytes[8] = (byte) ((value & 0xff00) >>> 8);
		bytes[9] = (byte) ((value & 0xff0000) >>> 16);
		bytes[10] = (byte) ((value & 0xff000000) >>> 24);
		return bytes;
	}

	public static byte[] encodeLong(int tag, long value) {
		byte[] bytes = new byte[15];
		bytes[0] = (byte) (tag & 0xff);
		bytes[1] = (byte) ((tag & 0xff00) >>> 8);
		int len = 8;
		bytes[2] = 5;
		bytes[3] = (byte) (len & 0xff);
		bytes[7] = (byte) (value & 0xff);
		// The loop also rewrites byte 7, which gives the same value that was already stored there.
		for (int i = 1; i< 8; i++) bytes[7 + i] = (byte) (value >>> (i * 8));
		return bytes;
	}

	/**
	 * Returns null when Codec.encode fails. The length field counts encoded bytes, not characters.
	 */
	public static byte[] encodeString(int tag, String value) {
		byte[] bytes = null;
		try {
			bytes = Codec.encode(value);
		} catch(IOException _xx) {
			System.out.println("String->bytes:"+_xx.toString());
			_xx.printStackTrace();
			return null;
		}		
		byte[] cell = new byte[7 + bytes.length];
		cell[0] = (byte) (tag & 0xff);
		cell[1] = (byte) ((tag & 0xff00) >>> 8);
		cell[2] = 6;
		cell[3] = (byte) (bytes.length & 0xff);
		cell[4] = (byte) ((bytes.length & 0xff00) >>> 8);
		cell[5] = (byte) ((bytes.length & 0xff0000) >>> 16);
		cell[6] = (byte) ((bytes.length & 0xff000000) >>> 24);
		for(int x=0; x<bytes.length; x++) cell[7+x] = bytes[x];
		return cell;
	}

	public static byte[] encodeBytes(int tag, byte[] value) {
		byte[] cell = new byte[7 + value.length];
		cell[0] = (byte) (tag & 0xff);
		cell[1] = (byte) ((tag & 0xff00) >>> 8);
		cell[2] = 7;
		cell[3] = (byte) (value.length & 0xff);
		cell[4] = (byte) ((value.length & 0xff00) >>> 8);
		cell[5] = (byte) ((value.length & 0xff0000) >>> 16);
		cell[6] = (byte) ((value.length & 0xff000000) >>> 24);
		for(int xx=0; xx<value.length; xx++) cell[7+xx] = value[xx];
		return cell;
	}

	/**
	 * The stream is left positioned after the record that was read. A null return leaves it at an
	 * unknown point.
	 */
	public static Chunk readChunk(InputStream _in) {
		Chunk chunk = new Chunk();
		try {
			byte[] buf2 = new byte[2];
			int got = _in.read(buf2);
			if(got==-1)
				return null;
			// A stream may hand over fewer bytes than asked for in one read, so the rest of the
			// header and the value are read in full.
			DataInputStream data = new DataInputStream(_in);
			data.readFully(buf2, got, 2 - got);
			// The tag takes its low byte first, so the bytes 2C 01 give tag 300.
			chunk.tag = (buf2[0] & 0xff) | ((buf2[1] & 0xff) << 8);
			byte[] buf1 = new byte[1];
			data.readFully(buf1);
			chunk.kind = (buf1[0] & 0xff);
			byte[] buf4 = new byte[4];
			data.readFully(buf4);
			chunk.length = (buf4[0] & 0xff) | ((buf4[1] & 0xff) << 8)
					| ((buf4[2] & 0xff) << 16) | ((buf4[3] & 0xff) << 24);
			// A length with the top bit set is negative as an int and is rejected before any
			// buffer is allocated.
			if(chunk.length<0)
				return null;
			byte[] bytes;
			if(chunk.length>512) {
				// Grow the buffer only as data actually arrives.
				ByteArrayOutputStream collected = new ByteArrayOutputStream(512);
				byte[] cells = new byte[512];
				int xx = 0;
				while(xx<chunk.length) {
					// Each read asks for at most 512 bytes or the remaining count. For example, a
					// length of 1300 is filled by reads of up to 512, 512 and 276 bytes.
					int ln = _in.read(cells, 0, (((chunk.length-xx)>512)? 512 : (chunk.length-xx)));
					if(ln<0)
						throw new IOException("Unexpected end of stream");
					collected.write(cells, 0, ln);
					xx += ln;
				}
				bytes = collected.toByteArray();
			} else {
				bytes = new byte[chunk.length];
				data.readFully(bytes);
			}
			switch (chunk.kind) {
			case 1: {
				// Only a stored 1 means true. An empty value makes bytes[0] throw, and readChunk
				// then returns null.
				boolean value = (bytes[0] == 1);
				chunk.value = new Boolean(value);
			}
				break;
			case 2: {
				byte value = bytes[0];
				chunk.value = new Byte(value);
			}
				break;
			case 3: {
				short value = (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
				chunk.value = new Short(value);
			}
				break;
			case 4: {
				int value = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8)
						| ((bytes[2] & 0xff) << 16) | ((bytes[3] & 0xff) << 24);
				chunk.value = new Integer(value);
			}
				break;
			case 5: {
				long value = (bytes[0] & 0xff);
				for (byte i = 1; i < 8; i++)
					value |= ((long) (bytes[i] & 0xff)) << (i * 8);
				chunk.value = new Long(value);
			}
				break;
			case 6:
				try {
					// If decoding fails, the chunk is still returned, with a null value.
					chunk.value = Codec.decode(bytes);
				} catch(IOException _xx) {
					System.out.println("Array->string"+_xx.toString());
					_xx.printStackTrace();
				}
				break;
			case 7:
				chunk.value = bytes;
				break;
			default:
				return null;
			}
			return chunk;
		} catch (Exception _xx) {
			System.out.println(Codec.formatTime(System.currentTimeMillis())+": getNextChunk(): "+_xx.toString());
			_xx.printStackTrace();
			return null;
		}
	}

}
