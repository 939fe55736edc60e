/*
 * Saves downloaded content under a cache directory and returns the local file path, or null when
 * any step fails. The directory is built from the app files dir plus the directory part of the
 * source URI's path. Both save methods derive the target in the same way. They confirm through
 * isInCacheDir that its canonical path stays within the cache base, then create directories and
 * write. saveContent also copies content named after the stored application id into shared
 * preferences and passes it to StringUtils.processIntegrationData. It rewrites .json files as .js
 * scripts that assign the JSON to a window property.
 */
package app.consent.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class OfflineFileCache {

    public Context context;

    public OfflineFileCache(Context context) {
        this.context = context;
        context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
    }

    /**
     * Writes a bitmap to file.
     */
    public String saveBitmap(Bitmap b, String path){
        try {
            // For a URI path /a/b/img.png, fileName is img.png and the directory part becomes
            // /a/b; because replace removes every occurrence of /img.png, a directory segment with
            // that same text is removed too.
            URI uri = new URI(path);
            String uriPath = uri.getPath();

            File file = new File(uriPath);
            String fileName = file.getName();

            uriPath = uriPath.replace("/"+fileName, "");

            // The files dir and the cache name are joined with no separator, so a files dir of
            // /x/files gives /x/filesot_file_cache//a//b; java.io.File collapses the doubled
            // slashes, leaving the resolved location unchanged.
            uriPath = uriPath.replace("/", "//");
            File internalDir = new File(
                    context.getFilesDir()+"ot_file_cache"+uriPath);

            File newfile = new File( internalDir+"//"+fileName );

            // The canonical check comes before mkdirs, so a path whose .. segments resolve outside
            // the base is rejected before any directory is created.
            if (!isInCacheDir(newfile)) {
                OTLogger.c("offlineDPath", "Write to file failed, path outside cache = "+ path);
                return null;
            }

            internalDir.mkdirs();

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(newfile, false);

                // A null bitmap still creates an empty file, and its path is returned.
                if(b != null)
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.flush();
                out.close();
                return newfile.getPath();
            } catch (Exception e) {
                OTLogger.c("offlineDPath", "Write to file failed e = "+ e.getMessage());
                return null;
            } finally {
                try{
                    if ( out != null )
                        out.close();
                }
                catch(IOException e) {
                    OTLogger.c("offlineDPath","Error on closing FileOutputStream message = "+e.getMessage());
                }
            }
        } catch (URISyntaxException e) {
            // A malformed path string cannot be parsed as a URI and yields null.
            OTLogger.c("offlineDPath", "Write to file failed = "+ e.getMessage());
            return null;
        }
    }

    /**
     * Writes string content to file.
     */
    public String saveContent(String res, String path){

        FileOutputStream out = null;

        try {
            File newfile;
            try {
                URI uri = new URI(path);
                String uriPath = uri.getPath();

                File file = new File(uriPath);
                String fileName = file.getName();

                uriPath = uriPath.replace("/"+fileName, "");

                uriPath = uriPath.replace("/", "//");
                File internalDir = new File(
                        context.getFilesDir()+"ot_file_cache"+uriPath);

                // This first check uses the original file name and runs before mkdirs; the name
                // can change below, so the final file is checked again.
                if (!isInCacheDir(new File( internalDir+"//"+fileName ))) {
                    OTLogger.c("offlineDPath","Write to file failed, path outside cache = "+ path);
                    return null;
                }

                internalDir.mkdirs();

                SharedPreferences mPreference = context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
                // The file name is compared with the application id stored in preferences, with
                // .json appended.
                String mAppID = mPreference.getString("APPLICATION_ID_TO_LOAD","")+".json";

                if (fileName.equals(mAppID)) {
                    // The raw content is stored before the .js wrapping below is applied; apply
                    // writes to preferences asynchronously, and processIntegrationData is called
                    // only for non-null content.
                    mPreference.edit().putString("OT_INTERNAL_CONSENT_INTEGRATION_DATA", res).apply();
                    if (res != null) {
                        StringUtils.processIntegrationData(res);
                    }
                }

                // For abc.json the file becomes abc.js with content window['abc'] = followed by
                // the JSON; both replace calls act on every occurrence of the text in the name.
                if(fileName.endsWith(".json")){
                    //Wrapping json content as a js global assignment
                    fileName=fileName.replace(".json",".js");
                    String fileNameWithctName=fileName.replace(".js","");
                    res=  "window['"+fileNameWithctName+"'] = "+res;
                }

                // Names ending in location get .js appended while their content is written
                // unchanged.
                if(fileName.endsWith("location")){
                    //Adding js to location file
                    fileName=fileName+".js";
                    OTLogger.a("offlineDPath","location: "+res);
                }
                newfile = new File( internalDir+"//"+fileName );
                if (!isInCacheDir(newfile)) {
                    OTLogger.c("offlineDPath","Write to file failed, path outside cache = "+ path);
                    return null;
                }
            } catch (URISyntaxException e) {
                OTLogger.c("offlineDPath","Write to file failed = "+ e.getMessage());
                return null;
            }

            try {
                out = new FileOutputStream(newfile, false);
                // getBytes uses the platform default charset, and null content writes an empty
                // file.
                byte[] buffer = res != null ? res.getBytes() : new byte[0];
                out.write(buffer);
                out.close();
            } catch (Exception e) {
                OTLogger.c("offlineDPath","Write to file failed e = "+ e.getMessage());
                return null;
            }
            return newfile.getPath();
        } finally {
            try{
                if ( out != null )
                    out.close();
            }
            catch(IOException e) {
                OTLogger.c("offlineDPath","Error on closing FileOutputStream message = "+e.getMessage());
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links; appending the separator keeps a
     * sibling such as ot_file_cacheX from matching. An IOException counts as outside the cache.
     */
    private boolean isInCacheDir(File target) {
        try {
            String base = new File(context.getFilesDir()+"ot_file_cache").getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(base) || targetPath.startsWith(base + File.separator);
        } catch (IOException e) {
            OTLogger.c("offlineDPath","Resolving cache path failed = "+ e.getMessage());
            return false;
        }
    }

}
