/*
 * Collects device information from the application, serialises it to JSON with the project's Gson
 * builder, and hands it back to the calling activity as a Result string under Consts.PARAM_RESULT.
 * It then finishes at once without showing anything. Any exception during collection or
 * serialisation is wrapped in the Result instead.
 */
package ru.obvonex.drivers10.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import ru.obvonex.drivers10.service.Consts;
import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.Result;
import ru.obvonex.drivers10.service.objects.GetInfoResult;
import ru.obvonex.drivers10.service.utils.CustomGsonBuilder;

public class GetInfoActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Result lastResult;
            Intent resultIntent = new Intent();
            try {
                GetInfoResult info = ((CustomApplication)getApplication()).getInfo();
                Gson gson = new CustomGsonBuilder().create();
                lastResult = new Result(gson.toJson(info));
            } catch (Exception e) {
                lastResult = new Result(e);
            }
            resultIntent.putExtra(Consts.PARAM_RESULT, lastResult.toString());
            // The caller receives the Result's own activity result code together with its full
            // text.
            setResult(lastResult.getActivityResultCode(), resultIntent);
            finish();
        }
}
