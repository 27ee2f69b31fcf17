/**
 * Adds Unit objects in Y order: each goes before the first element whose getY is equal or greater,
 * otherwise at the end; units already listed are skipped.
 */
public final class SortedList extends ItemList {

	SortedList() {
	}

	public final void add(Object unit) {
		if (isEmpty()) {
			append(unit);
			return;
		}
		int y = ((Unit) unit).getY();
		for (int index = 0; index < size(); index++) {
			if (((Unit) get(index)).getY() >= y) {
				if (!contains(unit)) {
					insert(unit, index);
				}
			}
		}

		if (!contains(unit)) {
			append(unit);
		}
	}
}
