package unnamed;

/**
 * Accumulates the effect modifiers of every icon of the owning
 * {@link BasePanel}; each icon is a {@link GameObject2} carrying two
 * effect kinds with their magnitudes.
 */
public final class StatTracker {

    public StatTracker(BasePanel owner) {
        this.owner = owner;
        reset();
    }

    private final BasePanel owner;

    /** 0x01 effect: flat attack bonus. */
    int attack;

    /** 0x02 effect: flat defense bonus. */
    int defense;

    /** 0x03 effect: set when any icon carries this effect. */
    boolean ignoreArmor;

    /** 0x14 effect: flat evasion bonus. */
    int evasion;

    /** 0x0D effect: flat power bonus. */
    int power;

    /** 0x11 effect: healing bonus as a percentage of the creature's level. */
    int healing;

    /** 0x13 effect: drain bonus as a percentage of the creature's level. */
    int drain;

    /** 0x19 effect: flat shield bonus. */
    int shield;

    /** 0x17 effect: flat slow magnitude. */
    int slow;

    /** 0x18 effect: flat dodge bonus. */
    int dodge;

    /** 0x16 effect: flat luck bonus. */
    int luck;

    private void reset() {
        attack = 0;
        defense = 0;
        ignoreArmor = false;
        evasion = 0;
        power = 0;
        healing = 0;
        drain = 0;
        BasePanel.setStunned(owner, false);
        shield = 0;
        slow = 0;
        dodge = 0;
        luck = 0;
    }

    /**
     * Recomputes every total from zero on each call, so calling it twice never double-counts; an
     * empty icon list leaves all totals at zero and clears the stunned flag.
     */
    public final void apply() {
        reset();
        for (int i = 0; i < owner.icons.size(); i++) {
            GameObject2 p = (GameObject2) owner.icons.elementAt(i);
            // Each icon contributes two independent effects, each with its own kind and
            // magnitude; both level-scaled kinds use the level of the icon's own caster
            // creature.
            applyEffect(p.getEffectKind(), p.getEffectAmount(),
                    p.getCaster());
            applyEffect(p.getSecondEffectKind(), p.getSecondEffectAmount(),
                    p.getCaster());
        }
    }

    private void applyEffect(int kind, int magnitude, Creature u) {
        switch (kind) {
            case 0x01:
                attack += magnitude;
                break;
            case 0x02:
                defense += magnitude;
                break;
            case 0x03:
                ignoreArmor = true;
                break;
            case 0x0D:
                power += magnitude;
                break;
            // Effect 0x10 is not stored here but sets the owner's stunned flag, which reset clears
            // again before each pass.
            case 0x10:
                BasePanel.setStunned(owner, true);
                break;
            case 0x11:
                // Integer division truncates per icon, for example level 7 at 50 percent adds 3,
                // not 3.5, so several small contributions can each round down to zero.
                healing += u.getLevel() * magnitude / 100;
                break;
            case 0x13:
                drain += u.getLevel() * magnitude / 100;
                break;
            case 0x14:
                evasion += magnitude;
                break;
            case 0x19:
                shield += magnitude;
                break;
            case 0x16:
                luck += magnitude;
                break;
            case 0x17:
                slow += magnitude;
                break;
            case 0x18:
                dodge += magnitude;
                break;
            default:
                break;
        }
    }

    /** Returns the current accumulated flat defense bonus. */
    public final int getDefense() {
        return defense;
    }
}
