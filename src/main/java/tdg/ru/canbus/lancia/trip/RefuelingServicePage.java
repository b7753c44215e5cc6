/*
 * Shows service alerts as a list filtered by one of seven categories, with a badge count on each
 * category button and a button to add a new record. createView must run first, because it sets
 * view and context, and loadAlerts, updateCounts and the click handlers all read them. loadAlerts
 * turns a category number into a set of service type ids and saves it as the last filter. It then
 * loads the alerts, sorted against the last odometer reading, from ServiceDao. A broadcast
 * receiver reloads the list with the saved filter, and it is registered only while the page is
 * shown. The add button opens a dialog of service types, and ServiceAddDialogListener handles the
 * pick.
 */
package tdg.ru.canbus.lancia.trip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.common.ServiceTypeAdapter;
import tdg.ru.canbus.lancia.common.drawitems.RSGroupButtonView;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ServiceRefuelingPreferenceFragment;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceItemAdapter;

/**
 * Страница со списком сервисных напоминаний.
 * Page with list of service alerts.
 *
 */
public class RefuelingServicePage extends BaseCanPage implements View.OnClickListener {
    /**
     * Распределение типов в категории
     * Types ids distribution in categories.
     */
    private final int[] refuelingIds = new int[]{1};
    /**
     * loadAlerts selects each array by category number: refueling 1, engine 2, filters 3, wheel 4,
     * support 5, other 6. updateCounts also counts each array for its group button, so an id
     * listed in two arrays would be counted under both.
     */
    private final int[] engineIds = new int[]{3, 4, 5, 7, 13, 24};
    private final int[] filterIds = new int[]{6, 8, 16, 25};
    private final int[] wheelIds = new int[]{9, 10, 11, 20, 21, 22, 26, 27};
    private final int[] supportIds = new int[]{2, 12, 14, 15, 17, 18, 19, 23};
    private final int[] otherIds = new int[]{28};

    /**
     * Режим день/ночь
     * Day\night mode
     */
    boolean nightMode;
    /**
     * Текущий контекст
     * Current context
     */
    Context context;
    /**
     * Элемент отображения
     * Element view
     */
    private View view;
    /**
     * Список типов
     * Service types list adapter
     */
    private ServiceTypeAdapter adapter;
    /**
     * Приёмщик сообщения об изменении списка
     * Receiver for change service alerts items event
     */
    private final BroadcastReceiver receiver = new RefuelingServiceChangeReceiver(this);

    @Override
    public int getIconRes() {
        return R.drawable.ic_note;
    }

    @Override
    public int getIconPressedRes() {
        return R.drawable.ic_note_selected;
    }

    /**
     * Order matters: context comes from the inflated view before the adapter, buttons and list are
     * built, because bindButtons, updateCounts and loadAlerts all read view and context.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.page_refueling_service, null);

        context = view.getContext();

        adapter = ServiceTypeAdapter.createServiceAdapter(context, true);

        bindButtons();
        // -1 makes loadAlerts reuse the filter stored in preferences, so the page reopens on the
        // last chosen category.
        loadAlerts(-1);

        return view;
    }

    /**
     * Загрузить список сервисных напоминаний с учётом фильтра
     * Load service alerts list filtered by category.
     *
     * @param category критерий отбора
     */
    void loadAlerts(int category) {
        // Negative values, such as the -1 from createView and from the change receiver, mean
        // "restore the saved filter".
        if (category < 0) {
            category = ServiceRefuelingPreferenceFragment.getLastRefuelingFilter(context);
        }

        // The category is written back on every call, so the next -1 call restores whatever
        // category was shown last.
        ServiceRefuelingPreferenceFragment.setLastRefuelingFilter(context, category);

        int[] ids = null;

        // Category 0 (the clear button) and any number outside 1..6 both leave ids null. For
        // example, 3 selects filterIds {6, 8, 16, 25}.
        switch (category) {
            case 0:
                ids = null;
                break;
            case 1:
                ids = refuelingIds;
                break;
            case 2:
                ids = engineIds;
                break;
            case 3:
                ids = filterIds;
                break;
            case 4:
                ids = wheelIds;
                break;
            case 5:
                ids = supportIds;
                break;
            case 6:
                ids = otherIds;
                break;
            default:
                break;
        }
        // The last odometer value is passed to getAlertsSorted together with the selected type
        // ids.
        int lastOdometer = SensorPreferenceFragment.getLastOdometer(context);

        ListView list = (ListView) view.findViewById(R.id.icr_refueling_list);
        ServiceDao serviceManager = new ServiceDao(context);

        // When the DAO returns null, the list keeps whatever adapter it already had.
        List alertItems = serviceManager.getAlertsSorted(lastOdometer, ids);
        if (alertItems != null) {
            // This local list adapter shadows the field, which holds the service types for the add
            // dialog; the field is not changed here.
            ServiceItemAdapter adapter = new ServiceItemAdapter(view.getContext(), alertItems);
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            serviceManager.close();
        }
    }

    private void bindButtons() {
        ImageView addNew = (ImageView) view.findViewById(R.id.rs_btn_add_new);
        addNew.setOnClickListener(this);

        RSGroupButtonView button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_clear);
        button.setOnClickListener(this);

        // Besides filling the badges, updateCounts attaches this page as click listener to the six
        // category buttons.
        updateCounts();
    }

    /**
     * Opens one DAO for all six queries and closes it at the end. Each badge gets the size of
     * getActiveAlerts for its id array. Within this document it runs only through bindButtons from
     * createView, so the badges are set when the view is built.
     */
    private void updateCounts() {
        ServiceDao serviceManager = new ServiceDao(context);
        RSGroupButtonView button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_refueling);
        button.setOnClickListener(this);
        int count = serviceManager.getActiveAlerts(refuelingIds).size();
        button.setAlertCount(count);

        button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_engine);
        button.setOnClickListener(this);
        count = serviceManager.getActiveAlerts(engineIds).size();
        button.setAlertCount(count);

        button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_filters);
        button.setOnClickListener(this);
        count = serviceManager.getActiveAlerts(filterIds).size();
        button.setAlertCount(count);

        button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_wheel);
        button.setOnClickListener(this);
        count = serviceManager.getActiveAlerts(wheelIds).size();
        button.setAlertCount(count);

        button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_support);
        button.setOnClickListener(this);
        count = serviceManager.getActiveAlerts(supportIds).size();
        button.setAlertCount(count);

        button = (RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_other);
        button.setOnClickListener(this);
        count = serviceManager.getActiveAlerts(otherIds).size();
        button.setAlertCount(count);
        serviceManager.close();
    }

    @Override
    public void onCanData(int type, CanFrameParser frame) {

    }

    /**
     * false marks the page on screen, so the receiver listens only while the page is visible.
     * setup first calls setHidden(true) on every page, so unregister can come before any register;
     * the catch covers the throw that unregistering an unknown receiver causes.
     */
    @Override
    public void setHidden(boolean hidden) {
        if (!hidden) {
            // The change receiver answers this action by calling loadAlerts(-1), so a matching
            // broadcast refreshes the list with the saved filter.
            context.registerReceiver(receiver, new IntentFilter("tdg.ru.canbus.lancia.refueling_change"));
        } else {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ex) {
                // do nothing
            }
        }
        super.setHidden(hidden);
    }

    @Override
    public void applyNightMode(boolean nightMode) {
        // The value is only stored here; ServiceAddDialogListener passes it on to the editor
        // activity.
        this.nightMode = nightMode;
    }

    @Override
    public void onShow() {

    }

    /**
     * Unregisters again in case release comes while the page is visible; the catch absorbs the
     * exception when the receiver is already unregistered.
     */
    @Override
    public void release() {
        super.release();
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ex) {
            // do nothing
        }
    }

    @Override
    public void reloadSettings() {
    }

    /**
     * Group buttons map onto loadAlerts categories 0..6 in the same order as its switch.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rs_btn_add_new:
                // The dialog lists the service types from the field adapter;
                // ServiceAddDialogListener uses the picked item's id to open the editor.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.add);
                builder.setAdapter(adapter, new ServiceAddDialogListener(this));
                builder.show();
                break;
            case R.id.rs_btn_grp_clear:
                loadAlerts(0);
                break;
            case R.id.rs_btn_grp_refueling:
                loadAlerts(1);
                break;
            case R.id.rs_btn_grp_engine:
                loadAlerts(2);
                break;
            case R.id.rs_btn_grp_filters:
                loadAlerts(3);
                break;
            case R.id.rs_btn_grp_wheel:
                loadAlerts(4);
                break;
            case R.id.rs_btn_grp_support:
                loadAlerts(5);
                break;
            case R.id.rs_btn_grp_other:
                loadAlerts(6);
                break;
            default:
                break;
        }
    }
}
