package unnamed;

/** Class to represent a piece of TLV-encoded information.**/
public final class Chunk {
	/** Unique identifier representing the semantic meaning of this piece of data. **/
	public int tag;
	/** Type of the value.
	* Possible values for this field are:
	* <ol start="1">
	* <li><code>BOOLEAN</code></li>
	* <li><code>BYTE</code></li>
	* <li><code>SHORT</code></li>
	* <li><code>INTEGER</code></li>
	* <li><code>LONG</code></li>
	* <li><code>TEXT</code></li>
	* <li><code>BYTES</code></li>
	* </ol>
	**/
	public int kind;
	/** Length of the value stored in bytes. **/
	public int length;
	/** Object encapsulating the value. **/
	public Object value;

	public Chunk() { }

	public Chunk(int _tag, int _type, int _length, Object _value) {
		set(_tag, _type, _length, _value);
	}

	/**
	 * Overwrites all four fields, so one instance can be reused to encode several values in turn.
	 */
	public final void set(int _tag, int _type, int _length, Object _value) {
		tag = _tag;
		// Kind follows the 1-based list above, matching the type byte ChunkCodec writes and reads.
		kind = _type;
		length = _length;
		value = _value;
	}

}
