/*
 * Checks server certificate chains in two stages: the platform's default X509TrustManager must
 * accept the chain, and then at least one certificate's issuer common name must equal an entry of
 * trustedRootCaNames. The list starts with built-in names and is replaced by ConfigManager.init
 * when cer_trust_list.json supplies one. A match is recorded through MobclickAgent with
 * ConfigManager's context, and a failure in either stage ends in CertificateException.
 */
package app.config.trust;

import android.content.Context;
import android.text.TextUtils;

import app.config.ConfigManager;

import com.umeng.analytics.MobclickAgent;

import log.Log2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertTrustManager implements X509TrustManager {

    /**
     * Static and overwritten by ConfigManager.init, so which names apply depends on whether init
     * has run; entries are compared by exact string equality.
     */
    public static String[] trustedRootCaNames = new String[]{
            "VeriSign Class 3 Public Primary Certification Authority - G5",
            "DST Root CA X3",
            "GeoTrust Global CA",
            "DigiCert High Assurance EV Root CA",
            "GlobalSign Root CA",
            "GeoTrust Primary Certification Authority",
            "StartCom Certification Authority",
            "Go Daddy Root Certificate Authority - G2",
            "Baltimore CyberTrust Root",
            "DigiCert Global Root CA",
            "COMODO ECC Certification Authority"
    };

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        boolean valid = false;
        // An empty chain is rejected before the system check runs.
        if (x509Certificates.length <= 0) {
            throw new CertificateException();
        }
        // 先用系统信任库校验证书链
        getDefaultTrustManager().checkServerTrusted(x509Certificates, authType);
        // 再检查证书链中各证书的颁发机构是否在信任列表中
        for (X509Certificate x509Certificate : x509Certificates) {
            // getName() returns the RFC 2253 form, so "CN=Example Root,O=Example,C=US" split on
            // ',' yields "Example Root". Without a CN part, commonName stays empty.
            String issuerDn = x509Certificate.getIssuerX500Principal().getName();
            String[] parts = issuerDn.split(",");
            String commonName = "";
            for (String part : parts) {
                if (part.startsWith("CN=")) {
                    commonName = part.replace("CN=", "");
                    break;
                }
            }
            Log2.info("证书颁发者: " + commonName);
            // Issuers are compared, not subjects, so the chain passes when any certificate names a
            // listed issuer; the first match ends both loops.
            for (String trustedRootCaName : trustedRootCaNames) {
                if (trustedRootCaName.equals(commonName)) {
                    Context context = ConfigManager.getInstance().context;
                    if (!TextUtils.isEmpty(commonName)) {
                        // 记录命中的根证书颁发者
                        // Recording the matched issuer is best effort: any Throwable is swallowed
                        // so it can't affect the trust decision.
                        try {
                            MobclickAgent.onEvent(context, "DomainRootCA", commonName);
                        } catch (Throwable e) {
                        }
                    }
                    valid = true;
                    break;
                }
            }
            if (valid) {
                break;
            }
        }
        if (!valid) {
            throw new CertificateException();
        }
    }

    /**
     * Builds a new TrustManagerFactory on each call, and init with a null KeyStore selects the
     * platform's default trust store. Setup errors are wrapped in CertificateException, and a
     * CertificateException is also thrown when no X509TrustManager comes back.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
