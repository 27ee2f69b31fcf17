/**
 * Keeps Unit objects ordered by ascending getY.
 */
public final class SortedList extends ItemList {

	SortedList() {
	}

	/**
	 * A unit goes before the first one whose Y is not smaller than its own, otherwise at the end.
	 * Units already in the list are not added again.
	 */
	public final void add(Object obj) {
		if (isEmpty()) {
			append(obj);
			return;
		}
		int y = ((Unit) obj).getY();
		for (int index = 0; index < size(); index++) {
			if (((Unit) get(index)).getY() >= y) {
				if (!contains(obj)) {
					insert(obj, index);
				}
			}
		}

		if (!contains(obj)) {
			append(obj);
		}
	}
}
