import java.util.Vector;

/**
 * An ordered list of objects. Removing an item shifts the later ones down, so callers may remove
 * while they iterate by index.
 */
public class ItemList {

	private Vector items = new Vector();

	public void add(Object obj) {
		append(obj);
	}

	public final void append(Object obj) {
		items.addElement(obj);
	}

	public final void insert(Object obj, int index) {
		items.insertElementAt(obj, index);
	}

	public final Object get(int index) {
		return items.elementAt(index);
	}

	public final void remove(Object obj) {
		items.removeElement(obj);
	}

	public final boolean contains(Object obj) {
		return items.contains(obj);
	}

	public final int size() {
		return items.size();
	}

	public final boolean isEmpty() {
		return items.isEmpty();
	}
}
