package com.melrolin.v251;

/**
  * Parallel lists of ints and objects, with optional integer keys. The arrays grow as entries are added.
  */

class ImList {
	/**
	 * size counts used entries, and the arrays may be longer. keys grows by one per addKey,
	 * independently of size.
	 */
	int size;
	int [] ints;
	Object [] objects;
	int [] keys;
	int tag;
/**
  * Builds the dynamic arrays, calls one argument constructor.
  */
	ImList() {
		this(1);
	}
/**
  * Creates an empty list with the given capacity.
  */
	ImList(int capacity) {
		// Only capacity is set here; size stays 0.
		ints = new int[capacity];
		objects = new Object[capacity];
	}
	ImList(int tag, int [] keys) {
		this(tag, keys, keys == null ? 0 : keys.length);
	}
	ImList(int tag, int [] keys, int size) {
		this.ints = new int[size];
		// This constructor makes every slot a used entry, so size equals the capacity.
		this.size = size;
		this.objects = new Object[size];
		this.keys = keys;
		this.tag = tag;
	}

/**
  * Adds an int entry under a key.
  */
	final void addIntEntry(int key, int i) {
		addKey(key);
		appendInt(i);
	}
/**
  * Adds an object entry under a key.
  */
	final void addObjectEntry(int key, Object object) {
		addKey(key);
		appendObject(object);
	}
/**
  * Add an int at the end of the list
  */
	final void appendInt(int i) {
		int at = size;
		setSize(at + 1);
		ints[at] = i;
		// The object slot is cleared because a reused slot can hold a stale entry left by
		// removeAt.
		objects[at] = null;
	}
/**
  * Add an object at the end of the list
  */
	final void appendObject(Object o) {
		int at = size;
		setSize(at + 1);
		setObject(at, o);
	}
	final void appendFrom(ImList from, int index) {
		int at = size;
		setSize(at + 1);
		ints[at] = from.ints[index];
		objects[at] = from.objects[index];
	}
/**
  * Copies an entry of another list into the given index.
  */
	final void copyFrom(int to, ImList from, int index) {
		ints[to] = from.ints[index];
		objects[to] = from.objects[index];
	}
/**
  * Removes the entry at index.
  */
	final void removeAt(int index) {
		if (index >= 0 && index < size) {
			int toMove = size - index - 1;
			if (toMove != 0) {
				System.arraycopy(ints, index + 1, ints, index, toMove);
				System.arraycopy(objects, index + 1, objects, index, toMove);
				if (keys != null) {
					System.arraycopy(keys, index + 1, keys, index, toMove);
				}
			}
			size--;
			// keys lose their last slot too, so a key added later lines up with its value
			if (keys != null) {
				int [] newKeys = new int[keys.length - 1];
				System.arraycopy(keys, 0, newKeys, 0, newKeys.length);
				keys = newKeys;
			}
		}
	}

/**
  * Inserts an object at index, moving the later entries up; an index past the end appends.
  */
	final void insertAt(int index, Object o) {
		int at = size;
		if (index >= 0) {
			setSize(at + 1);
			if (index < at) {
				System.arraycopy(ints, index, ints, index + 1, at - index);
				System.arraycopy(objects, index, objects, index + 1, at - index);
			} else {
				index = at;
			}
			setObject(index, o);
		}
	}

/**
  * Tests whether both lists hold the same entries.
  */
	final boolean matches(ImList other) {
		if (size != other.size) {
			return false;
		}
		for (int i = 0; i < size; i++) {
			if (ints[i] != other.ints[i]) {
				return false;
			}
			// Objects are compared by reference, not with equals.
			if (objects[i] != other.objects[i]) {
				return false;
			}
		}
		return true;
	}
/**
  * Returns the int at index.
  */
	final int intAt(int index) {
		return ints[index];
	}
/**
  * Returns the list at index.
  */
	final ImList listAt(int index) {
		return (ImList) objects[index];
	}
/**
  * Returns the object at index, or its int boxed when no object is set.
  */
	final Object valueAt(int index) {
		// An entry with a null object and int 0 returns null.
		if (objects[index] == null && ints[index] != 0) {
			return new Integer(ints[index]);
		} else {
			return objects[index];
		}
	}
/**
  * Returns the int stored under key, or 0.
  */
	final int intForKey(int key) {
		int index = indexOfKey(key);
		if (index != -1) {
			return ints[index];
		} else {
			return 0;
		}
	}
/**
  * Returns the value stored under key, or null.
  */
	final Object valueForKey(int key) {
		int index = indexOfKey(key);
		if (index != -1) {
			if (objects[index] == null && ints[index] != 0) {
				return new Integer(ints[index]);
			} else {
				return objects[index];
			}
		} else {
			return null;
		}
	}
/**
  * Appends a key.
  */
	final void addKey(int key) {
		int n;
		if (keys == null) {
			keys = new int[1];
			n = 0;
		} else {
			n = keys.length;
			int [] newKeys = new int[n + 1];
			System.arraycopy(keys, 0, newKeys, 0, n);
			keys = newKeys;
		}
		keys[n] = key;
	}
/**
  * Returns the index of key, or -1.
  */
	final int indexOfKey(int key) {
		if (keys != null) {
			for (int i = 0, count = keys.length; i < count; i++) {
				// Keys are searched in order, so with duplicate keys the first one wins.
				if (keys[i] == key) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
/**
  * Sets the size, growing the arrays if needed.
  */
	final void setSize(int newSize) {
		if (newSize > ints.length) {
			// Growth adds 10 spare slots. For example, asking for 5 with a length of 4 allocates
			// 15.
			int [] newInts = new int[newSize + 10];
			System.arraycopy(ints, 0, newInts, 0, size);
			ints = newInts;
			Object [] newObjects = new Object[newInts.length];
			System.arraycopy(objects, 0, newObjects, 0, size);
			objects = newObjects;
		}
		// size is set to the argument even when it is smaller, so a smaller value drops entries.
		size = newSize;
	}
/**
  * Stores an int at index, clearing its object.
  */
	final void setInt(int index, int i) {
		this.ints[index] = i;
		objects[index] = null;
	}
/**
  * Stores an object at index, clearing its int.
  */
	final void setObject(int index, Object o) {
		ints[index] = 0;
		objects[index] = o;
	}
/**
  * Changes the int stored under key; returns whether it changed.
  */
	final boolean setIntForKey(int key, int value) {
		int index = indexOfKey(key);
		// A missing key is never added; the method returns false.
		if (index >= 0 && ints[index] != value) {
			ints[index] = value;
			objects[index] = null;
			return true;
		} else {
			return false;
		}
	}
/**
  * Changes the object stored under key; returns whether it changed.
  */
	final boolean setObjectForKey(int key, Object value) {
		int index = indexOfKey(key);
		// The change test uses reference comparison.
		if (index >= 0 && objects[index] != value) {
			objects[index] = value;
			ints[index] = 0;
			return true;
		} else {
			return false;
		}
	}
}
