import javax.microedition.lcdui.Graphics;

/**
 * A message at the bottom of the screen: mode 0 confirm (确定 / 取消), mode 1 OK only, mode 2 a
 * centred tip that also closes by itself.
 */
public final class MessageDialog extends Dialog {

    private String title;

    private String[] lines;

    private int slot;

    private int mode;

    private boolean keep;

    private boolean resumed;

    private int ticks;

    private Unit handler;

    public MessageDialog(GameCanvas game, String title, String text, int slot, int mode, boolean keep, Unit handler) {
        super(game, title, mode == 2 ? 60 : 35, mode == 2 ? 100 : 170, mode == 2 ? 200 : 250, mode == 2 ? 40 : 70);
        this.title = title;
        this.slot = slot;
        this.mode = mode;
        this.keep = keep;
        this.handler = handler;
        frame.setActionState(mode == 2 ? 3 : 0, true, true);
        // Eight pixels narrower than the dialog, matching the 4-pixel inset text is drawn at.
        lines = wrap(text, width - 8);
        game.showWidget(this);
    }

    /**
     * Splits text into lines no wider than width pixels; '\n' also breaks a line.
     */
    public static String[] wrap(String text, int width) {
        ObjectList out = new ObjectList();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.add(line.toString());
                line.setLength(0);
                continue;
            }
            line.append(c);
            // A lone character stays on its line even if wider than width, so no empty lines are
            // produced.
            if (line.length() > 1 && GameCanvas.measureText(line.toString()) > width) {
                // The character that overflowed starts the next line instead.
                line.setLength(line.length() - 1);
                out.add(line.toString());
                line.setLength(0);
                line.append(c);
            }
        }
        // Empty text still yields one empty line, so lines is never empty.
        if (line.length() > 0 || out.size == 0) {
            out.add(line.toString());
        }
        String[] result = new String[out.size];
        out.copyTo(result);
        return result;
    }

    // Text rows that fit under the title and above the buttons.
    private int rows() {
        int space = getSpriteHeight() - 6;
        if (mode != 2) {
            // Confirm and OK dialogs reserve a button row plus one pixel.
            space -= GameCanvas.glyphSize + 1;
        }
        if (title != null) {
            space -= GameCanvas.glyphSize;
        }
        int n = space / GameCanvas.glyphSize;
        // At least one row, so paging always advances.
        return n < 1 ? 1 : n;
    }

    /**
     * Draws a dialog's frame and its title, if any; returns the y where its text starts.
     */
    public static int paintFrame(Dialog dialog, Graphics g, String title) {
        dialog.frame.drawAt(g, dialog.x, dialog.y, false, false);
        int ty = dialog.y + 3;
        if (title != null) {
            g.setColor(16764992);
            GameCanvas.drawText(g, title, dialog.x + 4, ty, 20);
            ty += GameCanvas.glyphSize;
        }
        return ty;
    }

    /**
     * Closes a dialog and resumes its script when the back key is pressed; returns whether it did.
     */
    public static boolean closeOnBack(Dialog dialog, Unit handler) {
        if (GameCanvas.isKeyPressed(64)) {
            dialog.close();
            GameCanvas.resumeScript(handler);
            return true;
        }
        return false;
    }

    public void paintContent(Graphics g) {
        int ty = paintFrame(this, g, title);
        g.setColor(16777215);
        int rows = rows();
        for (int i = scrollPos; i < lines.length && i < scrollPos + rows; i++) {
            if (mode == 2) {
                GameCanvas.drawText(g, lines[i], x + (width >> 1), ty, 17);
            } else {
                GameCanvas.drawText(g, lines[i], x + 4, ty, 20);
            }
            ty += GameCanvas.glyphSize;
        }
        // Buttons disappear once the dialog is kept open after resuming.
        if (mode != 2 && !resumed) {
            paintOkBottom(g);
            if (mode == 0) {
                paintCancelBottom(g);
            }
        }
    }

    public void onUpdate() {
        if (resumed) {
            // Kept open after resuming its script; command 23 closes it.
            return;
        }
        ticks++;
        boolean ok = GameCanvas.isKeyPressed(16);
        boolean back = GameCanvas.isKeyPressed(64);
        if (mode == 2) {
            // A tip closes on either key or after 60 updates.
            if (ok || back || ticks >= 60) {
                finish(1);
            }
            return;
        }
        // Confirm pages through long text first; 7 lines at 3 rows show from 0, 3, then 6, and
        // only the next confirm finishes.
        if (ok && scrollPos + rows() < lines.length) {
            // More text: confirm shows the next rows first.
            scrollPos += rows();
            return;
        }
        if (ok) {
            finish(1);
        } else if (back && mode == 0) {
            finish(0);
        } else if (back && mode == 1) {
            finish(1);
        }
    }

    private void finish(int result) {
        // Only confirm dialogs record a choice, 1 for confirm and 0 for back; a negative slot
        // stores nothing.
        if (mode == 0 && slot >= 0) {
            GameCanvas.choices[slot] = (short) result;
        }
        // Keep holds the dialog open only after a confirm; back and tips always close it.
        if (keep && result == 1 && mode != 2) {
            resumed = true;
        } else {
            close();
        }
        // The script resumes whether the dialog closed or stayed open.
        GameCanvas.resumeScript(handler);
    }

}
