/*
 * Stores route entries as BigInteger network ranges, IPv4 and IPv6 alike, each marked included or
 * excluded. getPositiveIPList takes each included network in turn. While an excluded network at
 * least as specific overlaps a piece of it, the piece is halved and tried again, and pieces that
 * lie wholly inside an excluded network are dropped. Excluded networks that are less specific than
 * an included one have no effect on it.
 */
package com.service.manager.tunnel.vpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * A set of routes, each network either included in the tunnel or excluded from it. Where networks
 * overlap the more specific one decides, so getPositiveIPList gives the included networks cut
 * around the excluded ones nested in them.
 */
public class NetworkSpace {
    private final List<IpAddress> networks = new ArrayList<>();

    public static class IpAddress {
        /**
         * The host bits are always zero after construction, so firstAddress is the network address
         * itself.
         */
        private final BigInteger netAddress;
        public final int networkMask;
        private final boolean included;
        private final boolean isV4;

        public IpAddress(CIDRIP ip, boolean include) {
            this(toBigInteger(ip.mIp), ip.len, include, true);
        }

        public IpAddress(Inet6Address address, int mask, boolean include) {
            this(new BigInteger(1, address.getAddress()), mask, include, false);
        }

        private IpAddress(BigInteger address, int mask, boolean include, boolean isV4) {
            this.networkMask = mask;
            this.included = include;
            this.isV4 = isV4;
            // The address width decides how far to shift, and mask must lie between 0 and that
            // width.
            int bits = isV4 ? 32 : 128;
            // The host bits are cleared, so 10.1.2.3/8 is the network 10.0.0.0/8.
            this.netAddress = address.shiftRight(bits - mask).shiftLeft(bits - mask);
        }

        private static BigInteger toBigInteger(String ipv4) {
            try {
                return new BigInteger(1, InetAddress.getByName(ipv4).getAddress());
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ipv4);
            }
        }

        private int bits() {
            return isV4 ? 32 : 128;
        }

        private BigInteger firstAddress() {
            return netAddress;
        }

        private BigInteger lastAddress() {
            return netAddress.add(BigInteger.ONE.shiftLeft(bits() - networkMask)).subtract(BigInteger.ONE);
        }

        public boolean containsNet(IpAddress network) {
            // Addresses of different families never contain each other, even when their numbers
            // would.
            return isV4 == network.isV4 && firstAddress().compareTo(network.firstAddress()) <= 0
                    && lastAddress().compareTo(network.lastAddress()) >= 0;
        }

        private boolean overlaps(IpAddress network) {
            // Two CIDR blocks are either nested or disjoint, so testing containment in both
            // directions is a complete overlap test.
            return containsNet(network) || network.containsNet(this);
        }

        private IpAddress[] split() {
            IpAddress low = new IpAddress(netAddress, networkMask + 1, included, isV4);
            IpAddress high = new IpAddress(netAddress.add(BigInteger.ONE.shiftLeft(bits() - networkMask - 1)), networkMask + 1, included, isV4);
            return new IpAddress[]{low, high};
        }

        private byte[] addressBytes() {
            byte[] raw = netAddress.toByteArray();
            byte[] bytes = new byte[bits() / 8];
            int copy = Math.min(raw.length, bytes.length);
            System.arraycopy(raw, raw.length - copy, bytes, bytes.length - copy, copy);
            return bytes;
        }

        public String getIPv4Address() {
            byte[] b = addressBytes();
            // & 0xff turns each signed byte into a value from 0 to 255.
            return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
        }

        public String getIPv6Address() {
            try {
                return InetAddress.getByAddress(addressBytes()).getHostAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + networkMask;
        }
    }

    public void addIP(CIDRIP ip, boolean include) {
        networks.add(new IpAddress(ip, include));
    }

    public void addIPv6(Inet6Address address, int mask, boolean include) {
        networks.add(new IpAddress(address, mask, include));
    }

    public Collection<IpAddress> getPositiveIPList() {
        List<IpAddress> positive = new ArrayList<>();
        for (IpAddress network : networks) {
            if (!network.included)
                continue;
            // pieces holds the parts of this network that still have to be checked against the
            // excluded entries.
            Deque<IpAddress> pieces = new ArrayDeque<>();
            pieces.add(network);
            while (!pieces.isEmpty()) {
                IpAddress piece = pieces.poll();
                IpAddress excluded = null;
                // Only excluded networks at least as specific as the included one are considered,
                // which is how the more specific entry decides.
                for (IpAddress candidate : networks)
                    if (!candidate.included && candidate.networkMask >= network.networkMask && candidate.overlaps(piece)) {
                        excluded = candidate;
                        break;
                    }
                if (excluded == null)
                    positive.add(piece);
                else if (!excluded.containsNet(piece))
                    pieces.addAll(List.of(piece.split()));
            }
        }
        // Each call recomputes the list from scratch and leaves the stored entries unchanged.
        return positive;
    }

    public void clear() {
        networks.clear();
    }
}
