/*
 * Adds nothing to FileProviderUtil; all behavior is inherited.
 */
package online.sysalio.app;

import unnamed.FileProviderUtil;

public final class UpdateFileProvider extends FileProviderUtil {
}
