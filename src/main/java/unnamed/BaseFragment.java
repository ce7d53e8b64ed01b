package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the commons fragments. It adds nothing to the support Fragment: the screens use only
 * the Fragment API through it, so pagers and containers can hold any of them as a BaseFragment.
 */
public class BaseFragment extends Fragment {
}
