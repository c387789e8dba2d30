/*
 * Feeds ReverseReason items to an AdapterView, one row per reason from the reason layout, showing
 * only the reason text. A recycled view reuses the ViewHolder stored in its tag, so the text view
 * is looked up only when a view is first inflated.
 */
package com.belsatec.holiscope;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ReverseReasonAdapter extends BaseAdapter {
    Context context;
    public List<ReverseReason> reasonList;
    private LayoutInflater inflater = null;


    ReverseReasonAdapter(Context context, List<ReverseReason> reasonList) {
        this.reasonList=reasonList;
        this.context=context;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The list must not be null, since its size is read without a check.
        return reasonList.size();
    }

    @Override
    public Object getItem(int i) {
        ReverseReason data = reasonList.get(i);
        return data;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        ReverseReason data=reasonList.get(i);

        if (view == null){
            view = inflater.inflate(R.layout.reason, null);
            holder = new ViewHolder();
            holder.textView=  (TextView) view.findViewById(R.id.reason);
            view.setTag(holder);
        }
        else { holder = (ViewHolder) view.getTag();}
        holder.textView.setText(data.getReason());

        return view;
    }

    public class ViewHolder {
        TextView textView;
    }

}
