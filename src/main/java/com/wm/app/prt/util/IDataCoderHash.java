package com.wm.app.prt.util;

/**
 * Hash table mapping keys to int values. String keys are compared by
 * equality, all other keys by identity.
 */
final class IDataCoderHash {
	/**
	 * Starts with 113 buckets and grows at most once, to 113*16+1 = 1809. After that chains just
	 * lengthen.
	 */
	IDataCoderHashEntry[] hash;

    int count;

	boolean rehashed;

    IDataCoderHash() {
		this.hash = new IDataCoderHashEntry[113];
		this.count = 0;
		this.rehashed = false;
    }

    /**
     * Null keys are not allowed; hashCode throws. A key already present keeps its entry and gets
     * the new value.
     */
    void put(Object key, int value) {
		IDataCoderHashEntry[] h = hash;
		int hc = key.hashCode();
		// The sign bit is masked off so a negative hash code still gives a bucket index from 0
		// upward.
		int idx = (hc & 0x7FFFFFFF) % h.length;
		boolean useEqMethod = false;

		if (key instanceof String) {
			useEqMethod = true;
		}
		if (useEqMethod) {
			// compare keys with equals()
			for (IDataCoderHashEntry e = h[idx]; e != null; e = e.next) {
				// Stored hash codes are compared first so equals runs only on likely matches.
				if (e.hc == hc && e.key.equals(key)) {
					// old value is replaced
					e.value = value;
					return;
				}
			}
		} else {
			// compare keys by identity
			for (IDataCoderHashEntry e = h[idx]; e != null; e = e.next) {
				if (e.hc == hc && e.key == key) {
					// old value is replaced
					e.value = value;
					return;
				}
			}
		}

		// creates the new entry.
		if (this.count >= h.length && !this.rehashed) {
			rehash();
			// rehash only once
			this.rehashed = true;
			h = hash;
			idx = (hc & 0x7FFFFFFF) % h.length;
		}
		IDataCoderHashEntry e = new IDataCoderHashEntry();
		e.hc = hc;
		e.key = key;
		e.value = value;
		// adds the entry
		e.next = h[idx];
		h[idx] = e;
		this.count++;
    }

	/**
	 * @return -1 when key is not found.
	 */
	int get(Object key) {
		IDataCoderHashEntry[] h = hash;
		int hc = key.hashCode();
		int idx = (hc & 0x7FFFFFFF) % h.length;

		boolean useEqMethod = false;

		if (key instanceof String) {
			useEqMethod = true;
		}
		if (useEqMethod) {
			for (IDataCoderHashEntry e = h[idx] ; e != null ; e = e.next) {
				if (e.hc == hc && e.key.equals(key)) {
					return (e.value);
				}
			}
		} else {
			for (IDataCoderHashEntry e = h[idx] ; e != null ; e = e.next) {
				if (e.hc == hc && e.key == key) {
					return (e.value);
				}
			}
		}
		// -1 cannot be told apart from a stored value of -1.
		return -1;
    }

	/**
	 * Increases the capacity of and internally reorganizes this
	 * hashtable, in order to accommodate and access its entries more
	 * efficiently.  Note that using many keys with exactly the same
	 * {@code hashCode()} is a sure way to slow down performance of any
	 * hash table. 
	 * <p>
	 * The method is called from <code>put()</code>, once, when the number of
	 * keys reaches this hashtable's capacity.
	 */
	protected void rehash() {
		int oldCapacity = hash.length;
	    IDataCoderHashEntry[] oldTable = hash;

	    int newCapacity = (oldCapacity << 4) + 1;
	    IDataCoderHashEntry[] newTable = new IDataCoderHashEntry[newCapacity];
		this.hash = newTable;

	    // rehash old table into new arrays
	    for (int i = oldCapacity ; i-- > 0 ;) {
			for (IDataCoderHashEntry old = oldTable[i] ; old != null ; ) {
				IDataCoderHashEntry e = old;
				old = old.next;

				// Uses the key's current hashCode; hc stored on the entry is kept as is for later
				// comparisons.
				int index = (e.key.hashCode() & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
	    }
	}
}
