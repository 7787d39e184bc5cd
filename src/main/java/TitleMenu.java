/*
 * Draws three menu entries and acts on the selected one when confirmed: a new game, loading save
 * slot 0, or exiting through the midlet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title menu: new game, continue, exit.
 */
public final class TitleMenu extends Dialog {

    private static final String[] LABELS = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u9000\u51fa"};

    // Continue sets it when it finds no save.
    private boolean noSave;

    public TitleMenu(GameCanvas game) {
        super(game, null, 60, 70, 200, 130);
        frame.setActionState(1, true, true);
        game.showWidget(this);
    }

    public void paintContent(Graphics graphics) {
        frame.drawAt(graphics, x, y, false, false);
        for (int i = 0; i < LABELS.length; i++) {
            graphics.setColor(i == cursor ? 16776960 : 16777215);
            // Entries sit at x + 100, the middle of the 200-wide frame, with anchor 17
            // (Graphics.HCENTER | Graphics.TOP), spaced glyphSize + 8 pixels apart.
            GameCanvas.drawText(graphics, LABELS[i], x + 100, y + 20 + i * (GameCanvas.glyphSize + 8), 17);
        }
        if (noSave) {
            graphics.setColor(16736352);
            GameCanvas.drawText(graphics, "\u6ca1\u6709\u5b58\u6863", x + 100, y + 104, 17);
        }
    }

    public void onUpdate() {
        cursor = (short) ChoiceDialog.moveCursor(cursor, LABELS.length);
        if (GameCanvas.isKeyPressed(16)) {
            if (cursor == 0) {
                close();
                game.newGame();
            } else if (cursor == 1) {
                // When loadGame(0) returns false, the menu stays open and noSave makes the notice
                // appear. A later success clears it as the menu closes.
                noSave = !game.loadGame(0);
                if (!noSave) {
                    close();
                }
            } else {
                game.midlet.exitGame();
            }
        }
    }

}
