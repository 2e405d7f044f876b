/*
 * Wraps a LinkedList as a list of threads, ignoring out-of-range indices in get and remove(int)
 * and letting insert append at size. SYNC_OBJECT is a public lock the class never takes itself.
 */
package com.dalsalix.collection;

public class ThreadList {

	public final Object SYNC_OBJECT = new Object();

	private LinkedList _list = null;

	public ThreadList() {

		_list = new LinkedList();		
	}
	
	public ThreadList(int capacity) {
		
		_list = new LinkedList(capacity);		
	}

	public void add(Thread value) {
		
		_list.addElement(value);		
	}

	public Thread get(int index) {

		Thread ret = null;
		
		// Out-of-range indices give null, which swap uses to refuse the exchange.
		if ( (index >= 0) && (index < _list.size()) ){
			ret = (Thread)_list.elementAt(index);
		}
		
		return ret;				
	}

	public void remove(Thread thread) {
		
		_list.removeElement(thread);
	}

	public void remove(int index) {

		if ( (index >= 0) && (index < _list.size()) ) {
			
			_list.removeElementAt(index);	
		}
	}

	public void insert(int index, Thread value) {
		
		// An index equal to size appends; other indices go unchanged to insertElementAt's range
		// check.
		if (index == _list.size()){
			_list.addElement(value);
		}
		else {
			_list.insertElementAt(value, index);
		}
	}

	public boolean swap(int firstIndex, int secondIndex){

		boolean retVal = false;
		
		Thread temp1 = get(firstIndex);
		Thread temp2 = get(secondIndex);
		
		if (temp1 != null && temp2 != null){
			// Each index is removed then refilled in place; e.g. [a, b, c] with 0 and 2 gives [c,
			// b, c], then [c, b], then appending a at size 2 gives [c, b, a].
			remove(firstIndex);
			insert(firstIndex, temp2);
			remove(secondIndex);
			insert(secondIndex, temp1);
			retVal = true;
		}
		
		return retVal;
	}
	
	public boolean contains(Thread value) {

		return _list.contains(value);
	}

	public void clear() {
		
		_list.removeAllElements();
	}

	public int capacity() {
		
		return _list.capacity();
	}

	public int size() {
		
		return _list.size();
	}

	public void trimToSize() {
		
		_list.trimToSize();
	}	
}
