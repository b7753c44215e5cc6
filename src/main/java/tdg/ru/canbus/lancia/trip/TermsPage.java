/*
 * Shows the terms of use with an accept button; pressing it saves the acceptance and relaunches
 * the app's launch activity. TabPagerController adds this page only while acceptance is missing,
 * so after the relaunch the page list is built without it.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class TermsPage extends BaseCanPage implements View.OnClickListener {



    @Override
    public int getIconRes() {
        return R.drawable.alert;
    }

    @Override
    public int getIconPressedRes() {
        // The same icon is used for the normal and the pressed state.
        return R.drawable.alert;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View result = inflater.inflate(R.layout.page_terms, null);

        Button button = (Button) result.findViewById(R.id.term_accept);
        button.setOnClickListener(this);

        return result;
    }

    @Override
    public void onCanData(int type, CanFrameParser frame) {
        // do nothing
    }

    @Override
    public void applyNightMode(boolean nightMode) {
        // do nothing
    }

    @Override
    public void onShow() {
        // do nothing
    }

    @Override
    public void reloadSettings() {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        // Acceptance is saved before the relaunch, so the new TabPagerController sees it and
        // leaves this page out.
        ApplicationPreferenceFragment.setLicenseAccepted(v.getContext(), true);
        Toast.makeText(v.getContext(), "THANK YOU, PLEASE RESTART APP", Toast.LENGTH_SHORT).show();
        // The launch intent of this app's own package, with CLEAR_TOP, brings its start activity
        // back and clears the activities above it.
        Intent mStartActivity = v.getContext().getPackageManager().getLaunchIntentForPackage(v.getContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        v.getContext().startActivity(mStartActivity);

    }
}
