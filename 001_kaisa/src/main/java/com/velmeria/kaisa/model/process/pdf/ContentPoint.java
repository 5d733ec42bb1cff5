package com.velmeria.kaisa.model.process.pdf;

import java.io.Serializable;

/**
 * These Content Points are stored as the user objects of tree nodes
 */
public class ContentPoint implements Serializable {

	// keeps tabs of the ContentPoint
	private int pageNo;
	private int indentationLevel;
	/**
	 * Stays 0 unless the page range constructor or the setter sets it, so toString then prints
	 * "pageNo - 0".
	 */
	private int endPageNo;
	private String contentValue;

	// these fields below are specifically for setting up Tree
	private long contentID = 0;
	private long treeID = 0; // used to uniquely identify the ContentPoint in a tree
	/**
	 * Stays null until Contents.setPageNumbers runs, and is also null when pageNo is not a key in
	 * that map.
	 */
	private Integer pageNoBook = null; // book page number matching pageNo
	private Integer endPageNoBook;
	/**
	 * Primitive, so it reads 0 until set. The setter unboxes a Long, so passing null throws
	 * NullPointerException.
	 */
	private long parentTreeID; // used during setting up the tree


	// constructors
	/**
	 * Root Constructor (for the top parent)
	 *
	 * @param pageNo
	 * @param contentValue
	 */
	ContentPoint(int pageNo, String contentValue) {
		// endPageNo is left at 0 here.
		this.pageNo = pageNo;
		this.contentValue = contentValue;

		// prepare for usual constructor
		this.indentationLevel = 0;
	}

	/**
	 * Usual Constructor
	 *
	 * @param pageNo
	 * @param contentValue
	 * @param indentationLevel
	 */
	ContentPoint(int pageNo, String contentValue, int indentationLevel) {
		this.pageNo = pageNo;
		this.contentValue = contentValue;
		this.indentationLevel = indentationLevel;
	}

	/**
	 * Page Range Constructor
	 *
	 * @param pageNo
	 * @param contentValue
	 * @param indentationLevel
	 * @param endPageNo
	 */
	ContentPoint(int pageNo, String contentValue, int indentationLevel, int endPageNo) {
		this.pageNo = pageNo;
		this.contentValue = contentValue;
		this.indentationLevel = indentationLevel;
		this.endPageNo = endPageNo;
	}

	/**
	 * Convenient method for printing the ContentPoint
	 * Indicates the indentationLevel using arrows ->.
	 * endPageNo is shown in the form 'pageNo - endPageNo'
	 *
	 * @return a String indicating arrows, the pageNo, the contentValue, and the page range
	 */
	@Override
	public String toString() {
		// Append 'indentationLevel' number of space-arrow to the print
		StringBuilder temp = new StringBuilder();
		
		// setting up the arrows -> for display
		for (int i = 0; i < this.indentationLevel; i++) {
			temp.append(" -> ");
		}
		temp.append(this.pageNo); // contentPoint's page number
		temp.append(" ");
		temp.append(this.contentValue);
		temp.append(" : ");

		// Example: level 2, page 5, "Intro", endPageNo 9 gives " ->  -> 5 Intro : 5 - 9".
		temp.append(this.pageNo).append(" - ").append(this.endPageNo);
		return temp.toString();
	}

	// getters and setters
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getIndentationLevel() {
		return indentationLevel;
	}

	public void setIndentationLevel(int indentationLevel) {
		this.indentationLevel = indentationLevel;
	}

	public int getEndPageNo() {
		return endPageNo;
	}

	public void setEndPageNo(int endPageNo) {
		this.endPageNo = endPageNo;
	}

	public String getContentValue() {
		return contentValue;
	}

	public void setContentValue(String contentValue) {
		this.contentValue = contentValue;
	}

	public long getContentID() {
		return contentID;
	}

	public void setContentID(long contentID) {
		this.contentID = contentID;
	}

	public long getTreeID() {
		return treeID;
	}

	public void setTreeID(long treeID) {
		this.treeID = treeID;
	}

	public Integer getPageNoBook() {
		return pageNoBook;
	}

	public void setPageNoBook(Integer pageNoBook) {
		this.pageNoBook = pageNoBook;
	}

	public Integer getEndPageNoBook() {
		return endPageNoBook;
	}

	public void setEndPageNoBook(Integer endPageNoBook) {
		this.endPageNoBook = endPageNoBook;
	}

	public long getParentTreeID() {
		return parentTreeID;
	}

	/**
	 * Unboxing happens here, so null fails.
	 */
	public void setParentTreeID(Long parentTreeID) {
		this.parentTreeID = parentTreeID;
	}
}
