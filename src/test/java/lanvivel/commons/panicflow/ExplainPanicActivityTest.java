/*
 * Opens the panic explanation pager with a PanicAlert and checks that it pages through three
 * screens. Skip then opens NewPanicHandlerActivity with the same alert and finishes the pager.
 */
package lanvivel.commons.panicflow;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lanvivel.commons.R;
import lanvivel.commons.panichandlernew.NewPanicHandlerActivity;
import unnamed.PanicAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExplainPanicActivityTest {

    @Test
    public void explainsThenOpensThePanic() throws Exception {
        // The last argument is the panic code that is checked on the handler's intent at the end.
        PanicAlert alert = new PanicAlert("1", "Asha", "12.9716", "77.5946", "MG Road", true, 0, "P1");
        Activity explain = AppHost.start(new Intent(AppHost.app(), ExplainPanicActivity.class).putExtra("panic-message-key", alert)).get();

        String screen = AppHost.screen(explain);
        // The screen text is passed as the assertion message, so a failure shows the whole screen.
        assertTrue(screen, screen.contains("Someone in your network pressed the panic button."));
        assertTrue(screen, screen.contains("1 of 3"));
        assertTrue(screen, screen.contains("Asha needs your help!"));
        ((ViewPager) explain.findViewById(R.id.panic_explain_view_pager)).setCurrentItem(2);
        // Index 2 is the third page; after one unit the counter reads 3 of 3.
        AppHost.wait(1);
        assertTrue(AppHost.screen(explain).contains("3 of 3"));

        explain.findViewById(R.id.panic_explain_skip).performClick();
        // Skip, pressed on the last page, starts the handler and finishes the pager.
        Intent next = shadowOf(explain).getNextStartedActivity();
        assertEquals(NewPanicHandlerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("P1", ((PanicAlert) next.getSerializableExtra("panic-message-key")).getPanicCode());
        assertTrue(explain.isFinishing());
    }
}
