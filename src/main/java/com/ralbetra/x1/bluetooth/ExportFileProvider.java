package com.ralbetra.x1.bluetooth;

import androidx.core.content.FileProvider;

/**
 * Shares the export/ folder under the authority gira.system3000.fileprovider (shareBtSettings).
 * The manifest declares a class only once, so this authority needs a class of its own.
 */
public class ExportFileProvider extends FileProvider {
}
