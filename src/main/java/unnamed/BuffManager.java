package unnamed;

public final class BuffManager {
    ParticleSystem stunTimer;
    ParticleSystem poisonTimer;
    ParticleSystem burnTimer;
    ParticleSystem freezeTimer;
    ParticleSystem currentTimer;

    boolean active;
    MonsterBase stateSource;
    int remainingFrames;

    /**
     * The context argument is not used.
     */
    public BuffManager(GameContext context) {
        this.active = false;
        this.stunTimer = new ParticleSystem(20, 3);
        this.poisonTimer = new ParticleSystem(1, 4);
        this.burnTimer = new ParticleSystem(50, 5);
        this.freezeTimer = new ParticleSystem(50, 6);
    }

    /**
     * Starts the screen effect of an action whose getScreenEffect() (its column 2) is 1 to 4, for as
     * many ticks as its getScreenEffectTicks() (column 3) gives.
     */
    public final void start(MonsterBase source) {
        ParticleSystem[] timers = {this.stunTimer, this.poisonTimer, this.burnTimer, this.freezeTimer};
        int kind = source.getScreenEffect();
        if (kind >= 1 && kind <= 4) {
            if (this.currentTimer != null) {
                this.currentTimer.stop();
            }
            this.currentTimer = timers[kind - 1];
            this.currentTimer.start();
            this.stateSource = source;
            this.remainingFrames = source.getScreenEffectTicks();
            this.active = true;
        }
    }

    /**
     * The countdown runs only while the source's getScreenEffect() returns 1 to 4; at 0 the current
     * timer stops and the buff ends.
     */
    public final void tick() {
        if (this.currentTimer != null) {
            this.currentTimer.updateState();
        }
        if (this.active) {
            switch (this.stateSource.getScreenEffect()) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (this.remainingFrames == 0) {
                        // currentTimer must be set whenever active is true, or this line throws.
                        this.currentTimer.stop();
                        this.active = false;
                        return;
                    }
                    this.remainingFrames--;
                    break;
            }
        }
    }
}
