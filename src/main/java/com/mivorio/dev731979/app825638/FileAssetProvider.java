/*
 * Serves files bundled in the app's assets through a content provider, where the path of a content
 * URI, minus its leading slash, names the asset. Both open methods return the asset's descriptor
 * from the AssetManager cached in onCreate. query builds a one-row cursor that describes the asset
 * as a JPEG image. insert, update and delete change nothing, and openFile returns null.
 */
package com.mivorio.dev731979.app825638;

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

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
  /**
   * Builds the FileNotFoundException message from a string resource formatted with the URI, using
   * the application's static context rather than this provider's.
   */
  private static String buildOpenError(final Uri contentUri) {
    return MivorioApplication.getAppContext().getString(R.string.unable_to_open_file, contentUri);
  }

  /**
   * Set in onCreate and used by every open and query call, so those calls rely on onCreate having
   * run first.
   */
  private AssetManager assets;

  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(final Uri uri) {
    // Every URI is reported as JPEG whatever the asset holds; query reports the same type.
    return "image/jpeg";
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    assets = getContext().getAssets();
    return true;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri contentUri, String openMode) throws FileNotFoundException {
    // Drops the first character of the path, e.g. /img/a.jpg becomes img/a.jpg, which is relative
    // to the assets root as openFd expects.
    final String assetPath = contentUri.getPath().substring(1);
    if (assetPath == null) throw new FileNotFoundException(buildOpenError(contentUri));
    try {
      // openFd works only on assets stored uncompressed in the package; a compressed or absent
      // asset throws IOException, which becomes FileNotFoundException below.
      return assets.openFd(assetPath);
    } catch (IOException e) {
      throw new FileNotFoundException(buildOpenError(contentUri));
    }
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
    return null;
  }

  /**
   * Ignores the requested MIME type and options and returns the same descriptor as openAssetFile.
   */
  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri contentUri, String convertedMimeType, Bundle opts) throws FileNotFoundException {
    final String assetPath = contentUri.getPath().substring(1);
    if (assetPath == null) throw new FileNotFoundException(buildOpenError(contentUri));
    try {
      return assets.openFd(assetPath);
    } catch (IOException e) {
      throw new FileNotFoundException(buildOpenError(contentUri));
    }
  }

  @Override
  public Cursor query(
      final Uri uri,
      final String[] projection,
      final String selection,
      final String[] selectionArgs,
      final String sortOrder) {
    // The length comes from opening the asset's descriptor; any IOException leaves it at 0, as
    // does a zero-length asset.
    final String assetPath = uri.getPath().substring(1);
    long fileLength = 0;
    if (assetPath != null) {
      try {
        AssetFileDescriptor descriptor = assets.openFd(assetPath);
        if (descriptor != null) {
          fileLength = descriptor.getLength();
          try {
            // Only the length is needed, so the descriptor is closed at once and a close failure
            // is ignored.
            descriptor.close();
          } catch (IOException dontCare) {
          }
        }
      } catch (IOException ignore) {
      }
    }
    // The size column is only reported when the length is known
    String[] columns = (fileLength == 0) ?
        new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA} :
        new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA};
    MatrixCursor cursor = new MatrixCursor(columns);
    // The values must line up with the columns chosen above, so the same fileLength test picks
    // both; the last path segment is used as both display name and data, e.g. /img/a.jpg gives
    // a.jpg.
    Object[] values = (fileLength == 0) ?
        new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} :
        new Object[]{uri.getLastPathSegment(), fileLength, "image/jpeg", uri.getLastPathSegment()};
    cursor.addRow(values);
    return cursor;
  }

  @Override
  public int update(
      final Uri uri,
      final ContentValues values,
      final String selection,
      final String[] selectionArgs) {
    return 0;
  }
}
