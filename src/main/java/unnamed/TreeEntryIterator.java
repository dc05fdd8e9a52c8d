/*
 * Iterates over the entries of a binary tree without recursion, keeping an explicit stack of nodes
 * still to be returned. The constructor walks from the root toward fromKey to fill the stack. Each
 * next call pops one node, returns a copy of its key and value, and pushes the nodes to visit
 * after it; remove is not supported.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterador para recorrer el árbol a partir de una clave dada
 */

public class TreeEntryIterator implements Iterator {
	public final ArrayDeque<TreeEntry> stack = new ArrayDeque<TreeEntry>();
	public final boolean ascending;

	/**
	 * With ascending true, nodes at or before fromKey by the comparator are pushed as the walk
	 * turns right, and an exact match stops the walk. False mirrors the sides and the comparison.
	 * A null fromKey pushes the whole right edge, or the left edge when false.
	 */
	public TreeEntryIterator(TreeNode t, Object fromKey, Comparator comparator, boolean ascending) {
		this.ascending = ascending;
		while (!t.isEmpty()) {
			int cmp;
			if (fromKey != null) {
				if (ascending) {
					cmp = comparator.compare(fromKey, t.getKey());
				}
			   else {
					cmp = comparator.compare(t.getKey(), fromKey);
				}
			} else {
				cmp = 1;
			}
			if (cmp < 0) {
				if (ascending) {
					t = t.getLeft();
				} else {
					t = t.getRight();
				}
			} else if (cmp == 0) {
				stack.push((TreeEntry) t);
				break;
			} else {
				stack.push((TreeEntry) t);
				if (ascending) {
					t = t.getRight();
				} else {
					t = t.getLeft();
				}
			}
		}
	}

	/**
	 * With ascending true, this pushes the popped node's left child and that child's right edge,
	 * giving right-to-left order; false mirrors this.
	 */
	@Override
	public Map.Entry next() {
		try {
			TreeEntry res = stack.pop();
			Map.Entry rs = new AbstractMap.SimpleEntry(res.getKey(), res.getValue());
			if (ascending) {
				for (TreeNode t = res.getLeft(); !t.isEmpty(); t = t.getRight())
					stack.push((TreeEntry) t);
			} else {
				for (TreeNode t = res.getRight(); !t.isEmpty(); t = t.getLeft())
					stack.push((TreeEntry) t);
			}
			return rs;
		} catch (EmptyStackException ex) {
			throw new NoSuchElementException();
		}
	}

	@Override
	public boolean hasNext() {
		return stack.size() > 0;
	}

	/**
	 * Not supported: the collection is immutable.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove called on immutable collection");
	}
}
