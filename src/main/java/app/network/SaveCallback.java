/*
 * Receives the asynchronous script response started by NetworkHelper.downloadJs. It passes the
 * body back to that helper's saveResponse, along with the save type, url and file name captured at
 * construction.
 */
package app.network;

import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import app.common.util.logging.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SaveCallback implements Callback<String> {

    public final NetworkHelper owner;
    public final int saveType;
    public final String url;
    public final String fileName;

    public SaveCallback(final NetworkHelper ref, int type, String url, String filename) {
        owner = ref;
        saveType = type;
        this.url = url;
        fileName = filename;
    }

    /**
     * For a non-success status Retrofit's body() is null, which saveResponse treats as empty and
     * skips. Save types 1 and 2 both delegate; any other type only logs.
     */
    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        String out = response.body();
        OTLogger.e("NetworkCall", LogUtils.builder(" out is null? = ").append(StringUtils.isNullOrEmpty(out)).toString());
        if (saveType == 1) {
            owner.saveResponse(saveType, out, url, fileName);
        } else if (saveType == 2) {
            owner.saveResponse(saveType, out, url, fileName);
        } else {
            OTLogger.e("NetworkCall", LogUtils.builder(" wrong save type = ").append(saveType).toString());
        }
    }

    /**
     * Transport failures are only logged; nothing retries or writes a file.
     */
    @Override
    public void onFailure(Call<String> call, Throwable t) {
        OTLogger.e("NetworkCall", LogUtils.builder(" network call response error out = ").append(t.getMessage()).toString());
    }
}
