package app.core;

import android.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A certificate in a report: its DER encoding in Base64 under the tag.
 */
public class CertificateInfo implements JsonWritable {
    public final String tag;
    public final X509Certificate certificate;

    public CertificateInfo(String tag, X509Certificate certificate) {
        this.tag = tag;
        this.certificate = certificate;
    }

    /**
     * A certificate that cannot be encoded fails the writing with JSONException.
     */
    @Override
    public void writeTo(JSONObject json) throws JSONException {
        try {
            json.put(tag, Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        } catch (CertificateEncodingException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
