/*
 * Converts and decorates a Swing tree whose nodes hold table-of-contents entries, each helper
 * walking the tree depth-first through first child and next sibling. convertJSONToContentPoints
 * must run first, because the other helpers cast every user object to ContentPoint. setTreeIDs
 * must run before setMap and setParentTreeIDs, which read each point's treeID. setPageNumbers
 * needs only the converted points and a map from PDF page to book page.
 */
package com.velmeria.kaisa.model.process.pdf;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public class Contents {

    public static void main(String[] args) throws IOException {
    }

	/*
		Helper Methods - NOT ESSENTIAL TO THE CLASS
		turn the JSON in each DefaultMutableTreeNode's userObject
		into a ContentPoint
	 */
    public static void convertJSONToContentPoints(DefaultMutableTreeNode thisContentNode) {
        Gson converterJSON = new Gson();
        // The user object must be a JSON String at this point; Gson parses it into a ContentPoint,
        // which then replaces the string on the node.
        thisContentNode.setUserObject(converterJSON.fromJson((String) (thisContentNode.getUserObject()), ContentPoint.class));

        // Recursively, Convert any other nodes
        DefaultMutableTreeNode currentChild = (thisContentNode.isLeaf()) ? null : (DefaultMutableTreeNode) (thisContentNode.getFirstChild());
        // Following first child, then next sibling, visits the children in order, so the whole
        // walk is pre-order.
        while (currentChild != null) {
            convertJSONToContentPoints(currentChild);
            currentChild = currentChild.getNextSibling();
        }
    }

	/*
		Helper Methods - NOT ESSENTIAL TO THE CLASS
		used together with setTreeIDs(tree) for setting up the
		treeID field for each ContentPoint
	 */
    private int currentTreeID = 1000;

    /**
     * Restarts numbering so every call to setTreeIDs begins at 1000.
     */
    private void setDefaultTreeID() {
        currentTreeID = 1000;
    }

    private void setTree(DefaultMutableTreeNode thisContentNode) {
        // Set the contentPoint's current ID
        // and then increment
        ((ContentPoint) thisContentNode.getUserObject()).setTreeID(currentTreeID);
        // Pre-order numbering: root 1000, its first child 1001, that child's first child 1002,
        // then the root's second child 1003.
        currentTreeID++;

        // Update any other nodes
        DefaultMutableTreeNode currentChild = (thisContentNode.isLeaf()) ? null : (DefaultMutableTreeNode) (thisContentNode.getFirstChild());
        while (currentChild != null) {
            setTree(currentChild);
            currentChild = currentChild.getNextSibling();
        }
    }

    public synchronized static void setTreeIDs(DefaultMutableTreeNode rootContentNode) {
        // A fresh instance per call keeps the counter separate between calls, and synchronized
        // lets only one numbering run at a time.
        Contents temp = new Contents();
        temp.setDefaultTreeID();
        temp.setTree(rootContentNode);
    }

    public static void setMap(DefaultMutableTreeNode thisContentNode, Map<Long, ContentPoint> contentsMap) {

        // Map each ContentPoint by its treeID
        ContentPoint thisPoint = (ContentPoint) (thisContentNode.getUserObject());
        // Points with a negative indentation level are left out of the map, but their children are
        // still visited.
        if (thisPoint.getIndentationLevel() >= 0) {
            // If two points share a treeID, the one visited first in pre-order is kept.
            contentsMap.putIfAbsent(thisPoint.getTreeID(), thisPoint);
        }

        // Set other nodes
        DefaultMutableTreeNode currentChild = (thisContentNode.isLeaf()) ? null : (DefaultMutableTreeNode) (thisContentNode.getFirstChild());
        while (currentChild != null) {
            setMap(currentChild, contentsMap);
            currentChild = currentChild.getNextSibling();
        }
    }

    public static void setPageNumbers(DefaultMutableTreeNode thisContentNode, Map<Integer, Integer> pageNumbers) {

        // Set this ContentPoint's BookPage
        ContentPoint thisPoint = (ContentPoint) (thisContentNode.getUserObject());
        // A page missing from the map gives null, so the book page field is left empty rather than
        // failing.
        thisPoint.setPageNoBook(pageNumbers.get(thisPoint.getPageNo()));
        thisPoint.setEndPageNoBook(pageNumbers.get(thisPoint.getEndPageNo()));

        // Recursively, into any other nodes
        DefaultMutableTreeNode currentChild = (thisContentNode.isLeaf()) ? null : (DefaultMutableTreeNode) (thisContentNode.getFirstChild());
        while (currentChild != null) {
            setPageNumbers(currentChild, pageNumbers);
            currentChild = currentChild.getNextSibling();
        }
    }

    public static void setParentTreeIDs(DefaultMutableTreeNode thisContentNode, Long parentTreeID) {

        ContentPoint thisPoint = (ContentPoint) (thisContentNode.getUserObject());
        // Pass a non-null parentTreeID, because the setter unboxes it into a long.
        if (thisPoint.getIndentationLevel() >= 0) {
            thisPoint.setParentTreeID(parentTreeID);
        }

        // Set other nodes
        DefaultMutableTreeNode currentChild = (thisContentNode.isLeaf()) ? null : (DefaultMutableTreeNode) (thisContentNode.getFirstChild());
        while (currentChild != null) {
            // Children always receive this node's treeID, even when this node was skipped for a
            // negative indentation level.
            setParentTreeIDs(currentChild, thisPoint.getTreeID());
            currentChild = currentChild.getNextSibling();
        }
    }

}
