/*
 * Shows the info_popup layout as a small window and resizes it once attached: 80% of the screen
 * wide, 10% high, centred horizontally near the bottom. It then posts a PopUpFinisher for this
 * activity to run after 2000 ms.
 */
package tdg.ru.canbus.lancia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * PopUp message
 */
public class LanciaPopUp extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_popup);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        final View decor = this.getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decor.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner. On a 1024x600
        // display this gives width 819, height 60, x = 102 and y = 600 - 60 - 102 = 438.
        int width = (int) (dm.widthPixels * 0.8);
        int height = (int) (dm.heightPixels * 0.1);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // centred horizontally, with the same margin above the bottom edge
        params.x = (dm.widthPixels - width) / 2;
        params.y = dm.heightPixels - height - params.x;
        params.width = width;
        params.height = height;
        getWindowManager().updateViewLayout(decor, params);

        new Handler().postDelayed(
                new PopUpFinisher(this), 2000);
    }
}
