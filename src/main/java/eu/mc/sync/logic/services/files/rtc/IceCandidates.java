/*
 * Filters the ICE candidates of an SDP down to public addresses. The map share talks to visitors
 * the server does not know: it must neither try the addresses of a visitor's own network nor tell
 * a visitor the addresses of the server's network, so both the offer it receives and the answer it
 * gives lose every candidate on a private, shared, loopback or link-local address and every mDNS
 * name, which only resolve inside a network anyway. Everything else in the SDP stays as it is.
 */
package eu.mc.sync.logic.services.files.rtc;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Public-only candidate filtering for SDP texts.
 */
public final class IceCandidates {

    private IceCandidates() {
    }

    /** The visitor's offer without candidates inside the visitor's own network. */
    public static String remotePublicOnly(String sdp) {
        return publicOnly(sdp);
    }

    /** This server's answer without candidates that would tell its network's addresses. */
    public static String localPublicOnly(String sdp) {
        return publicOnly(sdp);
    }

    /** Drops the candidate lines whose address is not public; the line ends of the text are kept. */
    static String publicOnly(String sdp) {
        if (sdp == null) {
            return null;
        }
        StringBuilder kept = new StringBuilder(sdp.length());
        int start = 0;
        while (start < sdp.length()) {
            int end = sdp.indexOf('\n', start);
            end = end < 0 ? sdp.length() : end + 1;
            String line = sdp.substring(start, end);
            if (!isCandidate(line) || isPublic(address(line))) {
                kept.append(line);
            }
            start = end;
        }
        return kept.toString();
    }

    private static boolean isCandidate(String line) {
        return line.startsWith("a=candidate:") || line.startsWith("candidate:");
    }

    /** The connection address of a candidate line: its fifth field. */
    private static String address(String line) {
        String[] fields = line.trim().split("\\s+");
        return fields.length > 4 ? fields[4] : "";
    }

    /** Whether the address is a literal one on the public internet. */
    static boolean isPublic(String address) {
        // Only literals are judged; a name (an mDNS .local one, say) is never looked up.
        boolean literal = address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || address.indexOf(':') >= 0 && address.matches("[0-9A-Fa-f:.]+");
        if (!literal) {
            return false;
        }
        InetAddress ip;
        try {
            ip = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return false;
        }
        if (ip.isAnyLocalAddress() || ip.isLoopbackAddress() || ip.isLinkLocalAddress() || ip.isSiteLocalAddress()
                || ip.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = ip.getAddress();
        if (bytes.length == 4) {
            // 100.64.0.0/10 is shared by carriers and reaches no one outside.
            return !((bytes[0] & 0xff) == 100 && (bytes[1] & 0xc0) == 64);
        }
        // fc00::/7 holds the unique local addresses, IPv6's private networks.
        return (bytes[0] & 0xfe) != 0xfc;
    }
}
