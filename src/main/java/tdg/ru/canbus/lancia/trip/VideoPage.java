/*
 * Shows a camera video source in a frame, with a three-level parking gauge drawn over it when the
 * source is 1. createView sets up the AV controller and the views. setHidden(false) starts the
 * stored source and adds a CameraRender, and setHidden(true) stops the source and removes the
 * camera view. Climate frames of type 984 set the gauge levels, which are drawn through the
 * renderer callbacks. The switch button moves to the source returned by resolveSourceChange and
 * saves it.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.ClimateControl;
import tdg.ru.canbus.lancia.common.controls.CameraRender;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.ParkingGauge;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;
import tdg.ru.canbus.lancia.resources.RK30PreferenceFragment;

/**
 * Страница с видео. Парктроник с 3-мя уровнями.
 *
 * Page with video display. With park assist display.
 *
 */
public class VideoPage extends BaseCanPage implements
        View.OnClickListener, ViewRenderer, RenderSource {

    // Drawing park assist.
    private ParkingGauge drawer;

    /**
     * Non-null only while the page is shown: setHidden(false) creates it and setHidden(true)
     * releases it.
     */
    private CameraRender cameraRender;

    private FrameLayout signalFrame;

    private ViewDraw parkingDraw;

    /**
     * Observed video source.
     */
    private int videoSource = -1;

    // Current context.
    private Context context;

    // Is this control created.
    private boolean created;

    /**
     * Created in createView; until then the null checks turn the source calls and the show branch
     * of setHidden into no-ops.
     */
    private AvController videoSdk;

    @Override
    public int getIconRes() {
        return R.drawable.video;
    }

    @Override
    public int getIconPressedRes() {
        return R.drawable.video_selected;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View result = inflater.inflate(R.layout.page_video, null);

        context = result.getContext();
        videoSdk = new AvController(context);

        bindViews(result);

        created = true;

        return result;
    }

    private void bindViews(View view) {
        parkingDraw = (ViewDraw) view.findViewById(R.id.parking_draw);
        // A fully transparent background, so only the gauge drawing covers the video frame under
        // it.
        parkingDraw.setBackgroundColor(0x00000000);
        signalFrame = (FrameLayout) view.findViewById(R.id.signalshow);
        view.findViewById(R.id.switch_video_source).setOnClickListener(this);

        // The switch button is hidden unless both sources are configured.
        if (!RK30PreferenceFragment.isBothSourcesConfigured(context)) {
            view.findViewById(R.id.switch_video_source).setVisibility(View.GONE);
        }

        drawer = new ParkingGauge(context);

        drawer.setRotation(ParkingGauge.rotationMode);

        drawer.initLevelThird(15);
        drawer.initLevelFirst(15);
        drawer.initLevelSecond(15);
    }

    /**
     * Only the new size is used: right takes the width, and height takes the smaller of the two.
     * Width 40 and height 25 give right 40 and height 25.
     */
    @Override
    public void onLayoutSized(int width, int height, int oldWidth, int oldHeight) {
        drawer.setTop(0);
        drawer.setLeft(0);
        drawer.setRight(width);
        drawer.setHeight(Math.min(width, height));
    }

    @Override
    public void onCanData(int type, CanFrameParser frame) {
        // Type 984 frames are cast to ClimateControl. Zone 1 feeds the second level, zone 2 the
        // first and zone 3 the third.
        switch (type) {
            case 984:
                ClimateControl climate = (ClimateControl) frame;
                drawer.setLevelSecond(climate.getZone1Setting());
                drawer.setLevelFirst(climate.getZone2Setting());
                drawer.setLevelThird(climate.getZone3Setting());
                break;
        }
    }

    @Override
    public void draw(Context context, Canvas canvas, Paint paint) {
        drawer.draw(canvas, paint);
    }

    @Override
    public int getFrameRate() {
        return 30; // 30 fps
    }

    /**
     * true means the page is left: the source is stopped and the camera view released. false
     * means the page is on screen.
     */
    @Override
    public void setHidden(boolean hidden) {
        if (hidden) {
            stopSource();
            if (cameraRender != null) {
                cameraRender.releaseCamera();
                cameraRender = null;
                signalFrame.removeAllViews();
            }
        } else {
            if (videoSdk != null) {
                int oldVideoSource = RK30PreferenceFragment.getLastOpenedSource(context);

                // When a different source resolves, that source is stopped once, but
                // videoSource ends as the stored value.
                int newVideoSource = RK30PreferenceFragment.resolveSourceChange(context, oldVideoSource);
                if (oldVideoSource != newVideoSource) {
                    videoSource = newVideoSource;
                    stopSource();
                }
                videoSource = oldVideoSource;

                // Starts the stored source and sets the gauge visibility for source 1 before the
                // camera view is added.
                refreshVideo();

                if (cameraRender == null) {
                    cameraRender = new CameraRender(context);
                    signalFrame.addView(cameraRender);
                }
            }
        }

        // The gauge overlay shows only while the page is visible with source 1; a hidden page, or
        // source 0, gives GONE.
        parkingDraw.setVisibility((hidden || videoSource != 1)
                ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Acts on the current videoSource, so callers change videoSource before or after this call to
     * choose which source stops.
     */
    private void stopSource() {
        if (videoSdk != null) {
            videoSdk.stopSource(context, videoSource);
        }
    }

    private void refreshVideo() {
        if (videoSdk != null) {
            drawer.setVisible(videoSource == 1);
            drawer.invalidate();
            parkingDraw.invalidate();
            videoSdk.startSource(context, videoSource);
        }
    }

    private void switchSource() {

        // Unlike setHidden, this stops the old source, keeps the new one and saves it as last
        // opened, so the next setHidden(false) starts it.
        int newSource = RK30PreferenceFragment.resolveSourceChange(context, videoSource);
        if (videoSource != newSource) {
            stopSource();
            videoSource = newSource;
            RK30PreferenceFragment.setLastOpenedSource(context, videoSource);
            refreshVideo();
        }
    }

    /**
     * Follows the gauge's dirty flag, not the setHidden calls.
     */
    @Override
    public boolean isActive() {
        return drawer.isDirty();
    }

    @Override
    public void applyNightMode(boolean nightMode) {
    }

    @Override
    public ViewRenderer getRenderer() {
        return this;
    }

    /**
     * Nothing undoes this registration.
     */
    @Override
    public void onShow() {
        parkingDraw.setInvalidateListener(this);
    }

    @Override
    public void reloadSettings() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_video_source:
                switchSource();
                break;
        }
    }
}
