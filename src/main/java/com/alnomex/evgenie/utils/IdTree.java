/*
 * Holds a tree of HasId items and flattens it into an id-to-item map. Nodes are linked with
 * addChild, which also sets the child's parent, and buildIdMap walks depth-first from the root's
 * children.
 */
package com.alnomex.evgenie.utils;

import com.alnomex.evgenie.model.HasId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IdTree<T extends HasId> {

    private Node<T> root;

    public IdTree(final T root) {
        // The node built here starts with an empty child list, so addChild can be called on it at
        // once.
        this.root = new Node();
        this.root.item  = root;
    }

    public IdTree(final Node<T> root) {
        this.root = root;
    }

    public final Node<T> getRoot() {
        return root;
    }

    /**
     * The root's own item is never put in the map; only its descendants are. With duplicate ids
     * the node visited last wins, since put overwrites.
     */
    public final Map<String, T> buildIdMap() {
        final Map<String, T> result = new HashMap();
        if (root.children != null) {
            for (final Node<T> child : root.children) {
                child.fillMap(result);
            }
        }
        return result;
    }

    public static final class Node<T extends HasId> {

        private T item;
        private List<Node<T>> children;
        private Node<T> parent;

        public Node() {
            children = new ArrayList();
        }

        public Node(final T item) {
            this.item = item;
            children = new ArrayList();
        }

        public final T getItem() {
            return item;
        }

        public final void addChild(final Node<T> child) {
            children.add(child);
            child.parent = this;
        }

        public final void fillMap(final Map<String, T> result) {
            // Every node below the root needs a non-null item, because getId is called on it.
            result.put(item.getId(), item);
            if (children != null) {
                for (final Node<T> child : children) {
                    child.fillMap(result);
                }
            }
        }
    }
}
