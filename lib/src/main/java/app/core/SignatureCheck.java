/*
 * Runs the app's integrity checks on the calling thread: check calls runCheck, which times
 * runSignatureChecks through measure and passes the SessionState to report. The signing
 * certificates are accepted only when there is exactly one and its encoded digest matches an entry
 * in config.getExtras(). The package name must equal one of config.getAliases(), and two native
 * installer checks use those same lists. The first SessionState field is true when both the
 * signature and the package name pass. The second is true when neither installer check reported
 * anything.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Pair;

import app.util.ByteArrays;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class SignatureCheck extends SettingsReporter {

    public final AppConfig config;

    public SignatureCheck(final ReportSender sender,
                          final BitFlags flags,
                          final ResultListener listener,
                          final AppConfig config) {

        super(sender, flags, listener);
        this.config = config;
    }

    /**
     * Returns false for any context, so the primary flag is always set to false.
     */
    public final boolean isDebuggable(Context context) {
        return false;
    }

    /**
     * Package name mismatch is folded into wrongSignature only after setSecondaryFlag, so that
     * setter sees the signature result alone.
     */
    public final SessionState runSignatureChecks(final Context context) {
        setPrimaryFlag(isDebuggable(context));

        final Signature[] signatures = getSignatures(context);
        boolean wrongSignature = checkSignatures(signatures);
        setSecondaryFlag(wrongSignature);

        final String packageName = context.getPackageName();
        wrongSignature |= checkPackageName(context, packageName);
        final boolean installerMatch = checkInstaller(context);
        // Both installer helpers are called before the OR, so each records its own entry whenever
        // it reports something.
        final boolean installerIssue = checkOtherInstaller(context) | installerMatch;

        return new SessionState(!wrongSignature, !installerIssue, true);
    }

    public void runCheck(final Context context) {
        super.report(measure(() -> runSignatureChecks(context)));
    }

    @Override
    public void check(final Context context) {
        runCheck(context);
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    /**
     * The encoded string is built before ByteArrays.clear receives the raw digest, so the clearing
     * cannot affect the result.
     */
    public final String signatureHash(final Signature signature) throws CheckException {
        final byte[] sha = sha256(signature.toByteArray());
        final String result = Base64.encodeToString(sha, Base64.NO_WRAP);
        ByteArrays.clear(sha);
        return result;
    }

    /**
     * Exact, case-sensitive comparison against each alias. An empty alias list counts as a
     * mismatch, and the current package name is then recorded and true is returned.
     */
    public final boolean checkPackageName(
            final Context context,
            String currentPackageName) {

        final String[] aliases = this.config.getAliases();
        for (String packageName : aliases) {
            if (packageName.equals(currentPackageName)) {
                return false;
            }
        }

        addEntry(StringDecoder.decode("08E12C36AAB55A27A48DC08293145F8D36942F6A"), context.getPackageName());
        return true;
    }

    /**
     * Zero signatures, more than one signature, or a single unmatched one all return true. In
     * those cases the hash and certificate of each signature are recorded. If hashing or parsing a
     * signature throws, the rest of that signature's entries are skipped and the loop moves on to
     * the next one.
     */
    public final boolean checkSignatures(final Signature[] signatures) {
        if (signatures.length == 1 && isTrustedSignature(signatures[0])) {
            return false;
        }

        for (Signature signature : signatures) {
            try {
                addEntry(StringDecoder.decode("09EE3C10B6B15E28B9B9F2889F1B599C0D87274B125C372630"), signatureHash(signature));
                addCertificate(StringDecoder.decode("02EA3D2DB1A15627B1A9C4A8961357"), parseCertificate(signature));
            } catch (Exception e) {
                //nothing to do
            }
        }
        return true;
    }

    public final PackageInfo getSignedPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        final String packageName = context.getPackageName();
        return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    /**
     * A CheckException from the digest counts as no match.
     */
    public final boolean isTrustedSignature(final Signature signature) {
        try {
            return matchesKnownSignature(signature);
        } catch (CheckException e) {
            // ignore
        }

        return false;
    }

    /**
     * The encoded digest is compared to each configured extra ignoring case.
     */
    public final boolean matchesKnownSignature(final Signature signature) throws CheckException {
        final String sha256 = signatureHash(signature);
        final String[] extras = this.config.getExtras();
        for (String extra : extras) {
            if (extra.equalsIgnoreCase(sha256)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the signature bytes with a CertificateFactory of the decoded type and casts the result
     * to X509Certificate.
     */
    public static X509Certificate parseCertificate(final Signature signature) throws CertificateException {
        return (
                (X509Certificate)
                        CertificateFactory.getInstance(StringDecoder.decode("39BA7F60"))
                                .generateCertificate(
                                        new ByteArrayInputStream(signature.toByteArray())));
    }

    /**
     * If the package lookup fails, an empty array is returned, which checkSignatures treats as a
     * wrong signature.
     */
    public final Signature[] getSignatures(Context context) {
        final PackageInfo info;
        try {
            info = getSignedPackageInfo(context);
            return info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return new Signature[0];
        }
    }

    public final boolean checkInstaller(final Context context) {
        final String alias = NativeAppChecks.getDigest(context, this.config.getAliases());
        if (alias != null) {
            addEntry(StringDecoder.decode("08E12C36AAB55A27A48DC08293145F8D36942F6A355A263C329F"), alias);
            return true;
        }
        return false;
    }

    /**
     * Any non-null pair counts as an issue, but an entry is recorded only when its first element
     * is non-null.
     */
    public final boolean checkOtherInstaller(final Context context) {
        final Pair alias = NativeAppChecks.getPair(context, this.config.getExtras());
        if (alias != null) {
            if (alias.first != null) {
                addEntry(StringDecoder.decode("09EE3C10B6B15E28B9B9F2889F1B599C0D87274B125C372630B48A3FB7D03E"), (String) alias.first);
            }
            return true;
        }
        return false;
    }

    /**
     * A missing digest algorithm is rethrown as CheckException with code -8884, so callers deal
     * with one checked exception type.
     */
    public static byte[] sha256(final byte[] allBytes) throws CheckException {
        try {
            return MessageDigest.getInstance(StringDecoder.decode("32C70E74EAF209")).digest(allBytes);
        } catch (final NoSuchAlgorithmException e) {
            throw new CheckException(
                    -8884,
                    StringDecoder.decode("24FD3D36AAE7482CB9B1C4C190144B80119B252F1F5A26346A"),
                    e);
        }
    }
}
