package info.quavilor.util;

import com.google.common.net.InetAddresses;

/**
 * An IPv4 or IPv6 address range in CIDR notation, e.g. "127.0.0.1/8" or "::1/128". A bare address
 * stands for itself alone. Addresses are only parsed as literals; no name lookup takes place.
 */
public class CIDRUtils {

    private final String cidr;
    private final byte[] network;
    private final int prefixLength;

    /**
     * @throws IllegalArgumentException if cidr is not an address literal with an optional prefix
     *                                  length that fits the address
     */
    public CIDRUtils(String cidr) {
        this.cidr = cidr;
        int slash = cidr.indexOf('/');
        String address = slash < 0 ? cidr : cidr.substring(0, slash);
        try {
            this.network = InetAddresses.forString(address).getAddress();
            this.prefixLength = slash < 0 ? network.length * 8 : Integer.parseInt(cidr.substring(slash + 1));
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException as well
            throw new IllegalArgumentException("Invalid CIDR range: " + cidr, e);
        }
        if (prefixLength < 0 || prefixLength > network.length * 8) {
            throw new IllegalArgumentException("Invalid prefix length in CIDR range: " + cidr);
        }
    }

    public String getCidr() {
        return cidr;
    }

    /**
     * True if ip is an address of the same family whose first prefix-length bits equal those of
     * the range, e.g. "127.4.5.6" is in "127.0.0.1/8". IPv4-mapped IPv6 addresses count as IPv4.
     *
     * @throws IllegalArgumentException if ip is no address literal
     */
    public boolean isInRange(String ip) {
        byte[] address = InetAddresses.forString(ip).getAddress();
        if (address.length != network.length) {
            return false;
        }
        int fullBytes = prefixLength / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (address[i] != network[i]) {
                return false;
            }
        }
        int restBits = prefixLength % 8;
        if (restBits == 0) {
            return true;
        }
        int mask = 0xFF << (8 - restBits);
        return (address[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    @Override
    public String toString() {
        return cidr;
    }
}
