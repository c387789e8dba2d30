/*
 * Shows an order's awb, order number and payment mode and lets the user pick a relation from a
 * spinner before moving on to FragmentName. onCreateView reads the "awb" argument, looks the order
 * up in Realm and fills the labels. The spinner listener keeps the chosen text in relation, and
 * Next passes awb and relation to FragmentName.
 */
package com.belsatec.holiscope;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import java.util.List;

public class FragmentRelation extends Fragment {

    TextView textViewAwb, textViewOrderId, textViewOrderType, textViewNext;
    Spinner spinnerRelation;
    /**
     * Text of the current spinner selection. It stays null until the listener first fires and is
     * passed on as is.
     */
    String relation;
    long awb_no;
    Realm realm;

    public FragmentRelation() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_relation, container, false);
        textViewAwb = (TextView) v.findViewById(R.id.textViewAwb);
        textViewOrderId = (TextView) v.findViewById(R.id.textViewOrderId);
        textViewOrderType = (TextView) v.findViewById(R.id.textViewOrderType);
        textViewNext = (TextView) v.findViewById(R.id.textViewNext);
        spinnerRelation = (Spinner) v.findViewById(R.id.spinnerRelation);
        try {
            // Reads every ForwardReason row with its own short-lived Realm instance and writes the
            // list to the verbose log.
            realm = Realm.getDefaultInstance();
            List<ForwardReason> forwardReasonList =  realm.where(ForwardReason.class).findAll();
            Log.v("Reasons",forwardReasonList.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        realm.close();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // awb_no stays 0 when no arguments were passed, and the lookup below then searches for
            // awb 0.
            awb_no = bundle.getLong("awb");
        }
        try {
            realm = Realm.getDefaultInstance();
            // With no matching order, findFirst returns null and the next line throws. The catch
            // prints the trace, and the three labels keep their layout text.
            OrdersFromServer ordersFromServer =  realm.where(OrdersFromServer.class).equalTo("awb_no", awb_no).findFirst();
            Log.v("Reasons",ordersFromServer.getOrder_no());
            textViewAwb.setText(""+ordersFromServer.getAwb_no());
            textViewOrderId.setText(""+ordersFromServer.getOrder_no());
            textViewOrderType.setText(""+ordersFromServer.getPayment_mode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        realm.close();
        spinnerRelation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Stores the selected item's text, which the Next handler passes on.
                relation = spinnerRelation.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        textViewNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the same awb, plus the chosen relation under "relation", to
                // FragmentName, which replaces this fragment in the container.
                Bundle bundle = new Bundle();
                bundle.putLong("awb", awb_no);
                bundle.putString("relation",relation);
                Fragment fragmentName = new FragmentName();
                fragmentName.setArguments(bundle);
                FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.containerView, fragmentName);
                transaction.commit();
            }
        });
        return v;
    }

}
