/*
 * Shows the details of one stored order, found by the key passed in the fragment arguments under
 * "awb", and offers the actions for it. The Realm instance opened in onCreateView stays open until
 * onDestroyView, so the listeners can keep reading the managed order. The job type decides which
 * rows appear. Buttons dial the customer or the help desk and start navigation to the address.
 * Four outcome labels each replace this screen with a form fragment, passing the same key under
 * "awb".
 */
package com.belsatec.holiscope;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import io.realm.Realm;

public class FragmentOrderDetail extends Fragment {

    TextView textViewAwb,textViewJobType,textViewOrderId,textViewCustomerName,textViewAddress,textViewContact,textViewContents;
    TextView textViewWeight,textViewOrderType,textViewAmount,textViewUnDelivered,textViewDelivered,textViewQc,textViewNotPicked,textViewStatus;
    TextView textViewPinCode;
    Button buttonCall,buttonHelpDesk,buttonNavigate;
    /**
     * Keeps its default of 0 when no arguments arrive.
     */
    long awb_no;
    Realm realm;
    /**
     * Forward-style orders show weight, payment mode, amount and forward actions; all other orders
     * hide these rows and the order id, and show the reverse actions instead.
     */
    TableRow tableRowWeight,tableRowOrderType,tableRowOrderId,tableRowAmount,tableRowFrwdAction,tableRowRvrAction;
    LinearLayout layoutPinCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_order_detail, container, false);

        textViewAwb = (TextView) view.findViewById(R.id.textViewAwb);
        textViewJobType = (TextView) view.findViewById(R.id.textViewJobType);
        textViewOrderId = (TextView) view.findViewById(R.id.textViewOrderId);
        textViewCustomerName = (TextView) view.findViewById(R.id.textViewCustomerName);
        textViewAddress = (TextView) view.findViewById(R.id.textViewAddress);
        textViewContact = (TextView) view.findViewById(R.id.textViewContact);
        textViewContents = (TextView) view.findViewById(R.id.textViewContents);
        textViewWeight = (TextView) view.findViewById(R.id.textViewWeight);
        textViewOrderType = (TextView) view.findViewById(R.id.textViewOrderType);
        textViewAmount = (TextView) view.findViewById(R.id.textViewAmount);
        textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);

        textViewUnDelivered = (TextView) view.findViewById(R.id.textViewUnDelivered);
        textViewDelivered = (TextView) view.findViewById(R.id.textViewDelivered);
        textViewQc = (TextView) view.findViewById(R.id.textViewQc);
        textViewNotPicked = (TextView) view.findViewById(R.id.textViewNotPicked);

        tableRowWeight = (TableRow)view.findViewById(R.id.tableRowWeight);
        tableRowOrderType = (TableRow)view.findViewById(R.id.tableRowOrderType);
        tableRowAmount = (TableRow)view.findViewById(R.id.tableRowAmount);
        tableRowOrderId = (TableRow)view.findViewById(R.id.tableRowOrderId);

        layoutPinCode = (LinearLayout)view.findViewById(R.id.layoutPinCode);
        textViewPinCode = (TextView) view.findViewById(R.id.textViewPinCode);

        tableRowFrwdAction = (TableRow)view.findViewById(R.id.tableRowFrwdAction);
        tableRowRvrAction = (TableRow)view.findViewById(R.id.tableRowRvrAction);

        buttonCall = (Button) view.findViewById(R.id.buttonCall);
        buttonHelpDesk = (Button) view.findViewById(R.id.buttonHelpDesk);
        buttonNavigate = (Button) view.findViewById(R.id.buttonNavigate);

        //Get values from the fragment arguments
        Bundle bundle1 = this.getArguments();
        if (bundle1 != null) {
            awb_no = bundle1.getLong("awb");
        }
        // The instance is closed with the view, not here, because the click listeners below read
        // the managed order after this method returns.
        realm = Realm.getDefaultInstance();
        final OrdersFromServer checkOrdersFromServer = realm.where(OrdersFromServer.class).equalTo("awb_no",awb_no).findFirst();
        // Prefixing "" turns numbers into text, because setText with an int would be taken as a
        // resource id.
        textViewAwb.setText(""+checkOrdersFromServer.getAwb_no());
        textViewOrderId.setText(""+checkOrdersFromServer.getOrder_no());
        // Every job type other than FWD, RTO and none included, is labelled "R".
        if ("FWD".equals(checkOrdersFromServer.getJob_type())){
            textViewJobType.setText("F");
        }else {
            textViewJobType.setText("R");
        }
        textViewCustomerName.setText(checkOrdersFromServer.getCustomer_name());
        textViewAddress.setText(checkOrdersFromServer.getCustomer_address());
        textViewContact.setText(""+checkOrdersFromServer.getCustomer_mobile());
        textViewContents.setText(checkOrdersFromServer.getContents());
        // A missing pin code hides the whole pin-code block, not just the value.
        if (checkOrdersFromServer.getPincode() != null){
            textViewPinCode.setText(""+checkOrdersFromServer.getPincode());
        }else {
            layoutPinCode.setVisibility(View.GONE);
        }

        // FWD and RTO share the forward layout. An RTO order is therefore labelled "R" above but
        // still shows weight, payment mode and amount.
        if ("FWD".equals(checkOrdersFromServer.getJob_type())||"RTO".equals(checkOrdersFromServer.getJob_type())){
            textViewWeight.setText(checkOrdersFromServer.getWeight());
            textViewOrderType.setText(checkOrdersFromServer.getPayment_mode());
            textViewAmount.setText(""+checkOrdersFromServer.getCod_amount());
            tableRowRvrAction.setVisibility(View.GONE);
        }else {
            tableRowOrderId.setVisibility(View.GONE);
            tableRowWeight.setVisibility(View.GONE);
            tableRowOrderType.setVisibility(View.GONE);
            tableRowAmount.setVisibility(View.GONE);
            tableRowFrwdAction.setVisibility(View.GONE);
        }

        // An order with no status yet is shown as PENDING.
        if (checkOrdersFromServer.getStatus() == null){
            textViewStatus.setText("PENDING");
        }else {
            textViewStatus.setText(checkOrdersFromServer.getStatus());
        }

        //Click Listner
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in and lets the user place
                // the call, so no call permission is needed.
                callIntent.setData(Uri.parse("tel:" + checkOrdersFromServer.getCustomer_mobile()));
                getActivity().startActivity(callIntent);
            }
        });

        //Call to helpdesk
        buttonHelpDesk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // Dials a fixed number that does not depend on the order.
                callIntent.setData(Uri.parse("tel:" + "01100000000"));
                getActivity().startActivity(callIntent);
            }
        });

        //Navigate button
        buttonNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes the spaces and commas of the address so they stay inside the
                // query. setPackage sends the intent to one maps app instead of offering a
                // chooser.
                Uri navigationIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(checkOrdersFromServer.getCustomer_address()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                getActivity().startActivity(mapIntent);
            }
        });


        //TextView Onclick

        textViewDelivered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Each outcome label passes the key under "awb", which the target fragment reads
                // back, and replaces this screen without a back-stack entry.
                bundle.putLong("awb",checkOrdersFromServer.getAwb_no());
                Fragment fragementZero = new FragmentRelation();
                fragementZero.setArguments(bundle);
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.containerView, fragementZero);
                fragmentTransaction.commit();
            }
        });

        // Same hand-off as above, to the undelivered form.
        textViewUnDelivered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("awb",checkOrdersFromServer.getAwb_no());
                Fragment fragementZero = new FragmentUnDelivered();
                fragementZero.setArguments(bundle);
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.containerView, fragementZero);
                fragmentTransaction.commit();
            }
        });

        // Same hand-off, to the quality-check form.
        textViewQc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("awb",checkOrdersFromServer.getAwb_no());
                Fragment fragementZero = new FragmentQc();
                fragementZero.setArguments(bundle);
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.containerView, fragementZero);
                fragmentTransaction.commit();
            }
        });

        // Same hand-off, to the not-picked form.
        textViewNotPicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("awb",checkOrdersFromServer.getAwb_no());
                Fragment fragementZero = new FragmentNotPicked();
                fragementZero.setArguments(bundle);
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.containerView, fragementZero);
                fragmentTransaction.commit();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance opened in onCreateView, once the listeners that read the order can
        // no longer fire.
        realm.close();
    }
}
