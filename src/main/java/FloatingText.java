import javax.microedition.lcdui.Graphics;

/**
 * A line of text that rises one pixel a tick for 30 ticks, with no frame.
 */
public final class FloatingText extends Dialog {

    private String text;

    private Unit handler;

    private int ticks;

    public FloatingText(GameCanvas game, String text, int x, int y, Unit handler) {
        // The box is as wide as the text and one glyph high.
        super(game, null, x, y, GameCanvas.measureText(text), GameCanvas.glyphSize);
        this.text = text;
        this.handler = handler;
        game.showWidget(this);
    }

    public void paintContent(Graphics g) {
        g.setColor(16777215);
        // Drawn ticks pixels above its start, so it reaches 29 px up on the last frame.
        GameCanvas.drawText(g, text, x, y - ticks, 20);
    }

    public void onUpdate() {
        ticks++;
        // The handler resumes only after all 30 ticks, so a waiting script holds until the text is
        // gone.
        if (ticks >= 30) {
            close();
            GameCanvas.resumeScript(handler);
        }
    }

}
