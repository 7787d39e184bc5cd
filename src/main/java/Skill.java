/**
 * Defines one skill's values and works out its numbers at use time. calculateDamage picks a
 * formula by type, mostly from the user's stats 7 and 9 plus ten per level. getManaCost applies
 * the global difficulty percentage to the base cost. levelUp raises the level by one up to 10, and
 * copy gives a separate instance carrying the same values.
 */
public final class Skill {

    public String name;

    public String description;

    public byte level = 1;

    public byte type;

    public byte element;

    public short manaCost;

    public short cooldownTimer;

    public short hitInterval;

    public boolean learned;

    public short cooldown;

    public byte shakeStrength;

    public byte targetType;

    public byte shakeFrame;

    public byte dizzyChance;

    public byte slowChance;

    public byte poisonChance;

    public byte soundId;

    public byte[] recipe;

    /**
     * recipe is left unshared and null in the copy.
     */
    public final Skill copy() {
        Skill copy;
        copy = new Skill();
        copy.type = type;
        copy.name = name;
        copy.description = description;
        copy.element = element;
        copy.cooldown = cooldown;
        copy.targetType = targetType;
        copy.manaCost = manaCost;
        copy.cooldownTimer = cooldownTimer;
        copy.hitInterval = hitInterval;
        copy.level = level;
        copy.learned = learned;
        copy.shakeStrength = shakeStrength;
        copy.shakeFrame = shakeFrame;
        copy.dizzyChance = dizzyChance;
        copy.slowChance = slowChance;
        copy.poisonChance = poisonChance;
        copy.soundId = soundId;
        return copy;
    }

    public final boolean levelUp() {
        // Capped at 10: once reached, level stays unchanged and the method returns false.
        if (level < 10) {
            ++level;
            return true;
        }
        return false;
    }

    public final int calculateDamage(Unit unit) {
        if (type == 0) {
            if (unit.hasFlag(256)) {
                // Flag 256 on the user cuts this result to a third. For example, stats 100 and 60
                // at level 2 give (3500 + 5100) / 100 + 20 = 106, which becomes 35.
                return ((unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10) / 3;
            }
            return (unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10;
        } else if (type == 3) {
            return (unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10;
        } else if (type == 1) {
            // Type 1 weighs stat 7 at 15 percent instead of 35.
            return (unit.getStat(7) * 15 + unit.getStat(9) * 85) / 100 + level * 10;
        } else if (type == 2) {
            // Types 2 and any unlisted type scale stats[0] instead: a third of it times the level,
            // with the division done first. For example, 100 at level 3 gives 33 * 3 = 99.
            return unit.stats[0] / 3 * level;
        } else if (type == 6) {
            // Type 6 doubles the type 0 and 3 formula.
            return ((unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10) * 2;
        } else {
            return unit.stats[0] / 3 * level;
        }
    }

    public final short getManaCost() {
        short result;
        short cost;
        int reduction;
        cost = this.manaCost;
        reduction = 0;
        if (GameCanvas.difficulty != 0) {
            // difficulty is a percentage cut; at 20, a cost of 50 becomes 40. A negative result is
            // raised to 1.
            reduction = cost * GameCanvas.difficulty / 100;
        }
        if ((result = (short) (cost - reduction)) < 0) {
            result = 1;
        }
        return result;
    }

}
