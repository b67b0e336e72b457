/*
 * Runs one API request off the UI thread. The request gets its version, timestamp and sign
 * arguments, is sent to the host configured for the context, and its reply or failure becomes a
 * ResponsePacket. The packet goes to the registered listener, which is also told when the task is
 * cancelled.
 */
package com.quanerix.mywine;

import android.content.Context;
import android.os.AsyncTask;

import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.ServerException;
import com.quanerix.mywine.trans.TransServer;

public class AsyncTaskRequestAPI extends AsyncTask<RequestPacket, Void, ResponsePacket> {
    private Context context;
    private OnAsyncTaskEventListener onAsyncTaskListener = null;

    public OnAsyncTaskEventListener getOnAsyncTaskListener() {
        return onAsyncTaskListener;
    }

    public void setOnAsyncTaskListener(OnAsyncTaskEventListener onAsyncTaskListener) {
        this.onAsyncTaskListener = onAsyncTaskListener;
    }

    public AsyncTaskRequestAPI(Context _context){
        this.context = _context;
    }

    @Override
    protected ResponsePacket doInBackground(RequestPacket... params) {
        // Only the first packet is used, and any further ones are ignored.
        RequestPacket request = params[0];
        final ResponsePacket response = new ResponsePacket();

        TransServer server = new TransServer(Utility.getHttpServerHost(this.context));
        ApiUtils.packagingArgument(request);
        // The handler callbacks fill the shared response object, which is returned once request
        // returns.
        server.request(request, new ResponseHandler() {
            @Override
            public void onError(Object sender,RequestPacket request, Exception e) {
                response.Error = new ResponseError();
                // The class is compared exactly, so only ServerException itself maps to the server
                // error, while subclasses and all other exceptions map to the network error. Code
                // holds the string resource id and Message holds its localized text.
                if (e.getClass().equals(ServerException.class)){
                    response.Error.Code = R.string.alert_ServerErr;
                    response.Error.Message = context.getString(R.string.alert_ServerErr);
                } else {
                    response.Error.Code = R.string.alert_NetWorkErr;
                    response.Error.Message = context.getString(R.string.alert_NetWorkErr);
                }
            }

            @Override
            public void onReceive(Object sender,RequestPacket request, String responseString) {
                // A null result from parseJson means the body carries no error, and only in that
                // case is the raw body kept.
                response.Error = ResponseError.parseJson(responseString);
                if (response.Error == null) {
                    response.ResponseHTML = responseString;
                }
            }
        });
        return response;
    }

    @Override
    protected void onPostExecute(ResponsePacket response) {
        // The listener is optional, and with none set the result is dropped.
        if (onAsyncTaskListener != null)
            onAsyncTaskListener.OnPostExecute(response);
    }

    @Override
    protected void onCancelled() {
        if (onAsyncTaskListener != null)
            onAsyncTaskListener.onCancelled();
    }
}
