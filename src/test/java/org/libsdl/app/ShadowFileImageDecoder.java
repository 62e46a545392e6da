/*
 * Turns decoding from a file descriptor into decoding a FileInputStream opened on that same
 * descriptor.
 */
package org.libsdl.app;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's ImageDecoder lacks the file overload that SDK 31 and later call, as
 * MediaStore.insertImage does: the file is read as a stream instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
        // The byte array is the stream's read buffer; length and preferAnimation are not passed
        // on.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], source);
    }
}
