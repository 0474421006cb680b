import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField {
   private String label;
   private int leftKeyCode;
   private int rightKeyCode;
   private BitmapFont font;
   private boolean bordered;
   private boolean focused;
   private int inputMode;
   private int caretIndex;
   private int maxLength;
   private int textLength;
   private char[] buffer;
   private boolean multiTapPending;
   private int originX;
   private int originY;
   public int width;
   private int lineCount;
   private int innerX;
   private int innerY;
   private int innerWidth;
   private int cursorX;
   private int caretWidth;
   private int focusColor;
   private int normalColor;
   private int caretColor;
   private int borderColor;
   private int blinkTicks;
   private int fontStyle;
   private int padding;
   private int charIndex;
   private int lastKey;
   private String pendingText;
   private boolean invalidFlash;
   private boolean shiftMode;
   private long lastKeyTime;

   public final int paint(Graphics graphics, int x, int y) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      try {
         this.originX = x;
         this.originY = y;
         this.checkMultiTapTimeout();
         int boxHeight = this.font.getLineHeight() * this.lineCount + (this.lineCount + 1 << 1) + (this.padding << 1);
         int charWidth = this.font.measureText("W");
         graphics.setClip(this.originX, this.originY, this.width, boxHeight + 2);
         this.font.setPage(this.fontStyle);
         if (this.label != null && this.label.length() > 0) {
            this.font.drawText(graphics, this.label, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
            this.originY += this.font.getLineHeight();
         } else {
            this.originY += 2;
         }

         if (this.invalidFlash) {
            this.invalidFlash = false;
            graphics.setColor(this.borderColor);
         } else if (this.focused) {
            graphics.setColor(this.focusColor);
         } else {
            graphics.setColor(this.normalColor);
         }

         graphics.fillRect(this.originX, this.originY, this.width, boxHeight);
         this.innerX = this.originX + this.padding;
         this.innerY = this.originY + this.padding;
         this.innerWidth = this.width - (this.padding << 1);
         // shift the text left so the cursor stays visible inside the box
         int scrollOffset = 0;
         if (this.cursorX + charWidth > this.innerX + this.innerWidth) {
            scrollOffset = this.innerX + this.innerWidth - (this.cursorX + charWidth);
         }

         int textX = 2 + this.innerX + scrollOffset;
         int textY = this.innerY + (Assets.deviceType == Assets.SSC_SUBQCIF ? 0 : 2);
         String text = String.valueOf(this.buffer).trim();
         if (this.lineCount > 1) {
            this.font.drawWrapped(graphics, text, textX, textY, this.innerWidth, Graphics.TOP | Graphics.LEFT);
         } else {
            this.font.drawText(graphics, text, textX, textY, Graphics.TOP | Graphics.LEFT);
         }

         if (this.bordered) {
            graphics.setClip(this.innerX - this.padding, this.innerY - this.padding, this.width + 1, boxHeight + 1);
            graphics.setColor(this.borderColor);

            for(int inset = 0; inset < this.padding; ++inset) {
               graphics.drawRect(this.originX + inset, this.originY + inset, this.width - (inset << 1), boxHeight - (inset << 1));
            }

            if (this.multiTapPending) {
               graphics.setColor(this.borderColor);
               graphics.fillRect(this.cursorX + scrollOffset, this.innerY + 2, charWidth, this.font.getLineHeight());
               graphics.setColor(this.focusColor);
               this.font.drawText(graphics, this.pendingText, this.cursorX + scrollOffset, this.innerY + (Assets.deviceType == Assets.SSC_SUBQCIF ? 0 : 2), Graphics.TOP | Graphics.LEFT);
            } else if (this.blinkTicks++ < 10) {
               graphics.setColor(this.caretColor);
               graphics.fillRect(this.cursorX + scrollOffset, this.innerY + 2, this.caretWidth, this.font.getLineHeight());
            }

            this.blinkTicks %= 20;
         }

         this.innerY += (this.font.getLineHeight() + 2) * this.lineCount;
         return this.innerY - y + 4 + this.padding;
      } finally {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public final int getHeight() {
      return this.label != null && this.label.length() > 0 ? this.font.getLineHeight() * (this.lineCount + 1) + (this.lineCount + 2 << 1) : this.font.getLineHeight() * this.lineCount + (this.lineCount + 3 << 1);
   }

   private void moveCaretLeft() {
      --this.caretIndex;
      if (this.caretIndex < 0) {
         this.caretIndex = 0;
      }

      this.resetPending();
      this.updateCursor();
   }

   private void moveCaretRight() {
      ++this.caretIndex;
      if (this.caretIndex > this.maxLength) {
         this.caretIndex = this.maxLength;
      }

      this.resetPending();
      this.updateCursor();
   }

   private void updateCursor() {
      if (this.textLength > 0) {
         String text = String.valueOf(this.buffer);
         this.cursorX = this.font.measureText(text.substring(0, this.caretIndex));
      } else {
         this.cursorX = 0;
         this.caretIndex = 0;
         this.pendingText = "";
      }

      this.cursorX += this.innerX + 2;
   }

   private boolean insertChar(char character, boolean overwrite) {
      if (character > 0 && (this.textLength != this.maxLength || overwrite) && this.caretIndex < this.maxLength) {
         if (!overwrite && this.buffer[this.caretIndex] != ' ') {
            for(int index = this.maxLength - 1; index > this.caretIndex; --index) {
               this.buffer[index] = this.buffer[index - 1];
            }
         }

         this.buffer[this.caretIndex] = character;
         this.textLength = String.valueOf(this.buffer).trim().length();
         if (character == ' ') {
            ++this.textLength;
         }

         this.pendingText = (new StringBuffer()).append("").append(character).toString();
         this.updateCursor();
         return true;
      } else {
         this.invalidFlash = true;
         return false;
      }
   }

   private boolean deleteChar() {
      if (this.textLength > 0 && (this.caretIndex > 0 || this.multiTapPending)) {
         if (!this.multiTapPending) {
            this.moveCaretLeft();
         } else {
            this.resetPending();
         }

         for(int index = this.caretIndex; index < this.maxLength; ++index) {
            this.buffer[index] = this.buffer[index + 1];
         }

         this.textLength = String.valueOf(this.buffer).trim().length();
         return true;
      } else {
         return false;
      }
   }

   public final boolean handleKey(int keyCode, Input input) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !Assets.qwerty) {
         if (this.focused) {
            if (this.inputMode == 2) {
               this.handleNumericKey(keyCode);
            } else {
               this.handleMultiTap(keyCode);
            }

            return true;
         }
      } else {
         if (keyCode == this.leftKeyCode) {
            this.moveCaretLeft();
            return true;
         }

         if (keyCode == this.rightKeyCode) {
            this.moveCaretRight();
            return true;
         }

         if (keyCode != input.backKey && keyCode != input.leftSoftKey) {
            if (this.focused && Assets.qwerty) {
               return this.handleTextKey(keyCode);
            }
         } else if (this.textLength > 0) {
            this.deleteChar();
            return true;
         }
      }

      return false;
   }

   private void handleMultiTap(int keyCode) {
      this.checkMultiTapTimeout();
      this.lastKeyTime = System.currentTimeMillis();
      if (this.lastKey != keyCode) {
         this.lastKey = keyCode;
         this.commitPending();
      }

      char character = this.multiTapChar(keyCode);
      if (character > 0 && this.insertChar(character, this.multiTapPending)) {
         this.multiTapPending = true;
      }

   }

   private void handleNumericKey(int keyCode) {
      int digit = keyCode - Canvas.KEY_NUM0;
      if (digit >= 0 && digit <= 9) {
         if (this.insertChar(String.valueOf(digit).charAt(0), false)) {
            this.moveCaretRight();
         }
      }

   }

   private boolean handleTextKey(int keyCode) {
      int digit = keyCode - Canvas.KEY_NUM0;
      char character = '\u0000';
      if (digit >= 0 && digit <= 9) {
         character = String.valueOf(digit).charAt(0);
      } else if (this.inputMode != 2) {
         char letter = (char)(keyCode - Assets.firstLetterKeyCode + 65);
         if (letter >= 'A' && letter <= 'z') {
            character = letter;
         }
      }

      if (character != 0 && this.insertChar(character, false)) {
         this.moveCaretRight();
         return true;
      } else {
         return false;
      }
   }

   // commits the pending multi-tap character once the key has been idle for 1.2 seconds
   private void checkMultiTapTimeout() {
      if (this.multiTapPending) {
         long now = System.currentTimeMillis();
         if (now - this.lastKeyTime > 1200L && this.lastKeyTime != 0L) {
            this.commitPending();
         }
      }

   }

   private void commitPending() {
      if (this.multiTapPending) {
         this.multiTapPending = false;
         this.charIndex = 0;
         this.moveCaretRight();
      }

   }

   private void resetPending() {
      this.multiTapPending = false;
      this.charIndex = 0;
   }

   private char multiTapChar(int keyCode) {
      char character;
      switch(keyCode) {
         case Canvas.KEY_NUM0:
            if (this.shiftMode) {
               character = this.nextCharFrom("0!?@#$%&*()-=");
            } else {
               character = '0';
            }
            break;
         case Canvas.KEY_NUM1:
            if (this.shiftMode) {
               character = this.nextCharFrom("1 [\\]^");
            } else {
               character = '1';
            }
            break;
         case Canvas.KEY_NUM2:
            character = this.nextCharFrom("ABCabc2");
            break;
         case Canvas.KEY_NUM3:
            character = this.nextCharFrom("DEFdef3");
            break;
         case Canvas.KEY_NUM4:
            character = this.nextCharFrom("GHIghi4");
            break;
         case Canvas.KEY_NUM5:
            character = this.nextCharFrom("JKLjkl5");
            break;
         case Canvas.KEY_NUM6:
            character = this.nextCharFrom("MNOmno6");
            break;
         case Canvas.KEY_NUM7:
            character = this.nextCharFrom("PQRSpqrs7");
            break;
         case Canvas.KEY_NUM8:
            character = this.nextCharFrom("TUVtuv8");
            break;
         case Canvas.KEY_NUM9:
            character = this.nextCharFrom("WXYZwxyz9");
            break;
         default:
            character = '\u0000';
            break;
      }

      return character;
   }

   private char nextCharFrom(String characters) {
      if (this.charIndex >= characters.length()) {
         this.charIndex = 0;
      }

      char character = characters.charAt(this.charIndex);
      ++this.charIndex;
      return character;
   }
}
