/*
 * Holds a placed object's type id, position, frame and owning context, together with a ScriptVm
 * built from the script resource named by the script id.
 */
package unnamed;

final class ResourceHolder {
    GameContext owner;
    ScriptVm script;
    int typeId;
    int x;
    int y;
    int frame;

    public ResourceHolder(int typeId, int scriptId, int x, int y, int frame, GameContext owner) {
        this.typeId = typeId;
        this.x = x;
        this.y = y;
        this.frame = 0;
        this.owner = owner;
        // The script is loaded from "/<scriptId in hex>.csc".
        this.script = new ScriptVm(MainCanvas.readResourceBytes((new StringBuffer()).append("/").append(Integer.toHexString(scriptId)).append(".csc").toString()), null, null, null);
    }
}
