import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of Assets entries that GameCanvas.paint draws and the menu loop feeds keys to. Entries
 * are stacked from the top of the free area (below the header, and below the title while one is
 * set) down to posY; what does not fit scrolls by whole entries, because the text drawing resets
 * the clip. The default and back commands are shown as soft key labels at the bottom.
 */
public final class MenuScreen {

    /**
     * Set by GameCanvas before any screen is shown; it shows the screen a back command returns to.
     */
    public static GameCanvas owner;
    /**
     * The hero, animated at the foot of the sliding menus.
     */
    public static Sprite heroSprite;
    /**
     * Drawn over the list while set; the shop screens show the player's experience in it.
     */
    public static String title;
    /**
     * Drawn on the header while set.
     */
    public static String heading;

    public int width;
    public int height;
    /**
     * Read by paint: 1 a tall footer, 4 header and loading bar, 0x10 no slide (laid out by paint
     * only while posY is below 0), 0x20 two pages paged by GameCanvas, 0x80 drawn under drawLock.
     */
    public int flags;
    /**
     * Bottom of the entries' area; below 0 until paint lays the screen out.
     */
    public int posY;
    public int footerHeight;
    /**
     * Graphics anchor of the entries' text, and the x it is anchored at.
     */
    public int alignment = Graphics.TOP | Graphics.HCENTER;
    public int anchorX;
    public Vector items = new Vector();
    public Assets backCommand;
    public Assets defaultCommand;
    public GameCanvas listener;
    /**
     * The selected entry and its index in items; null and -1 when nothing can be selected.
     */
    public Assets command;
    public int selectedIndex;
    public boolean canGoForward;
    public boolean canGoBack;

    /**
     * Index of the first entry drawn.
     */
    private int scroll;
    /**
     * The items vector the selection belongs to; GameCanvas swaps whole vectors to turn a page.
     */
    private Vector laidOut;

    public MenuScreen(int width, int height, int posY, int selectedIndex) {
        this.width = width;
        this.height = height;
        this.posY = posY;
        this.selectedIndex = selectedIndex;
        anchorX = width >> 1;
    }

    public final void addItem(Assets entry) {
        items.addElement(entry);
        entry.menu = this;
    }

    /**
     * Adds the text as lines of type 2 that fit the screen, drawn with the given glyph set.
     */
    public final void addText(int font, String text) {
        String[] lines = wrapText(text, width - 10, font);
        for (int i = 0; i < lines.length; i++) {
            Assets line = new Assets(2, -1, lines[i]);
            line.font = font;
            addItem(line);
        }
    }

    public final Assets addEntry(int type, int labelId, Object labels) {
        Assets entry = new Assets(type, labelId, labels);
        addItem(entry);
        return entry;
    }

    public final Assets addLabels(int type, String[] labels) {
        return addEntry(type, -1, labels);
    }

    /**
     * Keeps the selection on a selectable entry and in view. A new items vector starts at the top.
     */
    public final void layout() {
        int count = items.size();
        if (laidOut != items) {
            laidOut = items;
            scroll = 0;
            selectedIndex = -1;
        }
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }
        if (selectedIndex < 0 || !entry(selectedIndex).isSelectable()) {
            int found = -1;
            for (int i = selectedIndex < 0 ? 0 : selectedIndex; i < count && found < 0; i++) {
                if (entry(i).isSelectable()) {
                    found = i;
                }
            }
            for (int i = selectedIndex; i >= 0 && found < 0; i--) {
                if (entry(i).isSelectable()) {
                    found = i;
                }
            }
            selectedIndex = found;
        }
        command = selectedIndex < 0 ? null : entry(selectedIndex);
        if (scroll >= count) {
            scroll = 0;
        }
        if (posY >= 0 && selectedIndex >= 0) {
            if (selectedIndex < scroll) {
                scroll = selectedIndex;
            }
            while (scroll < selectedIndex && bottomOf(scroll, selectedIndex) > areaBottom()) {
                scroll++;
            }
        }
    }

    /**
     * Called by setScreen each time the screen is shown, and after a language change, when the
     * entries' widths change.
     */
    public final void onShow() {
        layout();
    }

    public final void onKey(int code) {
        byte[] keys = GMIDlet.keyCodes;
        if (code == keys[7] || code == Canvas.KEY_NUM2) {
            move(-1);
        } else if (code == keys[8] || code == Canvas.KEY_NUM8) {
            move(1);
        } else if (code == keys[9] || code == keys[10] || code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) {
            if (command != null && command.isChoice()) {
                int count = command.optionCount();
                boolean next = code == keys[10] || code == Canvas.KEY_NUM6;
                command.value = (command.value + (next ? 1 : count - 1)) % count;
                if (listener != null) {
                    listener.handleCommand(command, this);
                }
            }
        } else if (code == keys[12]) {
            if (backCommand != null) {
                Assets back = backCommand;
                if (listener != null) {
                    listener.handleCommand(back, this);
                }
                owner.setScreen((MenuScreen) back.labels);
            }
        } else if (code == keys[11] && defaultCommand != null) {
            run(defaultCommand);
        } else if (code == keys[11] || code == keys[3] || code == Canvas.KEY_NUM5) {
            // A command runs itself; other entries, or none, run the default command.
            if ((command != null && command.type == 0) || defaultCommand == null) {
                run(command);
            } else {
                run(defaultCommand);
            }
        }
    }

    private final void run(Assets entry) {
        if (entry != null && listener != null) {
            listener.handleCommand(entry, this);
        }
    }

    /**
     * Selects the next selectable entry that way, or scrolls a line when there is none.
     */
    private final void move(int step) {
        int count = items.size();
        for (int i = selectedIndex + step; i >= 0 && i < count; i += step) {
            if (entry(i).isSelectable()) {
                selectedIndex = i;
                layout();
                return;
            }
        }
        if (step < 0) {
            if (scroll > 0) {
                scroll--;
            }
        } else if (posY >= 0 && bottomOf(scroll, count - 1) > areaBottom()) {
            scroll++;
        }
    }

    private final Assets entry(int index) {
        return (Assets) items.elementAt(index);
    }

    /**
     * Screens without 0x10 always have the header drawn over them; 0x10 ones only with flag 4.
     */
    private final int areaTop() {
        int top = 5;
        if ((flags & 0x10) == 0 || (flags & 4) != 0) {
            top += GMIDlet.imageHeight(0);
        }
        if (title != null) {
            top += GMIDlet.getLineHeight(3);
        }
        return top;
    }

    /**
     * posY, raised where the footer is too low to hold the soft key labels.
     */
    private final int areaBottom() {
        int labelTop = height - GMIDlet.getLineHeight(3) - 2;
        if ((backCommand != null || defaultCommand != null) && posY > labelTop) {
            return labelTop;
        }
        return posY;
    }

    /**
     * The y below entry last when entry first is drawn at the top of the area.
     */
    private final int bottomOf(int first, int last) {
        int y = areaTop();
        for (int i = first; i <= last; i++) {
            Assets e = entry(i);
            y += e.rowOffset + e.getHeight();
        }
        return y;
    }

    public final void drawItems(Graphics g) {
        Assets.current = command;
        int count = items.size();
        int top = areaTop();
        int bottom = areaBottom();
        if (heading != null) {
            GMIDlet.drawText(1, heading, width >> 1, GMIDlet.imageHeight(0) - GMIDlet.getLineHeight(1) >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (title != null) {
            GMIDlet.drawText(3, title, width >> 1, top - GMIDlet.getLineHeight(3), Graphics.TOP | Graphics.HCENTER);
        }
        int y = top;
        int i = scroll;
        for (; i < count; i++) {
            Assets e = entry(i);
            int h = e.getHeight();
            if (y + e.rowOffset + h > bottom && i > scroll) {
                break;
            }
            y += e.rowOffset;
            if (i == selectedIndex) {
                drawSelection(g, y - 1, h + 2);
            }
            e.draw(anchorX, y, alignment);
            y += h;
        }
        // Image 5 frames 0 and 1 mark text above and below the area.
        int arrowW = GMIDlet.imageWidth(5);
        int arrowH = GMIDlet.imageHeight(5) / 3;
        if (scroll > 0) {
            GMIDlet.drawFrame(5, width - arrowW, top, 1, 3, 0, 0);
        }
        if (i < count) {
            GMIDlet.drawFrame(5, width - arrowW, bottom - arrowH, 1, 3, 0, 1);
        }
        if ((flags & 0x20) != 0) {
            int pageArrowW = GMIDlet.imageWidth(3) >> 1;
            int pageArrowY = top + bottom - GMIDlet.imageHeight(3) >> 1;
            if (canGoBack) {
                GMIDlet.drawFrame(3, 0, pageArrowY, 2, 1, 0, 0);
            }
            if (canGoForward) {
                GMIDlet.drawFrame(3, width - pageArrowW, pageArrowY, 2, 1, 1, 0);
            }
        }
        // The shop's sprite stands in for the hero on the shop screens.
        Sprite sprite = null;
        if (title != null) {
            sprite = Assets.shopSprite;
        } else if ((flags & 0x10) == 0) {
            sprite = heroSprite;
        }
        if (sprite != null) {
            sprite.draw(width >> 1, height - 2 - sprite.getBoundBottom());
            sprite.update();
        }
        // The default command sits on the side of the key at keyCodes[11], the back command
        // on the other side; keyCodes[1] is the right soft key.
        boolean defaultRight = GMIDlet.keyCodes[1] == GMIDlet.keyCodes[11];
        int labelY = height - GMIDlet.getLineHeight(3);
        if (defaultCommand != null) {
            GMIDlet.drawText(3, GameCanvas.texts[defaultCommand.labelId], defaultRight ? width : 0, labelY, defaultRight ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT);
        }
        if (backCommand != null) {
            GMIDlet.drawText(3, GameCanvas.texts[backCommand.labelId], defaultRight ? 0 : width, labelY, defaultRight ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * A filled bar across the screen with the corner frames of image 12.
     */
    private final void drawSelection(Graphics g, int y, int h) {
        int corner = GMIDlet.imageWidth(12) >> 1;
        g.setColor(0x003c78);
        g.fillRect(corner, y, width - (corner << 1), h);
        g.fillRect(0, y + corner, width, h - (corner << 1));
        GMIDlet.drawFrame(12, 0, y, 2, 2, 0, 0);
        GMIDlet.drawFrame(12, width - corner, y, 2, 2, 1, 0);
        GMIDlet.drawFrame(12, 0, y + h - corner, 2, 2, 0, 1);
        GMIDlet.drawFrame(12, width - corner, y + h - corner, 2, 2, 1, 1);
    }

    /**
     * Splits text into lines no wider than width in the glyph set, breaking at the last space
     * that fits, or inside a word (or CJK text) that has none. A newline always breaks.
     */
    public static final String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        int i = 0;
        while (i < length) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lines.addElement(text.substring(start, i));
                start = ++i;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            if (ch == ' ') {
                lastSpace = i;
            }
            int w = GMIDlet.charWidth(font, ch);
            if (lineWidth + w > width && i > start) {
                if (lastSpace > start) {
                    lines.addElement(text.substring(start, lastSpace));
                    i = lastSpace + 1;
                } else {
                    lines.addElement(text.substring(start, i));
                }
                start = i;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            lineWidth += w;
            i++;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
