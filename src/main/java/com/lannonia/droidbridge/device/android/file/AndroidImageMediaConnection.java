/*
 * Exposes one MediaStore image, named by a file name, as a JSR-75 FileConnection used for
 * streaming bytes. Opening a stream for reading or writing first checks that the connection is not
 * closed, then checks the Connector access mode. It then looks for a MediaStore row whose title is
 * the name's prefix and whose MIME type is derived from its extension, and opens that row's URI
 * through the ContentResolver. Writing reuses a matching row or inserts a new one.
 */
package com.lannonia.droidbridge.device.android.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lannonia.utils.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * FileConnection that represents an image from the native image storage.
 */
public class AndroidImageMediaConnection implements FileConnection {

    private static final String TAG = "AndroidImageMediaConnection";

    /**
     * mRootUri is the MediaStore collection that is queried and inserted into; mMode is a
     * Connector mode constant checked each time a stream is opened.
     */
    private Context mContext;
    private Uri mRootUri;
    private String mFileName;
    private boolean mIsClosed;
    private int mMode;
    /**
     * Row URIs found or created by the open helpers; they stay set across later calls on this
     * connection.
     */
    private Uri mReadUri;
    private Uri mWriteUri;

    public AndroidImageMediaConnection(Context context, Uri rootUri,
            String fileName, int mode) {
        mContext = context;
        mRootUri = rootUri;
        mFileName = fileName;
        mMode = mode;
    }

    @Override
    public synchronized InputStream openInputStream() throws IOException {
        ensureOpen();
        openForReading();
        ContentResolver cr = mContext.getContentResolver();
        InputStream result = cr.openInputStream(mReadUri);
        return result;
    }

    @Override
    public synchronized OutputStream openOutputStream() throws IOException {
        ensureOpen();
        openForWriting();
        ContentResolver cr = mContext.getContentResolver();
        OutputStream result = cr.openOutputStream(mWriteUri);
        return result;
    }

    @Override
    public void close() throws IOException {
        // Only sets the flag that ensureOpen checks; streams already returned are not closed by
        // this.
        mIsClosed = true;
    }

    @Override
    public boolean canRead() {
        return false;
    }

    @Override
    public boolean canWrite() {
        return false;
    }

    @Override
    public void create() throws IOException {

    }

    @Override
    public void delete() throws IOException {

    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getURL() {
        return null;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public Enumeration list() throws IOException {
        return null;
    }

    @Override
    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        return null;
    }

    @Override
    public void mkdir() throws IOException {

    }

    @Override
    public void rename(String newName) throws IOException {

    }

    @Override
    public void setFileConnection(String fileName) throws IOException {

    }

    @Override
    public void setHidden(boolean hidden) throws IOException {

    }

    @Override
    public void setReadable(boolean readable) throws IOException {

    }

    @Override
    public void setWritable(boolean writable) throws IOException {

    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        InputStream in = openInputStream();
        DataInputStream result = new DataInputStream(in);
        return result;
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        return null;
    }

    @Override
    public OutputStream openOutputStream(long byteOffset) throws IOException {
        return null;
    }

    @Override
    public void truncate(long byteOffset) throws IOException {

    }

    @Override
    public long availableSize() {
        return 0;
    }

    @Override
    public long directorySize(boolean includeSubDirs) throws IOException {
        return 0;
    }

    @Override
    public long fileSize() throws IOException {
        return 0;
    }

    @Override
    public long lastModified() {
        return 0;
    }

    @Override
    public long totalSize() {
        return 0;
    }

    @Override
    public long usedSize() {
        return 0;
    }


    /**
     * Throws IOException when the mode lacks read access or no row matches.
     */
    private void openForReading() throws IOException {
        checkReadAccess();
        locateReadUri();
        if (mReadUri != null) {
            // nice
        } else {
            throw new IOException("cannot find image for reading");
        }
    }

    /**
     * Queries rows whose title equals the name's prefix and walks them in cursor order. The first
     * row whose MIME type equals the one derived from the extension sets mReadUri to the root URI
     * with its _ID appended; for example, id 42 gives rootUri/42. Rows of other types are skipped,
     * so images that share a title but differ in format can be told apart. The cursor is closed in
     * finally even if a column read throws.
     */
    private void locateReadUri() {
        String title = FileUtils.filePrefix(mFileName);
        String ext = FileUtils.fileSuffix(mFileName);
        String mimeType = extensionToMimeType(ext);
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = MediaStore.Images.Media.query(cr, mRootUri,
                null, "title=?", new String[] { title }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String candMimeType = c.getString(c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                        if (mimeType.equals(candMimeType)) {
                            long id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            mReadUri = Uri.withAppendedPath(mRootUri, "" + id);
                            break;
                        }
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * An existing matching row is overwritten in place. Otherwise a new row is inserted with title
     * and description both set to the name's prefix and the derived MIME type, and the URI that
     * insert returns is used.
     */
    private void openForWriting() throws IOException {
        checkWriteAccess();
        locateReadUri();
        if (mReadUri != null) {
            // nice, can overwrite
            mWriteUri = mReadUri;
        } else {
            // need to create a new entry
            String title = FileUtils.filePrefix(mFileName);
            String ext = FileUtils.fileSuffix(mFileName);
            String mimeType = extensionToMimeType(ext);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DESCRIPTION, title);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            ContentResolver cr = mContext.getContentResolver();
            // An exception from insert is logged and rethrown as IOException, so openOutputStream
            // stops before opening any stream.
            try {
                mWriteUri = cr.insert(mRootUri, values);
            } catch (Exception e) {
                Log.e(TAG, "Failed to insert image", e);
                // discard any partially created entry
                if (mWriteUri != null) {
                    cr.delete(mWriteUri, null, null);
                    mWriteUri = null;
                }
                throw new IOException("Failed to insert image: " + e);
            }
        }
    }

    /**
     * Matching is case-insensitive: "JPG" and "jpeg" give image/jpeg, "png" gives image/png, and
     * any other extension gives an empty string.
     */
    private String extensionToMimeType(String ext) {
        String result = "";
        String lext = ext.toLowerCase();
        if (lext.equals("jpg") || lext.equals("jpeg")) {
            result = "image/jpeg";
        } else if (lext.equals("png")) {
            result = "image/png";
        }
        return result;
    }

    private void ensureOpen() throws IOException {
        if (mIsClosed) {
            throw new IOException("connection is closed");
        }
    }

    /**
     * READ or READ_WRITE passes; a WRITE-only connection cannot read.
     */
    private void checkReadAccess() throws IOException {
        if (mMode == Connector.READ || mMode == Connector.READ_WRITE) {
            // nice!
        } else {
            throw new IOException("no read access in this connection");
        }
    }

    /**
     * WRITE or READ_WRITE passes; a READ-only connection cannot write.
     */
    private void checkWriteAccess() throws IOException {
        if (mMode == Connector.WRITE || mMode == Connector.READ_WRITE) {
            // nice!
        } else {
            throw new IOException("no write access in this connection");
        }
    }

}
