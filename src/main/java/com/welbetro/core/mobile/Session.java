/*
 * Java proxy for a Go session object, returned by Client.start or startManaged. Its native getters
 * report addresses, the endpoint, ping and pong counts, and received and sent byte totals. Calling
 * stop may throw an Exception.
 */
package com.welbetro.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy {
	private final int refnum;

	static { Mobile.touch(); }

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
	}

	/**
	 * Package-private: wraps a reference number that already exists, without creating a new Go
	 * object.
	 */
	Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public Session() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/*
	 * public methods
	 */
	public native StringList addresses();

	public native String endpoint();

	public native long pings();

	public native long pongs();

	public native long rxBytes();

	public native void stop() throws Exception;

	public native long txBytes();


	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Session)) {
			return false;
		}
		Session that = (Session) o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {  });
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Session").append("{");
		return b.append("}").toString();
	}
}
