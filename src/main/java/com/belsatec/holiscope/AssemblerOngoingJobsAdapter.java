/*
 * Shows ongoing assembly jobs in rows of the assembler_pending_jobs_row layout, whose action
 * button is relabelled "END". onBindViewHolder fills the job texts and hides that button when the
 * adapter was built with show false. When visible, the button packs the job's fields into a Bundle
 * and replaces R.id.containerView with FragmentAssemblerImage. This needs the context to be an
 * AppCompatActivity hosting that container.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class AssemblerOngoingJobsAdapter extends RecyclerView.Adapter<AssemblerOngoingJobsAdapter.CustomViewHolder> {

    private List<AssmblerJobs> assmblerJobs;
    private Activity mContext;
    /**
     * Fixed at construction, so all rows of one adapter either show the END button or all hide it.
     */
    boolean show = false;


    public AssemblerOngoingJobsAdapter(Activity context, List<AssmblerJobs> assmblerOrders, boolean show) {
        this.assmblerJobs = assmblerOrders;
        this.mContext = context;
        this.show = show;
    }

    @Override
    public AssemblerOngoingJobsAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.assembler_pending_jobs_row, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AssemblerOngoingJobsAdapter.CustomViewHolder customViewHolder, int i) {
        // Final so the END listener captures this row's job rather than whatever the position
        // holds later.
        final AssmblerJobs assmblerJob = assmblerJobs.get(i);
        customViewHolder.textViewAwb.setText(""+assmblerJob.getAwb_no());
        customViewHolder.textViewJobType.setText("A");
        customViewHolder.textViewCustomerName.setText(assmblerJob.getCustomerName());
        customViewHolder.textViewAddress.setText(assmblerJob.getAddress());
        customViewHolder.textViewContact.setText(assmblerJob.getMobileNo());
        customViewHolder.textViewStatus.setText(assmblerJob.getStatus());
        // The pending-jobs layout is reused here, so its accept button's text is overwritten with
        // "END".
        customViewHolder.textViewAccept.setText("END");
        // When show is true the visibility is left as inflated. Since show never changes, a row
        // never needs to be made visible again.
        if(!show)
        customViewHolder.textViewAccept.setVisibility(View.GONE);
        // The listener is attached even when the button is hidden, but a GONE view receives no
        // taps.
        customViewHolder.textViewAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The same keys and value types as the details screen's bundle, with awb as a long
                // and the rest as strings. The image fragment reads its arguments under these
                // names.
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
                // The image fragment takes the job's fields from the arguments set on the next
                // line, so setArguments must run before the transaction commits.
                Fragment  fragment = new FragmentAssemblerImage();
                fragment.setArguments(bundle);
                FragmentTransaction  transaction = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
                // This is a replace without a back-stack entry, so Back does not return to this
                // list.
                transaction.replace(R.id.containerView, fragment);
                transaction.commit();
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return (null != assmblerJobs ? assmblerJobs.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are not shared between positions.
        return position;
    }


    /**
     * Looks up the row views once per inflated row. textViewAccept doubles as the END button.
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
