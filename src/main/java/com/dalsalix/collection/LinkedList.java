/*
 * Doubly linked list whose nodes are taken from, and returned to, a private CircularList pool.
 * Public inserts get a node through obtainNode and link it with the private insertAtHead,
 * insertAtTail or insertIntoList. Every removal unlinks the node, clears its links and value,
 * pools it and decrements size. head, tail and size are kept in step, with both ends null on an
 * empty list. Lookups walk from head, and a match needs equal hash codes as well as equals.
 */
package com.dalsalix.collection;

/**
 * Doubly linked list implementation that recycles its nodes.
 */
public class LinkedList {

	// Buffer reused by toString.
	StringBuffer sb = new StringBuffer();

	/**
	 * Pool of detached nodes reused by obtainNode; returned nodes that do not fit are left to the
	 * garbage collector.
	 */
	private CircularList freeNodes = null;
	private Node head = null;
	private int size = 0;
	private Node tail = null;

	/**
	 * List cell with a value and links both ways; an instance may be reused through the pool, so
	 * its value is reset on each reuse.
	 */
	private class Node {

		private Node _next = null;
		private Object _value = null;
		private Node _prev = null;

		public Node(Object value) {

			_value = value;
		}

		public void setValue(Object value) {

			_value = value;
		}

		public Object getValue() {

			return _value;
		}

		public Node getNext() {

			return _next;
		}

		public Node getPrevious() {

			return _prev;
		}

		public void setNext(Node node) {

			_next = node;
		}

		public void setPrevious(Node node) {

			_prev = node;
		}
	}

	public LinkedList() {

		// A pool of capacity 1 stores nothing, so this list never reuses nodes and every insert
		// allocates a new one.
		freeNodes = new CircularList(1);
	}

	// preallocates initCapacity nodes in the pool of free nodes.
	public LinkedList(int initCapacity) {

		freeNodes = new CircularList(initCapacity);
		// The pool's capacity is a power of four with one slot kept empty, so not every node fits;
		// with 4, capacity is 4 and only three nodes are kept.
		for (int counter = 0; counter < initCapacity; counter++) {
			freeNodes.enqueue(new Node(null));
		}
	}

	private Node obtainNode(Object value) {

		// A pooled node arrives with null links and value, as every removal clears them before
		// pooling; only the value needs setting.
		Node node = (Node) freeNodes.getHead();

		if (node == null) {
			node = new Node(value);
		}
		else {
			node.setValue(value);
		}

		return node;
	}

	/**
	 * Links node before head, overwriting its own links; on an empty list it also becomes tail.
	 */
	private void insertAtHead(Node node) {

		if (head == null) {
			node.setNext(null);
			node.setPrevious(null);
			head = node;
		}
		else {
			Node oldHead = head;
			oldHead.setPrevious(node);
			node.setNext(oldHead);
			node.setPrevious(null);
			head = node;
		}

		if (tail == null) {
			tail = node;
		}

		size++;
	}

	private void insertAtTail(Node node) {

		if (tail == null) {
			node.setNext(null);
			node.setPrevious(null);
			tail = node;

		}
		else {
			Node oldTail = tail;
			oldTail.setNext(node);
			node.setNext(null);
			node.setPrevious(oldTail);
			tail = node;
		}

		if (head == null) {
			head = node;
		}

		size++;
	}

	private void removeFromList(Node node) {

		// An empty list is reported as NullPointerException before any link is touched.
		if (size <= 0 || (head == null && tail == null)) {
			throw new NullPointerException("Either head or tail is null");
		}

		// remove the node from the linked list.
		Node p = node.getPrevious();
		Node n = node.getNext();

		// A node without predecessor is head and one without successor is tail, so removing the
		// only node sets both to null.
		if (p == null) {
			head = n;
		}
		else {
			p.setNext(n);
		}

		if (n == null) {
			tail = p;
		}
		else {
			n.setPrevious(p);
		}

		node.setNext(null);
		node.setPrevious(null);
		node.setValue(null);

		freeNodes.enqueue(node);
		size--;
	}

	/*
	 * Inserts newnode directly after afternode.
	 */
	private void insertIntoList(Node afternode, Node newnode) {

		// if afternode is the tail then we just do an insert at tail to
		// update the tail variable
		if (tail == afternode) {
			insertAtTail(newnode);

		}
		else {
			// afternode is not tail here, so nextnode is non-null; e.g. in [a, b, c] inserting x
			// after a links a, x, b.
			Node nextnode = afternode.getNext();
			newnode.setNext(nextnode);
			newnode.setPrevious(afternode);
			afternode.setNext(newnode);
			nextnode.setPrevious(newnode);
			size++;
		}
	}

	public Object firstElement() {

		return head.getValue();
	}

	public Object lastElement() {

		return tail.getValue();
	}

	public Object elementAt(int index) {

		Node current = head;

		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}

		int counter = 0;
		while (counter < index) {
			current = current.getNext();
			counter++;
		}

		return current.getValue();
	}

	public void insertAtHead(Object value) {

		insertAtHead(obtainNode(value));
	}

	// alias for insertAtTail
	public void addElement(Object value) {

		insertAtTail(value);
	}

	public void insertAtTail(Object value) {

		insertAtTail(obtainNode(value));
	}

	public Object removeFromHead() {

		Object retVal = null;

		// An empty list returns null, the same result as removing a stored null.
		if (size != 0) {
			// remove the node from the linked list.
			Node node = head;

			head = node.getNext();

			if (head == null) {
				tail = null;
			}
			else {
				head.setPrevious(null);
			}

			retVal = node.getValue();

			node.setNext(null);
			node.setPrevious(null);
			node.setValue(null);

			freeNodes.enqueue(node);
			size--;
		}

		return retVal;
	}

	public Object removeFromTail() {

		Object retVal = null;

		if (size != 0) {
			// remove the node from the linked list.
			Node node = tail;

			tail = node.getPrevious();

			if (tail == null) {
				head = null;
			}
			else {
				tail.setNext(null);
			}

			retVal = node.getValue();

			node.setNext(null);
			node.setPrevious(null);
			node.setValue(null);

			freeNodes.enqueue(node);
			size--;
		}

		return retVal;
	}

	/**
	 * Removes the first element equal to obj by looping through the list.
	 */
	public void removeElement(Object obj) {

		Node current = head;

		int counter = 0;
		while (counter < size) {
			Object value = current.getValue();

			// Null entries are skipped, and the loop stops after the first match, so duplicates
			// further on stay.
			if (value != null && value.equals(obj) && (value.hashCode() == obj.hashCode())) {
				removeFromList(current);
				break;
			}

			current = current.getNext();
			counter++;
		}
	}

	public void removeElementAt(int index) {

		Node current = head;

		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}

		int counter = 0;
		while (counter < index) {
			current = current.getNext();

			counter++;
		}

		removeFromList(current);
	}

	/*
	 * Inserts an element before the item currently present at the index. Index of zero inserts
	 * at head.
	 */
	public void insertElementAt(Object value, int index) {

		// Only existing positions are accepted, so index equal to size is rejected; appending goes
		// through insertAtTail.
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}

		Node current = head;
		int counter = 0;
		boolean added = false;

		while (current != null) {

			if (counter == index) {
				added = true;
				break;
			}
			counter++;
			current = current.getNext();
		}

		if (!added) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
		else {
			Node node = obtainNode(value);
			// Otherwise the new node goes after current's predecessor, so in [a, b, c] index 2
			// gives [a, b, x, c].
			if (counter == 0) {
				insertAtHead(node);
			}
			else {
				insertIntoList(current.getPrevious(), node);
			}
		}
	}

	public void removeAllElements() {

		while (size > 0) {
			removeFromHead();
		}

	}

	public int capacity() {

		// Reports the pool's capacity, not the number of elements.
		return freeNodes.getCapacity();
	}

	public int size() {

		return size;
	}

	public int indexOf(Object value) {

		Node current = head;
		int retVal = -1;
		int counter = 0;
		while (current != null) {

			Object nodeValue = current.getValue();

			if (nodeValue != null && value.equals(nodeValue)
					&& (value.hashCode() == nodeValue.hashCode())) {
				retVal = counter;
			    break;
			}

			current = current.getNext();
			counter++;
		}

		return retVal;
	}

	public boolean contains(Object value) {

		Node current = head;
		boolean retVal = false;

		while (current != null) {

			Object nodeValue = current.getValue();

			if (nodeValue != null && value.equals(nodeValue)
					&& (value.hashCode() == nodeValue.hashCode())) {
				retVal = true;
			    break;
			}
			current = current.getNext();
		}

		return retVal;
	}

	public void trimToSize() {

	}

    @Override
	public String toString() {

		// sb is kept per list, so it is emptied before each build; each line reads as position,
		// comma, value.
		if (sb.length() > 0)
			sb.delete(0, sb.length());

		int counter = 0;

		Node currentNode = head;

		while (currentNode != null) {

			sb.append(counter + ", " + currentNode.getValue() + "\n");

			currentNode = currentNode.getNext();
			counter++;

		}

		return sb.toString();
	}

}
