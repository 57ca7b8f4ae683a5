/*
 * Entry point into the Go library. The static block touches Seq and then runs native _init, and
 * Client, KeyPair, Session and StringList each call Mobile.touch() first so this setup runs before
 * them. It also provides key-pair and client factories, plus private proxies for Go-held
 * TunBuilder and Protector objects.
 */
package com.welbetro.core.mobile;

import go.Seq;

@SuppressWarnings({"ClassNamedLikeTypeParameter", "unused"})
public abstract class Mobile {

	static { Seq.touch(); _init(); }

	// Empty on purpose: calling it loads the class, which runs the static block once.
	@SuppressWarnings("EmptyMethod")
	public static void touch() {}

	private static native void  _init();

	private Mobile() {} // uninstantiable

	/*
	 * public methods
	 */
	public static native KeyPair generateKeyPair() throws Exception;

	public static native KeyPair keyPairFromPrivate(byte[] privB) throws Exception;

	public static native Client newClient(KeyPair kp, Protector p) throws Exception;


	private static final class proxyTunBuilder implements Seq.Proxy, TunBuilder {
		private final int refnum;

		@Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
		}

		proxyTunBuilder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native long build(String address, String gateway, long mtu, String dns) throws Exception;
	}

	private static final class proxyProtector implements Seq.Proxy, Protector {
		private final int refnum;

		@Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
		}

		proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native boolean protect(long fd);
	}

}
