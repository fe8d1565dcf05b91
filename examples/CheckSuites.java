import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import com.ibm.jsse2.ExportControl;

/** Checks the JDK's default socket factory, server socket factory and engine. */
public class CheckSuites {

    public static void main(String[] args) throws Exception {
        check("socket factory", () -> ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault()));
        check("server socket factory",
                () -> ExportControl.checkCipherSuites((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()));
        check("engine", () -> ExportControl.checkCipherSuites(SSLContext.getDefault().createSSLEngine()));
    }

    interface Check {
        void run() throws Exception;
    }

    static void check(String what, Check check) throws Exception {
        try {
            check.run();
            System.out.println(what + ": accepted");
        } catch (RuntimeException e) {
            System.out.println(what + ": refused (" + e + ")");
        }
    }
}
