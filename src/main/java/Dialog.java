/*
 * Base for modal panels drawn over the game canvas. The constructor stores the box geometry and
 * builds a frame Unit of type 27, and the current action's frameIndices entries of that Unit give
 * the panel's width and height. Subclasses override paintContent, onUpdate and handleInput.
 * paintAll draws content only while visible, then resets the clip to the full 320x240 screen. The
 * footer helpers place fixed-colour labels along the bottom edge, and close removes the panel from
 * the canvas and either reveals the layer beneath or resumes play.
 */
import javax.microedition.lcdui.Graphics;

public class Dialog {

    public GameCanvas game;

    public boolean visible;

    public short x;

    public short y;

    public short width;

    public short height;

    public short scrollPos;

    public short cursor;

    public Unit frame;

    public Dialog(GameCanvas game, String title, int x, int y, int width, int height) {
        visible = true;
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        this.game = game;
        init();
    }

    private void init() {
        // Sets the canvas's current type to 27 before spawn, matching the type number passed to
        // spawn.
        GameCanvas.setCurrentType(27);
        if (frame == null) {
            frame = new Unit();
            frame.spawn(0, 27, 0, 0);
        }
    }

    public final int getSpriteWidth() {
        // frameIndices holds five bytes per action, and entry 1 is read unsigned as the width. For
        // action 2 the index is 1 + 2 * 5 = 11.
        return frame.template.frameIndices[1 + (frame.getActionState() * 5)] & 0xFF;
    }

    public final int getSpriteHeight() {
        return frame.template.frameIndices[2 + (frame.getActionState() * 5)] & 0xFF;
    }

    public final void paintOkBottom(Graphics graphics) {
        // Label row sits one glyph height plus one pixel above the panel's bottom edge. For
        // example, y 40, height 120 and glyph 12 give row 147.
        paintOkButton(graphics, y + getSpriteHeight() - GameCanvas.glyphSize - 1);
    }

    public final void paintCancelBottom(Graphics graphics) {
        paintCancelButton(graphics, y + getSpriteHeight() - GameCanvas.glyphSize - 1);
    }

    public final void paintCloseBottom(Graphics graphics) {
        paintCloseButton(graphics, y + getSpriteHeight() - GameCanvas.glyphSize - 1);
    }

    public final void paintHelpHint(Graphics graphics) {
        graphics.setColor(7021830);
        // Centres the hint at half of (panel width minus text width) from x. For example, width
        // 200 and text 80 give x + 60.
        GameCanvas.drawText(graphics, "*\u952e\u67e5\u770b\u8bf4\u660e", x + (getSpriteWidth() - GameCanvas.measureText("*\u952e\u67e5\u770b\u8bf4\u660e") >> 1), y + getSpriteHeight() - GameCanvas.glyphSize - 2, 20);
    }

    public final void paintOkButton(Graphics graphics, int yPos) {
        int color;
        // Saves the caller's colour and restores it, so the label colour does not carry into later
        // drawing.
        color = graphics.getColor();
        graphics.setColor(7021830);
        GameCanvas.drawText(graphics, "\u786e\u5b9a", x + 4, yPos, 0);
        graphics.setColor(color);
    }

    public final void paintCancelButton(Graphics graphics, int yPos) {
        int color;
        color = graphics.getColor();
        graphics.setColor(7021830);
        // Right-aligned: the label starts two space widths plus three pixels in from the panel's
        // right edge.
        GameCanvas.drawText(graphics, "\u53d6\u6d88", x + getSpriteWidth() - 3 - (GameCanvas.spaceWidth * 2), yPos, 0);
        graphics.setColor(color);
    }

    public final void paintCloseButton(Graphics graphics, int yPos) {
        int color;
        color = graphics.getColor();
        graphics.setColor(7021830);
        GameCanvas.drawText(graphics, "\u5173\u95ed", x + getSpriteWidth() - 3 - (GameCanvas.spaceWidth * 2), yPos, 0);
        graphics.setColor(color);
    }

    public final void paintAll(Graphics graphics) {
        if (visible) {
            paintContent(graphics);
        }
        // The clip reset runs even when the panel is hidden, so content that narrowed the clip
        // cannot affect later painting.
        graphics.setClip(0, 0, 320, 240);
    }

    public void paintContent(Graphics graphics) {
    }

    public void onUpdate() {
    }

    public final void close() {
        // After removal, the topmost remaining layer is made visible again; with no layers left,
        // the game's running flag is set instead. Input state is reset last.
        game.removeWidget(this);
        if (game.layerCount > 0) {
            game.layers[game.layerCount - 1].visible = true;
        } else {
            game.running = true;
        }
        GameCanvas.resetInput();
    }

    public void handleInput(String state, String action, short key) {
    }

}
