/*
 * Java proxy for a Go list of strings, such as those returned by Client.kinds and
 * Session.addresses. The len method gives the count, and get reads one entry by a long index; both
 * go through native code.
 */
package com.welbetro.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class StringList implements Seq.Proxy {
	private final int refnum;

	static { Mobile.touch(); }

	/**
	 * Registers another Go-side reference to this proxy, then returns its number.
	 */
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
	}

	StringList(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public StringList() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/*
	 * public methods
	 */
	public native String get(long i);

	public native long len();


	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof StringList)) {
			return false;
		}
		StringList that = (StringList) o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {  });
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("StringList").append("{");
		return b.append("}").toString();
	}
}
