/**
 * Holds one inventory item's values and classifies it by category. Category 0 is material, and
 * also consumable when its price is positive; categories 1 and 3 are equipment; category 3 with
 * subtype 5 is a costume. countMatching counts list entries that share this item's typeId, except
 * for equipment, where it returns the item's own stack field. copy builds a separate ItemInfo with
 * fresh stats and data arrays.
 */
public final class ItemInfo {

    public short price;

    public byte category;

    public byte subtype;

    public byte typeId;

    public short weight;

    public short strength;

    public short durability;

    public short[] stats = new short[8];

    public int quantity;

    public short duration;

    public short cooldown;

    public boolean equipped;

    public byte stack = 0;

    public byte[] data;

    public String name;

    public String description;

    public short requiredLevel;

    public static int countMatching(ObjectList list, ItemInfo item) {
        if (item.isEquipment()) {
            // Equipment is not counted across the list; its own stack byte is returned directly.
            return item.stack;
        }
        int count = 0;
        for (int index = 0; index < list.size; index++) {
            ItemInfo other;
            other = list.getItemInfo(index);
            // Matches on typeId alone, so every entry with that id counts, whatever its other
            // fields.
            if (other.typeId == item.typeId) {
                ++count;
            }
        }
        return count;
    }

    public final ItemInfo copy() {
        ItemInfo copy;
        copy = new ItemInfo();
        copy.name = name;
        copy.description = description;
        copy.category = category;
        copy.subtype = subtype;
        copy.typeId = typeId;
        copy.strength = strength;
        copy.price = price;
        copy.weight = weight;
        copy.durability = durability;
        int i = 0;
        while (i < stats.length) {
            copy.stats[i] = stats[i];
            ++i;
        }
        copy.quantity = quantity;
        copy.equipped = equipped;
        copy.stack = stack;
        // data must be non-null or this throws NullPointerException. The bytes go into a new
        // array, so edits to one item's data leave the other unchanged.
        copy.data = new byte[data.length];
        i = 0;
        while (i < data.length) {
            copy.data[i] = data[i];
            ++i;
        }
        return copy;
    }

    public final boolean isConsumable() {
        if (category == 0 && price > 0) {
            return true;
        }
        return false;
    }

    public final boolean isMaterial() {
        if (category == 0) {
            return true;
        }
        return false;
    }

    /**
     * A costume is equipment of subtype 5: wearing it changes the player's images.
     */
    public final boolean isCostume() {
        if (category == 3 && subtype == 5) {
            return true;
        }
        return false;
    }

    public final boolean isEquipment() {
        if (category == 1 || category == 3) {
            return true;
        }
        return false;
    }

}
