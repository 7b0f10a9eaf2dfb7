package unnamed;

final class SpriteState {
    Animator display;
    int frame;
    int positionX;
    int positionY;
    int index;
    int count;
    final Config owner;

    public SpriteState(Config owner) {
        this.owner = owner;
        this.frame = 0;
        this.display = new Animator();
        this.display.frameSet = Config.defaultSprite;
        this.display.start(7);
        // A repeat count of -1 on a visible animator keeps the default animation running
        // indefinitely.
        this.display.repeatsLeft = -1;
        this.display.visible = true;
        this.count = 0;
    }

    void setPosition(int posX, int posY, int place) {
        this.positionX = posX;
        this.positionY = posY;
        this.index = place;
    }
}
