package eu.ralvavik.edgesenseplus.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Answers the host's condition query: satisfied when the squeeze passed through matches the
 * squeeze type stored in the condition's bundle.
 */
public class QueryReceiver extends BroadcastReceiver {

    // Locale result codes: satisfied, unsatisfied, unknown
    static final int RESULT_CONDITION_SATISFIED = 16;
    static final int RESULT_CONDITION_UNSATISFIED = 17;
    static final int RESULT_CONDITION_UNKNOWN = 18;

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = "eu.ralvavik.edgesenseplus.extra.SQUEEZE_TYPE";
        Bundle condition = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        Bundle passThrough = intent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
        String wanted = condition == null ? null : condition.getString(key);
        String squeeze = passThrough == null ? null : passThrough.getString(key);

        if (wanted == null || squeeze == null) {
            setResultCode(RESULT_CONDITION_UNKNOWN);
        } else if (wanted.equals(squeeze)) {
            setResultCode(RESULT_CONDITION_SATISFIED);
        } else {
            setResultCode(RESULT_CONDITION_UNSATISFIED);
        }
    }
}
