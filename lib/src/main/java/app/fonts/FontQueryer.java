/*
 * Resolves the font provider that a FontRequest names, checks its signing certificates against the
 * sets the request allows, and reads the provider's font rows into FontInfo values. query calls
 * getProvider, which finds the provider by authority, requires its package to match, and sorts the
 * package's signature bytes with byteArrayComparator. It then compares that sorted list against
 * each requested certificate set, sorted the same way, through sameCertificates. Only when one set
 * matches does queryFonts run a content query with the request's query string, turning each cursor
 * row into one FontInfo.
 */
package app.fonts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.Columns;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;

import app.fonts.FontProvider.FontFetchResult;
import app.fonts.FontProvider.FontInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Asks the font provider named by a request for its fonts. Status 0 carries the font rows, status
 * 1 means the provider's certificates match none of the request's.
 */
public class FontQueryer {
    /**
     * Sorts certificates by length, then byte by byte, so two sets compare in one order.
     */
    private static final Comparator<byte[]> byteArrayComparator = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] l, byte[] r) {
            if (l.length != r.length) {
                // Length decides first: a 3-byte array sorts before a 5-byte one (3 - 5 = -2),
                // whatever their contents.
                return l.length - r.length;
            }
            for (int i = 0; i < l.length; i++) {
                if (l[i] != r[i]) {
                    // Bytes compare as signed values, so 0x80 (-128) sorts before 0x7F (127). Any
                    // fixed order works, because both lists are sorted with this same comparator.
                    return l[i] - r[i];
                }
            }
            return 0;
        }
    };

    /**
     * Throws NameNotFoundException when no provider has the request's authority, or when the one
     * that has it belongs to another package.
     */
    public static FontFetchResult query(Context context, FontRequest request, CancellationSignal cancellationSignal) throws PackageManager.NameNotFoundException {
        ProviderInfo provider = getProvider(context.getPackageManager(), request, context.getResources());
        if (provider == null) {
            // A certificate mismatch returns status 1 with no fonts, while a missing or foreign
            // provider throws inside getProvider, so callers can tell the two cases apart.
            return FontFetchResult.create(FontFamilyResult.STATUS_WRONG_CERTIFICATES, null);
        }
        return FontFetchResult.create(FontFamilyResult.STATUS_OK, queryFonts(context, request, provider.authority, cancellationSignal));
    }

    /**
     * Returns null when the provider's signatures match no certificate set of the request.
     */
    private static ProviderInfo getProvider(PackageManager packageManager, FontRequest request, Resources resources) throws PackageManager.NameNotFoundException {
        String authority = request.getProviderAuthority();
        ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
        if (info == null) {
            throw new PackageManager.NameNotFoundException("No package found for authority: " + authority);
        }
        if (!info.packageName.equals(request.getProviderPackage())) {
            throw new PackageManager.NameNotFoundException("Found content provider " + authority + ", but package was not " + request.getProviderPackage());
        }
        // GET_SIGNATURES fills packageInfo.signatures, which the loop below reads.
        PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
        List<byte[]> signatures = new ArrayList<>();
        for (Signature signature : packageInfo.signatures) {
            signatures.add(signature.toByteArray());
        }
        // Sorting both sides makes the match ignore order: signatures [B, A] match a requested set
        // [A, B].
        Collections.sort(signatures, byteArrayComparator);
        // Certificates held by the request are used first; only when there are none are they read
        // from the request's array resource.
        List<List<byte[]>> requested = request.getCertificates() != null ? request.getCertificates() : FontResourcesParserCompat.readCerts(resources, request.getCertificatesArrayResId());
        for (List<byte[]> certificates : requested) {
            List<byte[]> sorted = new ArrayList<>(certificates);
            Collections.sort(sorted, byteArrayComparator);
            // The first requested set that matches is enough, and later sets are not examined.
            if (sameCertificates(signatures, sorted)) {
                return info;
            }
        }
        return null;
    }

    private static boolean sameCertificates(List<byte[]> signatures, List<byte[]> certificates) {
        // A package with two signatures never matches a set of one, even when one of its entries
        // is equal.
        if (signatures.size() != certificates.size()) {
            return false;
        }
        for (int i = 0; i < signatures.size(); i++) {
            // Arrays.equals compares contents, so equal bytes in separate arrays count as the same
            // certificate.
            if (!Arrays.equals(signatures.get(i), certificates.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * One FontInfo per row. A row without a file id is read from the query uri itself; missing
     * columns take the defaults (index 0, weight 400, upright, result 0).
     */
    private static FontInfo[] queryFonts(Context context, FontRequest request, String authority, CancellationSignal cancellationSignal) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
        String[] projection = {Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX, Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE};
        ArrayList<FontInfo> fonts = new ArrayList<>();
        // The request's query string is bound to the single selection argument, and
        // cancellationSignal lets the caller abort the query.
        Cursor cursor = context.getContentResolver().query(uri, projection, "query = ?", new String[]{request.getQuery()}, null, cancellationSignal);
        if (cursor == null) {
            // A null cursor gives an empty array rather than null.
            return new FontInfo[0];
        }
        try {
            int resultCodeColumn = cursor.getColumnIndex(Columns.RESULT_CODE);
            int idColumn = cursor.getColumnIndex(Columns._ID);
            int fileIdColumn = cursor.getColumnIndex(Columns.FILE_ID);
            int ttcIndexColumn = cursor.getColumnIndex(Columns.TTC_INDEX);
            int weightColumn = cursor.getColumnIndex(Columns.WEIGHT);
            int italicColumn = cursor.getColumnIndex(Columns.ITALIC);
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 for a column the provider did not supply, and each
                // such column falls back to its default.
                int resultCode = resultCodeColumn != -1 ? cursor.getInt(resultCodeColumn) : Columns.RESULT_CODE_OK;
                Uri fileUri = fileIdColumn == -1
                        ? ContentUris.withAppendedId(uri, cursor.getLong(idColumn))
                        : ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
                int ttcIndex = ttcIndexColumn != -1 ? cursor.getInt(ttcIndexColumn) : 0;
                int weight = weightColumn != -1 ? cursor.getInt(weightColumn) : 400;
                // Only a stored value of exactly 1 counts as italic, so a value of 2 reads as
                // upright.
                boolean italic = italicColumn != -1 && cursor.getInt(italicColumn) == 1;
                fonts.add(FontInfo.create(fileUri, ttcIndex, weight, italic, resultCode));
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return fonts.toArray(new FontInfo[0]);
    }
}
