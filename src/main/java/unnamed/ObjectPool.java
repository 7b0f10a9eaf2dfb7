/*
 * Hands out StatusPage objects: the first stored page whose state is 0 is reused, and a new page
 * is built and kept only when no stored page is free.
 */
package unnamed;

import java.util.Vector;

final class ObjectPool {
    Vector items;

    public ObjectPool() {
        items = new Vector(7, 2);
    }

    public final StatusPage obtain(Item item, GameContext context) {
        for (int i = 0; i < items.size(); i++) {
            StatusPage s = (StatusPage) items.elementAt(i);
            if (s.getState() == 0) {
                return s;
            }
        }
        StatusPage s = new StatusPage(item, context);
        items.addElement(s);
        return s;
    }
}
