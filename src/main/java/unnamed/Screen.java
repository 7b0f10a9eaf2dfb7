/*
 * Single callback handed an ItemList; implementors react in onListEvent.
 */
package unnamed;

public interface Screen {
	
    public abstract void onListEvent(ItemList list);

}
