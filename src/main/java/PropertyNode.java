/**
 * A node is composed of a dynamic key-value map for properties,
 * a kind and three integer slots.
 */
public final class PropertyNode {

	// fixed properties
	public PropertyNode left = null;
	public PropertyNode right = null;
	public final int kind;
	public final int first;
	public final int second;
	public final int third;

	// dynamic properties
	private int key = 0;
	private Object value = null;
	private PropertyNode next = null;

	public PropertyNode(int kind) {
		this(kind, 0, 0, 0);
	}

	public PropertyNode(int kind, int first) {
		this(kind, first, 0, 0);
	}

	public PropertyNode(int kind, int first, int second) {
		this(kind, first, second, 0);
	}

	public PropertyNode(int kind, int first, int second, int third) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Returns the value for the key, or {@code null} if it doesn't exist.
	 *
	 * @param key
	 * @return
	 */
	public final Object get(int key) {
		if (key == this.key) {
			return value;
		} else if (null != next) {
			return next.get(key);
		}
		return null;
	}

	/**
	 * Sets the value for a key.
	 * A chained node is created if another key is already stored here.
	 *
	 * @param key
	 * @param value
	 * @return this node
	 */
	public final PropertyNode put(int key, Object value) {
		// Key 0 marks an empty slot, so a value stored under key 0 can be overwritten by any other
		// key's put.
		if (0 == this.key || key == this.key) {
			// no key yet, or the same key
			this.key = key;
			this.value = value;
		} else {
			if (null == next) {
				// Chained nodes use kind 0 and only carry the key and value. The chain is searched
				// linearly by get.
				next = new PropertyNode(0);
			}
			next.put(key, value);
		}
		return this;
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(kind);
		buffer.append("|[");
		buffer.append(first);
		buffer.append(",");
		buffer.append(second);
		buffer.append(",");
		buffer.append(third);
		buffer.append("]");
		for (PropertyNode curNode = this; null != curNode; curNode = curNode.next) {
			if (0 != curNode.key) {
				buffer.append("|");
				buffer.append(curNode.key);
				buffer.append(":");
				buffer.append(curNode.value);
			}
		}
		buffer.append(">");
		return buffer.toString();
	}
}
