/*
 * Abstract base that leaves every UploadModel method to its subclasses.
 */
package com.ralbetra.x1.bluetooth.dfu;

public abstract class UploadModelAdapter implements UploadModel {
}
