/*
 * Shows assembly jobs as rows of the assembler_jobs_row layout, with call, navigate and update
 * actions on each row. onCreateViewHolder inflates a row and CustomViewHolder finds its views
 * once. onBindViewHolder then fills the texts from the AssmblerJobs at that position and attaches
 * three click listeners. Call dials the job's mobile number, navigate starts Google Maps
 * turn-by-turn to the address, and update opens FragmentAssemblerJobDetails with the job's fields.
 * The context must be an AppCompatActivity whose layout has R.id.containerView, because the update
 * action casts it and swaps that container.
 */
package com.belsatec.holiscope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class AssemblerJobsAdapter extends RecyclerView.Adapter<AssemblerJobsAdapter.CustomViewHolder> {

    /**
     * Kept as the caller passed it, so the rows reflect that list object. A null list gives zero
     * rows rather than an error.
     */
    private List<AssmblerJobs> assmblerJobs;
    /**
     * An Activity rather than a plain Context, because requestPermissions, startActivity and the
     * fragment manager cast all need one.
     */
    private Activity mContext;


    public AssemblerJobsAdapter(Activity context, List<AssmblerJobs> assmblerOrders) {
        this.assmblerJobs = assmblerOrders;
        this.mContext = context;
    }

    @Override
    public AssemblerJobsAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.assembler_jobs_row, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AssemblerJobsAdapter.CustomViewHolder customViewHolder, int i) {
        // The job is final so each listener below captures the job of this exact row at bind time.
        final AssmblerJobs assmblerJob = assmblerJobs.get(i);
        // awb number is a long, so concatenating it with an empty string turns it into the text
        // shown.
        customViewHolder.textViewAwb.setText(""+assmblerJob.getAwb_no());
        // The job type label is the fixed letter "A" for every row, whatever getJobType returns.
        customViewHolder.textViewJobType.setText("A");
        customViewHolder.textViewCustomerName.setText(assmblerJob.getCustomerName());
        customViewHolder.textViewAddress.setText(assmblerJob.getAddress());
        customViewHolder.textViewContact.setText(assmblerJob.getMobileNo());
        customViewHolder.textViewStatus.setText(assmblerJob.getStatus());
        customViewHolder.textViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // From API 23 on, CALL_PHONE has to be granted at run time. Below that, the
                    // install-time grant lets the call go through directly.
                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED )
                        {
                            // With no grant, only the permission request is made (request code 0)
                            // and no call is placed. The user has to tap call again after
                            // granting.
                            ActivityCompat.requestPermissions(mContext,
                                    new String[]{Manifest.permission.CALL_PHONE},0);
                        }else
                        {
                            // ACTION_CALL dials at once rather than opening the dialer, which is
                            // why the permission check above is needed.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:"+assmblerJob.getMobileNo()));
                            mContext.startActivity(intent);

                        }
                    }else
                    {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:"+assmblerJob.getMobileNo()));
                        mContext.startActivity(intent);
                    }
                }
            });
        customViewHolder.textViewNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is encoded for the query. setPackage limits the intent to the
                // Google Maps app, so that app must be installed for startActivity to resolve.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+Uri.encode(assmblerJob.getAddress()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mContext.startActivity(mapIntent);
            }
        });
        customViewHolder.textViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The awb goes in as a long and every other field as a string. These keys are what
                // the receiving fragment finds its arguments under, so renaming one here changes
                // what it reads.
                bundle.putLong("awb",assmblerJob.getAwb_no());
                bundle.putString("orderNo",assmblerJob.getOrderNo());
                bundle.putString("status",assmblerJob.getStatus());
                bundle.putString("orderId",assmblerJob.getOrderId());
                bundle.putString("checkpin",assmblerJob.getCheckpin());
                bundle.putString("name",assmblerJob.getCustomerName());
                bundle.putString("address",assmblerJob.getAddress());
                bundle.putString("contactNo",assmblerJob.getMobileNo());
                bundle.putString("sku",assmblerJob.getSku());
                bundle.putString("model",assmblerJob.getModel());
                bundle.putString("assembly_date",assmblerJob.getAssembly_date());
                bundle.putString("slot",assmblerJob.getSlot());
                bundle.putString("jobType",assmblerJob.getJobType());
                bundle.putString("equipments",assmblerJob.getEquipments());
                Fragment fragment = new FragmentAssemblerJobDetails();
                fragment.setArguments(bundle);
                // The cast fails with ClassCastException if the adapter was built with an Activity
                // that is not an AppCompatActivity.
                FragmentTransaction transaction = ((AppCompatActivity)mContext).getSupportFragmentManager().beginTransaction();
                // The fragment replaces the container without addToBackStack, so Back does not
                // return to this list.
                transaction.replace(R.id.containerView,fragment);
                transaction.commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields 0, so RecyclerView shows an empty list instead of throwing.
        return (null != assmblerJobs ? assmblerJobs.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type. A holder is therefore reused
        // only for the same position, and each position inflates its own row.
        return position;
    }


    /**
     * Holds the row's views, found once when the row is inflated, so binding does not search the
     * layout again.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView textViewAwb;
        protected TextView textViewJobType;
        protected TextView textViewCustomerName;
        protected TextView textViewAddress;
        protected TextView textViewContact;
        protected TextView textViewStatus;
        TableRow tableRowAction;
        protected TextView textViewCall;
        protected TextView textViewNavigate;
        protected TextView textViewUpdate;

        public CustomViewHolder(View view) {
            super(view);
            this.textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
            this.textViewJobType = (TextView) view.findViewById(R.id.textViewJobType);
            this.textViewCustomerName = (TextView) view.findViewById(R.id.textViewCustomerName);
            this.textViewAddress = (TextView) view.findViewById(R.id.textViewAddress);
            this.textViewContact = (TextView) view.findViewById(R.id.textViewContact);
            this.textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
            this.tableRowAction = (TableRow)view.findViewById(R.id.tableRowFrwdAction);
            this.textViewCall = (TextView) view.findViewById(R.id.textViewCall);
            this.textViewNavigate = (TextView) view.findViewById(R.id.textViewNavigate);
            this.textViewUpdate = (TextView) view.findViewById(R.id.textViewUpdate);
        }
    }
}
