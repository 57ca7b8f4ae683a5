/*
 * Java proxy for a Go key pair that is known by its reference number. A new one comes from the
 * no-argument constructor or from Mobile's factories. Its private key bytes and its Base64 public
 * key are read back through native calls.
 */
package com.welbetro.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class KeyPair implements Seq.Proxy {
	private final int refnum;

	static { Mobile.touch(); }

	/**
	 * Registers one more Go-side reference to this proxy and returns its number.
	 */
	@Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
	}

	KeyPair(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public KeyPair() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/*
	 * public methods
	 */
	public native byte[] privateKeyBytes();

	public native String publicKeyBase64();


	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof KeyPair)) {
			return false;
		}
		KeyPair that = (KeyPair) o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {  });
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("KeyPair").append("{");
		return b.append("}").toString();
	}
}
