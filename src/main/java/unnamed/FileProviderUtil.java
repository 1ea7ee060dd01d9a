/*
 * The app's file providers build on androidx.core's FileProvider.
 */
package unnamed;

import androidx.core.content.FileProvider;

public class FileProviderUtil extends FileProvider {}
