/*
 * Callback through which a fragment passes itself and its root view to a listener.
 */
package tdg.ru.canbus.lancia;

import android.support.v4.app.Fragment;
import android.view.View;

public interface FragmentViewListener
{
	void onFragmentView(Fragment source, View root);
}
