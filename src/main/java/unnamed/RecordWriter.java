/*
 * Collects encoded values in a growable byte buffer and writes them out in one go. writeValue
 * encodes a chunk through ChunkCodec according to its kind (1 boolean to 7 byte array) and appends
 * the bytes. flushTo writes everything gathered so far and empties the buffer, keeping its
 * capacity.
 */
package unnamed;

import java.io.OutputStream;

public final class RecordWriter {
	private byte[] buffer = null;
	private int capacity = 512;
	/**
	 * Count of valid bytes at the start of buffer; capacity is the array length.
	 */
	public int size = 0;

	public RecordWriter() {
	  this.buffer = new byte[this.capacity];
	  this.size = 0;
	}

	private void grow(int newCapacity) {
	  byte[] grown = new byte[newCapacity];
	  System.arraycopy(this.buffer, 0, grown, 0, this.size);
	  this.buffer = grown;
	  this.capacity = newCapacity;
	}

	/**
	 * Synchronized with flushTo so that an append and a flush cannot interleave on the same
	 * buffer.
	 */
	private synchronized void append(byte[] data) {
	  if (this.size + data.length > this.capacity) {
		 // Grows to exactly what is needed plus 64. For example, size 500 with 20 new bytes gives
		 // a capacity of 584.
		 this.grow(this.size + data.length + 64);
	  }

	  System.arraycopy(data, 0, this.buffer, this.size, data.length);
	  this.size += data.length;
	}

	public final void writeValue(Chunk chunk) {
	  byte[] bytes = null;
	  switch (chunk.kind) {
		case 1:
		 bytes = ChunkCodec.encodeBoolean(chunk.tag, ((Boolean)chunk.value).booleanValue());
		 break;
		case 2:
		 bytes = ChunkCodec.encodeByte(chunk.tag, ((Byte)chunk.value).byteValue());
		 break;
		case 3:
		 bytes = ChunkCodec.encodeShort(chunk.tag, ((Short)chunk.value).shortValue());
		 break;
		case 4:
		 bytes = ChunkCodec.encodeInt(chunk.tag, ((Integer)chunk.value).intValue());
		 break;
		case 5:
		 bytes = ChunkCodec.encodeLong(chunk.tag, ((Long)chunk.value).longValue());
		 break;
		case 6:
		 bytes = ChunkCodec.encodeString(chunk.tag, (String)chunk.value);
		 break;
		case 7:
		 bytes = ChunkCodec.encodeBytes(chunk.tag, (byte[])chunk.value);
	  }

	  this.append(bytes);
	}

	public final synchronized void flushTo(OutputStream out) throws Exception {
	  out.write(this.buffer, 0, this.size);
	  // Only the count is reset; the array is reused for later writes.
	  this.size = 0;
	}
}
