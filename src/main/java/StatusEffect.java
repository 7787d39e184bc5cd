/**
 * A timed effect on a unit, advanced once per update call while active and skipped while the owner
 * has flag 4. start binds the owner and the harmful flag. Only when the effect is not already
 * active does it reset the timer and set a 30-tick duration, so restarting a running effect keeps
 * its progress. Harmful types 2, 3 and 4 stun, hold or damage the owner, and helpful types 0 and 1
 * restore hp or mp from equipment stats.
 */
public final class StatusEffect {

    static {
        String[] names = {"ES_BUFF_RETRIEVE_HP", "ES_BUFF_RETRIEVE_MP", "ES_DEBUFF_DIZZY", "ES_DEBUFF_SLOW", "ES_DEBUFF_TOXICOSIS", "ES_BUFF_DODGE", "ES_BUFF_PHY_CRIT", "ES_BUFF_MAG_CRIT"};
    }

    public short type;

    public int duration;

    public boolean harmful;

    public Unit owner;

    public int timer;

    public boolean active;

    public StatusEffect(int type) {
        this.type = (short) type;
    }

    public final void start(Unit owner, boolean harmful) {
        this.owner = owner;
        this.harmful = harmful;
        if (!active) {
            active = true;
            timer = 0;
            duration = 30;
        }
    }

    /**
     * Types 0, 1, 5, 6 and 7 count as buffs; 2, 3, 4 and any other value do not.
     */
    public static boolean isBuffType(int type) {
        if (type == 0) {
            return true;
        }
        if (type == 1) {
            return true;
        }
        if (type == 5) {
            return true;
        }
        if (type == 6) {
            return true;
        }
        if (type == 7) {
            return true;
        }
        return false;
    }

    public final void update() {
        if (!active || owner.hasFlag(4)) {
            return;
        }
        if (harmful) {
            if (type == 2) {
                // On the first tick, type 2 creates a unit of type 35 tied to the owner, sets the
                // owner's state to 0 and holds it waiting. It ends once the timer passes 20, on
                // the 22nd call.
                if (timer == 0) {
                    GameCanvas.createUnit(35, 0, true, owner, null);
                    owner.setState((byte) 0);
                    owner.waiting = true;
                }
                if (timer++ > 20) {
                    owner.waiting = false;
                    active = false;
                }
            }
            if (type == 3 && timer++ > duration) {
                owner.waiting = false;
                active = false;
            }
            if (type == 4) {
                // Poison deals 10 damage on ticks 0, 4 and so on up to 28, then ends when the
                // timer passes 30: eight hits in all.
                if (timer % 4 == 0) {
                    owner.takeDamage(10);
                    Unit.spawnDamageText(owner, 10, false, false);
                }
                if (timer++ > 30) {
                    active = false;
                    return;
                }
            }
        } else {
            // The timer advances only for these two types, healing on ticks 0, 50, 100 and so on.
            // The amount is entry 7 (hp) or 8 (mp) of the owner's summed equipment stats, and this
            // method never clears active for them.
            if (type == 0 && timer++ % 50 == 0) {
                owner.healHp(owner.sumEquipStats()[7]);
            }
            if (type == 1 && timer++ % 50 == 0) {
                owner.healMp(owner.sumEquipStats()[8]);
            }
        }
    }

}
