/*
 * Collects name, email, age, gender and a city chosen from server suggestions, checks them in a
 * fixed order, then posts them as a JSON object through the shared request queue, together with
 * the stored mobile number and user id. The city field's adapter sends each typed text of two or
 * more characters to a city search endpoint. Its filter thread blocks on a latch until the reply
 * fills the suggestion list and the shared name-to-id map. Submission depends on that map because
 * it sends the city's id rather than its name. A successful reply sets the sign-in flag and opens
 * the welcome screen; a failure opens a dialog that can resend.
 */
package com.org.dmod.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.org.dmod.R;
import com.org.dmod.common.CustomAutoCompleteTextView;
import com.org.dmod.common.DmodApplication;
import com.org.dmod.common.RestfulServiceController;
import com.org.dmod.utils.Constants;
import com.org.dmod.utils.DmodUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountScreen extends BaseActivity implements View.OnClickListener {

    /**
     * Maps each suggested city name to its server id. It is filled only from search responses, so
     * a typed city that never appeared as a suggestion has no id here and is refused.
     */
    HashMap<String, String> citiesIdMap = new HashMap<String, String>();
    /**
     * Form values are captured from the views on each submit click and reused by submitForm,
     * including when the error dialog retries it.
     */
    private String firstName;
    private String emailId;
    private ProgressDialog pDialog;
    private String city;
    /**
     * Kept as the typed string; only emptiness is checked before it is sent.
     */
    private String age;
    /**
     * Holds the code sent to the server, "m" or "f", rather than the spinner label.
     */
    private String gender;
    private Spinner genderSpinner;
    /**
     * Spinner labels; the selection listener maps a row back to a gender code by comparing its
     * label with "Male".
     */
    private String[] genderArray = new String[2];

    /**
     * Stays null until onCreate finds the city view; the item-click listener also reads it to get
     * the window token.
     */
    CustomAutoCompleteTextView searchBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_screen);
        getSupportActionBar().hide();
        // Created once here and reused for every submission, including retries.
        pDialog = DmodUtils.getProgressDialog(this);

        searchBox = findViewById(R.id.create_account_city);

        // Matches the spinner's first row, so a user who never touches the spinner sends "m".
        gender = "m";
        genderArray[0] = "Male";
        genderArray[1] = "Female";

        genderSpinner = findViewById(R.id.create_account_gender);
        ArrayAdapter<CharSequence> genderAdaptor = new ArrayAdapter<CharSequence>(this, R.layout.generic_spinner_text_large, genderArray);
        genderAdaptor.setDropDownViewResource(R.layout.simple_spinner_dropdown_large);
        genderSpinner.setAdapter(genderAdaptor);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int row, long id) {
                // For example, row 1 is "Female", which is not "Male", so gender becomes "f"; any
                // label other than "Male" maps to "f".
                if (genderArray[row].equalsIgnoreCase("Male"))
                    gender = "m";
                else
                    gender = "f";

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Suggestions are requested only after at least two characters are typed, so a single
        // letter sends no search.
        searchBox.setThreshold(2);
        // The text passed here is read while the field is still empty, and the adapter's
        // constructor does not use it.
        searchBox.setAdapter(new CityListSearchAdaptor(this,
                R.layout.generic_auto_complete_search_items,
                R.id.generic_auto_complete_search_item_text,
                searchBox.getText().toString()));
        searchBox.setLoadingIndicator(findViewById(R.id.progessbar_loading_indicator));

        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The picked item is a city name stored as a key in citiesIdMap, so setting it as
                // the text lets onClick find its id.
                String selectedItem = (String) adapterView.getItemAtPosition(position);
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                CustomAutoCompleteTextView customAutoCompleteTextView = findViewById(R.id.create_account_city);
                customAutoCompleteTextView.setText(selectedItem);
            }
        });

        // The activity itself handles the click, and onClick acts only on the submit button's id.
        findViewById(R.id.create_account_submit).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_account_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The animation plays for any clicked view, before the id is checked.
        v.startAnimation(Constants.BUTTON_CLICK_ANIMATION);
        if (v.getId() == R.id.create_account_submit) {
            // Fields are re-read on every click, so a retry from the error dialog sends the values
            // from the last click.
            firstName = ((EditText) findViewById(R.id.create_account_name)).getText().toString();
            emailId = ((EditText) findViewById(R.id.create_account_email)).getText().toString();
            city = ((EditText) findViewById(R.id.create_account_city)).getText().toString();
            age = ((EditText) findViewById(R.id.create_account_age)).getText().toString();
            System.out.println("emailId :: " + emailId);
            // Checks run in this order and only the first failure shows a toast; for example, a
            // blank name with a bad email reports only the name.
            if (firstName == null || firstName.equals("")) {
                DmodUtils.getErrorToast(CreateAccountScreen.this, "Please provide valid full name").show();
            } else if (emailId == null || emailId.equals("") || (!DmodUtils.isValidEmail(emailId))) {
                DmodUtils.getErrorToast(CreateAccountScreen.this, "Please provide valid email").show();
            } else if (age == null || age.equals("")) {
                DmodUtils.getErrorToast(CreateAccountScreen.this, "Please provide valid age").show();
            } else if (gender == null || gender.equals("")) {
                DmodUtils.getErrorToast(CreateAccountScreen.this, "Please provide valid gender").show();
            } else if (city == null || city.equals("") || !citiesIdMap.containsKey(city)) {
                DmodUtils.getErrorToast(CreateAccountScreen.this, "Please provide valid city").show();
            } else {
                // The event is tracked only after every check has passed.
                DmodUtils.trackEvent("CreateAccountScreen", "Click", "Submit");
                submitForm();
            }

        }
    }

    /**
     * Method to submit the account details of the registered mobile number.
     */
    public void submitForm() {
        // Mobile number and user id come from stored preferences; if no mobile number is stored,
        // the method does nothing and shows no dialog or message.
        String userMobileNumber = DmodApplication.getInstance().getPrefManager().getMobileNumber();
        String userId = DmodApplication.getInstance().getPrefManager().getUserId();
        if (null != userMobileNumber
                && !userMobileNumber.equals("")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("mod_id", "android");
            params.put("mobile", userMobileNumber);
            params.put("name", firstName);
            params.put("email", emailId);
            params.put("age", age);
            params.put("gender", gender);
            // The id comes from the suggestions received; onClick refuses a city without one.
            params.put("city", citiesIdMap.get(city));
            params.put("id", userId);
            String url = "https://appservice.example/api/public/user";
            // The progress dialog is shown before the request is queued, and each listener hides
            // it again.
            DmodUtils.showpDialog(pDialog);
            System.out.println("url :: " + url);
            // The params map becomes the JSON body, so every value is sent as a string, age
            // included.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("RegisterMobileNumber", response.toString());
                    DmodUtils.hidepDialog(pDialog);
                    if (null != response && !response.equals("")) {
                        try {
                            // A missing or non-boolean "error" field throws, and the catch then
                            // shows the error dialog like any other failure.
                            boolean isError = response.getBoolean("error");
                            if (!isError) {
                                // Only a false "error" value marks the user as signed in, stored
                                // as the string "true".
                                DmodApplication.getInstance().getPrefManager()
                                        .addSignInFlag("true");
                                showSuccessDialog();
                            } else {
                                showErrorDialog();
                            }
                        } catch (Exception e) {
                            showErrorDialog();
                        }
                    } else {
                        showErrorDialog();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(CreateAccountScreen.class.getSimpleName(), "Error: " + error.getMessage());
                    // Network and HTTP failures lead to the same retry dialog as a server-reported
                    // error.
                    showErrorDialog();
                    DmodUtils.hidepDialog(pDialog);
                }
            });
            RestfulServiceController.getInstance().addToRequestQueue(jsonObjReq);
        }
    }


    /**
     * Method to display success dialog after the account is created.
     */
    protected void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccountScreen.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.generic_success_dialog, null);
        TextView title = dialogView.findViewById(R.id.generic_success_message_title);
        title.setText("Success");
        TextView message = dialogView.findViewById(R.id.generic_success_message);
        message.setText("Account created successfully.");
        builder.setView(dialogView);
        // The dialog cannot be cancelled, so Ok is the only way out; it opens the welcome screen
        // and finishes this activity, so Back does not return to the form.
        builder.setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                Intent welcomeIntent = new Intent(CreateAccountScreen.this, WelcomeScreen.class);
                                startActivity(welcomeIntent);
                                finish();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Method to display error dialog.
     */
    protected void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccountScreen.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.generic_error_dialog, null);
        builder.setView(dialogView);
        // Ok resends the stored form values without validating them again; Cancel closes the
        // dialog and leaves the form for editing.
        builder.setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Retry the submission
                                submitForm();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Backed by its own suggestions list instead of ArrayAdapter's internal storage, which is why
     * getCount, getItem and getItemId are overridden; item ids are simply positions.
     */
    private class CityListSearchAdaptor extends ArrayAdapter<String> implements
            Filterable {
        Context context;
        private RequestQueue mQueue;
        List<String> suggestions = new ArrayList<String>();
        Activity mainActivity;

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public String getItem(int index) {
            return suggestions.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public CityListSearchAdaptor(Activity context, int resource,
                                     int textViewResourceId, String nameFilter) {
            super(context, resource, textViewResourceId);
            // Keeps both the application context and the activity, but none of the adapter's
            // methods read either field.
            this.context = context.getApplicationContext();
            mainActivity = context;

        }

        @Override
        public Filter getFilter() {
            // A new Filter is returned on each call; its filtering runs off the main thread and
            // its publishing runs on it.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Runs on the filter's thread, which waits here until the reply to this
                    // constraint has been put into suggestions.
                    if (constraint != null) {
                        try {
                            // If the thread is interrupted, it stops waiting, restores the
                            // interrupt flag and returns whatever the list holds at that moment.
                            searchCityByName(constraint.toString()).await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // The result is the same list object the adapter already uses, not a copy.
                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint,
                                              FilterResults results) {
                    // A null constraint yields zero results, which invalidates the data set
                    // instead of showing an empty list.
                    if (results != null && results.count > 0) {
                        suggestions = (List<String>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        /**
         * Returns a latch that either the success or the error listener counts down once, so a
         * waiting filter is released on both paths, including when parsing throws.
         */
        private CountDownLatch searchCityByName(String charSequence) {
            final CountDownLatch answered = new CountDownLatch(1);
            // Every whitespace character becomes %20 before the keyword goes into the JSON body;
            // for example, "San Jose" is sent as "San%20Jose".
            if (charSequence.contains(" ")) {
                charSequence = charSequence.replaceAll("\\s", "%20");
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("mod_id", "android");
            params.put("city_keyword", charSequence);
            String requestURL = "https://appservice.example/api/public/getcitystates";
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, requestURL,
                    new JSONObject(params), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response != null
                                && !response.toString().equalsIgnoreCase("")) {
                            parseJsonResponse(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    answered.countDown();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    answered.countDown();
                }
            });
            RestfulServiceController.getInstance().addToRequestQueue(jsonObjReq);
            return answered;
        }

        private void parseJsonResponse(JSONObject response) throws JSONException {
            // The list is cleared on each reply, so suggestions show only the latest search, while
            // citiesIdMap keeps every name received; a repeated name overwrites its earlier id.
            suggestions.clear();
            if (response != null && response.length() > 0) {
                // A non-empty reply without a "result" array, or an item lacking "city_name" or
                // "id", throws JSONException; items added before the failure remain in the list.
                JSONArray resultArray = response.getJSONArray("result");
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject cityMap = resultArray.getJSONObject(i);
                    String cityName = cityMap.getString("city_name");
                    String cityId = cityMap.getString("id");
                    suggestions.add(cityName);
                    citiesIdMap.put(cityName, cityId);
                }
            } else {
                // An empty JSON object produces one placeholder row with no id entry, so selecting
                // it still fails the city check in onClick.
                suggestions.add("No matching result found");
            }
            // Notifies directly from the network callback, before the waiting filter run publishes.
            notifyDataSetChanged();
        }
    }
}
