/*
 * Lists QrCode items in a RecyclerView, each row inflated from the awbno layout and showing the
 * item's AWB number and status. Any status other than "To be Scan" is drawn in green.
 */
package com.belsatec.holiscope;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class QrRecylerAdapter extends RecyclerView.Adapter<QrRecylerAdapter.CustomViewHolder> {
    private List<QrCode> Qrcodes;
    private Activity mContext;
    CustomViewHolder customViewHolder;

    public QrRecylerAdapter(Activity context, List<QrCode> qrCode) {
        this.Qrcodes = qrCode;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.awbno, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder customViewHolder, int i) {
        this.customViewHolder = customViewHolder;
        final QrCode mQrCode = Qrcodes.get(i);
        customViewHolder.textQrCode.setText(mQrCode.getAwbNo() + "");
        // The match is exact and case-sensitive. getStatus must not return null, because equals is
        // called on its result. When the status is "To be Scan", the text keeps the color the view
        // already has.
        if (!mQrCode.getStatus().equals("To be Scan")) {
            customViewHolder.textQrCodeStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorgreen));
        }
        customViewHolder.textQrCodeStatus.setText(mQrCode.getStatus());
    }

    @Override
    public int getItemCount() {
        return (null != Qrcodes ? Qrcodes.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type ties each holder to one position, so a green color
        // set here is never carried to a row at another position.
        return position;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView textQrCode, textQrCodeStatus;


        public CustomViewHolder(View view) {
            super(view);

            this.textQrCode = (TextView) view.findViewById(R.id.textQrCode);
            this.textQrCodeStatus = (TextView) view.findViewById(R.id.textQrCodeStatus);

        }
    }
}
