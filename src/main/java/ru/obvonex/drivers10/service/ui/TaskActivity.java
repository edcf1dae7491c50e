/*
 * Runs one JSON request through the application's service on a background Task and hands the
 * outcome back to the calling activity. onCreate either fails at once with a Result of code 1 when
 * the service is not active, or starts the Task; onTaskFinished then calls applyResult, which
 * packs the Result into the returned Intent and finishes the activity.
 */
package ru.obvonex.drivers10.service.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.obvonex.drivers10.service.Consts;
import ru.obvonex.drivers10.service.CustomApplication;
import ru.obvonex.drivers10.service.R;
import ru.obvonex.drivers10.service.Result;
import ru.obvonex.drivers10.service.utils.Task;

public class TaskActivity extends Activity implements Task.OnTaskFinishedListener {

    private static final int REQUEST_PROCESS_JSON = 1;
    /**
     * Set either directly in onCreate or by the Task's run(), and read by applyResult only after
     * one of those assignments.
     */
    private Result result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!((CustomApplication)getApplication()).isServiceActive()) {
            result = new Result(1, getString(R.string.service_not_active), null);
            applyResult();
        } else {
            Bundle extras = getIntent().getExtras();
            final String request = extras.getString(Consts.PARAM_REQUEST);
            Task task = new Task() {
                @Override
                public void run() {
                    result = ((CustomApplication)getApplication()).service().processJson(request);
                }
            };
            Task.startNewTask(task, this, REQUEST_PROCESS_JSON);
        }
    }

    @Override
    public void onTaskFinished(int requestCode) {
        if(requestCode == REQUEST_PROCESS_JSON){
            applyResult();
        }
    }

    private void applyResult() {
        Intent data = new Intent();
        data.putExtra(Consts.PARAM_RESULT, result.toString());
        setResult(result.getActivityResultCode(), data);
        finish();
    }
}
