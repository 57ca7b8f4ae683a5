// Stand-in for gomobile's Java runtime (go.Seq): the members the generated bridge in
// com.welbetro.core.mobile calls. The real runtime loads libgojni and keeps Go-side reference
// counts; the GARD Core stand-in keeps each object's state in its Java proxy, so there is no
// native library to load here and no Go-side count to keep.
package go;

public abstract class Seq {
	private Seq() {}

	/** A Java proxy for an object on the Go side, named by its refnum. */
	public interface Proxy {
		int incRefnum();
	}

	/** Calling it makes sure the runtime is set up before a bridge class is used. */
	public static void touch() {}

	/** Called when a proxy for the Go object refnum is created. */
	public static void trackGoRef(int refnum, Proxy obj) {}

	/** Called when refnum is handed back to the Go side. */
	public static void incGoRef(int refnum, Proxy obj) {}
}
