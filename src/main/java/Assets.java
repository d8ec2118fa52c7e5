import javax.microedition.lcdui.Graphics;

/**
 * One entry of a MenuScreen. The type says what labels holds:
 * 0 a command (texts[labelId]; a String[] labels or int[] values makes it a choice of value),
 * 1 a label (the String in labels, else texts[labelId]), 2 a line of text (the String in labels),
 * 3 a back command (labels is the screen it returns to), 8 two lines (String[2] in labels),
 * 9 a row of entries (Assets[] in labels, drawn left to right), 11 an icon (byte[]{column, row}
 * of image 11).
 */
public final class Assets {

    /**
     * The list icons of image 11 are one row of six frames.
     */
    private static final int ICON_COLUMNS = 6;

    /**
     * The selected entry of the screen being drawn. Choices draw their arrows only then.
     */
    public static Assets current;
    /**
     * The shop's sprite, drawn on the shop screens while MenuScreen.title is set.
     */
    public static Sprite shopSprite;

    public int type;
    public int labelId;
    public int value;
    public Object labels;
    /**
     * For a choice built from an int[]: the texts index of each option.
     */
    public int[] values;
    /**
     * The screen the entry was last added to.
     */
    public MenuScreen menu;
    /**
     * Extra pixels left empty above the entry.
     */
    public int rowOffset;
    /**
     * Shifts the entry from the screen's anchorX. In a row the shifts add up, so the first entry's
     * shift places the whole row.
     */
    public int offsetX;
    /**
     * Glyph set of a type 2 line.
     */
    int font = 2;

    public Assets(int type, int labelId) {
        this.type = type;
        this.labelId = labelId;
    }

    public Assets(int type, int labelId, Object labels) {
        this.type = type;
        this.labelId = labelId;
        this.labels = labels;
    }

    public Assets(int type, int[] values, Object labels) {
        this.type = type;
        this.labelId = -1;
        this.values = values;
        this.labels = labels;
    }

    /**
     * A choice is a command whose options come from a String[] or from values.
     */
    final boolean isChoice() {
        return type == 0 && (values != null || labels instanceof String[]);
    }

    /**
     * Number of options of a choice.
     */
    final int optionCount() {
        return values != null ? values.length : ((String[]) labels).length;
    }

    /**
     * Commands, two-line entries and rows can be selected; labels, text and icons cannot.
     */
    final boolean isSelectable() {
        return type == 0 || type == 3 || type == 8 || type == 9;
    }

    private final int glyphSet() {
        if (type == 2) {
            return font;
        }
        if (type == 1) {
            return 3;
        }
        return 0;
    }

    /**
     * The one-line text of types 0 to 3, read from the string tables on each call so a language
     * change shows at once.
     */
    private final String text() {
        if (type == 2 || (type == 1 && labels instanceof String)) {
            return (String) labels;
        }
        String s = labelId >= 0 ? GameCanvas.texts[labelId] : "";
        if (type == 0) {
            if (values != null) {
                s = new StringBuffer(s).append(": ").append(GameCanvas.texts[values[value]]).toString();
            } else if (labels instanceof String[]) {
                s = new StringBuffer(s).append(": ").append(((String[]) labels)[value]).toString();
            }
        }
        return s;
    }

    public final int getWidth() {
        switch (type) {
            case 8: {
                String[] lines = (String[]) labels;
                return Math.max(GMIDlet.measureText(0, lines[0]), GMIDlet.measureText(0, lines[1]));
            }
            case 9: {
                Assets[] row = (Assets[]) labels;
                int w = 0;
                for (int i = 0; i < row.length; i++) {
                    w += row[i].getWidth();
                }
                return w;
            }
            case 11:
                return GMIDlet.imageWidth(11) / ICON_COLUMNS;
            default:
                return GMIDlet.measureText(glyphSet(), text());
        }
    }

    /**
     * Height without rowOffset.
     */
    final int getHeight() {
        switch (type) {
            case 8:
                return GMIDlet.getLineHeight(0) << 1;
            case 9: {
                Assets[] row = (Assets[]) labels;
                int h = 0;
                for (int i = 0; i < row.length; i++) {
                    h = Math.max(h, row[i].getHeight());
                }
                return h;
            }
            case 11:
                return GMIDlet.imageHeight(11);
            default:
                return GMIDlet.getLineHeight(glyphSet());
        }
    }

    /**
     * The price a shop row ends in: the number after the last space of its label.
     */
    public final int getCost() {
        Assets[] row = (Assets[]) labels;
        String s = (String) row[row.length - 1].labels;
        return Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
    }

    /**
     * Draws the entry with its top at y, placed at x + offsetX by the horizontal bits of anchor.
     */
    final void draw(int x, int y, int anchor) {
        x += offsetX;
        switch (type) {
            case 8: {
                String[] lines = (String[]) labels;
                GMIDlet.drawText(0, lines[0], x, y, anchor);
                GMIDlet.drawText(0, lines[1], x, y + GMIDlet.getLineHeight(0), anchor);
                return;
            }
            case 9: {
                // Left to right from x; each entry's own offsetX, which its draw adds, moves it
                // and all after it: a shop row's icon, shifted by minus its label's width, stands
                // just left of the label.
                Assets[] row = (Assets[]) labels;
                int h = getHeight();
                for (int i = 0; i < row.length; i++) {
                    Assets e = row[i];
                    e.draw(x, y + (h - e.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    x += e.offsetX + e.getWidth();
                }
                return;
            }
            case 11: {
                byte[] cell = (byte[]) labels;
                GMIDlet.drawFrame(11, x, y, ICON_COLUMNS, 1, cell[0], cell[1]);
                return;
            }
            default: {
                String s = text();
                GMIDlet.drawText(glyphSet(), s, x, y, anchor);
                if (this == current && isChoice()) {
                    // Arrows either side of the text show that left and right change the value.
                    int w = GMIDlet.measureText(0, s);
                    if ((anchor & Graphics.RIGHT) != 0) {
                        x -= w;
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        x -= w >> 1;
                    }
                    int arrowW = GMIDlet.imageWidth(3) >> 1;
                    int arrowY = y + (GMIDlet.getLineHeight(0) - GMIDlet.imageHeight(3) >> 1);
                    GMIDlet.drawFrame(3, x - arrowW - 2, arrowY, 2, 1, 0, 0);
                    GMIDlet.drawFrame(3, x + w + 2, arrowY, 2, 1, 1, 0);
                }
            }
        }
    }
}
