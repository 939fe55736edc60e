/*
 * Persists trip data as text files, one per output type (pos, pips, execLog), while a trip is
 * open. startTrip opens a writer per enabled type in the Incomplete directory, and logPosition and
 * logExecLogEntry queue lines on that writer. They post it to one background HandlerThread, which
 * appends the lines to the file. endTrip flushes the writers, then two seconds later moves the
 * files to Complete or CompleteNoToken and posts the finish callback. processInterruptedTrips
 * reopens recent incomplete files for appending and moves all other incomplete files to the
 * completed directories.
 */
package com.solmenix.core.recording;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.solmenix.core.Common;
import com.solmenix.core.config.AsyncSettings;
import com.solmenix.core.config.CentrallyConfigured;
import com.solmenix.core.config.FeatureToggle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is responsible for all data persistence while a trip session is ongoing.
 * Files of interrupted trips are either resumed or moved to the completed directories.
 */
public class TripDataCollector extends CentrallyConfigured
{
    // The data gathering facilities
    private boolean recordingEnabled = true;
    /**
     * These defaults hold until configure runs, and configure forces each one false when
     * recordingEnabled is false.
     */
    private boolean posEnabled = true;
    private boolean pipsEnabled = false;
    private boolean execLogEnabled = true;

    /**
     * Bound to workerThread, so every file write and the end-of-trip moves run on that one thread
     * in the order they were posted.
     */
    private final Handler handler;
    private final HandlerThread workerThread = new HandlerThread("TripDataCollectorThread");

    /**
     * Keyed by output type; it is non-empty only while a trip is open, and the log methods use
     * that as their trip-open check.
     */
    private Map<String, File> fileMap;
    /**
     * Holds the writer for each type in fileMap; removeOutput, openTripWriter and endTrip update
     * both maps together.
     */
    private Map<String, FileWriterTask> writerMap;

    /**
     * The directory suffixes are appended with no separator, e.g. the files dir plus
     * "/Documents/tripDataComplete".
     */
    private final String tripDataDir = "/Documents/tripData";
    private final String incompleteDir, completeDir, completeNoTokenDir, uploadedDir;

    // The user session token
    private String sessionToken;

    /**
     * Blocks a second startTrip or processInterruptedTrips until the delayed task in endTrip
     * resets it.
     */
    private boolean tripStarted = false;

    /**
     * Writes queued lines to its file on the handler thread
     */
    private static class FileWriterTask implements Runnable
    {
        private Handler handler;
        private File file;
        /**
         * Any thread may add lines, while run drains them on the handler thread.
         */
        private BlockingQueue<String> lines;

        FileWriterTask(@NonNull String formatVersion, @NonNull Handler handler, @NonNull File file, @NonNull String access)
        {
            this.handler = handler;
            this.file = file;
            this.lines = new LinkedBlockingQueue<>();

            // Only a new file ("w") gets the "Format:" header line; a reopened file ("a") is
            // appended to without one.
            if (access.equals("w"))
                writeHeader("Format:" + formatVersion);
        }

        /**
         * Synchronized with removeOutput, which nulls file under the same lock, so a removed
         * output is no longer written. Each run opens the file in append mode and drains every
         * queued line, so extra posts of the same task just find the queue empty.
         */
        @Override
        public synchronized void run()
        {
            if (file == null)
                return;

            try(OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true)))
            {
                if (!lines.isEmpty())
                {
                    while (!lines.isEmpty())
                    {
                        writer.write(lines.poll());
                        writer.write("\n");
                    }
                }
            }
            catch (IOException exc) { Log.e("TripDataCollector", exc.toString()); }
        }

        /**
         * Queues the header before any data line can be added, so it is always the file's first
         * line.
         */
        private void writeHeader(String text)
        {
            lines.add(text);
            handler.post(this);
        }
    }

    public TripDataCollector(Context context)
    {
        // The thread must be started first, because getLooper returns null for a thread that has
        // not started.
        workerThread.start();
        handler = new Handler(workerThread.getLooper());

        incompleteDir = context.getFilesDir().getPath() + tripDataDir + "Incomplete";
        if (!new File(incompleteDir).exists())
            Common.createFileDir(incompleteDir);

        completeDir = context.getFilesDir().getPath() + tripDataDir + "Complete";
        if (!new File(completeDir).exists())
            Common.createFileDir(completeDir);

        completeNoTokenDir = context.getFilesDir().getPath() + tripDataDir + "CompleteNoToken";
        if (!new File(completeNoTokenDir).exists())
            Common.createFileDir(completeNoTokenDir);

        uploadedDir = context.getFilesDir().getPath() + tripDataDir + "Uploaded";
        if (!new File(uploadedDir).exists())
            Common.createFileDir(uploadedDir);

        fileMap = new HashMap<>();
        writerMap = new HashMap<>();

        if (!posEnabled) removeOutput("pos");
        if (!pipsEnabled) removeOutput("pips");
        if (!execLogEnabled) removeOutput("execLog");
    }

    @Override
    protected void configure(AsyncSettings settings)
    {
        // RECORD_TRIP_DATA gates every type; a type switched off mid-trip loses its file and
        // writer through removeOutput.
        recordingEnabled = settings.getBooleanConfig(FeatureToggle.RECORD_TRIP_DATA);

        posEnabled = recordingEnabled && settings.getBooleanConfig(FeatureToggle.RECORD_TRIP_POS_DATA);
        if (!posEnabled) removeOutput("pos");

        pipsEnabled = recordingEnabled && settings.getBooleanConfig(FeatureToggle.RECORD_TRIP_PIPS_DATA);
        if (!pipsEnabled) removeOutput("pips");

        execLogEnabled = recordingEnabled && settings.getBooleanConfig(FeatureToggle.RECORD_TRIP_EXEC_LOG_DATA);
        if (!execLogEnabled) removeOutput("execLog");
    }

    /**
     * Returns at once if the maps do not exist yet. Otherwise it deletes the type's file and drops
     * both map entries.
     */
    private void removeOutput(String type)
    {
        if (fileMap == null) return;

        File file = fileMap.get(type);
        FileWriterTask writer = writerMap.get(type);
        if (file != null)
        {
            // Nulling file under the writer's lock lets a run that is in progress finish, and
            // makes later runs return early.
            if (writer != null)
                synchronized (writer) { writer.file = null; }
            file.delete();
            fileMap.remove(type);
            Log.i("TripDataCollector", "Removed " + type + " file.");
        }

        if (writer != null)
        {
            writer.file = null;
            writerMap.remove(type);
            Log.i("TripDataCollector", "Removed " + type + " writer.");
        }
    }

    /**
     * Null when no execLog output is open, e.g. between trips or with exec logging off.
     */
    public File getExecLogFile()
    {
        return fileMap.get("execLog");
    }

    /**
     * Checks incomplete data directory for interrupted trips, resumes the most recent one and moves the others to the completed directories
     */
    public void processInterruptedTrips() {
        if (!recordingEnabled) return;

        // Returns while a trip is started, so the files of an open trip are never moved.
        if (incompleteDir == null || completeDir == null || completeNoTokenDir == null || tripStarted)
            return;

        if (recordingEnabled && incompleteDir != null && completeDir != null && completeNoTokenDir != null)
        {
            File incompleteDirectory = new File(incompleteDir);
            ArrayList<File> recentIncompleteFiles = new ArrayList<>();

            File mostRecentIncompleteFile = null;
            for (File file : incompleteDirectory.listFiles())
            {
                // 300000 ms is 5 minutes; if several files qualify, the most recently modified
                // one wins.
                boolean recentlyModified = (System.currentTimeMillis() - file.lastModified()) <= 300000L; // 5 mins
                if (recentlyModified && (mostRecentIncompleteFile == null || file.lastModified() > mostRecentIncompleteFile.lastModified()))
                    mostRecentIncompleteFile = file;
            }

            // Files that share the recent file's trip id are kept to be resumed: pos_abc.txt and
            // execLog_abc.txt both give abc. Every other file is moved away.
            for (File file : incompleteDirectory.listFiles())
            {
                boolean sameTripType = false;
                if (mostRecentIncompleteFile != null && file != null)
                    sameTripType = getTripId(mostRecentIncompleteFile).equals(getTripId(file));

                if (!sameTripType)
                {
                    // A name with exactly one underscore before the extension, such as
                    // pos_abc.txt, counts as having a token. pos_Unknown_123.txt has two
                    // underscores and goes to CompleteNoToken.
                    boolean hasToken = file != null && (file.getName().split("\\.")[0].split("_").length == 2);
                    if (hasToken)
                        moveFile(file, completeDir);
                    else
                        moveFile(file, completeNoTokenDir);
                }
                else
                {
                    recentIncompleteFiles.add(file);
                }
            }

            // With nothing recent, tripStarted stays false, so startTrip may open fresh files.
            if (recentIncompleteFiles.isEmpty()) return;


            ExecLogRecorder.getInstance().updateRecorderState("Processing Interupted Trips");
            // Setup recorder
            ExecLogRecorder.getInstance().setSink(this);

            for (File file : recentIncompleteFiles)
            {
                // For pos_abc.txt this gives type pos, tripId abc and sessionToken abc. For
                // pos_Unknown_123.txt it gives tripId Unknown_123 and sessionToken Unknown, so
                // endTrip later sends those files to CompleteNoToken.
                String type = file.getName().split("_")[0];
                String tripId = file.getName().split("\\.")[0];
                tripId = tripId.substring(tripId.indexOf('_') + 1);
                sessionToken = tripId.split("_")[0];
                ExecLogRecorder.getInstance().updateRecorderState("Processing: " + file.toString() + " , " + tripId);
                // Passing a file makes the writer append without a header, so the timestamp is not
                // read.
                openTripWriter(file, type, tripId, -1);
            }
            ExecLogRecorder.getInstance().reportRecoverEvent();
            // The recovered token is now returned by getToken, so the coordinator resumes under
            // it, and its startTrip call returns early instead of opening new files.
            tripStarted = true;
        }
    }

    /**
     * Writes a tab-separated line of millisecond time and message, e.g. "123\tmsg". Entries are
     * dropped while no trip is open.
     */
    void logExecLogEntry(@NonNull String log) {
        if (!recordingEnabled || fileMap.isEmpty() || !execLogEnabled) return;

        String jsonEntry = String.format(Locale.US, "%d\t%s", System.currentTimeMillis(), log);
        FileWriterTask writer = writerMap.get("execLog");
        if (writer == null || jsonEntry == null) return;

        writer.lines.add(jsonEntry);
        writer.handler.post(writer);
    }

    /**
     * An empty result tells enteredLocation to request a new token rather than resume a trip.
     */
    @NonNull
    public String getToken()
    {
        return sessionToken == null ? "" : sessionToken;
    }

    /**
     * Every enabled output shares one openTime, so the files of a trip with an Unknown token carry
     * the same suffix, which is the trip id that processInterruptedTrips groups by.
     */
    public void startTrip(@NonNull String token) {
        if (!recordingEnabled || incompleteDir == null || completeDir == null || completeNoTokenDir == null || tripStarted) return;

        sessionToken = token;

        long openTime = System.currentTimeMillis();
        if (posEnabled) openTripWriter(null, "pos", token, openTime);
        if (pipsEnabled) openTripWriter(null, "pips", token, openTime);
        if (execLogEnabled) openTripWriter(null, "execLog", token, openTime);

        tripStarted = true;

        // Setup recorder
        ExecLogRecorder.getInstance().setSink(this);

        ExecLogRecorder.getInstance().updateRecorderState("Processing New Trip");
        ExecLogRecorder.getInstance().reportEvent("CORE", "SESSION", "START");
    }

    /**
     * Works in stages on the worker thread: queued lines are flushed first, and after 2000 ms the
     * files are moved and the state is reset. If a callback is given, its FinishTripTask runs 200
     * ms after that.
     */
    public void endTrip(@Nullable FinishCallback callback) {
        if (handler == null) return;

        // No lines are lost here: they stay in each writer's queue, and each writer is posted
        // again so its run writes them all.
        handler.removeCallbacksAndMessages(null);
        for (FileWriterTask writer : writerMap.values())
            handler.post(writer);

        ExecLogRecorder.getInstance().reportEvent("CORE", "SESSION", "FINISH");
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // A null token means no trip was started, so no files are moved. The token
                // "Unknown" sends files to CompleteNoToken, and any other token sends them to
                // Complete.
                if (sessionToken != null) {
                    if (sessionToken.equals("Unknown")) {
                        for (Map.Entry<String, File> pair : fileMap.entrySet()) {
                            moveFile(pair.getValue(), completeNoTokenDir);
                        }
                    } else {
                        for (Map.Entry<String, File> pair : fileMap.entrySet()) {
                            moveFile(pair.getValue(), completeDir);
                        }
                    }
                    sessionToken = null;
                }
                tripStarted = false;
                // With fileMap empty, logPosition and logExecLogEntry drop lines until the next
                // trip opens.
                fileMap.clear();
                writerMap.clear();

                //Shutting Down Recorder for Lifecycle
                ExecLogRecorder.getInstance().setSink(null);
                ExecLogRecorder.getInstance().updateRecorderState("Clear Trip Data Collector");

                // A null callback, as in the empty-token path of TokenCallback, ends the trip with
                // no upload.
                if (callback != null)
                    handler.postDelayed(new FinishTripTask(TripDataCollector.this, callback), 200);
            }
        }, 2000);
    }

    /**
     * Writes one JSON line keyed by millisecond time, e.g.
     * {"123":{"x":1.0,"y":2.0,"z":0.0,"xSpd":0.5,"ySpd":0.0,"conf":0.9}}. position needs three
     * entries and speed needs two.
     */
    public void logPosition(double[] position, double[] speed, double confidence) {

        if (!recordingEnabled || fileMap.isEmpty() || !posEnabled) return;

        try {
            JsonObject logObject = new JsonObject();
            logObject.addProperty("x", position[0]);
            logObject.addProperty("y", position[1]);
            logObject.addProperty("z", position[2]);

            logObject.addProperty("xSpd", speed[0]);
            logObject.addProperty("ySpd", speed[1]);

            logObject.addProperty("conf", confidence);

            JsonObject jsonObject = new JsonObject();
            jsonObject.add(Long.toString(System.currentTimeMillis()), logObject);

            FileWriterTask writer = writerMap.get("pos");
            String json = jsonObject.toString();
            if (writer == null || json == null) return;

            writer.lines.add(json);
            writer.handler.post(writer);
        } catch (JsonIOException exc) {
            Log.e("TripDataCollector", exc.toString());
        }
    }

    /**
     * The result goes into the header as "Format:<version>", e.g. "Format:3.0" for pos; an unknown
     * type gets N/A.
     */
    @NonNull
    private String getFormatVersion(@NonNull String type) {
        switch (type)
        {
            case "pos": return "3.0";
            case "pips": return "2";
            case "execLog": return "3.6";
            default: return "N/A";
        }
    }

    /**
     * Returns the text after the last underscore of the name without its extension: pos_abc.txt
     * gives abc, and pos_Unknown_123.txt gives 123.
     */
    @NonNull
    private String getTripId(File file) {
        String tripId = file.getName().split("\\.")[0];
        return tripId.substring(tripId.lastIndexOf('_') + 1);
    }

    /**
     * A new file is named type_token.txt, or type_Unknown_time.txt when the token is Unknown, so
     * tokenless trips get distinct names. Either way the file and writer replace any earlier
     * entries for that type.
     */
    private void openTripWriter(@Nullable File file, @NonNull String type, @NonNull String token, long timestamp)
    {
        FileWriterTask writer;
        if (file == null)
        {
            if (!token.equals("Unknown"))
                file = new File(String.format(Locale.US, "%s/%s_%s.txt", incompleteDir, type, token));
            else
                file = new File(String.format(Locale.US, "%s/%s_%s_%d.txt", incompleteDir, type, token, timestamp));

            writer = new FileWriterTask(getFormatVersion(type), handler, file, "w");
        }
        else
        {
            writer = new FileWriterTask(getFormatVersion(type), handler, file, "a");
        }

        fileMap.put(type, file);
        writerMap.put(type, writer);
    }

    /**
     * Keeps the file name. A failed rename leaves the file where it was and is reported only in
     * the log.
     */
    private void moveFile(@Nullable File file, @NonNull String destinationDir)
    {
        if (file == null) return;

        File dest = new File(destinationDir + "/" + file.getName());
        if (file.renameTo(dest))
            Log.d("TripDataCollector", file.getPath() + " moved to " + dest.getPath());
        else
            Log.e("TripDataCollector", "Unable to move " + file.getPath() + " to " + dest.getPath());
    }

    /**
     * Has no methods; endTrip only passes an instance on to FinishTripTask.
     */
    public interface FinishCallback {

    }
}
