/**
 * A node is composed of a dynamic key-value map for properties,
 * a kind and three integer slots.
 */
public final class Action {

	// fixed properties
	public Action next = null;
	public Action child = null;
	public final int kind;
	public final int arg;
	public final int col;
	public final int row;

	// dynamic properties
	private int key = 0;
	private Object value = null;
	private Action more = null;

	public Action(int kind) {
		this(kind, 0, 0, 0);
	}

	public Action(int kind, int first) {
		this(kind, first, 0, 0);
	}

	public Action(int kind, int first, int second) {
		this(kind, first, second, 0);
	}

	public Action(int kind, int first, int second, int third) {
		this.kind = kind;
		this.arg = first;
		this.col = second;
		this.row = third;
	}

	/**
	 * Returns the value for the key, or {@code null} if it doesn't exist.
	 *
	 * @param key
	 * @return
	 */
	public final Object getExtra(int key) {
		if (key == this.key) {
			return value;
		} else if (null != more) {
			return more.getExtra(key);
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
	public final Action setExtra(int key, Object value) {
		// Key 0 marks an empty slot, so a value stored under key 0 can be overwritten by any other
		// key's put.
		if (0 == this.key || key == this.key) {
			// no key yet, or the same key
			this.key = key;
			this.value = value;
		} else {
			if (null == more) {
				// Chained nodes use kind 0 and only carry the key and value. The chain is searched
				// linearly by getExtra.
				more = new Action(0);
			}
			more.setExtra(key, value);
		}
		return this;
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<");
		buffer.append(kind);
		buffer.append("|[");
		buffer.append(arg);
		buffer.append(",");
		buffer.append(col);
		buffer.append(",");
		buffer.append(row);
		buffer.append("]");
		for (Action curNode = this; null != curNode; curNode = curNode.more) {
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
