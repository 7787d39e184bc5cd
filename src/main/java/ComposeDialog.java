/*
 * Lists craftable entries and, on fire, has the player unit craft the highlighted item or learn
 * the highlighted skill. The constructor keeps the ids before the first -1. Each paint builds the
 * labels again, draws six rows of the list, then the wrapped materials of the entry under the
 * cursor, then the last result line. onUpdate first gives MessageDialog.closeOnBack the tick, then
 * moves the cursor shared with ChoiceDialog. On fire it calls craftSkill or craftItem and stores
 * the outcome in result.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Makes an item from its materials, or learns a skill from its recipe of item pairs.
 */
public final class ComposeDialog extends Dialog {

    // Item ids, or skill types when skills is set.
    private short[] ids;

    private boolean skills;

    private Unit handler;

    /**
     * Empty until the first attempt; it then keeps the last outcome while the cursor moves.
     */
    private String result = "";

    public ComposeDialog(GameCanvas game, short[] ids, boolean skills, Unit handler) {
        super(game, null, 35, 10, 250, 220);
        // The entries before the first -1 are kept.
        int n = 0;
        while (n < ids.length && ids[n] != -1) {
            n++;
        }
        // For example {3, 5, -1, 9} keeps {3, 5}; an array with no -1 is kept whole, and one
        // starting with -1 leaves an empty list.
        this.ids = new short[n];
        System.arraycopy(ids, 0, this.ids, 0, n);
        this.skills = skills;
        this.handler = handler;
        frame.setActionState(2, true, true);
        game.showWidget(this);
    }

    private String name(int i) {
        return skills ? GameCanvas.skillDefs[ids[i]].name : GameCanvas.items[ids[i]].name;
    }

    // The materials of entry i, as item names.
    private String recipe(int i) {
        StringBuffer sb = new StringBuffer("材料:");
        if (skills) {
            byte[] e = GameCanvas.skillDefs[ids[i]].recipe;
            // A skill recipe holds (item id, count) pairs. A trailing odd byte is skipped, and a
            // count of zero or less shows as 1, so {4, 2, 7, 0} gives the names of items 4 and 7
            // with x2 and x1.
            for (int j = 0; e != null && j + 1 < e.length; j += 2) {
                sb.append(' ').append(GameCanvas.items[e[j]].name).append(" x").append(e[j + 1] <= 0 ? 1 : e[j + 1]);
            }
        } else {
            // An item's data holds one material item id per byte, with no counts.
            byte[] d = GameCanvas.items[ids[i]].data;
            for (int j = 0; d != null && j < d.length; j++) {
                sb.append(' ').append(GameCanvas.items[d[j]].name);
            }
        }
        return sb.toString();
    }

    public void paintContent(Graphics g) {
        int ty = MessageDialog.paintFrame(this, g, skills ? "技能合成" : "合成");
        int lh = GameCanvas.glyphSize;
        int w = getSpriteWidth() - 8;
        String[] labels = new String[ids.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = name(i);
        }
        ChoiceDialog.paintList(g, labels, cursor, x + 4, ty, w, 6);
        // Seven rows down from the list's top, so one blank row separates the six list rows from
        // the materials.
        ty += lh * 7;
        g.setColor(16777215);
        if (ids.length > 0) {
            // Only with entries, since recipe indexes ids with the cursor.
            String[] lines = MessageDialog.wrap(recipe(cursor), w);
            for (int i = 0; i < lines.length; i++) {
                GameCanvas.drawText(g, lines[i], x + 4, ty, 20);
                ty += lh;
            }
        }
        // Drawn two lines above the dialog's bottom edge, clear of the close prompt.
        GameCanvas.drawText(g, result, x + 4, y + getSpriteHeight() - 2 * lh - 2, 20);
        paintCloseBottom(g);
    }

    public void onUpdate() {
        if (MessageDialog.closeOnBack(this, handler)) {
            return;
        }
        cursor = (short) ChoiceDialog.moveCursor(cursor, ids.length);
        // An empty list ignores fire, which also keeps ids[cursor] from going out of range.
        if (!GameCanvas.isKeyPressed(16) || ids.length == 0) {
            return;
        }
        if (skills) {
            Skill skill = GameCanvas.skillDefs[ids[cursor]];
            if (Unit.player.craftSkill(skill)) {
                result = "学会" + skill.name;
            } else {
                result = "材料不足";
            }
        } else {
            ItemInfo item = GameCanvas.items[ids[cursor]];
            if (Unit.player.craftItem(item)) {
                result = "合成成功";
            } else {
                result = "材料不足";
            }
        }
    }

}
