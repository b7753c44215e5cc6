/*
 * Inflates the drawer menu and wires its preferences, stop and sniffer items to this fragment; the
 * sniffer item is hidden unless debug mode is on. Each click first launches the matching activity,
 * if there is one, and is then passed on to the listener set by the host.
 */
package tdg.ru.canbus.lancia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;
import tdg.ru.canbus.lancia.resources.MainPreferenceActivity;

public class MainMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by the hosting activity after the fragment is found; stays null until then.
     */
    private FragmentViewListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_frame, container, false);
        view.findViewById(R.id.main_mnu_preferences).setOnClickListener(this);
        view.findViewById(R.id.main_mnu_stop_close).setOnClickListener(this);
        if (!ApplicationPreferenceFragment.isDebugMode(inflater.getContext())) {
            view.findViewById(R.id.main_mnu_can_sniffer).setVisibility(View.GONE);
        }
        view.findViewById(R.id.main_mnu_can_sniffer).setOnClickListener(this);
        return view;
    }

    public void setListener(FragmentViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.main_mnu_preferences:
                startActivity(new Intent(view.getContext(), MainPreferenceActivity.class));
                break;
            case R.id.main_mnu_can_sniffer:
                startActivity(new Intent(view.getContext(), SnifferActivity.class));
                break;
        }
        // Before setListener is called, clicks only launch activities and the stop item does
        // nothing.
        if (listener != null) {
            listener.onFragmentView(this, view);
        }
    }
}
