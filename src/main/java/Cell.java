public final class Cell {

	public Object content;
	public final PropertyNode properties;
	public int flags = 0;
	public int fallbackSize = 0;

	public Cell(Object content, PropertyNode properties) {
		this.content = content;
		this.properties = properties;
	}

	public Cell(Object content) {
		this(content, null);
	}

	public final boolean hasFlag(int type) {
		return ((flags & type) != 0);
	}

	public final int getSize() {
		int elementSize = 0;
		// Content is sized only when it is set or when there are no properties. A Cell with only
		// properties has size 0.
		if (null != content || null == properties) {
			if (content instanceof RepeatedDrawable) {
				if ((flags & 0x40) != 0) { // only counted with flag 0x40
					RepeatedDrawable drawable = (RepeatedDrawable) content;
					// A RepeatedDrawable without flag 0x40 has size 0; fallbackSize does not apply
					// to it.
					elementSize = drawable.height + drawable.offsetY;
				}
			} else {
				elementSize = fallbackSize;
			}
		}
		return elementSize;
	}
}
