/*
 * Exposes the support library FileProvider under this app's own class name.
 */
package com.synobex.order.quotes;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
