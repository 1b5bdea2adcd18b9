/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.cyvonor.doctor.activity;

import androidx.core.content.FileProvider;

public class ImageTakeProvider extends FileProvider {
}
