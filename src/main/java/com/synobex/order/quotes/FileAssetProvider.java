/*
 * Serves files from the app's assets through a content provider, treating the URI path without its
 * leading slash as the asset name. Both open methods fetch the asset as a descriptor from the
 * AssetManager captured in onCreate, so they depend on onCreate having run first. The query method
 * reports display name, size when known, type and the last path segment. Every type it reports is
 * image/jpeg, whatever the asset holds. Insert, update and delete change nothing.
 */
package com.synobex.order.quotes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides files from the assets directory as image/jpeg content.
 */
public class FileAssetProvider extends ContentProvider {


    private AssetManager assetManager;

    /**
     * The URI is put into a localized app string, so every open failure gives the same kind of
     * message.
     */
    private static String buildOpenFailureMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing can be deleted, so the count of removed rows is always zero.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // use getContext() in the ContentProvider class to get a context you can use
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Remove leading slash since file name should not start with one
        String fileName = uri.getPath() == null || uri.getPath().isEmpty() ? null : uri.getPath().substring(1);

        // For the path "/img/a.jpg" fileName is "img/a.jpg"; a null or empty path leaves it null,
        // and the request fails here.
        if (fileName == null)
            throw new FileNotFoundException(buildOpenFailureMessage(uri));
        try {
            // An asset that cannot be opened as a descriptor, such as a compressed one, raises an
            // IOException, which is rethrown as FileNotFoundException.
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildOpenFailureMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Remove leading slash since file name should not start with one
        String fileName = uri.getPath() == null || uri.getPath().isEmpty() ? null : uri.getPath().substring(1);

        // Same path rule as openAssetFile; the requested MIME filter and options play no part in
        // the result.
        if (fileName == null)
            throw new FileNotFoundException(buildOpenFailureMessage(uri));
        try {
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildOpenFailureMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Remove leading slash since file name should not start with one
        String fileName = uri.getPath() == null || uri.getPath().isEmpty() ? null : uri.getPath().substring(1);
        // Zero stands for an unknown size, so an empty asset, a missing name and a failed open all
        // leave out the SIZE column.
        long size = 0;
        if (fileName != null) {
            try {
                AssetFileDescriptor assetFD = assetManager.openFd(fileName);
                if (assetFD != null) {
                    size = assetFD.getLength();

                    try {
                        // The descriptor is opened only to read its length, so it is closed here
                        // at once.
                        assetFD.close();
                    } catch (IOException e) {
                        // The size is already known
                    }
                }

            } catch (IOException e) {
                // Size stays unknown
            }
        }

        String[] columns;
        if (size == 0)
            columns = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        else
            columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        // Each row must list its values in the same order as these columns.
        MatrixCursor cursor = new MatrixCursor(columns);
        if (size == 0) {
            cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment(), // file name in the MediaColumns.DATA column
            });

        } else {
            cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    size,
                    "image/jpeg",
                    uri.getLastPathSegment(), // file name in the MediaColumns.DATA column
            });

        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
