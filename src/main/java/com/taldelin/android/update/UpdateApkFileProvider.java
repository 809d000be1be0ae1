package com.taldelin.android.update;

import androidx.core.content.FileProvider;

/**
 * A {@link FileProvider} used for APK installation.
 */
public class UpdateApkFileProvider extends FileProvider {
}
