package unnamed;

/**
 * One cell of an ItemGrid: an item, how many are held, and the status page that uses it.
 */
final class GridCell {
	Item item;
	int count;
	StatusPage info;

	GridCell(ItemGrid grid, Item item, int count, GameContext context) {
		this.item = item;
		this.count = count;
		// Each cell takes its status page from the grid's shared pool.
		this.info = ItemGrid.getInfoPool(grid).obtain(item, context);
	}
}
