/*
 * Resolves an album directory as a dcim subfolder under the device's external storage root.
 */
package com.zallalin.aplication.template.MyComponents;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {
    private static final String CAMERA_DIR = "/dcim/";    
    @Override
    public File getAlbumStorageDir(String albumName) {	
        // Plain concatenation: albumName "Trip" gives the external root followed by /dcim/Trip.
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);    
    }
}
