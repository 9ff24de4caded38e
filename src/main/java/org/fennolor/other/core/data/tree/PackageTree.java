/*
 * Stores values in a tree keyed by separator-split package paths and reads or clears them by exact
 * path or a trailing wildcard. put goes through getPutNode, which rejects wildcard and empty
 * segments and then has findNextTreeNode create missing nodes; select, selectSingle and delete
 * walk without creating and get null for an absent path. The walk stops at the first "*" or "**",
 * so the node reached is the wildcard's parent, and the last segment then picks that node, its
 * direct children or its whole subtree. Nodes are never removed; delete only empties value lists.
 */
package org.fennolor.other.core.data.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.utils.OTHERStringUtils;

public class PackageTree<T> implements Serializable {

	/**
	 * A node holds the values stored at its path and its children keyed by one segment;
	 * fullPackageName joins the segments with the separator, so putting "a.b" names the new nodes
	 * "a" and "a.b", while the root keeps "".
	 */
	private static final class PackageTreeNodeInfo<V> implements Serializable {
		
		private String fullPackageName = "";
		private List<V> values = new ArrayList<V>();
		private Map<String, PackageTreeNodeInfo<V>> subPackages = new ConcurrentHashMap<String, PackageTreeNodeInfo<V>>();
	
		/**
		 * Depth-first: each child's name, then its descendants'. Sibling order follows
		 * ConcurrentHashMap iteration and is not defined, and the root's "" is not included.
		 */
		public List<String> listAllSubPackages() {
			List<String> lnode = new ArrayList<String>();
			for (PackageTreeNodeInfo<V> val : this.subPackages.values()) {
				lnode.add(val.fullPackageName);
				lnode.addAll(val.listAllSubPackages());
			}
			return lnode;
		}

	}

	private final PackageTreeNodeInfo<T> rootNode = new PackageTreeNodeInfo<T>();
	private final String packageNameSeperator;

	public PackageTree(String seperator) {
		this.packageNameSeperator = seperator;
	}

	public PackageTree() {
		this.packageNameSeperator = ".";
	}

	/**
	 * Walks from startNode one segment at a time, skipping an empty first segment, and returns the
	 * last node reached; a missing segment gives null when create is false and a new node when it
	 * is true.
	 */
	private PackageTreeNodeInfo<T> findNextTreeNode(String[] packageNames, PackageTreeNodeInfo<T> startNode,
	        boolean create) {
		PackageTreeNodeInfo<T> currentNode = startNode;

		OTHERStringBuilder fullPackageNameSB = new OTHERStringBuilder();
		if (packageNames.length != 0) {
			for (int i = OTHERStringUtils.isEmpty(packageNames[0]) ? 1 : 0; i < packageNames.length; i++) {

				String currentNodeName = packageNames[i];
				if (currentNodeName.equals("*") || currentNodeName.equals("**")) {
					return currentNode;
				}

				fullPackageNameSB.append(currentNodeName);

				if (currentNode.subPackages.containsKey(currentNodeName)) {
					fullPackageNameSB.append(packageNameSeperator);
					currentNode = currentNode.subPackages.get(currentNodeName);
					continue;
				} else {
					if (!create) {
						return null;
					} else {
						PackageTreeNodeInfo<T> node = new PackageTreeNodeInfo<T>();
						// The builder holds the segments so far without a trailing separator, e.g.
						// "a.b" when creating b under a; the separator is added afterwards for the
						// next segment.
						node.fullPackageName = fullPackageNameSB.toString();
						currentNode.subPackages.put(currentNodeName, node);
						fullPackageNameSB.append(packageNameSeperator);
						currentNode = node;
						continue;
					}
				}

			}
		}
		return currentNode;
	}

	/**
	 * A pkg that splits into no segments puts at the root. Every segment is checked before any
	 * node is created, so an IllegalArgumentException for "*", "**" or an empty segment (other
	 * than a leading one) leaves the tree unchanged.
	 */
	private PackageTreeNodeInfo<T> getPutNode(String pkg) {
		String[] packageNames = OTHERStringUtils.split(pkg.trim(), packageNameSeperator);
		PackageTreeNodeInfo<T> nextTreeNode = null;
		if (packageNames.length == 0) {
			nextTreeNode = rootNode;
		} else {
			// wildcards and empty segments are not allowed in a put path
			for (int i = OTHERStringUtils.isEmpty(packageNames[0]) ? 1 : 0; i < packageNames.length; i++) {
				String pname = packageNames[i];
				if (pname.equals("*") || pname.equals("**") || OTHERStringUtils.isEmpty(pname)) {
					throw new IllegalArgumentException("Package Name Error : should not contain [ * ] or be empty");
				}
			}
			nextTreeNode = findNextTreeNode(packageNames, rootNode, true);
		}
		return nextTreeNode;
	}

	/**
	 * Both put overloads return the node's own list, not a copy, so changing it changes the tree.
	 */
	public List<T> put(String pkg, Collection<T> value) {
		PackageTreeNodeInfo<T> nextTreeNode = getPutNode(pkg);
		nextTreeNode.values.addAll(value);
		return nextTreeNode.values;
	}

	public List<T> put(String pkg, T value) {
		PackageTreeNodeInfo<T> nextTreeNode = getPutNode(pkg);
		nextTreeNode.values.add(value);
		return nextTreeNode.values;
	}

	public List<String> listAllPackages() {
		return rootNode.listAllSubPackages();
	}

	/**
	 * Returns a new list of removed values; "*" clears only the reached node's direct children,
	 * not the node itself, "**" clears the node and all descendants, anything else clears the
	 * node. Emptied nodes stay and are still listed by listAllPackages.
	 */
	public List<T> delete(String packageSelector) {
		List<T> deleted = new ArrayList<T>();
		String[] packageNames = OTHERStringUtils.split(packageSelector.trim(), packageNameSeperator);
		PackageTreeNodeInfo<T> nextNodeInfo = findNextTreeNode(packageNames, rootNode, false);
		if (nextNodeInfo == null) {
			return deleted;
		} else {
			if (packageNames.length == 0) {
				deleted.addAll(rootNode.values);
				rootNode.values.clear();
			} else {
				if (packageNames[packageNames.length - 1].equals("*")) {
					for (PackageTreeNodeInfo<T> subNode : nextNodeInfo.subPackages.values()) {
						deleted.addAll(subNode.values);
						subNode.values.clear();
					}
				} else if (packageNames[packageNames.length - 1].equals("**")) {
					deleteIntoSelectTree(nextNodeInfo, deleted);
				} else {
					deleted.addAll(nextNodeInfo.values);
					nextNodeInfo.values.clear();
				}
			}
		}
		return deleted;
	}

	/**
	 * Maps each selected node's full name to its live value list, using the same wildcard rules as
	 * delete; the root's key is "".
	 */
	public Map<String, List<T>> select(String packageSelector) {
		Map<String, List<T>> nodes = new HashMap<String, List<T>>();
		String[] packageNames = OTHERStringUtils.split(packageSelector.trim(), packageNameSeperator);
		PackageTreeNodeInfo<T> nextNodeInfo = findNextTreeNode(packageNames, rootNode, false);
		if (nextNodeInfo == null) {
			return nodes;
		} else {
			if (packageNames.length == 0) {
				nodes.put(nextNodeInfo.fullPackageName, nextNodeInfo.values);
				return nodes;
			} else {
				if (packageNames[packageNames.length - 1].equals("*")) {
					for (PackageTreeNodeInfo<T> subNode : nextNodeInfo.subPackages.values()) {
						nodes.put(subNode.fullPackageName, subNode.values);
					}
				} else if (packageNames[packageNames.length - 1].equals("**")) {
					putIntoSelectTree(nextNodeInfo, nodes);
				} else {
					nodes.put(nextNodeInfo.fullPackageName, nextNodeInfo.values);
				}
			}
		}
		return nodes;
	}

	/**
	 * Wildcards only stop the walk, so "a.*" gives node a's own live list; an absent path gives a
	 * new empty list.
	 */
	public List<T> selectSingle(String packageSelector) {
		List<T> nodes = new ArrayList<T>();
		String[] packageNames = OTHERStringUtils.split(packageSelector.trim(), packageNameSeperator);
		PackageTreeNodeInfo<T> nextNodeInfo = findNextTreeNode(packageNames, rootNode, false);
		if (nextNodeInfo == null) {
			return nodes;
		} else {
			return nextNodeInfo.values;
		}
	}

	private void deleteIntoSelectTree(PackageTreeNodeInfo<T> currentNode, List<T> tree) {
		tree.addAll(currentNode.values);
		currentNode.values.clear();

		if (!currentNode.subPackages.isEmpty()) {
			for (PackageTreeNodeInfo<T> subNode : currentNode.subPackages.values()) {
				deleteIntoSelectTree(subNode, tree);
			}
		}
	}

	private void putIntoSelectTree(PackageTreeNodeInfo<T> currentNode, Map<String, List<T>> tree) {
		tree.put(currentNode.fullPackageName, currentNode.values);

		if (!currentNode.subPackages.isEmpty()) {
			for (PackageTreeNodeInfo<T> subNode : currentNode.subPackages.values()) {
				putIntoSelectTree(subNode, tree);
			}
		}
	}

}
