/*
 * Declares how an album's storage directory is resolved from its name.
 */
package com.zallalin.aplication.template.MyComponents;

import java.io.File;

public abstract class AlbumStorageDirFactory {    
    public abstract File getAlbumStorageDir(String albumName);    
}
