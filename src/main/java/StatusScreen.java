/*
 * Draws and drives a three-page player screen, where page selects the list that labels() builds:
 * equipment slots, inventory items or skills. paintContent adds a stats column on page 0 and a
 * footer on the others. onUpdate rebuilds labels() after each change, so cursor bounds follow the
 * current contents. Confirm unequips, uses or equips an item, or spends a skill point on a
 * level-up.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Three pages switched with left and right: stats and equipment, items, skills.
 */
public final class StatusScreen extends Dialog {

    private static final String[] PAGES = {"状态", "物品", "技能"};

    /**
     * 0, 1 or 2: an index into PAGES and the branch taken in labels, paintContent and onUpdate.
     */
    private int page;

    public StatusScreen(GameCanvas game) {
        super(game, null, 35, 10, 250, 220);
        frame.setActionState(2, true, true);
        game.showWidget(this);
    }

    // The rows of the current page's list.
    private String[] labels() {
        Unit p = Unit.player;
        String[] labels;
        if (page == 0) {
            labels = new String[p.equipment.length];
            for (int i = 0; i < labels.length; i++) {
                // An empty slot shows "--" so every slot keeps its row and the cursor index
                // matches the slot index.
                labels[i] = p.equipment[i] != null ? p.equipment[i].name : "--";
            }
        } else if (page == 1) {
            ItemInfo[] items = p.getItems();
            labels = new String[items == null ? 0 : items.length];
            for (int i = 0; i < labels.length; i++) {
                // Counts are shown for consumables and category 1 items, and worn category 3 items
                // get a marker.
                labels[i] = items[i].name + (items[i].isConsumable() || items[i].category == 1 ? " x" + items[i].stack : "")
                        + (items[i].category == 3 && items[i].equipped ? " [装备]" : "");
            }
        } else {
            labels = new String[p.skills.size];
            for (int i = 0; i < labels.length; i++) {
                Skill s = p.skills.getSkill(i);
                labels[i] = s.name + " Lv" + s.level;
            }
        }
        return labels;
    }

    public void paintContent(Graphics g) {
        frame.drawAt(g, x, y, false, false);
        Unit p = Unit.player;
        int lh = GameCanvas.glyphSize;
        int ty = y + 3;
        int tx = x + 4;
        for (int i = 0; i < PAGES.length; i++) {
            g.setColor(i == page ? 16764992 : 8421504);
            GameCanvas.drawText(g, PAGES[i], tx, ty, 20);
            // Tabs are laid out left to right by measured width with an 8-pixel gap, and the
            // current page is highlighted.
            tx += GameCanvas.measureText(PAGES[i]) + 8;
        }
        ty += lh + 2;
        int w = getSpriteWidth() - 8;
        int rows = (y + getSpriteHeight() - 3 - ty) / lh;
        if (page == 0) {
            String[] stats = {
                GameCanvas.playerName,
                "等级 " + p.stats[17],
                "HP " + p.stats[2] + "/" + p.stats[5],
                "MP " + p.stats[3] + "/" + p.stats[6],
                "攻击 " + p.stats[0],
                "防御 " + p.stats[1],
                "经验 " + GameCanvas.experience + "/" + GameCanvas.experienceNeeded,
                "金钱 " + GameCanvas.gold,
                "技能点 " + GameCanvas.skillPoints};
            g.setColor(16777215);
            for (int i = 0; i < stats.length; i++) {
                GameCanvas.drawText(g, stats[i], x + 4, ty + i * lh, 20);
            }
            // The six equipment slots on the right half.
            ChoiceDialog.paintList(g, labels(), cursor, x + (w >> 1) + 4, ty, w >> 1, rows);
        } else if (page == 1) {
            // One row is held back for the help hint below the list.
            ChoiceDialog.paintList(g, labels(), cursor, x + 4, ty, w, rows - 1);
            paintHelpHint(g);
        } else {
            // The last row shows the unspent skill points instead of a list entry.
            ChoiceDialog.paintList(g, labels(), cursor, x + 4, ty, w, rows - 1);
            g.setColor(16777215);
            GameCanvas.drawText(g, "技能点 " + GameCanvas.skillPoints, x + 4, ty + (rows - 1) * lh, 20);
        }
    }

    public void onUpdate() {
        if (GameCanvas.isKeyPressed(64)) {
            close();
            return;
        }
        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2)) {
            // Adding 2 modulo 3 steps back one page, so from page 0 that key goes to page 2. If
            // both keys are down, adding 1 wins. The cursor resets because the lists differ in
            // length.
            page = (page + (GameCanvas.isKeyPressed(2) ? 1 : 2)) % 3;
            cursor = 0;
            return;
        }
        Unit p = Unit.player;
        cursor = (short) ChoiceDialog.moveCursor(cursor, labels().length);
        if (page == 1 && GameCanvas.isKeyPressed(4096) && labels().length > 0) {
            // The * key tells what the item is.
            GameCanvas.showTip(game, p.getItems()[cursor].description, null);
            return;
        }
        if (!GameCanvas.isKeyPressed(16) || labels().length == 0) {
            return;
        }
        // On page 0 the cursor indexes p.equipment directly, matching the rows built by labels.
        if (page == 0) {
            if (p.equipment[cursor] != null) {
                p.unequipItem(p.equipment[cursor]);
            }
        } else if (page == 1) {
            ItemInfo item = p.getItems()[cursor];
            if (item.category == 3 && item.equipped) {
                // Worn gear: confirm takes it off again.
                p.unequipItem(item);
            } else {
                p.useItem(item);
                // A costume that ends up worn after useItem also sets costumeId and reapplies the
                // player's skin.
                if (item.isCostume() && item.equipped) {
                    GameCanvas.costumeId = item.typeId;
                    GameCanvas.applySkin(p.typeId);
                }
            }
            // Using an item may remove it, so the cursor is clamped to the new list, or to 0 when
            // the list is empty.
            int n = labels().length;
            if (cursor >= n) {
                cursor = (short) (n > 0 ? n - 1 : 0);
            }
        } else if (GameCanvas.skillPoints > 0 && p.skills.getSkill(cursor).levelUp()) {
            GameCanvas.skillPoints--;
        }
    }

}
