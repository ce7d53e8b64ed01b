/*
 * Joins the bodies of every part of an incoming SMS and posts the first standalone six-digit run
 * in that text as an OtpReceivedEvent on the shared bus.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an incoming SMS and posts the 6-digit verification code in it as {@link OtpReceivedEvent}.
 */
public class SmsOtpReceiver extends BroadcastReceiver {
    private static final Pattern OTP = Pattern.compile("\\b\\d{6}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        // Parts are joined before matching, so a code split across the segments of a multi-part
        // SMS is still found.
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(message.getMessageBody());
        }
        Matcher code = OTP.matcher(text);
        if (code.find()) {
            BusProvider.getInstance().getBus().post(new OtpReceivedEvent(code.group()));
        }
    }
}
