public final class MenuItem {

	public Object content;
	public final Action action;
	public int flags = 0;
	public int size = 0;
	public int x = 0;
	public int y = 0;
	public BitmapFont font = null;

	public MenuItem(Object content, Action action) {
		this.content = content;
		this.action = action;
	}

	public MenuItem(Object content) {
		this(content, null);
	}

	public final boolean hasFlag(int flag) {
		return ((flags & flag) != 0);
	}

	/**
	 * x and y are set by Menu when the item is drawn: the left end and top of a text line (with
	 * the font it was drawn in), or the top-left corner of an icon's sprite.
	 */
	public final boolean hitTest(int px, int py) {
		int w;
		int h = size;
		if (content instanceof byte[]) {
			// A text line is hit inside its widest line and its laid-out height. Menu records a
			// position only for lines with an action; the others keep no font and are never hit.
			if (null == font) {
				return false;
			}
			w = font.maxLineWidth((byte[]) content);
		} else if (content instanceof Integer) {
			Sprite sprite = GameCanvas.getInstance().resources.getSprite(((Integer) content).intValue());
			if (null == sprite) {
				return false;
			}
			w = sprite.getWidth();
			h = sprite.getHeight();
		} else {
			return false;
		}
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public final int height() {
		int elementSize = 0;
		// Content is sized only when it is set or when there is no action. A MenuItem with only
		// an action has size 0.
		if (null != content || null == action) {
			if (content instanceof Chooser) {
				if ((flags & 0x40) != 0) { // only counted with flag 0x40
					Chooser drawable = (Chooser) content;
					// A Chooser without flag 0x40 has size 0; size does not apply
					// to it.
					elementSize = drawable.height + drawable.offsetY;
				}
			} else {
				elementSize = size;
			}
		}
		return elementSize;
	}
}
