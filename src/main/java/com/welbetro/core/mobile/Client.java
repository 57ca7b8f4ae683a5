/*
 * Java proxy for a Go client object, known only by an integer reference number. The public
 * constructor hands a KeyPair and a Protector to native code. Calling start with a tun descriptor,
 * or startManaged with a TunBuilder callback, yields a Session.
 */
package com.welbetro.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class Client implements Seq.Proxy {
	private final int refnum;

	static { Mobile.touch(); }

	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
	}

	public Client(KeyPair kp, Protector p) {
		this.refnum = __NewClient(kp, p);
		Seq.trackGoRef(refnum, this);
	}

	/**
	 * Package-private: wraps a reference number that already exists instead of creating a new Go
	 * object.
	 */
	Client(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	private static native int __NewClient(KeyPair kp, Protector p);

	/*
	 * public methods
	 */
	public native StringList kinds();

	public native String name();

	public native Session start(String profile, long tunFD) throws Exception;

	public native Session startManaged(String profile, TunBuilder tb) throws Exception;


	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Client)) {
			return false;
		}
		Client that = (Client) o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {  });
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Client").append("{");
		return b.append("}").toString();
	}
}
