/*
 * Collects a date of birth through a DatePickerDialog. The day, month and year fields are not
 * focusable, so tapping any of them opens the picker instead of a keyboard. When the login mode is
 * not email sign-up, a stored birth date is split into the fields; otherwise they start empty. The
 * chosen date is kept in dob as day/month/year for logging and for enabling Next, and a formatted
 * copy is saved to preferences. Next reports NEXT_BUTTON to the hosting activity only when dob is
 * non-empty.
 */
package lanvivel.commons.social.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import lanvivel.commons.R;
import lanvivel.commons.model.server.UserDataModel;

import java.util.Calendar;

import unnamed.AnalyticsAction;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseToastFragment;
import unnamed.EventParamsBuilder;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

/**
 * A simple fragment subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileDOBFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileDOBFragment extends BaseToastFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Button nextButton;
    /**
     * Initial picker date; mMonth is zero-based as in Calendar.MONTH, so it is displayed plus one.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private EditText dateEditText;
    private EditText monthEditText;
    private EditText yearEditText;
    /**
     * Day/month/year text, null until a stored date is read or a date is picked; it decides
     * whether Next is enabled. The activity reuses this fragment instance, so the value survives
     * moving back and forth.
     */
    private String dob;

    /**
     * The host as its concrete type; onAttach casts before the interface check, so a host of any
     * other type fails there with ClassCastException.
     */
    private ProfileActivityWallet context;
    private boolean selectingFirstTime = true;

    public ProfileDOBFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ProfileDOBFragment.
     */
    public static ProfileDOBFragment newInstance() {
        return new ProfileDOBFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    public String getScreenName() {
        return ScreenName.profile_dob_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_dob, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initViews(view);


        // Turns on the up arrow in the activity's action bar for this step.
        context.showBackButton();
    }

    private void initViews(View view) {
        dateEditText = (EditText) view.findViewById(R.id.dateEditText);
        dateEditText.setOnClickListener(this);
        dateEditText.setFocusable(false);
        dateEditText.setClickable(true);

        monthEditText = (EditText) view.findViewById(R.id.monthEditText);
        monthEditText.setOnClickListener(this);
        monthEditText.setFocusable(false);
        monthEditText.setClickable(true);

        yearEditText = (EditText) view.findViewById(R.id.yearEditText);
        yearEditText.setOnClickListener(this);
        yearEditText.setFocusable(false);
        yearEditText.setClickable(true);


        nextButton = (Button) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        // The picker opens on today's date; a prefilled birth date does not change these values.
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Prefill applies only outside email sign-up; with no stored user data, dob stays as it
        // was and the final check sets the button.
        if(!AppPreferences.getLoginMode(context).equalsIgnoreCase("sign_up_mode_email")) {
            //If the user has not signed up by email
            //Retrieve the birth date if it's available
            UserDataModel userDataModel = AppPreferences.getUserData(context);
            if (userDataModel != null) {
                String birthDate = userDataModel.getBirthDate();
                if (!AppUtils.isNullOrEmpty(birthDate)) {
                    try {
                        AppPreferences.saveUserDob(context, birthDate);
                        //year-month-day
                        String[] date = birthDate.split("-");
                        dateEditText.setText(date[2]);
                        monthEditText.setText(date[1]);
                        yearEditText.setText(date[0]);
                        dob = date[2] + "/" + date[1] + "/" + date[0];

                        nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
                        nextButton.setEnabled(true);
                    } catch (IndexOutOfBoundsException iOBE) {
                        iOBE.printStackTrace();
                    }
                } else {
                    nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
                    nextButton.setEnabled(false);
                }
            }
        }
        else{
            dateEditText.setText("");
            monthEditText.setText("");
            yearEditText.setText("");

            nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
            nextButton.setEnabled(false);
        }

        // This check sets the final button state whatever the branches above did; an earlier pick
        // still held in dob re-enables Next even in email mode.
        if(!AppUtils.isNullOrEmpty(dob)){
            nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
            nextButton.setEnabled(true);
        }
        else{
            nextButton.setBackgroundResource(R.drawable.shape_rounded_disabled);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (ProfileActivityWallet) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Any of the three fields opens the picker; once detached, mListener is null and Next does
        // nothing.
        if (v.getId() == R.id.dateEditText || v.getId() == R.id.monthEditText || v.getId() == R.id.yearEditText) {
            showDatePicker();
        } else if (v.getId() == R.id.nextButton) {
            if (mListener != null) {
                // With a date, the tap is logged together with dob and the activity moves to the
                // picture step; without one, a toast asks for it.
                if (!AppUtils.isNullOrEmpty(dob)) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                            EventParamsBuilder.create()
                                    .setScreenName(ScreenName.profile_dob_screen.toString())
                                    .setUiElementName(ViewId.next_button.toString())
                                    .setDescription(UiEvent.open_profile_picture_screen.toString())
                                    .put(EventParamsBuilder.ParamKey.kh_dob.toString(), dob));
                    mListener.onNavigationButtonClick(ProfileActivityWallet.NEXT_BUTTON);
                }
                else{
                    makeToast(getResources().getString(R.string.string_empty_dob), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
        // Future dates cannot be picked; the lower bound is a fixed millisecond value passed to
        // setMinDate.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.getDatePicker().setMinDate(-2209008600000L);
        datePickerDialog.show();
    }

    /**
     * Stores the pick so the next opening starts on it. The month arrives zero-based, so picking
     * the first month shows 1 and dob reads day/1/year, while formatDate receives the raw
     * zero-based value.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        dateEditText.setText(String.valueOf(mDay));
        monthEditText.setText(String.valueOf(mMonth + 1));
        yearEditText.setText(String.valueOf(mYear));
        dob = mDay + "/" + (mMonth + 1) + "/" + mYear;
        AppPreferences.saveUserDob(context, AppUtils.formatDate(year, monthOfYear, dayOfMonth));
        nextButton.setBackgroundResource(R.drawable.shape_rounded_dark_blue);
        nextButton.setEnabled(true);
    }
}
