import java.util.Vector;

/**
 * An ordered list of objects. Removing an item shifts the later ones down, so callers may remove
 * while they iterate by index.
 */
public class ItemList {

	private Vector items = new Vector();

	/**
	 * The one overridable way in; append, insert and the rest are final.
	 */
	public void add(Object item) {
		append(item);
	}

	public final void append(Object item) {
		items.addElement(item);
	}

	public final void insert(Object item, int index) {
		// The index may equal size(), which appends; a larger one throws.
		items.insertElementAt(item, index);
	}

	public final Object get(int index) {
		return items.elementAt(index);
	}

	/**
	 * Removes only the first equal item; later items move down one index.
	 */
	public final void remove(Object item) {
		items.removeElement(item);
	}

	public final boolean contains(Object item) {
		return items.contains(item);
	}

	public final int size() {
		return items.size();
	}

	public final boolean isEmpty() {
		return items.isEmpty();
	}
}
