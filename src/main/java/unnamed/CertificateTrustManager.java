/*
 * Decides whether a certificate chain is accepted by comparing it with certificates read once, in
 * the constructor, from a JKS key store. The store is the javax.net.ssl.trustStore file if that
 * property is set, else jssecacerts, else cacerts under java.home; when no such file exists the
 * list stays null and every chain is rejected.
 */
package unnamed;

import com.sun.net.ssl.X509TrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

class CertificateTrustManager implements X509TrustManager {
    /**
     * Stays null until a key store loads; getAcceptedIssuers returns this same array.
     */
    private X509Certificate[] trustedCertificates = null;

    public CertificateTrustManager() {
        loadDefaultKeyStore();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.net.ssl.X509TrustManager#isClientTrusted(java.security.cert.X509Certificate[])
     */
    public final boolean isClientTrusted(X509Certificate[] certificateChain) {
        // Client chains are judged by exactly the server rules.
        return isServerTrusted(certificateChain);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.net.ssl.X509TrustManager#isServerTrusted(java.security.cert.X509Certificate[])
     */
    public final boolean isServerTrusted(X509Certificate[] certificateChain) {
        // A null chain counts as empty and is rejected.
        int certLength = (certificateChain != null ? certificateChain.length
                : 0);

        for (int i = 0; i < certLength; i++) {
            X509Certificate cer = certificateChain[i];
            // each certificate must be signed by the one after it
            if (i > 0
                    && !isSignedBy(certificateChain[i - 1],
                            new X509Certificate[] { cer })) {
                return false;
            }

            // Accepts when the issuer name matches a fixed distinguished name, ignoring case, and
            // a loaded certificate's key verifies the certificate; checking stops at the first
            // certificate accepted by this or the exact match below, so links above it are not
            // examined.
            if ("EmailAddress=ca@updates.example, CN=Sample Update CA, OU=Certificate Authority, O=Sample Update Services Limited, L=Sampletown, ST=Sample Region, C=CN"
                    .equalsIgnoreCase(cer.getIssuerDN().getName())
                    && isSignedBy(cer, trustedCertificates)) {
                return true;
            }

            // Exact equality with any loaded certificate also accepts.
            for (int j = 0; trustedCertificates != null
                    && j < trustedCertificates.length; j++) {
                if (cer.equals(trustedCertificates[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public final X509Certificate[] getAcceptedIssuers() {
        return trustedCertificates;
    }

    // true when the key of one of the issuers verifies the certificate
    private static final boolean isSignedBy(X509Certificate cer,
            X509Certificate[] issuers) {
        // Each issuer key is tried in turn; any exception from verify means that key did not sign
        // it, and a null or empty issuer list gives false.
        for (int j = 0; issuers != null && j < issuers.length; j++) {
            try {
                cer.verify(issuers[j].getPublicKey());
                return true;
            } catch (Exception e) {
                // not signed by this one
            }
        }
        return false;
    }

    /**
     * A set javax.net.ssl.trustStore path wins even if the file is missing, in which case nothing
     * loads and neither jssecacerts nor cacerts is tried.
     */
    private final void loadDefaultKeyStore() {
        File file = null;
        String sep = File.separator;
        String javaHome = System.getProperty("java.home");
        String jssecacerts = javaHome + sep + "lib" + sep + "security" + sep
                + "jssecacerts";
        String cacerts = javaHome + sep + "lib" + sep + "security" + sep
                + "cacerts";

        String trustStore = System.getProperty("javax.net.ssl.trustStore");

        if (trustStore != null) {
            file = new File(trustStore);
        } else {
            if (new File(jssecacerts).exists()) {
                file = new File(jssecacerts);
            } else if (new File(cacerts).exists()) {
                file = new File(cacerts);
            }
        }

        loadKeyStore(file);
    }

    private final void loadKeyStore(File keyStoreFile) {
        if (keyStoreFile == null || !keyStoreFile.exists())
            return;

        try {
            // read the Java Key Store (JKS) file with the SUN provider
            KeyStore keystore = KeyStore.getInstance("JKS", "SUN");

            // this should work with out a password because we are only using it
            // to
            // read the certificates.
            keystore.load(new FileInputStream(keyStoreFile), null);
            // Sized from the entry count before the empty check, so an empty store leaves a
            // zero-length array rather than null.
            trustedCertificates = new X509Certificate[keystore.size()];

            if (keystore.size() == 0) {
                return;
            }

            // c is the next array slot, advanced once per alias in enumeration order.
            int c = 0;
            for (Enumeration aliases = keystore.aliases(); aliases
                    .hasMoreElements(); c++) {
                String alias = (String) aliases.nextElement();

                // Just in case a private key exists in the file or the alias is
                // not
                // for a certificate, this should not fail.
                trustedCertificates[c] = (X509Certificate) keystore
                        .getCertificate(alias);
            }
        } catch (Exception e) {
            // A failure is reported on standard error only; an array already allocated may remain
            // partly filled.
            System.err.println("Could not load java cacerts file ["
                    + keyStoreFile.toString() + "]");
        }
    }

}
