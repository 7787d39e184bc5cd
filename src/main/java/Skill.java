public final class Skill {

    public String name;

    public String description;

    public byte level = 1;

    public byte type;

    public byte element;

    public short damage;

    public short mana;

    public short cooldown;

    public boolean learned;

    public short rangeMin;

    public byte range;

    public byte targetType;

    public byte castTime;

    public byte hitCount;

    public byte priority;

    public byte animationId;

    public byte soundId;

    public byte[] effects;

    /**
     * effects is left unshared and null in the copy.
     */
    public final Skill copy() {
        Skill copy;
        copy = new Skill();
        copy.type = type;
        copy.name = name;
        copy.description = description;
        copy.element = element;
        copy.rangeMin = rangeMin;
        copy.targetType = targetType;
        copy.damage = damage;
        copy.mana = mana;
        copy.cooldown = cooldown;
        copy.level = level;
        copy.learned = learned;
        copy.range = range;
        copy.castTime = castTime;
        copy.hitCount = hitCount;
        copy.priority = priority;
        copy.animationId = animationId;
        copy.soundId = soundId;
        return copy;
    }

    public final boolean levelUp() {
        // Level is capped at 10.
        if (level < 10) {
            ++level;
            return true;
        }
        return false;
    }

    public final int calculateDamage(Unit unit) {
        if (type == 0) {
            if (unit.hasFlag(256)) {
                // With flag 256 set, type 0 damage is divided by three; for stat 7 at 100, stat 9
                // at 100 and level 2 that is 140, then 46.
                return ((unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10) / 3;
            }
            return (unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10;
        } else if (type == 3) {
            return (unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10;
        } else if (type == 1) {
            return (unit.getStat(7) * 15 + unit.getStat(9) * 85) / 100 + level * 10;
        } else if (type == 2) {
            return unit.stats[0] / 3 * level;
        } else if (type == 6) {
            return ((unit.getStat(7) * 35 + unit.getStat(9) * 85) / 100 + level * 10) * 2;
        } else {
            return unit.stats[0] / 3 * level;
        }
    }

    public final short getFinalDamage() {
        short result;
        short damage;
        int reduction;
        damage = this.damage;
        reduction = 0;
        if (GameCanvas.difficulty != 0) {
            // difficulty is a percentage cut; at 20, damage 50 becomes 40. A negative result is
            // raised to 1.
            reduction = damage * GameCanvas.difficulty / 100;
        }
        if ((result = (short) (damage - reduction)) < 0) {
            result = 1;
        }
        return result;
    }

}
