/*
 * Available blocks times block size, divided twice by 1024: 2560 blocks of 4096 bytes give 10.0
 * MB.
 */
package com.fenvaren.diskutils;

import android.os.StatFs;

public final class DiskUtils {

    private DiskUtils() {
    }

    /**
     * Free space, in MB, of the file system that holds path.
     */
    public static double availableSpace(String path) {
        StatFs stat = new StatFs(path);
        return (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024;
    }
}
