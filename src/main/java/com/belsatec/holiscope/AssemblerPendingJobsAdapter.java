/*
 * Lists pending assembly jobs, each with an accept button that claims the job on the server.
 * Tapping accept calls acceptOrder with the job's order id. That shows a non-cancellable progress
 * dialog and posts the stored user name as fecode, with order_id, through the assembler service.
 * On a "Success" reply it swaps R.id.containerView for FragmentAssemblerAssignedJobs; any other
 * reply, or a failed request, only dismisses the dialog and shows a retry toast. showProgress must
 * run before hideProgress, because hideProgress uses the dialog that showProgress creates.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssemblerPendingJobsAdapter extends RecyclerView.Adapter<AssemblerPendingJobsAdapter.CustomViewHolder> {

    private List<AssmblerJobs> assmblerJobs;
    private Activity mContext;
    /**
     * Created anew on every showProgress call. It is null until the first accept, so hideProgress
     * only works after showProgress.
     */
    ProgressDialog mProgressDialog;
    SharedPreferences mSharedPreference;
    /**
     * Set once at construction and applied to every row: false hides all accept buttons.
     */
    boolean show;

    public AssemblerPendingJobsAdapter(Activity context, List<AssmblerJobs> assmblerOrders, boolean show) {
        this.assmblerJobs = assmblerOrders;
        this.mContext = context;
        this.show = show;
    }

    @Override
    public AssemblerPendingJobsAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.assembler_pending_jobs_row, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AssemblerPendingJobsAdapter.CustomViewHolder customViewHolder, int i) {
        final AssmblerJobs assmblerJob = assmblerJobs.get(i);
        customViewHolder.textViewAwb.setText(""+assmblerJob.getAwb_no());
        customViewHolder.textViewJobType.setText("A");
        customViewHolder.textViewCustomerName.setText(assmblerJob.getCustomerName());
        customViewHolder.textViewAddress.setText(assmblerJob.getAddress());
        customViewHolder.textViewContact.setText(assmblerJob.getMobileNo());
        customViewHolder.textViewStatus.setText(assmblerJob.getStatus());
        // Visibility is only ever set to GONE, which holds because show is the same for every row
        // of this adapter.
        if(!show)
        customViewHolder.textViewAccept.setVisibility(View.GONE);
        customViewHolder.textViewAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the order id goes to the server. Everything else about the job stays on the
                // device.
                acceptOrder(assmblerJob.getOrderId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return (null != assmblerJobs ? assmblerJobs.size() : 0);
    }

    /**
     * The request is asynchronous, so this returns at once and the dialog blocks the screen until
     * a callback runs.
     */
    public void acceptOrder(String orderId){
        showProgress();
        // date is formatted but not added to the JSON sent below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = dateFormat.format(new Date());
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        // If no user_name was saved, userName is null and fecode goes out as JSON null.
        String userName = mSharedPreference.getString("user_name",null);
        HoliscopeAPI mService =  ApiUtils.getSOServiceAssembler();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fecode",userName);
        jsonObject.addProperty("order_id",orderId);
        // Posts to the api/v2 base, not the main api/v5 one.
        mService.acceptOrder(jsonObject).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                hideProgress();
                // Success requires a body whose successMessage is exactly "Success", with matching
                // case. A missing body, or any other message, falls to the retry toast and leaves
                // the list as it is.
                if (response.body() == null || !"Success".equals(new Gson().fromJson(response.body().get("successMessage"), String.class))) {
                    Toast.makeText(mContext, "Pls try after some time", Toast.LENGTH_SHORT).show();
                    return;
                }
                // On success the screen moves to the assigned-jobs fragment. The accepted job is
                // expected to appear there, and this list is not updated in place.
                FragmentAssemblerAssignedJobs  fragment = new FragmentAssemblerAssignedJobs();
                FragmentTransaction  transaction = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
            // Network or conversion errors end here. The dialog is dismissed first so the screen
            // is not left blocked.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                hideProgress();
                Toast.makeText(mContext, "Pls try after some time", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Not cancellable, so the user cannot dismiss it and tap accept again while a request is in
     * flight.
     */
    public void showProgress() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please Wait....");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Throws NullPointerException if called before any showProgress, since the dialog field would
     * still be null.
     */
    public void hideProgress() {
        if(mProgressDialog.isShowing())
        mProgressDialog.dismiss();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so holders are not reused across positions.
        return position;
    }


    /**
     * Caches the row's views once per inflation. textViewAccept is the button that triggers
     * acceptOrder.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView textViewAwb;
        protected TextView textViewJobType;
        protected TextView textViewCustomerName;
        protected TextView textViewAddress;
        protected TextView textViewContact;
        protected TextView textViewStatus;
        TableRow tableRowAction;
        protected TextView textViewAccept;

        public CustomViewHolder(View view) {
            super(view);
            this.textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
            this.textViewJobType = (TextView) view.findViewById(R.id.textViewJobType);
            this.textViewCustomerName = (TextView) view.findViewById(R.id.textViewCustomerName);
            this.textViewAddress = (TextView) view.findViewById(R.id.textViewAddress);
            this.textViewContact = (TextView) view.findViewById(R.id.textViewContact);
            this.textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
            this.tableRowAction = (TableRow)view.findViewById(R.id.tableRowFrwdAction);
            this.textViewAccept = (TextView) view.findViewById(R.id.textViewAccept);
        }
    }
}
