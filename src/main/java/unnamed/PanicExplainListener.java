package unnamed;

import android.content.Context;

/**
 * The host of the panic explanation (ExplainFragment), told when the user has read it.
 */
public interface PanicExplainListener {
    PanicAlert getPanicReport();

    void onExplainDone();

    Context getContext();
}
