/*
 * Maps a named node in test_tree_node for the nested-set contract. Each node stores its left and
 * right bounds and a parent link in the table. The child list lives only in memory, for code that
 * builds the tree after loading.
 */
package org.fennolor.other.model.test;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.fennolor.other.core.data.NestTreeObject;

/**
 * A node of the nested-set tree the tests build.
 */
@Entity
@Table(name = "test_tree_node")
public class OTHERTestTreeNode implements NestTreeObject {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;
	/**
	 * lftval and rgtval hold the nested-set bounds. The node enforces no rule between them; it
	 * keeps whatever the tree code sets.
	 */
	private int lftval;
	private int rgtval;
	@ManyToOne
	private OTHERTestTreeNode parent;
	/**
	 * Transient keeps the raw child list out of the table, so it is empty (null) on every freshly
	 * loaded node until someone sets it.
	 */
	@Transient
	private List sublist;

	public OTHERTestTreeNode() {
	}

	public OTHERTestTreeNode(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getLftval() {
		return lftval;
	}

	public void setLftval(int lftval) {
		this.lftval = lftval;
	}

	public int getRgtval() {
		return rgtval;
	}

	public void setRgtval(int rgtval) {
		this.rgtval = rgtval;
	}

	public NestTreeObject getParent() {
		return parent;
	}

	/**
	 * The cast throws ClassCastException if the NestTreeObject passed belongs to another class.
	 */
	public void setParent(NestTreeObject parent) {
		this.parent = (OTHERTestTreeNode) parent;
	}

	public List getSublist() {
		return sublist;
	}

	public void setSublist(List sublist) {
		this.sublist = sublist;
	}
}
