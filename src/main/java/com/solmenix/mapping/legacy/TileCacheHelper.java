package com.solmenix.mapping.legacy;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solmenix.core.Common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Holds the download and picture cache paths for map tiles and manages their contents */
public class TileCacheHelper
{
    /**
     * Per-map download folders are downloadMlIdPrefix plus the map ID, and extracted tiles go
     * under picturesMlIdPrefix plus the map ID.
     */
    private final String downloadDir;
    private final String picturesDir;
    private final String mapSubdir;
    private final String picturesMlIdPrefix;
    private final String downloadMlIdPrefix;

    private static final String TAG = "TileCacheHelper";

    public TileCacheHelper(Context app)
    {
        downloadDir = app.getFilesDir().getPath() + "/Download";
        picturesDir = app.getFilesDir().getPath() + "/Pictures";
        mapSubdir = "/map";
        picturesMlIdPrefix = picturesDir + mapSubdir + "/ML_ID-";
        downloadMlIdPrefix = downloadDir + "/ML_ID-";
    }

    /** Extracts zip files and directories recursively
     * @param zipFile This is the file you'll be reading with InputStream etc
     * @param targetDirectory This function will place the extracted files here
     * @return String array containing directory names to be checked by listLayers to handle subdirectories
     * @throws IOException if reading the zip file or writing an extracted entry fails*/
    private static String[] extractZip(File zipFile, File targetDirectory) throws IOException
    {
        // A null or missing zip returns null rather than an empty array, so callers can tell
        // "nothing to extract" from "no directories".
        if(zipFile != null && zipFile.exists()) {
            ArrayList<String> directoryNames = new ArrayList<>();//used to determine the sub-subdirectories
            try (ZipInputStream zi = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
                ZipEntry ze;
                byte[] buffer = new byte[8192];
                while ((ze = zi.getNextEntry()) != null) {
                    File file = new File(targetDirectory, ze.getName());
                    // Both paths are canonicalised before the check, so entries using ".." or
                    // symlinks that resolve outside targetDirectory fail before anything is
                    // written.
                    checkEntryPath(targetDirectory, file, ze); // prevents dir traversal vulnerability

                    // File entries get their parent directories created here, so the archive does
                    // not need explicit directory entries for them.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (ze.isDirectory()) {
                        // Only the first path segment is kept, once each: "a/" and "a/b/" both add
                        // just "a".
                        if (!directoryNames.contains(ze.getName().split("/")[0]))
                            directoryNames.add(ze.getName().split("/")[0]);
                        continue;
                    }
                    try (FileOutputStream fout = new FileOutputStream(file)) {
                        for (int len; (len = zi.read(buffer)) != -1; )
                            fout.write(buffer, 0, len);
                    }
                }
            }
            return directoryNames.toArray(new String[directoryNames.size()]);
        } else
            return null;
    }

    /**
     * Requiring the parent path plus a separator also rejects an entry that resolves to
     * targetDirectory itself, and a sibling such as "/x/map2" when the target is "/x/map".
     */
    private static void checkEntryPath(File parentDir, File file, ZipEntry ze) throws IOException
    {
        String parentCanonicalPath = parentDir.getCanonicalPath();
        String fileCanonicalPath = file.getCanonicalPath();
        if(!fileCanonicalPath.startsWith(parentCanonicalPath + File.separator))
            throw new IOException("Entry is trying to leave the target dir: " + ze.getName());
    }

    public void clearCaches()
    {
        // The whole download folder goes, but only the map subfolder of the pictures folder.
        deleteRecursively(new File(downloadDir));
        deleteRecursively(new File(picturesDir + mapSubdir));
    }

    /** Returns a list of the directories in the picture cache for this map ID
     * @param mapId Determines the picture cache to look for layers
     * @return A list of the directories contained
     */
    public String[] listLayers(int mapId)
    {
        String mapIdString = Integer.toString(mapId);
        String picturesMlId = picturesMlIdPrefix + mapIdString;
        String downloadMlId = downloadMlIdPrefix + mapIdString;
        File picturesUnzipDir = new File(picturesMlId);
        // Extraction counts as already done only when the folder is up to date and contains an
        // entry named "1000". Otherwise the zip is extracted again.
        if(Common.isUpToDate(picturesUnzipDir) && Arrays.asList(picturesUnzipDir.listFiles()).contains(new File(picturesUnzipDir.getPath() + "/1000"))) {//check to see if unzipping has already occurred
            ArrayList<String> res = new ArrayList<>();
            for (File entry : picturesUnzipDir.listFiles()) {
                if (entry.isDirectory())
                    res.add(entry.getName());
            }
            return res.toArray(new String[res.size()]);
        }
        else {//find zip file from download folder and unzip
            // Only subdirectories are removed before re-extracting. Plain files directly in the
            // map folder are kept.
            File tempDownloadDir = new File(picturesMlId);
            if(tempDownloadDir.listFiles() != null) {
                for (File file : tempDownloadDir.listFiles()) {
                    if (file.isDirectory())
                        deleteRecursively(file);
                }
            }

            File picturesUnzipZip = new File(downloadMlId + "/tiles.zip");
            if(Common.isUpToDate(picturesUnzipZip)) {//unzip the file to the pictures dir
                try {
                    // Returns only the top-level directory names that come from directory entries
                    // in the zip. A failed extraction falls through and returns null.
                    return extractZip(picturesUnzipZip, picturesUnzipDir);
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            else //there isn't a zip file to unzip; clear files from download folder
                deleteRecursively(new File(downloadMlId));
        }
        return null;
    }

    /** Downloads the specified zip file to the download folder and unzip into the pictures directory
     * @param mapId Used to determine download folder and unzipping location
     * @param url Tile Server URL to fetch the zipped layer
     * @param callback Used to alert the calling thread of download completion
     */
    public void downloadLayer(int mapId, URL url, TileCallback callback)
    {
        new TileDownloadTask(mapId, downloadMlIdPrefix, picturesMlIdPrefix, callback).execute(url);
    }

    /** Recursively deletes files and directories
     * @param deleteTarget The target file to delete (if file, simply deletes it; if directory, deletes the files inside recursively)
     */
    private void deleteRecursively(File deleteTarget)
    {
        // Children are removed first because File.delete fails on a non-empty directory. If the
        // listing is null, the directory itself is left in place.
        if(deleteTarget.isDirectory()) {
            if(deleteTarget.listFiles() == null)
                return;
            for(File file : deleteTarget.listFiles())
                deleteRecursively(file);
        }
        deleteTarget.delete();
    }

    /** Callback handed to downloadLayer; notified in onPostExecute of the download task */
    interface TileCallback
    {
        void onStringsLoaded(String[] layerNames);
    }

    /** Downloads a layer's zip file in the background and extracts it into the pictures directory when done */
    private static class TileDownloadTask extends AsyncTask<URL, Void, File>
    {
        private String downloadDir;
        private String destDir;
        private String tilePath;
        private TileCallback callback;
        private String[] layerNames;

        private TileDownloadTask(int mapId, String downloadMlIdPrefix, String picturesMlIdPrefix, TileCallback cb)
        {
            // destDir holds this map's download folder and downloadDir holds its pictures folder.
            // Both are created up front so the download and the extraction have somewhere to
            // write.
            destDir = downloadMlIdPrefix + Integer.toString(mapId);
            downloadDir = picturesMlIdPrefix + Integer.toString(mapId);
            File tempDownloadDir = new File(destDir);
            if(!tempDownloadDir.exists()) {
                if(tempDownloadDir.mkdirs())
                    Log.i(TAG, tempDownloadDir.getAbsolutePath() + " created");
                else
                    Log.i(TAG, tempDownloadDir.getAbsolutePath() + " unable to be created");
            }
            else
                Log.i(TAG, tempDownloadDir.getAbsolutePath() + " exists");
            File tempPicturesDir = new File(downloadDir);
            if(!tempPicturesDir.exists()) {
                if(tempPicturesDir.mkdirs())
                    Log.i(TAG, tempPicturesDir.getAbsolutePath() + " created");
                else
                    Log.i(TAG, tempPicturesDir.getAbsolutePath() + " unable to be created");
            }
            else
                Log.i(TAG, tempPicturesDir.getAbsolutePath() + " exists");
            callback = cb;
        }

        @Override
        protected File doInBackground(URL... urls)
        {
            // A failed download returns before the extraction, so layerNames stays null and no
            // older or partly written archive is extracted.
            tilePath = destDir + "/tiles.zip";
            File tempDir = new File(tilePath);

            try
            {
                // Only the first URL is used. A failure to connect is caught by the outer handler.
                URLConnection connection = urls[0].openConnection();
                connection.connect();
                try (
                        BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                        FileOutputStream fileOutputStream = new FileOutputStream(tilePath)
                    )
                {
                    byte dataBuffer[] = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer)) != -1)
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
                catch (IOException ioException) {
                    Log.e(TAG, ioException.toString());
                    return tempDir;
                }
            }
            catch (IOException ioException) {
                Log.e(TAG, ioException.toString());
                return tempDir;
            }
            try {
                layerNames = extractZip(tempDir, new File(downloadDir));
            }
            catch(IOException ioException) {
                Log.e(TAG, ioException.toString());
            }
            return tempDir;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            if(callback != null)
                callback.onStringsLoaded(layerNames);
            // Clearing the reference releases the caller once it has been notified.
            callback = null;
        }
    }
}
