package com.talnedor.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.talnedor.MyApplication;
import com.talnedor.R;

import java.util.HashMap;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One request: callers fill fieldMap, pass api().getData(path, fieldMap) to callApi and get the
 * answer back on the main thread.
 */
public class RetrofitHelper {
    public final HashMap<String, String> fieldMap = new HashMap<String, String>();

    /**
     * The server address is the base_url string resource and must end with "/".
     */
    public API api() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(MyApplication.instance.getString(R.string.base_url))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(API.class);
    }

    /**
     * A 2xx answer goes to onSuccess. Any other HTTP code goes to onError with that code and its
     * reason phrase; no answer at all (no connection, timeout) goes to onError with code 0.
     */
    public void callApi(Call<ResponseBody> call, final ConnectionCallBack callBack) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callBack.onSuccess(response);
                } else {
                    callBack.onError(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callBack.onError(0, t.getMessage());
            }
        });
    }

    public interface ConnectionCallBack {
        void onSuccess(Response<ResponseBody> response);

        void onError(int code, String message);
    }
}
