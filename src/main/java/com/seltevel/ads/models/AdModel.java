/*
 * Downloads the media an ad type needs while the model is built and keeps each local path in a
 * field. Click links pass straight through from the VAST model. The constructor picks one media
 * link by connection speed, and its switch on the ad type decides which fields get downloads;
 * download is the only place files are created. deleteAllMediaFiles removes what was downloaded,
 * while the shown flag is only stored for callers.
 */
package com.seltevel.ads.models;

import android.content.Context;

import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An ad built from its VAST on the loader thread: the media that its type needs are downloaded
 * into the app's cache folder, and the getters give their local paths. A media file that fails to
 * download is left missing, for AdLoader's checks to reject.
 */
public class AdModel {
    private final int ad_type;
    private final VASTModel vast;
    private String image_path;
    private String video_path;
    private String playable_path;
    private boolean is_shown;
    private boolean delete_files_after_closing;

    public AdModel(Context context, int ad_type, VASTModel vast, String connection_speed) {
        this.ad_type = ad_type;
        this.vast = vast;
        File folder = context.getCacheDir();
        // Resolved once for every type: VASTModel gives the link of the rendition named by
        // connection_speed, for example "large", else its first media file, or null when the ad
        // has none.
        String media_file = vast.getMediaFile(connection_speed);
        // Static ads fetch only the image, panels the image and the media file, playables the
        // media file as a playable, and every other type the media file as a video.
        switch (ad_type) {
            case AdLoader.AD_TYPE_STATIC:
                image_path = download(folder, vast.getStaticResource());
                break;
            case AdLoader.AD_TYPE_PANEL:
                image_path = download(folder, vast.getStaticResource());
                video_path = download(folder, media_file);
                break;
            case AdLoader.AD_TYPE_PLAYABLE:
                playable_path = download(folder, media_file);
                break;
            default:
                video_path = download(folder, media_file);
                break;
        }
    }

    private static String download(File folder, String link) {
        if (link == null || link.isEmpty())
            return null;
        File file = null;
        try (InputStream in = new URL(link).openStream()) {
            String name = new File(new URL(link).getPath()).getName();
            file = File.createTempFile("ad_", name.contains(".") ? name.substring(name.lastIndexOf('.')) : null, folder);
            // REPLACE_EXISTING is required because createTempFile has already made the empty file;
            // without it the copy throws FileAlreadyExistsException and every download returns
            // null.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (IOException e) {
            Logger.d("AdModel", "Failed to download " + link + ": " + e);
            if (file != null)
                file.delete();
            return null;
        }
    }

    public int adType() {
        return ad_type;
    }

    public VASTModel getVastModel() {
        return vast;
    }

    public String getImageLink() {
        return image_path;
    }

    public String getVideoLink() {
        return video_path;
    }

    public String getPlayableLink() {
        return playable_path;
    }

    public String getClickThroughLink() {
        return vast.getCompanionClickThrough();
    }

    public String getClickThroughAlternativeLink() {
        return vast.getAlternativeClickThrough();
    }

    public String getClickThroughVideoLink() {
        return vast.getClickThrough();
    }

    // the link of the card shown after the video
    public String getClickThroughVideoInterstitialLink() {
        return vast.getCompanionClickThrough();
    }

    public void deleteAllMediaFiles() {
        // Null paths, for media the type doesn't use or downloads that failed, are skipped; the
        // fields keep their values, so the getters still return paths after the files are gone.
        for (String path : new String[]{image_path, video_path, playable_path}) {
            if (path != null)
                new File(path).delete();
        }
    }

    public boolean getIsShownState() {
        return is_shown;
    }

    public void setIsShownState(boolean is_shown) {
        this.is_shown = is_shown;
    }

    public void setShouldDeleteFilesAfterClosingAd(boolean delete_files_after_closing) {
        this.delete_files_after_closing = delete_files_after_closing;
    }
}
