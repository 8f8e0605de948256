/*
 * Turns a latitude and longitude into an address with android.location.Geocoder and sends it, or
 * what went wrong, back to the ResultReceiver that came with the intent.
 */
package com.dalvetix.hajj.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.dalvetix.hajj.constant.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    public FetchAddressIntentService() {
        // The name passed to IntentService names the worker thread that runs onHandleIntent.
        super(FetchAddressIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // deliverResult sends to this receiver on every path below. Coordinates missing from the
        // intent default to 0, so such a request is looked up at 0, 0 instead of being refused.
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);
        double latitude = intent.getDoubleExtra(Constants.LOCATION_DATA_LATITUDE, 0);
        double longitude = intent.getDoubleExtra(Constants.LOCATION_DATA_LONGITUDE, 0);

        // Each failure path returns right after delivering, so the receiver gets exactly one
        // result per intent.
        if (!Geocoder.isPresent()) {
            deliverResult(receiver, Constants.FAILURE_RESULT, "No geocoder available");
            return;
        }
        List<Address> addresses;
        try {
            // Asks for at most one address. IOException covers an unreachable geocoding service;
            // IllegalArgumentException covers coordinates out of range.
            addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            deliverResult(receiver, Constants.FAILURE_RESULT, "Geocoder service not available");
            return;
        } catch (IllegalArgumentException e) {
            deliverResult(receiver, Constants.FAILURE_RESULT,
                    "Invalid latitude or longitude used. Latitude = " + latitude + ", Longitude = " + longitude);
            return;
        }

        if (addresses == null || addresses.isEmpty()) {
            deliverResult(receiver, Constants.FAILURE_RESULT, "No address found");
        } else {
            Address address = addresses.get(0);
            List<String> addressLines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressLines.add(address.getAddressLine(i));
            }
            deliverResult(receiver, Constants.SUCCESS_RESULT, TextUtils.join("\n", addressLines));
        }
    }

    private void deliverResult(ResultReceiver receiver, @Constants.ResultCode int resultCode, String message) {
        Bundle bundle = new Bundle();
        // The address and every failure text travel under the same key. Only the result code tells
        // them apart.
        bundle.putString(Constants.RESULT_DATA_KEY, message);
        receiver.send(resultCode, bundle);
    }
}
