// Stand-in for the device's downloadable-fonts provider (a content provider of another package): it answers a font query and serves the font file.
package fontprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves one family, {@link #FAMILY}: a query for it gets one row (file id 1, weight 400, upright,
 * result code 0); any other query gets one row with result code 1 (font not found). Every file uri
 * opens DejaVuSansMono.ttf, copied from the resources to the cache directory on first use.
 */
public class StandInFontProvider extends ContentProvider {
    public static final String FAMILY = "Stand-in Mono";
    private static final String FONT_RESOURCE = "/fontprovider/DejaVuSansMono.ttf";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Columns._ID, Columns.FILE_ID,
                Columns.TTC_INDEX, Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC,
                Columns.RESULT_CODE});
        boolean found = selectionArgs != null && selectionArgs.length > 0
                && FAMILY.equals(selectionArgs[0]);
        cursor.addRow(new Object[] {1L, 1L, 0, null, 400, 0,
                found ? Columns.RESULT_CODE_OK : Columns.RESULT_CODE_FONT_NOT_FOUND});
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "DejaVuSansMono.ttf");
        if (!file.exists()) {
            try (InputStream in = StandInFontProvider.class.getResourceAsStream(FONT_RESOURCE);
                    OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
