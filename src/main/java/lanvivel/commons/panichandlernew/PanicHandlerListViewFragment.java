/*
 * Shows the person in need (photo, name and a collapsible description) above a RecyclerView of
 * nominees, plus a share-location control. The host activity must implement NomineeListener, and
 * that listener is handed to NomineeAdapter when the first NomineeResponse arrives through
 * updateNomineeList. The access key used for sharing is supplied separately through setAccessKey.
 * The share click casts the host to NewPanicHandlerActivity and shares its panic message together
 * with the key. Tapping the photo opens a dialog with a larger version.
 */
package lanvivel.commons.panichandlernew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;

import java.util.ArrayList;

import unnamed.BaseFragment;
import unnamed.ImageLoader;
import unnamed.IntentLauncher;
import unnamed.Nominee;
import unnamed.NomineeAdapter;
import unnamed.NomineeDetails;
import unnamed.NomineeListener;
import unnamed.NomineeResponse;

public class PanicHandlerListViewFragment extends BaseFragment {

  private RecyclerView.LayoutManager layoutManager;
  private NomineeAdapter adapter;
  private RecyclerView recyclerView;
  private NomineeListener listener;
  private ImageView userPhoto;
  private TextView userName;
  private TextView userDetails;
  private ImageView expandArrow;
  private TextView shareLocationUrl;
  /**
   * Tracks whether the description is expanded. It is reset to collapsed each time the view is
   * created.
   */
  private boolean expanded;
  /**
   * Stays null until setAccessKey is called. Until then, share clicks show a toast instead.
   */
  private String accessKey;
  private String userDisplayName;
  /**
   * Set by bindUserDetails and reused by the enlarged-photo dialog. A null value makes the dialog
   * show the default picture.
   */
  private String photoUrl;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getArguments();
  }

  @Override
  public void onAttach(Context context) {
    // Fails fast with a RuntimeException if the host does not implement NomineeListener, before
    // any adapter could be given a wrong listener.
    if (!(context instanceof NomineeListener)) {
      throw new RuntimeException(PanicHandlerListViewFragment.class.getSimpleName()
          + " must implement interface "
          + NomineeListener.class.getSimpleName());
    }
    listener = (NomineeListener) context;
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_panic_handler_list_view, container, false);
    recyclerView = (RecyclerView) v.findViewById(R.id.panic_handler_list_recycler_view);
    userPhoto = (ImageView) v.findViewById(R.id.panic_handler_user_photo_iv);
    userName = (TextView) v.findViewById(R.id.panic_handler_user_name_tv);
    userDetails = (TextView) v.findViewById(R.id.panic_handler_user_details_tv);
    expandArrow = (ImageView) v.findViewById(R.id.panic_handler_user_info_arrow_iv);
    shareLocationUrl = (TextView) v.findViewById(R.id.share_location_url_tv);
    shareLocationUrl.setVisibility(View.VISIBLE);
    shareLocationUrl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Sharing needs both the access key and the host's panic message. The host is assumed to
        // be NewPanicHandlerActivity.
        if(accessKey != null) {
          NewPanicHandlerActivity activity = (NewPanicHandlerActivity) getActivity();
          IntentLauncher.shareLocation(getActivity(), accessKey, activity.getPanicMessage());
        } else {
          CloveBaseActivity.makeToast(getActivity(), getString(R.string.access_key_not_available), Toast.LENGTH_SHORT).show();
        }
      }
    });
    expanded = false;
    expandArrow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles between a collapsed state (2 lines, down arrow) and an expanded one (12 lines,
        // up arrow).
        if(expanded) {
          expanded = false;
          expandArrow.setImageResource(R.drawable.arrow_down_black);
          userDetails.setMaxLines(2);
        } else {
          expanded = true;
          expandArrow.setImageResource(R.drawable.arrow_up_black);
          userDetails.setMaxLines(12);
        }
      }
    });
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
    // On the first creation adapter is still null, so the list stays empty until updateNomineeList
    // runs. After the view is recreated, the existing adapter is reattached.
    recyclerView.setAdapter(adapter);
    userPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showEnlargedPhoto();
      }
    });
    return v;
  }

  public void showEnlargedPhoto() {
    final Dialog photoDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
    // Tapping outside closes the dialog, and so does the close icon below.
    photoDialog.setCanceledOnTouchOutside(true);
    photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    photoDialog.setContentView(R.layout.enlarge_needy_photo);

    ImageView contactIconIV = (ImageView) photoDialog.findViewById(R.id.contact_icon_iv);
    TextView contactName = (TextView) photoDialog.findViewById(R.id.contact_name);
    // The name is copied from the header text view and hidden when that text is empty.
    if(!userName.getText().toString().isEmpty()) {
      contactName.setText(userName.getText().toString());
    } else {
      contactName.setVisibility(View.GONE);
    }

    ImageView closeIcon = (ImageView) photoDialog.findViewById(R.id.close_icon);

    if(photoUrl != null) {
      ImageLoader.loadImage(getActivity(), contactIconIV, photoUrl);
    } else {
      contactIconIV.setImageResource(R.drawable.profile_pic_default);
    }
    closeIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        photoDialog.dismiss();
      }
    });
    photoDialog.show();
  }

  /**
   * Must be called after onCreateView, because it writes to the header views and recyclerView. The
   * first call creates the adapter with the current listener; later calls only swap the data and
   * refresh.
   */
  public void updateNomineeList(NomineeResponse response) {
    ArrayList<Nominee> nominees = response.getNominees();
    bindUserDetails(response.getUserDetails());
    if (adapter == null) {
      adapter = new NomineeAdapter(nominees, listener);
      recyclerView.setAdapter(adapter);
    } else {
      adapter.setNominees(nominees);
      adapter.notifyDataSetChanged();

    }
  }

  private void bindUserDetails(NomineeDetails details) {
    // Assumes details and its profile are non-null. The URL is stored so the enlarged dialog can
    // load the same photo.
    photoUrl = details.getProfile().getPhotoUrl();
    ImageLoader.loadImage(getActivity(), userPhoto, photoUrl);
    userName.setText(details.getProfile().getName());
    userDisplayName = details.getProfile().getName();
    userDetails.setText(details.getDescription());
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }
}
