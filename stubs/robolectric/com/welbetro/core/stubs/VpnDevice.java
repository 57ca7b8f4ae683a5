// Stand-in for the Android VPN device, which Robolectric lacks: Robolectric shadows of
// VpnService.Builder and VpnService.protect(int), registered in robolectric.properties.
// addAddress, addRoute and addDnsServer take numeric addresses and a prefix in range and throw
// IllegalArgumentException otherwise, as Android does; establish() gives null while
// VpnService.prepare() is not null, else a real descriptor, and keeps what the Builder was given.
// Robolectric's own VpnService.prepare and ShadowVpnService.setPrepareResult keep working.
package com.welbetro.core.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class VpnDevice {
	private VpnDevice() {}

	/** Whether fd is an open descriptor of this process. */
	public static boolean isOpen(long fd) {
		return fd >= 0 && new File("/proc/self/fd/" + fd).exists();
	}

	/** A numeric IPv4 or IPv6 address; never a name to look up. */
	static InetAddress numeric(String address) {
		try {
			if (address.contains(":")) return InetAddress.getByName("[" + address + "]");
			String[] parts = address.split("\\.", -1);
			if (parts.length != 4) throw new UnknownHostException(address);
			byte[] bytes = new byte[4];
			for (int i = 0; i < 4; i++) {
				if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
					throw new UnknownHostException(address);
				}
				bytes[i] = (byte) Integer.parseInt(parts[i]);
			}
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Bad address: " + address);
		}
	}

	static String withPrefix(String address, int prefixLength) {
		InetAddress parsed = numeric(address);
		if (prefixLength < 0 || prefixLength > (parsed instanceof Inet4Address ? 32 : 128)) {
			throw new IllegalArgumentException("Bad prefixLength: " + prefixLength);
		}
		return parsed.getHostAddress() + "/" + prefixLength;
	}

	@Implements(VpnService.Builder.class)
	public static class ShadowBuilder {
		/** What the last established TUN was given. */
		public static volatile ShadowBuilder established;

		public String session;
		public int mtu;
		public final List<String> addresses = new ArrayList<>();
		public final List<String> routes = new ArrayList<>();
		public final List<String> dnsServers = new ArrayList<>();
		public final List<String> disallowedApplications = new ArrayList<>();

		@RealObject private VpnService.Builder builder;

		@Implementation
		protected VpnService.Builder setSession(String session) {
			this.session = session;
			return builder;
		}

		@Implementation
		protected VpnService.Builder setMtu(int mtu) {
			if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
			this.mtu = mtu;
			return builder;
		}

		@Implementation
		protected VpnService.Builder addAddress(String address, int prefixLength) {
			addresses.add(withPrefix(address, prefixLength));
			return builder;
		}

		@Implementation
		protected VpnService.Builder addRoute(String address, int prefixLength) {
			routes.add(withPrefix(address, prefixLength));
			return builder;
		}

		@Implementation
		protected VpnService.Builder addDnsServer(String address) {
			dnsServers.add(numeric(address).getHostAddress());
			return builder;
		}

		@Implementation
		protected VpnService.Builder addDisallowedApplication(String packageName) {
			disallowedApplications.add(packageName);
			return builder;
		}

		/** A TUN that swallows what is written to it: /dev/null, opened read-write. */
		@Implementation
		protected ParcelFileDescriptor establish() throws IOException {
			if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
			established = this;
			return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
		}
	}

	@Implements(VpnService.class)
	public static class ShadowVpnDevice extends ShadowVpnService {
		@Implementation
		protected boolean protect(int socket) {
			return isOpen(socket);
		}
	}
}
