import javax.microedition.lcdui.Graphics;

/**
 * Ten ticks of black bands: out grows them from the top and bottom edges, in shrinks them.
 */
public final class FadeDialog extends Dialog {

    private boolean out;

    private Unit handler;

    private int ticks;

    public FadeDialog(GameCanvas game, boolean out, Unit handler) {
        super(game, null, 0, 0, 320, 240);
        this.out = out;
        this.handler = handler;
        if (!out) {
            // The canvas blacks the world out while fadedOut is set; the bands cover it now.
            GameCanvas.fadedOut = false;
        }
        game.showWidget(this);
    }

    public void paintContent(Graphics g) {
        // Bands move 12 px a tick and reach 120 each, meeting in the middle. On tick 5 of an out
        // fade each band is 60 px.
        int band = 120 * (out ? ticks : 10 - ticks) / 10;
        g.setColor(0);
        g.fillRect(0, 0, 320, band);
        g.fillRect(0, 240 - band, 320, band);
    }

    public void onUpdate() {
        ticks++;
        if (ticks >= 10) {
            // Set only on the last tick: after out, the canvas keeps the world black; after in, it
            // shows it again.
            GameCanvas.fadedOut = out;
            close();
            GameCanvas.resumeScript(handler);
        }
    }

}
