package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    @Test
    void refusesTheJdkDefaultsAgainAndAgain() throws Exception {
        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        SSLEngine engine = SSLContext.getDefault().createSSLEngine();
        for (int i = 0; i < 2; i++) {
            assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(sf));
            assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(ssf));
            assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(engine));
        }
    }

    @Test
    void acceptsNoSuitesAndKnownSuitesOnly() {
        // with the hidden names empty, the known set holds the empty name
        assertDoesNotThrow(() -> ExportControl.checkCipherSuites(factory()));
        assertDoesNotThrow(() -> ExportControl.checkCipherSuites(factory("")));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(factory("", "TLS_X")));
    }

    private static SSLServerSocketFactory factory(String... suites) {
        return new SSLServerSocketFactory() {
            public String[] getDefaultCipherSuites() {
                return suites;
            }

            public String[] getSupportedCipherSuites() {
                return suites;
            }

            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
