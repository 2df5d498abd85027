package com.zallalin.aplication.template.Helpers.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends the finished picture with a message, a link and a title to a chosen app. The picture goes
 * out as a content Uri of the app's FileProvider, since newer Android refuses file Uris.
 */
public class ShareManager {

    private static ShareManager instance;

    private Activity activity;
    private Bitmap picture;
    private String link, message, title;

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void initShareManager(Activity activity, Bitmap picture, String link, String message, String title) {
        this.activity = activity;
        this.picture = picture;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    /**
     * One ACTION_SEND per installed app; the activity, when it listens, hears for each app whether
     * the share went out.
     */
    public void shareViaSocialNetworks(String[] packages) {
        for (String packageName : packages) {
            boolean sent = false;
            try {
                activity.getPackageManager().getPackageInfo(packageName, 0);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(packageName);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, pictureUri());
                intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                sent = true;
            } catch (PackageManager.NameNotFoundException | ActivityNotFoundException | IOException e) {
                sent = false;
            }
            if (activity instanceof IShareTaskStatus) {
                ((IShareTaskStatus) activity).onShareTaskFinished(sent, packageName);
            }
        }
    }

    private Uri pictureUri() throws IOException {
        File file = new File(activity.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    public interface IShareTaskStatus {
        void onShareTaskFinished(boolean b, String s);
    }
}
