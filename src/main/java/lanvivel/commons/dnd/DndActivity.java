/*
 * Hosts DndFragment and, when it reports a result, marks the DND step done, returns RESULT_OK to
 * the caller and closes.
 */
package lanvivel.commons.dnd;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import lanvivel.commons.R;

import unnamed.AppPreferences;
import unnamed.DndFragment;

public class DndActivity extends AppCompatActivity implements DndFragment.DndResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dnd);
        // Replace clears the container first, so a recreated activity ends up with a single
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.dnd_fragment_container, DndFragment.newInstance(null, null)).commit();
    }

    @Override
    public void onResult(Uri dndResultUri) {
        // The uri is not used; the result is set before finish so the caller receives it.
        setResult(RESULT_OK);
        AppPreferences.setDndDone(this, true);
        finish();
    }
}
