/*
 * Shows the user's roaming numbers in a list, loads them over HTTP on the app executor, and lets
 * the user activate, deactivate, edit or delete each one from a dialog. The shared roamingNumbers
 * list is created in onCreateView and filled by the load task on the UI thread. refreshAdapter
 * hands that list to the adapter. onPause clears the list and cancels the load, and onResume
 * reloads only when the list is empty, so each return to the screen fetches fresh data. Any change
 * made from the dialog clears the list first, then reloads or removes entries once the server
 * answers.
 */
package com.zalrebex.zangi.screens.roaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.RoamingNumbersAdapter;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.calc.country.CountryInfo;
import com.zalrebex.zangi.core.services.impl.HttpServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.BaseZangiFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class RoamingNumbersFragment extends BaseZangiFragment implements RoamingNumbersAdapter.OnItemClickListener {

    private final static String TAG = RoamingNumbersFragment.class.getCanonicalName();
    /**
     * Loading appends to this list rather than replacing it, so every path that triggers a reload
     * clears it first to avoid duplicate rows.
     */
    private ArrayList<ZangiRoamingNumber> roamingNumbers ;
    ProgressBar progressBar;
    private RoamingNumbersAdapter adapter;
    /**
     * Only the list load is kept here so that onPause can cancel it; the activation and delete
     * tasks are not tracked.
     */
    private AsyncTask loadTask;

    public RoamingNumbersFragment() {
        super();
        onPhoneNumberSelected(TAG);
        setCurrentScreen(ScreenType.ROAMING);
    }

    /**
     * Runs the fetch off the UI thread and updates the progress bar and list in onPreExecute and
     * onPostExecute, which run on the UI thread.
     */
    private void loadRoamingNumbers() {
        loadTask =
                new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
                    @Override
                    protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... aVoid) {
                        ServiceResult<Set<ZangiRoamingNumber>> result = null;

                        try {
                            result = HttpServiceImpl.getInstance().getRoamingCountries(false);
                        } catch (IOException e) {
                            Logger.errorWithThrowable(TAG,e.getMessage(),e);
                        }

                        // Stays null when getRoamingCountries throws IOException, which sends the
                        // user home in onPostExecute.
                        return result;
                    }

                    @Override
                    protected void onPreExecute() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> result) {
                        super.onPostExecute(result);

                        // A null result comes from an IOException or a missing response; it sends
                        // the user home with an error. A null body leaves the list as it was,
                        // shows an error and hides the progress bar.
                        if(result != null){
                            Set<ZangiRoamingNumber> serviceResult = result.getBody();
                            if (serviceResult != null) {
                                // The fetched entries are added to what the list already holds:
                                // two existing rows plus three fetched ones give five, which is
                                // why callers clear the list before loading.
                                roamingNumbers.addAll(serviceResult);
                                refreshAdapter();
                            } else {
                                showInfoMessage(R.string.error_roaming);
                            }
                            progressBar.setVisibility(View.GONE);
                        } else {
                            getNavigator().openScreen(HomeActivity.class);
                            showInfoMessage(R.string.error_roaming);
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }


    /**
     * Clearing the list empties the visible rows at once, and onResume then sees an empty list and
     * reloads.
     */
    private void onAddNumberClicked(final View view) {
        getNavigator().openScreen(AddRoamingNumberScreen.class);
        roamingNumbers.clear();
        refreshAdapter();
    }

    /**
     * The result is three-way: null when the call throws or returns no response, otherwise the
     * response's isOk flag. Passing an empty country name is how onItemClick deactivates a number.
     */
    private void setActiveRoamingNumber(final String countryName, final String roamingNumber) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... aVoid) {
                Boolean result = null;
                try {
                    ServiceResult<String> serviceResult = HttpServiceImpl.getInstance().setRoamingActiveIso(countryName,false);
                    if(serviceResult != null){
                        result = serviceResult.isOk();
                    }
                } catch (IOException e) {
                    Logger.errorWithThrowable(TAG,e.getMessage(),e);
                }

                return result;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if(result != null){
                    if(result){
                        String number = "";
                        // A stored number is kept only for country names longer than two
                        // characters. With the empty name used for deactivation (length 0), the
                        // stored active number becomes "".
                        if (Integer.valueOf(countryName.length()) > 2) {
                            number = roamingNumber;
                        }
                        // The caller cleared the list before starting this task, so this reload
                        // fills it from empty.
                        getServiceHandler().setKeyValue("ACTIV_ROAMING_NUMBER",number);
                        loadRoamingNumbers();
                    } else {
                        showInfoMessage(R.string.unable_to_make_changes_roaming);
                        // Both failure branches show the same message and reopen this screen
                        // through the navigator.
                        getNavigator().openScreen(RoamingNumbersFragment.class);
                    }
                } else {
                    showInfoMessage(R.string.unable_to_make_changes_roaming);
                    getNavigator().openScreen(RoamingNumbersFragment.class);
                }
            }

        }.executeOnExecutor(MainApplication.Companion.getExecutor());

    }

    /**
     * The same list instance is passed each time, so the adapter always shows the current contents
     * of roamingNumbers.
     */
    private void refreshAdapter() {
        adapter.setRoamingContacts(roamingNumbers);
    }


    /**
     * The dialog has three items: index 0 toggles activation, 1 edits and 2 deletes. Only the
     * label of item 0 depends on whether the tapped number is active.
     */
    @Override
    public void onItemClick(final int position) {
        AlertDialog.Builder builder = AlertDialogHelper.createAlertBuilder(getActivity());
        builder.setTitle(R.string.title_roaming);

        final ZangiRoamingNumber number = (ZangiRoamingNumber) adapter.getItem(position);
        builder.setItems(number.getActive() ?
                        new CharSequence[] { getText(R.string.deactivate_roaming), getText(R.string.edit), getText(R.string.delete) } :
                        new CharSequence[]{ getText(R.string.activate_roaming), getText(R.string.edit), getText(R.string.delete)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Clearing before the asynchronous change lets the reload in
                            // setActiveRoamingNumber start from an empty list. Meanwhile the
                            // following refreshAdapter shows an empty list.
                            roamingNumbers.clear();
                            if (number.getActive()) {
                                setActiveRoamingNumber("", number.getRoamingNumber());
                                refreshAdapter();
                            } else {
                                setActiveRoamingNumber(number.getCountryName(), number.getRoamingNumber());
                                refreshAdapter();
                            }
                        }

                        if (which == 1) {
                            String countryName = number.getCountryName();
                            CountryInfo countryInfo = MainApplication.Companion.getEntryStoreService().findContact(countryName);
                            String roamingNumber = number.getRoamingNumber();
                            Boolean activ = number.getActive();
                            String zipCode = "" + countryInfo.getCountryCode();
                            // Drops as many leading characters as the country code has digits, so
                            // the number is expected to begin with that code. For example, with
                            // code 374 and "37412345678", zipCode is "374" and cleanNumber is
                            // "12345678".
                            String cleanNumber = roamingNumber.substring(zipCode.length(),roamingNumber.length());

                            // These preference keys carry the country, local number, code and
                            // active flag to EditRoamingNumberScreen.
                            getPreferences().putString("putCountry", countryName, true);
                            getPreferences().putString("putNumber", cleanNumber, true);
                            getPreferences().putString("putZipCode", zipCode, true);
                            getPreferences().putBoolean("isActive", activ);

                            getNavigator().openScreen(EditRoamingNumberScreen.class);
                            roamingNumbers.clear();
                            refreshAdapter();
                        }

                        //delete
                        if (which == 2) {

                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... aVoid) {
                                    // Starts false and becomes true only when the server response
                                    // exists and reports success.
                                    Boolean result = false;
                                    String countryName = number.getCountryName();
                                    ServiceResult<String> serviceResult = HttpServiceImpl.getInstance().deleteRoamingNumberIso(countryName,false);
                                    if(serviceResult != null && serviceResult.isOk()){
                                        result = true;

                                        // Deleting the active number also clears the stored active
                                        // roaming number. This runs on the background thread,
                                        // before the list is updated.
                                        if(number.getActive())
                                            getServiceHandler().setKeyValue("ACTIV_ROAMING_NUMBER","");

                                    }


                                    return result;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if(result){
                                        // remove(Object) finds the entry by equals, so the same
                                        // object taken from the adapter is removed without
                                        // reloading.
                                        roamingNumbers.remove(number);
                                        refreshAdapter();
                                    } else {
                                        showInfoMessage(R.string.unable_to_make_changes_roaming);
                                    }
                                }
                            }.executeOnExecutor(MainApplication.Companion.getExecutor());

                        }
                    }
                });

        Dialog dialog = builder.create();

        // The width is set after show() because the dialog window is laid out when it is shown.
        // The height wraps the content.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogHelper.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_my_roamings, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.roaming_recycler_list);
        RelativeLayout addNumberButton = view.findViewById(R.id.new_number_layout);
        // The list is always created here, but the adapter and progress bar are only set up when
        // the fragment is attached to an activity.
        roamingNumbers = new ArrayList<>();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            adapter = new RoamingNumbersAdapter(activity);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            adapter.setItemClickListener(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);

            progressBar = view.findViewById(R.id.progressBar);
            addNumberButton.setOnClickListener(view1 -> onAddNumberClicked(view1));
        }

        return view;

    }

    @Override
    public void onPause() {
        // Clearing here makes onResume reload. cancel(true) may interrupt a load that is still
        // running, and its onPostExecute then does not run.
        roamingNumbers.clear();
        loadTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A list still holding rows, for example after a change that did not clear it, is not
        // fetched again.
        if (roamingNumbers.size() == 0)
            loadRoamingNumbers();
    }
}
