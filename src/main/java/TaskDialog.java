/*
 * Shows a quest's wrapped description and its kill count against quest.maxStack. When the caller
 * passes done, it adds a reward line naming items[quest.iconId]. Either of two keys closes it and
 * resumes the script with handler.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A quest's name, description and kill progress; when done, 完成 and its reward.
 */
public final class TaskDialog extends Dialog {

    private ItemTemplate quest;

    private boolean done;

    private Unit handler;

    private String[] lines;

    public TaskDialog(GameCanvas game, ItemTemplate quest, boolean done, Unit handler) {
        super(game, quest.name, 60, 55, 200, 130);
        this.quest = quest;
        this.done = done;
        this.handler = handler;
        frame.setActionState(1, true, true);
        // Wrapped once here to the inner width, since the text does not change while shown.
        lines = MessageDialog.wrap(quest.description, width - 8);
        game.showWidget(this);
    }

    public void paintContent(Graphics g) {
        int ty = MessageDialog.paintFrame(this, g, quest.name);
        int lh = GameCanvas.glyphSize;
        g.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            GameCanvas.drawText(g, lines[i], x + 4, ty, 20);
            ty += lh;
        }
        int kills = GameCanvas.killCounts[quest.slot];
        // Counts beyond the target are capped for display: 12 kills with maxStack 10 shows 10/10.
        if (kills > quest.maxStack) {
            kills = quest.maxStack;
        }
        GameCanvas.drawText(g, kills + "/" + quest.maxStack, x + 4, ty, 20);
        ty += lh;
        if (done) {
            GameCanvas.drawText(g, "完成 " + GameCanvas.items[quest.iconId].name, x + 4, ty, 20);
        }
        paintOkBottom(g);
    }

    public void onUpdate() {
        if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(64)) {
            close();
            GameCanvas.resumeScript(handler);
        }
    }

}
