package lanvivel.commons.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lanvivel.commons.R;

/**
 * Opened by tapping a message's notification: shows its title and text, and "Open" goes on to the
 * screen the message is about ("navigation_intent"), when the app has that screen.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ((TextView) findViewById(R.id.notification_title_tv)).setText(getIntent().getStringExtra("notification_title"));
        ((TextView) findViewById(R.id.notification_message_tv)).setText(getIntent().getStringExtra("notification_message"));
        findViewById(R.id.notification_open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent navigation = getIntent().getParcelableExtra("navigation_intent");
                if (navigation != null && navigation.resolveActivity(getPackageManager()) != null)
                    startActivity(navigation);
                finish();
            }
        });
    }
}
