/*
 * Checks that CIDRUtils parses a range in its constructor and then decides single addresses with
 * isInRange, across IPv4, IPv6 and mixed families. Malformed ranges must fail when the object is
 * built, not later when an address is tested.
 */
package info.quavilor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class CIDRUtilsTest {

    @ParameterizedTest
    @CsvSource({
            "127.0.0.1/8, 127.4.5.6, true",
            "127.0.0.1/8, 128.0.0.1, false",
            "10.1.2.0/23, 10.1.3.255, true",
            "10.1.2.0/23, 10.1.4.0, false",
            "192.168.1.7, 192.168.1.7, true",
            "192.168.1.7, 192.168.1.8, false",
            "::1/128, ::1, true",
            "::1/128, ::2, false",
            "2001:db8::/32, 2001:db8:ffff::1, true",
            "2001:db8::/32, 2001:db9::1, false",
            "127.0.0.1/8, ::ffff:127.0.0.9, true",
            "::1/128, 127.0.0.1, false",
    })
    void decidesMembershipPerAddressFamily(String range, String ip, boolean expected) {
        assertEquals(expected, new CIDRUtils(range).isInRange(ip));
    }

    /**
     * The cases cover a host name instead of an address, prefixes past 32 and 128 bits, and a
     * prefix that is not a number.
     */
    @ParameterizedTest
    @ValueSource(strings = {"localhost/8", "10.0.0.0/33", "::1/129", "10.0.0.0/x"})
    void rejectsMalformedRanges(String range) {
        assertThrows(IllegalArgumentException.class, () -> new CIDRUtils(range));
    }
}
