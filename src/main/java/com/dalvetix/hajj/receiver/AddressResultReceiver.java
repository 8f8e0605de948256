/*
 * Hands results sent to an Android ResultReceiver to the Context that created it, passing the
 * result code and the string stored under Constants.RESULT_DATA_KEY to onReceiveAddress.
 */
package com.dalvetix.hajj.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dalvetix.hajj.constant.Constants;

@SuppressLint("ParcelCreator")
public class AddressResultReceiver extends ResultReceiver {

    private final AddressReceiverListener listener;

    public AddressResultReceiver(Context context, Handler handler) {
        super(handler);

        // The Context itself becomes the listener, so a Context that lacks the interface fails
        // here at construction rather than on the first result.
        if (context instanceof AddressReceiverListener) {
            listener = (AddressReceiverListener) context;
        } else {
            throw new RuntimeException("Your " + context.getClass().getSimpleName() + " class must implements " + AddressReceiverListener.class.getSimpleName());
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A missing key passes null as the address.
        listener.onReceiveAddress(resultCode, resultData.getString(Constants.RESULT_DATA_KEY));
    }

    public interface AddressReceiverListener {

        void onReceiveAddress(int resultCode, String address);
    }
}
