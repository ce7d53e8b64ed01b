/*
 * Keeps the inbox messages in one shared in-memory list. The list is loaded lazily from
 * SharedPreferences as JSON on first use and written back in full after each added message.
 * getMessages and addMessage both load first while the list is null. addMessage puts the new
 * message at the front, saves, then posts an InboxUpdatedEvent on the bus so listeners can
 * refresh.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import lanvivel.commons.inbox.model.InboxMessageModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageStore {
  private final static String TAG = "InboxMessageStore";
  private static InboxMessageStore instance = new InboxMessageStore();
  private ArrayList<InboxMessageModel> messages = null;
  Gson gson = new Gson();

  private InboxMessageStore() {

  }

  public static synchronized InboxMessageStore getInstance() {
    return instance;
  }

  private void saveMessages(Context context) {
    SharedPreferences sharedPrefs = context
        .getApplicationContext()
        .getSharedPreferences(
            "clove-inbox-preferences", Context.MODE_PRIVATE);
    try {
      if (messages != null) {
        String jsonString = gson.toJson(messages);
        // commit writes synchronously on the calling thread, and the whole list is rewritten each
        // time.
        sharedPrefs.edit().putString("clove-inbox", jsonString).commit();
      }
    } catch (Exception e) {
      // saving is best effort; failures are ignored
    }
  }

  private void loadMessages(Context context) {
    SharedPreferences sharedPrefs = context
        .getApplicationContext()
        .getSharedPreferences(
            "clove-inbox-preferences", Context.MODE_PRIVATE);
    String jsonString = sharedPrefs.getString("clove-inbox", null);
    if (jsonString == null) {
      messages = new ArrayList<InboxMessageModel>();
    } else {
      messages = gson.fromJson(jsonString,
          new TypeToken<List<InboxMessageModel>>() {
          }.getType());
    }
  }

  /**
   * Returns the cached list itself, so callers' changes show in later calls but reach storage only
   * when addMessage next saves.
   */
  public ArrayList<InboxMessageModel> getMessages(Context context) {
    if (messages == null) {
      loadMessages(context);
    }
    return messages;
  }

  public void addMessage(Context context, InboxMessageModel message) {
    if (messages == null) {
      loadMessages(context);
    }
    messages.add(0, message);// first message will be most recent.

    saveMessages(context);
    BusProvider.getInstance().getBus().post(new InboxUpdatedEvent());
  }
}
