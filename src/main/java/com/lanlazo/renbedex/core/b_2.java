/*
 * Holds one shared EXIF tag definition for Apache Commons Imaging, reachable both as the static
 * field b and through a().
 */
package com.lanlazo.renbedex.core;

import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;

public final class b_2 {

    public static final b_2 a = new b_2();

    // EXIF tag 36881 (OffsetTimeOriginal) as an ASCII tag of 7 characters
    public static final TagInfoAscii b = new TagInfoAscii("OffsetTimeOriginal", 36881, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * Returns the same static instance on every call.
     */
    public static final TagInfoAscii a() {
        return b;
    }
}
