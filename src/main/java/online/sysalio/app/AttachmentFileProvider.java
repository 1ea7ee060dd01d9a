/*
 * Registers a file provider class for attachments; all behaviour comes from FileProviderUtil.
 */
package online.sysalio.app;

import unnamed.FileProviderUtil;

public final class AttachmentFileProvider extends FileProviderUtil {}
