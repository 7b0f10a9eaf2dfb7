package unnamed;

final class ResourceHolder {
    GameContext owner;
    ScriptVm resource;
    int typeId;
    int sizeX;
    int sizeY;
    int frame;

    public ResourceHolder(int typeId, int viewId, int x, int y, int frame, GameContext owner) {
        this.typeId = typeId;
        this.sizeX = x;
        this.sizeY = y;
        // The frame argument is ignored, and the frame always starts at 0.
        this.frame = 0;
        this.owner = owner;
        // The script is loaded from "/<viewId in hex>.csc".
        this.resource = new ScriptVm(MainCanvas.readResourceBytes((new StringBuffer()).append("/").append(Integer.toHexString(viewId)).append(".csc").toString()), null, null, null);
    }
}
