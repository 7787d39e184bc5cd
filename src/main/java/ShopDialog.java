/*
 * Lets the player buy goods from an array of (item id, stock) pairs, or sell their own items whose
 * ids appear in it, with both sides priced by price(). The constructor counts the pairs once.
 * Buying changes the caller's array in place, while the sell list is rebuilt from the player's
 * items on every paint and update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Buys the listed goods for gold, or sells the player's items of those kinds.
 */
public final class ShopDialog extends Dialog {

    private boolean buy;

    /**
     * Percentage applied to each item's quantity field to get its price.
     */
    private int rate;

    // These are (item id, stock) pairs; stock -1 is unlimited.
    private short[] goods;

    private int count;

    private Unit handler;

    /**
     * Message from the last purchase, sale or refusal, drawn on the bottom line.
     */
    private String result = "";

    public ShopDialog(GameCanvas game, boolean buy, int rate, short[] goods, Unit handler) {
        super(game, null, 35, 10, 250, 220);
        this.buy = buy;
        this.rate = rate;
        this.goods = goods;
        this.handler = handler;
        // Counts pairs until a -1 id, or until a pair would run past the array; e.g.
        // {3,5,7,-1,-1,0} gives 2, and a 5-long array allows at most 2.
        while (count * 2 + 1 < goods.length && goods[count * 2] != -1) {
            count++;
        }
        frame.setActionState(2, true, true);
        game.showWidget(this);
    }

    private int price(int id) {
        // Integer division truncates: quantity 50 at rate 80 costs 40, and quantity 3 at rate 30
        // costs 0.
        return GameCanvas.items[id].quantity * rate / 100;
    }

    // The player's items whose kind is on sale here.
    private ItemInfo[] sellable() {
        ItemInfo[] all = Unit.player.getItems();
        int n = 0;
        ItemInfo[] found = new ItemInfo[all == null ? 0 : all.length];
        // found is sized for the worst case and trimmed below. Thanks to the break, an item is
        // added once even if its id appears in several pairs. A null item array yields an empty
        // list.
        for (int i = 0; i < found.length; i++) {
            for (int j = 0; j < count; j++) {
                if (goods[j * 2] == all[i].typeId) {
                    found[n++] = all[i];
                    break;
                }
            }
        }
        ItemInfo[] list = new ItemInfo[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    public void paintContent(Graphics g) {
        int ty = MessageDialog.paintFrame(this, g, buy ? "购买" : "出售");
        int lh = GameCanvas.glyphSize;
        String[] labels;
        if (buy) {
            labels = new String[count];
            for (int i = 0; i < count; i++) {
                int id = goods[i * 2];
                labels[i] = GameCanvas.items[id].name + " " + price(id) + (goods[i * 2 + 1] >= 0 ? " x" + goods[i * 2 + 1] : "");
            }
        } else {
            ItemInfo[] list = sellable();
            labels = new String[list.length];
            for (int i = 0; i < list.length; i++) {
                labels[i] = list[i].name + " " + price(list[i].typeId) + (list[i].isConsumable() ? " x" + list[i].stack : "");
            }
        }
        // Two text rows are kept below the list for the gold and result lines.
        int bottom = y + getSpriteHeight() - 3 - lh * 2;
        ChoiceDialog.paintList(g, labels, cursor, x + 4, ty, getSpriteWidth() - 8, (bottom - ty) / lh);
        g.setColor(16777215);
        GameCanvas.drawText(g, "金钱 " + GameCanvas.gold, x + 4, bottom, 20);
        GameCanvas.drawText(g, result, x + 4, bottom + lh, 20);
    }

    public void onUpdate() {
        if (MessageDialog.closeOnBack(this, handler)) {
            return;
        }
        if (buy) {
            cursor = (short) ChoiceDialog.moveCursor(cursor, count);
            if (GameCanvas.isKeyPressed(16) && count > 0) {
                int id = goods[cursor * 2];
                int p = price(id);
                // Stock 0 refuses the purchase, while -1 passes and is never decremented, so it
                // stays unlimited.
                if (goods[cursor * 2 + 1] == 0) {
                    result = "已售完";
                } else if (GameCanvas.gold < p) {
                    result = "金钱不足";
                } else {
                    GameCanvas.gold -= p;
                    if (goods[cursor * 2 + 1] > 0) {
                        goods[cursor * 2 + 1]--;
                    }
                    Unit.player.addItems(id, 1);
                    result = "购买 " + GameCanvas.items[id].name;
                }
            }
            return;
        }
        ItemInfo[] list = sellable();
        cursor = (short) ChoiceDialog.moveCursor(cursor, list.length);
        if (GameCanvas.isKeyPressed(16) && list.length > 0) {
            ItemInfo item = list[cursor];
            GameCanvas.gold += price(item.typeId);
            Unit.player.consumeItem(item, 1);
            result = "出售 " + item.name;
            // Selling the last of a stack can shrink the list, so the cursor steps back rather
            // than point past the end.
            if (cursor >= sellable().length && cursor > 0) {
                cursor--;
            }
        }
    }

}
