// Stand-in for liblinphone 4.x's TransportType (org.linphone is not on Maven Central; it is a native SIP engine).
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls
}
