// Stand-in for the GARD Core native library (what gomobile builds as libgojni): Robolectric
// shadows beneath the native methods of the bridge in com.welbetro.core.mobile, registered in
// src/test/resources/robolectric.properties with instrumentedPackages=com.welbetro.core.mobile.
// It is not the real core: a session is a UDP socket to the profile's endpoint that sends a small
// keepalive now and then and counts what comes back. The profile JSON stands in for what the
// node would assign: {"endpoint":"host:port","address":"CIDR","gateway":"ip","mtu":n,"dns":"ip,ip"}.
package com.welbetro.core.stubs;

import com.welbetro.core.mobile.Client;
import com.welbetro.core.mobile.KeyPair;
import com.welbetro.core.mobile.Mobile;
import com.welbetro.core.mobile.Protector;
import com.welbetro.core.mobile.Session;
import com.welbetro.core.mobile.StringList;
import com.welbetro.core.mobile.TunBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.KeyAgreement;

public final class GardCoreNative {
	private GardCoreNative() {}

	private static final long KEEPALIVE_MILLIS = 200;
	private static final byte[] KEEPALIVE = "GARD keepalive".getBytes(StandardCharsets.US_ASCII);
	// Objects of the Go side have negative refnums, as gomobile numbers them.
	private static final AtomicInteger lastRefnum = new AtomicInteger();

	/** A new bridge proxy for an object of this side, made as the bridge makes its own. */
	private static <T> T proxy(Class<T> type) {
		try {
			java.lang.reflect.Constructor<T> ctor = type.getDeclaredConstructor(int.class);
			ctor.setAccessible(true);
			return ctor.newInstance(lastRefnum.decrementAndGet());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base64 of the X25519 public key of a private key: the private scalar times the base point 9. */
	private static String x25519Public(byte[] priv) throws Exception {
		KeyFactory factory = KeyFactory.getInstance("XDH", "SunEC");
		KeyAgreement agreement = KeyAgreement.getInstance("XDH", "SunEC");
		agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, priv)));
		agreement.doPhase(factory.generatePublic(
				new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
		return Base64.getEncoder().encodeToString(agreement.generateSecret());
	}

	@Implements(Mobile.class)
	public static class ShadowMobile {
		@Implementation
		protected static KeyPair generateKeyPair() throws Exception {
			byte[] priv = new byte[32];
			new SecureRandom().nextBytes(priv);
			return keyPairFromPrivate(priv);
		}

		@Implementation
		protected static KeyPair keyPairFromPrivate(byte[] priv) throws Exception {
			if (priv == null || priv.length != 32) {
				throw new Exception("private key must be 32 bytes, got " + (priv == null ? 0 : priv.length));
			}
			KeyPair pair = proxy(KeyPair.class);
			ShadowKeyPair state = Shadow.extract(pair);
			state.priv = priv.clone();
			state.pub = x25519Public(priv);
			return pair;
		}

		@Implementation
		protected static Client newClient(KeyPair kp, Protector p) {
			Client client = proxy(Client.class);
			((ShadowClient) Shadow.extract(client)).protector = p;
			return client;
		}
	}

	@Implements(KeyPair.class)
	public static class ShadowKeyPair {
		private byte[] priv;
		private String pub;

		@Implementation
		protected byte[] privateKeyBytes() {
			return priv.clone();
		}

		@Implementation
		protected String publicKeyBase64() {
			return pub;
		}
	}

	@Implements(Client.class)
	public static class ShadowClient {
		private Protector protector;

		/** Runs a session on a TUN that is already open. */
		@Implementation
		protected Session start(String profile, long tunFd) throws Exception {
			Profile p = Profile.parse(profile);
			if (!VpnDevice.isOpen(tunFd)) throw new Exception("TUN descriptor " + tunFd + " is not open");
			return p.connect(protector);
		}

		/** Reaches the node, then has the TUN raised on what the node assigned. */
		@Implementation
		protected Session startManaged(String profile, TunBuilder tb) throws Exception {
			Profile p = Profile.parse(profile);
			Session session = p.connect(protector);
			try {
				tb.build(p.address, p.gateway, p.mtu, p.dns);
			} catch (Exception e) {
				session.stop();
				throw e;
			}
			return session;
		}
	}

	@Implements(Session.class)
	public static class ShadowSession {
		private Link link;

		@Implementation protected StringList addresses() { return stringList(link.addresses); }
		@Implementation protected String endpoint() { return link.endpoint; }
		@Implementation protected long pings() { return link.pings.get(); }
		@Implementation protected long pongs() { return link.pongs.get(); }
		@Implementation protected long rxBytes() { return link.rxBytes.get(); }
		@Implementation protected long txBytes() { return link.txBytes.get(); }
		@Implementation protected void stop() throws Exception { link.channel.close(); }
	}

	@Implements(StringList.class)
	public static class ShadowStringList {
		private List<String> items = Collections.emptyList();

		@Implementation protected String get(long i) { return items.get((int) i); }
		@Implementation protected long len() { return items.size(); }
	}

	private static StringList stringList(List<String> items) {
		StringList list = proxy(StringList.class);
		((ShadowStringList) Shadow.extract(list)).items = items;
		return list;
	}

	/** What the profile assigns. */
	private static final class Profile {
		String endpoint, address, gateway, dns;
		long mtu;
		InetSocketAddress target;

		static Profile parse(String json) throws Exception {
			Profile p = new Profile();
			try {
				JSONObject o = new JSONObject(json);
				p.endpoint = o.optString("endpoint");
				p.address = o.optString("address");
				p.gateway = o.optString("gateway");
				p.dns = o.optString("dns");
				p.mtu = o.optLong("mtu", 0);
			} catch (JSONException e) {
				throw new Exception("profile is not a JSON object: " + e.getMessage());
			}
			if (p.address.isEmpty()) throw new Exception("profile has no address");
			int colon = p.endpoint.lastIndexOf(':');
			int port = -1;
			try {
				port = Integer.parseInt(p.endpoint.substring(colon + 1));
			} catch (NumberFormatException ignored) {
			}
			if (colon <= 0 || port < 1 || port > 65535) {
				throw new Exception("profile endpoint is not host:port: \"" + p.endpoint + "\"");
			}
			p.target = new InetSocketAddress(p.endpoint.substring(0, colon), port);
			if (p.target.isUnresolved()) throw new Exception("profile endpoint does not resolve: " + p.endpoint);
			return p;
		}

		/** Opens the UDP socket to the endpoint, has it protected, and starts the keepalive. */
		Session connect(Protector protector) throws Exception {
			DatagramChannel channel = DatagramChannel.open();
			try {
				channel.connect(target);
				java.lang.reflect.Method fdVal = channel.getClass().getDeclaredMethod("getFDVal");
				fdVal.setAccessible(true);
				int fd = (int) fdVal.invoke(channel);
				if (!protector.protect(fd)) throw new Exception("socket " + fd + " to " + endpoint + " was not protected");
			} catch (Exception e) {
				channel.close();
				throw e;
			}
			Link link = new Link(channel, endpoint, Collections.singletonList(address));
			link.start();
			Session session = proxy(Session.class);
			((ShadowSession) Shadow.extract(session)).link = link;
			return session;
		}
	}

	/** A running session: the socket and its counters. Closing the socket ends both threads. */
	private static final class Link {
		final DatagramChannel channel;
		final String endpoint;
		final List<String> addresses;
		final AtomicLong pings = new AtomicLong(), pongs = new AtomicLong();
		final AtomicLong rxBytes = new AtomicLong(), txBytes = new AtomicLong();

		Link(DatagramChannel channel, String endpoint, List<String> addresses) {
			this.channel = channel;
			this.endpoint = endpoint;
			this.addresses = addresses;
		}

		void start() {
			daemon("gard-keepalive", () -> {
				ByteBuffer ping = ByteBuffer.wrap(KEEPALIVE);
				try {
					while (channel.isOpen()) {
						txBytes.addAndGet(channel.write(ping.rewind()));
						pings.incrementAndGet();
						Thread.sleep(KEEPALIVE_MILLIS);
					}
				} catch (IOException | InterruptedException stopped) {
				}
			});
			daemon("gard-receive", () -> {
				ByteBuffer in = ByteBuffer.allocate(2048);
				while (channel.isOpen()) {
					try {
						rxBytes.addAndGet(channel.read(in.clear()));
						pongs.incrementAndGet();
					} catch (PortUnreachableException noAnswerYet) {
					} catch (IOException stopped) {
						return;
					}
				}
			});
		}

		private static void daemon(String name, Runnable body) {
			Thread thread = new Thread(body, name);
			thread.setDaemon(true);
			thread.start();
		}
	}
}
