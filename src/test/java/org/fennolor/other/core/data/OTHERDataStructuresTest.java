/*
 * Tests four data structures. BalancedTreeStorage keeps its values in a file and is reopened from
 * it. PackageTree holds values at dotted paths, selects them with * and ** patterns and survives
 * Java serialization. StateQueue and StateHash find stored nodes by equality. Node's equals and
 * hashCode use only its value, so a fresh Node(1) finds the stored instance, and assertSame can
 * check that the stored object, not the probe, comes back.
 */
package org.fennolor.other.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.fennolor.other.core.data.search.INode;
import org.fennolor.other.core.data.search.state.StateHash;
import org.fennolor.other.core.data.search.state.StateQueue;
import org.fennolor.other.core.data.tree.BalancedTreeStorage;
import org.fennolor.other.core.data.tree.BalancedTreeStorageDao;
import org.fennolor.other.core.data.tree.PackageTree;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OTHERDataStructuresTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void balancedTreeStorageKeepsValuesAcrossReopening() throws Exception {
		File file = new File(folder.getRoot(), "tree.db");
		// Opened with true here and with false when the same file is reopened below.
		BalancedTreeStorage<String, String> storage = new BalancedTreeStorage<String, String>(file, true);
		storage.connect();
		BalancedTreeStorageDao<String, String> dao = storage.getStorageDao();
		dao.addObject("b", "beta");
		dao.addObject("a", "alpha");
		dao.addObject("c", "gamma");
		// mergeObject replaces the value of the existing key c, and removing b leaves two entries.
		dao.mergeObject("c", "gamma2");
		dao.removeObject("b");
		assertEquals(2, dao.count());
		assertEquals("gamma2", dao.findOne("c"));
		assertNull(dao.findOne("b"));
		storage.close();

		BalancedTreeStorage<String, String> reopened = new BalancedTreeStorage<String, String>(file, false);
		reopened.connect();
		// The merged value and the removal must both have been written to the file before close,
		// since a new instance reads them back.
		assertEquals(Arrays.asList("alpha", "gamma2"), reopened.getStorageDao().findAll());
		reopened.close();
		reopened.waitFor(1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void packageTreeSelectsWithWildcards() throws Exception {
		PackageTree<String> tree = new PackageTree<String>();
		tree.put("a.b", "ab");
		tree.put("a.c", "ac");
		tree.put("a.c.d", "acd");
		// The single-star pattern gives 2 of the 3 stored values, so it does not reach a.c.d two
		// levels below a.
		assertEquals(2, tree.select("a.*").size());
		assertEquals(4, tree.select("a.**").size());
		assertEquals(Arrays.asList("acd"), tree.selectSingle("a.c.d"));
		// delete returns the removed values in no promised order, so they are sorted in place
		// before the compare. This needs delete to return a modifiable list.
		assertEquals(Arrays.asList("ac", "acd"), sorted(tree.delete("a.c.**")));
		// A path with nothing left answers an empty list, not null.
		assertTrue(tree.selectSingle("a.c.d").isEmpty());
		assertEquals(Arrays.asList("ab"), tree.selectSingle("a.b"));

		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new java.io.ObjectOutputStream(bytes).writeObject(tree);
		// The serialized copy must keep what remained after the delete.
		PackageTree<String> copy = (PackageTree<String>) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Arrays.asList("ab"), copy.selectSingle("a.b"));
	}

	private static java.util.List<String> sorted(java.util.List<String> list) {
		java.util.Collections.sort(list);
		return list;
	}

	private static final class Node implements INode {
		private final int value;

		Node(int value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Node && ((Node) o).value == value;
		}

		@Override
		public int hashCode() {
			return value;
		}
	}

	@Test
	public void stateSetsFindStoredNodes() {
		StateQueue queue = new StateQueue();
		Node first = new Node(1);
		queue.insert(first);
		queue.insert(new Node(2));
		queue.insert(new Node(3));
		// contains answers the stored node, not the equal probe passed in.
		assertSame(first, queue.contains(new Node(1)));
		assertTrue(queue.remove(new Node(2)));
		// A second removal of the same value finds nothing and returns false.
		assertFalse(queue.remove(new Node(2)));
		// The no-argument remove returns the first inserted node here, leaving only Node(3).
		assertSame(first, queue.remove());
		assertEquals(1, queue.size());

		StateHash hash = new StateHash();
		hash.insert(first);
		assertSame(first, hash.contains(new Node(1)));
		assertTrue(hash.remove(new Node(1)));
		assertTrue(hash.isEmpty());
	}
}
