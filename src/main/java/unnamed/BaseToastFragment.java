package unnamed;

import android.widget.Toast;

/**
 * Base of the fragments that tell the user things by toast.
 */
public class BaseToastFragment extends BaseFragment {

    public Toast makeToast(String message, int duration) {
        return Toast.makeText(getActivity(), message, duration);
    }

    public Toast makeResourceToast(int resId, int duration) {
        return Toast.makeText(getActivity(), resId, duration);
    }
}
