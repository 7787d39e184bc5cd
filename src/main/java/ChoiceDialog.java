import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of labels with a cursor; the chosen index goes to choices[slot].
 */
public final class ChoiceDialog extends Dialog {

    private Dialog parent;

    private String title;

    private String[] labels;

    private Unit handler;

    private int slot;

    /**
     * Shown at once on construction. A slot below zero means the choice is not stored anywhere.
     */
    public ChoiceDialog(GameCanvas game, Dialog parent, String title, String[] labels, Unit handler, int slot) {
        // Above a parent message (at y 170), else centred.
        super(game, title, 60, parent != null ? 40 : 55, 200, 130);
        this.parent = parent;
        this.title = title;
        this.labels = labels;
        this.handler = handler;
        this.slot = slot;
        frame.setActionState(1, true, true);
        game.showWidget(this);
    }

    /**
     * Moves a list cursor with up and down, wrapping at both ends.
     */
    public static int moveCursor(int cursor, int count) {
        // With no labels there is nothing to wrap to, so the cursor is pinned at 0 rather than
        // count - 1, which would be -1.
        if (count <= 0) {
            return 0;
        }
        // Up and down pressed in the same tick cancel out.
        if (GameCanvas.isKeyPressed(4)) {
            cursor--;
        }
        if (GameCanvas.isKeyPressed(8)) {
            cursor++;
        }
        // Wraps at both ends: with count 5, -1 becomes 4 and 5 becomes 0.
        if (cursor < 0) {
            cursor = count - 1;
        } else if (cursor >= count) {
            cursor = 0;
        }
        return cursor;
    }

    /**
     * Draws up to rows labels from x, y, scrolled so the cursor shows, the cursor's row on a bar.
     */
    public static void paintList(Graphics g, String[] labels, int cursor, int x, int y, int w, int rows) {
        // The list only scrolls once the cursor passes the last row. With rows 4 and cursor 6,
        // first is 3 and rows 3 to 6 show.
        int first = cursor < rows ? 0 : cursor - rows + 1;
        for (int i = first; i < labels.length && i < first + rows; i++) {
            if (i == cursor) {
                g.setColor(3824266);
                g.fillRect(x, y, w, GameCanvas.glyphSize);
            }
            g.setColor(16777215);
            GameCanvas.drawText(g, labels[i], x + 2, y, 20);
            y += GameCanvas.glyphSize;
        }
    }

    public void paintContent(Graphics g) {
        // The parent is painted first so this dialog draws over it.
        if (parent != null) {
            parent.paintContent(g);
        }
        int ty = MessageDialog.paintFrame(this, g, title);
        // Rows is the number of whole glyph lines that fit between the title's bottom and 3 px
        // above the frame's bottom.
        paintList(g, labels, cursor, x + 4, ty, getSpriteWidth() - 8, (y + getSpriteHeight() - 3 - ty) / GameCanvas.glyphSize);
    }

    public void onUpdate() {
        cursor = (short) moveCursor(cursor, labels.length);
        // Fire does nothing on an empty list.
        if (GameCanvas.isKeyPressed(16) && labels.length > 0) {
            if (slot >= 0) {
                // The choice is stored before the script resumes, so the script can read it from
                // choices.
                GameCanvas.choices[slot] = cursor;
            }
            close();
            GameCanvas.resumeScript(handler);
        }
    }

}
