/*
 * Supplies one Page fragment for each entry in PAGES. Each page's position is stored under the
 * caller's key, and that key's name is stored under "page-key", so a Page finds its index without
 * knowing the key in advance.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * The three pages explaining what to do for a panic alert. Each page gets its number under the
 * key given.
 */
public class PanicExplainPagerAdapter extends FragmentPagerAdapter {
    /**
     * The order of this array is the page order, and the pager shows positions 0 to 2.
     */
    private static final int[] PAGES = {R.string.panic_explain_1, R.string.panic_explain_2, R.string.panic_explain_3};
    private final String pageKey;

    public PanicExplainPagerAdapter(FragmentManager fragmentManager, String pageKey) {
        super(fragmentManager);
        this.pageKey = pageKey;
    }

    @Override
    public Fragment getItem(int position) {
        Page page = new Page();
        Bundle args = new Bundle();
        args.putInt(pageKey, position);
        args.putString("page-key", pageKey);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    /**
     * One page: its explanation text.
     */
    public static class Page extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = (TextView) inflater.inflate(R.layout.panic_explain_page, container, false);
            // A two-step read: first the key name, then the position stored under it, which
            // indexes PAGES; position 2 shows panic_explain_3.
            text.setText(PAGES[getArguments().getInt(getArguments().getString("page-key"))]);
            return text;
        }
    }
}
