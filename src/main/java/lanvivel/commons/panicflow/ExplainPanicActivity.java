/*
 * Walks the user through a three-page explanation of a received panic alert, then hands off to
 * NewPanicHandlerActivity. The alert arrives in the "panic-message-key" extra. It is given to an
 * ExplainFragment placed in the action area and later passed on to the next screen. A "page x of
 * n" label is refreshed on every page change. onExplainDone, called by the skip button or through
 * PanicExplainListener, ends the flow. Every NomineeListener callback is an empty body here.
 */
package lanvivel.commons.panicflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.panichandlernew.NewPanicHandlerActivity;

import unnamed.ExplainFragment;
import unnamed.Nominee;
import unnamed.NomineeListener;
import unnamed.PanicAlert;
import unnamed.PanicExplainListener;
import unnamed.PanicExplainPagerAdapter;

public class ExplainPanicActivity
    extends CloveBaseActivity implements PanicExplainListener, NomineeListener {

  private static final String TAG = ExplainPanicActivity.class.getSimpleName();

  private PanicAlert panicMessage;
  FrameLayout actionLayout;
  Button skipButton;
  ViewPager viewPager;
  TextView indexText;
  /**
   * Used only to build the page label. It must match the number of pages PanicExplainPagerAdapter
   * serves.
   */
  final int pageCount = 3;

  @Override
  public String getScreenName() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_explain_panic);

    if (getIntent().hasExtra("panic-message-key")) {
      panicMessage = (PanicAlert) getIntent().getSerializableExtra("panic-message-key");
    }
    bindViews();
    setupPager();
  }

  private void bindViews() {
    skipButton = (Button) findViewById(R.id.panic_explain_skip);
    actionLayout = (FrameLayout) findViewById(R.id.panic_explain_action_layout);
    viewPager = (ViewPager) findViewById(R.id.panic_explain_view_pager);
    indexText = (TextView) findViewById(R.id.panic_explain_index);
  }

  /**
   * Handed to the pager adapter's constructor as the key it works with.
   */
  String sosNameKey = "bundle_sos_name";
  PanicExplainPagerAdapter adapter;

  private void setupPager() {
    adapter = new PanicExplainPagerAdapter(getSupportFragmentManager(), sosNameKey);
    viewPager.setAdapter(adapter);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {
      }

      @Override public void onPageSelected(int position) {
        // Positions start at zero, hence the +1. For example, position 2 formats as 3 of 3.
        String text = String.format(getString(R.string.panic_explain_page_index), position + 1, pageCount);
        indexText.setText(text);
      }

      @Override public void onPageScrollStateChanged(int state) {

      }
    });

    // The first page is showing before any page change arrives, so its label is set here directly.
    String text = String.format(getString(R.string.panic_explain_page_index), 1, pageCount);
    indexText.setText(text);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onExplainDone();
      }
    });

    // The action area holds an ExplainFragment built from the same alert this activity received.
    ExplainFragment explainFragment = ExplainFragment.newInstance(true, panicMessage);
    getSupportFragmentManager().beginTransaction().replace(R.id.panic_explain_action_layout, explainFragment).commitAllowingStateLoss();
  }

  @Override
  public PanicAlert getPanicReport() {
    return panicMessage;
  }

  @Override
  public void onExplainDone() {
    // Forwards the alert under the same key. The activity then finishes, so back does not return
    // to the explanation.
    Intent intent = new Intent(this, NewPanicHandlerActivity.class);
    intent.putExtra("panic-message-key", panicMessage);
    startActivity(intent);
    finish();
  }

  @Override
  public Context getContext() {
    // Hands out the application context rather than this activity.
    return getApplicationContext();
  }

  /**
   * Nominee selection and all the action callbacks below are accepted but do nothing on this
   * screen.
   */
  @Override public void onNomineeSelected(Nominee nominee) {

  }

  @Override public void onCallClicked() {

  }

  @Override public void onMessageClicked() {

  }

  @Override public void onLocationClicked() {

  }

  @Override public void onDirectionsClicked() {

  }

  @Override public void onDetailsClicked() {

  }
}
