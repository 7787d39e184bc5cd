/**
 * Static item definition data, with no behaviour; also the quest record, with its four flags.
 */
public final class ItemTemplate {

    public String name;

    public String description;

    public byte type;

    public byte tier;

    public byte rarity;

    public byte slot;

    public byte maxStack;

    public short iconId;

    public byte maxLevel;

    public boolean usable;

    public boolean stackable;

    public boolean tradable;

    public boolean droppable;

    public boolean visible;

    public boolean enabled = true;

    public byte[] iconFrames;

    public byte[] animFrames;

    // The quest may be offered.
    public boolean unlocked;

    // The quest is taken.
    public boolean started;

    // The quest's goal is met.
    public boolean rewarded;

    // The quest is turned in.
    public boolean finished;

}
