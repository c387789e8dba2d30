/*
 * Shows Qc items in a RecyclerView as rows inflated from qc_row, each with the item's parameter,
 * its value and a switch. Binding copies the item into the holder and sets the switch from the
 * item's default value. Toggling the switch writes back into the same Qc object held in the list
 * passed to the constructor, then rebinds every row.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class QcAdapter extends RecyclerView.Adapter<QcAdapter.CustomViewHolder> {
    private List<Qc> qcList;
    private Activity mContext;
    CustomViewHolder customViewHolder;

    public QcAdapter(Activity context, List<Qc> qcLists) {
        this.qcList = qcLists;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qc_row, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder customViewHolder, int i) {
        this.customViewHolder = customViewHolder;
        final Qc qc = qcList.get(i);
        // Concatenating with an empty string turns any value into text, and a null value shows as
        // "null".
        customViewHolder.textViewParameter.setText(qc.getParameter() + "");
        customViewHolder.textViewValue.setText(qc.getValue() + "");

        // Only the exact string "true" turns the switch on, so null, "false" or "TRUE" all leave
        // it off.
        customViewHolder.switchCompat.setChecked("true".equals(qc.getDefaultValue()));
        // Stores the switch's state in the item's default value, as "true" or "false"
        customViewHolder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    qc.setDefaultValue("false");
                    // Rebinding all rows runs the setChecked above again with the value just
                    // stored, which keeps the switch and the data in step.
                    notifyDataSetChanged();
                } else {
                    qc.setDefaultValue("true");
                    notifyDataSetChanged();

                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return (null != qcList ? qcList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only ever reused for the same
        // position.
        return position;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView textViewParameter;
        protected TextView textViewValue;
        SwitchCompat switchCompat;

        public CustomViewHolder(View view) {
            super(view);
            this.textViewParameter = (TextView) view.findViewById(R.id.textViewParameter);
            this.textViewValue = (TextView) view.findViewById(R.id.textViewValue);
            this.switchCompat = (SwitchCompat) view.findViewById(R.id.switchCompat);

        }
    }
}
