package com.pelviza.xstudio.app.models;

import com.pelviza.xctung.firmware.utils.InetFormatter;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * Wraps an InetAddress with a NetworkInterface for scoped IPv6 addresses.
 */
public class ScopedInetAddress {

	private final InetAddress addr;
	private final NetworkInterface iface;

	public ScopedInetAddress(InetAddress addr, NetworkInterface iface) {
		this.addr = addr;
		this.iface = iface;
	}

	/**
	 * Parses a string of the form:
	 *    <address> - <interfaceName>
	 * Example:
	 *    fe80::1%eth0 - eth0
	 *
	 * @param s The string to parse
	 * @return ScopedInetAddress instance
	 * @throws UnknownHostException if the address is invalid
	 * @throws SocketException      if no interface is found for the given name
	 */
	public static ScopedInetAddress fromString(String s) throws UnknownHostException, SocketException {
		// split at space-dash-space
		if (s != null && s.contains(" - ")) {
			// The split is by the literal " - ". Input with no separator, or more than one,
			// returns null instead of throwing.
			String[] parts = s.split(" - ");
			if (parts.length != 2) {
				return null;
			}

			// A "%scope" suffix on an IPv6 literal is accepted. Host names may trigger a DNS
			// lookup.
			String addrStr = parts[0].trim();
			String ifName  = parts[1].trim();

			// 1) Parse the address
			InetAddress addr = InetAddress.getByName(addrStr);

			// 2) Find the corresponding network interface
			NetworkInterface nif = NetworkInterface.getByName(ifName);
			if (nif == null) {
				throw new SocketException("No network interface found with name: " + ifName);
			}

			return new ScopedInetAddress(addr, nif);
		}
		return null;
	}

	/**
	 * Returns the wrapped InetAddress.
	 * @return InetAddress
	 */
	public InetAddress getAddress() {
		return addr;
	}

	/**
	 * Returns the wrapped NetworkInterface.
	 * @return NetworkInterface
	 */
	public NetworkInterface getInterface() {
		return iface;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Ensure it's an instance of ScopedInetAddress
		if (!(other instanceof ScopedInetAddress)) {
			return false;
		}
		// Interfaces are compared by name only. iface must be non-null here and in hashCode and
		// toString, although the constructor allows null.
		ScopedInetAddress that = (ScopedInetAddress) other;

		// Compare address and interface by name
		return Objects.equals(this.addr, that.addr) &&
				Objects.equals(this.iface.getName(), that.iface.getName());
	}

	@Override
	public int hashCode() {
		// Hash the address and interface's name
		return Objects.hash(addr, iface.getName());
	}

	@Override
	public String toString() {
		String ip = InetFormatter.fromInetAddress(addr);
		// The zone is dropped, giving "fe80::1 - eth0", and fromString reads that form back.
		if (addr instanceof Inet6Address && ip.contains("%"))
			ip = ip.substring(0, ip.indexOf('%'));
		return ip + " - " + iface.getName();
	}
}
