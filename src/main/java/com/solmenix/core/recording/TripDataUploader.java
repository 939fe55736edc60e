package com.solmenix.core.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.solmenix.core.Common;
import com.solmenix.core.listeners.Listener;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.UserSession;
import com.solmenix.core.models.backend.SessionTokenFactory;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Uploads trip files named "<dataType>_<token>.<ext>" from the complete folder. Files in the
 * no-token folder first get a server token and are moved into the complete folder.
 */
public class TripDataUploader
{
	//status & failure control
	private int uploadJobsLeft = 0;
	private int renameJobsLeft = 0;
	private boolean uploading = false;
	/**
	 * Set when uploadPendingFiles is called during a batch. The finished batch then lists the
	 * complete folder again instead of stopping.
	 */
	private boolean pendingRestart = false;//flag to trigger another file upload batch once completed
	private String sessionToken = "N/A";
	private String dataType = "N/A";
	private String accessToken = "";
	private MappedLocation location;
	private int failedJobs = 0;
	/**
	 * Retry delay doubles after each failed batch: 1000, 2000, 4000, 8000, 16000 ms. That allows
	 * up to four retries before it resets to 1000.
	 */
	private long retryDelayMs = 1000L;

	//files
	private WeakReference<Context> contextRef;
	private final String completeDir;//complete files
	private final String noTokenDir;//only files with unknown session tokens


	/**
	 * Creates a new TripDataUploader object, which can be used to upload trip files to the server.
	 */
	public TripDataUploader(Context appCtx)
	{
		// Held weakly, so get() may return null once the context is gone. The folder paths below
		// are built now, while the context is known to exist.
		contextRef = new WeakReference<>(appCtx);
		completeDir = appCtx.getFilesDir().getPath() + "/Documents/tripDataComplete";//all files there regardless of data type
		noTokenDir = appCtx.getFilesDir().getPath() + "/Documents/tripDataCompleteNoToken";//temporary folder for files with no token
		appCtx.getFilesDir().getPath();//local folder
	}


	/**
	 * Sets the reference location to use for new user session requests.
	 */
	public void setLocation(@Nullable MappedLocation loc)
	{
		location = loc;
	}


	/**
	 * Sets the session info values used when requesting session tokens for files with unknown tokens.
	 */
	public void setSessionInfo(@NonNull String token, @NonNull String type, @NonNull String accessToken)
	{
		this.sessionToken = token;
		this.dataType = type;
		this.accessToken = accessToken;
	}


	/**
	 * Attempts to upload saved tripData files.<br>
	 *  - Files not yet assigned a session token will be assigned one, then uploaded.<br>
	 *  - Successfully uploaded files are deleted from the device.<br>
	 *  - Failed uploads will retry automatically at a progressively extending interval.
	 * @param listener Optional listener to be notified of successful uploaded files, given their session tokens.
	 */
	public void uploadPendingFiles(final @Nullable Listener<String> listener)
	{
		// Only one batch runs at a time. A second call just marks a restart, which
		// finishUploadBatch carries out.
		if(uploading)
		{
			pendingRestart = true;
			return;
		}

		//define call back for upload calls
		final RemoteObjectCallback uploadCallback = new RemoteObjectCallback() {
			@Override
			public void onCallback(Object retObj)
			{
				File uploadedFile = (File) retObj;
				// This file is deleted before the batch is closed, so a restarted batch does not
				// list it again.
				//delete file
				if(!uploadedFile.delete())
					Log.e("TripDataUploader", "Unable to delete + " + uploadedFile.getName());
				if(--uploadJobsLeft <= 0)
					finishUploadBatch(this);
				Log.d("TripDataUploader", uploadedFile.getName() + " uploaded successfully, upload jobs left: " + Integer.toString(uploadJobsLeft));

				//provide session token back via optional notification listener
				if(listener != null)
				{
					// The listener gets the token segment, but only for names with exactly two "_"
					// parts before the first dot.
					String[] nameSplit = uploadedFile.getName().split("\\.");
					String[] dataTypeSegments = nameSplit[0].split("_");
					if(dataTypeSegments.length==2)
						listener.onUpdate(dataTypeSegments[1]);
				}
			}

			@Override
			public void onError(Throwable error)
			{
				failedJobs++;
				Log.e("TripDataUploader", "Error: " + error.getMessage() + " Upload jobs left: " + (uploadJobsLeft - 1) + ". Failed jobs: " + failedJobs);
				if(--uploadJobsLeft <= 0)
					finishUploadBatch(this);
			}
		};

		//handle remaining files that were unable to retrieve session tokens
		//check temp folder
		File noTokenFolder = new File(noTokenDir);
		if(noTokenFolder.exists() && noTokenFolder.isDirectory())
		{
			//map to sort files by session start time
			HashMap<String, List<File>> middleStartMap = new HashMap<>();
			// Grouped by the third "_" segment, which must parse as a long. One token request is
			// made per distinct value.
			File[] temp_files = noTokenFolder.listFiles();

			for (File temp_file : temp_files)
			{
				String[] nameSplit = temp_file.getName().split("\\.");
				String[] dataTypeSegments = nameSplit[0].split("_");
				String key = dataTypeSegments[2];//merge data points by the session start time
				if (middleStartMap.containsKey(key))
					middleStartMap.get(key).add(temp_file);
				else
				{
					ArrayList<File> list = new ArrayList<>();
					list.add(temp_file);
					middleStartMap.put(key, list);
				}
			}

			//if not matches found at this point, upload all stored data as-is
			if(middleStartMap.isEmpty())
			{
				uploadStoredFiles(uploadCallback);
			}
			else
			{
				// All groups are counted before any request starts, so the upload waits until every
				// group has either renamed or failed.
				renameJobsLeft += middleStartMap.size();
				//iterate through unknown session token files
				for (final Map.Entry<String, List<File>> entry : middleStartMap.entrySet())
				{
					//key should be the unix start time
					long startTime = Long.parseLong(entry.getKey());
					//fetch new sessionToken using location info
					//this assumes trip info is within close physical proximity to the current position for session creation
					RemoteObjectCallback session = new TokenRenameCallback(entry.getValue(), uploadCallback);
					if(location != null && location.isValid())
					{
						SessionTokenFactory factory = new SessionTokenFactory(contextRef.get());
						factory.requestSessionToken(location, sessionToken, dataType, accessToken, startTime, session);
					}
					else
					{
						//dummy call to prevent waiting for callbacks from null locations
						session.onCallback(new UserSession());
					}
				}
			}
		}
		else
		{
			uploadStoredFiles(uploadCallback);
		}
	}


	/**
	 * Moves one group of no-token files into the complete folder under the returned token. Once
	 * the last group answers, it uploads the complete folder.
	 */
	private class TokenRenameCallback extends RemoteObjectCallback
	{
		private List<File> files;
		private RemoteObjectCallback<File> callback;

		@Override
		public void onCallback(Object retObj)
		{
			UserSession session = (UserSession) retObj;
			// Without a usable token the files stay in the no-token folder and are retried on the
			// next call.
			if(session.hasSessionToken() && !session.isUnknown())
			{
				String id = session.getSessionToken();
				Log.d("TripDataUploader","Received token for rename: " + id);
				//rename matching files
				for(File file : files)
				{
					String[] nameSplit = file.getName().split("\\.");
					String[] dataTypeSegments = nameSplit[0].split("_");
					String key = dataTypeSegments[0];//file type

					// Each file keeps only its type segment, e.g. "<type>_<token>.txt". Two files
					// of the same type in a group map to the same name.
					File newFileName = new File(String.format(Locale.US, "%s/%s_%s.txt", completeDir, key, id));
					if (file.renameTo(newFileName))
						Log.d("TripDataUploader", file.getPath() + " moved to " + newFileName.getPath());
					else
						Log.e("TripDataUploader", "Unable to move " + file.getPath() + " to " + newFileName.getPath());
				}
			}
			// Clamped to zero so stray extra callbacks cannot push the count negative.
			if(--renameJobsLeft <= 0)
			{
				renameJobsLeft = 0;
				Log.d("TripDataUploader", "Completed renaming files with unknown tokens.");
				//last rename job done, upload remaining files
				uploadStoredFiles(callback);
			}
		}

		@Override
		public void onError(Throwable error)
		{
			Log.e("TripDataUploader", String.valueOf(error.getMessage()));
			// A failed token request still counts as done, so the other groups' files are uploaded
			// anyway.
			if(--renameJobsLeft <= 0)
			{
				renameJobsLeft = 0;
				Log.d("TripDataUploader", "Completed renaming files with unknown tokens.");
				//last rename job done, upload remaining files
				uploadStoredFiles(callback);
			}
		}
		
		private TokenRenameCallback(List<File> toRename, RemoteObjectCallback<File> nextStep)
		{
			files = toRename;
			callback = nextStep;
		}
	}


	/**
	 * Used to process an individual File object without requiring it to be formatted or saved correctly for use of uploadPendingFiles.
	 * The provided file will be uploaded exactly 1 time, regardless of whether it is successful or not.
	 * @param file
	 * @param completionCallback Callback triggered upon upload completion. Upload success/failure can be determined that the 'onCallback' or 'onError' methods, respectively.
	 */
	public void uploadFile(File file, RemoteObjectCallback<File> completionCallback)
	{
		// isRegister false keeps the caller's original file after zipping. The batch state used
		// by uploadPendingFiles is restored, since this upload is not part of a batch.
		boolean wasUploading = uploading;
		int jobsBefore = uploadJobsLeft;
		this.processFile(file, false, completionCallback);
		uploadJobsLeft = jobsBefore;
		uploading = wasUploading;
	}


	/**
	 * Called with uploading still true. It either restarts, schedules a retry, or ends the job and
	 * clears uploading.
	 */
	private void finishUploadBatch(RemoteObjectCallback<File> callback)
	{
		//complete current batch
		uploadJobsLeft = 0;
		//continue or restart upload attempt, if needed
		if(pendingRestart)
		{
			// Runs within the same job, since uploading stays true and no new batch guard is
			// checked.
			uploadStoredFiles(callback);//relies on uploading=true flag
		}
		else if(failedJobs > 0 && retryDelayMs < 16000L)
		{
			retryDelayMs *= 2;
			Log.e("TripDataUploader", "Attempting upload retry in " + retryDelayMs + " ms ... ");
			// The no-argument Handler posts to the calling thread's Looper, so that thread must
			// have one.
			Handler h = new Handler();
			UploadTask task = new UploadTask(this, callback);
			h.postDelayed(task, retryDelayMs);
		}
		else
		{
			// Reaching here with the delay at 16000 means the retries are used up. The delay is
			// reset for the next uploadPendingFiles call.
			if (retryDelayMs >= 16000L)
				Log.e("TripDataUploader", "Maximum upload retries reached. Will no longer try upload for this attempt.");
			retryDelayMs = 1000L;
			uploading = false;//end job
		}
		// Failure count and restart flag are per batch, so they are cleared whichever branch ran.
		failedJobs = 0;
		pendingRestart = false;
	}


	void uploadStoredFiles(RemoteObjectCallback<File> callback)
	{
		File compFolder = new File(completeDir);
		if(compFolder.exists() && compFolder.isDirectory())
		{
			File[] files = compFolder.listFiles();
			// listFiles returns null if the folder cannot be read.
			for(File file : files)
				processFile(file, true, callback);
		}
	}


	private void processFile(File file, Boolean isRegister, RemoteObjectCallback<File> callback)
	{
		//check filename to find url
		String[] nameSplit = file.getName().split("\\.");
		String[] dataTypeSegments = nameSplit[0].split("_");
		// Names without exactly one "_" before the first dot are skipped and not counted as jobs.
		if(dataTypeSegments.length != 2)//invalid file
			return;

		//handle based on data type
		String dataType, token;
		dataType = dataTypeSegments[0];
		token = dataTypeSegments[1];
		// Only execLog files are zipped. A zip produced earlier still parses as "execLog_<token>"
		// and is sent as-is.
		if (!dataType.equals("execLog") || file.getName().endsWith("zip"))
			this.sendFile(token, dataType, file, callback);//process immediately
		else
		{
			//zip file
			boolean uploadAttempted = false;
			File zippedFile;
			try
			{
				zippedFile = new File(buildTimestampedPath(file, "zip"));
				zipFile(file, zippedFile);
				sendFile(token, dataType, zippedFile, callback);
				uploadAttempted = true;
			}
			catch(IOException e)
			{
				Log.e("TripDataUploader", e.toString());
			}
			// The original is deleted only once the zip exists and was queued, and only on the
			// batch path.
			if(uploadAttempted && isRegister)
			{
				if (!file.delete())
					Log.d("TripDataUploader", "Unable to delete " + file.getName());
			}
		}
	}


	//helper to build the proper export/upload filename
	private String buildTimestampedPath(File file, String extension)
	{
		Date uploadDate = new Date();
		Long tsLong = uploadDate.getTime();//timestamp
		String ts = tsLong.toString();
		String[] nameSplit = file.getName().split("\\.");
		// Keeps the text before the first dot and adds the current millisecond time, e.g.
		// "execLog_t.txt" becomes "execLog_t.<ms>.zip" in the same folder.
		return file.getParent() + "/" + nameSplit[0] + "." + ts + "." + extension;
	}


	//zips trip file
	private void zipFile(File file, File zippedFile) throws IOException
	{
		try (FileOutputStream fos = new FileOutputStream(zippedFile);
			 ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos)))
		{
			try (FileInputStream fis = new FileInputStream(file);
				 BufferedInputStream bis = new BufferedInputStream(fis, 8192))
			{
				byte[] buffer = new byte[8192];
				// A single entry carrying the source file's name.
				ZipEntry zipEntry = new ZipEntry(file.getName());
				zipOut.putNextEntry(zipEntry);
				int length;
				while ((length = bis.read(buffer,0,buffer.length)) != -1)
				{
					zipOut.write(buffer, 0, length);
				}
				zipOut.closeEntry();
			}
		}
	}


	private interface UploadAPIs
	{
		@Multipart
		@POST("/1/tripData/upload")
		Call<ResponseBody> uploadDataFile(
				@Header("x-api-key") String apiKey,
				@Query("userSessionToken") String sessionToken,
				@Query("dataType") String dataType,
				@Query("access_token") String accessToken,
				@Part MultipartBody.Part file,
				@Part("name") RequestBody name
		);
	}


	@SuppressWarnings("unchecked")
	private void sendFile(final String sessionToken, String dataType, final File file, @Nullable final RemoteObjectCallback<File> callback)
	{
		//mark upload as running and count the job
		uploading = true;
		// Counted before enqueue so the batch cannot end while this request is in flight.
		uploadJobsLeft++;

		//prep api call
		String baseUrl = Common.serverBaseUrl;
		OkHttpClient client = new OkHttpClient.Builder().build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		UploadAPIs uploadAPIs = retrofit.create(UploadAPIs.class);

		//do call
		String fileName = file.getName();
		// The file body is read when the request is sent, so it must still exist at that point.
		RequestBody requestFile = RequestBody.create(MediaType.parse("text/*"), file);
		MultipartBody.Part toSend = MultipartBody.Part.createFormData("upload", fileName, requestFile);
		RequestBody name = RequestBody.create(MediaType.parse("text/plain"), "image-type");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
		Call<ResponseBody> uploadDataFile = uploadAPIs.uploadDataFile(
				prefs.getString("com.solmenix.core.models.internal.PREF_API_KEY", null),
				sessionToken,
				dataType,
				prefs.getString("com.solmenix.core.models.internal.PREF_ACCESS_TOKEN", null),
				toSend, name);
		uploadDataFile.enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, Throwable t)
			{
				Log.e("TripDataUploader", t.toString());
				if(callback != null)
					callback.onError(new Throwable("Upload call failure."));
			}

			@Override
			public void onResponse(Call call, Response response)
			{
				if(response.isSuccessful())
				{
					if(callback != null)
						callback.onCallback(file);
				}
				else
				{
					Log.d("TripDataUploader","Upload fail for file " + fileName + ": code " + Integer.toString(response.code()) + "\n" + response.message());
					if(callback != null)
						callback.onError(new Throwable(response.message()));
				}
			}
		});
	}
}
