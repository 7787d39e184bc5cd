import javax.microedition.lcdui.Graphics;

/**
 * Story text that scrolls up over a dark screen, with an optional portrait at the left.
 */
public final class StoryDialog extends Dialog {

    private String[] lines;

    private Unit portrait;

    private int speed;

    private boolean skippable;

    private Unit handler;

    private int ticks;

    // Left edge of the text column.
    private int textX;

    public StoryDialog(GameCanvas game, String[] lines, Unit portrait, int speed, boolean skippable, Unit handler) {
        super(game, null, 35, 10, 250, 220);
        this.portrait = portrait;
        // Speed 0 or less becomes 1, so the modulo below never divides by zero. Speed n moves one
        // pixel every n ticks.
        this.speed = speed <= 0 ? 1 : speed;
        this.skippable = skippable;
        this.handler = handler;
        frame.setActionState(2, true, true);
        textX = x + (portrait != null ? 70 : 8);
        // Each story line is wrapped to the text column.
        ObjectList all = new ObjectList();
        for (int i = 0; i < lines.length; i++) {
            // Wrap width runs from textX to 4 pixels inside the right edge: 172 pixels with a
            // portrait, 234 without.
            String[] part = MessageDialog.wrap(lines[i], x + width - 8 - textX);
            for (int j = 0; j < part.length; j++) {
                all.add(part[j]);
            }
        }
        this.lines = new String[all.size];
        all.copyTo(this.lines);
        game.showWidget(this);
    }

    public void paintContent(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        frame.drawAt(g, x, y, false, false);
        if (portrait != null) {
            // The portrait's origin is its feet; action 1 faces the reader.
            portrait.drawFrame(g, x + 35, y + (height >> 1) + 30, 1, 1, false, false);
        }
        // The clip keeps scrolled text inside the frame. The full screen clip is restored after
        // drawing.
        g.setClip(x + 4, y + 4, width - 8, height - 8);
        g.setColor(16777215);
        // The text starts at the frame's bottom and rises one pixel per scrollPos.
        int ty = y + height - 4 - scrollPos;
        for (int i = 0; i < lines.length; i++) {
            GameCanvas.drawText(g, lines[i], textX, ty, 20);
            ty += GameCanvas.glyphSize;
        }
        g.setClip(0, 0, 320, 240);
    }

    public void onUpdate() {
        ticks++;
        if (ticks % speed == 0) {
            scrollPos++;
        }
        // Done when the last line has left the top of the frame.
        boolean done = scrollPos >= height - 8 + lines.length * GameCanvas.glyphSize;
        // && binds before ||, so the key skips only a skippable story.
        if (done || skippable && GameCanvas.isKeyPressed(16)) {
            close();
            GameCanvas.resumeScript(handler);
        }
    }

}
